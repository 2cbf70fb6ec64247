import java.util.Random;
import java.util.Vector;

/**
 * A skill runs a clock from startTime toward endTime over a timeline of (times[i], values[i])
 * entries. tick is expected once per frame, and the skill has a cooldown and a repeat count.
 */
public class Skill {
    public short slot = 0;
    public short kind = 0;
    public short startTime = 0;
    public short endTime = 0;
    public short baseCooldown = 0;
    /**
     * A cooldown of -1 means ready. fireIfReady only starts the skill while cooldown is negative,
     * and an inactive tick counts it down until it reaches -1.
     */
    public short cooldown = -1;
    public short maxCount = 0;
    public short count = 0;
    public short length = 0;
    public short[] values;   // action per timeline entry 
    public short[] times;    // frame time per timeline entry
    public short pendingSlot;
    public short ammo;
    public short flagValue;
    public short actionId;
    /** Base id for the level lookup, for skills built ahead in GameScreen2.skillSpecs. */
    public int index;

    private int clock = 0;
    private int lastIndex = -1;
    private boolean active = false;  // active skill action running
    private short target = -1;
    public Skill self;
    private GameScreen2 game;

    private int ownerIndex = 0;
    public int burstCount = 0;
    public byte priority = 0;
    public Actor owner = null;

    // Constants used by effect spawning
    static final int[] counts = {0, 3, 4, 5, 6};
    /**
     * Row n of each offset table must hold counts[n] entries, because case 18 indexes both rows
     * with i < counts[level]. The values are multiplied by 3 when placed.
     */
    static final int[][] offsetXs = {{0}, {-7, 7, 0}, {-9, 9, -10, 10}, {-12, 12, 0, -13, 13}, {-9, 9, -15, 15, -10, 10}};
    static final int[][] offsetYs = {{0}, {-4, -4, 3}, {-5, -5, 4, 4}, {-8, -8, 0, 7, 7}, {-9, -9, 0, 0, 7, 7}};

    // level-based tables
    static final int[] slotCounts = {0, 5, 8, 12};
    /**
     * Row n must hold slotCounts[n] entries. xSlots and ySlots are tenths of the effect width and
     * height, and sideSlots * 3 becomes the spawn delay.
     */
    static final int[][] xSlots = {{0}, {2, 6, 4, 3, 8}, {2, 8, 5, 3, 7, 1, 4, 9}, {2, 7, 4, 9, 3, 6, 4, 9, 1, 6, 5, 8}};
    static final int[][] ySlots = {{0}, {2, 2, 5, 7, 9}, {1, 2, 3, 5, 6, 8, 8, 9}, {2, 1, 3, 4, 5, 5, 6, 7, 8, 8, 9, 9}};
    static final int[][] sideSlots = {{0}, {1, 4, 0, 2, 3}, {2, 3, 1, 0, 0, 3, 1, 2}, {2, 1, 0, 1, 0, 0, 0, 1, 1, 1, 1, 2}};
    /**
     * effectCounts[level] is the number of effects case 29 spawns. Only rows 0 and 1 exist, which is why
     * case 29 caps level at 1.
     */
    static final int[] effectCounts = {0, 11};

    // spawn positions
    static final int[][] spawnX = {{0}, {4, 9, 16, 14, 10, 7, 17, 11, 4, 15, 8}};
    static final int[][] spawnY = {{0}, {2, 4, 3, 6, 7, 9, 9, 13, 14, 15, 16}};

    // direction deltas
    static final int[] dirX = {60, 0, -60, 0};
    static final int[] dirY = {0, -30, 0, 30};
    static final int[] stepX = {20, 0, -20, 0};
    static final int[] stepY = {0, -20, 0, 20};

    public Skill(GameScreen2 game) {
        this.game = game;
        self = this;
    }

