import static org.junit.Assert.*;

import org.junit.Test;

public class CourseMapTest
{
	@Test
	public void mapStatisticsTheirMenuAndIntoTheRace()
	{
		Host.start();
		Host.toMainMenu(0, 0);
		Host.newGame(false);
		Host.stage(1);
		assertEquals(1, GameCanvas.leftSoftKeyIcon);
		assertEquals(4, GameCanvas.rightSoftKeyIcon);

		// the map's menu starts on NO, which resumes
		Host.press(Host.SOFT_RIGHT);
		assertEquals(1, GameMode.subState);
		assertEquals(Main.textTable[Main.textCount + 103], ItemMenu.title);
		Host.press(Host.SELECT);
		assertEquals(0, GameMode.subState);

		// the first confirm shows the whole description, the next one the statistics
		Host.press(Host.SELECT);
		assertEquals(1, GameMode.stage);
		Host.press(Host.SELECT);
		Host.stage(2);
		assertEquals(5, GameMode.hazardCount);
		assertEquals(6, GameMode.courseLength);

		// the statistics' menu: back resumes, YES quits to the main menu
		Host.until("the statistics", () -> GameMode.frameCount > 5);
		Host.press(Host.SOFT_RIGHT, Host.SOFT_RIGHT);
		assertEquals(0, GameMode.subState);
		Host.press(Host.SOFT_RIGHT, Host.UP, Host.SELECT);
		Host.toState(5);

		// CONTINUE comes back to the same course, and confirm on the statistics starts the race
		Host.continueGame();
		assertEquals(0, GameMode.stageIndex);
		Host.toRace();
		assertEquals(2, GameMode.phase);
		assertEquals(8, GameMode.laneCount);
	}
}
