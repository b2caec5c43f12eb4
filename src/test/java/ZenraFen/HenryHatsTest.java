/*
 * End-to-end tests that write tiny game files into a temporary folder with the Bin builder, call
 * HenryHats.main with stdout captured, and check the printed messages and the pixels of the PNGs
 * written. The palette, sprite, map and portrait helpers build each file from shared part data, so
 * every expected color follows from a palette index in PARTS or in the map tiles. The window test
 * has to put System.out and System.err back itself.
 */
package ZenraFen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs HenryHats.main as a user does, on small game files written here. */
public class HenryHatsTest {
	/**
	 * Expected ARGB for palette indexes 0 to 3 as written by palette(), where a full 5-bit channel
	 * of 31 is expected to come out as 0xF8.
	 */
	private static final int BLACK = 0xFF000000, RED = 0xFFF80000, GREEN = 0xFF00F800, BLUE = 0xFF0000F8;
	private static final int MAGENTA = 0xFFFF00FF;

	@TempDir
	File dir;

	/** Little-endian bytes of a game file. */
	private static class Bin {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * ByteArrayOutputStream.write keeps only the low 8 bits, so a negative value such as -8 is
		 * written as 0xF8.
		 */
		Bin u8(int... values) {
			for (int v : values)
				out.write(v);
			return this;
		}

		Bin u16(int... values) {
			for (int v : values)
				u8(v & 0xFF, v >> 8 & 0xFF);
			return this;
		}

		/**
		 * The unsigned shift keeps the top bits of negative values, so s32(-1) gives four 0xFF
		 * bytes.
		 */
		Bin s32(int... values) {
			for (int v : values)
				u16(v & 0xFFFF, v >>> 16);
			return this;
		}

		/** The string padded with 0s to n bytes. */
		Bin str(String s, int n) {
			for (int i = 0; i < n; i++)
				u8(i < s.length() ? s.charAt(i) : 0);
			return this;
		}

		Bin add(Bin other) {
			out.writeBytes(other.out.toByteArray());
			return this;
		}

		int size() {
			return out.size();
		}

