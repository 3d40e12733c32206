/*
 * Starts a game through the Phone harness and drives the ship with simulated key presses. A held
 * right or left key must move the player's posX that way. A loop then steers under the lowest
 * seated alien and fires until the score rises or twenty seconds pass.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest
{
	private static void hold(Main game, int action, long ms) throws Exception
	{
		int code = game.canvas.getKeyCode(action);
		Phone.display().keyPressed(code);
		Thread.sleep(ms);
		Phone.display().keyReleased(code);
	}

	@Test
	public void theKeysSteerAndFireAndAHitAlienScores() throws Exception
	{
		Main game = Phone.startGame();
		Phone.settle(game);
		game.resumeGame();
		Ship player = (Ship) Phone.get(game, "player");

		int x = player.posX;
		hold(game, Canvas.RIGHT, 300);
		assertTrue(player.posX > x);
		x = player.posX;
		hold(game, Canvas.LEFT, 300);
		assertTrue(player.posX < x);

		long end = System.currentTimeMillis() + 20000;
		while (game.score == 0 && System.currentTimeMillis() < end)
		{
			// Steer under the lowest alien of the formation, then fire.
			Alien target = null;
			for (int i = 0; i < game.enemies.size(); i++)
			{
				Alien alien = (Alien) game.enemies.elementAt(i);
				if (alien != null && alien.seated && (target == null || alien.y > target.y))
				{
					target = alien;
				}
			}
			// The x gap is shifted down 12 bits, so a gap of 20480 gives dx 5 and right is held 50
			// ms; a gap within 3 units skips steering.
			int dx = target == null ? 0 : (target.x - player.posX) >> 12;
			if (dx > 3)
			{
				hold(game, Canvas.RIGHT, 10 * dx);
			}
			else if (dx < -3)
			{
				hold(game, Canvas.LEFT, -10 * dx);
			}
			hold(game, Canvas.FIRE, 60);
			Thread.sleep(100);
		}
		assertTrue(game.score > 0);
	}
}