    // Copy skill from source with a new owner
public Skill (Skill source, int ownerIndex, Actor owner, int slot) {
    this.game = source.game;
    this.slot = (short)slot;
    this.kind = source.kind;
    this.clock = this.startTime = source.startTime;
    this.endTime = source.endTime;
    this.baseCooldown = source.baseCooldown;
    this.maxCount = source.maxCount;
    this.length = source.length;
    this.owner = owner;

    values = new short [length];
    times = new short [length];
    for (int i = 0; i < length; i++) {
        this.values[i] = source.values[i];
        this.times[i] = source.times[i];
    }

    this.ownerIndex = ownerIndex;
    this.owner = owner;
}

// Create skill from serialized short array data
public Skill (short[] data, GameScreen2 game, int ownerIndex, Actor owner, int slot) {
    this.game = game;
    this.ownerIndex = ownerIndex;
    this.slot = (short)slot;
    this.kind = data[1];
    this.clock = this.startTime = data[2];
    this.endTime = data[3];
    this.baseCooldown = data[4];
    this.maxCount = data[5];
    this.length = data[6];

    values = new short [length];
    times = new short [length];
    for (int i = 0; i < length; i++) {
        this.values[i] = data[7 + i];
        this.times[i] = data[7 + this.length + i];
    }

    this.owner = owner;
}
    	// Finds index in timeline matching current clock
	public int findIndex() {
		for (int i = 0; i < length; i++) {
			if (clock == times[i]) {
				return i;
			}
		}
		return -1;
	}

