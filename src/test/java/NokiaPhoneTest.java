/*
 * Runs the game on the Nokia-style canvas and checks its height, the backlight level and one ship
 * pixel. Key -6 opens an options list of the commands, which can be cancelled or chosen from, and
 * the centre key -5 fires.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class NokiaPhoneTest
{
	/**
	 * Opens the options with key -6 and checks that they list the given labels in order.
	 */
	private static List options(String labels)
	{
		Phone.key(-6);
		Phone.waitFor("the options", () -> Phone.current() instanceof List);
		List list = (List) Phone.current();
		assertEquals("Options", list.getTitle());
		String shown = "";
		for (int i = 0; i < list.size(); i++)
		{
			shown += list.getString(i) + ";";
		}
		assertEquals(labels, shown);
		return list;
	}

	/**
	 * Selects the item with the label, then sends the list's select command to the display.
	 */
	private static void choose(List list, String label)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getString(i).equals(label))
			{
				list.setSelectedIndex(i, true);
			}
		}
		Phone.display().commandAction(List.SELECT_COMMAND, list);
	}

	@Test
	public void theNokiaCanvasRunsFullScreenWithAnOptionsMenuItsCentreKeyAndDirectPixels() throws Exception
	{
		Main game = Phone.start();
		assertEquals("CommandGameCanvas", game.canvas.getClass().getName());
		assertEquals(220, game.canvas.getHeight());
		assertEquals(100, Class.forName("com.nokia.mid.ui.DeviceControl").getField("lightLevel").get(null));
		Image[] ship = (Image[]) Phone.get(((FrameSprite[]) Phone.get(game, "sprites"))[1], "frames");
		int[] pixel = new int[1];
		ship[3].getRGB(pixel, 0, 1, 6, 6, 1, 1);
		// Masking with 0xe0e0e0 drops the low bits of each colour byte, so small colour shifts in
		// this pixel still pass.
		assertEquals(0x808080, pixel[0] & 0xe0e0e0);

		String title = "New game;Instructions;High scores;About;Exit;";
		List list = options(title);
		Phone.display().commandAction((Command) Phone.get(game.canvas, "cancelCommand"), list);
		Phone.waitFor("the title back", () -> Phone.current() == game.canvas);
		choose(options(title), "About");
		Phone.waitFor("the About form", () -> Phone.current() instanceof Form);
		Phone.command(game, game.okCommand);
		Phone.waitFor("the title back", () -> Phone.current() == game.canvas);
		choose(options(title), "New game");
		Phone.waitFor("the playfield", () -> game.state == 1 && game.frameCount > 1);

		Ship player = (Ship) Phone.get(game, "player");
		Phone.display().keyPressed(-5);
		Phone.waitFor("the shot", () -> (Integer) Phone.get(player, "shotCount") > 0);
		Phone.display().keyReleased(-5);
		// Once the game runs, New game no longer shows in the options.
		options("Instructions;High scores;About;Exit;");
	}
}
