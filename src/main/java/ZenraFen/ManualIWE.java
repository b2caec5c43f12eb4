package ZenraFen;

import java.awt.image.BufferedImage;

public class ManualIWE {
	
	/** imIN is raster/fullimage. width of output image is ratio times width of input image */
	public static BufferedImage enlargeWidthLinear(BufferedImage imIn, int ratio) {
		if (imIn.getHeight()%ratio != 0) return imIn;
		
		BufferedImage imOut = new BufferedImage(imIn.getWidth()*ratio, imIn.getHeight()/ratio, BufferedImage.TYPE_INT_ARGB);
		
		for (int p = 0; p < imIn.getHeight()*imIn.getWidth(); p++) {
			int cRGB = imIn.getRGB(p%imIn.getWidth(), p/imIn.getWidth());
			imOut.setRGB(p%imOut.getWidth(), p/imOut.getWidth(), cRGB);
		}
		
		return imOut;
	}
	
	/** imIN is raster/fullimage. width of output image is width of input image divided by ratio */
	public static BufferedImage reduceWidthLinear(BufferedImage imIn, int ratio) {
		if (imIn.getWidth()%ratio != 0) return imIn;
		
		BufferedImage imOut = new BufferedImage(imIn.getWidth()/ratio, imIn.getHeight()*ratio, BufferedImage.TYPE_INT_ARGB);
		
		for (int p = 0; p < imIn.getHeight()*imIn.getWidth(); p++) {
			int cRGB = imIn.getRGB(p%imIn.getWidth(), p/imIn.getWidth());
			imOut.setRGB(p%imOut.getWidth(), p/imOut.getWidth(), cRGB);
		}
		
		return imOut;
	}
	
	/** imIN is tiled image. width of output image is ratio times width of input image */
	public static BufferedImage enlargeWidthTiled(BufferedImage imIn, int ratio, int tw, int th) {
		if (imIn.getWidth()%tw != 0 || imIn.getHeight()%th != 0) return imIn;
		if ((imIn.getHeight()/th)%ratio != 0) return imIn;
		BufferedImage imOut = new BufferedImage(imIn.getWidth()*ratio, imIn.getHeight()/ratio, BufferedImage.TYPE_INT_ARGB);
		int nTiles = (imIn.getWidth()/tw)*(imIn.getHeight()/th);
		
		int ntxIn = imIn.getWidth()/tw;
		int ntxOut = imOut.getWidth()/tw;
		
		for (int t = 0; t < nTiles; t++) {
			int minXIn = (t%ntxIn)*tw;
			int minYIn = (t/ntxIn)*th;
			
			int minXOut = (t%ntxOut)*tw;
			int minYOut = (t/ntxOut)*th;
			
			for (int y = 0; y < th; y++) {
				for (int x = 0; x < tw; x++) {
					int cRGB = imIn.getRGB(minXIn+x, minYIn+y);
					imOut.setRGB(minXOut+x, minYOut+y, cRGB);
				}
			}
		}
		
		return imOut;
	}
	
	/** imIN is tiled image. width of output image is width of input image divided by ratio */
	public static BufferedImage reduceWidthTiled(BufferedImage imIn, int ratio, int tw, int th) {
		if (imIn.getWidth()%tw != 0 || imIn.getHeight()%th != 0) return imIn;
		if ((imIn.getWidth()/tw)%ratio != 0) return imIn;
		
		BufferedImage imOut = new BufferedImage(imIn.getWidth()/ratio, imIn.getHeight()*ratio, BufferedImage.TYPE_INT_ARGB);
		int nTiles = (imIn.getWidth()/tw)*(imIn.getHeight()/th);
		
		int ntxIn = imIn.getWidth()/tw;
		int ntxOut = imOut.getWidth()/tw;
		
		for (int t = 0; t < nTiles; t++) {
			int minXIn = (t%ntxIn)*tw;
			int minYIn = (t/ntxIn)*th;
			
			int minXOut = (t%ntxOut)*tw;
			int minYOut = (t/ntxOut)*th;
			
			for (int y = 0; y < th; y++) {
				for (int x = 0; x < tw; x++) {
					int cRGB = imIn.getRGB(minXIn+x, minYIn+y);
					imOut.setRGB(minXOut+x, minYOut+y, cRGB);
				}
			}
		}
		
		return imOut;
	}
	
	/**
	 * 
	 * @param imIn Input Image
	 * @param imOut Output image
	 * @param inXStart x offset in input image
	 * @param inYStart y offset in input image
	 * @param outXStart x offset in output image
	 * @param outYStart y offset in output image
	 * @param inW Width of area to be transferred
	 * @param inH Height of area to be transferred
	 * @param ops Operations applied in order to the transferred area
	 */
	public static void transfer(BufferedImage imIn, BufferedImage imOut, int inXStart, int inYStart, int inW, int inH, int outXStart, int outYStart, IWEOperation... ops) {
		int[] arr = imIn.getRGB(inXStart, inYStart, inW, inH, null, 0, inW);
		BufferedImage imTemp = new BufferedImage(inW, inH, BufferedImage.TYPE_INT_ARGB);
		imTemp.setRGB(0, 0, inW, inH, arr, 0, inW);
		
		for (IWEOperation op : ops) {
			imTemp = op.applyOn(imTemp);
		}
		
		int outW = imTemp.getWidth(), outH = imTemp.getHeight();
		arr = imTemp.getRGB(0, 0, imTemp.getWidth(), imTemp.getHeight(), null, 0, outW);
		
		imOut.setRGB(outXStart, outYStart, outW, outH, arr, 0, outW);
	}
	
	public static BufferedImage makeTiled(BufferedImage image) {
		return makeTiled(image, 8, 8);
	}
	
	/**
	 * First narrows the image to one tile width, which keeps the pixel stream, then reflows the
	 * tiles to the original width. Each run of tileW*tileH pixels in the input's row-major stream
	 * becomes one tile. With 8x8 tiles, pixels 0..63 form the top-left tile.
	 */
	public static BufferedImage makeTiled(BufferedImage image, int tileW, int tileH) {
		if (image.getWidth()%tileW != 0) throw new IllegalArgumentException("Image width must be a multiple of the tile width");
		if (image.getHeight()%tileH != 0) throw new IllegalArgumentException("Image height must be a multiple of the tile height");
		
		int ntx = image.getWidth()/tileW;
		BufferedImage tmpImg = new IWEOperation(false, ntx).applyOn(image);
		
		return new IWEOperation(true, ntx, tileW, tileH).applyOn(tmpImg);
	}
}
