import static org.junit.Assert.*;

import org.junit.Test;

public class FinalCourseTest
{
	@Test
	public void wonFinalShowsTheCreditsThenTheMainMenu()
	{
		Host.start();
		Host.toMainMenu(0, 0);
		// the about screen's sequence saves a game one course before the final
		Host.press(Host.UP, Host.UP, Host.SELECT);
		Host.toState(12);
		Host.press(Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT, Host.LEFT, Host.RIGHT, Host.RIGHT, Host.SOFT_RIGHT);
		Host.toState(5);
		Host.continueGame();
		assertEquals(12, GameMode.stageIndex);
		Host.toRace();

		Host.ride(true);
		assertEquals("lives " + GameMode.laneLives[0], 1, GameMode.rank);
		Host.stage(4);
		// the final is not saved as progress
		assertEquals(11, Main.readRecord("PT2")[0]);
		Host.until("the result", () -> GameMode.frameCount > 10);
		Host.press(Host.SELECT, Host.SELECT);
		Host.stage(6);
		// the credits scroll up and the game goes back to the main menu by itself
		Host.until("the credits", () -> GameMode.frameCount > 300);
		Host.toState(5);
	}
}
