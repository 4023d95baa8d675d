import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
	@Test
	public void pauseMenuRowsAndTheHostPausing() throws Exception
	{
		Host.start();
		Host.toMainMenu(0, 0);
		Host.newGame(false);
		Host.toRace();
		Host.until("the race", () -> GameMode.stage == 3 && GameMode.phase == 3);

		// the host pauses the MIDlet: the loop opens the pause menu, which stays open on resume
		MIDletBridge.getMIDletAccess().pauseApp();
		Host.until("the pause menu", () -> GameMode.subState == 1);
		assertEquals(2, GameCanvas.rightSoftKeyIcon);
		MIDletBridge.getMIDletAccess().startApp();
		Host.frames(5);
		assertTrue(GameMode.subState > 0);
		int x = GameMode.laneX[0];
		Host.frames(5);
		assertEquals(x, GameMode.laneX[0]);

		// RESUME
		Host.press(Host.SELECT);
		assertEquals(0, GameMode.subState);
		Host.frames(5);
		assertTrue(GameMode.laneX[0] > x);

		// the sound row, then RESTART
		Host.press(Host.SOFT_RIGHT, Host.DOWN, Host.DOWN, Host.RIGHT);
		assertEquals(2, GameCanvas.soundLevel);
		Host.press(Host.UP, Host.SELECT);
		assertEquals(0, GameMode.subState);
		assertEquals(2, GameMode.phase);
		assertEquals(474, GameMode.laneX[0]);

		// the last row quits to the main menu
		Host.press(Host.SOFT_RIGHT, Host.UP, Host.SELECT);
		Host.toState(5);
	}
}
