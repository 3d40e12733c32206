/*
 * Nokia full-screen canvas that passes painting, visibility changes and key events to the
 * GameMidlet, and shows its own options menu in place of a soft-key command bar. Commands added to
 * it are kept sorted by priority. Pressing either soft key builds an implicit List from their
 * labels, shows it and pauses the game. Choosing an entry restores the previous screen, resumes
 * the game and hands the matching Command to the listener set by setCommandListener. drawPixels
 * tries DirectGraphics with ARGB 8888 data first, and falls back to drawing opaque pixels one by
 * one if that call is rejected.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class CommandGameCanvas extends FullCanvas implements Renderable, CommandListener
{
	/**
	 * Receives every paint, visibility and key call, so setListener must run before the canvas is
	 * shown.
	 */
	private GameMidlet game;
	/**
	 * Commands in ascending priority order, as kept by addCommand; a row index in the options list
	 * maps directly to a position here.
	 */
	private Vector commands = new Vector();
	private CommandListener commandListener;
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 10);
	/**
	 * Screen that was current when the menu opened; commandAction restores it.
	 */
	private Displayable previousDisplayable;
	private List optionsList;
	private Graphics graphics;
	private DirectGraphics directGraphics;
	/**
	 * drawMode records which drawPixels path worked: 8888 for DirectGraphics, -1 for per-pixel
	 * drawing. directDrawing stays false until the first call has chosen one.
	 */
	private int drawMode;
	private boolean directDrawing = false;

	public CommandGameCanvas()
	{
	}

	public void setListener(GameMidlet t)
	{
		game = t;
	}

	public void paint(Graphics g)
	{
		game.paintFrame(g);
	}

	protected void showNotify()
	{
		game.resumeGame();
	}

	protected void hideNotify()
	{
		game.pauseGame();
	}

	public void keyPressed(int key)
	{
		Displayable disp = Display.getDisplay(game).getCurrent();
		// soft keys open the options menu
		if ((key == -6 || key == -7) && disp != optionsList)
		{
			// Rebuilt on every opening, so its labels match the current command vector.
			optionsList = new List("Options", List.IMPLICIT);
			for (int i = 0; i < commands.size(); i++)
			{
				optionsList.append(((Command) commands.elementAt(i)).getLabel(), null);
			}
			optionsList.addCommand(game.okCommand);
			optionsList.addCommand(cancelCommand);
			optionsList.setCommandListener( this);
			previousDisplayable = disp;
			Display.getDisplay(game).setCurrent(optionsList);
			game.pauseGame();
		}
		else if ( key == -5 && disp != optionsList)
		{
			// Key code -5 is translated to the key code of the FIRE game action before it is
			// passed on.
			game.keyPressed(game.canvas.getKeyCode(FIRE));
		}
		else
		{
			game.keyPressed(key);
		}
	}

	public void keyReleased(int key)
	{
		game.keyReleased(key);
	}

	public void addCommand(Command cmd)
	{
		for (int i = 0; i < commands.size(); i++)
		{
			// Inserts before the first command whose priority is greater or equal, so among equal
			// priorities the newest comes first; for example, priorities 1,5 plus a new 5 give
			// 1,5(new),5.
			if (((Command) commands.elementAt(i)).getPriority() >= cmd.getPriority())
			{
				commands.insertElementAt(cmd, i);
				return;
			}
		}

		commands.addElement(cmd);
	}

	public void removeCommand(Command cmd)
	{
		commands.removeElement(cmd);
	}

	public void setLights( int index, int level)
	{
		DeviceControl.setLights( index, level);
	}

	public void setCommandListener(CommandListener listener)
	{
		this.commandListener = listener;
	}

	public void commandAction(Command command, Displayable disp)
	{
		// Runs for OK, Cancel and list select alike: each returns to the previous screen and
		// resumes, but only select and OK forward a command.
		game.resumeGame();
		Display.getDisplay(game).setCurrent(previousDisplayable);
		if (command == List.SELECT_COMMAND || command == game.okCommand)
		{
			if (commandListener != null && optionsList.getSelectedIndex() >= 0)
			{
				// The list was filled in the order of commands, so its selected index picks the
				// matching Command; the disp forwarded is the options list.
				commandListener.commandAction((Command) commands.elementAt(optionsList.getSelectedIndex()), disp);
			}
		}
	}

	public void drawPixels(Graphics g, int screenX, int screenY, int[] bitmap, int startOffset, int scanlength, int width, int height)
	{
		// The DirectGraphics wrapper is cached per Graphics object and fetched again only when a
		// different one is passed.
		if (graphics != g)
		{
			this.graphics = g;
			directGraphics = DirectUtils.getDirectGraphics(graphics);
		}

		if (!directDrawing || drawMode == 8888)
		{
			try
			{
				// On success this path is kept for every later call.
				directGraphics.drawPixels(bitmap, true, startOffset, scanlength, screenX, screenY, width, height, 0, 8888);
				drawMode = 8888;
				directDrawing = true;
			}
			catch (java.lang.IllegalArgumentException e)
			{
				// fall back to per-pixel drawing below
			}
		}

		// Reached when the first direct attempt threw, and on every later call once -1 is chosen;
		// the 8888 path is not tried again.
		if (!directDrawing || drawMode == -1)
		{
			directDrawing = true;
			drawMode = -1;

			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					int color = bitmap[startOffset++];
					// Only pixels with the top alpha bit set are drawn; setColor uses only the low
					// 24 bits.
					if ((0x80000000 & color) != 0)
					{
						g.setColor(color);
						g.fillRect(x + screenX, y + screenY, 1, 1);
					}
				}
				// Skips the rest of the source row so startOffset lands on the first pixel of the
				// next row.
				startOffset += (scanlength - width);
			}
		}
	}
}
