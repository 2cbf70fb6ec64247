import javax.microedition.lcdui.Graphics;

/**
 * The stage's tile map. A tile holds its id in the low byte; the bits above are flags and
 * attributes, and a tile with any of them set is passable whatever its id.
 */
public class TileMap {
	/** Layers per map; the last one is the collision and script layer. */
	public static int layerCount = 1;

	/** passable[layer][id] is 1 where tiles of that id can be walked on. */
	public byte[][] passable = new byte[layerCount][256];
	int[][] tiles = new int[layerCount][0];
	/** Colour each tile id is drawn in. */
	int[] colours = new int[0];
	private int cols;
	private int rows;

	public void setSize(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
		tiles = new int[layerCount][cols * rows];
	}

	/**
	 * The tile at world pixel (x, y); outside the map a tile of id 0xff, which always blocks.
	 */
	public int getTile(int layer, int x, int y) {
		if (x < 0 || y < 0 || x >= cols * Screen2.tileW || y >= rows * Screen2.tileH) {
			return 0xff;
		}
		return tiles[layer][(y / Screen2.tileH) * cols + x / Screen2.tileW];
	}

	/**
	 * The id of the tile at tile (x, y) when it carries the mask flags, else -1.
	 */
	public int getTile(int layer, int x, int y, int mask) {
		if (x < 0 || y < 0 || x >= cols || y >= rows) {
			return -1;
		}
		int tile = tiles[layer][y * cols + x];
		return (tile & mask) != 0 ? tile & 0xff : -1;
	}

	public int getTileFlags(int tile) {
		return tile & ~0xff;
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}

	public void clear() {
		setSize(0, 0);
	}

	/**
	 * Puts tile id value with the flags at tile (x, y).
	 */
	public void setTile(int layer, int x, int y, int flags, int value) {
		if (x >= 0 && y >= 0 && x < cols && y < rows) {
			tiles[layer][y * cols + x] = flags | (value & 0xff);
		}
	}

	/**
	 * Replaces the attribute bits of the tile at tile (x, y), keeping its id.
	 */
	public void setAttr(int layer, int x, int y, int attr) {
		if (x >= 0 && y >= 0 && x < cols && y < rows) {
			int i = y * cols + x;
			tiles[layer][i] = (tiles[layer][i] & 0xff) | attr;
		}
	}

	/**
	 * Draws the tiles in view, each in its id's colour.
	 */
	public void draw(Graphics g, int scrollX, int scrollY) {
		for (int layer = 0; layer < layerCount; layer++) {
			for (int i = 0; i < cols * rows; i++) {
				int x = (i % cols) * Screen2.tileW - scrollX;
				int y = (i / cols) * Screen2.tileH - scrollY;
				if (x > -Screen2.tileW && y > -Screen2.tileH && x < Screen2.width() && y < Screen2.height()) {
					int id = tiles[layer][i] & 0xff;
					g.setColor(id < colours.length ? colours[id] : 0);
					g.fillRect(x, y, Screen2.tileW, Screen2.tileH);
				}
			}
		}
	}
}
