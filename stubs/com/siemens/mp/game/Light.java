package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's API, which no registry serves: the backlight, kept as state.
 */
public class Light
{
	/** Whether the backlight is on. */
	public static boolean on;

	public static void setLightOn()
	{
		// Only records it; the real call lights the screen.
		on = true;
	}

	public static void setLightOff()
	{
		on = false;
	}
}
