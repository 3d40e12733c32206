/*
 * Shoots down a lone boss that carries pickup kind 2 and steers the ship onto the falling pickup
 * until it is caught, then checks the points and the boost it gives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest
{
	@Test
	public void aShotDiverDropsItsPickupWhichTheShipCatchesForPointsAndATimer() throws Exception
	{
		Main game = Phone.startGame();
		Phone.settle(game);
		Ship player = (Ship) Phone.get(game, "player");
		Alien shot = Phone.loneBoss(game);
		Phone.set(shot, "pickupKind", 2);
		Phone.shootDown(game, shot);
		int score = game.score;
		int[] xs = (int[]) Phone.get(game.pickups, "xPositions");
		assertEquals(shot.x, xs[0]);
		Phone.playUntil(game, "the pickup caught", () -> {
			player.posX = xs[0];
			return player.boostTimers[2] > 0;
		});
		assertEquals(score + Pickups.scoreValues[2], game.score);
		// The boost level is in fixed point; its whole part is 4.
		assertEquals(4, player.getBoostLevel(2) >> 12);
	}
}
