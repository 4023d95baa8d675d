import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void confirmSavesSettingsAndEndsTheMidlet() throws Exception
	{
		Host.start();
		Host.toMainMenu(0, 0);
		Host.press(Host.UP, Host.SELECT);
		Host.toState(10);
		// NO goes back
		Host.press(Host.SELECT);
		Host.toState(5);
		Host.press(Host.SOFT_RIGHT);
		Host.toState(10);
		// YES: the loop stops drawing once the MIDlet has ended, so no frames are awaited
		Host.press(Host.UP);
		Host.down(Host.SELECT);
		Host.until("the MIDlet ending", () -> Main.ms_Main == null);
		RecordStore store = RecordStore.openRecordStore("SYS", false);
		assertArrayEquals(new byte[] { 0 }, store.getRecord(1));
		store.closeRecordStore();
	}
}
