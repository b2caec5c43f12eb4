/*
 * Packs images into one PNG, left to right in rows that wrap at a maximum width, with optional
 * spacing and top or bottom alignment inside each row. Settings are public static fields that main
 * or pack(String, String, int, int) fill in before the no-argument pack() reads them, so every
 * call shares and overwrites one configuration. pack() lists the directory and pack(File[]) keeps
 * what ImageIO can decode. pack(BufferedImage[]) plans the rows and the canvas size, and the
 * private pack blends every pixel through AddToImage before save writes the file.
 */
package hexUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.imageio.ImageIO;

/** Packs the images of a directory together into one image */
public class ImagePacker {
	
	/**
	 * UP puts images at the top of their row; DOWN pushes shorter images down so that bottom edges
	 * line up.
	 */
	public static enum VAlignment {
		UP, DOWN
	}
	
	public static int maxWidth = 1024;
	public static String dirname = "", packname = "";
	public static int spaceBetween = 0;
	public static VAlignment alignment = VAlignment.UP;
	/**
	 * Suppresses progress and size messages only; "No images to pack" and out-of-bounds reports
	 * are still printed.
	 */
	public static boolean silent = false;
	public static boolean sort = false;
	
	public static void pack(String directory, String outfile, int maxWidth, int padding) {
		dirname = directory;
		packname = outfile;
		
		// Creates the output file's parent directories so that save can write into a folder that
		// does not exist yet.
		File parent = new File(packname).getParentFile();
		if (parent != null) parent.mkdirs();
		
		ImagePacker.maxWidth = maxWidth;
		ImagePacker.spaceBetween = padding;
		
		pack();
	}
	
	public static void main(String[] args) {
		if (args.length == 0) {
			printUse();
			return;
		}
		
		dirname = args[0];
		dirname = dirname.replace("\\", "/");

		// The trailing slash is needed because the output name is built by dropping the last
		// character, so "tiles/" becomes "tiles_packed.png" next to the folder.
		if (!dirname.endsWith("/")) dirname += "/";
		
		if (!new File(dirname).isDirectory()) {
			System.out.println("\nERROR: first input value is not a folder\n\n");
			printUse();
			return;
		}
		
		if (args.length >= 2) {
			try {
				maxWidth = Integer.parseInt(args[1]);
				
				// Negative widths reuse the same error path as non-numeric input; zero is
				// accepted.
				if (maxWidth < 0) throw new NumberFormatException();
				
			} catch (NumberFormatException nfe) {
				System.out.println("\nERROR: second input value is not an integer\n\n");
				printUse();
				return;
			}
		}
		
		if (args.length >= 3) {
			try {
				spaceBetween = Integer.parseInt(args[2]);
				
			} catch (NumberFormatException nfe) {
				System.out.println("\nERROR: third input value is not an integer\n\n");
				printUse();
				return;
			}
		}
			
		if (args.length >= 4) {
			System.out.println("\nWARNING: too many input arguments. Only the first three are considered.\n");
		}
		
		packname = dirname.substring(0, dirname.length()-1) + "_packed.png";
		// Never overwrites a file: each clash adds an underscore, giving "tiles_packed_.png", then
		// "tiles_packed__.png".
		while (new File(packname).exists()) {
			packname = packname.replace(".png", "_.png");
		}
		
		try {
			pack();
		}
		catch (OutOfMemoryError ex) {
			System.out.println("Insufficient heap space available to pack the image in " + dirname);
			System.out.println("Use the following format to increase the heap space size:");
			System.out.println("\tjava -mx1000M ImagePacker tiles");
			System.out.println("Replace 1000 with the desired heap space size in MB. (It shouldn't be too big, since it should fit inside your RAM)");
			return;
		}
		System.out.println("Done packing");
	}
	
