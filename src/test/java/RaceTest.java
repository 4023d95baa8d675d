/*
 * Rides the first race through the host. Every rival stands still during the countdown, and the
 * untouched player's horse hits the first fence and then recovers. Down steers, left brakes, and a
 * held confirm charges a jump that fires on release; Host.ride then finishes the race.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest
{
	@Test
	public void countdownControlsRivalsHitsLapsFinishAndRank()
	{
		Host.start();
		Host.toMainMenu(0, 0);
		Host.newGame(false);
		Host.toRace();

		// nobody moves during the countdown
		assertEquals(2, GameMode.phase);
		assertEquals(0, GameMode.laneSpeed[1]);
		Host.until("the start", () -> GameMode.phase == 3);
		Host.frames(20);
		// 474 is where a lane stands during the countdown (RESTART in the pause test puts lane 0
		// there), so a rival past it has started.
		assertTrue(GameMode.laneX[1] > 474);
		assertTrue(GameMode.laneSpeed[0] > 0);

		// left alone, the horse runs into the first fence
		Host.until("a hit", () -> GameMode.laneLives[0] == 2);
		assertFalse(GameMode.playerHit);
		Host.until("the knock-back", () -> GameMode.laneState[0] == 3);
		Host.until("running again", () -> GameMode.laneState[0] == 1);

		// steering down, then braking
		int y = GameMode.laneY[0];
		Host.down(Host.DOWN);
		Host.frames(8);
		Host.up(Host.DOWN);
		assertTrue(GameMode.laneY[0] > y);
		Host.until("full speed", () -> GameMode.laneSpeed[0] >= 160);
		Host.down(Host.LEFT);
		Host.frames(10);
		assertTrue(GameMode.laneSpeed[0] < 160);
		Host.up(Host.LEFT);

		// charging, then the jump on release
		Host.down(Host.SELECT);
		Host.frames(6);
		// Holding confirm builds laneMotion[2]; the jump starts only after the release below.
		assertTrue(GameMode.laneMotion[2][0] > 0);
		Host.up(Host.SELECT);
		Host.until("the jump", () -> GameMode.laneState[0] == 2);
		Host.until("the landing", () -> GameMode.laneState[0] == 1);


		Host.ride(true);
		assertEquals(4, GameMode.phase);
		assertEquals(1, GameMode.lap);
		assertTrue(GameMode.rank >= 1 && GameMode.rank <= 8);
	}
}
