import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's only screen on the display. paint draws the mode and the soft-key icons once a
 * frame, or a loading bar while Renderer.updateImageCache loads sheets; key events are kept here
 * until the current mode reads them in handleInput, which paint calls after drawing. Sound and
 * vibration are played from here too. All state is static, like the rest of the game.
 */
public class GameCanvas extends Canvas
{
	public static GameCanvas canvas;
	public static Random random = new Random();

	// Soft-key icons: left 0, 1 or 3, right 0, 2 or 4; a non-zero value v draws sprite 15 + v
	public static int leftSoftKeyIcon, rightSoftKeyIcon;

	// Sound, levels 1 to 3
	public static boolean soundOn = true;
	public static int soundLevel = 3;
	// menu music, map and statistics music, won, lost, hit
	public static final String[] soundPaths = { "/menu.mid", "/map.mid", "/won.mid", "/lost.mid", "/hit.mid" };
	private static Player player;

	// Vibration: whether the device can vibrate, and whether the player turned it on
	public static boolean vibrationAvailable, vibrationOn;

	/**
	 * One bit per key: digits 1 to 9 at their value, '#' at 10, game actions at 11 + action and
	 * the left and right soft keys at 24 and 25. keysPressed keeps every key pressed since the
	 * last frame, so a press shorter than a frame is still seen once.
	 */
	private static int keysDown, keysPressed;

	/**
	 * Must run before startApp hands the canvas to the display; loadAssets reads the resources
	 * through GameCanvas.canvas.
	 */
	public GameCanvas()
	{
		canvas = this;
		setFullScreenMode(true);
		Renderer.loadAssets();
	}

	public void paint(Graphics g)
	{
		if (Renderer.repaintRequested)
		{
			// updateImageCache is loading sheets: a plain progress bar
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(0xffffff);
			g.drawRect(37, 106, 101, 7);
			if (Renderer.progressTotal > 0)
				g.fillRect(39, 108, 98 * (Renderer.progressIndex + 1) / Renderer.progressTotal, 4);
			return;
		}
		if (Main.currentMode == null)
			return;

		Renderer.setGraphics(g);
		Main.currentMode.paintScreen(g);

		if (leftSoftKeyIcon != 0)
			Renderer.drawSprite(15 + leftSoftKeyIcon, 0, 220 - Renderer.spriteDefs[15 + leftSoftKeyIcon][4], 0);
		if (rightSoftKeyIcon != 0)
			Renderer.drawSprite(15 + rightSoftKeyIcon, 176 - Renderer.spriteDefs[15 + rightSoftKeyIcon][3], 220 - Renderer.spriteDefs[15 + rightSoftKeyIcon][4], 0);

		// Input is taken once a frame, here, after the frame is drawn
		Main.currentMode.handleInput();
		keysPressed = 0;
	}

	private int keyBits(int keyCode)
	{
		// left and right soft keys
		if (keyCode == -6 || keyCode == -7)
			return 1 << (24 - 6 - keyCode);

		int bits = 0;
		if (keyCode >= '1' && keyCode <= '9')
			bits = 1 << (keyCode - '0');
		else if (keyCode == KEY_POUND)
			bits = 1 << 10;
		try
		{
			int action = getGameAction(keyCode);
			if (action != 0)
				bits |= 1 << (11 + action);
		}
		catch (Exception e)
		{
		}
		return bits;
	}

	protected void keyPressed(int keyCode)
	{
		int bits = keyBits(keyCode);
		keysDown |= bits;
		keysPressed |= bits;
	}

	protected void keyReleased(int keyCode)
	{
		keysDown &= ~keyBits(keyCode);
	}

	/**
	 * once: whether the key was pressed since the last frame; otherwise whether it is down now.
	 */
	private static boolean isSet(int bit, boolean once)
	{
		return (((once ? 0 : keysDown) | keysPressed) & (1 << bit)) != 0;
	}

	// Canvas.KEY_NUM1 to KEY_NUM9 or KEY_POUND
	public static boolean isKeyPressed(int keyCode, boolean once)
	{
		return isSet(keyCode == KEY_POUND ? 10 : keyCode - '0', once);
	}

	// Canvas.UP, DOWN, LEFT, RIGHT or FIRE
	public static boolean isHeld(int gameAction, boolean once)
	{
		return isSet(11 + gameAction, once);
	}

	// soft key 0 left, 1 right
	public static boolean wasPressed(int softKey, boolean once)
	{
		return isSet(24 + softKey, once);
	}

	public static void resetInput()
	{
		keysDown = 0;
		keysPressed = 0;
	}

	/**
	 * Plays sound id (0 menu music, 1 map music, 2 won, 3 lost, 4 hit) loops times at the volume
	 * of soundLevel; nothing while sound is off. A sound still playing is stopped first.
	 */
	public static void playSound(int id, int loops)
	{
		if (!soundOn)
			return;
		stopSounds();
		try
		{
			player = Manager.createPlayer(canvas.getClass().getResourceAsStream(soundPaths[id]), "audio/midi");
			player.realize();
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null)
				volume.setLevel(soundLevel * 33);
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception e)
		{
		}
	}

	public static void stopSounds()
	{
		if (player != null)
		{
			try
			{
				player.close();
			}
			catch (Exception e)
			{
			}
			player = null;
		}
	}

	public static void vibrate()
	{
		if (vibrationOn)
			Main.display.vibrate(200);
	}
}