	private static void printUse() {
		System.out.println("Usage:");
		System.out.println("java ImagePacker [folder] ([maximum width] ([pixels between tiles]))");
		System.out.println();
		System.out.println("Maximum width is a positive integer, and determines the maximum width of the image.");
		System.out.println("Pixels between tiles is an integer, and determines how many pixels is in-between images. Can be negative.");
		System.out.println();
		System.out.println("Examples:");
		System.out.println("    java ImagePacker tiles 512 2");
		System.out.println("  Will pack the images in the folder 'tiles' onto an image with a maximum width of 512, and there are 2 pixels between each tile in both X and Y direction.");
		System.out.println();
		System.out.println("Default values:");
		System.out.println("Maximum width:        1024");
		System.out.println("Pixels between tiles: 0");
		System.out.println();
		System.out.println("The amount of pixels between the tiles can be negative, the maximum width obviously not");
	}
	
	public static void pack() {
		// Images are packed in the order returned by listFiles, which the platform does not
		// guarantee, unless sort is set.
		BufferedImage imOut = pack(new File(dirname).listFiles());
		save(imOut, packname);
	}
	
	public static BufferedImage pack(File[] files) {
		ArrayList<BufferedImage> imgAL = new ArrayList<>(files.length);
		for (File f : files) {
			try {
				BufferedImage temp = ImageIO.read(f);
				// ImageIO.read returns null for formats it cannot decode; throwing sends that case
				// to the same skip-and-report path as read errors.
				if (temp == null) throw new Exception("dummy");
				imgAL.add(temp);
			}
			catch (Exception ex) {
				if (!silent) System.out.println(f.getPath() + " could not be read as an image.");
			}
		}
		BufferedImage[] arr = new BufferedImage[imgAL.size()];
		imgAL.toArray(arr);
		return pack(arr);
	}
	
	public static BufferedImage pack(BufferedImage[] bimgs) {
		if (bimgs.length == 0) {
			System.out.println("No images to pack");
			return null;
		}
		// Sorting reorders the caller's array in place, tallest first.
		if (sort) sort(bimgs);
		// Check how the lines will look like
		ArrayList<ArrayList<BufferedImage>> lines = new ArrayList<ArrayList<BufferedImage>>();
		
		lines.add(new ArrayList<BufferedImage>());
		
		int currLine = 0;
		int currWidth = 0;
		int currMaxWidth = 0;
		int currHeight = 0;
		int currMaxHeight = 0;
		
		for (int i = 0; i < bimgs.length; i++) {
			BufferedImage currImg = bimgs[i];
			
			// A row wraps when its running width, where each image counts its width plus
			// spaceBetween, would exceed maxWidth. Example: maxWidth 100, spacing 2, images 40
			// wide give 42, then 84, and 84+42 > 100 starts a new row.
			if (currWidth + currImg.getWidth() + spaceBetween> maxWidth) {
				lines.add(new ArrayList<BufferedImage>());
				currLine++;
				currHeight += currMaxHeight;
				currMaxWidth = currWidth > currMaxWidth ? currWidth : currMaxWidth;
				currWidth = 0;
				currMaxHeight = 0;
			}
			
			lines.get(currLine).add(bimgs[i]);
			currWidth += bimgs[i].getWidth() + spaceBetween;
			currMaxHeight = bimgs[i].getHeight() > currMaxHeight ? bimgs[i].getHeight() : currMaxHeight;
		}
		
		currHeight += currMaxHeight;
		currMaxWidth = currWidth > currMaxWidth ? currWidth : currMaxWidth;
		
		// The running width carries one trailing spacing per row, removed here (84-2 = 82 in the
		// example); height adds spacing only between rows.
		return pack(lines, currMaxWidth - spaceBetween, currHeight + (lines.size()-1)*spaceBetween);
	}

	private static BufferedImage pack(ArrayList<ArrayList<BufferedImage>> lines, int x, int y) {	
		if (!silent) System.out.println("output size: " + x + "x" + y);
		BufferedImage imOut = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);
		
		int currY = 0;
		int currX = 0;
		
		int n = 0; // Keeps track of total amount of packed images
		
