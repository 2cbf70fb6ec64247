import javax.microedition.lcdui.Graphics;

// Cache for skill sprites (manages animation frames)
public class SpriteCache {

	/**
	 * Null whenever the frames are not loaded; acquire() and load() fill it, and release() clears
	 * it unless keepLoaded is set.
	 */
	private Image2[][] frames = null;
	private int refCount = 0;
	private SpriteCache self = null;
	private GameScreen2 owner;
	private int resId = -1;
	private boolean keepLoaded = false;

	// Standard constructor
	public SpriteCache(int id, GameScreen2 owner) {
		resId = id;
		this.owner = owner;
		self = this;
	}

	// Constructor that loads the frames at once and keeps them loaded
	public SpriteCache(int id, GameScreen2 owner, boolean preload) {
		resId = id;
		this.owner = owner;
		self = this;
		// keepLoaded is set whatever preload holds, so release() never drops these frames until
		// setKeepLoaded(false).
		keepLoaded = true;
		load();
	}

	// Value from the owner's skill table for this resource
	public final int lookupValue() {
		if (resId == -1) return 0;
		// No skill table, or an id at or past skillCount, yields 0 instead of an out-of-range
		// read.
		if (owner.skillData == null || resId >= owner.skillCount) return 0;
		return owner.skillData[owner.skillOffsets[resId]];
	}

	// Draw sprite at given frame and position
	public final int draw(Graphics g, int frame, int x, int y) {
		// -1 means nothing is loaded; a negative frame counts as drawn and returns 1.
		if (frames == null) return -1;
		if (frame < 0) return 1;
		if (owner.drawSkillFrame(g, frames, resId, frame, x, y, 0)) {
			return 1;
		}
		return 0;
	}

	// Increase reference count
	public void acquire() {
		refCount++;
		if (frames == null) {
			load();
		}
	}

	// Decrease reference count
	public void release() {
		refCount--;
		// The count never goes below 0, so extra release() calls cannot leave it negative.
		if (refCount <= 0) {
			refCount = 0;
			if (!keepLoaded) {
				frames = null;
			}
		}
	}

	// Set whether to keep in memory
	public void setKeepLoaded(boolean keep) {
		keepLoaded = keep;
	}

	// Load the frames for this resource
	public void load() {
		if (resId == -1) return;
		frames = owner.loadSkillSprites(resId, true);
	}
}
