/*
 * Checks that the exit command in a running game goes back to the title and lists the title's
 * commands while the MIDlet stays open, and that exit on the title closes the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitReturnsFromAGameToTheTitleAndQuitsFromTheTitle() throws Exception
	{
		Main game = Phone.startGame();
		Phone.command(game, game.exitCommand);
		Phone.waitFor("the title", () -> game.state == 0);
		assertEquals("New game;Instructions;High scores;About;Exit;", Phone.labels(game.canvas));
		assertTrue(MIDletBridge.getCurrentMIDlet() == game);

		Phone.command(game, game.exitCommand);
		Phone.waitFor("the game closed", () -> MIDletBridge.getCurrentMIDlet() != game);
	}
}
