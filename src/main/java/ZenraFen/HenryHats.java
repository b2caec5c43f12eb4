/*
 * Converts a game's binary sprite, portrait and background files into PNG images. It can be run
 * from the command line or from a drag-and-drop window. Each input starts with a 4-byte magic
 * field that selects a converter. A sprite reads its palette_ file and its RLE-compressed parts,
 * then its optional animdata_ file, and builds one image per animation frame. A map combines its
 * palette_, tiles_ and optional tileseq_ files, which it finds by the label stored in its header.
 * A portrait points to numbered obj_ files, and each is extracted as a sprite.
 */
package ZenraFen;

import hexUtils.HexInputStream;
import hexUtils.ImagePacker;
import hexUtils.InvalidFileException;
import hexUtils.JavaDSDecmp;
import hexUtils.Pair;
import hexUtils.Triplet;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Helpers such as saveImage, dec2hex, bgr2argb and fixLength are called unqualified without being
 * declared here, so they come from ImageParser or one of its supertypes.
 */
public class HenryHats extends ImageParser {
	
	/**
	 * With no arguments, opens the GUI window. A leading -help/-usage, -tiledump, -por, -obj or
	 * -map flag handles args[1] and ignores any later arguments. Otherwise every argument is a
	 * file to convert on its own. A missing file or a failed conversion is reported, and the loop
	 * moves on to the next file.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			showFrame();
			return;
		}
		if (args[0].equals("-usage") || args[0].equals("-help")) {
			Usage();
			return;
		} else if (args[0].equals("-tiledump")) {
			ExtractTilesFromTIL(args[1]);
			return;
		} else if (args[0].equals("-por")) {
			BatchExtractPOR(args[1]);
			return;
		} else if (args[0].equals("-obj")) {
			BatchExtractSPR(args[1]);
			return;
		} else if (args[0].equals("-map")) {
			BatchExtractMAP(args[1]);
			return;
		}
		for (String file: args) {
			if (!(new File(file).exists())) {
				System.out.println("Could not find file '" + file + "'.");
				continue;
			}
			HexInputStream his = null;
			try {
				his = new HexInputStream(file);
				// The magic is a 4-byte field read up to its 0 terminator, so "SPR" plus a 0 byte
				// compares equal to "SPR". The stream is left just past it, which is where the
				// Extract methods expect to start.
				String magic = his.read0TerminatedString(4);
				if (magic.equals("SPR")) {
					ExtractSPR(file, his);
				} else if (magic.equals("POR")) {
					ExtractPOR(file, his);
				} else if (magic.equals("MAP")) {
					ExtractMAP(file, his);
				} else {
					System.out.println("Unable to parse " + file + "; unhandled file type '" + magic + "'");
				}
			} catch (Exception ex) {
				System.out.println("Could not extract file " + file + ";");
				ex.printStackTrace();
			} finally {
				if (his != null) {
					his.close();
				}
			}
		}
		System.out.println("Done");
	}
	
	private static void showFrame() {
		new HenryHatsFrame();
	}

	private static void Usage() {
		System.out.println("Henry Hatsworth sprite parser - By Quillmoth.");
		System.out.println("Provide any number of obj_ or map_ files to parse those files.");
		System.out.println("obj_ files are sprites. It may have a corresponding anim_ file, but is not required.");
		System.out.println("map_ files are backgrounds. It references scene_, level_ and tiles_ files.");
		System.out.println("All files reference some palette_ file. The label of any referenced file can be found as plaintext string near the start of the file.");
		System.out.println();
		System.out.println("Alternatively, use the -obj or -map option to batch-process the given folder for obj and map files respectively.");
	}

	//Filename formats:
	//portrait_name.bin (POR)
	//obj_name.bin (SPR)
	//map_name.bin (MAP)
	//tiles_name.bin (TIL)
	//tileseq_name.bin (SEQ)
	//palette_name.bin (PAL)
	//animdata_name.bin
	public static void BatchExtractPOR(String folder) {
		// Walks the folder tree and converts every portrait_*.bin file. A bad file is logged and
		// skipped, so one failure does not stop the batch. A path that is not a directory throws
		// before anything is read.
		File ffolder = new File(folder);
		if (!ffolder.isDirectory())
			throw new RuntimeException("Given folder is not a directory.");
		for (File subfile: ffolder.listFiles()) {
			// Subfolders are converted by a recursive call. A folder whose name matches the file
			// pattern is also tried, and its error is logged and ignored.
			if (subfile.isDirectory())
				BatchExtractPOR(subfile.getPath());
			if (subfile.getName().startsWith("portrait_") && subfile.getName().endsWith(".bin")) {
				HexInputStream his = null;
				try {
					his = new HexInputStream(subfile);
					String magic = his.read0TerminatedString(4);
					if (!magic.equals("POR"))
						throw new InvalidFileException("portrait_ file does not have POR magic.");
					ExtractPOR(subfile.getPath(), his);
					System.out.println("Extracted " + subfile);
				} catch (Exception ex) {
					System.out.println("Could not parse POR file " + subfile.getPath() + "; " +
										ex.getMessage());
					ex.printStackTrace();
				} finally {
					// Close errors are ignored here so that they cannot hide the message already
					// printed for the file.
					try { if (his != null) {his.close();} } catch (Exception ex) {}
				}
			}
		}
	}

	/**
	 * Same walk as BatchExtractPOR, for obj_*.bin files with SPR magic.
	 */
	public static void BatchExtractSPR(String folder) {
		File ffolder = new File(folder);
		if (!ffolder.isDirectory())
			throw new RuntimeException("Given folder is not a directory.");
		for (File subfile: ffolder.listFiles()) {
			if (subfile.isDirectory())
				BatchExtractSPR(subfile.getPath());
			if (subfile.getName().startsWith("obj_") && subfile.getName().endsWith(".bin")) {
				HexInputStream his = null;
				try {
					his = new HexInputStream(subfile);
					String magic = his.read0TerminatedString(4);
					if (!magic.equals("SPR"))
						throw new InvalidFileException("obj_ file does not have SPR magic.");
					ExtractSPR(subfile.getPath(), his);
					System.out.println("Extracted " + subfile);
				} catch (Exception ex) {
					System.out.println("Could not parse SPR file " + subfile.getPath() + "; " +
										ex.getMessage());
					ex.printStackTrace();
				} finally {
					try { if (his != null) {his.close();} } catch (Exception ex) {}
				}
			}
		}
	}

