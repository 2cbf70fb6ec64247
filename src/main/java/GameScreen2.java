import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game world: the party, the stage with its actors, the stack of running commands, and the
 * tables and helpers the scripts use.
 */
public class GameScreen2 extends Screen {
	public static GameScreen2 instance;

	public static Unit playerPawn;
	public static Chaser partnerPawn;
	/** The actor skill 26 summons beside its caster; it stays for its timer. */
	public static Unit summon;
	/** The actor whose script is running. */
	public static Actor targetSprite;
	/** The actors of the stage (Units). */
	public static Vector sprites = new Vector();
	public static Vector missiles = new Vector();
	/** Items lying on the map (Effect). */
	public static Vector pickups = new Vector();

	/** The stage's commands; commandCount of them are loaded. */
	public static short[][] commands = new short[128][];
	public static int commandCount = 0;
	/** Triggers and actor scripts: event, x, y, w, h, first command, count, script id. */
	public static byte[][] triggerTable = new byte[64][];
	public static int triggerCount = 0;
	/** The running commands; the last one runs and gets the keys. */
	public static Vector commandQueue = new Vector();
	/** Disabled commands as id + map * 512, kept across maps. */
	public static short[] disabledIds = new short[128];
	public static int disabledCount = 0;

	// Sprite tables, loaded from /data/sprites.txt
	public static short[] animData;
	public static Image2[][] animFrames;
	public static short[] animHeaders = new short[64];
	public static Image2[][] animSheetPair = new Image2[16][];
	public static int[] directionMap = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
	public static byte[][] sceneSpriteInfo = new byte[64][];
	public static byte[][] sceneSpriteSlots = new byte[64][];
	public static int[][] skillFrameIndex = new int[16][];
	public static int[] skillIndexTable = new int[16];
	public static int spriteSheetCount = 0;

	// Skill tables, loaded from /data/skills.txt
	public static Skill[] monsterSpecs = null;
	public static short[][] monsterTable = new short[64][];
	public static Skill[] skillSpecs = null;
	public static short[][] skillSpecTable = new short[64][];
	/** Skill level by base id, and owned copies of cards. */
	public static short[] skillLevels = new short[64];
	public static int[] cardPoints = new int[1];

	// Texts and items, loaded from /data
	public static String[] textTable;
	public static String[] itemNames;
	public static byte[] itemData;
	public static int[] itemOffsets;
	public static int[] itemStock = new int[63];
	public static int[] itemPrices = new int[63];
	/** HP and MP each item restores. */
	static int[] itemHp = new int[63];
	static int[] itemMp = new int[63];
	/** Text of each item, name:description. */
	public static int[] itemTextIds = new int[63];
	/** Text of each quest (questStates holds their states): items.txt lines 23 to 38. */
	public static int[] questTextIds = { 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38 };
	public static short[] scriptCounters = new short[16];
	public static byte[] questStates = new byte[16];
	public static int[] skillSlotIds = { 2, 3, 4, 5, 6 };
	public static int[] trainingLevels = new int[5];
	public static int[] skillLevelCaps = { 9, 9, 9, 9, 9 };
	/** Equipment: four slots per party member. */
	public static int[][] slotItemIds = new int[4][4];
	public static int[] iconSlots = { 0, 0, 0, -1, -1, -1, -1, -1, -1 };
	public static Image2[] itemSprites;
	public static Image2[] monsterSprites;
	public static Image2[] imageCache;
	public static int imageCacheCount = 0;
	public static Image2 backgroundImage;
	public static int selectedItem = -1;
	/** Text of each shop entry. */
	static int[] shopTexts = new int[40];
	public static String heroName = "";
	public static String pendingSubtitle;
	public static int[] subtitleTimers = new int[3];

	public static SpriteCache healFx;
	public static SpriteCache mpFx;
	public static SpriteCache missFx;
	public static SpriteCache playerHitFx;
	public static SpriteCache hitFx;

	// The party
	public static int partyCount = 0;
	public static int[] partyHp = new int[4];
	public static int[] partyMaxHp = new int[4];
	public static int[] partyMp = new int[4];
	public static int[] partyMaxMp = new int[4];
	public static int[] partyExp = new int[4];
	public static int[] partyMaxExp = new int[4];
	public static int[] partyLevel = new int[4];
	public static int[] partyAttack = new int[4];
	public static int[] partyDefense = new int[4];
	/** Member ids, which are their sprite ids. */
	public static short[] partyIds = new short[4];
	public static int gold = 0;
	public static int bonusTurns = 0;
	public static int statusFlags = 0;
	public static int skillFlags = 0;
	public static int guardFlags = 0;
	/** The companion's mode: 0 attacks, 1 attacks and heals, 2 heals. */
	public static int partnerMode = 0;
	public static int rewardCount = 0;

	// State of the running command
	public static int commandFrame = 0;
	public static boolean redrawNeeded = false;
	public static boolean boxOpening = false;
	public static boolean menuBlocksInput = false;
	public static int subtitleWait = 0;
	public static int menuCursor = 0;
	public static int menuCursorB = 0;
	public static int pageStart = 0;
	public static int lineChars = 0;
	public static int textMaxLen = 0;
	public static int letterboxSize = 0;
	public static int pendingKey = 0;
	/** Scripted attack presses left, and frames between them. */
	public static short[] keyHits = new short[2];
	public static int cameraLockA = 0;
	public static int cameraLockB = 0;
	public static int eventCounter = 0;
	public static int eventToClear = 0;
	public static int shakeFrames = 0;
	public static int flashTimer = 0;
	public static int lockTimer = 0;
	public static int frameCounter = 0;

