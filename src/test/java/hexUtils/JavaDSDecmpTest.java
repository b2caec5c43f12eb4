/*
 * Feeds hand-built compressed blocks of each type to JavaDSDecmp.Decompress through a temporary
 * file and compares the decoded values.
 */
package hexUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JavaDSDecmpTest {
	@TempDir
	File dir;

	/** Decompresses the block, followed in its file by one more byte, and checks where it stops. */
	private int[] decompress(int... block) throws IOException {
		byte[] bytes = new byte[block.length + 1];
		for (int i = 0; i < block.length; i++)
			bytes[i] = (byte) block[i];
		bytes[block.length] = (byte) 0xEE;
		File file = new File(dir, "block.bin");
		Files.write(file.toPath(), bytes);
		HexInputStream his = new HexInputStream(file);
		int[] data = JavaDSDecmp.Decompress(his);
		assertEquals(block.length, his.getPosition());
		return data;
	}

	@Test
	public void rleRepeatsAndCopies() throws IOException {
		// Flag 0x81 repeats 0xAA 1 + 3 times; flag 0x02 copies the next 3 bytes.
		assertArrayEquals(new int[] {0xAA, 0xAA, 0xAA, 0xAA, 1, 2, 3},
				decompress(0x30, 7, 0, 0, 0x81, 0xAA, 0x02, 1, 2, 3));
	}

	@Test
	public void lz77ReferenceOverlapsWhatItWrites() throws IOException {
		// Flag 0x20 makes the third block a reference: 0x20 0x01 gives length 2 + 3 = 5 and
		// distance 1 + 1 = 2.
		assertArrayEquals(new int[] {1, 2, 1, 2, 1, 2, 1},
				decompress(0x10, 7, 0, 0, 0x20, 1, 2, 0x20, 0x01));
	}

	@Test
	public void lz77LongReferencesInEachForm() throws IOException {
		int[] expected = new int[297];
		int[] start = {1, 2, 1, 2, 1, 3};
		System.arraycopy(start, 0, expected, 0, start.length);
		Arrays.fill(expected, 6, 23, 3);
		Arrays.fill(expected, 23, 297, 4);
		// Size 0x129 = 297; 0x20 0x01 copies 3 at distance 2, 0x00 0x00 0x00 copies 17 at distance
		// 1, and 0x10 0x00 0x00 0x00 copies 273, so 6 + 17 + 1 + 273 = 297.
		assertArrayEquals(expected, decompress(0x11, 0x29, 0x01, 0, 0x2A,
				1, 2, 0x20, 0x01, 3, 0x00, 0x00, 0x00, 4, 0x10, 0x00, 0x00, 0x00));
	}

	@Test
	public void huffmanWith8And4BitUnits() throws IOException {
		// Codes: 1 for the first data node, 00 and 01 for the two below the inner node at 2.
		assertArrayEquals(new int[] {'A', 'B', 'C', 'A'},
				decompress(0x28, 4, 0, 0, 3, 0x40, 0xC1, 'A', 0, 0, 'B', 'C', 0, 0, 0, 0x8C));
		// The word 0x8C000000 reads 1, 00, 01, 1, that is A, B, C, A; with 4-bit units the same
		// codes give 1 | 2 << 4 and 3 | 1 << 4.
		assertArrayEquals(new int[] {0x21, 0x13},
				decompress(0x24, 2, 0, 0, 3, 0x40, 0xC1, 1, 0, 0, 2, 3, 0, 0, 0, 0x8C));
	}

	@Test
	public void unknownTypeIsRefused() {
		assertThrows(InvalidFileException.class, () -> decompress(0x40, 1, 0, 0, 0));
	}
}
