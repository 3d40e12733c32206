package com.siemens.mp.ui;

/**
 * Stand-in for the Siemens phone's API, which no registry serves: the game probes this class by
 * name only.
 */
public class Image
{
}
