package hexUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Little-endian reader over one file with random access. The file is read into memory when the
 * stream is opened; reading past its end throws EOFException.
 */
public class HexInputStream {
	private byte[] data;
	private int position = 0;
	private int savedPosition = 0;

	public HexInputStream(String path) throws IOException {
		this(new File(path));
	}

	public HexInputStream(File file) throws IOException {
		data = Files.readAllBytes(file.toPath());
	}

	public void close() {
		data = null;
	}

	public long getPosition() {
		return position;
	}

	/** Moves to the given position, counted from the start of the file. */
	public void goTo(long position) {
		this.position = (int) position;
	}

	public void skip(long n) {
		position += n;
	}

	/** Remembers the current position, so that loadPosition() can come back to it. */
	public void savePosition() {
		savedPosition = position;
	}

	public void loadPosition() {
		position = savedPosition;
	}

	public int peekU8() throws IOException {
		if (position >= data.length)
			throw new EOFException("No byte at 0x" + Integer.toHexString(position));
		return data[position] & 0xFF;
	}

	public int readU8() throws IOException {
		int b = peekU8();
		position++;
		return b;
	}

	/** Sign-extended, so 0xFF gives -1. */
	public int readS8() throws IOException {
		return (byte) readU8();
	}

	public int readU16() throws IOException {
		return readU8() | readU8() << 8;
	}

	public int readS32() throws IOException {
		return readU16() | readU16() << 16;
	}

	public long readU32() throws IOException {
		return readS32() & 0xFFFFFFFFL;
	}

	/**
	 * Reads exactly n bytes and returns the characters before the first 0 byte, or all n when
	 * there is none. The magic bytes "SPR\0" give "SPR".
	 */
	public String read0TerminatedString(int n) throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean ended = false;
		for (int i = 0; i < n; i++) {
			int b = readU8();
			if (b == 0)
				ended = true;
			if (!ended)
				sb.append((char) b);
		}
		return sb.toString();
	}
}
