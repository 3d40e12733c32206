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
		assertTrue(game.canvas instanceof GameCanvas);
		assertEquals(game.canvas, Phone.current());
		assertEquals("New game;Instructions;High scores;About;Exit;", Phone.labels(game.canvas));
		Image title = game.background;
		System.out.println(title.getWidth() + "x" + title.getHeight() + " screen " + game.screenWidth + "x" + game.screenHeight);
	}
}