		for (ArrayList<BufferedImage> line : lines) {
			// Calculate the lineHeight
			int lineHeight = 0;
			for (BufferedImage im : line) {
				lineHeight = Math.max(lineHeight, im.getHeight());
			}
			
			// paint the images of the line
			for (BufferedImage im : line) {
				
				
				int npixels = im.getWidth()*im.getHeight();
				
				int relY = 0; // y length of the empty space above the tile
				if (alignment == VAlignment.DOWN) relY = lineHeight-im.getHeight();
				
				
				int imX, imY; // x and y coordinates of the image that is being packed
				int realX, realY; // x and y coordinates where the image will be written to
				int currRGB;
				
				// Walks the image row-major, one index per pixel, and offsets each pixel by the
				// row and column position.
				for (int i = 0; i < npixels; i++) {
					imX = i%im.getWidth();
					realX = imX + currX;
					
					imY = i/im.getWidth();
					realY = imY + currY + relY;
					
					currRGB = im.getRGB(imX, imY);
					
					// An exception from AddToImage stops copying the rest of this image, but
					// packing goes on with the next one.
					try {
						AddToImage(imOut, realX, realY, currRGB);
					} catch (Exception ex) {
						System.out.println("OOB: rX: " + realX + ", ry: " + realY);
						ex.printStackTrace();
						break;
					}
				}
				// The cursor moves by the same width-plus-spacing amount used when rows were
				// planned, so paint positions match the computed canvas size.
				currX += im.getWidth() + spaceBetween;
				
				// print progress
				n++;
				if(n % 20 == 0) {
					if(!silent) System.out.println("Packed " + n + " images..");
				}
			}
			
				currY += lineHeight + spaceBetween;
				currX = 0;
			}
		return imOut;
	}	
	
	private static void AddToImage(BufferedImage im, int x, int y, int col) {
		// take alpha r g b apart
        int a = (col & 0xff000000) >> 24;
        int r = (col & 0x00ff0000) >> 16 & 0xFF;
        int g = (col & 0x0000ff00) >> 8 & 0xFF;
        int b = (col & 0x000000ff) & 0xFF;
        
        if (a < 0) a += 256; // get actual alpha as integer
        	
        // Get original colour as ARGB
        int orARGB = im.getRGB(x, y);
        
        // The same sign correction as for the incoming colour applies to the existing pixel.
        int orA = orARGB >> 24;
        int orR = (orARGB >> 16) & 0xFF;
        int orG = (orARGB >> 8) & 0xFF;
        int orB = orARGB & 0xFF;
        
        if (orA < 0) orA += 256;
        
        // The alphas are summed and capped at 255. The canvas starts fully transparent, so a first
        // paint gives nA = a and copies the colour unchanged.
        int nA = a + orA; 
        if (nA == 0) return; // Color is totally transparent, no need to draw
        
        nA = Math.min(nA, 255);
        
        // weighted average weighted by the alphas
        int nR = (int) ((a * r + (nA - a) * orR) / (float) nA);
        int nG = (int) ((a * g + (nA - a) * orG) / (float) nA);
        int nB = (int) ((a * b + (nA - a) * orB) / (float) nA);

        nR = Math.min(nR, 255);
        nG = Math.min(nG, 255);
        nB = Math.min(nB, 255);
        
        // Convert back to ARGB
        int v = nA << 24 | nR << 16 | nG << 8 | nB;
        
		im.setRGB(x, y, v);
	}
	
	/**
	 * Write failures are printed rather than thrown, so callers are not told about them.
	 */
	public static void save(BufferedImage imOut, String name) {
		try {
			File fileout = new File(name);
			ImageIO.write(imOut, "PNG", fileout);
			if (!silent) System.out.println("Written image to " + name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Orders by height descending, then width descending; equal sizes keep their relative order
	 * under Arrays.sort.
	 */
	public static void sort(BufferedImage[] images) {
		Arrays.sort(images, new Comparator<BufferedImage>() {
			@Override
			public int compare(BufferedImage o1, BufferedImage o2) {
				if (o1.getHeight() < o2.getHeight())
					return 1;
				if (o1.getHeight() > o2.getHeight())
					return -1;
				if (o1.getWidth() < o2.getWidth())
					return 1;
				if (o1.getWidth() > o2.getWidth())
					return -1;
				return 0;
			}
		});
	}
}
