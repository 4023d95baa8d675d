/*
 * Takes a fresh start through both logos, the language picker (the second row, French), the sound
 * picker (the second row, level 2) and the splash to the main menu, then checks the French menu
 * text and that the main menu shows soft-key icons 1 and 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FirstRunTest
{
	@Test
	public void logosLanguageSoundSplashMenu()
	{
		Host.start();
		assertEquals(0, Host.menuState());
		Host.until("the second logo", () -> MenuMode.introImageIndex == 1);
		Host.toState(1);
		assertEquals("ENGLISH", Main.textTable[ItemMenu.items[0][0]]);
		Host.press(Host.DOWN, Host.SELECT);
		Host.toState(2);
		// the French table is loaded for the sound picker
		assertEquals("SON", ItemMenu.title);
		Host.press(Host.DOWN, Host.SELECT);
		assertTrue(GameCanvas.soundOn);
		assertEquals(2, GameCanvas.soundLevel);
		Host.toState(3);
		Host.toState(5);
		assertEquals("JOUER", Main.textTable[ItemMenu.items[0][0]]);
		assertEquals(1, GameCanvas.leftSoftKeyIcon);
		assertEquals(2, GameCanvas.rightSoftKeyIcon);
	}
}