	/**
	 * Same walk as BatchExtractPOR, for map_*.bin files with MAP magic.
	 */
	public static void BatchExtractMAP(String folder) {
		File ffolder = new File(folder);
		if (!ffolder.isDirectory())
			throw new RuntimeException("Given folder is not a directory.");
		for (File subfile: ffolder.listFiles()) {
			if (subfile.isDirectory())
				BatchExtractMAP(subfile.getPath());
			if (subfile.getName().startsWith("map_") && subfile.getName().endsWith(".bin")) {
				HexInputStream his = null;
				try {
					his = new HexInputStream(subfile);
					String magic = his.read0TerminatedString(4);
					if (!magic.equals("MAP"))
						throw new InvalidFileException("map_ file does not have MAP magic.");
					ExtractMAP(subfile.getPath(), his);
					System.out.println("Extracted " + subfile);
				} catch (Exception ex) {
					System.out.println("Could not parse MAP file " + subfile.getPath() + "; " +
										ex.getMessage());
					ex.printStackTrace();
				} finally {
					try { if (his != null) {his.close();} } catch (Exception ex) {}
				}
			}
		}
	}

	/**
	 * The portrait file holds only a frame count. Each frame is a separate SPR file next to it,
	 * and all of them are extracted into one <name>_dump folder beside the portrait.
	 */
	public static void ExtractPOR(String infilepath, HexInputStream his) throws IOException {
		int numFrames = ConvertPOR(his);
		File flr = new File(infilepath).getParentFile();
		String infilename = new File(infilepath).getName();
		String outflrname = infilename;
		if (outflrname.contains("."))
			outflrname = outflrname.substring(0, outflrname.lastIndexOf("."));
		outflrname += "_dump";
		File outflr = new File(flr, outflrname);
		outflr.mkdir();
		for (int i = 0; i < numFrames; i++) {
			// For portrait_hero.bin and i = 3, the name becomes obj_hero plus fixLength(3, 2) plus
			// .bin. The third argument below drops the obj_ prefix and the extension.
			String sprName = infilename.replace("portrait_", "obj_");
			sprName = sprName.replace(".bin", "_" + fixLength(i, 2) + ".bin");
			try {
				HexInputStream sprHIS = new HexInputStream(new File(flr, sprName));
				sprHIS.read0TerminatedString(4);
				// The frame's own file is passed as the sprite file, so its palette is looked up
				// in the portrait's folder and its animdata_ file is found by its name.
				ExtractSPR(new File(flr, sprName), sprHIS, sprName.replace("obj_", "").replace(".bin", ""), outflr);
			} catch (Exception ex) {
				// Any frame that fails stops the whole portrait, and the cause is wrapped so the
				// caller's catch reports it.
				throw new InvalidFileException("Could not parse sub-file " + i + " of given POR file.", ex);
			}
		}
	}

	/**
	 * The header must be exactly 12 bytes, with a 4-byte data field. That field is the returned
	 * frame count.
	 */
	public static int ConvertPOR(HexInputStream his) throws IOException {
		int headerSize = his.readS32();
		int dataLen = his.readS32();
		if (headerSize != 12)
			throw new InvalidFileException("Unhandled header size 0x"+dec2hex(headerSize));
		if (dataLen != 4)
			throw new InvalidFileException("Unhandled data length 0x"+dec2hex(dataLen));
		return his.readS32();
	}

