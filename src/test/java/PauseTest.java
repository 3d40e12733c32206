/*
 * Checks that the game stops while a form covers the canvas or the phone pauses the MIDlet, and
 * goes on afterwards in the same stage with the same aliens. It does so by measuring how far the
 * stage clock moves over 300 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
	private static int ticksOver(Main game, long ms) throws Exception
	{
		int ticks = (Integer) Phone.get(game, "stageTicks");
		Thread.sleep(ms);
		return (Integer) Phone.get(game, "stageTicks") - ticks;
	}

	@Test
	public void theGameStopsWhileItsCanvasIsHiddenOrThePhonePausesItAndGoesOnAfter() throws Exception
	{
		Main game = Phone.startGame();
		Vector aliens = game.enemies;
		assertTrue(ticksOver(game, 300) > 0);

		Phone.command(game, game.aboutCommand);
		Phone.waitFor("the form", () -> Phone.current() instanceof Form && game.paused);
		assertEquals(0, ticksOver(game, 300));
		Phone.command(game, game.okCommand);
		Phone.waitFor("the canvas", () -> !game.paused);
		assertTrue(ticksOver(game, 300) > 0);

		MIDletBridge.getMIDletAccess().pauseApp();
		// Gives the game loop time to stop before the clock is measured.
		Thread.sleep(200);
		assertEquals(0, ticksOver(game, 300));
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(ticksOver(game, 300) > 0);
		assertEquals(1, game.state);
		// The same Vector shows that the resume did not build a new stage.
		assertTrue(aliens == game.enemies);
	}
}
