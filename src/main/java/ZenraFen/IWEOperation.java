package ZenraFen;

import java.awt.image.BufferedImage;

/**
 * Width enlargement or reduction applied to an image, either linear or tile by tile.
 * enlarge: true = enlargement, false = reduction
 * ratio: the ratio of the enlargement or reduction
 * tWidth, tHeight: tile size, only used by the tiled constructor
 */
class IWEOperation
{
	private boolean tiled;
	private boolean enlarge;
	private int twidth, theight;
	private int ratio;
	
	public IWEOperation(boolean enlarge, int ratio)
	{
		this.tiled = false;
		this.ratio = ratio;
		this.enlarge = enlarge;
	}
	
	public IWEOperation(boolean enlarge, int ratio, int tWidth, int tHeight)
	{
		this.tiled = true;
		this.enlarge = enlarge;
		this.ratio = ratio;
		this.twidth = tWidth;
		this.theight = tHeight;
	}
	
	/**
	 * Dispatches on the constructor used: the tiled constructor selects the tile-wise variants,
	 * the two-argument one the linear ones. Either variant returns its input unchanged when the
	 * size checks fail.
	 */
	public BufferedImage applyOn(BufferedImage imIn)
	{
		if (tiled)
		{
			if (enlarge)
				return ManualIWE.enlargeWidthTiled(imIn, ratio, twidth, theight);
			else
				return ManualIWE.reduceWidthTiled(imIn, ratio, twidth, theight);
		}
		if (enlarge)
			return ManualIWE.enlargeWidthLinear(imIn, ratio);
		else
			return ManualIWE.reduceWidthLinear(imIn, ratio);
	}
}
