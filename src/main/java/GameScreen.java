/*
 * Runs the front-end screens shown before play as a small state machine kept in the static byte
 * state: intro animation (0), sound prompt (12), main menu (3), help (4), options (6), and the
 * save (9) and load (10) slot panels. paint draws the background and hands off to paintState, and
 * handleKey routes keys by the same state. Touch areas registered through Screen2.addHitRegion
 * come back as codes such as 20000, 20002, 23000 and 23050, which the key handlers treat like
 * keys. Transitions in this class go through setState, which runs the old state's leave hook,
 * resets frame, cursor and subState, records prevState for back navigation and runs the new
 * state's enter hook. Most fields are static and shared with the single instance the constructor
 * registers.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen {

	/**
	 * Set by the constructor so the static handlers can call the instance method setState.
	 */
	public static GameScreen instance;

	private static Screen parent;
	/**
	 * Main-menu slide counter, 0 when idle. A key sets it to 1, each drawMainMenu frame adds one,
	 * and at 3 the cursor is committed and it jumps to -3, so the label offsets run 2, -3, -2, -1,
	 * then 0.
	 */
	private static int transitionStep = 0;
	/**
	 * Index into menuItems of the label on show; it lags cursor until the slide reaches its
	 * midpoint.
	 */
	public static int selectedIndex = 0;
	/**
	 * Text-table indices of the main-menu entries; the same values pick the action in
	 * handleMenuKey.
	 */
	public static int[] menuItems = new int[] { 0, 1, 2, 4, 5 };
	/**
	 * Only its length is used, giving the options screen one row.
	 */
	public static final int[] singleItem = new int[] { 0 };
	/**
	 * The first four entries multiply transitionStep and the last four add fixed offsets, so the
	 * sliding label is drawn four times at offsets -s, -s-1, s and s+1.
	 */
	public static final int[] dirDeltas = new int[] { -1, -1, 1, 1, 0, -1, 0, 1 };
	/**
	 * Help text wrapped by loadHelp and dropped by releaseHelp on leaving help.
	 */
	private static String[] lines = null;
	/**
	 * Index 0 is the music level, 0 to 5; drawOptions wraps the other entries between 0 and 1.
	 */
	public static int[] values = new int[6];
	/**
	 * Selection within the current screen; setState resets it, and each draw method wraps or
	 * clamps it to its own range.
	 */
	public static int cursor = 0;
	public static int subState = 0;
	/**
	 * Entries 0 to 2 hold each slot's formatted save time and 3 to 5 its save name, filled by
	 * refreshSaveLabels.
	 */
	public static String[] dateLabels = new String[6];

	public static byte state;
	/**
	 * State before the last setState; back commands return to it.
	 */
	private static byte prevState;
	/**
	 * 0 means no prompt, 1 a load confirmation, 2 a save confirmation.
	 */
	public static byte dialogMode = 0;

	/**
	 * Counted up by the draw methods and reset by setState; its parity makes the options highlight
	 * pulse by one pixel.
	 */
	public static int frame = 0;
	public static Image2 logoImage = null;
	public static Image2[] images = null;
	public static int introStep = 0;
	public static int animTick = 0;

	/**
	 * A failed logo load is swallowed and leaves logoImage null.
	 */
	public GameScreen(MusicPlayer game) {
		super(game);
		instance = this;
		Screen2.musicPath = "/mid/0.mid";
		try {
			logoImage = new Image2(Image.createImage("/logo240.png"));
		} catch (Exception e) {
		}
	}

	/**
	 * setState runs first so its cursor reset does not overwrite the newest slot that
	 * selectLatestSave picks.
	 */
	public void update() {
		setState((byte) 0);
		if (Screen.getInstance().hasSaveData()) {
			Screen.getInstance().loadSaves();
			selectLatestSave();
		}
		Screen.getInstance().flushSaves();
	}

	/**
	 * States 0, 1 and 3 draw over the full-screen image; the rest get a box inset by margin on
	 * every side.
	 */
	public void paint(Graphics g) {
		int margin = 2;
		Screen2.drawBackground(g, 0);
		if (state == 3 || state == 0 || state == 1) {
			drawLogo(g);
		} else {
			Screen2.fillBox(g, margin, margin, Screen2.getWidth() - margin * 2, Screen2.getHeight() - margin * 2, 3, 11184810, 14);
		}
		paintState(g, margin, margin, Screen2.getWidth() - margin * 2, Screen2.getHeight() - margin * 2, 20);
		// While the music level is nonzero, each paint outside states 0, 1 and 12 requests the
		// track again.
		if (state != 0 && state != 1 && state != 12 && values[0] != 0) {
			MusicPlayer.playTrack(Screen2.musicPath);
		}
	}

	public void paintState(Graphics g, int x, int y, int w, int h, int bottomMargin) {
		switch (state) {
		case 0:
			drawIntro(g); break;
		case 3:
			animTick++;
			// Keeps the tick far from int overflow and positive, so the % 14 pulse in drawMainMenu
			// never goes negative.
			if (animTick > 1000000) animTick = 1000;
			drawMainMenu(g, bottomMargin); break;
		case 4:
			drawHelp(g, x, y, w, h); break;
		case 6:
			drawOptions(g, x, y, w, h); break;
		case 9: case 10:
			paintMenuPanel(g, x, y, w, h); break;
		case 12:
			drawTitle(g); break;
		default:
			Screen2.drawBackground(g, 0); break;
		}
	}

	public void drawLogo(Graphics g) {
		if (images[0] != null) {
			images[0].draw(g, 0, 0);
		}
	}

	/**
	 * The corner regions report 20000 on the left and 20002 on the right, which handleTitleKey
	 * treats as sound on and sound off.
	 */
	public final void drawTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Screen2.getWidth(), Screen2.getHeight());
		g.setColor(16777215);
		g.setFont(Screen2.font);
		g.drawString(GameScreen2.textTable[77], Screen2.getWidth() / 2, Screen2.getHeight() / 2, 33);
		g.drawString(GameScreen2.textTable[200], Screen2.getWidth() / 2, Screen2.getHeight() / 2 + Screen2.lineHeight * 2, 33);
		g.drawString(GameScreen2.textTable[78], 16, Screen2.getHeight() - 6, 33);
		g.drawString(GameScreen2.textTable[79], Screen2.getWidth() - 16, Screen2.getHeight() - 6, 33);
		Screen2.addHitRegion(9, 20000, 0, Screen2.getHeight() - 30, 32, 30);
		Screen2.addHitRegion(9, 20002, Screen2.getWidth() - 32, Screen2.getHeight() - 30, 32, 30);
	}

	public static void drawOptions(Graphics g, int x, int y, int w, int h) {
		int i;
		frame++;
		int itemCount = singleItem.length;
		// The cursor wraps, so with one row it always ends at 0.
		if (cursor < 0) cursor = itemCount - 1; else if (cursor >= itemCount) cursor = 0;
		for (i = 0; i < values.length; i++) {
			if (i == 0) {
				if (values[0] < 0) values[0] = 0; else if (values[0] > 5) values[0] = 5;
			} else {
				// Toggles wrap instead of clamping: -1 becomes 1 and 2 becomes 0.
				if (values[i] < 0) values[i] = 1; else if (values[i] > 1) values[i] = 0;
			}
		}

		int bx = 12, by = y + h / 2 - Screen2.lineHeight - 12;
		int bh = Screen2.lineHeight * 2 + 24;
		Screen2.fillBox(g, bx, by, Screen2.getWidth() - bx - bx, bh, 14540253, 3, 0);
		bx += 16; by += 10;
		for (i = 0; i < itemCount; i++) {
			Screen2.drawText(g, GameScreen2.textTable[11 + i], 16777215, bx, by + i * Screen2.lineHeight + i * 4, 0);
		}
		// The width comes from the label length in characters, and on odd frames the box grows by
		// 2 and shifts left by 1.
		Screen2.fillBox(g, bx - 6 - frame % 2, by - 4 + cursor * Screen2.lineHeight + cursor * 4, GameScreen2.textTable[11 + cursor].length() * Screen2.charW + 12 + frame % 2 * 2, Screen2.lineHeight + 8, 2, -1, 0);
		int barColor = 65535;
		// Five bars, each one pixel taller and higher than the last; bars below the level are
		// filled, so level 3 fills bars 0 to 2.
		for (i = 0; i < 5; i++) {
			barColor = (i < values[0]) ? 16711680 : 65535;
			Screen2.fillBox(g, Screen2.getWidth() / 2 + bx + i * 9, by + Screen2.lineHeight - 16 + 5 - i, 7, 12 + i, 0, barColor, 0);
			// Codes 23001 to 23005 set the level to 1 to 5 directly in handleOptionsKey.
			Screen2.addHitRegion(9, 23000 + i + 1, Screen2.getWidth() / 2 + bx + i * 9, by + Screen2.lineHeight - 16 + 5 - i, 7, 12 + i);
		}
		// 23000 to the left of the bars lowers the level and 23006 to the right raises it.
		Screen2.addHitRegion(9, 23000, 0, by + Screen2.lineHeight - 16 + 5, Screen2.getWidth() / 2 + bx, 12);
		Screen2.addHitRegion(9, 23006, Screen2.getWidth() / 2 + bx + 45, by + Screen2.lineHeight - 16 + 5, Screen2.getWidth() / 2 - bx - 45, 12);
		Screen2.drawSoftKeys(g, 2);
		Screen2.addHitRegion(9, 20002, Screen2.getWidth() - 40, Screen2.getHeight() - 40, 40, 40);
		Screen2.addHitRegion(9, 20000, 0, Screen2.getHeight() - 40, 40, 40);
	}

	/**
	 * Each paint advances one step. Steps 0 to 5 shrink a grid of 10-pixel black cells by
	 * introStep on each side to reveal the logo, step 18 loads game resources, and the next paint
	 * frees the logo and moves to the sound prompt.
	 */
	private final void drawIntro(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, Screen2.getWidth(), Screen2.getHeight());
		g.drawImage(logoImage.toImage(), Screen2.getWidth() / 2, Screen2.getHeight() / 2, 3);
		int cols = 1 + Screen2.getWidth() / 10;
		int rows = 1 + Screen2.getHeight() / 10;
		int c, r;
		if (introStep < 6) {
			g.setColor(0);
			for (c = 0; c < cols; c++) {
				for (r = 0; r < rows; r++) {
					g.fillRect(c * 10 + introStep, r * 10 + introStep, 10 - introStep * 2, 10 - introStep * 2);
				}
			}
		} else if (introStep == 18) {
			initGame();
		} else if (introStep > 18) {
			g.setColor(0);
			for (c = 0; c < cols; c++) {
				for (r = 0; r < rows; r++) {
					g.fillRect(c * 10 - introStep + 20, r * 10 - introStep + 20, (introStep - 20) * 2, (introStep - 20) * 2);
				}
			}
		}
		if (introStep <= 18) introStep++;
		else if (introStep > 18) {
			logoImage = null;
			setState((byte) 12);
			System.gc();
			return;
		}
	}

	/**
	 * cursor is the first visible line, kept within 0 to totalLines - visibleLines, and it is 0
	 * when everything fits. For example, 30 lines with 10 visible allow cursor 0 to 20.
	 */
	public static void drawHelp(Graphics g, int x, int y, int w, int h) {
		Screen2.fillBox(g, x, y, Screen2.getWidth() - x - x, h, 0, 11184810, 0);
		int innerH = h - 30;
		int totalLines = lines.length;
		int visibleLines = innerH / Screen2.lineHeight;
		if (visibleLines > totalLines || cursor < 0) { cursor = 0; }
		else if (cursor > totalLines - visibleLines) { cursor = totalLines - visibleLines; }
		int top = cursor, bot = cursor + visibleLines;
		if (bot > totalLines) bot = totalLines;
		x += 14; y += 20;
		for (int i = top; i < bot; i++) {
			Screen2.drawText(g, lines[i], 0, x, y + (i - cursor) * Screen2.lineHeight, 0);
		}
		Screen2.drawScrollBar(g, Screen2.getWidth() - 25, y, innerH - 28, visibleLines, totalLines, cursor);
		Screen2.drawSoftKeys(g, 2);
		Screen2.addHitRegion(9, 20002, Screen2.getWidth() - 40, Screen2.getHeight() - 40, 40, 40);
	}

	/**
	 * Only the selected entry's label is drawn, bottom-anchored at midY, with a pulsing box around
	 * it.
	 */
	public static void drawMainMenu(Graphics g, int bottomMargin) {
		int midY = Screen2.getHeight() - bottomMargin;
		g.setColor(16777215);
		g.setFont(Screen2.font);
		if (cursor < 0) cursor = menuItems.length - 1; else if (cursor >= menuItems.length) cursor = 0;
		if (transitionStep != 0) transitionStep++;
		if (transitionStep == 3) { selectedIndex = cursor; transitionStep = -3; }
		if (transitionStep == 0) {
			g.drawString(GameScreen2.textTable[menuItems[selectedIndex]], Screen2.getWidth() / 2, midY, 33);
		} else {
			for (int i = 0; i < 4; i++) {
				g.drawString(GameScreen2.textTable[menuItems[selectedIndex]], Screen2.getWidth() / 2, midY + dirDeltas[i] * transitionStep + dirDeltas[i + 4], 33);
			}
		}

		frame++;
		// animTick % 14 / 2 runs 0 to 6, so the last argument cycles 3, 2, 1, 0, 1, 2, 3. For
		// example, tick 7 gives 7 / 2 = 3 and then 0.
		Screen2.drawStyled(2, g, Screen2.getWidth() / 2 - 60, midY - 5 - Screen2.lineHeight, 120, Screen2.lineHeight + 10, -1, Math.abs(animTick % 14 / 2 - 3));
		// The codes around the box (2 left, 5 right, 1 above, 6 below) are the values
		// handleMenuKey tests from mapAction for previous and next, and the box itself confirms
		// with 20000.
		Screen2.addHitRegion(1, 2, 0, midY - 5 - Screen2.lineHeight, Screen2.getWidth() / 2 - 60, Screen2.lineHeight + 10);
		Screen2.addHitRegion(1, 5, Screen2.getWidth() / 2 + 60, midY - 5 - Screen2.lineHeight, Screen2.getWidth() / 2 - 60, Screen2.lineHeight + 10);
		Screen2.addHitRegion(1, 1, Screen2.getWidth() / 2 - 60, 0, 120, midY - 5 - Screen2.lineHeight);
		Screen2.addHitRegion(1, 6, Screen2.getWidth() / 2 - 60, midY + 5, 120, Screen2.getHeight() - midY - 5);
		Screen2.addHitRegion(1, 20000, Screen2.getWidth() / 2 - 60, midY - 5 - Screen2.lineHeight, 120, Screen2.lineHeight + 10);
	}

	public void paintMenuPanel(Graphics g, int x, int y, int w, int h) {
		Screen2.fillBox(g, x, y, Screen2.getWidth() - x - x, h, 0, 11184810, 0);
		drawSaveSlots(g, x, y, w, h);
		Screen2.drawSoftKeys(g, 3);
	}

	public void drawSaveSlots(Graphics g, int x, int y, int w, int h) {
		frame++;
		// Three slots, so the cursor wraps between 0 and 2.
		if (cursor < 0) cursor = 2; else if (cursor > 2) cursor = 0;
		GameScreen2.drawFrameBox(g, x, y, w, h, frame);
		int left = x + 10;
		y += 10;
		String title = "";
		// The title index equals the menu id that opens the panel: 1 leads to state 10 and 6 to
		// state 9.
		if (state == 10) title = GameScreen2.textTable[1];
		else title = GameScreen2.textTable[6];
		int drawY = y + Screen2.lineHeight;
		Screen2.drawText(g, title, 0, x + w / 2, drawY - 4, 17);
		drawY += Screen2.lineHeight;

		// The height left after the title lines and margins is split into three. For example, h =
		// 300 with lineHeight 20 gives (300 - 60 - 40) / 3 = 66.
		int slotH = (h - 3 * Screen2.lineHeight - 20 - 20) / 3;
		for (int i = 0; i < 3; i++) {
			int sy = drawY + i * (slotH + 10);
			int panelW = w - 20;
			int bgMode, bgColor, tabColor, textColor, lineColor;
			if (cursor == i) {
				bgMode = 64; bgColor = 11184810;
				tabColor = 5851224; textColor = 0; lineColor = 5851224;
			} else {
				bgMode = 3; bgColor = 5851224;
				tabColor = 2628137; textColor = 0; lineColor = 2628137;
			}
			Screen2.fillBox(g, left, sy, panelW, slotH, bgMode, bgColor, 10);
			Screen2.fillBox(g, left + 8, sy + 8, 50, slotH - 16, 0, tabColor, 13);
			// The slot number is centred vertically in the tab using the digit height of 17.
			GameScreen2.drawDigits(g, Screen2.images[24], i + 1, left + 8 + 13, sy + 8 + (slotH - 16 - 17) / 2, 24, 17, 1, false);
			Screen2.fillBox(g, left + 8 + 50 + 8, sy + slotH / 2, panelW - 24 - 50, 2, 0, lineColor, 0);
			if (MusicPlayer.saveExists[i]) {
				Screen2.drawText(g, dateLabels[i + 3], textColor, left + 8 + 50 + 8, sy + slotH / 2, 36);
				Screen2.drawText(g, dateLabels[i], textColor, left + panelW - 8, sy + slotH / 2 + 3, 24);
			}
			// Touch codes 23050 to 23052 select the slot in handleSaveSlotKey.
			Screen2.addHitRegion(9, 23050 + i, left, sy, panelW, slotH);
		}

		// The prompt text depends on whether the selected slot holds a save and on whether it is a
		// load or a save prompt.
		if (dialogMode != 0) {
			int promptY = Screen2.getHeight() - Screen2.lineHeight - 10;
			int promptX = 30;
			Screen2.fillBox(g, promptX, promptY, Screen2.getWidth() - promptX - promptX, Screen2.lineHeight + 6, 3, -11, 14);
			g.setColor(16777215);
			if (MusicPlayer.saveExists[cursor]) {
				if (dialogMode == 1) g.drawString(GameScreen2.textTable[42], Screen2.getWidth() / 2, promptY + 3, 17);
				else g.drawString(GameScreen2.textTable[43], Screen2.getWidth() / 2, promptY + 3, 17);
			} else {
				if (dialogMode == 1) g.drawString(GameScreen2.textTable[48], Screen2.getWidth() / 2, promptY + 3, 17);
				else g.drawString(GameScreen2.textTable[49], Screen2.getWidth() / 2, promptY + 3, 17);
			}
		}

		Screen2.addHitRegion(9, 20002, Screen2.getWidth() - 30, Screen2.getHeight() - 30, 30, 30);
		Screen2.addHitRegion(9, 20000, 0, Screen2.getHeight() - 30, 30, 30);
	}

	public void handleKey(int keyCode) {
		switch (state) {
		case 1: case 2: case 5: case 7: case 8: case 11:
			break;
		case 3: handleMenuKey(keyCode); break;
		case 4: handleHelpKey(keyCode); break;
		case 6: handleOptionsKey(keyCode); break;
		case 9: case 10: handleSaveSlotKey(keyCode); break;
		case 12: handleTitleKey(keyCode); break;
		default: break;
		}
	}

	public void handleTitleKey(int keyCode) {
		int action = Screen2.mapCommand(keyCode);
		// Sound off sets level 0. Sound on sets level 5 with volume 100, matching playMusic's
		// scale of 20 per level.
		if (action == 20002) {
			values[0] = 0; values[1] = 0;
			Screen2.soundOn = false;
			MusicPlayer.volume = 0;
			setState((byte) 3);
		} else if (action == 20000) {
			values[0] = 5; values[1] = 1;
			Screen2.soundOn = true;
			MusicPlayer.volume = 100;
			setState((byte) 3);
		}
	}

	public static void handleHelpKey(int keyCode) {
		// Scrolling is not bounded here; drawHelp clamps cursor on the next paint.
		if (Screen2.mapAction(keyCode) == 1) cursor--;
		else if (Screen2.mapAction(keyCode) == 6) cursor++;
		else if (Screen2.mapCommand(keyCode) == 20002) instance.setState(prevState);
		else if (Screen2.mapCommand(keyCode) == 20000) cursor++;
	}

	public void handleOptionsKey(int keyCode) {
		if (Screen2.mapAction(keyCode) == 1) cursor--;
		else if (Screen2.mapAction(keyCode) == 6) cursor++;
		else if (Screen2.mapAction(keyCode) == 2) { values[cursor]--; if (cursor == 0) playMusic(); }
		else if (Screen2.mapAction(keyCode) == 5) { values[cursor]++; if (cursor == 0) playMusic(); }
		else if (Screen2.mapCommand(keyCode) == 20002) instance.setState(prevState);
		else if (Screen2.mapCommand(keyCode) == 20000) { values[cursor]++; if (cursor == 0) playMusic(); }
		else if (keyCode >= 23000 && keyCode < 23050) {
			// For example, 23003 sets the value to 3; for the level, playMusic then clamps
			// anything above 5.
			int val = keyCode - 23000;
			if (val == 0) values[cursor]--;
			else if (val == 6) values[cursor]++;
			else values[cursor] = val;
			if (cursor == 0) playMusic();
		}
	}

	public static void handleSaveSlotKey(int keyCode) {
		// Moving between slots is blocked while a prompt is showing.
		if (Screen2.mapAction(keyCode) == 1 && dialogMode == 0) cursor--;
		else if (Screen2.mapAction(keyCode) == 6 && dialogMode == 0) cursor++;
		else if (Screen2.mapCommand(keyCode) == 20002) {
			// Back first closes an open prompt and only leaves the panel when none is open.
			if (dialogMode != 0) dialogMode = 0;
			else instance.setState(prevState);
		}
		else if (Screen2.mapCommand(keyCode) == 20000) {
			// The first confirm opens a prompt, load in state 10 and save in state 9, and a second
			// confirm carries it out.
			if (dialogMode == 0) {
				if (state == 10) dialogMode = 1; else dialogMode = 2;
			} else if (dialogMode == 1) {
				dialogMode = 0;
				if (MusicPlayer.saveExists[cursor]) {
					GameScreen2.loadGame(cursor);
					GameScreen2.commandQueue.removeAllElements();
				}
			} else {
				dialogMode = 0;
				GameScreen2.saveGame(cursor);
				// Rereads the saves so the slot labels show the new time and name.
				refreshSaveLabels();
			}
		} else if (keyCode >= 23050 && keyCode < 23100 && dialogMode == 0) {
			// A code above 23052 leaves cursor past 2, and drawSaveSlots wraps it to 0.
			cursor = keyCode - 23050;
		}
	}

	public static void handleMenuKey(int keyCode) {
		// Keys are ignored until the slide finishes.
		if (transitionStep == 0) {
			if (Screen2.mapAction(keyCode) == 1 || Screen2.mapAction(keyCode) == 2) {
				transitionStep = 1; cursor--;
			} else if (Screen2.mapAction(keyCode) == 6 || Screen2.mapAction(keyCode) == 5) {
				transitionStep = 1; cursor++;
			} else if (Screen2.mapCommand(keyCode) == 20000) {
				// Dispatches on the committed entry, which equals cursor once the slide is done;
				// ids 6 and 7 occur only in the list set by enableExtraMenus.
				switch (menuItems[selectedIndex]) {
				case 0: startNewGame(); break;
				case 1: instance.setState((byte) 10); break;
				case 2: instance.setState((byte) 6); break;
				case 4: instance.setState((byte) 4); break;
				case 5: exitGame(); break;
				case 6: instance.setState((byte) 9); break;
				case 7: continueGame(); break;
				case 9: enableExtraMenus(); break;
				default: break;
				}
			}
		}
	}

	public void setState(byte s) {
		// The leave hook runs while state still holds the old value.
		switch (state) {
		case 3: onLeaveMainMenu(); break;
		case 4: releaseHelp(); break;
		case 6: onLeaveOptions(); break;
		case 9: case 10: onLeaveSaveSlots(); break;
		default: break;
		}
		frame = 0;
		cursor = 0;
		subState = 0;
		// For example, opening help from the menu records 3, so back returns there.
		prevState = state;
		state = s;
		switch (s) {
		case 0: case 1: case 2: case 5: case 7: case 8: case 11:
			break;
		case 3: resetMenu(); break;
		case 4: loadHelp(); break;
		case 6: onEnterOptions(); break;
		// Runs after the cursor reset, so the newest save slot stays selected.
		case 9: case 10: refreshSaveLabels(); break;
		default: break;
		}
	}

	public static final boolean isMenuItem(int item) {
		return menuItems[selectedIndex] == item;
	}

	public static final void onLeaveOptions() {
	}

	/**
	 * Drops the wrapped text so it can be collected.
	 */
	public static final void releaseHelp() {
		lines = null;
		System.gc();
	}

	public static final void onLeaveMainMenu() {
	}

	public static final void onLeaveSaveSlots() {
	}

	public static final void onEnterOptions() {
	}

	public static final void loadHelp() {
		// With no item names, lines keeps its old value.
		if (GameScreen2.itemNames == null) return;
		lines = Screen2.wrapText(GameScreen2.itemNames[0], Screen2.font, Screen2.getWidth() - 50);
	}

	public static final void resetMenu() {
		// Shows the first entry; transitionStep is left as it is.
		selectedIndex = 0;
	}

	/**
	 * Picks the existing slot with the largest save time. The strict comparison keeps the lower
	 * slot on a tie, and slot 0 is chosen when none qualify.
	 */
	public static final void selectLatestSave() {
		long bestTime = 0L;
		int bestSlot = 0;
		for (int i = 0; i < 3; i++) {
			if (MusicPlayer.saveExists[i] && MusicPlayer.saveTimes[i] > bestTime) {
				bestTime = MusicPlayer.saveTimes[i];
				bestSlot = i;
			}
		}
		cursor = bestSlot;
	}

	public static final void refreshSaveLabels() {
		dialogMode = 0;
		Screen.getInstance().loadSaves();
		selectLatestSave();
		for (int i = 0; i < 3; i++) {
			if (MusicPlayer.saveExists[i]) {
				Date d = new Date(MusicPlayer.saveTimes[i]);
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				StringBuffer sb = new StringBuffer();
				sb.append(cal.get(Calendar.MONTH) + 1).append(GameScreen2.textTable[15]);
				sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(GameScreen2.textTable[16]);
				// Calendar months start at 0, hence the +1. Minutes below 10 get a leading zero
				// and hours do not, so 9:05 becomes ",9:05".
				sb.append(",").append(cal.get(Calendar.HOUR_OF_DAY)).append(cal.get(Calendar.MINUTE) < 10 ? ":0" : ":").append(cal.get(Calendar.MINUTE));
				dateLabels[i] = sb.toString();
				dateLabels[i + 3] = MusicPlayer.saveNames[i];
			} else {
				// Empty slots show textTable[48] in both labels.
				dateLabels[i] = GameScreen2.textTable[48];
				dateLabels[i + 3] = GameScreen2.textTable[48];
			}
		}
	}

	/**
	 * Switches to the game screen, then passes the screen id on as handlePointer's argument.
	 */
	public final void showSubScreen(int screen) {
		Screen.getInstance().showGameScreen();
		Screen.getInstance().getGame().handlePointer(screen);
	}

	public final void loadResources() {
		images = new Image2[1];
		// Index 0 is the image drawLogo paints behind the intro, sound prompt and menu.
		images[0] = Screen2.loadImage("/game240.png");
		GameScreen2.backgroundImage = Screen2.loadImage("/bg.png");
	}

	public void pauseAudio() {
		Screen.getInstance().pauseMusic();
	}

	public final int getVolume() {
		return MusicPlayer.readVolume();
	}

	public static final void exitGame() {
		Screen.getInstance().exitApp();
	}

	public static void startNewGame() {
		parent = null;
		MusicPlayer.instance.getGame().startNewGame(1);
	}

	public static void continueGame() {
		// Acts only while this screen is the current one.
		if (MusicPlayer.instance.getCurrentScreen() == instance) {
			parent = null;
			Screen.getInstance().showGameScreen();
			Screen.getInstance().getGame().continueGame();
		}
	}

	/**
	 * Installs a seven-entry menu with continue (7) first and save (6), clears queued commands,
	 * reopens the menu on its first entry and hands control back to the game.
	 */
	public static void enableExtraMenus() {
		GameScreen2.commandQueue.removeAllElements();
		menuItems = null;
		menuItems = new int[] { 7, 0, 6, 1, 2, 4, 5 };
		instance.setState((byte) 3);
		Screen.getInstance().showGameScreen();
		Screen.getInstance().getGame().returnToMenu();
	}

	/**
	 * Restores the default five-entry menu in the same way.
	 */
	public static void restoreDefaultMenus() {
		GameScreen2.commandQueue.removeAllElements();
		menuItems = null;
		menuItems = new int[] { 0, 1, 2, 4, 5 };
		instance.setState((byte) 3);
		Screen.getInstance().showGameScreen();
		Screen.getInstance().getGame().returnToMenu();
	}

	public void playMusic() {
		// A key may have just moved the level past either end; drawOptions clamps it only later.
		values[0] = values[0] < 0 ? 0 : values[0] > 5 ? 5 : values[0];
		if (values[0] != 0) {
			// For example, level 3 gives volume 60; level 0 stops the music.
			MusicPlayer.volume = values[0] * 20;
			MusicPlayer.loopTrack(Screen2.musicPath);
		} else {
			MusicPlayer.volume = 0;
			MusicPlayer.stopMusic();
		}
	}

	public final void initGame() {
		Screen2.images = null;
		Screen2.images = new Image2[33];
		int[] ids = new int[33];
		for (int i = 0; i < ids.length; i++) ids[i] = i;
		// The array is replaced by the one loadImages returns, with ids 0 to 32.
		Screen2.images = Screen2.loadImages((byte) 6, ids, "rect");
		ScriptEngine.loadItemImages(0, 0);
		GameScreen2.loadSkillGfx();
		// The three-argument constructor loads these effects at once and keeps them loaded.
		GameScreen2.healFx = new SpriteCache(12, GameScreen2.instance, false);
		GameScreen2.mpFx = new SpriteCache(32, GameScreen2.instance, false);
		GameScreen2.missFx = new SpriteCache(11, GameScreen2.instance, false);
		GameScreen2.playerHitFx = new SpriteCache(9, GameScreen2.instance, false);
		GameScreen2.hitFx = new SpriteCache(4, GameScreen2.instance, false);
		System.gc();
	}

	public final void releaseResources() {
		images = null;
		GameScreen2.backgroundImage = null;
		System.gc();
		try { Thread.sleep(100L); } catch (Exception e) {}
	}
}
