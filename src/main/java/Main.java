import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet entry point and the game loop thread. Static state is shared between the lifecycle
 * callbacks and the loop, so pause and mode requests are posted as flags or queued modes and
 * applied only at the top of each loop pass.
 */
public class Main extends MIDlet implements Runnable 
{
	// frame timing 
	public static int ms_iFrame = 0, ms_iFrameTicks = 0, ms_iFrameRemainder = 0;

	// timing values 
	public static long currentTime, lastTickTime, ms_lStartTime;

	// tick timing
	public static int targetFPS = 30, ms_iMillisPerTick = 1000 / targetFPS;
	/**
	 * A gap this long between ticks means the loop was starved, usually because the MIDlet was
	 * suspended, and it triggers the pause screen when autopause is enabled.
	 */
	public static final int MAX_FRAMETIME = 1500; // if the elapsed frame time is more than this value the app is treated as inactive
	public static long ms_lTickTime;

	// FPS
	public static int ms_iSecondFPS, ms_iFPS, ms_iSeconds;

	// screen instances
	public static Display display;

	// Autopause
	public static boolean ms_bAutopauseAvailable = false, ms_bPausado, ms_bRequestPause, ms_bRequestUnpause, 
			ms_bMidletStarted, ms_bUnpauseFirstFrame;
	
	// stops the main loop when set
	public static boolean quitRequested = false;
	
	public static boolean needsRedraw = false;

	// all text 
	
	public static String textTablePaths[] = { "/en.png", "/fr.png", "/it.png", "/de.png", "/es.png" };
	
	// fixed text; language specific text is loaded after these entries
	public static String textTable[] = {
		"ENGLISH", 
		"FRANÇAIS", 
		"ITALIANO",
		"DEUTSCH", 
		"ESPAÑOL", 
		" ",
		"www.northgate.example", 
		"www.bluefinch.example", 
		"Alex Carter", 
		"Ben Hollis",
		"Carlos Rivera Soto", 
		"Marta Vidal Ortega", 
		"Ramon Ferrer Gil", 
		"Northgate Games LTD",
		"Bluefinch Studios S.L", 
		"AINTREE", 
		"Sidney Black", 
		"Johnny Raven", 
		"Dwight Sapwater", 
		"Frankie England", 
		"Bucking Billy", 
		"Artful Dodger", 
		"Midnight Sprint",
		"Hellfire",
		"",
		"furlongs",
		"Grand National",
		"- Aintree Ultimate -",
		"v0.24",
		"Copyright (c) 2007"
	};
	
	/**
	 * The base index for language strings. Every textRanges entry and every lookup such as
	 * textCount + 14 is an offset from here, so adding or removing a fixed entry shifts them all.
	 */
	public static final byte textCount = (byte)textTable.length;

	// ==============================================================
	// Text ranges kept when loading each language file,
	// given as { START, END } or { INDEX }
	// ==============================================================
	public static final int textRanges[][][] = 
	{ 
		{  
			{ textCount + 0, textCount + 43,  },
			{ textCount + 58, textCount + 60,   },
			{ textCount + 78, textCount + 97,   },
			{ textCount + 112, textCount + 115  },
			{ textCount + 121  },
		}, 
		{
			{ textCount + 0, textCount + 29 },
			{ textCount + 42, textCount + 77 },
			{ textCount + 98, textCount + 108 	},
			{ textCount + 109, textCount + 111 		},
			{ textCount + 114, textCount + 120 		},
			{ textCount + 135, textCount + 143 		},
		}, 
		{
			{ textCount + 0, textCount + 29 },
			{ textCount + 42, textCount + 43 },
			{ textCount + 75, textCount + 77 },
			{ textCount + 98, textCount + 108 	},
			{ textCount + 105 							},
			{ textCount + 114 						},
			{ textCount + 122, textCount + 137 		},
		}
	};
			
	// instance 
	public static Main ms_Main; 
	
