import java.util.Vector;

/**
 * Loads the stages: /stage/N.txt holds the map, its entry points, actors with their scripts,
 * commands and triggers (README gives the rows).
 */
public class SceneManager {
	private static SceneManager instance;

	/** Entry points of the loaded stage: x, y, facing. */
	Vector entries = new Vector();

	public static SceneManager getInstance() {
		if (instance == null) {
			instance = new SceneManager();
		}
		return instance;
	}

	/**
	 * Forgets the commands, triggers and entry points of the previous stage.
	 */
	public void reset() {
		GameScreen2.commandCount = 0;
		GameScreen2.triggerCount = 0;
		entries.removeAllElements();
	}

	/** The manager loads stages itself. */
	public SceneManager getLoader() {
		return this;
	}

	/**
	 * Loads stage mapId, to be entered at entry point entry. Commands on the disabled list stay
	 * disabled, and every command's map effect is applied.
	 */
	public void load(int mapId, int entry) {
		GameScreen2.mapId = mapId;
		GameScreen2.stageId = mapId;
		GameScreen2.entryPoint = entry;
		TileMap map = GameScreen2.map;
		Object[][] records = GameUtil.readRecords("/stage/" + mapId + ".txt");
		int row = 0;
		Actor last = null;
		for (int i = 0; i < records.length; i++) {
			String key = (String) records[i][0];
			int[] v = (int[]) records[i][1];
			if (key.equals("map")) {
				map.setSize(v[0], v[1]);
				GameScreen2.maxX = v[0] * Screen2.tileW;
				GameScreen2.maxY = v[1] * Screen2.tileH;
				Screen2.musicPath = "/mid/" + v[2] + ".mid";
			} else if (key.equals("tiles")) {
				map.colours = v;
			} else if (key.equals("pass")) {
				for (int k = 0; k < v.length; k++) {
					map.passable[TileMap.layerCount - 1][k] = (byte) v[k];
				}
			} else if (key.equals("row")) {
				for (int k = 0; k < v.length; k++) {
					map.setTile(0, k, row, 0, v[k]);
				}
				row++;
			} else if (key.equals("entry")) {
				entries.addElement(v);
			} else if (key.equals("actor")) {
				last = new Unit(GameScreen2.instance);
				last.setSpriteId(v[0]);
				last.setWorldX(v[1]);
				last.setWorldY(v[2]);
				last.setFlags((byte) v[3]);
				last.hp = v[4];
				last.maxHp = v[4];
				last.level = v[5];
				last.kindCode = (byte) v[6];
				last.setRoom(mapId);
				last.initSkills();
				GameScreen2.sprites.addElement(last);
			} else if (key.equals("script")) {
				last.addScript(toBytes(v));
			} else if (key.equals("cmd")) {
				short[] cmd = new short[30];
				for (int k = 0; k < v.length && k < 30; k++) {
					cmd[k] = (short) v[k];
				}
				int id = cmd[2] + (cmd[3] & 0xff) * 512;
				for (int k = 0; k < GameScreen2.disabledCount; k++) {
					if (GameScreen2.disabledIds[k] == (short) id) {
						cmd[6] |= 9;
					}
				}
				GameScreen2.commands[GameScreen2.commandCount++] = cmd;
			} else if (key.equals("trigger")) {
				GameScreen2.triggerTable[GameScreen2.triggerCount++] = toBytes(v);
			}
		}
		ScriptEngine.applyCommandEffects();
	}

	private static byte[] toBytes(int[] v) {
		byte[] b = new byte[v.length];
		for (int k = 0; k < v.length; k++) {
			b[k] = (byte) v[k];
		}
		return b;
	}
}