	/**
	 * Builds the output folder <name>_dump next to the input. For obj_hero.bin this is
	 * obj_hero_dump.
	 */
	public static void ExtractSPR(String infilepath, HexInputStream his) throws IOException {
		File inflr = new File(infilepath).getParentFile();
		String outflrname = new File(infilepath).getName();
		if (outflrname.contains("."))
			outflrname = outflrname.substring(0, outflrname.lastIndexOf("."));
		outflrname += "_dump";
		File outflr = new File(inflr, outflrname);
		outflr.mkdir();
		// Removing the last 5 characters drops "_dump" again, so images are named with the plain
		// base name, here obj_hero.
		ExtractSPR(new File(infilepath), his, outflrname.substring(0, outflrname.length() - 5), outflr);
	}

	/**
	 * Decodes the parts, then either composes them into animation frames or, when there is no
	 * usable animdata_ file, saves each part on its own as <sprname>_<i>.png. Empty pixels are
	 * filled with magenta first.
	 */
	public static void ExtractSPR(File sprFile, HexInputStream his, String sprname, File outflr) throws IOException {
		BufferedImage[] data = ConvertSPR(sprFile.getParentFile(), his);
		for (int i = 0; i < data.length; i++) {
			// Every part goes through ManualIWE.makeTiled before animation composition, so frame
			// sizes below come from the converted images.
			data[i] = ManualIWE.makeTiled(data[i]);
		}
		Pair<BufferedImage[][], int[][]> anims;
		try {
			// A broken animation file only downgrades the output. It is logged, and the raw parts
			// are still written.
			anims = IncorporateANI(data, sprFile);
		} catch (Exception ex) {
			System.out.println("Could not parse corresponding ANI file; " + ex.getMessage());
			ex.printStackTrace();
			anims = null;
		}
		if (anims == null) {
			for (int i = 0; i < data.length; i++) {
				File outfl = new File(outflr, sprname + "_" + i + ".png");
				saveImage(fillBG(data[i]), outfl.getPath());
			}
		} else {
			for (int a = 0; a < anims.getFirst().length; a++) {
				for (int i = 0; i < anims.getFirst()[a].length; i++) {
					// File names encode animation, frame and delay. Animation 2, frame 0 with
					// delay 6 gives obj_hero_2_0_d6.png.
					File outfl = new File(outflr, sprname
							+ "_" + a + "_" + i + "_d" + anims.getSecond()[a][i] + ".png");
					saveImage(fillBG(anims.getFirst()[a][i]), outfl.getPath());
				}
			}
		}
	}
	
	/**
	 * Returns null when no animdata_ file with the matching name exists. Otherwise, for each
	 * animation it computes one bounding box shared by all its frames, then draws every frame's
	 * cells onto a canvas of that size. The result pairs the frames with their per-frame delays.
	 */
	public static Pair<BufferedImage[][], int[][]> IncorporateANI(BufferedImage[] frames, File sprFile) throws IOException {
		String aniFileName = sprFile.getName().replace("obj_", "animdata_");
		File aniFile = new File(sprFile.getParentFile(), aniFileName);
		if (!aniFile.exists())
			return null;
		HexInputStream his = new HexInputStream(aniFile);
		AnimationData data = ConvertANI(his);
		BufferedImage[][] animations = new BufferedImage[data.animations.length][];
		int[][] delays = new int[data.animations.length][];
		for (int a = 0; a < animations.length; a++) {
			int numFrames = data.animations[a].frames.length;
			animations[a] = new BufferedImage[numFrames];
			delays[a] = new int[numFrames];
			//Find the maximum size of this animation
			int xMin = 0; int xMax = 0;
			int yMin = 0; int yMax = 0;
			for (int f = 0; f < numFrames; f++) {
				AnimationData.Frame frameData = data.animations[a].frames[f];
				delays[a][f] = frameData.delay;
				for (int c = 0; c < frameData.xPos.length; c++) {
					xMin = Math.min(xMin, frameData.xPos[c]);
					// Cell c of a frame uses part frameIdx + c, so a frame's cells take
					// consecutive parts.
					xMax = Math.max(xMax, frameData.xPos[c] + frames[frameData.frameIdx + c].getWidth());
					yMin = Math.min(yMin, frameData.yPos[c]);
					yMax = Math.max(yMax, frameData.yPos[c] + frames[frameData.frameIdx + c].getHeight());
				}
			}
			// The bounds start at 0, so the origin always lies inside the canvas. One cell at x =
			// -8 with width 16 gives xMin -8 and xMax 8, so width is 16 and the cell is drawn at x
			// 0.
			int width = xMax - xMin;
			int height = yMax - yMin;
			//Build frames
			for (int f = 0; f < numFrames; f++) {
				AnimationData.Frame frameData = data.animations[a].frames[f];
				// Each frame gets a fresh transparent canvas, and cells later in the list are
				// drawn over earlier ones.
				BufferedImage animFrame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				for (int c = 0; c < frameData.xPos.length; c++) {
					BufferedImage frame = frames[frameData.frameIdx + c];
					ManualIWE.transfer(frame, animFrame,
							0, 0, frame.getWidth(), frame.getHeight(),
							frameData.xPos[c] - xMin,
							frameData.yPos[c] - yMin
					);
				}
				animations[a][f] = animFrame;
			}
		}
		return new Pair<BufferedImage[][], int[][]>(animations, delays);
	}

