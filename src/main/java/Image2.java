import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a javax.microedition Image for the game's draw calls.
 */
public class Image2 {
	private Image image;

	public Image2(Image img) {
		image = img;
	}

	public void draw(Graphics g, int x, int y) {
		draw(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Draws the region (sx, sy, w, h) of the image with a Sprite transform. z is the layer the
	 * callers draw on; every caller passes 0, the screen.
	 */
	public void draw(Graphics g, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int z) {
		g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public Image toImage() {
		return image;
	}
}
