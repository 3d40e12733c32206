package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's UI API, which no registry serves: pixel drawing on a Graphics.
 */
public interface DirectGraphics
{
	/**
	 * Draws width by height pixels read from offset, scanlength apart, at (x, y). Only format
	 * 8888 (ARGB) with no manipulation is known; any other throws IllegalArgumentException.
	 */
	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
