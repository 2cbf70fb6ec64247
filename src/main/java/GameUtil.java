import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

/**
 * Screen size, random numbers, key ids and the reader of the game's text data.
 */
public class GameUtil {
	/** Set by the canvas before any Actor is made, since Actor's statics read them. */
	public static int screenWidth = 240;
	public static int screenHeight = 320;

	private static Random rnd = new Random();

	/**
	 * Direction (0 east, 1 north, 2 west, 3 south) in which (x1, y1) lies seen from (x2, y2): the
	 * way a blow from (x2, y2) pushes it. Within range on both axes there is none (-1).
	 */
	public static int directionTo(int x1, int y1, int x2, int y2, int range) {
		if (Math.abs(x1 - x2) <= range && Math.abs(y1 - y2) <= range) {
			return -1;
		}
		return Screen2.dirTo(x2, y2, x1, y1);
	}

	/**
	 * A random int from lo up to, not including, hi. An empty range gives lo.
	 */
	public static int random(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + rnd.nextInt(hi - lo);
	}

	/**
	 * The fire key and the confirm key ask for the attack skill, 20004; other ids pass through.
	 */
	public static int mapKey(int key) {
		if (key == 8 || key == 20000) {
			return 20004;
		}
		return key;
	}

	/**
	 * The lines of a UTF-8 resource; an empty array when it cannot be read.
	 */
	public static String[] readLines(String path) {
		Vector lines = new Vector();
		try {
			InputStream in = GameUtil.class.getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) {
				if (c == '\n') {
					lines.addElement(sb.toString());
					sb.setLength(0);
				} else if (c != '\r') {
					sb.append((char) c);
				}
			}
			if (sb.length() > 0) {
				lines.addElement(sb.toString());
			}
			reader.close();
		} catch (Exception e) {
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/**
	 * The records of a keyed data file, one a line "key n n ...", as { key, numbers } pairs;
	 * blank lines and lines starting with # are left out.
	 */
	public static Object[][] readRecords(String path) {
		String[] lines = readLines(path);
		Vector records = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			int space = line.indexOf(' ');
			if (space > 0 && !line.startsWith("#")) {
				records.addElement(new Object[] { line.substring(0, space), parseInts(line.substring(space + 1)) });
			}
		}
		Object[][] out = new Object[records.size()][];
		records.copyInto(out);
		return out;
	}

	/**
	 * The whitespace separated numbers of a line; 0x marks hexadecimal.
	 */
	public static int[] parseInts(String line) {
		Vector tokens = new Vector();
		int i = 0;
		int n = line.length();
		while (i < n) {
			while (i < n && line.charAt(i) <= ' ') {
				i++;
			}
			int start = i;
			while (i < n && line.charAt(i) > ' ') {
				i++;
			}
			if (i > start) {
				tokens.addElement(line.substring(start, i));
			}
		}
		int[] out = new int[tokens.size()];
		for (int k = 0; k < out.length; k++) {
			String t = (String) tokens.elementAt(k);
			out[k] = t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t);
		}
		return out;
	}
}
