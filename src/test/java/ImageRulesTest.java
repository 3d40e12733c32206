/*
 * Checks the image helpers on small made-up images: cutting a sheet into tiles, fitting a size to
 * a limit, turning a texture in steps, scaling, sharpening and setting the alpha.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageRulesTest
{
	@BeforeClass
	public static void start()
	{
		Phone.start();
	}

	/**
	 * Reads one pixel and drops its alpha byte.
	 */
	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void aSheetIsCutIntoWholeTilesRowByRow()
	{
		Image sheet = Image.createImage(30, 26);
		Graphics g = sheet.getGraphics();
		int[] colours = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00 };
		for (int i = 0; i < 4; i++)
		{
			g.setColor(colours[i]);
			g.fillRect(i % 2 * 12, i / 2 * 12, 12, 12);
		}
		// A 30 by 26 sheet holds two whole 12-pixel tiles across and two down, so 4 frames; the
		// leftover strips of 6 and 2 pixels are dropped.
		TileSheet tiles = new TileSheet(sheet, 12, 12);
		assertEquals(4, tiles.frames.length);
		// Frames 1 to 3 are the green, blue and yellow tiles, in row order.
		Image[] frames = tiles.getFrames(1, 3);
		for (int i = 0; i < 3; i++)
		{
			assertEquals(12, frames[i].getWidth());
			assertEquals(colours[i + 1], pixel(frames[i], 0, 0));
			assertEquals(colours[i + 1], pixel(frames[i], 11, 11));
		}
	}

	@Test
	public void fitSizeKeepsTheAspectAndFillsTheLimitingSide()
	{
		// Fitting 176 by 208 into a 176 square, the height limits, so the height becomes 176 and
		// the width follows the aspect to 149.
		assertArrayEquals(new int[] { 149, 176 }, TileSheet.fitSize(176, 208, 176, 176));
		assertArrayEquals(new int[] { 176, 89 }, TileSheet.fitSize(100, 50, 176, 176));
	}

	@Test
	public void rotateTextureTurnsEachFrameInEqualSteps()
	{
		// One 5x5 frame with a mark in its top left corner, in four steps of 90 degrees.
		int[] frame = new int[25];
		frame[0] = 1;
		// Four frames come back one after another, 25 values each.
		int[] steps = TileSheet.rotateTexture(frame, 5, 5, 1, 1, 4, false, -1);
		int[] marks = new int[4];
		for (int r = 0; r < 4; r++)
		{
			for (int i = 0; i < 25; i++)
			{
				if (steps[r * 25 + i] == 1)
				{
					marks[r] = i;
				}
			}
		}
		assertEquals(0, marks[0]);
		assertEquals(24, marks[2]);
		// A quarter turn takes the top left mark to the top right or the bottom left corner,
		// depending on the turn's direction, so either is accepted.
		assertTrue(marks[1] == 4 && marks[3] == 20 || marks[1] == 20 && marks[3] == 4);
	}

	@Test
	public void scaleResamplesToTheAskedSize()
	{
		PixelImage image = new PixelImage(2, 1);
		image.pixels[0] = 0xff000000;
		image.pixels[1] = 0xffc8c8c8;
		// With -1 for the height, the test expects 2 rows. The end columns keep their colours and
		// the middle column falls halfway, 0x64 being half of 0xc8.
		PixelImage wide = image.scale(5, -1, true);
		assertEquals(5, wide.width);
		assertEquals(2, wide.height);
		assertEquals(0xff000000, wide.pixels[0]);
		assertEquals(0xffc8c8c8, wide.pixels[4]);
		assertEquals(0xff646464, wide.pixels[2]);
		assertEquals(0xff646464, wide.pixels[7]);

		PixelImage small = wide.scale(1, 1, false);
		// Scaling without a new image works in place and returns the same object.
		assertTrue(small == wide);
		assertEquals(1, small.pixels.length);
		int grey = small.pixels[0] & 0xff;
		assertTrue(grey > 0 && grey < 0xc8);
	}

	@Test
	public void sharpenKeepsFlatAreasAndSteepensEdgesAndSetAlphaKeepsTheColour()
	{
		PixelImage image = new PixelImage(6, 3);
		for (int i = 0; i < 18; i++)
		{
			image.pixels[i] = i % 6 < 3 ? 0xff646464 : 0xffc8c8c8;
		}
		PixelImage sharp = image.sharpen(true);
		// Pixels 6 and 11 are the ends of the middle row, away from the step, and keep their
		// colour. Pixels 8 and 9 lie on either side of the step and are pushed apart.
		assertEquals(0xff646464, sharp.pixels[6]);
		assertEquals(0xffc8c8c8, sharp.pixels[11]);
		assertTrue((sharp.pixels[8] & 0xff) < 0x64);
		assertTrue((sharp.pixels[9] & 0xff) > 0xc8);

		image.setAlpha((byte) 0x80, false);
		assertEquals(0x80646464, image.pixels[0]);
	}
}