	// ===================================================================
	// Mode manager 
	// ===================================================================
	//buffer para los modos del juego
	public static Modo[] modeQueue = new Modo[4];
	/**
	 * The number of modes queued by StartMode and not yet entered. The queue holds four, and a
	 * fifth StartMode before the loop drains it throws ArrayIndexOutOfBoundsException.
	 */
	public static byte modeQueueSize = 0;
	public static boolean	modeChanged = false;
	public static Modo currentMode;
	// ====================================================================
	
	public static Object modeLock = new Object();
		
	// Buffer for loading/saving
	public static byte[] saveBuffer = new byte[38];
	
	/**
	 * Creating GameCanvas here makes GameCanvas.canvas exist before startApp hands it to the
	 * display.
	 */
	public Main()
	{
		System.gc();
		ms_Main = this;
		ms_bPausado = false;
		ms_bRequestPause = false;
		ms_iFrame = 0;
		ms_bMidletStarted = false;
		
		System.gc();
		new GameCanvas(); 
		
	}
	
	
	public void startApp()
	{
		System.gc();
		
		ms_bUnpauseFirstFrame = true;
		// startApp runs again after every resume, so one-time setup is guarded and later calls
		// only resume.
		if(ms_bMidletStarted == false)
		{
			ms_bMidletStarted = true;
			
			display = Display.getDisplay(this); 
			
			display.setCurrent(GameCanvas.canvas);
			
			System.gc();
			
			
			// The mode is queued before the loop thread starts, so the first pass of the loop
			// enters it.
			Main.StartMode(new MenuMode(0)); 
			
			new Thread(this).start(); 
		}
		else
		{
			Main.resumeGame();
		}
	}

