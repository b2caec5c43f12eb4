/*
 * Checks ManualIWE's width-changing helpers and its tile reordering on small in-memory ARGB
 * images.
 */
package ZenraFen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class ManualIWETest {

	@Test
	public void sizesThatDoNotFitGiveTheInputBack() {
		BufferedImage image = new BufferedImage(12, 4, BufferedImage.TYPE_INT_ARGB);
		assertSame(image, ManualIWE.enlargeWidthLinear(image, 8));
		assertSame(image, ManualIWE.reduceWidthLinear(image, 8));
		assertSame(image, ManualIWE.enlargeWidthTiled(image, 2, 8, 8));
		BufferedImage tiles = new BufferedImage(24, 16, BufferedImage.TYPE_INT_ARGB);
		assertSame(tiles, ManualIWE.enlargeWidthTiled(tiles, 3, 8, 8));
		assertSame(tiles, ManualIWE.reduceWidthTiled(tiles, 2, 8, 8));
	}

	@Test
	public void makeTiledTakesEach64PixelsAsOneTile() {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		for (int p = 0; p < 256; p++)
			image.setRGB(p % 16, p / 16, 0xFF000000 | p);
		BufferedImage tiled = ManualIWE.makeTiled(image);
		// Pixel p in raster order holds value p, and tile t of the 2x2 grid of 8x8 tiles must hold
		// t*64 to t*64+63; raster pixel 64 at (0, 4) must move to (8, 0).
		for (int t = 0; t < 4; t++)
			for (int p = 0; p < 64; p++)
				assertEquals(t * 64 + p, tiled.getRGB(t % 2 * 8 + p % 8, t / 2 * 8 + p / 8) & 0xFFFFFF);
		assertThrows(IllegalArgumentException.class,
				() -> ManualIWE.makeTiled(new BufferedImage(12, 8, BufferedImage.TYPE_INT_ARGB)));
	}
}
