import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest
{
	@Test
	public void helpPagesAboutPagesAndTheFinalCourseSequence()
	{
		Host.start();
		Host.toMainMenu(0, 0);
		Host.press(Host.DOWN, Host.DOWN, Host.SELECT);
		Host.toState(11);
		Host.press(Host.RIGHT, Host.RIGHT, Host.LEFT);
		assertEquals(1, MenuMode.pageIndex);
		Host.press(Host.SOFT_RIGHT);
		Host.toState(5);
		// forward past the last of the 14 pages leaves too
		Host.press(Host.DOWN, Host.DOWN, Host.SELECT);
		Host.toState(11);
		for (int i = 0; i < 14; i++)
			Host.press(Host.RIGHT);
		Host.toState(5);

		Host.press(Host.UP, Host.UP, Host.SELECT);
		Host.toState(12);
		Host.press(Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT, Host.LEFT, Host.RIGHT, Host.RIGHT);
		assertEquals(8, MenuMode.cheatStep);
		assertEquals(2, MenuMode.pageIndex);
		Host.press(Host.RIGHT, Host.RIGHT, Host.RIGHT);
		Host.toState(5);
		// PLAY now has a blank row before BACK, which stays last and in its place
		Host.press(Host.SELECT);
		Host.toState(6);
		assertEquals(ItemMenu.itemY[1] + 2 * (ItemMenu.rowHeight + 4), ItemMenu.itemY[3]);
		Host.press(Host.UP, Host.SELECT);
		Host.toState(5);

		// the sequence saved a game one course before the final: CONTINUE opens the final course
		Host.continueGame();
		assertEquals(12, GameMode.stageIndex);
		assertEquals("Player One", MenuMode.playerNames[0]);
	}
}
