/*
 * Plays stages 1 to 9 with the player at 1000 lives. Each stage checks the stage number, banner
 * text, alien count, total alien health and the special rules of stages 3, 6 and 9. It then nulls
 * every alien so the stage clears, and waits for the Stage Clear banner and then the next stage
 * number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest
{
	@Test
	public void aClearedStageGivesTheNextInThePatternOrderAndEachSpecialStagePlays() throws Exception
	{
		Main game = Phone.startGame();
		Phone.hold(game);
		((Ship) Phone.get(game, "player")).lives = 1000;
		String[] banners = { null, "Stage 1", "Stage 2", "Stage 3 - Confusion", "Stage 4", "Stage 5",
			"Stage 6 - Invasion", "Stage 7", "Stage 8", "Stage 9 - Electrifying" };
		for (int stage = 1; stage <= 9; stage++)
		{
			assertEquals(stage, game.stageNumber);
			assertEquals(banners[stage], Phone.get(game, "bannerText"));
			int armor = 0;
			for (int i = 0; i < game.enemies.size(); i++)
			{
				Alien alien = (Alien) game.enemies.elementAt(i);
				armor += alien.health;
				if (stage == 6)
				{
					continue;
				}
				IntPairList path = ((OutlineShape) Phone.get(alien, "track")).path;
				if (stage == 3)
				{
					// Confusion: every alien flies in along a random track of its own.
					assertTrue(i == 0 || path != ((OutlineShape) Phone.get(game.enemies.elementAt(i - 1), "track")).path);
				}
				if (stage == 9)
				{
					assertEquals(3, alien.getPickupKind());
				}
			}
			// From stage 4 on, each group brings extra aliens that dive at the ship on arrival.
			assertEquals(stage == 6 ? 125 : 40 + stage / 4 * 2, game.enemies.size());
			// Health totals 8 per stage after the first, capped at 30, so stage 5 gives 30 rather
			// than 32, and stage 6 adds none.
			assertEquals(stage == 6 ? 0 : Math.min(8 * (stage - 1), 30), armor);

			Phone.play(game, 300);
			for (int i = 0; i < game.enemies.size(); i++)
			{
				game.enemies.setElementAt(null, i);
			}
			Phone.playUntil(game, "Stage Clear", () -> "Stage Clear".equals(Phone.get(game, "bannerText")));
			int next = stage + 1;
			Phone.playUntil(game, "the next stage", () -> game.stageNumber == next);
		}
	}
}