	/**
	 * Reads the header, loads the palette named by the label, then decodes each part as palette
	 * indices into a width-by-height image.
	 */
	public static BufferedImage[] ConvertSPR(File sprFolder, HexInputStream input) throws IOException {
		// The 4-byte magic has already been consumed, so the start of the file is 4 bytes back.
		// The header length and the part offsets are measured from there.
		long fileStart = input.getPosition() - 4;
		int headerLength = input.readS32();
		
		int numParts = input.readS32();
		int labelQWords = input.readS32();
		
		// The label field is labelQWords << 3 bytes long, so a value of 2 gives a 16-byte field
		// holding the palette file name.
		String label = input.read0TerminatedString(labelQWords << 3);
		
		File palFile = new File(sprFolder, label);
		// If the palette is not next to the sprite, it is looked up in a "palette" folder two
		// levels up. For a/b/obj_x.bin this is a/../palette/<label> relative to the sprite's
		// folder.
		if (!palFile.exists()) {
			palFile = new File(sprFolder.getParentFile().getParentFile(), "palette");
			palFile = new File(palFile, label);
		}
		HexInputStream palHIS = null;
		int[] palette;
		try {
			palHIS = new HexInputStream(palFile);
			String palMagic = palHIS.read0TerminatedString(4);
			if (!palMagic.equals("PAL"))
				throw new InvalidFileException("Linked PAL file could not be found (PAL label " + label + ")");
			try {
				palette = ConvertPAL(palHIS);
			} catch(Exception ex) {
				throw new InvalidFileException("Could not parse linked PAL file.", ex);
			}
		} finally {
			if (palHIS != null)
				palHIS.close();
		}
		
		int[] offsets = new int[numParts];
		int[] sizes = new int[numParts];
		int[] widths = new int[numParts];
		int[] heights = new int[numParts];
		long dataStart = input.getPosition();
		// Each entry in the part table is four S32 values, 16 bytes in all: data offset, data
		// size, width and height.
		for (int i = 0; i < numParts; i++) {
			offsets[i] = input.readS32();
			sizes[i] = input.readS32();
			widths[i] = input.readS32();
			heights[i] = input.readS32();
		}
		
		// Part data begins headerLength bytes after the file start, and the part offsets are
		// relative to that point.
		input.goTo(fileStart + headerLength);
		dataStart = input.getPosition();
		
		BufferedImage[] images = new BufferedImage[numParts];
		for (int i = 0; i < numParts; i++) {
			input.goTo(dataStart + offsets[i]);
			String fmt = input.read0TerminatedString(4);
			if (!fmt.equals("RLE"))
				throw new InvalidFileException("Unhandled data block type '" + fmt + "' near 0x" + dec2hex((int) (dataStart + offsets[i])));
			
			// The block size includes the 4-byte "RLE" tag just read, so only the remainder is
			// handed to the decompressor.
			int[] data = readRLEData(input, sizes[i]-4);
			
			images[i] = new BufferedImage(widths[i], heights[i], BufferedImage.TYPE_INT_ARGB);
			int currOffset = 0;
			// Decompressed values are palette indices in row order, one per pixel. Their count and
			// range must match the width, height and palette.
			for (int y = 0; y < heights[i]; y++) {
				for (int x = 0; x < widths[i]; x++) {
					images[i].setRGB(x, y, palette[data[currOffset++]]);
				}
			}
		}
		return images;
	}

	/**
	 * Reads 16-bit colours converted with bgr2argb. There are two header forms: a 12-byte header
	 * that gives the data length in bytes, or a 0x200-byte header that gives the colour count.
	 */
	public static int[] ConvertPAL(HexInputStream his) throws IOException {
		int headerSize = his.readS32();
		int[] colours; 
		if (headerSize == 0xC) {
			int dataLength = his.readS32();
			// Each colour is 2 bytes, so a data length of 0x200 gives 256 colours.
			colours = new int[dataLength / 2];
		} else if (headerSize == 0x200) {
			int numColors = his.readS32();
			colours = new int[numColors];
			// 12 bytes have been read by this point (magic, header size, count). Skipping 0x200 -
			// 0xC puts the colours at offset 0x200 from the file start.
			his.skip(headerSize - 0xC);
		} else {
			throw new InvalidFileException("Unhandled header size 0x"+dec2hex(headerSize));
		}
		for (int i = 0; i < colours.length; i++) {
			colours[i] = bgr2argb(his.readU16());
		}
		return colours;
	}

