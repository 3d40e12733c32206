/*
 * Plays a boss's capture of the ship and the rescue frame by frame. The boss dives and its beam
 * catches the ship, which costs a life. Shooting the boss once it is back in formation returns the
 * fighter, which docks beside the ship as a double ship.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CaptureTest
{
	@Test
	public void aBossBeamsUpTheShipAndShootingItWhileItDivesBringsTheFighterBackAsADoubleShip() throws Exception
	{
		Main game = Phone.startGame();
		Phone.settle(game);
		Ship player = (Ship) Phone.get(game, "player");
		Overlay beam = (Overlay) Phone.get(game, "overlay");
		Alien captor = Phone.loneBoss(game);

		// The dive that Main gives a boss that goes for the ship; it drops no bombs here.
		captor.startTrackAt(1, captor.slot < 38 ? 1 : 0, true);
		captor.shotsLeft = 0;
		Phone.playUntil(game, "the beam", () -> captor.state == Alien.LOCKING);
		// Putting the ship under the captor's x lets the beam catch it.
		player.posX = captor.x;
		Phone.playUntil(game, "the ship caught", () -> player.locked);
		assertTrue((Boolean) Phone.get(beam, "visible"));
		Phone.playUntil(game, "the capture", () -> captor.marked);
		assertEquals("Fighter captured!", Phone.get(game, "bannerText"));
		Phone.playUntil(game, "the life lost", () -> !player.exploding);
		// A new game starts with 2 lives, so the capture has taken one.
		assertEquals(1, player.lives);

		Phone.playUntil(game, "the captor back in formation", () -> captor.seated);
		Phone.shootDown(game, captor);
		assertTrue(player.wingmanActive);
		assertFalse(player.wingmanDocked);
		Phone.playUntil(game, "the fighter docked", () -> player.wingmanDocked);
		Phone.play(game, 1);
		// Once docked, the second fighter sits 16 pixels right of the ship, in the 12-bit fixed
		// point that positions use; the rescue gives back no life.
		assertEquals(player.posX + (16 << 12), player.wingmanX);
		assertEquals(1, player.lives);
	}
}
