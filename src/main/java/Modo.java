import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. Main enters a queued mode with onEnter and calls updateState once a
 * frame; GameCanvas.paint reads that frame's input through handleInput, then draws with
 * paintScreen.
 */
public abstract class Modo
{
	public abstract void onEnter();

	public abstract void updateState();

	public abstract void paintScreen(Graphics g);

	public abstract void handleInput();
}