	/**
	 * Writes the map as <name>.png next to the input. If a tileseq_ file existed, it also writes
	 * each sequence frame as <seq>_<frame>.png in a <label>_tileseq folder.
	 */
	public static void ExtractMAP(String infilepath, HexInputStream his) throws IOException {
		File inflr = new File(infilepath).getParentFile();
		String outfilename = new File(infilepath).getName();
		if (outfilename.contains("."))
			outfilename = outfilename.substring(0, outfilename.lastIndexOf("."));
		outfilename += ".png";
		Triplet<BufferedImage, BufferedImage[][], String> data = ConvertMAP(inflr, his);
		saveImage(data.getFirst(), new File(inflr, outfilename));
		if (data.getSecond() != null) { //Save tileseqs
			File seqoutflr = new File(inflr, data.getThird() + "_tileseq");
			for (int seq = 0; seq < data.getSecond().length; seq++) {
				for (int frame = 0; frame < data.getSecond()[seq].length; frame++) {
					saveImage(data.getSecond()[seq][frame],
							new File(seqoutflr, seq + "_" + frame + ".png")
					);
				}
			}
		}
	}

	/**
	 * Header layout: magic (4), header size (4), an ignored S32, then tiles across and tiles down
	 * (U16 each), then the label. The label names the palette_, tiles_ and tileseq_ files in the
	 * same folder. A tile entry follows for each cell, in row order.
	 */
	public static Triplet<BufferedImage, BufferedImage[][], String> ConvertMAP(File mapFlr, HexInputStream his) throws IOException {
		int headerSize = his.readS32();
		his.readS32();
		int numTilesX = his.readU16();
		int numTilesY = his.readU16();
		// The fixed fields take 0x10 bytes, so the label fills the rest of the header. A header of
		// 0x20 gives a 16-byte label field.
		String label = his.read0TerminatedString(headerSize - 0x10);
		
		File palFile = new File(mapFlr, "palette_" + label + ".bin");
		HexInputStream palHIS = null;
		int[] palette;
		try {
			palHIS = new HexInputStream(palFile);
			String palMagic = palHIS.read0TerminatedString(4);
			if (!palMagic.equals("PAL"))
				throw new InvalidFileException("Linked PAL file could not be found (PAL label " + label + ")");
			try {
				palette = ConvertPAL(palHIS);
			} catch(Exception ex) {
				throw new InvalidFileException("Could not parse linked PAL file.", ex);
			}
		} finally {
			if (palHIS != null)
				palHIS.close();
		}
		
		File tilFile = new File(mapFlr, "tiles_" + label + ".bin");
		HexInputStream tilHIS = null;
		int[][] tiles;
		try {
			tilHIS = new HexInputStream(tilFile);
			String tilMagic = tilHIS.read0TerminatedString(4);
			if (!tilMagic.equals("TIL"))
				throw new InvalidFileException("Linked TIL file could not be found (TIL label " + label + ")");
			try {
				tiles = ConvertTIL(tilHIS);
			} catch(Exception ex) {
				throw new InvalidFileException("Could not parse linked TIL file.", ex);
			}
		} finally {
			if (tilHIS != null)
				tilHIS.close();
		}
		
		// The tile sequence file is optional. When it is absent, tileseq stays null and so does
		// the second item returned.
		int[][] tileseq = null;
		File seqFile = new File(mapFlr, "tileseq_" + label + ".bin");
		if (seqFile.exists()) {
			HexInputStream seqHIS = null;
			try {
				seqHIS = new HexInputStream(seqFile);
				String seqMagic = seqHIS.read0TerminatedString(4);
				if (!seqMagic.equals("SEQ"))
					throw new InvalidFileException("Linked SEQ file could not be found (unexpected SEQ label " + label + ")");
				try {
					tileseq = ConvertSEQ(seqHIS);
				} catch(Exception ex) {
					throw new InvalidFileException("Could not parse linked SEQ file.", ex);
				}
			} finally {
				if (seqHIS != null)
					seqHIS.close();
			}
		}
		
		BufferedImage image = new BufferedImage(numTilesX * 8, numTilesY * 8, BufferedImage.TYPE_INT_ARGB);
		// One 8x8 buffer is reused for every cell. This is safe because all 64 pixels are
		// rewritten before each transfer.
		BufferedImage tileImg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int ty = 0; ty < numTilesY; ty++) {
			for (int tx = 0; tx < numTilesX; tx++) {
				int tileIdx = his.readS32();
				// Bit 27 flips vertically, bit 26 flips horizontally, and the low 26 bits are the
				// tile index. The entry 0x0C000005 gives both flips and tile 5.
				boolean flipY = (tileIdx & 0x8000000) != 0;
				boolean flipX = (tileIdx & 0x4000000) != 0;
				tileIdx &= 0x3ffffff;
				int innerIdx = 0;
				for (int Y = 0; Y < 8; Y++) {
					for (int X = 0; X < 8; X++) {
						// Tile pixels are stored in row order. A flip writes each source pixel to
						// the mirrored position.
						tileImg.setRGB(flipX ? 7 - X : X, flipY ? 7 - Y : Y, palette[tiles[tileIdx][innerIdx++]]);
					}
				}
				ManualIWE.transfer(tileImg, image, 0, 0, 8, 8, tx * 8, ty * 8);
			}
		}
		
