/*
 * Ends a game with a bomb on the last life, then follows the score screen into the name form. It
 * enters a name and checks the stored table before the title returns.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class GameOverTest
{
	@Test
	public void aBombOnTheLastLifeEndsTheGameAndAHighScoreIsNamedAndStored() throws Exception
	{
		Main game = Phone.startGame();
		Phone.hold(game);
		Ship player = (Ship) Phone.get(game, "player");
		// With no lives in reserve, the next loss ends the game.
		player.lives = 0;
		game.score = 5000;
		game.bombs.spawn(player.posX, player.posY - (40 << 12), player);
		Phone.playUntil(game, "the bomb", () -> player.exploding);
		Phone.playUntil(game, "the last life lost", () -> player.lives < 0);
		assertEquals("Game Over", Phone.get(game, "bannerText"));

		game.resumeGame();
		Phone.waitFor("the score screen", () -> game.state == 2);
		Phone.waitFor("the name form", () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals("Congratulations!", form.getTitle());
		TextField name = (TextField) form.get(1);
		assertEquals(8, name.getMaxSize());
		name.setString("Ace");
		Phone.command(game, game.okCommand);
		// The record store starts empty in memory, so only the new entry has a name and the other
		// two scores are zero.
		assertEquals("|5000,Ace|0,|0,|", game.loadString("s", null));
		Phone.waitFor("the title", () -> game.state == 0 && Phone.current() == game.canvas);
	}
}
