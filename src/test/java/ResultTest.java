import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ResultTest
{
	// the result after a loss goes on to its menu by itself
	static void retryMenu()
	{
		Host.stage(5);
		Host.until("the retry menu", () -> GameMode.frameCount > 99999999);
		assertEquals(Main.textTable[Main.textCount + 16], ItemMenu.title);
	}

	@Test
	public void placedWellGoesOnLostRetriesOrQuits() throws Exception
	{
		Host.start();
		Host.toMainMenu(0, 0);
		Host.newGame(false);
		Host.toRace();
		Host.ride(true);
		assertTrue("rank " + GameMode.rank + ", lives " + GameMode.laneLives[0], GameMode.rank < 3);
		Host.stage(4);
		// the progress is saved: course, horse, jockey, then the names with their lengths
		assertArrayEquals(new byte[] { 0, 0, 0, 12, 'S', 'i', 'd', 'n', 'e', 'y', ' ', 'B', 'l', 'a', 'c', 'k',
				13, 'B', 'u', 'c', 'k', 'i', 'n', 'g', ' ', 'B', 'i', 'l', 'l', 'y' }, Main.readRecord("PT2"));
		// it replaced the save made on the way to the story
		RecordStore store = RecordStore.openRecordStore("PT2", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		Host.until("the result", () -> GameMode.frameCount > 10);
		// the first confirm ends the animation, the next one goes on
		Host.press(Host.SELECT);
		assertEquals(4, GameMode.stage);
		Host.press(Host.SELECT);
		Host.stage(1);
		assertEquals(1, GameMode.stageIndex);

		// the next course ridden without jumping: out of lives
		Host.toRace();
		Host.ride(false);
		assertEquals(5, GameMode.phase);
		retryMenu();
		// YES races again
		Host.press(Host.SELECT);
		Host.stage(3);
		assertEquals(3, GameMode.laneLives[0]);
		assertEquals(1, GameMode.stageIndex);
		Host.ride(false);
		// NO goes back to the main menu
		retryMenu();
		Host.press(Host.DOWN, Host.SELECT);
		Host.toState(5);
	}
}
