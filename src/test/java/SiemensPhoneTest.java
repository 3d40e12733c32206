/*
 * Checks that a Siemens start picks LightGameCanvas, turns the Light flag on and draws ship frame
 * 3 grey at (6, 6); the 0xe0e0e0 mask drops each channel's low three bits.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SiemensPhoneTest
{
	@Test
	public void theSiemensCanvasSwitchesTheBacklightOnAndDrawsTheArt() throws Exception
	{
		Main game = Phone.start();
		assertEquals("LightGameCanvas", game.canvas.getClass().getName());
		assertEquals(true, Class.forName("com.siemens.mp.game.Light").getField("on").get(null));
		Image[] ship = (Image[]) Phone.get(((FrameSprite[]) Phone.get(game, "sprites"))[1], "frames");
		int[] pixel = new int[1];
		ship[3].getRGB(pixel, 0, 1, 6, 6, 1, 1);
		assertEquals(0x808080, pixel[0] & 0xe0e0e0);
	}
}
