/*
 * Base for the game's screens: subclasses load and release their resources and override the empty
 * paint, key and pointer hooks. The canvas given to the constructor supplies width and height,
 * which read 0 when it is absent.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen {

	private MusicPlayer canvas;

	public Screen() {
	}

	public Screen(MusicPlayer canvas) {
		this.canvas = canvas;
	}

	public abstract void loadResources();

	public void paint(Graphics g) {
	}

	public void handleKey(int keyCode) {
	}

	public void handlePointer(int x) {
	}

	public abstract void releaseResources();

	protected static final MusicPlayer getInstance() {
		return MusicPlayer.instance;
	}

	public final int getWidth() {
		if (canvas != null) return canvas.getWidth();
		return 0;
	}

	public final int getHeight() {
		if (canvas != null) return canvas.getHeight();
		return 0;
	}
}