		File write(File file) throws IOException {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), out.toByteArray());
			return file;
		}
	}

	/** RLE block of raw copies, as JavaDSDecmp reads it. */
	private static Bin rle(int[] data) {
		// Header: type 0x30, then the size as three little-endian bytes whose top byte is always 0
		// here.
		Bin b = new Bin().u8(0x30, data.length, data.length >> 8, 0);
		for (int i = 0; i < data.length; i += 128) {
			// Each chunk holds at most 128 values behind a flag of n - 1 with bit 7 clear, the
			// raw-copy case; 64 values give one flag 63 and 64 bytes, 69 bytes with the header.
			int n = Math.min(128, data.length - i);
			b.u8(n - 1);
			for (int j = 0; j < n; j++)
				b.u8(data[i + j]);
		}
		return b;
	}

	private static int[] fill(int value, int n) {
		int[] a = new int[n];
		Arrays.fill(a, value);
		return a;
	}

	private static int[] concat(int[] a, int[] b) {
		int[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** Palette of black, red, green and blue. */
	private static void palette(File file) throws IOException {
		// A 12-byte header followed by four 15-bit colors, 8 bytes in all; index 1 has the low
		// five bits set, index 2 the middle five, index 3 the high five.
		new Bin().str("PAL", 4).s32(0xC, 8).u16(0, 0x001F, 0x03E0, 0x7C00).write(file);
	}

	/** Part 0 is 16x8, a red tile then a green one; part 1 is 8x8, blue above black. */
	private static final int[][] PARTS = {concat(fill(1, 64), fill(2, 64)), concat(fill(3, 32), fill(0, 32))};
	private static final int[][] PART_SIZES = {{16, 8}, {8, 8}};

	/** An SPR file naming the palette file pal.bin, with the given parts, each block padded to 4 bytes. */
	private static File sprite(File file, int... parts) throws IOException {
		// table gets one 16-byte entry per part (offset within the data area, padded size, width,
		// height); data gets the "RLE" tag, the block and its padding.
		Bin table = new Bin(), data = new Bin();
		for (int p : parts) {
			Bin block = rle(PARTS[p]);
			// -size & 3 pads up to a multiple of 4: part 0's block is 4 + 1 + 128 = 133 bytes, so
			// 3 bytes of padding and a size of 4 + 133 + 3 = 140.
			int size = 4 + block.size() + (-block.size() & 3);
			table.s32(data.size(), size, PART_SIZES[p][0], PART_SIZES[p][1]);
			data.str("RLE", 4).add(block).u8(new int[-block.size() & 3]);
		}
		// The header is 32 bytes, so 32 + table.size() is where the data area starts in the file.
		return new Bin().str("SPR", 4).s32(32 + table.size(), parts.length, 2).str("pal.bin", 16)
				.add(table).add(data).write(file);
	}

	/**
	 * System.out is restored in finally, so a main that throws still leaves later tests printing
	 * to the console.
	 */
	private static String run(String... args) throws IOException {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			HenryHats.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	private static BufferedImage png(File file) throws IOException {
		assertTrue(file.isFile(), file + " was not written");
		return ImageIO.read(file);
	}

	/** Map stage, 2x1 tiles: tile 0, then tile 1 flipped both ways; its tileseq_ shows tiles 1 and 0. */
	private static File mapFiles(File folder) throws IOException {
		palette(new File(folder, "palette_lvl.bin"));
		// Tile 1 has row 0 green, then a red pixel at (0, 1) and blue everywhere else.
		int[] tile1 = concat(fill(2, 8), fill(3, 56));
		tile1[8] = 1;
		Bin tile0Block = rle(fill(1, 64));
		// The TIL header is 24 bytes, so tile 0's block starts at 24 and tile 1's right after it,
		// at 24 + 69 = 93.
		new Bin().str("TIL", 4).s32(0x10, 0, 2, 24, 24 + tile0Block.size()).add(tile0Block).add(rle(tile1))
				.write(new File(folder, "tiles_lvl.bin"));
		new Bin().str("SEQ", 4).s32(12, 0, 1).u16(0, 2).s32(24).u16(1, 0).write(new File(folder, "tileseq_lvl.bin"));
		// The map names "lvl", the suffix of the palette, tile and sequence files written beside
		// it.
		return new Bin().str("MAP", 4).s32(0x14, 0).u16(2, 1).str("lvl", 4).s32(0, 0x0C000001)
				.write(new File(folder, "map_stage.bin"));
	}

	/** Portrait face with two frames: obj_face_00 holds part 1, obj_face_01 part 0. */
	private static File portraitFiles(File folder) throws IOException {
		palette(new File(folder, "pal.bin"));
		sprite(new File(folder, "obj_face_00.bin"), 1);
		sprite(new File(folder, "obj_face_01.bin"), 0);
		return new Bin().str("POR", 4).s32(12, 4, 2).write(new File(folder, "portrait_face.bin"));
	}

	@Test
	public void helpPrintsUsage() throws IOException {
		for (String option : new String[] {"-help", "-usage"})
			assertTrue(run(option).contains("Provide any number of obj_ or map_ files"));
	}

	@Test
	public void badFilesAreReportedAndTheRunGoesOn() throws IOException {
		File missing = new File(dir, "obj_missing.bin");
		File unknown = new Bin().str("XYZ", 4).s32(0).write(new File(dir, "obj_unknown.bin"));
		File truncated = new Bin().str("SPR", 4).u8(0x20).write(new File(dir, "obj_truncated.bin"));
		// Missing, unknown-magic and truncated files come in one run; each must get its own
		// message and the output must still end with Done.
		String out = run(missing.getPath(), unknown.getPath(), truncated.getPath());
		assertTrue(out.contains("Could not find file '" + missing + "'."));
		assertTrue(out.contains("Unable to parse " + unknown + "; unhandled file type 'XYZ'"));
		assertTrue(out.contains("Could not extract file " + truncated));
		assertEquals("Done", out.trim().substring(out.trim().lastIndexOf('\n') + 1));
	}

	@Test
	public void spritePartsThenAnimationFrames() throws IOException {
		palette(new File(dir, "pal.bin"));
		File obj = sprite(new File(dir, "obj_hero.bin"), 0, 1);
		// First run, before any animation file exists, is expected to write one PNG per part.
		assertFalse(run(obj.getPath()).contains("Could not"));
		BufferedImage part0 = png(new File(dir, "obj_hero_dump/obj_hero_0.png"));
		assertEquals(16, part0.getWidth());
		assertEquals(RED, part0.getRGB(0, 7));
		assertEquals(GREEN, part0.getRGB(15, 0));
		BufferedImage part1 = png(new File(dir, "obj_hero_dump/obj_hero_1.png"));
		assertEquals(BLUE, part1.getRGB(7, 3));
		assertEquals(BLACK, part1.getRGB(0, 4));

		// One animation of two cells: parts 0 and 1 at (-8, 0) and (16, 4), then at (0, 0) and (0, 8).
		new Bin().s32(1).u8(2, 2, 0, 0).s32(16, 0)
				.u8(0, 5, -8, 0, 16, 4, 0, 0, 0, 0)
				.u8(0, 7, 0, 0, 0, 8, 0, 0, 0, 0).write(new File(dir, "animdata_hero.bin"));
		// Frame PNGs are named by animation, frame and a d suffix whose numbers, 5 and 7, are the
		// second byte of each cell record.
		assertFalse(run(obj.getPath()).contains("Could not"));
		BufferedImage frame0 = png(new File(dir, "obj_hero_dump/obj_hero_0_0_d5.png"));
		assertEquals(32, frame0.getWidth());
		assertEquals(16, frame0.getHeight());
		// The expected pixels put x = -8 at column 0, giving 32 columns up to x = 24: part 1 lands
		// at (24, 4), its last pixel at (31, 11), and row 12 lies below both parts.
		assertEquals(RED, frame0.getRGB(0, 0));
		assertEquals(BLUE, frame0.getRGB(24, 4));
		assertEquals(BLACK, frame0.getRGB(31, 11));
		assertEquals(MAGENTA, frame0.getRGB(0, 12));
		BufferedImage frame1 = png(new File(dir, "obj_hero_dump/obj_hero_0_1_d7.png"));
		// Frame 1 keeps the same 8-column shift, so part 0 starts at (8, 0), part 1 at (8, 8), and
		// column 0 stays uncovered.
		assertEquals(RED, frame1.getRGB(8, 0));
		assertEquals(BLUE, frame1.getRGB(8, 8));
		assertEquals(MAGENTA, frame1.getRGB(0, 0));
	}

	@Test
	public void mapWithFlippedTileAndTileSequence() throws IOException {
		assertFalse(run(mapFiles(dir).getPath()).contains("Could not"));
		BufferedImage map = png(new File(dir, "map_stage.png"));
		assertEquals(16, map.getWidth());
		assertEquals(8, map.getHeight());
		// Tile 1, flipped both ways, has its blue corner at (8, 0), its green row 0 on row 7, and
		// its red pixel (0, 1) at (7, 6), which is x = 15 on the map.
		assertEquals(RED, map.getRGB(0, 0));
		assertEquals(BLUE, map.getRGB(8, 0));
		assertEquals(GREEN, map.getRGB(8, 7));
		assertEquals(RED, map.getRGB(15, 6));
		BufferedImage seq0 = png(new File(dir, "lvl_tileseq/0_0.png"));
		// Tiles written for the tile sequence keep their built orientation: tile 1 shows green row
		// 0 and the red pixel at (0, 1).
		assertEquals(GREEN, seq0.getRGB(0, 0));
		assertEquals(RED, seq0.getRGB(0, 1));
		assertEquals(RED, png(new File(dir, "lvl_tileseq/0_1.png")).getRGB(0, 0));
	}

	@Test
	public void portraitFramesAreExtracted() throws IOException {
		String out = run(portraitFiles(dir).getPath());
		assertFalse(out.contains("Could not"), out);
		// Dump names drop the obj_ prefix of each frame file, so obj_face_00 becomes
		// face_00_0.png.
		assertEquals(BLUE, png(new File(dir, "portrait_face_dump/face_00_0.png")).getRGB(0, 0));
		assertEquals(GREEN, png(new File(dir, "portrait_face_dump/face_01_0.png")).getRGB(15, 0));
	}

	@Test
	public void batchesSearchSubfoldersAndGoOnAfterAWrongMagic() throws IOException {
		File sub = new File(dir, "sub");
		palette(new File(dir, "pal.bin"));
		sprite(new File(dir, "obj_top.bin"), 1);
		new Bin().str("MAP", 4).s32(0x10).write(new File(dir, "obj_bad.bin"));
		mapFiles(sub);
		portraitFiles(sub);
		// -obj on a folder is expected to search subfolders too, so the portrait frame
		// obj_face_01.bin under sub is extracted as a sprite, while obj_bad.bin with MAP magic
		// fails without stopping the batch.
		String out = run("-obj", dir.getPath());
		assertTrue(out.contains("Could not parse SPR file " + new File(dir, "obj_bad.bin")));
		assertTrue(out.contains("Extracted " + new File(sub, "obj_face_01.bin")));
		png(new File(dir, "obj_top_dump/obj_top_0.png"));
		assertTrue(run("-map", dir.getPath()).contains("Extracted " + new File(sub, "map_stage.bin")));
		png(new File(sub, "map_stage.png"));
		assertTrue(run("-por", dir.getPath()).contains("Extracted " + new File(sub, "portrait_face.bin")));
		png(new File(sub, "portrait_face_dump/face_01_0.png"));
		// A file instead of a folder after -obj is expected to throw rather than print an error.
		assertThrows(RuntimeException.class, () -> run("-obj", new File(dir, "pal.bin").getPath()));
	}

	@Test
	public void tileDumpWritesEachTileAndThePackedTiles() throws IOException {
		// -tiledump is expected to write each tile unflipped as its own PNG plus tiles.png with
		// both 8x8 tiles side by side.
		run("-tiledump", mapFiles(dir).getPath());
		assertEquals(RED, png(new File(dir, "map_stage_tiles/0.png")).getRGB(7, 7));
		BufferedImage tile1 = png(new File(dir, "map_stage_tiles/1.png"));
		assertEquals(GREEN, tile1.getRGB(0, 0));
		assertEquals(RED, tile1.getRGB(0, 1));
		BufferedImage packed = png(new File(dir, "map_stage_tiles/tiles.png"));
		assertEquals(16, packed.getWidth());
		assertEquals(8, packed.getHeight());
	}

	/** Needs an X display, as the README's test command gives. */
	@Test
	public void windowShowsWhatIsPrintedFromThenOn() throws IOException {
		PrintStream out = System.out, err = System.err;
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Frame window = null;
		try {
			HenryHats.main(new String[0]);
			for (Frame frame : Frame.getFrames())
				if (!before.contains(frame))
					window = frame;
			assertTrue(window.isVisible());
			// This call prints its error after the window exists; the text is expected in the
			// window's JTextPane.
			HenryHats.main(new String[] {"obj_not_here.bin"});
			List<Component> all = components(window);
			assertTrue(all.stream().anyMatch(c -> c instanceof JLabel
					&& ((JLabel) c).getText().startsWith("Drag & drop obj_ or map_ files here")));
			JTextPane console = (JTextPane) all.stream().filter(c -> c instanceof JTextPane).findFirst().get();
			assertTrue(console.getText().contains("Could not find file 'obj_not_here.bin'."));
		} finally {
			// Both standard streams are put back, since the window captures what is printed, so
			// later tests print to the console again.
			System.setOut(out);
			System.setErr(err);
			if (window != null)
				window.dispose();
		}
	}

	private static List<Component> components(Container container) {
		// Depth-first list of every nested component, each parent before its children.
		List<Component> all = new ArrayList<>();
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container)
				all.addAll(components((Container) c));
		}
		return all;
	}
}
