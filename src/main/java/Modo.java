import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. Main enters a queued mode with onEnter and calls updateState once a
 * frame; GameCanvas.paint draws with paintScreen, then reads that frame's input through
 * handleInput.
 */
public abstract class Modo
{
	public abstract void onEnter();

	public abstract void updateState();

	public abstract void paintScreen(Graphics g);

	public abstract void handleInput();
}
