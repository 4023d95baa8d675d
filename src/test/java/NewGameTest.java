import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void confirmNamesStoryTutorialOrMap()
	{
		Host.start();
		Host.toMainMenu(0, 0);
		// no save yet: PLAY opens the name screen; the story ends on the map of the first course.
		// No frame on the way throws: the host prints what paint throws
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try
		{
			Host.newGame(false);
		}
		finally
		{
			System.setErr(err);
		}
		assertFalse(printed.toString(), printed.toString().contains("GameCanvas.paint"));
		Host.stage(1);
		assertEquals(0, GameMode.gameType);
		assertEquals(0, GameMode.stageIndex);

		// back to the main menu from the map's menu
		Host.press(Host.SOFT_RIGHT, Host.UP, Host.SELECT);
		Host.toState(5);
		// a save exists now: PLAY offers NEW GAME, which asks first
		Host.press(Host.SELECT);
		Host.toState(6);
		Host.press(Host.SELECT);
		Host.toState(7);
		Host.press(Host.SELECT);
		Host.toState(14);

		// the second jockey, then the fourth horse with its name edited: H becomes G
		Host.press(Host.RIGHT, Host.DOWN, Host.LEFT, Host.POUND);
		assertTrue(MenuMode.editingName);
		// back only ends the edit
		Host.press(Host.SOFT_RIGHT, Host.POUND);
		assertTrue(MenuMode.editingName);
		Host.press(Host.UP, Host.SELECT);
		assertFalse(MenuMode.editingName);
		assertEquals("Gellfire", MenuMode.playerNames[1]);
		Host.press(Host.SELECT);
		Host.toState(15);
		assertEquals("Johnny Raven", MenuMode.playerNames[0]);
		assertEquals(1, MenuMode.slotChoices[0]);
		assertEquals(3, MenuMode.slotChoices[1]);

		// through the story pages to the question, answered YES: the tutorial race
		for (int i = 0; i < 40 && MenuMode.pageIndex < 3; i++)
			Host.press(Host.SELECT);
		assertEquals(3, MenuMode.pageIndex);
		Host.until("the question", () -> MenuMode.tick - 40 > Main.textTable[Main.textCount + 121].length());
		Host.press(Host.UP, Host.SELECT);
		Host.stage(3);
		assertEquals(2, GameMode.gameType);
		assertEquals(1, GameMode.laneCount);
	}
}
