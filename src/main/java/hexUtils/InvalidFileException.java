package hexUtils;

import java.io.IOException;

/** Thrown when a file does not hold what its type or a field of it promises. */
public class InvalidFileException extends IOException {
	private static final long serialVersionUID = 1L;

	public InvalidFileException(String message) {
		super(message);
	}

	public InvalidFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