	// pauseApp
	public void pauseApp()
	{
		ms_bRequestPause = true;
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public final void exitApp()
	{
		try
		{
			GameCanvas.stopSounds();
			this.destroyApp(true);
			this.notifyDestroyed();
			ms_Main = null;
		}
		catch (Exception e)
		{
		}
	}

	
	public static void setFPS( int newFPS )
	{
		targetFPS = newFPS;
		// Integer division, so 30 FPS gives 33 ms per tick. A value of 0 throws
		// ArithmeticException, and a value above 1000 gives 0 ms per tick, which makes the tick
		// division in run() throw.
		ms_iMillisPerTick = 1000/targetFPS; 
	}
	
	/**
	 * Runs on the loop thread and enters every queued mode in order. The last one stays current,
	 * and modeChanged reports that a switch happened.
	 */
	public static void InitModoSincrono()
	{
		synchronized (modeLock) 
		{
			if(modeQueueSize > 0)
			{
				for(int n = 0; n < modeQueueSize; n++)
				{
					currentMode = null;
					currentMode = modeQueue[n];
					currentMode.onEnter();
				}
				modeQueueSize = 0;
				modeChanged=true;
			}
		}
	}
	
	public static void StartMode( Modo mode )
	{
		synchronized (modeLock) 
		{
			modeChanged=false;
			modeQueue[modeQueueSize] =  mode;
			modeQueueSize++;
		}
	}
	
	// Main loop: runs until quitRequested is set.
	public void run() 
	{		
		// begin the loop 
		ms_iFrameTicks = 1;

		// set the start and last tick times 
		ms_lStartTime = lastTickTime = System.currentTimeMillis( );	

		try
		{
			while ( !quitRequested ) 
			{
				// Pause requests from lifecycle callbacks take effect here, on the loop thread, so
				// they never interrupt a frame.
				if(ms_bRequestPause == true)
					{
						ms_bPausado = true;
						ms_bRequestPause = false;
						showPauseScreen();
					}
					if(ms_bRequestUnpause == true)
					{
						ms_bPausado = false;
						ms_bRequestUnpause = false;
					}

				// Mode switches happen between frames, so updateState and rendering never see a
				// half-entered mode.
				InitModoSincrono();
					if ( ms_bPausado == false )
					{	
						if(currentMode != null)
						{
							try
							{
									// An exception from one frame's update is swallowed so a
									// single bad frame does not end the loop.
									currentMode.updateState();
							}
							catch ( Exception e)
							{
							}
						}
						
							++ms_iFrame;
	             ( GameCanvas.canvas ).repaint();
	             ( GameCanvas.canvas ).serviceRepaints();				
					}

		 		// get the current time and elapsed millis
		 		currentTime = System.currentTimeMillis( );
				// if we have not ticked since MAX_FRAMETIME
				// then the application is inactive / paused externally
				if ( currentTime - lastTickTime > MAX_FRAMETIME &&  ms_bAutopauseAvailable == true) 
				{ 
					// The value set here is discarded, because the tick count is recomputed just
					// below.
					ms_iFrameTicks = 1; 
					showPauseScreen();
				}

				// calculate the new number of ticks that have elapsed
			  	ms_iFrameTicks = (int)( (currentTime - lastTickTime)/ms_iMillisPerTick );

				// have we not reached the next tick target?
			  	if ( ms_iFrameTicks <= 0 ) 
				{
					// wait until the next tick is reached
					ms_iFrameTicks = 1;
					 // Busy-waits, yielding, until a whole tick has passed, so frames never run
					 // faster than targetFPS.
					 while ( (ms_lTickTime = System.currentTimeMillis() - lastTickTime ) < ms_iMillisPerTick ) 
					Thread.yield( );
			   }

				try 
				{
					// Always sleeps a little so other threads, such as input and repaint, get CPU
					// time.
					Thread.sleep(5);
			  	} 
				catch (InterruptedException e) {; }

				// add the elapsed number of ticks to the last tick time
				lastTickTime += ( ms_iFrameTicks * ms_iMillisPerTick );				
			}
		}
		catch ( Exception e )
		{
		}
		
		// Reached when quitRequested is set or an uncaught exception ends the loop.
		ms_Main = null;
	}
			
	/**
	 * Builds and shows the in-game pause menu. It is guarded by GameMode.subState, so repeated calls from
	 * pauseApp and the autopause check build it once.
	 */
	public static void showPauseScreen() 
	{
		GameCanvas.stopSounds();
		if (currentMode != null && currentMode instanceof GameMode && GameMode.subState == 0) 
		{
			// Three fixed rows plus the last row gives 4, or 5 with the vibration row. The last
			// row always takes pauseMenuRows[4].
			MenuMode.itemCount = 3;
			++MenuMode.itemCount;
			if (GameCanvas.vibrationAvailable)
				++MenuMode.itemCount; // add the vibration row
			
			// assemble the pause menu
			byte[][] menuItems = new byte[MenuMode.itemCount][];
			menuItems[0] = GameMode.pauseMenuRows[0];
			menuItems[1] = GameMode.pauseMenuRows[1];
			menuItems[2] = GameMode.pauseMenuRows[2];
			if (GameCanvas.vibrationAvailable)
				menuItems[MenuMode.itemCount - 2] = GameMode.pauseMenuRows[3];
			menuItems[MenuMode.itemCount - 1] = GameMode.pauseMenuRows[4];
							
			ItemMenu.init(menuItems, Main.textTable[Main.textCount + 14], (short) 88, (short) 132, 0);

			// select appropriate items
			ItemMenu.setSelectedIndex(2, GameCanvas.soundOn ? 3 - GameCanvas.soundLevel : 3);
			if (GameCanvas.vibrationAvailable)
				ItemMenu.setSelectedIndex(MenuMode.itemCount - 2, GameCanvas.vibrationOn ? 0 : 1); // vibrate
			
			GameCanvas.leftSoftKeyIcon = 1;
			GameCanvas.rightSoftKeyIcon = 2;
			GameMode.subState = 1;
		}
	}
	
	public static void resumeGame() 
	{
		ms_bRequestUnpause = true;
			
		if (currentMode != null && currentMode instanceof GameMode) 
		{
			// In game state 3 the game stays paused after resume. In every other state the pause
			// is cleared.
			if (GameMode.stage != 3) 
			{
				GameMode.subState = 0;
				if (GameMode.stage == 1 || GameMode.stage == 2)
					GameCanvas.playSound(1, 99);
			}
			else
				GameMode.subState = 1;
		}
		if (currentMode != null && currentMode instanceof MenuMode) 

			GameCanvas.playSound(0, 99);				
	}
	
	
	/**
	 * Builds a 175-entry table. The fixed textTable entries are copied first, then every string in
	 * the file is decoded but kept only when its index falls in the chosen language's ranges.
	 * Other slots stay null. Returns null if the resource cannot be read.
	 */
	public static String[] Load1DStringArray(String path, int language)
	{
		boolean ok = true;
		DataInputStream stream = null;
		// The resource must fit in 6300 bytes. A larger file makes read() ask for 0 bytes forever
		// once the buffer fills.
		byte[] data = new byte[6300];
		try
		{
			stream = new DataInputStream(ms_Main.getClass().getResourceAsStream(path));
			int readSoFar = 0, result = 0;
			while ( (result = stream.read(data, readSoFar, data.length - readSoFar)) >= 0)
				readSoFar += result;
			stream.close();
			
		}
		catch (Exception e)
		{
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (Exception e2)
			{
			}
			ok = false;
		}
		
		if (ok == true)
		{
			int n = 0, dataPos = 0, length = 0;
			char currentChar = ' ';
			
			String[] array = null;
			try
			{
				array = new String[175];	
				// First copy the first part of the text table 
				for( n = 0; n < textCount; n++ )
					array[n] = Main.textTable[n];
				// The language specific text
				for( n = textCount; n < 175; ++n )
				{
					// big-endian string length
					length = ((data[dataPos] & 0xff) << 8) + (data[dataPos + 1] & 0xff);
					dataPos += 2;
					StringBuffer sb = new StringBuffer(length);
					for (int j = 0; j < length; ++j)
					{
						// Each byte is one character from 0 to 255, so the file must be
						// single-byte encoded.
						currentChar = (char) (data[dataPos] >= 0 ? data[dataPos] : 256 + data[dataPos]);
						sb.append(currentChar);
						++dataPos;
					}
					
					// keep the string only if it lies in one of this language's ranges
					for ( currentChar = 0; currentChar < Main.textRanges[language].length; ++currentChar )
					{
						if ( Main.textRanges[language][currentChar].length == 1 )
						{
							if ( Main.textRanges[language][currentChar][0] == n )
							{ 
								array[n] = new String( sb );
								break;
							}
						}
						else if ( ( Main.textRanges[language][currentChar][0] <= n ) && ( Main.textRanges[language][currentChar][1] >= n ) )
						{ 
							array[n] = new String( sb );
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		
			System.gc();
			return array;
		}
		else
		{
			System.gc();
			return null;
		}
	}
	
	private static RecordStore recordStore = null;
	
	/**
	 * Deletes the named store, creating it first if needed so the delete does not fail; it is
	 * closed first, since an open store can't be deleted. Returns false only on a non-RMS
	 * exception.
	 */
	public static boolean resetRecordStore(String name)
	{
		recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(name, true );

			if (recordStore != null)
			{
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(name);

				recordStore = null;
			}
			return (true);
		}
		catch (RecordStoreException e2)
		{
		}
		catch (Exception e)
		{
			return (false);
		}
		return (true);
	}

	/**
	 * Returns the last record of the store, or null when the store is missing, empty or
	 * unreadable. In those cases the store is wiped.
	 */
	public static byte[] readRecord(String fileName)
	{
		byte[] ret = null;
		recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(fileName, false);
			int    iNumRecs = recordStore.getNumRecords();

			if (iNumRecs == 0)
			{
				recordStore.closeRecordStore();
				resetRecordStore(fileName);
				return (null);
			}

			for (int i = 0; i < iNumRecs; ++i)
				ret = recordStore.getRecord(i + 1);

			recordStore.closeRecordStore();
		}
		catch (Exception e3)
		{
			resetRecordStore(fileName);
		}
		return (ret);
	}
	
	/**
	 * Replaces the store's contents with the first dataSize bytes of saveBuffer as a single
	 * record. If space is short the store is left empty.
	 */
	public static void writeRecordStore(String fileName, int dataSize)
	{
		if (resetRecordStore(fileName))
		{
			recordStore = null;
			try
			{
				recordStore = RecordStore.openRecordStore(fileName, true);
				if (dataSize <= recordStore.getSizeAvailable())
					recordStore.addRecord(saveBuffer, 0, dataSize);
				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
				resetRecordStore(fileName);
			}
		}
	}
	
	/**
	 * fileID 0 reads "PT2": three bytes, then two length-prefixed names. fileID 2 reads "SYS" and
	 * sets vibration from byte 0, and a missing store still counts as loaded.
	 */
	public static boolean loadSettings(int fileID) 
	{
		if (fileID == 0) 
		{
			byte[] data = readRecord("PT2");
			if (data != null)
			{
				int pos = 0;
				MenuMode.savedStageIndex = data[pos++];
				MenuMode.slotChoices[1] = data[pos++];
				MenuMode.slotChoices[0] = data[pos++];
				int length = data[pos++]; // 1
				MenuMode.playerNames[0] = new String(data, pos, length);
				pos += length;
				length = data[pos++]; // 2
				MenuMode.playerNames[1] = new String(data, pos, length);
				return true;
			}
			else
				return false;
		}
		else if (fileID == 2) 
		{
			byte[] data = readRecord("SYS");
			if (data != null) 
			{
				GameCanvas.vibrationOn = false;
				if (data[0] == 1)
					GameCanvas.vibrationOn = true;
			}
			return true;
		}
		return false;
	}
	

	
	public static void saveSettings(int fileID) 
	{
		int pos = 0;
		
		if (fileID == 0) 
		{
			// The layout must match loadSettings. The 38-byte buffer holds 3 header bytes plus 2
			// length bytes, which leaves 33 bytes for the two names together.
			saveBuffer[pos++] = GameMode.stageIndex;
			saveBuffer[pos++] = MenuMode.slotChoices[1];
			saveBuffer[pos++] = MenuMode.slotChoices[0];
			// Characters and lengths are stored as single bytes, so characters above 255 and names
			// longer than 127 do not survive a round trip.
			saveBuffer[pos++] = (byte)MenuMode.playerNames[0].length();
			for (int i = 0; i < MenuMode.playerNames[0].length(); ++i) 
				saveBuffer[pos++] = (byte)MenuMode.playerNames[0].charAt(i);		
			saveBuffer[pos++] = (byte)MenuMode.playerNames[1].length();
			for (int i = 0; i < MenuMode.playerNames[1].length(); ++i) 
				saveBuffer[pos++] = (byte)MenuMode.playerNames[1].charAt(i);
			
			writeRecordStore("PT2", pos);
		}
		
		if (fileID == 2) 
		{		
			saveBuffer[pos++] = (byte)(GameCanvas.vibrationOn ? 1 : 0);
			writeRecordStore("SYS", pos);
		}
	}
	
	public static boolean isActionPressed(int input, boolean once)
	{
		boolean result = false; // initialize
		
		switch (input) {
			case 10: result = GameCanvas.isKeyPressed(Canvas.KEY_NUM3, once); break;
			case 9	: result = GameCanvas.isKeyPressed(Canvas.KEY_NUM1, once); break;
			case 0	: result = GameCanvas.isHeld(Canvas.UP, once); break;
			case 1	:  result = GameCanvas.isHeld(Canvas.DOWN, once); break;
			case 2 	:  result = GameCanvas.isHeld(Canvas.LEFT, once); break;
			case 3  :  result = GameCanvas.isHeld(Canvas.RIGHT, once); break;
			case 4  :  result = GameCanvas.wasPressed(0, true)
								|| GameCanvas.isHeld(Canvas.FIRE, once); break;
			case 5	:  result = GameCanvas.wasPressed(1, true); break;
			case 6	:  result = GameCanvas.isHeld(Canvas.FIRE, once); break;
			case 7  :  result = GameCanvas.isKeyPressed(Canvas.KEY_NUM7, once); break;
			case 8  :  result = GameCanvas.isKeyPressed(Canvas.KEY_NUM9, once); break;
	    }
		
		return result;
	}
	
}
