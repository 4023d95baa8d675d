/*
 * Calls GameMode's private updatePhase and checkEvent by reflection on eight lanes that race
 * resets before each test, so rank, lap wrapping and obstacle effects run without the host or a
 * frame loop.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The race rules on their own, without the host: rank, laps and what an obstacle does. */
public class RulesTest
{
	/**
	 * Only updatePhase needs an instance; checkEvent is invoked with a null target.
	 */
	GameMode game;

	/**
	 * Every lane starts running at x 10000, y 2500 and speed 160 with three lives, and sound is
	 * off so that a hit plays nothing.
	 */
	@Before
	public void race()
	{
		game = new GameMode();
		GameCanvas.soundOn = false;
		GameMode.stageIndex = 0;
		GameMode.eventIndex = 0;
		GameMode.gameType = 0;
		GameMode.laneCount = 8;
		GameMode.lap = 0;
		GameMode.lapCount = 2;
		for (int i = 0; i < 8; i++)
		{
			GameMode.laneX[i] = 10000;
			GameMode.laneY[i] = 2500;
			GameMode.laneState[i] = GameMode.laneNextState[i] = 1;
			GameMode.laneSpeed[i] = 160;
			GameMode.laneLives[i] = 3;
			GameMode.laneHit[i] = 0;
			GameMode.laneMotion[1][i] = 0;
		}
	}

	static void checkEvent(int lane, int type, int x, int flag, int index) throws Exception
	{
		Method m = GameMode.class.getDeclaredMethod("checkEvent", int.class, int.class, int.class, int.class, int.class);
		m.setAccessible(true);
		m.invoke(null, lane, type, x, flag, index);
	}

	@Test
	public void rankCountsRivalsAheadThatStillHaveLives() throws Exception
	{
		GameMode.phase = 2;
		GameMode.phaseTimer = 0;
		for (int i = 0; i < 8; i++)
			GameMode.laneSpeed[i] = 0;
		// Lanes 2 and 5 are ahead with lives, lane 6 is ahead with none and lane 3 is behind: two
		// counted rivals give rank 3, and the lane without lives leaves seven.
		GameMode.laneX[2] = GameMode.laneX[5] = 12000;
		GameMode.laneX[6] = 12000;
		GameMode.laneLives[6] = 0;
		GameMode.laneX[3] = 9000;
		Method m = GameMode.class.getDeclaredMethod("updatePhase");
		m.setAccessible(true);
		m.invoke(game);
		assertEquals(3, GameMode.rank);
		assertEquals(7, game.lanesLeft);
	}

	@Test
	public void finishLineWrapsTheFirstLapAndEndsTheLast() throws Exception
	{
		int finish = GameMode.eventX[0][GameMode.eventX[0].length - 1];
		GameMode.laneX[0] = finish;
		GameMode.laneX[1] = finish - 1000;
		GameMode.eventIndex = 7;
		GameMode.laneHit[0] = 6;
		GameMode.phase = 3;
		checkEvent(0, 6, finish, 1, 7);
		assertEquals(1, GameMode.lap);
		assertEquals(0, GameMode.eventIndex);
		assertEquals(0, GameMode.laneHit[0]);
		// Crossing the finish on the first lap moves every lane back by the same amount, so lane 1
		// keeps its 1000 gap: finish becomes 791 and finish - 1000 becomes -209.
		assertEquals(791, GameMode.laneX[0]);
		assertEquals(791 - 1000, GameMode.laneX[1]);
		assertEquals(3, GameMode.phase);

		// With lap 1 of lapCount 2, the second crossing ends the race instead of wrapping.
		GameMode.laneX[0] = finish;
		checkEvent(0, 6, finish, 1, 7);
		assertEquals(1, GameMode.lap);
		assertEquals(4, GameMode.phase);
	}

	@Test
	public void obstaclesByTypeRowAndJumpHeight() throws Exception
	{
		// water only slows a running horse by an eighth
		checkEvent(0, 4, 10000, 1, 1);
		assertEquals(140, GameMode.laneSpeed[0]);
		assertEquals(3, GameMode.laneLives[0]);

		// a jump at height 150 clears a hedge (142) but not a wall (237)
		GameMode.laneState[0] = 2;
		GameMode.laneMotion[1][0] = -150;
		checkEvent(0, 2, 10000, 1, 2);
		assertEquals(3, GameMode.laneLives[0]);
		checkEvent(0, 3, 10000, 1, 3);
		assertEquals(2, GameMode.laneLives[0]);
		assertEquals(3, GameMode.laneNextState[0]);
		assertEquals(94, GameMode.laneSpeed[0]);
		assertEquals(3, GameMode.laneHit[0]);

		// an obstacle of the upper rows passed in the lower ones costs a life once
		GameMode.laneY[0] = GameMode.laneY[1] = 3000;
		GameMode.laneX[0] = GameMode.laneX[1] = 10100;
		// Flag 0 marks an upper-row obstacle, and y 3000 lies in the lower rows. The repeated call
		// at the same index costs nothing, so lives fall only from 2 to 1.
		checkEvent(0, 1, 10000, 0, 4);
		checkEvent(0, 1, 10000, 0, 4);
		assertEquals(1, GameMode.laneLives[0]);
		assertTrue(GameMode.playerHit);
		// rivals lose no lives
		checkEvent(1, 1, 10000, 0, 4);
		assertEquals(3, GameMode.laneLives[1]);
		assertEquals(4, GameMode.laneHit[1]);
	}
}
