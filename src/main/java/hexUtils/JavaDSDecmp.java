package hexUtils;

import java.io.IOException;

/**
 * Decompresses the Nintendo DS compression formats: RLE (0x30), LZ77 (0x10), LZ77 with long
 * references (0x11) and Huffman with 8-bit or 4-bit data units (0x28, 0x24).
 */
public class JavaDSDecmp {

	/**
	 * Reads one compressed block from the stream's position and returns its decompressed bytes
	 * as values 0..255. The stream is left right after the last byte of the block. A block starts
	 * with a type byte and the decompressed size as 24-bit little-endian.
	 */
	public static int[] Decompress(HexInputStream his) throws IOException {
		long start = his.getPosition();
		int type = his.readU8();
		int size = his.readU8() | his.readU8() << 8 | his.readU8() << 16;
		int[] out = new int[size];
		switch (type) {
		case 0x30:
			decompressRLE(his, out);
			break;
		case 0x10:
		case 0x11:
			decompressLZ(his, out, type == 0x11);
			break;
		case 0x28:
		case 0x24:
			decompressHuffman(his, out, type & 0xF);
			break;
		default:
			throw new InvalidFileException("Unhandled compression type 0x" + Integer.toHexString(type)
					+ " at 0x" + Long.toHexString(start));
		}
		return out;
	}

	/**
	 * Bit 7 of a flag byte set: the next byte repeated (flag & 0x7F) + 3 times; clear: the next
	 * (flag & 0x7F) + 1 bytes copied.
	 */
	private static void decompressRLE(HexInputStream his, int[] out) throws IOException {
		int n = 0;
		while (n < out.length) {
			int flag = his.readU8();
			if ((flag & 0x80) != 0) {
				int b = his.readU8();
				for (int i = 0; i < (flag & 0x7F) + 3; i++)
					out[n++] = b;
			} else {
				for (int i = 0; i < (flag & 0x7F) + 1; i++)
					out[n++] = his.readU8();
			}
		}
	}

	/**
	 * One flag byte for each group of 8 blocks, most significant bit first: 0 is one byte copied,
	 * 1 a reference copying bytes from earlier in the output, byte by byte so that it may overlap
	 * what it writes.
	 */
	private static void decompressLZ(HexInputStream his, int[] out, boolean longRefs) throws IOException {
		int n = 0;
		while (n < out.length) {
			int flags = his.readU8();
			for (int bit = 7; bit >= 0 && n < out.length; bit--) {
				if ((flags & (1 << bit)) == 0) {
					out[n++] = his.readU8();
					continue;
				}
				int b0 = his.readU8();
				int length, distance;
				if (!longRefs) {
					int b1 = his.readU8();
					length = (b0 >> 4) + 3;
					distance = ((b0 & 0xF) << 8 | b1) + 1;
				} else if (b0 >> 4 == 0) {
					int b1 = his.readU8(), b2 = his.readU8();
					length = ((b0 & 0xF) << 4 | b1 >> 4) + 0x11;
					distance = ((b1 & 0xF) << 8 | b2) + 1;
				} else if (b0 >> 4 == 1) {
					int b1 = his.readU8(), b2 = his.readU8(), b3 = his.readU8();
					length = ((b0 & 0xF) << 12 | b1 << 4 | b2 >> 4) + 0x111;
					distance = ((b2 & 0xF) << 8 | b3) + 1;
				} else {
					int b1 = his.readU8();
					length = (b0 >> 4) + 1;
					distance = ((b0 & 0xF) << 8 | b1) + 1;
				}
				for (int i = 0; i < length && n < out.length; i++, n++)
					out[n] = out[n - distance];
			}
		}
	}

	/**
	 * The tree table starts with its size byte t and is (t + 1) * 2 bytes long; the root is the
	 * byte after t. An inner node's bits 0-5 give its children at (its address with bit 0
	 * cleared) + offset * 2 + 2 and the byte after; bit 7 marks the first child as data, bit 6 the
	 * second. The bit stream follows in 32-bit little-endian words, read from bit 31 down; 4-bit
	 * units fill each byte low nibble first.
	 */
	private static void decompressHuffman(HexInputStream his, int[] out, int unitBits) throws IOException {
		int[] tree = new int[(his.peekU8() + 1) * 2];
		for (int i = 0; i < tree.length; i++)
			tree[i] = his.readU8();
		int units = out.length * 8 / unitBits;
		int u = 0;
		int node = 1;
		while (u < units) {
			long word = his.readU32();
			for (int bit = 31; bit >= 0 && u < units; bit--) {
				int side = (int) (word >> bit) & 1;
				int child = (node & ~1) + (tree[node] & 0x3F) * 2 + 2 + side;
				if ((tree[node] & (0x80 >> side)) == 0) {
					node = child;
					continue;
				}
				if (unitBits == 8)
					out[u] = tree[child];
				else
					out[u / 2] |= tree[child] << (u % 2 * 4);
				u++;
				node = 1;
			}
		}
	}
}
