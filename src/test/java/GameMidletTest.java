/*
 * Tests parts of the game's midlet code directly: string splitting, score formatting, the high
 * score table and the loading swirl. The game loop is held, so the test sets the state and scores
 * itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameMidletTest
{
	private static Main game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Phone.start();
		Phone.hold(game);
	}

	@Test
	public void splitStringKeepsEmptyFields()
	{
		// Each separator ends a field, so a leading separator and two separators in a row give
		// empty strings; without a separator the whole string is the one field.
		assertArrayEquals(new String[] { "", "7000,Ace", "", "0,Bo" }, GameMidlet.splitString("|7000,Ace||0,Bo", '|'));
		assertArrayEquals(new String[] { "no separator" }, GameMidlet.splitString("no separator", '|'));
	}

	@Test
	public void formatScorePutsADotBetweenGroupsOfThreeDigits() throws Exception
	{
		// formatScore is private, so it is reached by reflection.
		Method format = Main.class.getDeclaredMethod("formatScore", int.class);
		format.setAccessible(true);
		assertEquals("999", format.invoke(game, 999));
		assertEquals("1.000", format.invoke(game, 1000));
		assertEquals("12.345.678", format.invoke(game, 12345678));
	}

	@Test
	public void aScoreTakesTheFirstSlotItBeatsAndPushesTheRestDownWhileATieOrLessGoesBackToTheTitle()
	{
		GameMidlet.highScoreValues = new int[] { 900, 500, 100 };
		GameMidlet.highScoreNames = new String[] { "A", "B", "C" };
		game.score = 100;
		game.state = 2;
		// A score of 100 only ties the lowest entry, so the table stays as it is and the game
		// heads for the title.
		game.advanceState();
		assertEquals(-1, game.state);
		assertEquals(0, game.nextState);
		assertArrayEquals(new int[] { 900, 500, 100 }, GameMidlet.highScoreValues);

		game.score = 600;
		game.state = 2;
		// 600 beats 500, so it takes slot 1, and the entries from there down move down one place.
		game.advanceState();
		Phone.waitFor("the name form", () -> Phone.current() instanceof Form);
		assertEquals(5, game.state);
		assertEquals(1, GameMidlet.highScoreSlot);
		// Until the name is entered, slot 1 still holds the old name that was copied down to slot
		// 2.
		assertArrayEquals(new String[] { "A", "B", "B" }, GameMidlet.highScoreNames);
		game.nameField.setString("D|ee");
		Phone.command(game, game.okCommand);
		assertArrayEquals(new int[] { 900, 600, 500 }, GameMidlet.highScoreValues);
		// The '|' that separates records in the stored string is turned into '/' in the name.
		assertArrayEquals(new String[] { "A", "D/ee", "B" }, GameMidlet.highScoreNames);
		assertEquals("|900,A|600,D/ee|500,B|", game.loadString("s", null));
	}

	@Test
	public void theLoadingSwirlGrowsWithTheProgress() throws Exception
	{
		assertTrue(litPixels(30) < litPixels(60));
		assertTrue(litPixels(60) < litPixels(100));
	}

	private static int litPixels(int percent) throws Exception
	{
		// Both fields are reset so that every call draws the swirl from the same start.
		Phone.set(game, "introRendered", false);
		Phone.set(game, "swirlPosition", 0);
		Image image = Image.createImage(game.screenWidth, game.screenHeight);
		// The default colour is black, so this blacks out the image and only the swirl's white
		// pixels count as lit.
		image.getGraphics().fillRect(0, 0, game.screenWidth, game.screenHeight);
		game.drawSwirl(image.getGraphics(), percent, new int[] { 0, 0xffffff, 0xffffff, 0xffffff, 0xffffff }, 256);
		int[] pixels = new int[game.screenWidth * game.screenHeight];
		image.getRGB(pixels, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight);
		int lit = 0;
		for (int i = 0; i < pixels.length; i++)
		{
			lit += (pixels[i] & 0xffffff) == 0xffffff ? 1 : 0;
		}
		return lit;
	}
}