	// The stage and the view
	public static int stageId = 0;
	public static TileMap map = new TileMap();
	public static int mapId = 0;
	public static int entryPoint = 0;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int mapLeft = 0;
	public static int mapTop = 0;
	public static int panStartX = 0;
	public static int panStartY = 0;
	public static int panEndX = 0;
	public static int panEndY = 0;
	public static int maxX = 0;
	public static int maxY = 0;
	public static int heroX = 0;
	public static int heroY = 0;
	public static int heroDir = 0;
	public static int savedPartnerX = 0;
	public static int savedPartnerY = 0;
	/** Where the frozen partner walks to. */
	public static int partnerTargetX = 0;
	public static int partnerTargetY = 0;

	// Skill graphics: skillData[skillOffsets[id]] is the frame count of /fx/id.png
	public int[] skillData;
	public int skillCount;
	public int[] skillOffsets;

	/** Script counter that counts the hits on marked actors outside stage 1. */
	static final int HIT_COUNTER = 15;
	/** Frames a downed party waits before the game is over. */
	static final int GAME_OVER_WAIT = 30;
	/** Training levels stop here. */
	static final int TOP_LEVEL = 9;
	static final int STEP = 4;
	/** Facing of each key direction: up, left, right, down. */
	static final int[] KEY_DIRS = { -1, 1, 2, -1, -1, 0, 3 };
	static final int[] STEP_X = { 1, 0, -1, 0 };
	static final int[] STEP_Y = { 0, -1, 0, 1 };

	/** The actor the last pickObject found. */
	private Actor blocker;
	/** The trigger the player stands on. */
	private byte[] steppedOn;

	public GameScreen2(MusicPlayer canvas) {
		super(canvas);
		instance = this;
		textTable = GameUtil.readLines("/data/text.txt");
		String[] items = GameUtil.readLines("/data/items.txt");
		itemNames = new String[items.length];
		itemOffsets = new int[items.length];
		ByteArrayOutputStream colours = new ByteArrayOutputStream();
		for (int i = 0; i < items.length; i++) {
			int tab = items[i].indexOf('\t');
			itemNames[i] = tab < 0 ? items[i] : items[i].substring(0, tab);
			int[] ranges = tab < 0 ? new int[0] : GameUtil.parseInts(items[i].substring(tab + 1));
			itemOffsets[i] = colours.size();
			colours.write(ranges.length / 5);
			for (int k = 0; k < ranges.length; k++) {
				colours.write(ranges[k]);
			}
		}
		itemData = colours.toByteArray();
		String[] table = GameUtil.readLines("/data/itemtable.txt");
		for (int i = 0; i < table.length && i < 63; i++) {
			int[] v = GameUtil.parseInts(table[i]);
			itemTextIds[i] = v[0];
			itemPrices[i] = v[1];
			itemHp[i] = v[2];
			itemMp[i] = v[3];
		}
		heroName = textTable[3];
		playerPawn = new Unit(this);
		partnerPawn = new Chaser(this);
		summon = new Unit(this);
		summon.hp = 0;
	}

	public void loadResources() {
		redrawNeeded = true;
	}

	public void releaseResources() {
		ScriptEngine.freeCaches();
	}

	/**
	 * Loads the sprite and skill tables and their images, once, before the effect caches.
	 */
	public static void loadSkillGfx() {
		Object[][] records = GameUtil.readRecords("/data/sprites.txt");
		short[] data = new short[2048];
		int size = 0;
		for (int i = 0; i < records.length; i++) {
			String key = (String) records[i][0];
			int[] v = (int[]) records[i][1];
			if (key.equals("sheets")) {
				spriteSheetCount = v[0];
				animFrames = new Image2[v[0]][];
				for (int k = 0; k < v[0]; k++) {
					animFrames[k] = new Image2[] { Screen2.loadImage("/spr/" + k + ".png") };
				}
			} else if (key.equals("over")) {
				Image2 over = Screen2.loadImage("/spr/over" + v[0] + ".png");
				animSheetPair[v[0]] = new Image2[] { over, over };
			} else if (key.equals("anim")) {
				int row = v[0];
				for (int k = 0; k < 4; k++) {
					animHeaders[row * 4 + k] = (short) v[1 + k];
				}
				int frames = (v.length - 5) / 5;
				skillIndexTable[row] = size;
				data[size++] = (short) frames;
				skillFrameIndex[row] = new int[frames];
				for (int f = 0; f < frames; f++) {
					int[] part = { v[5 + f * 5], v[6 + f * 5], v[7 + f * 5], v[8 + f * 5] << 8 | v[9 + f * 5] };
					skillFrameIndex[row][f] = size;
					data[size++] = 1;
					for (int k = 0; k < 4; k++) {
						data[size++] = (short) part[k];
					}
				}
			} else if (key.equals("sprite")) {
				byte[] info = new byte[26];
				for (int k = 0; k < 8; k++) {
					info[k] = (byte) v[1 + k];
				}
				info[25] = (byte) v[9];
				sceneSpriteInfo[v[0]] = info;
				sceneSpriteSlots[v[0]] = new byte[v.length - 10];
				for (int k = 10; k < v.length; k++) {
					sceneSpriteSlots[v[0]][k - 10] = (byte) v[k];
				}
			}
		}
		animData = new short[size];
		System.arraycopy(data, 0, animData, 0, size);

		records = GameUtil.readRecords("/data/skills.txt");
		int[] fx = new int[64];
		instance.skillOffsets = new int[64];
		instance.skillCount = 0;
		int count = 1;
		for (int i = 0; i < records.length; i++) {
			String key = (String) records[i][0];
			int[] v = (int[]) records[i][1];
			short[] row = new short[v.length - 1];
			for (int k = 1; k < v.length; k++) {
				row[k - 1] = (short) v[k];
			}
			if (key.equals("skill")) {
				monsterTable[v[0]] = row;
			} else if (key.equals("spec")) {
				skillSpecTable[v[0]] = row;
			} else if (key.equals("fx")) {
				// Record 0 holds no frames, for the ids without graphics.
				instance.skillOffsets[v[0]] = count;
				fx[count++] = v[1];
				if (v[0] >= instance.skillCount) {
					instance.skillCount = v[0] + 1;
				}
			}
		}
		instance.skillData = new int[count];
		System.arraycopy(fx, 0, instance.skillData, 0, count);
		summon.setSpriteId(3);
		summon.initSkills();
	}

