import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static screen helpers: size, font metrics, boxes, text, touch regions, key mapping, image
 * loading, actor look-ups and direction maths.
 */
public class Screen2 {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int lineH = font.getHeight();
	public static int lineHeight = lineH;
	/** Cell width of the character grid that dialogs and lists are laid out on. */
	public static int charW = font.charWidth('M');
	public static int tileW = 16;
	public static int tileH = 16;
	/** Page of an option list; hit codes of unselected options are 23000 + i + listPage * count. */
	public static int listPage = 0;
	/** The interface images, group 6 "rect": [9] digits, [13] coin, [14] cursor, [24] big digits, [31]/[32] cutscenes. */
	public static Image2[] images = new Image2[33];
	/** The track the menus and the world play. */
	public static String musicPath;
	public static boolean soundOn = true;

	// Touch regions registered for the frame being drawn: code, x, y, w, h.
	private static int[][] regions = new int[96][];
	private static int regionCount = 0;
	private static int clipX, clipY, clipW, clipH;

	public static int width() {
		return GameUtil.screenWidth;
	}

	public static int height() {
		return GameUtil.screenHeight;
	}

	public static int getWidth() {
		return width();
	}

	public static int getHeight() {
		return height();
	}

	public static void drawBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, width(), height());
	}

	public static void fillBox(Graphics g, int x, int y, int w, int h, int mode, int color, int style) {
		drawBox(g, x, y, w, h, mode, color, style);
	}

	/**
	 * A panel with corners rounded by style pixels, filled with color; -1 leaves it unfilled and
	 * other negative colours fill it black. Any mode but 0 adds an outline, yellow for the
	 * selection modes 2 and 64, else black.
	 */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int mode, int color, int style) {
		if (color != -1) {
			g.setColor(color < 0 ? 0 : color);
			g.fillRoundRect(x, y, w, h, style, style);
		}
		if (mode != 0) {
			g.setColor(mode == 2 || mode == 64 ? 0xffff00 : 0);
			g.drawRoundRect(x, y, w, h, style, style);
		}
	}

	/**
	 * A pulsing outline: the box grows by pulse pixels on each side.
	 */
	public static void drawStyled(int mode, Graphics g, int x, int y, int w, int h, int color, int pulse) {
		drawBox(g, x - pulse, y - pulse, w + pulse * 2, h + pulse * 2, mode, color, 8);
	}

	public static void drawText(Graphics g, String s, int color, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Marks the soft keys: bit 1 the confirm key (bottom left, green), bit 2 the back key (bottom
	 * right, red).
	 */
	public static void drawSoftKeys(Graphics g, int keys) {
		if ((keys & 1) != 0) {
			g.setColor(0x00c000);
			g.fillTriangle(4, height() - 4, 16, height() - 4, 4, height() - 16);
		}
		if ((keys & 2) != 0) {
			g.setColor(0xe00000);
			g.fillTriangle(width() - 4, height() - 4, width() - 16, height() - 4, width() - 4, height() - 16);
		}
	}

	/**
	 * A scroll bar of height h whose thumb shows visible of total lines from pos.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int h, int visible, int total, int pos) {
		g.setColor(0x404040);
		g.fillRect(x, y, 4, h);
		int thumb = total > visible ? h * visible / total : h;
		if (thumb < 4) {
			thumb = 4;
		}
		int range = total - visible;
		int top = range > 0 ? y + (h - thumb) * pos / range : y;
		g.setColor(0xffffff);
		g.fillRect(x, top, 4, thumb);
	}

	/**
	 * Draws text wrapped to w, starting at line firstLine, as many lines as fit in h.
	 */
	public static void drawWrappedText(Graphics g, String s, int firstLine, int color, int x, int y, int w, int h) {
		String[] lines = wrapText(s, font, w);
		for (int i = firstLine; i < lines.length && (i - firstLine + 1) * lineH <= h; i++) {
			drawText(g, lines[i], color, x, y + (i - firstLine) * lineH, 0);
		}
	}

	/**
	 * Splits text into lines no wider than w, at spaces where it can and at '\n' always.
	 */
	public static String[] wrapText(String s, Font f, int w) {
		Vector lines = new Vector();
		int start = 0;
		int n = s.length();
		while (start < n) {
			int end = start;
			int lastSpace = -1;
			while (end < n && s.charAt(end) != '\n' && f.substringWidth(s, start, end - start + 1) <= w) {
				if (s.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			if (end < n && s.charAt(end) != '\n' && lastSpace > start) {
				end = lastSpace;
			} else if (end == start) {
				end++;
			}
			lines.addElement(s.substring(start, end));
			start = end;
			if (start < n && (s.charAt(start) == '\n' || s.charAt(start) == ' ')) {
				start++;
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/**
	 * Registers a touch region for this frame; a press inside it hands code to the screen. Later
	 * regions lie on top. The group is kept with it: 1 for the carousel, 9 for panels.
	 */
	public static void addHitRegion(int group, int code, int x, int y, int w, int h) {
		if (regionCount < regions.length) {
			regions[regionCount++] = new int[] { code, x, y, w, h, group };
		}
	}

	public static void clearRegions() {
		regionCount = 0;
	}

	/**
	 * The code of the topmost region at (x, y), or -1.
	 */
	public static int regionAt(int x, int y) {
		for (int i = regionCount - 1; i >= 0; i--) {
			int[] r = regions[i];
			if (x >= r[1] && x < r[1] + r[3] && y >= r[2] && y < r[2] + r[4]) {
				return r[0];
			}
		}
		return -1;
	}

	public static Image2 loadImage(String path) {
		try {
			return new Image2(Image.createImage(path));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Image id of a group: the resource /group/nameId.png, e.g. /6/rect31.png.
	 */
	public static Image2 loadImage(byte group, int id, String name) {
		return loadImage("/" + group + "/" + name + id + ".png");
	}

	public static Image2[] loadImages(byte group, int[] ids, String name) {
		Image2[] out = new Image2[ids.length];
		for (int i = 0; i < ids.length; i++) {
			out[i] = loadImage(group, ids[i], name);
		}
		return out;
	}

	/**
	 * Direction code of a key: 1 up, 6 down, 2 left, 5 right, 8 fire; 0 for other keys.
	 */
	public static int mapAction(int key) {
		if (key == 1 || key == 6 || key == 2 || key == 5 || key == 8) {
			return key;
		}
		return 0;
	}

	/**
	 * Command code of a key: 20000 confirm (left soft key or fire), 20002 back; 0 for others.
	 */
	public static int mapCommand(int key) {
		if (key == 20000 || key == 8) {
			return 20000;
		}
		if (key == 20002) {
			return 20002;
		}
		return 0;
	}

	public static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
	}

	public static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Direction from (x1, y1) to (x2, y2) along the longer axis: 0 east, 1 north, 2 west, 3 south.
	 */
	public static int dirTo(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (Math.abs(dx) >= Math.abs(dy)) {
			return dx >= 0 ? 0 : 2;
		}
		return dy < 0 ? 1 : 3;
	}

	/**
	 * Angle in degrees from (x1, y1) to (x2, y2), clockwise from east as the screen's y grows
	 * down, to the nearest 5; 360 stands for east, so the result is never 0.
	 */
	public static int angleBetween(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int best = 360;
		double bestDot = -1e9;
		for (int a = 5; a <= 360; a += 5) {
			double r = Math.toRadians(a);
			double dot = dx * Math.cos(r) + dy * Math.sin(r);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	/**
	 * Whether an actor of the stage is a foe: a visible, living actor of a non-zero kind.
	 */
	public static boolean isFoe(Actor a) {
		return a.kindCode != 0 && !a.hidden && a.isAlive();
	}

	/**
	 * The first foe standing inside the box (x, y, w, h), or null.
	 */
	public static Actor findActorIn(int x, int y, int w, int h) {
		Vector found = foesIn(x, y, w, h);
		return found.isEmpty() ? null : (Actor) found.elementAt(0);
	}

	/**
	 * The foes within range tiles of (x, y).
	 */
	public static Vector findActorsNear(int x, int y, int range) {
		int r = range * tileW;
		return foesIn(x - r, y - r, r * 2 + 1, r * 2 + 1);
	}

	private static Vector foesIn(int x, int y, int w, int h) {
		Vector found = new Vector();
		for (int i = 0; i < GameScreen2.sprites.size(); i++) {
			Actor a = (Actor) GameScreen2.sprites.elementAt(i);
			if (isFoe(a) && a.worldX >= x && a.worldX < x + w && a.worldY >= y && a.worldY < y + h) {
				found.addElement(a);
			}
		}
		return found;
	}
}
