import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void savedProgressAndNamesResumeAtTheNextCourse() throws Exception
	{
		Host.start();
		Host.toMainMenu(0, 0);
		// a record as a finished course 4 leaves it: course, horse, jockey, then the two names
		byte[] record = { 3, 2, 1, 3, 'A', 'n', 'n', 5, 'B', 'l', 'a', 'z', 'e' };
		RecordStore store = RecordStore.openRecordStore("PT2", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();

		Host.continueGame();
		assertEquals(4, GameMode.stageIndex);
		assertEquals("Ann", MenuMode.playerNames[0]);
		assertEquals("Blaze", MenuMode.playerNames[1]);
		assertEquals(1, MenuMode.slotChoices[0]);
		assertEquals(2, MenuMode.slotChoices[1]);
	}
}
