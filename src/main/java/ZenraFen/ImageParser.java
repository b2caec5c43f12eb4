/*
 * Static helpers for binary image parsers. Integers are read as little-endian by turning bytes
 * into chars, reversing them and parsing the hex text. 15-bit BGR palette entries become ARGB.
 * Arrays of palette indices, stored row by row or as 8x8 tiles, become a BufferedImage that can be
 * saved as PNG.
 */
package ZenraFen;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public abstract class ImageParser {
	
	/**
	 * Calls read() exactly nextBytes times, so each entry is 0-255, or -1 once the stream has
	 * ended; running out of data raises no exception here.
	 */
	protected static int[] nextBytes(DataInputStream dis, int nextBytes) throws IOException {
		int[] retval = new int[nextBytes];
		for (int i = 0; i < nextBytes; i++) {
			retval[i] = dis.read();
		}
		
		
		
		return retval;
	}
	
	/**
	 * Reads one byte, then calls skip(-1) to step back over it; at end of stream (-1) nothing was
	 * consumed, so nothing is stepped back.
	 */
	protected static int peekNextByte(DataInputStream dis) throws IOException {
		int b = dis.read();
		if (b != -1) dis.skip(-1l);
		return b;
	}
	
	protected static int nextChar(DataInputStream dis) throws Exception { return nextU8(dis); }
	protected static int nextU8 (DataInputStream dis) throws Exception { return nextBytes(dis, 1)[0]; }
	protected static int nextWord(DataInputStream dis) throws Exception { return nextU16(dis); }
	/**
	 * Multi-byte readers go through da2dec, so byte order is little-endian: 0x34 followed by 0x12
	 * gives 0x1234 = 4660.
	 */
	protected static int nextU16 (DataInputStream dis) throws Exception { return da2dec(nextBytes(dis, 2)); }
	protected static int nextDWord(DataInputStream dis) throws Exception { return nextU32(dis); }
	protected static int nextU32 (DataInputStream dis) throws Exception { return da2dec(nextBytes(dis, 4)); }
	protected static long nextQWord(DataInputStream dis) throws Exception { return nextU64(dis); }
	protected static long nextU64(DataInputStream dis) throws Exception 
	{		
		return Long.parseLong(str2hex(reverse(da2str(nextBytes(dis, 8)))), 16);
	}

	protected static String reverse(String str) {

		StringBuffer sbuf = new StringBuffer();

		for(int i = 0; i<str.length(); i++) {
			sbuf.append(str.charAt(str.length()-i-1));
		}



		return sbuf.toString();
	}

	protected static String da2str(int[] da) {
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < da.length; i++) {
			sbuf.append((char) (da[i]));
		}
		return sbuf.toString();
	}	

	protected static String str2hex(String str) {
		StringBuffer sbuf = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			sbuf.append(dec2hex(str.charAt(i)));
		}

		return sbuf.toString();
	}

	/**
	 * Each byte becomes one char and the string is reversed so the last byte leads; every char is
	 * then written as two hex digits and parsed, so {0x01,0x00,0x00,0x00} gives "00000001" = 1.
	 */
	protected static int da2dec(int[] decarr) {	

		return hex2dec(str2hex(reverse(da2str(decarr))));

	}

	public static int hex2dec(String hex) {
		return (int) Long.parseLong(hex, 16);
	}

	/**
	 * Pads single-digit results so each byte in str2hex contributes exactly two hex digits.
	 */
	public static String dec2hex(int dec) {
		String hex = Integer.toHexString(dec);

		if (hex.length() == 1) return "0" + hex;

		return hex;

	}
	
	/**
	 * Left-pads the decimal text with zeros to length characters, e.g. fixLength(42, 5) gives
	 * "00042"; a number already that long is returned unpadded.
	 */
	protected static String fixLength(long dec, int length) {
		int nDigits = new Long(dec).toString().length();

		String s = "";
		for (int i = 0; i < length-nDigits; i++) {
			s += "0";
		}

		s += dec;
		return s;
	}	
	
	protected static void saveImage(BufferedImage bufIm, String name) throws IOException {
		saveImage(bufIm, new File(name));
	}

	protected static void saveImage(BufferedImage bufIm, File file) throws IOException {

		File parent = file.getParentFile();
		if (parent != null) parent.mkdirs();
		ImageIO.write(bufIm, "png", file);
	}

	
	/**
	 * The low five bits give red, the next five green and the top five blue; each is multiplied by
	 * 8 (0-31 becomes 0-248) and written after an opaque "ff" alpha, so 0x7FFF becomes 0xFFF8F8F8.
	 */
	protected static int bgr2argb(int bgrpal) {
		StringBuffer sbuf = new StringBuffer("ff");

		int red = (bgrpal & 0b11111) * 8;
		int green = ((bgrpal & 0b1111100000) >> 5) * 8;
		int blue = ((bgrpal & 0b111110000000000) >> 10) * 8;

		sbuf.append(dec2hex(red));
		sbuf.append(dec2hex(green));
		sbuf.append(dec2hex(blue));

		return hex2dec(sbuf.toString());
	}
	
	/**
	 * Height is img.length/width, so a trailing partial row is dropped. In tiled mode each 8x8
	 * tile occupies 64 consecutive row-major indices, and tiles run left to right, then top to
	 * bottom.
	 */
	protected static BufferedImage arrays2Im(int[] img, int[] pal, int width, boolean tiled) throws Exception {
		BufferedImage im = new BufferedImage(width, img.length/width, BufferedImage.TYPE_INT_ARGB);
		
		if (!tiled) {
			for (int y = 0; y < im.getHeight(); y++) {
				for (int x = 0; x < width; x++) {
					im.setRGB(x, y, pal[img[y*width+x]]);				
				}
			}
		} else {
			// Only whole 8x8 tiles are drawn; any leftover pixels keep the new image's transparent
			// zero.
			int nTilesX = width/8;
			int nTilesY = im.getHeight()/8;
			
			for (int currTY = 0; currTY < nTilesY; currTY++) {
				for (int currTX = 0; currTX < nTilesX; currTX++) {
					int[] currTile = getTileNothingSpecial(img, currTX + currTY*nTilesX);			
					
					int imgXMin = currTX*8;
					int imgYMin = currTY*8;
					
					int currIdx = 0;
					
					for (int y = 0; y < 8; y++) {
						for (int x = 0; x < 8; x++) {
							int currPalIdx = currTile[currIdx++];
							
							int currRGB = pal[currPalIdx];
							im.setRGB(imgXMin+x, imgYMin+y, currRGB);
						}
					}
				}
			}
		}
		return im;
		
	}
	
	private static int[] getTileNothingSpecial(int[] picture, int tileNo) throws Exception {
		
		int[] tile = new int[64];
		// The modulo wraps the start back into the array, e.g. with 128 indices tile 3 starts at
		// 192 % 128 = 64.
		int startIndex = (tileNo*64)%picture.length;
		
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				tile[8*y + x] = picture[startIndex + (8*y + x)];
			}
		}
		
		return tile;
	}
	
	protected static DataInputStream newDIS(String fname) throws Exception {
		return new DataInputStream(new FileInputStream(new File(fname)));
	}
	
	protected static DataInputStream newDIS(File f) throws Exception {
		return new DataInputStream(new FileInputStream(f));
	}
}