		// Each sequence frame is a tile index drawn unflipped as its own 8x8 image.
		BufferedImage[][] tileseqs = null;
		if (tileseq != null) {
			tileseqs = new BufferedImage[tileseq.length][]; //Sequences
			for (int sq = 0; sq < tileseq.length; sq++) {
				tileseqs[sq] = new BufferedImage[tileseq[sq].length];
				for (int fr = 0; fr < tileseq[sq].length; fr++) {
					BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
					int tidx = tileseq[sq][fr];
					for (int y = 0; y < 8; y++)
						for (int x = 0; x < 8; x++)
							tile.setRGB(x, y, palette[tiles[tidx][y*8+x]]);
					tileseqs[sq][fr] = tile;
				}
			}
		}
		
		return new Triplet<BufferedImage, BufferedImage[][], String>(image, tileseqs, label);
	}
	
	/**
	 * Reads only the map header to get the label. It then writes every tile of the linked tiles_
	 * file as <t>.png into a folder named after the map file without its extension plus _tiles,
	 * and packs that folder into tiles.png.
	 */
	public static void ExtractTilesFromTIL(String mapfile) throws IOException {
		HexInputStream mapHIS = new HexInputStream(mapfile);
		String MAP_magic = mapHIS.read0TerminatedString(4);
		if (!MAP_magic.equals("MAP"))
			throw new InvalidFileException("Expected MAP magic but got '" + MAP_magic + "'");
		File mapFlr = new File(mapfile).getParentFile();
		// Same header layout as in ConvertMAP. The size and tile counts are read only to reach the
		// label.
		int headerSize = mapHIS.readS32();
		mapHIS.readS32();
		mapHIS.readU16();
		mapHIS.readU16();
		String label = mapHIS.read0TerminatedString(headerSize - 0x10);
		mapHIS.close();
		
		File palFile = new File(mapFlr, "palette_" + label + ".bin");
		HexInputStream palHIS = null;
		int[] palette;
		try {
			palHIS = new HexInputStream(palFile);
			String palMagic = palHIS.read0TerminatedString(4);
			if (!palMagic.equals("PAL"))
				throw new InvalidFileException("Linked PAL file could not be found (PAL label " + label + ")");
			try {
				palette = ConvertPAL(palHIS);
			} catch(Exception ex) {
				throw new InvalidFileException("Could not parse linked PAL file.", ex);
			}
		} finally {
			if (palHIS != null)
				palHIS.close();
		}
		
		File tilFile = new File(mapFlr, "tiles_" + label + ".bin");
		HexInputStream tilHIS = null;
		int[][] tiles;
		try {
			tilHIS = new HexInputStream(tilFile);
			String tilMagic = tilHIS.read0TerminatedString(4);
			if (!tilMagic.equals("TIL"))
				throw new InvalidFileException("Linked TIL file could not be found (unexpected TIL label " + label + ")");
			try {
				tiles = ConvertTIL(tilHIS);
			} catch(Exception ex) {
				throw new InvalidFileException("Could not parse linked TIL file.", ex);
			}
		} finally {
			if (tilHIS != null)
				tilHIS.close();
		}
		
		File outflr = new File(mapfile.substring(0, mapfile.lastIndexOf(".")) + "_tiles");
		BufferedImage image;
		for (int t = 0; t < tiles.length; t++) {
			image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++)
					image.setRGB(x, y, palette[tiles[t][y*8+x]]);
			saveImage(image, new File(outflr, t + ".png"));
		}
		// ImagePacker builds tiles.png from the images in the folder. Its numeric arguments are
		// passed as given.
		ImagePacker.pack(outflr.getPath(), new File(outflr, "tiles.png").getPath(), 256, 0);
	}

	/**
	 * Header layout: magic, header size (which must be 0x10), an ignored S32, and the tile count.
	 * A table of S32 offsets from the file start follows. Each tile is decompressed from its
	 * offset, and callers expect at least 64 indices per tile.
	 */
	public static int[][] ConvertTIL(HexInputStream his) throws IOException {
		long fileStart = his.getPosition() - 4;
		int headerSize = his.readS32();
		if (headerSize != 0x10)
			throw new InvalidFileException("Unhandled header size 0x" + dec2hex(headerSize));
		his.readS32(); // unknown
		int numTiles = his.readS32();
		
		int[] offsets = new int[numTiles];
		for (int i = 0; i < numTiles; i++)
			offsets[i] = his.readS32();
		
		int[][] tiles = new int[numTiles][];
		for (int i = 0; i < numTiles; i++) {
			his.goTo(fileStart + offsets[i]);
			tiles[i] = JavaDSDecmp.Decompress(his);
		}
		return tiles;
	}
	
	/**
	 * Returns one array of tile indices per sequence. Each 8-byte table entry holds an ignored
	 * U16, a frame count, and a U32 offset from the file start to that many U16 indices.
	 */
	public static int[][] ConvertSEQ(HexInputStream his) throws IOException {
		long fileStart = his.getPosition() - 4;
		
		int headerLen = his.readS32();
		if (headerLen != 12)
			throw new InvalidFileException("Unexpected header length 0x" + dec2hex(headerLen));
		his.readS32(); //unknown
		int numSeqs = his.readS32();
		
		int[][] seqs = new int[numSeqs][];
		for (int i = 0; i < numSeqs; i++) {
			his.readU16(); //unknown
			int nFrames = his.readU16();
			long offset = his.readU32();
			// The position is saved and restored around each jump, so the next table entry is read
			// from where this one ended.
			his.savePosition();
			his.goTo(fileStart + offset);
			seqs[i] = new int[nFrames];
			for (int j = 0; j < nFrames; j++) {
				seqs[i][j] = his.readU16();
			}
			his.loadPosition();
		}
		return seqs;
	}
	
	/**
	 * Decoded animdata_ content: a list of animations, each a list of frames. Each frame holds a
	 * first part index, a delay, and one x/y offset per cell.
	 */
	public static class AnimationData {
		public static class Frame {
			public int[] xPos, yPos;
			public int frameIdx;
			public int delay;
		}
		public static class Anim {
			public Frame[] frames;
		}
		public Anim[] animations;
	}
	
	/**
	 * The stream is read from its current position, with no magic. First comes an S32 animation
	 * count. Each 12-byte entry holds U8 cell count, U8 frame count, 2 skipped bytes, an S32
	 * position of the frame records, and 4 skipped bytes.
	 */
	public static AnimationData ConvertANI(HexInputStream his) throws IOException {
		AnimationData data = new AnimationData();
		
		int numAnims = his.readS32();
		data.animations = new AnimationData.Anim[numAnims];
		for (int i = 0; i < numAnims; i++) {
			int numCells = his.readU8();
			// More than 4 cells only prints a warning. Parsing continues with that count, and no
			// padding is read for those frames.
			if (numCells > 4)
				System.out.println("numCells value at 0x" + dec2hex(((int) his.getPosition()) - 1) + " is not <= 4 but 0x" + dec2hex(numCells));
			int numFrames = his.readU8();
			his.skip(2);
			int framesStart = his.readS32();
			his.skip(4);
			his.savePosition();
			// The frame record position is used as given with goTo. It is not added to any start
			// offset.
			his.goTo(framesStart);
			
			data.animations[i] = new AnimationData.Anim();
			data.animations[i].frames = new AnimationData.Frame[numFrames];
			for (int j = 0; j < numFrames; j++) {
				data.animations[i].frames[j] = new AnimationData.Frame();
				data.animations[i].frames[j].xPos = new int[numCells];
				data.animations[i].frames[j].yPos = new int[numCells];
				
				// Frame record layout: U8 part index, U8 delay, an S8 x/y pair per cell, then a
				// zero U16 for each unused cell up to 4. This makes each record 10 bytes when
				// there are 4 cells or fewer.
				data.animations[i].frames[j].frameIdx = his.readU8();
				data.animations[i].frames[j].delay = his.readU8();
				for (int k = 0; k < numCells; k++) {
					data.animations[i].frames[j].xPos[k] = his.readS8();
					data.animations[i].frames[j].yPos[k] = his.readS8();
				}
				for (int k = numCells; k < 4; k++) {
					int pad = his.readU16();
					if (pad != 0) {
						System.out.println("'Padding' u32s for frame " + j + " of animation " + i + " are not 0.");
						System.out.println("Padding " + k + " is 0x" + dec2hex(pad));
					}
				}
			}
			his.loadPosition();
		}
		return data;
	}

	/**
	 * Decompresses one block and checks that it did not overrun the given length. Any remaining
	 * bytes up to that length must be zero and are consumed, leaving the stream at the block's
	 * end. With length 0x40 and 0x3D bytes used, three zero bytes are skipped.
	 */
	private static int[] readRLEData(HexInputStream his, int length) throws IOException {
		long startPos = his.getPosition();
		int[] decData = JavaDSDecmp.Decompress(his);
		if (his.getPosition() > startPos + length)
			throw new InvalidFileException("RLE block at 0x "+dec2hex((int) startPos) + " was longer than indicated");
		while (his.getPosition() < startPos + length) {
			if (his.peekU8() != 0)
				throw new InvalidFileException("Padding at end of RLE block is not 0s near 0x"+dec2hex((int) his.getPosition()));
			his.readU8();
		}
		return decData;
	}

	/**
	 * Replaces pixels whose ARGB value is exactly 0 with opaque magenta. It changes the given
	 * image in place and returns that same image.
	 */
	private static BufferedImage fillBG(BufferedImage image) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.getRGB(x, y) == 0) {
					image.setRGB(x, y, 0xFFFF00FF);
				}
			}
		}
		return image;
	}
	
	/**
	 * Window that shows the program's console output and accepts dropped files. A drop is handled
	 * by calling main with the dropped paths.
	 */
	private static class HenryHatsFrame extends JFrame implements DropTargetListener {
		private static final long serialVersionUID = -6178116907355674231L;
		
		public HenryHatsFrame() {
			this.setDefaultCloseOperation(EXIT_ON_CLOSE);
			this.setTitle("Henry Hatsworth parser - by Quillmoth");
			this.setSize(500, 300);
			this.setLayout(new BorderLayout());
			
			this.add(new JLabel("Drag & drop obj_ or map_ files here to parse & unpack them."), BorderLayout.NORTH);
			
			JPanel subPanel = new JPanel();
			subPanel.setLayout(new BorderLayout());
			subPanel.add(new JLabel("Parsed files will not be shown here."), BorderLayout.NORTH);

			ConsoleTextPanel consolePanel = new ConsoleTextPanel();
			subPanel.add(new JScrollPane(consolePanel), BorderLayout.CENTER);
			subPanel.setAutoscrolls(true);
			this.add(subPanel, BorderLayout.CENTER);
			
			consolePanel.setDragEnabled(true);
			// Drops are taken on the text pane, which fills the centre of the window.
			new DropTarget(consolePanel, this);
			
			this.setVisible(true);
		}

		/**
		 * Accepts the drag only if every offered flavour is a Java file list. A drag that also
		 * offers any other flavour is rejected.
		 */
		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
			for (DataFlavor flavor: dtde.getCurrentDataFlavors()) {
				if (!flavor.isFlavorJavaFileListType()) {
					dtde.rejectDrag();
					return;
				}
			}
			dtde.acceptDrag(DnDConstants.ACTION_LINK);
		}

		@Override
		public void dragExit(DropTargetEvent arg0) {
			//Don't care
		}

		@Override
		public void dragOver(DropTargetDragEvent dtde) {
			dragEnter(dtde); //Same thing
		}

		/**
		 * Runs the conversion on the thread that delivers the drop. Any failure is printed, which
		 * appears in the pane once output has been rerouted.
		 */
		@Override
		public void drop(DropTargetDropEvent dtde) {
			try {
				dtde.acceptDrop(DnDConstants.ACTION_LINK);
				@SuppressWarnings("unchecked")
				List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				String[] paths = new String[files.size()];
				for (int i = 0; i < files.size(); i++)
					paths[i] = files.get(i).getPath();
				main(paths);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent arg0) {
			//Don't care
		}
	}
	
	/**
	 * Read-only text pane that takes over System.out and System.err when built, so later output
	 * from anywhere in the program appears in it.
	 */
	private static class ConsoleTextPanel extends JTextPane {
		private static final long serialVersionUID = 8964491695454567406L;
		
		public ConsoleTextPanel() {
			this(true, true);
		}
		
		public ConsoleTextPanel(boolean rerouteOut, boolean rerouteErr) {
			setEditable(false);
			if (rerouteOut)
				tryRerouteSysout();
			if (rerouteErr)
				tryRerouteSyserr();
		}
		
		private void tryRerouteSysout() {
			try {
				System.setOut(new ConsolePrintStream());
			} catch (SecurityException ex) {
				System.out.println("Could not reroute System.out.");
			}
		}
		
		private void tryRerouteSyserr() {
			try {
				System.setErr(new ConsolePrintStream());
			} catch (SecurityException ex) {
				System.out.println("Could not reroute System.err.");
			}
		}

		private class ConsolePrintStream extends PrintStream {
			public ConsolePrintStream() {
				super(new ConsoleOutputStream());
			}
		}

		private class ConsoleOutputStream extends OutputStream {
			@Override
			public void write(int b) throws IOException {
				// Each byte is appended as a single char, and the whole text is replaced on every
				// write.
				setText(getText() + (char) b);
			}
		}
	}
}