	/**
	 * The frames of skill graphic resId: its sheet cut into skillData's frame count when cut is
	 * set, else the whole sheet as one frame. Null when it has none.
	 */
	public Image2[][] loadSkillSprites(int resId, boolean cut) {
		if (resId < 0 || resId >= skillCount || skillData[skillOffsets[resId]] <= 0) {
			return null;
		}
		Image2 sheet = Screen2.loadImage("/fx/" + resId + ".png");
		if (sheet == null) {
			return null;
		}
		if (!cut) {
			return new Image2[][] { { sheet } };
		}
		int frames = skillData[skillOffsets[resId]];
		int w = sheet.getWidth() / frames;
		Image2[] cells = new Image2[frames];
		for (int f = 0; f < frames; f++) {
			cells[f] = new Image2(Image.createImage(sheet.toImage(), f * w, 0, w, sheet.getHeight(), Sprite.TRANS_NONE));
		}
		return new Image2[][] { cells };
	}

	/**
	 * Draws frame of a skill graphic centred on (x, y) on layer z (0, the screen); true once the
	 * frames are used up.
	 */
	public boolean drawSkillFrame(Graphics g, Image2[][] frames, int resId, int frame, int x, int y, int z) {
		if (frame >= frames[z].length) {
			return true;
		}
		frames[z][frame].draw(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
		return false;
	}

	public int getScrollX() {
		return scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}

	public TileMap getMap() {
		return map;
	}

	/**
	 * The left edge actors may walk to: the view's edge while the camera is locked, else 0.
	 */
	public int getBoundX() {
		return cameraLockA != 0 ? scrollX : 0;
	}

	/**
	 * Whether a visible, living actor of the stage covers world point (x, y); it is kept as the
	 * blocker.
	 */
	public boolean pickObject(int x, int y) {
		for (int i = 0; i < sprites.size(); i++) {
			Actor a = (Actor) sprites.elementAt(i);
			// The point's offset from the actor's foot, against its box's offsets from the same.
			int dx = x - a.getWorldX() + a.getDrawX();
			int dy = y - a.getWorldY() + a.getDrawY();
			if (!a.hidden && a.isAlive() && dx >= a.boxLeft() && dx <= a.boxRight() && dy >= a.boxTop() && dy <= a.boxBottom()) {
				blocker = a;
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs an actor's script when its event is code (1 talk, 2 touch, 14 death): its commands are
	 * queued. True when it ran.
	 */
	public boolean runScript(byte[] script, int code, Actor actor) {
		if ((script[0] & 0xff) != code) {
			return false;
		}
		targetSprite = actor;
		applyTrigger(script);
		return true;
	}

	/**
	 * A talk (talk true) or a touch (false) on the actor.
	 */
	public boolean matchScript(byte[] script, boolean talk, Actor actor) {
		return runScript(script, talk ? 1 : 2, actor);
	}

	/**
	 * Queues the trigger's commands, the count of ids from its first, so that they run in order.
	 */
	public static void applyTrigger(byte[] trigger) {
		for (int i = trigger[6] - 1; i >= 0; i--) {
			short[] cmd = findCommand((trigger[5] & 0xff) + i);
			if (cmd != null) {
				resetCommand(cmd, (short) 0);
				ScriptEngine.queueCommand(cmd);
			}
		}
	}

	/**
	 * Makes a command ready to run again: not done, not started, its state value v.
	 */
	public static void resetCommand(short[] cmd, short v) {
		cmd[6] &= ~0x11;
		cmd[8] = v;
	}

	/**
	 * The stage command with id, else the queued one, else null.
	 */
	public static short[] findCommand(int id) {
		for (int i = 0; i < commandCount; i++) {
			if (commands[i][2] == id) {
				return commands[i];
			}
		}
		for (int i = 0; i < commandQueue.size(); i++) {
			short[] cmd = (short[]) commandQueue.elementAt(i);
			if (cmd[2] == id) {
				return cmd;
			}
		}
		return null;
	}

	public static short[] getCommand(int i, boolean b) {
		return commands[i];
	}

	/**
	 * The running command, or null.
	 */
	public static Object currentCommand() {
		return commandQueue.isEmpty() ? null : commandQueue.lastElement();
	}

	/**
	 * A party member's pawn: 0 the player, else the partner.
	 */
	static Unit pawnOf(int member) {
		return member == 0 ? playerPawn : partnerPawn;
	}

	/**
	 * The pawn with id: 254 and 255 are the player, other ids the stage's actors.
	 */
	public static Actor findPawn(int id) {
		if (id >= 254) {
			return playerPawn;
		}
		for (int i = 0; i < sprites.size(); i++) {
			Actor a = (Actor) sprites.elementAt(i);
			if (a.getSpriteId() == id) {
				return a;
			}
		}
		return null;
	}

	public static void setPawnHp(int pawn, int v) {
		Actor a = findPawn(pawn);
		if (a == playerPawn) {
			partyHp[0] = v < partyMaxHp[0] ? v : partyMaxHp[0];
		} else if (a != null) {
			a.hp = v;
		}
	}

	public static void setPawnMp(int pawn, int v) {
		Actor a = findPawn(pawn);
		if (a == playerPawn) {
			partyMp[0] = v < partyMaxMp[0] ? v : partyMaxMp[0];
		} else if (a != null) {
			a.mpShort = (short) v;
		}
	}

	public static int getPawnMp(int pawn) {
		Actor a = findPawn(pawn);
		if (a == playerPawn) {
			return partyMp[0];
		}
		return a != null ? a.mpShort : 0;
	}

	/**
	 * Creates a missile of kind for owner, facing the owner's way from its position, with the
	 * kind's speed, lifetime and box. It hits up to priority targets (at least one) and takes
	 * cost MP from the player it hits. Missiles an owner fires in one frame are one attack.
	 */
	public static Missile createMissile(Actor owner, int kind, int damage, int priority, short cost) {
		Missile m = new Missile(instance);
		m.owner = owner;
		m.kind = kind;
		m.baseDamage = damage;
		m.hitsLeft = priority > 1 ? priority : 1;
		m.drain = cost;
		m.setDir(owner.getDir());
		m.setWorldX(owner.getWorldX());
		m.setWorldY(owner.getWorldY() - 8);
		m.srcX = owner.getWorldX();
		m.srcY = owner.getWorldY();
		m.friendly = owner == playerPawn || owner == partnerPawn || owner == summon;
		short[] spec = skillSpecTable[kind];
		if (spec != null) {
			m.speed = spec[0];
			m.lifetime = spec[2];
			m.width = spec[3];
			m.height = spec[4];
			m.piercing = spec[5] != 0;
		}
		m.offsetX = m.width / 2;
		m.offsetY = m.height / 2;
		if (owner != lastShooter || frameCounter != lastShotFrame) {
			attackSeq++;
		}
		lastShooter = owner;
		lastShotFrame = frameCounter;
		m.attackSeq = attackSeq;
		missiles.addElement(m);
		return m;
	}

	private static int attackSeq = 0;
	private static Actor lastShooter;
	private static int lastShotFrame;

	/**
	 * MP the skill of skillKey costs.
	 */
	public static int skillMpCost(int skillKey) {
		return monsterTable[skillKey][0];
	}

	/**
	 * Base strength of a level: 40 at level 1, 100 at level 4.
	 */
	public static int levelBonusA(int level) {
		return 20 * level + 20;
	}

	/**
	 * Gold the next training level costs; negative at the top level.
	 */
	public static int trainingCost(int level) {
		if (level >= TOP_LEVEL) {
			return -1;
		}
		return level * 100;
	}

	public static void recalcStats(int member) {
		int level = partyLevel[member];
		partyMaxHp[member] = 80 + level * 20;
		partyMaxMp[member] = 20 + level * 10;
		partyAttack[member] = 8 + level * 2;
		partyDefense[member] = 2 + level;
		partyMaxExp[member] = level * 100;
		if (member == 0) {
			// Each training level above the first adds 2 to the player's attack.
			for (int i = 0; i < trainingLevels.length; i++) {
				partyAttack[0] += (trainingLevels[i] - 1) * 2;
			}
		}
		if (partyHp[member] > partyMaxHp[member]) {
			partyHp[member] = partyMaxHp[member];
		}
		if (partyMp[member] > partyMaxMp[member]) {
			partyMp[member] = partyMaxMp[member];
		}
	}

	/**
	 * The pawns of the party take their members' sprites; with place the partner steps in
	 * beside the player.
	 */
	public static void refreshParty(boolean place) {
		rebindSpritesAt(0, partyCount);
		if (place) {
			partnerPawn.setWorldX(playerPawn.getWorldX() - 20);
			partnerPawn.setWorldY(playerPawn.getWorldY());
		}
	}

	/**
	 * Members first to first + count - 1 take their member id's sprite, fresh.
	 */
	public static void rebindSpritesAt(int first, int count) {
		for (int m = first; m < first + count && m < 2; m++) {
			Unit pawn = pawnOf(m);
			pawn.setSpriteId(partyIds[m]);
			pawn.reset();
			pawn.setLocked(true);
		}
	}

	/**
	 * Sets the four equipment slots of a member.
	 */
	public static void equipSlot(int member, int a, int b, int c, int d) {
		slotItemIds[member][0] = a;
		slotItemIds[member][1] = b;
		slotItemIds[member][2] = c;
		slotItemIds[member][3] = d;
		recalcStats(member);
	}

	/**
	 * Uses item on a party member; a revive item serves its own member, 62 the player and 13 the
	 * partner. Mode bits: 1 restores the item's HP, 2 its MP, 4 stands a downed member with HP
	 * back up.
	 */
	public static void useItem(int item, int member, int mode) {
		if (revivedBy(item) >= 0) {
			member = revivedBy(item);
		}
		Unit pawn = pawnOf(member);
		if ((mode & 1) != 0 && itemHp[item] > 0) {
			pawn.damage(-itemHp[item]);
		}
		if ((mode & 2) != 0 && itemMp[item] > 0 && member == 0) {
			pawn.spendMp(-itemMp[item]);
		}
		if ((mode & 4) != 0 && partyHp[member] > 0 && (pawn.getState() == 5 || pawn.getState() == 9 || !pawn.isLocked())) {
			pawn.setLocked(true);
			pawn.setState(0);
			pawn.savedState = -1;
			WarFire.gameOverState = 0;
		}
	}

	/**
	 * The member a revive item stands up: 0 for 62, 1 for 13; -1 for any other item.
	 */
	static int revivedBy(int item) {
		return item == 62 ? 0 : item == 13 ? 1 : -1;
	}

	/**
	 * A party member went down with no revive item (2 the player, 3 the partner): the game-over
	 * wait starts.
	 */
	public static void startGameOverWait(int slot) {
		WarFire.gameOverTimer = GAME_OVER_WAIT;
	}

	public static int randomRange(int lo, int hi) {
		return GameUtil.random(lo, hi);
	}

	/**
	 * 4 in one case of five: a hit that draws it knocks the actor back.
	 */
	public static int pickRandomSlot() {
		return GameUtil.random(0, 5);
	}

	public static void bumpDamageCount() {
		scriptCounters[HIT_COUNTER]++;
	}

	public static void setSoundEnabled(boolean on) {
		Screen2.soundOn = on;
		if (on) {
			MusicPlayer.playTrack(Screen2.musicPath);
		} else {
			MusicPlayer.stopMusic();
		}
	}

	public static int portraitIndex(int id) {
		return id >= 0 && id < monsterSprites.length ? id : 0;
	}

	/**
	 * Drops the stage's actors, missiles and pick-ups.
	 */
	public static void clearSprites() {
		sprites.removeAllElements();
		missiles.removeAllElements();
		pickups.removeAllElements();
		summon.hp = 0;
		summon.timer = 0;
	}

	/**
	 * Part part of a text whose parts are split by "/n"; the whole text when it has no such part.
	 */
	public static String splitLine(String s, int part) {
		int from = 0;
		for (int i = 0; i < part; i++) {
			int k = s.indexOf("/n", from);
			if (k < 0) {
				return s;
			}
			from = k + 2;
		}
		int end = s.indexOf("/n", from);
		return end < 0 ? s.substring(from) : s.substring(from, end);
	}

	/**
	 * Whether the rest of the text, from the page shown, fits on the page's two lines.
	 */
	public static boolean textFits(int textId) {
		return itemNames[textId].length() - pageStart <= lineChars * 2;
	}

	public static void setShopSlot(int slot, int textId) {
		shopTexts[slot] = textId;
	}

	/**
	 * The name of a name:description text.
	 */
	static String nameOf(int textId) {
		String s = itemNames[textId];
		int colon = s.indexOf(':');
		return colon < 0 ? s : s.substring(0, colon);
	}

	/**
	 * Places the party at entry point entry of the loaded map and plays its track.
	 */
	public static void startMap(int entry, int map) {
		stageId = map;
		Vector entries = SceneManager.getInstance().entries;
		int[] e = (int[]) entries.elementAt(entry < entries.size() ? entry : 0);
		playerPawn.setWorldX(e[0]);
		playerPawn.setWorldY(e[1]);
		heroDir = e[2];
		playerPawn.setState(0);
		partnerPawn.setWorldX(e[0] - 20);
		partnerPawn.setWorldY(e[1]);
		syncView(e[0], e[1]);
		updateAll();
		MusicPlayer.playTrack(Screen2.musicPath);
	}

	/**
	 * Centres the view on (x, y), within the map; a locked axis stays.
	 */
	public static void syncView(int x, int y) {
		if (cameraLockA == 0) {
			scrollX = clamp(x - Screen2.width() / 2, map.getCols() * Screen2.tileW - Screen2.width());
		}
		if (cameraLockB == 0) {
			scrollY = clamp(y - Screen2.height() / 2, map.getRows() * Screen2.tileH - Screen2.height());
		}
	}

	private static int clamp(int v, int max) {
		if (v > max) {
			v = max;
		}
		return v < 0 ? 0 : v;
	}

	/**
	 * Brings the hero's position and every actor's view up to date; the downed take their death
	 * pose and the dead leave the stage.
	 */
	public static void updateAll() {
		heroX = playerPawn.getWorldX();
		heroY = playerPawn.getWorldY();
		playerPawn.setDir(heroDir);
		playerPawn.updateView(true);
		downPose(playerPawn);
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Actor a = (Actor) sprites.elementAt(i);
			a.updateView(true);
			downPose(a);
			removeIfDead(a);
		}
	}

	private static void downPose(Actor a) {
		if (a.getHp() <= 0 && a.getState() != 5 && a.getState() != 9) {
			a.setState(5);
		}
	}

	/**
	 * An actor whose death ran (it is unlocked at 0 HP) leaves the stage.
	 */
	private static void removeIfDead(Actor a) {
		if (!a.isLocked() && a.getHp() <= 0) {
			sprites.removeElement(a);
		}
	}

	/**
	 * A new game on stage: the party and its goods as at the start, then the stage is entered.
	 */
	public void startNewGame(int stage) {
		partyCount = 2;
		for (int i = 0; i < 4; i++) {
			partyIds[i] = (short) i;
			partyLevel[i] = 1;
			partyExp[i] = 0;
			for (int k = 0; k < 4; k++) {
				slotItemIds[i][k] = 0;
			}
		}
		for (int i = 0; i < itemStock.length; i++) {
			itemStock[i] = 0;
		}
		itemStock[7] = 3;
		slotItemIds[0][2] = skillSlotIds[0];
		for (int i = 0; i < trainingLevels.length; i++) {
			trainingLevels[i] = 1;
		}
		for (int i = 0; i < skillLevels.length; i++) {
			skillLevels[i] = 0;
		}
		for (int i = 0; i < scriptCounters.length; i++) {
			scriptCounters[i] = 0;
			questStates[i] = 0;
		}
		for (int i = 0; i < 4; i++) {
			recalcStats(i);
			partyHp[i] = partyMaxHp[i];
			partyMp[i] = partyMaxMp[i];
		}
		gold = 100;
		cardPoints[0] = 0;
		statusFlags = 0;
		skillFlags = 0;
		guardFlags = 0;
		partnerMode = 1; // the companion attacks and heals
		bonusTurns = 0;
		disabledCount = 0;
		cameraLockA = 0;
		cameraLockB = 0;
		letterboxSize = 0;
		pendingKey = 0;
		menuBlocksInput = false;
		heroName = textTable[3];
		WarFire.gameOverState = 0;
		WarFire.gameOverTimer = -1;
		commandQueue.removeAllElements();
		refreshParty(false);
		short[] cmd = new short[30];
		ScriptEngine.initCommand(cmd, 250, (short) 4);
		cmd[14] = (short) stage;
		cmd[15] = 0;
		cmd[16] = 2;
		ScriptEngine.queueCommand(cmd);
		MusicPlayer.instance.showGameScreen();
	}

	/**
	 * Back from the pause menu: the world draws itself anew and its track plays on.
	 */
	public void continueGame() {
		redrawNeeded = true;
		MusicPlayer.playTrack(Screen2.musicPath);
	}

	/**
	 * The menu takes over the canvas.
	 */
	public void returnToMenu() {
		MusicPlayer.instance.setScreen(GameScreen.instance);
	}

	/**
	 * Writes the game to save slot 0..2: time, stage and name, then what the game needs to go on.
	 */
	public static void saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(System.currentTimeMillis());
			out.writeInt(mapId);
			out.writeUTF(heroName);
			out.writeInt(playerPawn.getWorldX());
			out.writeInt(playerPawn.getWorldY());
			out.writeInt(heroDir);
			out.writeInt(partyCount);
			out.writeInt(gold);
			out.writeInt(statusFlags);
			out.writeInt(skillFlags);
			out.writeInt(guardFlags);
			out.writeInt(partnerMode);
			out.writeInt(bonusTurns);
			out.writeInt(disabledCount);
			int[][] ints = savedInts();
			for (int i = 0; i < ints.length; i++) {
				for (int k = 0; k < ints[i].length; k++) {
					out.writeInt(ints[i][k]);
				}
			}
			short[][] shorts = savedShorts();
			for (int i = 0; i < shorts.length; i++) {
				for (int k = 0; k < shorts[i].length; k++) {
					out.writeShort(shorts[i][k]);
				}
			}
			out.write(questStates);
			byte[] data = bytes.toByteArray();
			MusicPlayer.saves().setRecord(slot + 1, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the game of save slot 0..2 and goes on in the world where it was saved.
	 */
	public static void loadGame(int slot) {
		try {
			byte[] data = MusicPlayer.saves().getRecord(slot + 1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readLong();
			int stage = in.readInt();
			heroName = in.readUTF();
			int x = in.readInt();
			int y = in.readInt();
			int dir = in.readInt();
			partyCount = in.readInt();
			gold = in.readInt();
			statusFlags = in.readInt();
			skillFlags = in.readInt();
			guardFlags = in.readInt();
			partnerMode = in.readInt();
			bonusTurns = in.readInt();
			disabledCount = in.readInt();
			int[][] ints = savedInts();
			for (int i = 0; i < ints.length; i++) {
				for (int k = 0; k < ints[i].length; k++) {
					ints[i][k] = in.readInt();
				}
			}
			short[][] shorts = savedShorts();
			for (int i = 0; i < shorts.length; i++) {
				for (int k = 0; k < shorts[i].length; k++) {
					shorts[i][k] = in.readShort();
				}
			}
			in.readFully(questStates);
			for (int i = 0; i < 4; i++) {
				recalcStats(i);
			}
			WarFire.gameOverState = 0;
			WarFire.gameOverTimer = -1;
			commandQueue.removeAllElements();
			map.clear();
			clearSprites();
			SceneManager.getInstance().reset();
			SceneManager.getInstance().getLoader().load(stage, 0);
			startMap(0, stage);
			playerPawn.setWorldX(x);
			playerPawn.setWorldY(y);
			heroDir = dir;
			refreshParty(true);
			syncView(x, y);
			updateAll();
			MusicPlayer.instance.showGameScreen();
		} catch (Exception e) {
		}
	}

	/**
	 * The int tables a save holds, in their order.
	 */
	private static int[][] savedInts() {
		return new int[][] { partyLevel, partyHp, partyMp, partyExp, itemStock, trainingLevels, cardPoints, slotItemIds[0],
				slotItemIds[1], slotItemIds[2], slotItemIds[3] };
	}

	private static short[][] savedShorts() {
		return new short[][] { partyIds, skillLevels, scriptCounters, disabledIds };
	}

	/**
	 * One frame of the world: the running command gets the frame (and the keys), otherwise the
	 * player, the foes, missiles, pick-ups and triggers move on.
	 */
	public void paint(Graphics g) {
		frameCounter++;
		Rng.yOffset = GameUtil.random(0, 3);
		if (WarFire.selectedOffer >= 0) {
			ScriptEngine.deliverPurchase();
		}
		if (WarFire.gameOverTimer >= 0) {
			WarFire.gameOverTimer--;
		}
		short[] head = (short[]) currentCommand();
		updateAll();
		partnerPawn.chase(head != null);
		if (head == null) {
			updateWorld();
		}
		if (head == null || redrawNeeded) {
			drawScene(g);
		}
		redrawNeeded = false;
		if (head == null) {
			Screen2.addHitRegion(9, 20002, Screen2.width() - 40, Screen2.height() - 40, 40, 40);
		} else if (ScriptEngine.executeCommand(g, head)) {
			commandQueue.removeElement(head);
		}
	}

	/**
	 * Keys go to the running command; without one, back pauses to the menu, directions walk and
	 * confirm talks to the actor ahead or attacks.
	 */
	public void handleKey(int key) {
		short[] head = (short[]) currentCommand();
		if (head != null) {
			ScriptEngine.handleKey(head, key);
			return;
		}
		if (Screen2.mapCommand(key) == 20002) {
			GameScreen.enableExtraMenus();
			return;
		}
		if (menuBlocksInput || lockTimer > 0 || partyHp[0] <= 0) {
			return;
		}
		int action = Screen2.mapAction(key);
		if (action > 0 && action < KEY_DIRS.length && KEY_DIRS[action] >= 0) {
			step(KEY_DIRS[action]);
		} else if (Screen2.mapCommand(key) == 20000) {
			int d = playerPawn.getDir();
			blocker = null;
			if (pickObject(playerPawn.getWorldX() + STEP_X[d] * 16, playerPawn.getWorldY() - 4 + STEP_Y[d] * 16)
					&& !Screen2.isFoe(blocker)) {
				blocker.notifyScripts(true);
			} else {
				playerPawn.triggerSkills(key, (byte) 1);
			}
		}
	}

	/**
	 * The player turns to d and walks a step; walking into an actor touches it.
	 */
	private void step(int d) {
		heroDir = d;
		playerPawn.faceDir(d);
		playerPawn.updateSprite(d);
		if (playerPawn.getState() == 0) {
			playerPawn.setState(1);
		}
		blocker = null;
		if (!playerPawn.tryMove(STEP_X[d] * STEP, STEP_Y[d] * STEP, 0) && blocker != null) {
			blocker.notifyScripts(false);
		}
	}

	private void updateWorld() {
		int held = MusicPlayer.instance.held;
		if (lockTimer > 0) {
			lockTimer--;
		} else if (!menuBlocksInput && partyHp[0] > 0 && held > 0 && held < KEY_DIRS.length && KEY_DIRS[held] >= 0) {
			step(KEY_DIRS[held]);
		} else if (playerPawn.getState() == 1) {
			playerPawn.setState(0);
		}
		// Scripted attack presses: keyHits[0] presses, one every keyHits[1] frames.
		if (pendingKey != 0 && frameCounter % (keyHits[1] > 0 ? keyHits[1] : 1) == 0) {
			playerPawn.triggerSkills(pendingKey, (byte) 1);
			if (--keyHits[0] <= 0) {
				pendingKey = 0;
			}
		}
		// Foes near the player turn to it and attack, each on its own beat.
		for (int i = 0; i < sprites.size(); i++) {
			Actor a = (Actor) sprites.elementAt(i);
			int dx = playerPawn.getWorldX() - a.getWorldX();
			int dy = playerPawn.getWorldY() - a.getWorldY();
			if (Screen2.isFoe(a) && a.isLocked() && partyHp[0] > 0 && Math.abs(dx) < 96 && Math.abs(dy) < 64
					&& (frameCounter + i * 5) % 20 == 0) {
				a.setDir(Screen2.dirTo(0, 0, dx, dy));
				a.triggerSkills(20004, (byte) 1);
			}
		}
		for (int i = missiles.size() - 1; i >= 0; i--) {
			if (!((Missile) missiles.elementAt(i)).update()) {
				missiles.removeElementAt(i);
			}
		}
		for (int i = pickups.size() - 1; i >= 0; i--) {
			if (!((Effect) pickups.elementAt(i)).update()) {
				pickups.removeElementAt(i);
			}
		}
		if (summon.timer > 0) {
			summon.timer--;
			summon.hp = summon.timer * summon.maxHp / (summon.duration > 0 ? summon.duration : 1);
		}
		// A step trigger runs when the player walks onto it.
		int tx = playerPawn.getWorldX() / Screen2.tileW;
		int ty = (playerPawn.getWorldY() - 1) / Screen2.tileH;
		byte[] on = null;
		for (int i = 0; i < triggerCount; i++) {
			byte[] t = triggerTable[i];
			if (t[0] == 0 && tx >= t[1] && tx < t[1] + t[3] && ty >= t[2] && ty < t[2] + t[4]) {
				on = t;
			}
		}
		if (on != null && on != steppedOn) {
			applyTrigger(on);
		}
		steppedOn = on;
		syncView(playerPawn.getWorldX(), playerPawn.getWorldY());
	}

	private void drawScene(Graphics g) {
		int shake = 0;
		if (shakeFrames > 0) {
			shakeFrames--;
			shake = (shakeFrames & 1) == 0 ? 3 : -3;
		}
		g.translate(shake, 0);
		Screen2.drawBackground(g, 0);
		map.draw(g, scrollX, scrollY);
		for (int i = 0; i < pickups.size(); i++) {
			((Effect) pickups.elementAt(i)).draw(g);
		}
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Unit a = (Unit) sprites.elementAt(i);
			if (!a.hidden) {
				a.drawSprite(g);
				removeIfDead(a);
			}
		}
		if (summon.isAlive() && !summon.hidden) {
			summon.updateView(true);
			summon.drawSprite(g);
		}
		if (partnerPawn.isLocked() || partnerPawn.getHealth() > 0) {
			partnerPawn.drawSprite(g);
		}
		playerPawn.drawSprite(g);
		for (int i = 0; i < missiles.size(); i++) {
			((Missile) missiles.elementAt(i)).render(g);
		}
		g.translate(-shake, 0);
		ScriptEngine.drawStatBar(g, 4, 4, 64, 7, 0, 0);
		ScriptEngine.drawStatBar(g, 4, 13, 64, 7, 0, 1);
		if (flashTimer > 0) {
			flashTimer--;
			if ((flashTimer & 2) != 0) {
				g.setColor(0xffffff);
				g.drawRect(3, 12, 65, 8);
			}
		}
		if (subtitleWait > 0) {
			subtitleWait--;
			if (pendingSubtitle != null) {
				Screen2.drawBox(g, 4, 24, Screen2.width() - 8, Screen2.lineH + 6, 3, 0x202020, 6);
				Screen2.drawText(g, pendingSubtitle, 0xffff00, Screen2.width() / 2, 27, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (letterboxSize > 0) {
			g.setColor(0);
			g.fillRect(0, 0, Screen2.width(), letterboxSize);
			g.fillRect(0, Screen2.height() - letterboxSize, Screen2.width(), letterboxSize);
		}
	}

	/**
	 * The text box of dialogs and titled menus, opening over three frames (at once for a dialog
	 * that follows another), with the speaker's portrait on side 0 (left) or 1 (right) and its
	 * name. The text is shown once the box is open.
	 */
	public static void drawDialogBox(Graphics g, int icon, int side, int nameId) {
		int top = Screen2.height() - Screen2.lineH * 3 - 8;
		int h = Screen2.height() - 4 - top;
		if (ScriptEngine.menuState == 1) {
			ScriptEngine.menuState = 2;
		} else if (ScriptEngine.menuState < 2) {
			ScriptEngine.menuAnim++;
			h = h * ScriptEngine.menuAnim / 3;
			if (ScriptEngine.menuAnim >= 3) {
				ScriptEngine.menuState = 2;
			}
		}
		boxOpening = ScriptEngine.menuState < 2;
		Screen2.drawBox(g, 2, Screen2.height() - 4 - h, Screen2.width() - 4, h, 3, 0x000040, 8);
		if (icon > 0 && !boxOpening) {
			int x = side == 0 ? 4 : Screen2.width() - 20;
			monsterSprites[portraitIndex(icon)].draw(g, x, top - 18);
			if (nameId > 0) {
				Screen2.drawText(g, nameOf(nameId), 0xffffff, side == 0 ? x + 20 : x - 4, top - 16, side == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/**
	 * An option label, from character from; a label with colour ranges takes the first one's
	 * colour.
	 */
	public static void drawLabel(Graphics g, String s, int textId, int from, int x, int y) {
		int off = itemOffsets[textId];
		if (itemData[off] > 0) {
			g.setColor(itemData[off + 1] & 0xff, itemData[off + 2] & 0xff, itemData[off + 3] & 0xff);
		}
		g.setFont(Screen2.font);
		g.drawString(s.substring(from), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A notice box across the screen, x from its edges and centred on y, drawn in box mode.
	 */
	public static void drawNotice(Graphics g, String s, int x, int y, int mode) {
		int w = Screen2.width() - x * 2;
		String[] lines = Screen2.wrapText(s, Screen2.font, w - 8);
		int h = lines.length * Screen2.lineH + 8;
		Screen2.drawBox(g, x, y - h / 2, w, h, mode, 0x303060, 8);
		for (int i = 0; i < lines.length; i++) {
			Screen2.drawText(g, lines[i], 0xffffff, Screen2.width() / 2, y - h / 2 + 4 + i * Screen2.lineH, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void drawCenteredText(Graphics g, String s, int x, int y, int anchor) {
		Screen2.drawText(g, s, 0xffffff, x, y, anchor);
	}

	/**
	 * Draws value with the digit strip digits (ten digits of w by h), gap pixels apart, from x or,
	 * with alignRight, up to x.
	 */
	public static void drawDigits(Graphics g, Image2 digits, int value, int x, int y, int w, int h, int gap, boolean alignRight) {
		String s = String.valueOf(value);
		int left = alignRight ? x - s.length() * (w + gap) : x;
		Screen2.saveClip(g);
		for (int i = 0; i < s.length(); i++) {
			int d = s.charAt(i) - '0';
			int cx = left + i * (w + gap);
			if (d >= 0 && d <= 9) {
				g.setClip(cx, y, w, h);
				digits.draw(g, cx - d * w, y);
			}
		}
		Screen2.restoreClip(g);
	}

	/**
	 * The save panel's background: the photo, and a frame that blinks with the frame count.
	 */
	public static void drawFrameBox(Graphics g, int x, int y, int w, int h, int frame) {
		if (backgroundImage != null) {
			Screen2.saveClip(g);
			g.setClip(x, y, w, h);
			backgroundImage.draw(g, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
			Screen2.restoreClip(g);
		}
		g.setColor(frame / 4 % 2 == 0 ? 0xffffff : 0xffcc00);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/**
	 * The shop's grid of two columns. state holds the cursor's column and row and the top row
	 * shown; they are kept within the list, and selectedItem becomes the item under the cursor.
	 * Each cell is a touch region 20400 + row * 16 + column.
	 */
	public static void drawShopGrid(int x, int y, int w, int h, Graphics g, short[] state, short[] cmd) {
		int count = cmd[22];
		int cols = 2;
		int cellW = w / cols;
		int cellH = Screen2.lineH + 6;
		int shown = h / cellH > 0 ? h / cellH : 1;
		if (count == 0) {
			selectedItem = -1;
			return;
		}
		int lastRow = (count - 1) / cols;
		state[1] = (short) (state[1] < 0 ? 0 : state[1] > lastRow ? lastRow : state[1]);
		state[0] = (short) (state[0] < 0 ? 0 : state[0] >= cols ? cols - 1 : state[0]);
		if (state[1] * cols + state[0] >= count) {
			state[0] = (short) ((count - 1) % cols);
		}
		if (state[1] < state[2]) {
			state[2] = state[1];
		} else if (state[1] >= state[2] + shown) {
			state[2] = (short) (state[1] - shown + 1);
		}
		int index = state[1] * cols + state[0];
		selectedItem = cmd[24 + index * 3];
		for (int k = state[2] * cols; k < count && k < (state[2] + shown) * cols; k++) {
			int item = cmd[24 + k * 3];
			int cx = x + (k % cols) * cellW;
			int cy = y + (k / cols - state[2]) * cellH;
			if (k == index) {
				Screen2.drawBox(g, cx - 2, cy - 2, cellW - 4, cellH, 2, -1, 4);
			}
			itemSprites[item].draw(g, cx, cy);
			int price = cmd[18] == 0 ? itemPrices[item] / 2 : itemPrices[item];
			Screen2.drawText(g, nameOf(shopTexts[k]), 0xffffff, cx + 18, cy, Graphics.TOP | Graphics.LEFT);
			Screen2.drawText(g, String.valueOf(price), 0xffff00, cx + cellW - 24, cy, Graphics.TOP | Graphics.RIGHT);
			Screen2.addHitRegion(9, 20400 + (k / cols) * 16 + k % cols, cx, cy, cellW, cellH);
		}
	}
}
