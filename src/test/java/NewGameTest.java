/*
 * Starts a game with the fire key on the title. Frame by frame until the formation settles, it
 * checks each alien that flies in along its track against the track's pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void fireOnTheTitleBringsStageOneWhoseAliensFlyAlongTheirTracksIntoFormation() throws Exception
	{
		Main game = Phone.start();
		Phone.waitFor("half a second on the title", () -> game.stateTime > 500);
		Phone.key(game.canvas.getKeyCode(Canvas.FIRE));
		Phone.waitFor("the playfield", () -> game.state == 1 && game.frameCount > 1);
		Phone.hold(game);
		assertEquals("Stage 1", Phone.get(game, "bannerText"));
		assertEquals(40, game.enemies.size());
		assertEquals(0, game.score);
		assertEquals(2, ((Ship) Phone.get(game, "player")).lives);

		int onTrack = 0;
		for (int frame = 0; frame < 2000 && !(Boolean) Phone.get(game, "formationSettled"); frame++)
		{
			Phone.play(game, 1);
			for (int i = 0; i < 40; i++)
			{
				Alien alien = (Alien) game.enemies.elementAt(i);
				if (alien.delay < 0 && alien.state == Alien.END && alien.x > 0)
				{
					IntPairList path = ((OutlineShape) Phone.get(alien, "track")).path;
					// pathIndex is a fixed-point index into the track; going two speed steps back
					// gives the point whose pixel the alien's position should match.
					int point = ((Integer) Phone.get(alien, "pathIndex") - (Integer) Phone.get(alien, "speed") * 2) >> 12;
					assertEquals(path.keys[point], alien.x >> 12);
					assertEquals(path.values[point], alien.y >> 12);
					onTrack++;
				}
			}
		}
		// The count sums aliens over frames, so many positions must have been checked, not just a
		// few.
		assertTrue(onTrack > 1000);
		// Main sets formationSettled once every alien reports that it sits in its formation slot.
		assertTrue((Boolean) Phone.get(game, "formationSettled"));
	}
}
