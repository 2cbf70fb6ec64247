import javax.microedition.lcdui.Graphics;

/**
 * The item screen of command type 11, and the card tables of the offers.
 */
public class ItemEffects {
	/** The cards, as indices of GameScreen2.skillLevels. */
	public static int[] cardIds = { 24, 25, 26, 27 };
	/** Copies of each card offer 1 gives. */
	public static int[] cardCounts = { 3, 3, 3, 3 };

	/** Position in the list of usable items, and the member they are used on. */
	static int cursor = 0;
	static int member = 0;

	/**
	 * Opens the item screen at its first item, for the player.
	 */
	public static void openItemScreen() {
		cursor = 0;
		member = 0;
	}

	/**
	 * The owned items the screen offers: those that restore HP or MP, and the revive items.
	 */
	static int[] usableItems() {
		int count = 0;
		int[] found = new int[GameScreen2.itemStock.length];
		for (int i = 0; i < found.length; i++) {
			if (GameScreen2.itemStock[i] > 0 && (GameScreen2.itemHp[i] > 0 || GameScreen2.itemMp[i] > 0 || GameScreen2.revivedBy(i) >= 0)) {
				found[count++] = i;
			}
		}
		int[] items = new int[count];
		System.arraycopy(found, 0, items, 0, count);
		return items;
	}

	/**
	 * The item text of textId in a box.
	 */
	public static void drawItemDetail(Graphics g, int x, int y, int w, int h, int textId) {
		Screen2.drawWrappedText(g, GameScreen2.itemNames[textId], 0, 0xffffff, x, y, w, h);
	}

	/**
	 * Draws the item screen: the usable items with their counts, the party's bars with the chosen
	 * member marked, and the chosen item's text.
	 */
	public static void drawItemScreen(Graphics g, short[] cmd) {
		int[] items = usableItems();
		if (cursor >= items.length) {
			cursor = items.length - 1;
		}
		if (cursor < 0) {
			cursor = 0;
		}
		int w = Screen2.width();
		int rowH = Screen2.lineH + 6;
		Screen2.drawBox(g, 2, 2, w - 4, Screen2.height() - 4, 3, 0, 14);
		for (int m = 0; m < GameScreen2.partyCount && m < 2; m++) {
			int x = 8 + m * (w / 2);
			if (m == member) {
				Screen2.drawBox(g, x - 3, 6, w / 2 - 10, 22, 2, -1, 4);
			}
			ScriptEngine.drawStatBar(g, x, 9, w / 2 - 16, 7, m, 0);
			ScriptEngine.drawStatBar(g, x, 18, w / 2 - 16, 7, m, 1);
		}
		int listY = 36;
		int shown = (Screen2.height() / 2 - listY) / rowH;
		int top = cursor >= shown ? cursor - shown + 1 : 0;
		for (int i = top; i < items.length && i < top + shown; i++) {
			int y = listY + (i - top) * rowH;
			if (i == cursor) {
				Screen2.drawBox(g, 6, y - 2, w - 12, rowH, 2, -1, 4);
			}
			GameScreen2.itemSprites[items[i]].draw(g, 10, y);
			Screen2.drawText(g, GameScreen2.nameOf(GameScreen2.itemTextIds[items[i]]), 0xffffff, 30, y, Graphics.TOP | Graphics.LEFT);
			Screen2.drawText(g, "x" + GameScreen2.itemStock[items[i]], 0xffff00, w - 12, y, Graphics.TOP | Graphics.RIGHT);
		}
		if (items.length > 0) {
			drawItemDetail(g, 10, Screen2.height() / 2 + 8, w - 20, Screen2.height() / 2 - 40, GameScreen2.itemTextIds[items[cursor]]);
		}
		Screen2.drawSoftKeys(g, 3);
	}

	/**
	 * Up and down choose the item, left and right the member; confirm uses the item on the
	 * member, back closes the screen. A revive item stands its member up with 1 HP and only works
	 * on a downed member; the others only on a standing one.
	 */
	public static void handleItemKey(short[] cmd, int key) {
		int direction = Screen2.mapAction(key);
		int action = Screen2.mapCommand(key);
		if (direction == 1) {
			cursor--;
		} else if (direction == 6) {
			cursor++;
		} else if ((direction == 2 || direction == 5) && GameScreen2.partyCount > 1) {
			member = 1 - member;
		} else if (action == 20000) {
			int[] items = usableItems();
			if (cursor < 0 || cursor >= items.length) {
				return;
			}
			int item = items[cursor];
			boolean down = GameScreen2.partyHp[member] <= 0;
			if (GameScreen2.revivedBy(item) >= 0) {
				if (!down || GameScreen2.revivedBy(item) != member) {
					return;
				}
				GameScreen2.partyHp[member] = 1;
			} else if (down) {
				return;
			}
			GameScreen2.itemStock[item]--;
			GameScreen2.useItem(item, member, 7);
		} else if (action == 20002) {
			cmd[6] |= 1;
		}
	}
}
