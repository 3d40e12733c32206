import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	@Test
	public void loadsTheArtAndShowsTheTitleWithItsCommands() throws Exception
	{
		Main game = Phone.start();
		// 100 means the loading finished.
		assertEquals(100, game.loadProgress);
		assertTrue(game.canvas instanceof GameCanvas);
		assertEquals(game.canvas, Phone.current());
		assertEquals("New game;Instructions;High scores;About;Exit;", Phone.labels(game.canvas));

		// The 176x208 title, fitted to the screen and sharpened: a flat grey stays flat.
		Image title = game.background;
		// The 176x208 art scaled to this screen; the title must match both sides.
		int[] fitted = TileSheet.fitSize(176, 208, game.screenWidth, game.screenHeight);
		assertEquals(fitted[0], title.getWidth());
		assertEquals(fitted[1], title.getHeight());
		int[] pixel = new int[1];
		title.getRGB(pixel, 0, 1, fitted[0] / 2, fitted[1] / 2, 1, 1);
		// The mask drops the low nibble, so slight rounding from scaling and sharpening still
		// passes.
		assertEquals(0x303030, pixel[0] & 0xf0f0f0);

		// 16 frames of the rotating sheet, each in 16 rotation steps.
		Image[] rotating = (Image[]) Phone.get(((FrameSprite[]) Phone.get(game, "sprites"))[0], "frames");
		assertEquals(16 * 16, rotating.length);
		// This mask keeps the top three bits of each channel.
		rotating[17].getRGB(pixel, 0, 1, 6, 6, 1, 1);
		assertEquals(0x808080, pixel[0] & 0xe0e0e0);
	}
}