	// Advances clock, controls skill animation timing, cooldown management, and spawns new actions
	public void tick() {
    // If skill is currently active and running
    if (isActive()) {
        clock++; // advance animation clock

        // Reset cooldown timer if not set
        refreshCooldown();

        // If clock exceeds end time
        if (clock > endTime) {
            // Each repeat pins the clock to endTime, so the next tick passes it again. A
            // burstCount of 20 therefore keeps the last frame for 20 extra ticks.
            if (burstCount > 0) {
                // Hold the last frame while burst repeats remain
                owner.burstActive = true;
                clock = endTime;
                burstCount--;
            } else {
                // End skill action
                owner.burstActive = false;
                // Resetting the clock and count here lets the next restart begin from startTime.
                setActive(false);
                clock = startTime;
                count = 0;
            }
        }
    } else {
        // If skill is inactive, gradually reduce cooldown
        if (cooldown >= 0) cooldown--;
    }

    // Determine timeline index to trigger actions at this frame
    if (findIndex() > 0) {
        // Reached a later checkpoint
        setActive(false);
        // This check runs even while inactive, so count rises on every tick the clock sits on a
        // later entry, up to maxCount. restart resumes from that entry until count reaches
        // maxCount and only then rewinds.
        if (count < maxCount) count++;
    } else if (findIndex() == 0 && isActive()) {
        // Start of new timeline; spawn first action/missile
        int actionIndex = values[0];
        // A negative first value means no entity is spawned. cooldownTicks is the whole span; for
        // example, start 0 and end 12 give 12.
        if (actionIndex >= 0) {
            owner.cooldownTicks = endTime - startTime;
            createEntity(actionIndex);
        }
    }
}

// Restarts skill action, resetting the clock once the repeat count is used up
public void restart() {
    // If count is below maxCount the clock is left where it stopped, so the skill continues from
    // the paused entry.
    if (count >= maxCount) {
        // Reset clock to start from beginning
        clock = startTime;
    }
    count = 0;
    setActive(true);
}

// Sets cooldown based on base cooldown modified by status effects
public void refreshCooldown() {
    // Only a spent cooldown is reloaded. The cooldown is not decremented while active, so it holds
    // the reloaded value until the skill stops.
    if (cooldown <= 0) {
        cooldown = computeCooldown();
    }
}

// Checks if skill can fire; starts skill and returns first action if ready
public int fireIfReady() {
    // After restart, returns the action at the clock, or -1 if the clock is on no entry.
    if (isActive()) return -1;
    if (cooldown >= 0) return -1;
    this.restart();
    return currentValue();
}

// Returns the action id at the current timeline index, or -1 if none
public int currentValue() {
    for (int i = 0; i < length; i++) {
        if (clock == times[i]) return values[i];
    }
    return -1;
}

// Returns duration of current timeline segment
public int spanLength() {
    // With times {0, 4, 9} and endTime 12: clock 4 gives 9 - 4 = 5, and the last entry gives 12 -
    // 9 + 1 = 4.
    int i = 0;
    while (i < length && clock != times[i]) i++;

    if (i == length - 1) {
        return endTime - times[i] + 1;
    }
    return times[i + 1] - times[i];
}

// The pose the owner plays while the skill runs: its kind, 2 for the mid segment or 3 for the tail
public int getPose() {
    return kind;
}

// Returns current clock if skill active, else -1
public int getClock() {
    return isActive() ? clock : -1;
}

// Returns current target ID if skill active, else -1
public short getTarget() {
    // The target is kept while inactive but reported as -1.
    return isActive() ? target : -1;
}

public void setTarget(short id) {
    target = id;
}

// Skill active state getter
public boolean isActive() {
    return active;
}

// Skill active state setter
public void setActive(boolean active) {
    this.active = active;
}

// Returns current cooldown timer 
public int getCooldown() {
    return cooldown;
}

// Returns cooldown length, adjusted by status flags
public short computeCooldown() {
    short adjusted = this.baseCooldown;
    // statusFlags bit 0x2 overrides both skillFlags bits. Bit 0x1 gives 70% with truncation (45
    // becomes 31), and bit 0x2 gives a fixed 20.
    if ((GameScreen2.statusFlags & 0x2) != 0) adjusted = 1;
    else if ((GameScreen2.skillFlags & 0x1) != 0) adjusted = (short)(adjusted * 7 / 10);
    else if ((GameScreen2.skillFlags & 0x2) != 0) adjusted = 20;
    return adjusted;
}

// Sets cooldown directly
public void setCooldown(int cd) {
    this.cooldown = (short) cd;
}

public void setPriority(byte i) {
    this.priority = i;
}

public byte getPriority() {
    return this.priority;
}

// Spawns missile/effect actions based on skill ID
public Missile createEntity (int skillId) {
    Missile effect = null;

    // Fetch skill data entry from source skill spec arrays
    int baseId;
    if (GameScreen2.skillSpecs != null)
        baseId = GameScreen2.skillSpecs[skillId].index;
    else
        baseId = GameScreen2.skillSpecTable[skillId][1];

    int level = 1;
    // Only cases 18, 28 and 29 cap level, because their tables have that many rows. Other cases
    // use level only in formulas.
    if (baseId > 0)
        level = GameScreen2.skillLevels[baseId];

    int damage = 0;

    switch (skillId) {

        case 7:
            {
                // Creates a single missile 
                int dmg = ((Rng.roll(1) * 9) * (100 + 25 * (level - 1))) / 100 / 10; 
                effect = GameScreen2.createMissile(owner, skillId, dmg, this.getPriority(), owner.slotCosts[this.slot]);
                effect.power += 6 * (level - 1); // Adjust power based on skill level
            }
            break;

        // Multi-shot effect
        case 17:
            {
                // Base damage and scaling
                int dmg = (Rng.roll(2) * 6) * (100 + 80 * (level - 1)) / 100 / 10;

                // Level 1: a second missile facing opposite the first
                if (level == 1) {
                    // Level 1 alone fires this opposite pair. Level 2 and above fire four missiles
                    // instead and never include this pair.
                    Missile m1 = GameScreen2.createMissile(owner, skillId, dmg, getPriority(), owner.slotCosts[this.slot]);
                    int reverseDir = (m1.dir + 2) % 4; // opposite direction of first missile
                    effect = GameScreen2.createMissile(owner, skillId, dmg, getPriority(), owner.slotCosts[this.slot]);
                    effect.dir = reverseDir;
                }

                // Level 2: one missile in each of the four directions
                if (level >= 2) {
                    for (int i = 0; i < 4; i++) {
                        effect = GameScreen2.createMissile(owner, skillId, dmg, getPriority(), owner.slotCosts[this.slot]);
                        effect.dir = i;
                    }
                }

                // Level 3: add 2 diagonal missiles
                if (level >= 3) {
                    Missile xm1 = GameScreen2.createMissile(owner, 32, dmg, getPriority(), owner.slotCosts[this.slot]);
                    xm1.speed = 8;
                    // This is an angle in degrees: dir 0 gives 45 and dir 1 gives -45. The partner
                    // missile is offset by 180.
                    int xDir1 = -xm1.dir * 90 + 45;
                    xm1.dir = (xm1.dir + 3) % 4;
                    xm1.angle = xDir1;

                    effect = GameScreen2.createMissile(owner, 32, dmg, getPriority(), owner.slotCosts[this.slot]); 
                    effect.speed = 8;
                    effect.dir = (effect.dir + 1) % 4;
                    effect.angle = xDir1 + 180;
                }

                // Level 4: add 2 more diagonal missiles
                if (level >= 4) {
                    Missile m1 = GameScreen2.createMissile(owner, 32, dmg, getPriority(), owner.slotCosts[this.slot]);
                    m1.speed = 8;
                    // The pair at 135 - 90*dir covers the other two diagonals left by the level 3
                    // pair.
                    int angle1 = -m1.dir * 90 + 135;
                    m1.dir = (m1.dir + 2) % 4;
                    m1.angle = angle1;

                    effect = GameScreen2.createMissile(owner, 32, dmg, getPriority(), owner.slotCosts[this.slot]);
                    effect.dir = (effect.dir + 0) % 4;
                    effect.speed = 8;
                    effect.angle = angle1 + 180;
                }
            }
            break;

        case 18:
            // Keeps the skill on its last frame for 20 more ticks after the timeline ends.
            burstCount = 20;
            // counts and the offset tables have rows 0..4 only.
            if (level > 4) level = 4;
           
            damage = (Rng.roll(2) * 8) * (100 + 30 * (level - 1)) / 100 / 10;
            for (int i = 0; i < counts[level]; i++) {
                effect = GameScreen2.createMissile (owner, skillId, damage, this.getPriority(), owner.slotCosts [this.slot]);
                // Spawns are staggered 3 ticks apart.
                effect.delay = i * 3;
                effect.width = 50 + (14 * level);
                effect.height = 30 + (8 * level);

                // Position in front of the owner, spread by the level's offset table
                effect.worldX = (owner.worldX + dirX [effect.dir]) + (offsetXs [level] [i] * 3);
                effect.worldY = (owner.worldY + dirY [effect.dir]) + (offsetYs [level] [i] * 3);

                // This is the offset from the box's top-left corner. At level 1, i = 0 and width
                // 64: -21 + 32 = 11.
                effect.offsetX = (effect.worldX - (owner.worldX + dirX[effect.dir] - (effect.width / 2)));
                effect.offsetY = (effect.worldY - (owner.worldY + dirY[effect.dir] - (effect.height / 2)));
            }
            break;

        // Chain of missiles, each following the previous one
        case 19:
        {
            // Calculate base damage scaled by level
            damage = (Rng.roll(2) * (100 + 5 * (level - 1))) / 100;

            // Level 1 fires 2 missiles and level 3 fires 4.
            int count = 1 + level; // Number of missiles to shoot
            Actor firstTarget = null;

            int range = 40;
            // Find initial target nearby
            while (range < 320) {
                firstTarget = Screen2.findActorIn(owner.worldX - range, owner.worldY - range, range * 2, range * 2);
                if (firstTarget != null) break;
                range += 40;
            }

            int missileId = 19;

            for (int i = 0; i < count; i++) {
                if (i == 0)
                    missileId = 19;  // first missile
                else
                    missileId = 20;  // following missiles

                // Create the missile with the current target
                effect = GameScreen2.createMissile(owner, missileId, damage, this.getPriority(), owner.slotCosts[this.slot]);
                effect.speed = 8;
                effect.angle = 360 - (90 * effect.dir);
                effect.target = firstTarget;

                // The next missile follows this one
                firstTarget = effect;
            }
        }
        break;

        // One effect on each nearby actor
        case 21:
            {
                int dmg = (Rng.roll(2) * 5) * (100 + 10 * (level - 1)) / 100 / 10;
                Vector hearList = Screen2.findActorsNear(owner.getCenterX(), owner.getCenterY(), level + 1 );
                int len = hearList.size(); 
                for (int i = 0; i < len; i++) {
                    Actor a = (Actor)hearList.elementAt(i); 
                    effect = GameScreen2.createMissile (owner, skillId, dmg, this.getPriority(), owner.slotCosts [this.slot]);
                    // Use enemies position to spawn explosions
                    effect.worldX = a.worldX;  
                    effect.worldY = a.worldY;
                   
                }
            }
            break;

        // Chained effect across nearby actors
        case 22:
        {
            // This divides by 5 rather than 10, so it gives twice the scale of the other formulas.
            int dmg = (Rng.roll(2) * 7) * (100 + 20 * (level - 1)) / 100 / 5;
            int range = level + 1; // grows with level
            
            Vector hearList = Screen2.findActorsNear(owner.getCenterX(), owner.getCenterY(), range);
            Actor lastHit = owner; // start source from owner (player)

            int len = hearList.size();

            for (int i = 0; i < len; i++) {
                Actor target = (Actor)hearList.elementAt(i);

                // Each missile links the previous actor to this one
                effect = GameScreen2.createMissile(owner, skillId, dmg, this.getPriority(), owner.slotCosts[this.slot]);
                effect.worldX = target.worldX;
                effect.worldY = target.worldY;
                effect.target = target;   // assign target for missile logic
                // The first link starts at the caster, and each later one starts at the previous
                // target.
                effect.owner = lastHit;   // visual origin = previous hit target
                effect.delay = i * 2;     // delay for chaining effect

                lastHit = target; // update last hit for next chained effect
            }
          
        }
            break;

        case 23:
            {
                // Damage is the party attack value and is not scaled by level.
                int dmg = GameScreen2.partyAttack[0];

                effect = GameScreen2.createMissile (owner, skillId, dmg, this.getPriority(), owner.slotCosts [this.slot]);
                // Base on skill level
                effect.lifetime = 20 + level * 10;
                // Here angle carries the level rather than a direction.
                effect.angle = level;
                effect.width = 50 + (14 * level);
                effect.height = 30 + (8 * level);

                effect.worldX = owner.worldX - 10;
                effect.worldY = owner.worldY + 1;

                effect.offsetX = effect.width / 2;
                effect.offsetY = effect.height / 2;
            }
            break;

        case 24:
            {

                effect = GameScreen2.createMissile (owner, skillId, GameScreen2.partyAttack[0], this.getPriority(), owner.slotCosts [this.slot]);
                effect.width = 80;
                effect.height = 50;

                effect.worldX = owner.worldX;
                effect.worldY = owner.worldY;

                effect.offsetX = effect.width / 2;
                effect.offsetY = effect.height / 2;
                //Based on skill level
                effect.lifetime = level * 9 + 9;
                effect.target = owner;     // owner locks missile to owners position
          
            }
            break;

        case 26:
            // The panel is moved and reset only when it is not already alive, but the timer is
            // refreshed on every cast. With levelBonusA(1) = 40 at level 3: 40*200/100 = 80. No
            // missile is returned for this case.
            if (!GameScreen2.summon.isAlive()) {
                // Place it next to the caster
                GameScreen2.summon.worldX = owner.worldX + 10;
                GameScreen2.summon.worldY = owner.worldY + 1;

                GameScreen2.summon.setState(0);
                GameScreen2.summon.setActive(true);
            }

            // timer and duration based on skill level
            GameScreen2.summon.timer = GameScreen2.levelBonusA(1) * (100 + 50 * (level - 1)) / 100;
            GameScreen2.summon.duration = GameScreen2.summon.timer;
            break;

        case 27:
            {
                // Damage is fixed at 0 and priority at 1, ignoring getPriority.
                effect = GameScreen2.createMissile(owner, skillId, 0, 1, owner.slotCosts[this.slot]);

                effect.width = 50 + (14 * level);
                effect.height = 30 + (8 * level);

                effect.worldX = owner.worldX;
                effect.worldY = owner.worldY - 10;

                effect.offsetX = effect.width / 2;
                effect.offsetY = effect.height / 2;

                effect.angle = level;
            }
            break;

        // Grid of effects in front of the owner (level capped at 3)
        case 28:
            {
                // slotCounts and the slot tables have rows 0..3 only.
                if (level > 3) level = 3;
                int dmg = (Rng.roll(2) * (100 + 60 * (level - 1))) / 100 ;
                // Repeat the last frame 20 times
                burstCount = 20; 

                for (int i = 0; i < slotCounts[level]; i++) {
                    effect = GameScreen2.createMissile(owner, skillId, dmg, this.getPriority(), owner.slotCosts[this.slot]);
                    effect.delay = sideSlots[level][i] * 3;

                    // Effect size grows with level
                    effect.width = 80 + (14 * level);
                    effect.height = 60 + (8 * level);

                    // Multiply owner direction by 2 to shift spawn farther in front
                    int forwardOffsetX = dirX[effect.dir] * 2;
                    int forwardOffsetY = dirY[effect.dir] * 2;

                    // Calculate effect.worldX and effect.worldY based on owner position plus forward offset plus slot offset
                    effect.worldX = (owner.worldX + forwardOffsetX) - (effect.width / 2) + (xSlots[level][i] * effect.width / 10);
                    effect.worldY = (owner.worldY + forwardOffsetY) - (effect.height / 2) + (ySlots[level][i] * effect.height / 10);

                    // Offsets relative to the owner for consistent dragging
                    effect.offsetX = effect.worldX - (owner.worldX + forwardOffsetX - effect.width / 2);
                    effect.offsetY = effect.worldY - (owner.worldY + forwardOffsetY - effect.height / 2);
                }
            }
            break;

        // Effects spread across the visible screen
        case 29:
            {
                // effectCounts and the spawn tables have rows 0 and 1 only, so this always spawns 11
                // effects.
                if (level > 1) level = 1;
                int dmg = (Rng.roll(2) * (100 + 5 * (level - 1))) / 100;
                burstCount = 40;
               
                Random ran = new Random();

                for (int k = 0; k < effectCounts[level]; k++) {
                    effect = GameScreen2.createMissile(owner, skillId, dmg, this.getPriority(), owner.slotCosts[this.slot]);
                    effect.delay = Math.abs(ran.nextInt() % 20); 
                    
                    effect.width = Screen2.width();
                    effect.height = Screen2.height();

                    // Place effects relative to the scroll position from the spawn tables
                    effect.worldX = game.getScrollX() + spawnX[level][k] * effect.width / 20;
                    effect.worldY = game.getScrollY() + spawnY[level][k] * effect.height / 20 + 40;

                    effect.offsetX = effect.worldX - game.getScrollX();
                    effect.offsetY = effect.worldY - game.getScrollY();
                }
            }
            break;

        case 30:
            {
                int dmg = (Rng.roll(3) * (1 + level));
                burstCount = 10;
                effect = GameScreen2.createMissile (owner, skillId, dmg, this.getPriority(), owner.slotCosts [this.slot]);
               
                // Make explosions spawns slightly in front
                effect.worldX += stepX[effect.dir];
                effect.worldY += stepY[effect.dir];
            
            }
            break;

        case 31:
        {
            int dmg = GameScreen2.partyAttack[0];

            effect = GameScreen2.createMissile (owner, skillId, dmg, this.getPriority(), owner.slotCosts [this.slot]);
            // Power comes from trainingLevels[1], not from level.
            effect.power = 20 + (GameScreen2.trainingLevels[1] - 1);
            effect.lifetime = 10;
            effect.owner = owner;  // owner locks missile to owners position to lock moving player
        }
        break;

        default:
            // The player uses its attack value and the partner uses 5 per level. For others at
            // level 4 with levelBonusA = 100: 100*(100+13)/100 = 113, then divided by min(7, 10)
            // gives 16, plus partyDefense[0].
            if (owner == GameScreen2.playerPawn) {
                damage = GameScreen2.partyAttack[0];
            } else if (owner == GameScreen2.partnerPawn) {
                damage = GameScreen2.partyLevel[1] * 5;
            } else {
                damage = (GameScreen2.levelBonusA(owner.level) * (100 + 3 * (owner.level - 1) * 3 / 2)) / 100;
                damage = damage / (owner.level + 3 > 10 ? 10 : owner.level + 3);
                damage += GameScreen2.partyDefense[0];
            }
            effect = GameScreen2.createMissile (owner, skillId, damage, this.getPriority(), owner.slotCosts [this.slot]);
            break;
    }
    return effect;
}
}
