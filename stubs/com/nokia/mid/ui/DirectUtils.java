package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia phone's UI API, which no registry serves: hands out the DirectGraphics
 * of a Graphics.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				// Nokia's also takes other formats and flip or rotate manipulations.
				if (format != 8888 || manipulation != 0)
				{
					throw new IllegalArgumentException();
				}
				// The block goes through an image, so the Graphics clips it to its target and
				// keeps its translation.
				int[] block = new int[width * height];
				for (int row = 0; row < height; row++)
				{
					System.arraycopy(pixels, offset + row * scanlength, block, row * width, width);
				}
				g.drawImage(Image.createRGBImage(block, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
