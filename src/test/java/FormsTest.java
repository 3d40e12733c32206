/*
 * Opens the instructions, about and high score forms from the title and reads their text. It then
 * saves a high score table to record stores in files and checks that a freshly started game reads
 * it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormsTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Runs a command, waits for its form and checks the title, then returns the text of the form's
	 * first item after OK has taken the phone back to the canvas.
	 */
	private static String open(Main game, javax.microedition.lcdui.Command command, String title)
	{
		Phone.command(game, command);
		Phone.waitFor(title, () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals(title, form.getTitle());
		String text = ((StringItem) form.get(0)).getText();
		Phone.command(game, game.okCommand);
		Phone.waitFor("the canvas", () -> Phone.current() == game.canvas);
		return text;
	}

	@Test
	public void theFormsOpenAndCloseAndTheHighScoresOfOneRunAreReadAtTheNext() throws Exception
	{
		// A temporary home keeps each run's file record stores apart, so the table starts with
		// three zero scores.
		System.setProperty("user.home", home.getRoot().getPath());
		Main game = Phone.start("file");
		assertTrue(open(game, game.instructionsCommand, "Instructions").startsWith("Aliens have decided"));
		assertTrue(open(game, game.aboutCommand, "About").contains("v1.4"));
		assertEquals("1. 0 \n2. 0 \n3. 0 \n", open(game, game.highScoresCommand, "High scores"));

		GameMidlet.highScoreValues[0] = 7000;
		GameMidlet.highScoreNames[0] = "Ace";
		GameMidlet.highScoreValues[1] = 300;
		// This name holds a comma, the character the stored record puts between score and name,
		// and it must still read back whole.
		GameMidlet.highScoreNames[1] = "Bo, Jr";
		game.saveHighScores();
		// A new start of the phone: the game stops and its static canvas and table are gone.
		Phone.hold(game);
		GameMidlet.platform = null;
		GameMidlet.highScoreValues = new int[3];
		GameMidlet.highScoreNames = new String[3];

		Main next = Phone.start("file");
		assertEquals("1. 7000 Ace\n2. 300 Bo, Jr\n3. 0 \n", open(next, next.highScoresCommand, "High scores"));
	}
}
