/*
 * Checks scoring, hits, pickups, bombs, lives, dives and tracks on a held game. Each test starts
 * from a new first stage built by startStage. Most then clear the field down to one alien and step
 * the ship, bombs, pickups or world by hand, reading private fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayRulesTest
{
	/**
	 * Shared by all tests: one game, started once, with its loop held so that only the tests move
	 * it.
	 */
	private static Main game;
	private Ship player;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Phone.startGame();
		Phone.hold(game);
	}

	/** A new first stage, as a new game builds it. */
	@Before
	public void newStage() throws Exception
	{
		// startStage is private, so it is called by reflection, and the ship is read again
		// afterwards.
		Phone.call(game, "startStage", 0);
		player = (Ship) Phone.get(game, "player");
	}

	/**
	 * Returns the first alien of the type, or null if the stage has none.
	 */
	private Alien alien(int type)
	{
		for (int i = 0; i < game.enemies.size(); i++)
		{
			Alien alien = (Alien) game.enemies.elementAt(i);
			if (alien.type == type)
			{
				return alien;
			}
		}
		return null;
	}

	/** Puts the alien alone on the field, just above the ship, and fires one shot at it. */
	private int shoot(Alien alien, int state) throws Exception
	{
		// Only this alien stays, so the shot can hit nothing else.
		game.enemies.removeAllElements();
		game.enemies.addElement(alien);
		alien.state = state;
		alien.delay = -1;
		alien.x = player.posX;
		alien.y = player.posY - (20 << 12);
		int score = game.score;
		player.fireRequested = true;
		// One ship update fires the shot, and the collision check right after it scores the hit.
		player.update(1);
		player.checkCollisions(game.enemies, game.particles);
		return game.score - score;
	}

	private int floatingTexts() throws Exception
	{
		return (Integer) Phone.get(Phone.get(game, "hud"), "count");
	}

	@Test
	public void aHitScoresDoubleOutsideTheFormationMoreWithEscortsAndShowsPointsOver200() throws Exception
	{
		// A type 0 alien in HOMING gives 50, and at no more than 200 there is no floating text.
		// The hit leaves null in its slot rather than shrinking the list.
		assertEquals(50, shoot(alien(0), Alien.HOMING));
		assertEquals(0, floatingTexts());
		assertNull(game.enemies.elementAt(0));

		newStage();
		assertEquals(160, shoot(alien(1), Alien.ATTACK));
		newStage();
		Alien boss = alien(2);
		boss.escorts = 2;
		// The boss's 200 doubles in ATTACK and triples with two escorts: 200 times 2 times 3 is
		// 1200, over 200, so a floating text shows.
		assertEquals(200 * 2 * 3, shoot(boss, Alien.ATTACK));
		assertEquals(1, floatingTexts());
	}

	@Test
	public void anArmoredAlienTakesMoreHitsAndTheDoubleShipHitsTwice() throws Exception
	{
		Alien alien = alien(0);
		alien.health = 2;
		// With health 2, the first shot only takes one point off and scores nothing.
		assertEquals(0, shoot(alien, Alien.HOMING));
		assertEquals(1, alien.health);
		assertTrue(alien.shooting);
		assertTrue(game.enemies.contains(alien));

		player.wingmanDocked = true;
		// A docked wingman fires a second shot that takes the last point, so the alien scores 50
		// and leaves the list.
		assertEquals(50, shoot(alien, Alien.HOMING));
		assertFalse(game.enemies.contains(alien));
	}

	@Test
	public void shootingTheCaptorInFormationTurnsTheFighterHostileAndABeamStopsWithItsBoss() throws Exception
	{
		Alien captor = alien(2);
		captor.marked = true;
		captor.seated = true;
		// Shooting the marked captor while it is seated scores nothing and kills it, unmarked, 36
		// pixels above the ship, and no wingman becomes active.
		assertEquals(0, shoot(captor, Alien.HOMING));
		assertEquals(0, captor.health);
		assertFalse(captor.marked);
		assertTrue(captor.dying);
		assertEquals(player.posY - (36 << 12), captor.y);
		assertFalse(player.wingmanActive);

		newStage();
		Overlay beam = (Overlay) Phone.get(game, "overlay");
		beam.setVisible(true);
		// Hitting the boss in LOCKING turns the visible beam off.
		shoot(alien(2), Alien.LOCKING);
		assertFalse((Boolean) Phone.get(beam, "visible"));
	}

	@Test
	public void aDiverDropsItsPickupAndAnInvasionAlienDropsOneToo() throws Exception
	{
		shoot(alien(0), Alien.HOMING);
		// Without a pickup kind set, the type 0 alien drops nothing into pickup slot 0.
		assertFalse(((boolean[]) Phone.get(game.pickups, "active"))[0]);

		newStage();
		Alien diver = alien(0);
		Phone.set(diver, "pickupKind", 1);
		shoot(diver, Alien.ATTACK);
		assertEquals(1, ((int[]) Phone.get(game.pickups, "kinds"))[0]);

		newStage();
		int[] kinds = (int[]) Phone.get(game.pickups, "kinds");
		// In BOARDSHIP this hand-built alien scores 600 and drops its own pickup kind.
		Alien invader = new Alien(game, (FrameSprite[]) Phone.get(game, "sprites"), player, 1, 0, 3);
		assertEquals(600, shoot(invader, Alien.BOARDSHIP));
		assertEquals(invader.getPickupKind(), kinds[0]);
		assertTrue(kinds[0] >= 0);
	}

	@Test
	public void aSettledBossDivesWithUpToTwoEscortsAndDiversDropBombs() throws Exception
	{
		// No dive is due yet on the frame that settles the stage.
		Phone.set(game, "attackCooldown", 1000);
		Phone.settle(game);
		Alien boss = alien(2);
		Alien[] field = new Alien[4];
		for (int i = 0; i < game.enemies.size(); i++)
		{
			Alien alien = (Alien) game.enemies.elementAt(i);
			int below = boss.slot - alien.slot;
			// Orders the field by slots below the boss: 15 below goes to place 0, 14 and 13 to
			// places 2 and 3. Any other alien lands in place 1, which the next line gives back to
			// the boss.
			field[alien == boss ? 1 : below == 15 ? 0 : below == 14 ? 2 : below == 13 ? 3 : 1] = alien;
		}
		field[1] = boss;
		game.enemies.removeAllElements();
		for (int i = 0; i < 4; i++)
		{
			game.enemies.addElement(field[i]);
		}
		// The next attack is due, and the game's random pick falls on the boss, in slot 1.
		Phone.set(game, "attackCooldown", 0);
		Field seed = RandomTrig.class.getDeclaredField("seed");
		seed.setAccessible(true);
		seed.set(null, 0);
		game.bonusActive = true;
		Phone.play(game, 1);
		assertEquals(Alien.ATTACK, boss.state);
		assertEquals(2, boss.escorts);
		int escorts = 0;
		// Visits places 0, 2 and 3, skipping the boss.
		for (int i = 0; i < 4; i += i == 0 ? 2 : 1)
		{
			escorts += field[i].state == Alien.ATTACK ? 1 : 0;
		}
		assertEquals(2, escorts);
		Phone.playUntil(game, "a bomb", () -> (Integer) Phone.get(game.bombs, "count") > 0);
	}

	@Test
	public void extraLivesComeAt20000And60000Points() throws Exception
	{
		int lives = player.lives;
		game.score = 19990;
		// 19990 plus 10 reaches 20000 for one extra life; the next 100 crosses nothing.
		game.addScore(10, 0, 0, false);
		assertEquals(lives + 1, player.lives);
		game.addScore(100, 0, 0, false);
		assertEquals(lives + 1, player.lives);
		game.score = 59900;
		// 59900 plus 200 is 60100, past 60000, for a second extra life; 50000 more, to 110100,
		// brings no third.
		game.addScore(200, 0, 0, false);
		assertEquals(lives + 2, player.lives);
		game.addScore(50000, 0, 0, false);
		assertEquals(lives + 2, player.lives);
	}

	private int shotsAfterFiring() throws Exception
	{
		// Eight frames of held fire; the count is the number of shots in flight after them.
		for (int i = 0; i < 8; i++)
		{
			player.fireRequested = true;
			player.update(1);
		}
		return (Integer) Phone.get(player, "shotCount");
	}

	@Test
	public void twoShotsFlyAtOnceAndMoreWithM() throws Exception
	{
		assertEquals(2, shotsAfterFiring());
		newStage();
		Phone.call(game, "applyPowerUp", 2);
		int shots = shotsAfterFiring();
		assertTrue(shots > 2);
		// Power-up 2 raises the limit of two by the whole part of its boost level.
		assertEquals(2 + (player.getBoostLevel(2) >> 12), shots);
	}

	@Test
	public void aRamOrABombCostsALifeAndLosingTheLastEndsTheGame() throws Exception
	{
		Alien rammer = alien(0);
		newStageKeeping(rammer);
		rammer.state = Alien.HOMING;
		rammer.x = player.posX;
		rammer.y = player.posY;
		// One frame of world update finds the ram, starts the explosion and empties the rammer's
		// slot.
		Phone.play(game, 1);
		assertTrue(player.exploding);
		assertNull(game.enemies.elementAt(0));
		Phone.playUntil(game, "the next life", () -> !player.exploding && player.cooldown < 0);
		assertEquals(1, player.lives);

		game.bombs.spawn(player.posX, player.posY - (30 << 12), player);
		Phone.playUntil(game, "the bomb", () -> player.exploding);
		Phone.playUntil(game, "the last life", () -> !player.exploding && player.cooldown < 0);
		assertEquals(0, player.lives);
		// With 0 lives left the game goes on, and the game over timer is still 0.
		assertEquals(0, Phone.get(game, "gameOverTimer"));

		game.bombs.spawn(player.posX, player.posY - (30 << 12), player);
		Phone.playUntil(game, "the game over", () -> (Integer) Phone.get(game, "gameOverTimer") > 0);
		assertEquals("Game Over", Phone.get(game, "bannerText"));
	}

	private void newStageKeeping(Alien alien) throws Exception
	{
		game.enemies.removeAllElements();
		game.enemies.addElement(alien);
		alien.delay = -1;
	}

	@Test
	public void theDoubleShipTakesBombsAndPickupsOnItsSecondShipToo() throws Exception
	{
		player.wingmanDocked = true;
		// A bomb 12 pixels right of the ship hits only while the wingman is docked.
		game.bombs.spawn(player.posX + (12 << 12), player.posY + (2 << 12), player);
		game.bombs.move(4);
		assertEquals(1, game.bombs.checkHit(player, game.particles));
		player.wingmanDocked = false;
		game.bombs.spawn(player.posX + (12 << 12), player.posY + (2 << 12), player);
		game.bombs.move(4);
		assertEquals(-1, game.bombs.checkHit(player, game.particles));

		// A pickup 16 pixels right is caught only with the wingman docked; kind 0 gives 400
		// points.
		game.pickups.spawn(player.posX + (16 << 12), player.posY, 0);
		assertEquals(-1, game.pickups.collect(player, game.particles));
		player.wingmanDocked = true;
		int score = game.score;
		assertEquals(0, game.pickups.collect(player, game.particles));
		assertEquals(score + 400, game.score);
	}

	@Test
	public void aPickupIsCaughtWithinTenPixelsAndAFullPoolDropsNewOnes() throws Exception
	{
		// At 11 pixels off the pickup is missed, at 9 it is caught, and collect returns its kind,
		// 3.
		game.pickups.spawn(player.posX + (11 << 12), player.posY, 3);
		assertEquals(-1, game.pickups.collect(player, game.particles));
		game.pickups.spawn(player.posX + (9 << 12), player.posY, 3);
		assertEquals(3, game.pickups.collect(player, game.particles));

		newStage();
		// Twenty pickups at the corner fill the pool, so the one at the ship is never added.
		for (int i = 0; i < 20; i++)
		{
			game.pickups.spawn(0, 0, 1);
		}
		game.pickups.spawn(player.posX, player.posY, 2);
		assertEquals(-1, game.pickups.collect(player, game.particles));
	}

	@Test
	public void lightningFromLHitsAlienInItsPath() throws Exception
	{
		Phone.call(game, "applyPowerUp", 3);
		Alien alien = alien(0);
		newStageKeeping(alien);
		alien.x = player.posX + (8 << 12);
		alien.y = player.posY + (4 << 12);
		// Painting the ship with power-up 3 applied removes the alien 8 pixels right of it and 4
		// below.
		player.paint(Image.createImage(240, 320).getGraphics(), 4096, Font.getDefaultFont());
		assertEquals(-1, game.enemies.indexOf(alien));
	}

	@Test
	public void aSeekerAimsAtTheShipWithASpreadToEitherSide() throws Exception
	{
		Alien seeker = alien(0);
		IntPairList path = ((OutlineShape) Phone.get(seeker, "track")).path;
		// The ship sits under the track's last point, so only the spread can move the aim to
		// either side.
		player.posX = path.keys[path.size() - 1] << 12;
		seeker.seeker = true;
		seeker.delay = -1;
		int left = 0;
		int right = 0;
		for (int i = 0; i < 40; i++)
		{
			seeker.state = Alien.END;
			// Each round starts again at the track's last point in END, from where the advance
			// turns the seeker to SCATTER.
			Phone.set(seeker, "pathIndex", path.size() - 1 << 12);
			seeker.advance(0, false, 1);
			assertEquals(Alien.SCATTER, seeker.state);
			left += seeker.velX < 0 ? 1 : 0;
			right += seeker.velX > 0 ? 1 : 0;
		}
		assertTrue(left > 0 && right > 0);
	}

	@Test
	public void anAngleLeftOfTheAxisLiesInTheSecondOrThirdQuadrant()
	{
		// atan2(1, -1) is 3π/4, about 2.356, which is 9651 in 12-bit fixed point; the other sign
		// gives the negative.
		assertEquals(9651, FixedMath.atan2(1 << 12, -1 << 12), 8);
		assertEquals(-9651, FixedMath.atan2(-1 << 12, -1 << 12), 8);
	}

	@Test
	public void aDiveWithoutADirectionTakesTheAliensSideOnEitherTrack() throws Exception
	{
		for (int i = 0; i < game.enemies.size(); i++)
		{
			Alien alien = (Alien) game.enemies.elementAt(i);
			OutlineShape[][] tracks = (OutlineShape[][]) Phone.get(alien, "tracks");
			// Type 0 aliens have one track and the others two; each track has a right-facing and a
			// left-facing version.
			for (int track = 0; track < (alien.type == 0 ? 1 : 2); track++)
			{
				alien.startTrack(track, false);
				assertSame(tracks[track][alien.facingLeft ? 1 : 0], Phone.get(alien, "currentTrack"));
			}
		}
	}

	@Test
	public void reenteringThePlayfieldKeepsTheStageAndTheScore() throws Exception
	{
		game.score = 1234;
		Object aliens = game.enemies;
		// Drawing the playfield background again must not reset the stage: the score, the alien
		// list and the stage number stay.
		game.drawPlayfieldBackground(null);
		assertEquals(1234, game.score);
		assertSame(aliens, game.enemies);
		assertEquals(1, game.stageNumber);
	}
}
