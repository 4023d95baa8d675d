/*
 * Opens OPTIONS from the main menu. Stepping the sound row right lowers the level one step at a
 * time, and a few steps past level 2 turn sound off. Picking the fourth language row then reloads
 * the text table in German.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void soundLevelAndLanguage()
	{
		Host.start();
		Host.toMainMenu(0, 0);
		Host.press(Host.DOWN, Host.SELECT);
		Host.toState(8);
		assertEquals("SOUND HIGH", Main.textTable[ItemMenu.items[0][ItemMenu.selectedIndex[0]]]);

		// a new level takes effect at once, and the music restarts at it
		Host.press(Host.RIGHT);
		assertEquals(2, GameCanvas.soundLevel);
		assertTrue(GameCanvas.soundOn);
		Host.until("the music restarting", () -> MenuMode.musicDelay == 0);
		Host.press(Host.RIGHT, Host.RIGHT);
		assertFalse(GameCanvas.soundOn);

		// the language row: German
		Host.press(Host.DOWN, Host.SELECT);
		Host.toState(9);
		Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.SELECT);
		Host.toState(8);
		assertEquals(3, MenuMode.languageIndex);
		// The sound row now reads off in German, so its text follows both the setting and the
		// table just loaded.
		assertEquals("TON AUS", Main.textTable[ItemMenu.items[0][ItemMenu.selectedIndex[0]]]);
		assertEquals("OPTIONEN", Main.textTable[Main.textCount + 3]);
	}
}
