import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's one canvas: runs the frame loop, hands keys and touches to the current screen,
 * plays the music and keeps the three save slots and the volume in RMS.
 */
public class MusicPlayer extends Canvas implements Runnable {
	public static MusicPlayer instance;
	/** Music volume, 0 to 100. */
	public static int volume = 100;
	public static boolean[] saveExists = new boolean[3];
	public static long[] saveTimes = new long[3];
	/** The stage each slot was saved on. */
	public static int[] saveStages = new int[3];
	/** The hero's name in each slot. */
	public static String[] saveNames = new String[3];

	static final int FRAME_MS = 66;
	/** Record store "save": records 1 to 3 are the slots, record 4 the volume. */
	static final int VOLUME_RECORD = 4;

	private static RecordStore store;
	private static Player player;
	/** The track asked for last; null when the music is stopped. */
	static String playing;

	private Screen current;
	private Thread loop;
	/** The key held down, as a screen key code; 0 for none. */
	int held = 0;

	public MusicPlayer() {
		instance = this;
		setFullScreenMode(true);
		GameUtil.screenWidth = getWidth();
		GameUtil.screenHeight = getHeight();
		volume = readVolume();
	}

	protected void sizeChanged(int w, int h) {
		GameUtil.screenWidth = w;
		GameUtil.screenHeight = h;
	}

	public void start() {
		loop = new Thread(this);
		loop.start();
	}

	public void stop() {
		loop = null;
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			long begin = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long wait = FRAME_MS - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		Screen2.clearRegions();
		if (current != null) {
			current.paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		held = screenKey(keyCode);
		if (current != null) {
			current.handleKey(held);
		}
	}

	/** Walking stops only when the key held is the one let go. */
	protected void keyReleased(int keyCode) {
		if (screenKey(keyCode) == held) {
			held = 0;
		}
	}

	/**
	 * Soft keys become 20000 (left) and 20002 (right), other keys their game action (1 up,
	 * 6 down, 2 left, 5 right, 8 fire) where they have one.
	 */
	private int screenKey(int keyCode) {
		int code = keyCode;
		if (keyCode == -6) {
			code = 20000;
		} else if (keyCode == -7) {
			code = 20002;
		} else {
			try {
				int action = getGameAction(keyCode);
				if (action != 0) {
					code = action;
				}
			} catch (IllegalArgumentException e) {
			}
		}
		return code;
	}

	protected void pointerPressed(int x, int y) {
		int code = Screen2.regionAt(x, y);
		if (code >= 0 && current != null) {
			current.handleKey(code);
		}
	}

	/**
	 * Makes s the current screen: the old one lets go of its resources, s loads its own.
	 */
	public void setScreen(Screen s) {
		if (current == s) {
			return;
		}
		if (current != null) {
			current.releaseResources();
		}
		s.loadResources();
		current = s;
	}

	public Screen getCurrentScreen() {
		return current;
	}

	public void showGameScreen() {
		setScreen(GameScreen2.instance);
	}

	public GameScreen2 getGame() {
		return GameScreen2.instance;
	}

	/**
	 * Plays the track from its start, looping. A track that cannot be played is skipped.
	 */
	public static void play(String path) {
		closePlayer();
		playing = path;
		if (volume <= 0) {
			return;
		}
		try {
			InputStream in = MusicPlayer.class.getResourceAsStream(path);
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(-1);
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			player.start();
		} catch (Exception e) {
			closePlayer();
		}
	}

	/**
	 * Plays the track unless it is the one already asked for.
	 */
	public static void playTrack(String path) {
		if (!path.equals(playing)) {
			play(path);
		}
	}

	/**
	 * Restarts the track at the current volume and keeps that volume.
	 */
	public static void loopTrack(String path) {
		play(path);
		saveVolume();
	}

	/**
	 * Stops the music and keeps the current volume.
	 */
	public static void stopMusic() {
		closePlayer();
		playing = null;
		saveVolume();
	}

	public void pauseMusic() {
		closePlayer();
		playing = null;
	}

	private static void closePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/**
	 * The volume kept in RMS, 100 when none was kept.
	 */
	public static int readVolume() {
		try {
			byte[] r = saves().getRecord(VOLUME_RECORD);
			if (r != null && r.length > 0) {
				return r[0];
			}
		} catch (Exception e) {
		}
		return 100;
	}

	private static void saveVolume() {
		try {
			byte[] r = { (byte) volume };
			saves().setRecord(VOLUME_RECORD, r, 0, 1);
		} catch (Exception e) {
		}
	}

	/**
	 * The open save store, made with its four empty records on first use.
	 */
	static RecordStore saves() throws RecordStoreException {
		if (store == null) {
			store = RecordStore.openRecordStore("save", true);
			while (store.getNumRecords() < VOLUME_RECORD) {
				store.addRecord(null, 0, 0);
			}
		}
		return store;
	}

	public boolean hasSaveData() {
		try {
			for (int i = 1; i <= 3; i++) {
				if (saves().getRecordSize(i) > 0) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Reads each slot's header: time, stage and name.
	 */
	public void loadSaves() {
		for (int i = 0; i < 3; i++) {
			saveExists[i] = false;
			try {
				byte[] r = saves().getRecord(i + 1);
				if (r != null && r.length > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(r));
					saveTimes[i] = in.readLong();
					saveStages[i] = in.readInt();
					saveNames[i] = in.readUTF();
					saveExists[i] = true;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes the save store, which writes it out.
	 */
	public void flushSaves() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		store = null;
	}

	/**
	 * The main menu's Exit: the music stops and the MIDlet ends.
	 */
	public void exitApp() {
		WarFire.instance.destroyApp(true);
		WarFire.instance.notifyDestroyed();
	}
}
