/*
 * Runs ImagePacker.main on a temporary folder of four 8x8 PNGs and one text file, capturing what
 * it prints. It checks the packed PNG written beside the folder, then the default output name and
 * the argument errors.
 */
package hexUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs ImagePacker.main as a user does. */
public class ImagePackerTest {
	@TempDir
	File dir;

	/**
	 * System.out is restored in finally, so a failing run still leaves later output on the
	 * console.
	 */
	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			ImagePacker.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void packsAFolderInLinesWithNegativePadding() throws IOException {
		File folder = new File(dir, "pk");
		folder.mkdir();
		for (int i = 0; i < 4; i++) {
			BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
			for (int p = 0; p < 64; p++)
				image.setRGB(p % 8, p / 8, 0xFF000000 | 0x40 << (i * 6));
			ImageIO.write(image, "png", new File(folder, i + ".png"));
		}
		Files.writeString(new File(folder, "notes.txt").toPath(), "not an image");

		// Three images fit a line 20 wide at x = 0, 6 and 12; the fourth starts the next at y = 6.
		String out = run(folder.getPath(), "20", "-2");
		assertTrue(out.contains("notes.txt could not be read as an image."));
		assertFalse(out.contains("OOB"), out);
		// (19, 7) is the third image's last column, (7, 13) the fourth image's bottom-right pixel,
		// and (8, 13), right of the fourth image, must be fully transparent; the height is 6 + 8 =
		// 14.
		BufferedImage packed = ImageIO.read(new File(dir, "pk_packed.png"));
		assertEquals(20, packed.getWidth());
		assertEquals(14, packed.getHeight());
		assertEquals(0xFF, packed.getRGB(19, 7) >>> 24);
		assertEquals(0xFF, packed.getRGB(7, 13) >>> 24);
		assertEquals(0, packed.getRGB(8, 13));

		// Without width and padding the output name gains a trailing underscore, pk_packed_.png.
		assertTrue(run(folder.getPath()).contains("Written image to " + new File(dir, "pk_packed_.png")));
		assertTrue(run().startsWith("Usage:"));
		out = run(folder.getPath(), "wide");
		assertTrue(out.contains("ERROR: second input value is not an integer"));
		assertTrue(out.contains("Usage:"));
		assertTrue(run(new File(dir, "missing").getPath()).contains("ERROR: first input value is not a folder"));
	}
}
