package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia phone's UI API, which no registry serves: a Canvas shown full screen.
 */
public abstract class FullCanvas extends Canvas
{
	/**
	 * Unlike Nokia's, commands can still be added.
	 */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
