import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet as the host does, in MicroEmulator's headless launcher, and drives it through
 * the host's key events. Waits count the game's own frames (Main.ms_iFrame); the tick is shortened
 * so that a race runs in seconds.
 */
public class Host
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, POUND = '#';
	// the longest wait for one condition, in game frames, and as a last resort in milliseconds
	static final int MAX_FRAMES = 20000, MAX_MILLIS = 240000;

	static void start()
	{
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		Thread clock = new Thread()
		{
			public void run()
			{
				while (true)
				{
					// every screen sets its own rate; keep the tick at 2 ms
					if (Main.ms_iMillisPerTick > 2)
						Main.ms_iMillisPerTick = 2;
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		};
		clock.setDaemon(true);
		clock.start();
		until("the first mode", () -> Main.currentMode != null);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void until(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + MAX_MILLIS;
		int frame = Main.ms_iFrame;
		while (!condition.getAsBoolean())
		{
			if (Main.ms_iFrame - frame > MAX_FRAMES || System.currentTimeMillis() > end)
				throw new AssertionError("gave up waiting for " + what + " in " + Main.currentMode + ", menu state " + MenuMode.currentState
						+ ", game stage " + GameMode.stage + ", frame " + GameMode.frameCount + ", fade " + GameMode.fadeTimer);
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	static void frames(int count)
	{
		int target = Main.ms_iFrame + count;
		until(count + " frames", () -> Main.ms_iFrame >= target);
	}

	static void down(int keyCode)
	{
		display().keyPressed(keyCode);
	}

	static void up(int keyCode)
	{
		display().keyReleased(keyCode);
	}

	// a press that the next frames' handleInput sees once
	static void press(int... keyCodes)
	{
		for (int keyCode : keyCodes)
		{
			down(keyCode);
			frames(3);
			up(keyCode);
			frames(1);
		}
	}

	static int menuState()
	{
		return MenuMode.currentState;
	}

	static void toState(int state)
	{
		until("menu state " + state, () -> Main.currentMode instanceof MenuMode && MenuMode.currentState == state && MenuMode.fadeTimer == 0 && MenuMode.exitTimer == 0);
	}

	/** From the start: the language and sound pickers, the splash, then the main menu. */
	static void toMainMenu(int languageRow, int soundRow)
	{
		toState(1);
		for (int i = 0; i < languageRow; i++)
			press(DOWN);
		press(SELECT);
		toState(2);
		for (int i = 0; i < soundRow; i++)
			press(DOWN);
		press(SELECT);
		toState(5);
	}

	/** Main menu, PLAY with no save: the name screen, the story, then the tutorial or the map. */
	static void newGame(boolean tutorial)
	{
		press(SELECT);
		toState(14);
		press(SELECT, SELECT);
		toState(15);
		for (int i = 0; i < 40 && !(MenuMode.pageIndex == 3 && MenuMode.tick - 40 > Main.textTable[Main.textCount + 121].length()); i++)
			press(SELECT);
		// the question's menu starts on NO
		if (tutorial)
			press(UP);
		press(SELECT);
		until("the game", () -> Main.currentMode instanceof GameMode && GameMode.painted);
	}

	/** Main menu, PLAY with a save, then CONTINUE: the map of the course after the saved one. */
	static void continueGame()
	{
		press(SELECT);
		toState(6);
		press(DOWN, SELECT);
		stage(1);
	}

	/** From the course map through the statistics into the race. */
	static void toRace()
	{
		stage(1);
		press(SELECT, SELECT);
		stage(2);
		press(SELECT);
		stage(3);
	}

	static void stage(int stage)
	{
		until("game stage " + stage, () -> Main.currentMode instanceof GameMode && GameMode.stage == stage && GameMode.flashTimer == 0 && GameMode.fadeTimer == 0);
	}

	/**
	 * Rides the player's horse until the race ends: steers into the half of the track that the
	 * next one-sided obstacle asks for, and when jump is set, charges and releases a jump before
	 * each obstacle in the player's half. Stops too while a tutorial message holds the race.
	 */
	static void ride(boolean jump)
	{
		boolean[] held = new boolean[3];
		int[] keys = { UP, DOWN, SELECT };
		while (GameMode.stage == 3 && GameMode.phase < 4 && Main.currentMode instanceof GameMode
				&& !(GameMode.phase == 3 && ((GameMode) Main.currentMode).textProgress > 0))
		{
			int course = GameMode.stageIndex, x = GameMode.laneX[0], y = GameMode.laneY[0];
			int half = -1, fence = Integer.MAX_VALUE;
			for (int i = GameMode.eventIndex; i < GameMode.stageEvents[course].length; i++)
			{
				byte[] event = GameMode.stageEvents[course][i];
				for (int slot = 0; slot < 2; slot++)
				{
					int type = event[slot], at = GameMode.eventX[course][i] + 300 * slot;
					if (type == 0 || at < x - 100)
						continue;
					if (half < 0 && event[2] != 1 && at - x < 8000)
						half = event[2];
					boolean mine = event[2] == 1 || (event[2] == 0) == (y < 2840);
					// a jump clears fences, and water and soft ground do not slow a jumping horse
					if (mine && fence == Integer.MAX_VALUE)
						fence = at - x;
				}
			}
			int speed = Math.max(GameMode.laneSpeed[0], 60);
			boolean[] want = { half == 0 && y > 2600, half == 2 && y < 3080,
					jump && GameMode.laneState[0] == 1 && fence < 19 * speed && fence > 6 * speed };
			for (int k = 0; k < 3; k++)
			{
				if (want[k] != held[k])
				{
					if (want[k])
						down(keys[k]);
					else
						up(keys[k]);
					held[k] = want[k];
				}
			}
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
			}
		}
		for (int k = 0; k < 3; k++)
			if (held[k])
				up(keys[k]);
	}
}
