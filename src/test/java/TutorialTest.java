import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest
{
	@Test
	public void timedMessagesThenTheFirstCourse()
	{
		Host.start();
		Host.toMainMenu(0, 0);
		Host.newGame(true);
		Host.stage(3);
		assertEquals(1, GameMode.laneCount);
		GameMode game = (GameMode) Main.currentMode;

		// the first message comes after two seconds of the game's clock
		assertEquals(0, game.textProgress);
		Host.until("the first message", () -> game.textProgress > 0);
		assertTrue(game.sectionTimer > 2 * 20);
		// confirm reads through all nine opening messages
		int last = 0;
		for (int i = 0; i < 40 && game.sectionGroup == 0; i++)
		{
			last = Math.max(last, game.sectionIndex);
			Host.press(Host.SELECT);
		}
		assertEquals(8, last);
		assertEquals(1, game.sectionGroup);
		Host.until("the start", () -> GameMode.phase == 3);

		// the race stops for each message on the way until it is dismissed
		while (GameMode.phase == 3)
		{
			Host.ride(true);
			if (GameMode.phase == 3)
			{
				int x = GameMode.laneX[0];
				Host.frames(3);
				assertEquals(x, GameMode.laneX[0]);
				Host.press(Host.SELECT, Host.SELECT);
			}
		}
		assertEquals(4, GameMode.phase);
		Host.stage(1);
		assertEquals(0, GameMode.gameType);
		assertEquals(0, GameMode.stageIndex);
		assertEquals(2, GameMode.lapCount);
	}
}
