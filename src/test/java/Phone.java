import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone inside the test's JVM and plays it through
 * the phone's keys and the game's commands. Each test class runs in a JVM of its own.
 */
class Phone
{
	static Main start()
	{
		return start("memory");
	}

	/** Starts the game with its record stores in memory or, with "file", in files under user.home. */
	static Main start(String rms)
	{
		// With the system class loader, the phone runs the same Main class that the tests cast to
		// and read.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, "Main" });
		final Main game = (Main) MIDletBridge.getCurrentMIDlet();
		// The title counts as shown only with init done, state 0 and a background in place.
		waitFor("the title screen", () -> game.initialized && game.state == 0 && game.background != null);
		return game;
	}

	/** A new game from the title, up to the first playfield frame with its aliens. */
	static Main startGame()
	{
		final Main game = start();
		command(game, game.newGameCommand);
		waitFor("the playfield", () -> game.state == 1 && game.frameCount > 1 && game.enemies != null);
		return game;
	}

	static void waitFor(String what, Callable<Boolean> done)
	{
		// Gives up after 30 seconds of wall time.
		long end = System.currentTimeMillis() + 30000;
		try
		{
			while (!done.call())
			{
				if (System.currentTimeMillis() > end)
				{
					fail("timed out waiting for " + what);
				}
				Thread.sleep(10);
			}
		}
		catch (Exception e)
		{
			// fail throws an AssertionError, which this catch does not take. Only exceptions from
			// the condition are wrapped here.
			throw new AssertionError(e);
		}
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	/** Presses and releases a phone key, as the phone hands it to the current screen. */
	static void key(int keyCode)
	{
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	static void command(Main game, Command command)
	{
		// The command goes in as if sent from whatever screen is current.
		game.commandAction(command, current());
	}

	/** The labels of the commands that a screen holds, in the phone's own order. */
	static String labels(Displayable screen) throws Exception
	{
		// getCommands is not public, hence reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(screen);
		String s = "";
		for (int i = 0; i < commands.size(); i++)
		{
			s += ((Command) commands.elementAt(i)).getLabel() + ";";
		}
		return s;
	}

	/**
	 * Stops the game loop, so that the test moves the world itself, frame by frame, through the
	 * same update that the loop runs.
	 */
	static void hold(Main game) throws Exception
	{
		// The sleep gives the loop time to see the flag before the test moves the world.
		game.paused = true;
		Thread.sleep(200);
	}

	/** Runs the game's world update for the given frames of 32 ms. */
	static void play(Main game, int frames) throws Exception
	{
		Method update = Main.class.getDeclaredMethod("updateWorld", int.class);
		update.setAccessible(true);
		for (int i = 0; i < frames; i++)
		{
			// Each frame passes 32 as the elapsed milliseconds.
			update.invoke(game, 32);
		}
	}

	/** Holds the loop and plays until every alien of the stage sits in its formation slot. */
	static void settle(Main game) throws Exception
	{
		hold(game);
		// At most 2000 frames; the loop stops early once formationSettled is true.
		for (int frame = 0; frame < 2000 && !(Boolean) get(game, "formationSettled"); frame++)
		{
			play(game, 1);
		}
	}

	/** Plays frame by frame until the condition holds. */
	static void playUntil(Main game, String what, Callable<Boolean> done) throws Exception
	{
		for (int frame = 0; !done.call(); frame++)
		{
			// After 5000 frames without the condition, the test fails.
			if (frame > 5000)
			{
				fail("never came: " + what);
			}
			play(game, 1);
		}
	}

	/** Leaves the first boss of the stage alone on the field. */
	static Alien loneBoss(Main game)
	{
		Alien boss = null;
		for (int i = 0; i < game.enemies.size(); i++)
		{
			Alien alien = (Alien) game.enemies.elementAt(i);
			// Only the first type 2 alien is kept. Every other slot is set to null, not removed,
			// so the indices stay as they were.
			if (boss == null && alien.type == 2)
			{
				boss = alien;
			}
			else
			{
				game.enemies.setElementAt(null, i);
			}
		}
		return boss;
	}

	/**
	 * Sends a seated alien on its dive and shoots at it from below, keeping out of its way when it
	 * comes low, until it is hit; it drops no bombs.
	 */
	static void shootDown(Main game, final Alien alien) throws Exception
	{
		final Ship player = (Ship) get(game, "player");
		// A hit shows as health dropping below its value at the start.
		final int health = alien.health;
		playUntil(game, "the diver hit", () -> {
			if (alien.seated)
			{
				// Each time the alien is seated again it is sent off again, with no bombs.
				alien.startTrack(0, false);
				alien.shotsLeft = 0;
			}
			// Fires only while the alien dives more than 40 pixels above the ship. Otherwise the
			// ship stands 60 pixels to its side: right of it when the alien is left of x 112, else
			// left of it.
			boolean high = alien.state == Alien.ATTACK && alien.y < player.posY - (40 << 12);
			player.posX = high ? alien.x : alien.x < (112 << 12) ? alien.x + (60 << 12) : alien.x - (60 << 12);
			player.fireRequested = high;
			return alien.health < health;
		});
	}

	/** Calls a method of the game that only the game itself calls. */
	static Object call(Object owner, String name, int arg) throws Exception
	{
		Method m = owner.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		return m.invoke(owner, arg);
	}

	static Object get(Object owner, String name) throws Exception
	{
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception
	{
		// Walks up the superclasses, so inherited private fields are found too.
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
