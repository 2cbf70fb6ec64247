import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the emulator starts it, then stops its
 * frame loop so that a test steps the frames and hands over the keys itself.
 */
public class Emulator {
	static Image screen;
	static Graphics g;

	static void start() throws Exception {
		if (g != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "WarFire" });
		for (int i = 0; i < 100 && (MusicPlayer.instance == null || GameScreen.instance == null); i++) {
			Thread.sleep(50);
		}
		WarFire.instance.pauseApp();
		Thread.sleep(300);
		screen = Image.createImage(240, 320);
		g = screen.getGraphics();
	}

	/** Runs n frames. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			MusicPlayer.instance.paint(g);
		}
	}

	/** The colour of the last frame at (x, y). */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Hands a screen key code to the current screen, then runs a frame. */
	static void key(int code) {
		MusicPlayer.instance.getCurrentScreen().handleKey(code);
		frames(1);
	}

	/** From the start: through the intro and the title (sound off) to the main menu. */
	static void toMenu() throws Exception {
		start();
		frames(25);
		key(20002);
	}

	/** A new game, run until stage 1's map change has placed the party. */
	static void newGame() throws Exception {
		toMenu();
		GameScreen.startNewGame();
		frames(15);
	}

	/** Loads a test stage at entry 0, as the map change command does. */
	static void stage(int id) {
		GameScreen2.commandQueue.removeAllElements();
		short[] cmd = new short[30];
		ScriptEngine.initCommand(cmd, 250, (short) 4);
		cmd[14] = (short) id;
		cmd[16] = 0x20;
		ScriptEngine.queueCommand(cmd);
		frames(2);
	}

	/** Queues a command made of its raw numbers and runs a frame. */
	static short[] run(int... raw) {
		short[] cmd = new short[30];
		for (int i = 0; i < raw.length; i++) {
			cmd[i] = (short) raw[i];
		}
		ScriptEngine.queueCommand(cmd);
		frames(1);
		return cmd;
	}

	/** Runs a command of type with cmd[4] = arg and its arguments from cmd[14], on the map. */
	static short[] command(int type, int arg, int... args) {
		int[] raw = new int[14 + args.length];
		raw[0] = -1;
		raw[1] = -1;
		raw[2] = 500;
		raw[3] = GameScreen2.mapId;
		raw[4] = arg;
		raw[5] = type;
		System.arraycopy(args, 0, raw, 14, args.length);
		return run(raw);
	}

	/** The running command, or null. */
	static short[] top() {
		return (short[]) GameScreen2.currentCommand();
	}
}
