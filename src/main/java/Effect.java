import javax.microedition.lcdui.Graphics;

/**
 * An item lying on the map, spawned by a type 5 command: the player picks it up by walking onto
 * it, and it fades after its frames run out.
 */
public class Effect {
	private GameScreen2 game;
	private int x;
	private int y;
	private int itemId;
	private int amount;
	private int frames;

	public Effect(GameScreen2 game) {
		this.game = game;
	}

	/**
	 * Lays amount of item itemId (9999 is gold) at world pixel (x, y) for frames frames. The
	 * layer is the one the world draws pick-ups on, under the actors.
	 */
	public void spawn(int x, int y, byte layer, int itemId, int amount, int frames) {
		this.x = x;
		this.y = y;
		this.itemId = itemId;
		this.amount = amount;
		this.frames = frames;
		GameScreen2.pickups.addElement(this);
	}

	/**
	 * One frame; false once picked up or gone.
	 */
	public boolean update() {
		if (frames-- <= 0) {
			return false;
		}
		Actor p = GameScreen2.playerPawn;
		if (Math.abs(p.getWorldX() - x) < 12 && Math.abs(p.getWorldY() - y) < 12) {
			if (itemId == 9999) {
				GameScreen2.gold += amount;
			} else {
				GameScreen2.itemStock[itemId] += amount;
				if (GameScreen2.itemStock[itemId] > 99) {
					GameScreen2.itemStock[itemId] = 99;
				}
			}
			return false;
		}
		return true;
	}

	public void draw(Graphics g) {
		Image2 icon = itemId == 9999 ? Screen2.images[13] : GameScreen2.itemSprites[itemId];
		icon.draw(g, x - game.getScrollX(), y - game.getScrollY(), Graphics.HCENTER | Graphics.BOTTOM);
	}
}
