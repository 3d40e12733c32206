package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's UI API, which no registry serves: the device's light (number 0,
 * the backlight), kept as state.
 */
public class DeviceControl
{
	/** The level last set, 0 (off) to 100. */
	public static int lightLevel;

	public static void setLights(int num, int level)
	{
		// Ignores num and checks no range, unlike Nokia's.
		lightLevel = level;
	}
}
