/*
 * Tracks one on-screen character: its world position, its animation state, its skill slots, its
 * health and its effect overlays. Each frame, updateView turns world coordinates into screen
 * coordinates by subtracting the scroll and then calls tick. render then draws the sprite parts,
 * the hit, miss, heal and MP effects, the HP bar and the overhead animation, in that order. A
 * state number picks a segment of the sprite's frame strip, and loadSpriteInfo reads the segment
 * lengths from sceneSpriteInfo. setState remembers the previous state so that restoreState can
 * return to it, and the player and partner pawns keep HP and MP in GameScreen2's party arrays
 * rather than in hp.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {
	public boolean hidden = false;
	/**
	 * Row sceneSpriteInfo[spriteId]: byte 0 indexes skillIndexTable and skillFrameIndex, byte 1 is
	 * loopMode, byte 2 is stride, and bytes 3 to 7 are segment lengths.
	 */
	byte[] spriteInfo;
	/**
	 * Frames per direction row; a frame position is animFrame + animRow * stride + segment start.
	 */
	int stride;
	int headLen;
	int midLen;
	int tailLen;
	int postLen;
	int endLen;
	/**
	 * Whatever part of stride the other five segments leave over, computed in loadSpriteInfo.
	 */
	int bodyLen;
	/**
	 * 1 forces direction row 0; 2 folds directions 0 and 1 into row 0 and directions 2 and 3 into
	 * row 1; drawSprites also resets any position at or past stride * loopMode to 0.
	 */
	int loopMode;
	/**
	 * Length of this sprite's sceneSpriteSlots row; it bounds every loop over skills, so slots at
	 * or past it stay unused.
	 */
	int slotCount;

	public boolean specialZone = false;

	public Skill skills[] = new Skill[14];
	public byte facing = 0;
	public byte kindCode = 0;
	public byte pathStep = 0;
	public byte pathState = 0;
	public short hpShort = 0;
	public short hpCap = 0;
	public short spawnFlag = 0;
	public short mpShort = 0;
	public byte actionFlag = 0;
	public byte turnFlag = 0;
	public byte lookDir = 0;
	public byte rideFlag = 0;
	public byte skillCount = 0; // skill_count
	public byte[] skillKeys = null;
	public int[] skillIds = null;
	public short[] skillTargets = null;
	/**
	 * -1 means no state is saved; restoreState puts it back to -1 after use.
	 */
	public int savedState = -1;
	/**
	 * hp and maxHp hold health only for actors other than the two party pawns; getHp and damage
	 * use partyHp for those.
	 */
	public int hp = 100;
	public int maxHp = 100;
	/**
	 * Set by setAttackDir; the knockback in state 8 moves -12 in y for 1, -12 in x for 2, +12 in y
	 * for 3, and +12 in x for any other value.
	 */
	public int attackDir = -1;
	public int actTicks = 0;
	/**
	 * Three hit-effect slots; -1 marks a free slot, otherwise the value is the current effect
	 * frame, and effectSide picks the player cache (>0) or the other cache.
	 */
	public short[] effectIds = { -1, -1, -1 };
	public short[] effectSide = new short[3];
	public short[] effectX = new short[3];
	public short[] effectY = new short[3];
	/**
	 * Frame of the heal, miss and MP effects in turn; -1 means the effect is not playing.
	 */
	public short dgFx = -1;
	public short wFx = -1;
	public short mFx = -1;
	/**
	 * Both flags only affect drawing of playerPawn: they skip sprite layers listed in hideKinds or
	 * layer 9, each offset by spriteSheetCount.
	 */
	public static boolean hideParty = false;
	public static boolean hideAlt = false;
	static final int[] hideKinds = { 4, 9, 11, 12, 21, 22, 26 };
	public int levelOverride = 0;
	public int lastAction = -1;
	public int cooldownTicks = 0;
	public byte pendingTrigger = 0;
	/** Level of a caster outside the party, set by the stage. */
	public int level = 0;
	/** True while a skill holds its last frame for a burst. */
	public boolean burstActive = false;
	/** Per skill slot, the MP a hit of its missiles takes from the player. */
	public short[] slotCosts = new short[14];
	/** Step of a diagonal move. */
	public static int dirX = 3;
	public static int dirY = 3;

	protected int drawX;
	protected int drawY;
	protected int worldX;
	protected int worldY;
	protected int frameCounter = 0;
	protected GameScreen2 game = null;

	protected boolean noCollide = false;
	protected boolean blocked = false;
	protected int state;
	protected int animFrame;
	protected int animRow;
	protected int stateTicks;
	protected long stateTime;
	protected int actState;
	protected int mode;
	protected int dir;
	boolean collidable = true;
	public boolean ignoreMiss = false;

	static int halfScreenW = GameUtil.screenWidth / 2;
	static int halfScreenH = GameUtil.screenHeight / 2;
	public static final int[] dirOffsetX = { 0, -halfScreenW, halfScreenW, 0 };
	public static final int[] dirOffsetY = { halfScreenH, 0, 0, -halfScreenH };
	/**
	 * Four probe points around worldX/worldY for canFit: (-5,-6), (5,-6), (5,0) and (-5,0), a box
	 * 10 wide reaching 6 above the feet.
	 */
	public static int[] collideDx = { -5, 5, 5, -5 };
	public static int[] collideDy = { -6, -6, 0, 0 };

	protected int boxSize = 4;
	protected int rank;
	protected boolean dead;
	protected boolean flagWhite = false;
	protected int lastAttackSeq;
	protected Actor parent = null;
	protected Actor follower = null;
	/**
	 * byte[] scripts that notifyScripts and triggerScripts try in order; scriptsB is only appended
	 * to by addScriptB.
	 */
	protected Vector scripts = new Vector();
	protected Vector scriptsB = new Vector();
	protected int room = -1;
	protected int spriteId;
	/**
	 * Flag bits: 2 locked, 4 impassable, 8 shield, 16 stuck, 32 paused; the default 2 starts the
	 * actor locked.
	 */
	protected byte flags = 2;
	/**
	 * Byte counter for drawAnim; when it overflows to a negative value, drawAnim resets it to 0.
	 */
	byte animTick = 0;
	int animId;

	public Actor(GameScreen2 game) {
		this.game = game;
	}

	/**
	 * Leaves game null, so updateView, tryMove, tileFree and the effect spawners need a game
	 * before they can be used.
	 */
	public Actor() {
	}

	public void updateView(boolean show) {
		// Draw coordinates are recomputed before tick so that render uses this frame's scroll.
		drawX = worldX - game.getScrollX();
		drawY = worldY - game.getScrollY();
		tick();
	}

	public boolean toggleBlink() {
		// A party pawn in any state other than 0 stays visible on every frame; other cases
		// alternate on each call, and the counter wraps after 1000 to stay small.
		if (this == GameScreen2.playerPawn || this == GameScreen2.partnerPawn) {
			if (getState() != 0)
				return true;
		}
		frameCounter++;

		if (frameCounter > 1000)
			frameCounter = 0;

		if (frameCounter % 2 == 0)
			return true;

		return false;
	}

	public void render(Graphics g) {
		// Effects, the bar and the overhead animation come after the sprite so they draw over it.
		drawSprites(g);
		drawHitFx(g);
		drawMissFx(g);
		drawHpBar(g);
		drawHealFx(g);
		drawMpFx(g);
		drawAnim(g);
	}

	public void drawSprites(Graphics g) {
		int dir = this.dir;

		// Folds the facing into the direction row the sheet actually has.
		if (loopMode == 1) {
			dir = 0;
		} else if (loopMode == 2) {
			if (dir == 0 || dir == 1) {
				dir = 0;
			}

			if (dir == 2 || dir == 3) {
				dir = 1;
			}
		}

		animRow = dir;

		// Segments lie in the order head (state 0), body (1, 6, 7), mid (2), tail (3), post (4,
		// 8), end (5, 9); with stride 20 and lengths head 4, mid 3, tail 3, post 2, end 3, body is
		// 5 and the mid segment starts at 9.
		int startX = 0;
		int limit = 0;
		if (state == 1) {
			startX = headLen;
			limit = bodyLen;
		} else if (state == 0) {
			startX = 0;
			limit = headLen;
		} else if (state == 6 || state == 7) {
			startX = headLen;
			limit = bodyLen;
		} else if (state == 2) {
			startX = headLen + bodyLen;
			limit = midLen;
		} else if (state == 3) {
			startX = headLen + bodyLen + midLen;
			limit = tailLen;
		} else if (state == 4) {
			startX = headLen + bodyLen + midLen + tailLen;
			limit = postLen;
		} else if (state == 5 || state == 9) {
			startX = headLen + bodyLen + midLen + tailLen + postLen;
			limit = endLen;
		} else if (state == 8) {
			startX = headLen + bodyLen + midLen + tailLen;
			limit = postLen;
			int dx = 0;
			int dy = 0;
			switch (attackDir) {
			case 1:
				dy = -12;
				break;
			case 2:
				dx = -12;
				break;
			case 3:
				dy = 12;
				break;
			default:
				dx = 12;
			}

			// 根据方向偏移玩家
			int flip = 0;
			// Flag 3 sets both bits that make tryMove skip the tile test and the object test.
			if (hasShield()) {
				flip = 3;
			}

			tryMove(dx, dy, flip);
			restoreState();
			actTicks++;
		}

		// At the end of a segment the frame wraps to 0; a hit pose (state 4) ends by restoring the
		// earlier state, and a death segment with no HP left runs the death handling below.
		if (animFrame >= limit) {
			animFrame = 0;
			if (state == 4) {
				restoreState();
			} else if (state == 5 && getHp() <= 0) {
				// Player death, handled only when no script command is running: the first pass
				// sets gameOverState to 1 and either queues command 355/23 when itemStock[62] is
				// positive or starts game-over wait 2; a later pass, once gameOverTimer goes
				// negative, queues command 355/20.
				if (GameScreen2.playerPawn == this) {
					if (GameScreen2.currentCommand() == null) {
						if (WarFire.gameOverState == 0) {
							WarFire.gameOverState = 1;
							if (GameScreen2.itemStock[62] > 0) {
								short cmd[] = new short[30];
								ScriptEngine.initCommand(cmd, 355, (short) 23);
								cmd[4] = 0;
								cmd[14] = 39;
								ScriptEngine.queueCommand(cmd);
							} else {
								GameScreen2.startGameOverWait(2);
							}
							// Returning here skips drawing the sprite on this frame.
							return;
						} else if (WarFire.gameOverTimer < 0) {
							WarFire.gameOverState = 0;
							short cmd[] = new short[30];
							ScriptEngine.initCommand(cmd, 355, (short) 20);
							cmd[4] = 1;
							ScriptEngine.queueCommand(cmd);
						}
					}
				} else if (GameScreen2.partnerPawn == this) {
					if (GameScreen2.currentCommand() == null) {
						if (WarFire.gameOverState == 0) {
							WarFire.gameOverState = 1;
							if (GameScreen2.itemStock[13] > 0) {
								short cmd[] = new short[30];
								ScriptEngine.initCommand(cmd, 355, (short) 23);
								cmd[4] = 1;
								cmd[14] = 39;
								ScriptEngine.queueCommand(cmd);
							} else {
								GameScreen2.startGameOverWait(3);
							}
							return;
						} else if (WarFire.gameOverTimer < 0) {
							WarFire.gameOverState = 0;
							die();
						}
					}
				} else {
					die();
				}

				return;
			}

		}

		// Example: animFrame 2, row 1, stride 20, startX 9 gives position 31.
		int pos = animFrame + animRow * stride + startX;
		// An active skill takes over the pose: its pose becomes the state and its clock the
		// position, and animFrame is derived back relative to the segment, so a clock of 11 with
		// startX 9 gives animFrame 2.
		for (int idx = 0; idx < slotCount; idx++) {
			if (skills[idx] != null) {
				if (skills[idx].isActive()) {
					setState(skills[idx].getPose());

					if (state == 2) {
						startX = headLen + bodyLen;
						limit = midLen;
					} else if (state == 3) {
						startX = headLen + bodyLen + midLen;
						limit = tailLen;
					}

					pos = animRow * stride + skills[idx].getClock();
					animFrame = pos - startX - animRow * stride;
				}
				// Every non-null slot ticks once per draw, whether active or not.
				skills[idx].tick();
			}
		}

		// A position past the sprite's frame limit in animData, or past stride * loopMode, falls
		// back to frame 0.
		int frame = GameScreen2.skillIndexTable[spriteInfo[0]];
		if (pos >= GameScreen2.animData[frame]
				|| pos >= (stride * loopMode)) {
			pos = 0;
		}

		// The part list starts with a count, followed by four words per part: x offset, y offset,
		// transform index, and layer (high byte) with image (low byte).
		int sk = GameScreen2.skillFrameIndex[spriteInfo[0]][pos];
		int cnt = GameScreen2.animData[sk++];
		for (int n = 0; n < cnt; n++) {
			int layer = (GameScreen2.animData[sk + 3] >> 8) & 0xff;

			boolean skip = false;
			if (this == GameScreen2.playerPawn) {
				if (hideParty) {
					for (int k = 0; k < hideKinds.length; k++) {
						if (hideKinds[k] + GameScreen2.spriteSheetCount == layer) {
							skip = true;
							break;
						}
					}
				}
				if (hideAlt && layer == 9 + GameScreen2.spriteSheetCount) {
					skip = true;
				}
			}

			if (skip) {
				// A skipped part still advances four words so that the next part is read from the
				// right offset.
				sk += 4;
			} else {
				Image2 img;
				// Layer 0xff selects the last sheet in animFrames.
				if (layer == 0xff) {
					img = GameScreen2.animFrames[GameScreen2.animFrames.length - 1][GameScreen2.animData[sk + 3] & 0xff];
				} else {
					img = GameScreen2.animFrames[layer][GameScreen2.animData[sk + 3] & 0xff];
				}
				if (img != null) {
					int baseX = drawX;
					int baseY = drawY;
					// Sprite 66 in room 9: every part except frame 0 of
					// layer 0x51 is shifted up by Rng.yOffset.
					if (spriteId == 66 && room == 9 && (layer != 0x51 || (GameScreen2.animData[sk + 3] & 0xff) != 0)) {
						baseY -= Rng.yOffset;
					}
					// Anchor 20 is TOP|LEFT in MIDP Graphics, so each part's offset places its
					// top-left corner relative to the draw position.
					img.draw(
							g, // 在哪里绘制
							baseX
									+ GameScreen2.animData[sk + 0],
							baseY
									+ GameScreen2.animData[sk + 1],
							0, // meta偏移
							0,

							img.getWidth(), // meta宽度
							img.getHeight(), // meta高度,图片高度
							20, // 绘画点模式
							GameScreen2.directionMap[GameScreen2.animData[sk + 2]],
							0);
				}

				sk += 4;
			}
		}
	}

	public void setRoom(int room) {
		this.room = room;
	}

	public int getRoom() {
		return room;
	}

	public void setSpriteId(int id) {
		spriteId = id;
	}

	public int getSpriteId() {
		return spriteId;
	}

	public void onHit(int hp) {
	}

	public void setState(int newState) {
		// Repeating the current state returns early, so the saved state is not overwritten by the
		// same value.
		if (state == newState) {
			return;
		}
		saveState();
		state = newState;
		animFrame = 0;
		stateTime = System.currentTimeMillis();
		stateTicks = 0;
	}

	public int getState() {
		return state;
	}

	public final int getStateNow() {
		return state;
	}

	public void setWorldX(int worldX) {
		this.worldX = worldX;
	}

	public void setWorldY(int y) {
		worldY = y;
	}

	public final int getWorldX() {
		return worldX;
	}

	public final int getWorldY() {
		return worldY;
	}

	public final int getDrawX() {
		return drawX;
	}

	public final int getDrawY() {
		return drawY;
	}

	public final void setNoCollide(boolean noCollide) {
		this.noCollide = noCollide;
	}

	public final boolean isNoCollide() {
		return noCollide;
	}

	/**
	 * animHeaders holds four shorts per row (left, right, top, bottom) relative to the draw
	 * position; the row comes from byte 0 of sceneSpriteInfo[spriteId].
	 */
	public final int boxLeft() {
		byte row = GameScreen2.sceneSpriteInfo[spriteId][0];
		return GameScreen2.animHeaders[(row * 4) + 0] + drawX;
	}

	public final int boxRight() {
		byte row = GameScreen2.sceneSpriteInfo[spriteId][0];
		return GameScreen2.animHeaders[(row * 4) + 1] + drawX;
	}

	public final int boxTop() {
		byte row = GameScreen2.sceneSpriteInfo[spriteId][0];
		return GameScreen2.animHeaders[(row * 4) + 2] + drawY;
	}

	public final int boxBottom() {
		byte row = GameScreen2.sceneSpriteInfo[spriteId][0];
		return GameScreen2.animHeaders[(row * 4) + 3] + drawY;
	}

	/**
	 * Height and width are offset differences only, so they do not depend on position.
	 */
	public int boxHeight() {
		byte row = GameScreen2.sceneSpriteInfo[spriteId][0];
		return GameScreen2.animHeaders[(row * 4) + 3]
				- GameScreen2.animHeaders[(row * 4) + 2];
	}

	public int boxWidth() {
		byte row = GameScreen2.sceneSpriteInfo[spriteId][0];
		return GameScreen2.animHeaders[(row * 4) + 1]
				- GameScreen2.animHeaders[(row * 4) + 0];
	}

	/**
	 * Swaps 0 with 2 and 1 with 3; any other direction becomes 1.
	 */
	public final void rotateDir() {
		if (dir == 2) {
			setDir(0);
		} else if (dir == 0) {
			setDir(2);
		} else if (dir == 1) {
			setDir(3);
		} else {
			setDir(1);
		}
	}

	public final void setDir(int d) {
		dir = d;
	}

	public final int getDir() {
		return dir;
	}

	public final void setActState(int state) {
		// Only 16 (state 0) and 0 (state 1) change the animation state; other values are only
		// stored.
		actState = state;
		if (actState == 16) {
			setState(0);
		}

		if (actState == 0) {
			setState(1);
		}
	}

	public final int getMode() {
		return mode;
	}

	public final void setMode(int mode) {
		// Mode 0x0a is not stored: it unlocks the actor and sets mode 0.
		if (mode == 0x0a) {
			setLocked(false);
			this.mode = 0;
		} else {
			this.mode = mode;
		}
	}

	public final void setFlags(byte flags) {
		this.flags = flags;
	}

	public int getRowCount() {
		// Integer division, so for example worldY 250 with screen height 208 gives row 1.
		return getWorldY() / GameUtil.screenHeight;
	}

	public final void addScript(byte[] script) {
		scripts.addElement(script);
	}

	public final void addScriptB(byte[] script) {
		scriptsB.addElement(script);
	}

	public final Vector getScripts() {
		return scripts;
	}

	public final boolean canFit(int layer, int worldX, int worldY) {
		// All four probe points must pass; the first blocked one returns false.
		for (int i = 0; i < 4; ++i) {
			if (!tileFree(layer, worldX + collideDx[i], worldY
					+ collideDy[i])) {
				return false;
			}
		}
		return true;
	}

	public final boolean tileFree(int layer, int x, int y) {
		TileMap map = game.getMap();
		// The tile comes from GameScreen2.map, while flags and passability come from
		// game.getMap(); a low byte of 0xff always blocks, nonzero tile flags always pass, and
		// otherwise passable[layer] decides.
		int tile = GameScreen2.map.getTile(0, x, y);
		if ((tile & 255) == 0xff) {
			return false;
		}
		if (0 != map.getTileFlags(tile))
			return true;
		if (1 == map.passable[layer][tile & 0xff])
			return true;
		return false;
	}

	public void setParent(Actor parent) {
		this.parent = parent;
	}

	public Actor getParent() {
		return parent;
	}

	public final boolean isLocked() {
		return (flags & 2) != 0;
	}

	public final void setLocked(boolean locked) {
		setFlags(locked ? (byte) (flags | 2) : (byte) (flags & ~2));
	}

	public final boolean isPassable() {
		return (flags & 4) == 0;
	}

	public final boolean hasShield() {
		return (flags & 8) != 0;
	}

	public final boolean isNotStuck() {
		return (flags & 16) == 0;
	}

	public final boolean isPaused() {
		return (flags & 32) != 0;
	}

	public final void setPaused(boolean status) {
		if (status) {
			flags |= 32;
		} else {
			flags &= ~32;
		}
	}

	public final void setPassable(boolean status) {
		setFlags(status ? (byte) (flags & ~4) : (byte) (flags | 4));
	}

	public final void drawAnim(Graphics g) {
		// Nothing is drawn while animId is 0 or less; any positive levelOverride forces sheet 13.
		if (animId <= 0) {
			return;
		}
		int s = animId;

		if (levelOverride > 0) {
			s = 13;
		}

		if (animTick < 0) {
			animTick = 0;
		}

		int div = 2;
		// Sheet 13 steps every tick and alternates between sheets 13 and 14 every two ticks:
		// animTick 5 gives 5 % 4 / 2 = 0, so sheet 13, and image 5 % 2 = 1. Other sheets change
		// image every two ticks.
		if (s == 13) {
			div = 1;
			s += ((animTick / div % 4) / 2);
		}
		int i = (animTick / div) % 2;
		int dx = drawX;
		// Drawn at the top edge of the collision box, so it sits above the sprite.
		int dy = drawY - boxHeight();

		GameScreen2.animSheetPair[s][i].draw(g,
				dx, dy, 0, 0, GameScreen2.animSheetPair[s][i].getWidth(),
				GameScreen2.animSheetPair[s][i].getHeight(), 33, // 底部居中锚点
				0, 0);// 无变换
		animTick++;
	}

	public void notifyScripts(boolean arg) {
		// Stops at the first script for which matchScript returns true.
		int len = getScripts().size();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (GameScreen2.instance.matchScript((byte[]) getScripts()
						.elementAt(i), arg, this)) {
					break;
				}
			}
		}
	}

	public boolean tryMove(int dx, int dy, int flag) {
		// Flag bit 2 skips the tile test and bit 1 skips the object test; without either bit, a
		// blocked move leaves the position unchanged and returns false.
		if ((flag & 2) == 0) {
			if (!canFit(TileMap.layerCount - 1, worldX + dx, worldY + dy)) {
				return false;
			}
		}

		if ((flag & 1) == 0) {
			if (this.game.pickObject(getWorldX() + dx,
					getWorldY() + dy))
				return false;
		}

		worldX += dx;
		// Clamping still returns true: x below getBoundX snaps to it, x at or past maxX undoes dx,
		// y below 16 snaps to 16 (18 moved by -4 ends at 16), and y at or past maxY undoes dy.
		if (worldX < this.game.getBoundX()) {
			worldX = this.game.getBoundX();
		}
		if (worldX >= GameScreen2.maxX) {
			worldX -= dx;
		}
		worldY += dy;
		if (worldY < 16) {
			worldY = 16;
		}
		if (worldY >= GameScreen2.maxY) {
			worldY -= dy;
		}

		return true;
	}

	/**
	 * Needs spriteId, and room for specialZone, to be set first; it also frees all hit-effect
	 * slots.
	 */
	public void loadSpriteInfo() {
		for (int i = 0; i < effectIds.length; i++) {
			effectIds[i] = -1;
			effectSide[i] = -1;
		}

		specialZone = isSpecialSpot();
		spriteInfo = GameScreen2.sceneSpriteInfo[spriteId];

		stride = spriteInfo[2]; // stride
		headLen = spriteInfo[3]; // head_frames
		midLen = spriteInfo[4]; // mag frames
		tailLen = spriteInfo[5]; // tail_frames
		postLen = spriteInfo[6]; // post_frames
		endLen = spriteInfo[7]; // death_frames
		// Example: stride 20 minus 4, 3, 3, 2 and 3 leaves a body of 5.
		bodyLen = stride - headLen - midLen - tailLen - postLen - endLen;
		slotCount = GameScreen2.sceneSpriteSlots[spriteId].length;

		loopMode = spriteInfo[1];
	}

	public boolean canReach(int dirByte) {
		return false;
	}

	public void saveState() {
		savedState = state;
	}

	public void restoreState() {
		setState(savedState);
		savedState = -1;
	}

	public void tick() {
		// Counts down the lockout that triggerSkills honours.
		if (cooldownTicks > 0) {
			cooldownTicks--;
		}

		for (int idx = 0; idx < slotCount; idx++) {
			// Only slots whose skill has stopped while the actor is still in a skill pose (2 or 3)
			// are handled.
			if (skills[idx] != null
					&& (getState() == 2 || getState() == 3)
					&& !skills[idx].isActive()) {
				// Other actors return straight to the state they had before the skill.
				if (this != GameScreen2.playerPawn) {
					restoreState();
					continue;
				}
				// For the player, a skill counter moves from 0 to -1 and then to -2; triggerSkills
				// fires only on a negative counter, and the pose returns to 0 either when a
				// one-frame skill still has a positive counter or when a longer skill's counter
				// moves on from -1.
				if (skills[idx].getCooldown() > 0 && skills[idx].length <= 1) {
					setState(0);
				}

				if (skills[idx].getCooldown() == 0) {
					skills[idx].setCooldown(-1);
				} else if (skills[idx].getCooldown() == -1) {
					if (skills[idx].length > 1) {
						setState(0);
					}
					skills[idx].setCooldown(-2);
				}
			}
		}

		// State 9 runs die on every tick it lasts.
		if (getState() == 9) {
			die();
		}
	}

	public boolean triggerSkills(int skillId, byte level) {
		boolean found = false;
		// A busy actor reports the request as handled; a dying (state 5) or unlocked actor reports
		// false.
		if (cooldownTicks > 0) {
			return true;
		}

		if (state != 5) {
			if (isLocked()) {
				int i;
				for (i = 0; i < slotCount; i++) {
					// A slot still in a burst blocks any new skill.
					if (skills[i] != null
							&& skills[i].burstCount != 0) {
						return true;
					}
				}

				for (i = 0; i < skillIds.length; i++) {
					// skillId 0 never matches; otherwise it is matched against each slot's id
					// through GameUtil.mapKey.
					if (skillId != 0
							&& GameUtil.mapKey(skillId) == skillIds[i]) {
						if (this == GameScreen2.playerPawn
								&& i == 0
								&& GameScreen2.slotItemIds[0][2] == 2
								&& (skills[i] == null || !skills[i]
								.isActive())) {
							// Before firing, the player's slot 0 steps one pixel in the mode
							// direction when slotItemIds[0][2] is 2 and that skill is idle: 1 up,
							// 2 left, 3 down, otherwise right.
							switch (mode) {
							case 1:
								tryMove(0, -1, 0);
								break;
							case 2:
								tryMove(-1, 0, 0);
								break;
							case 3:
								tryMove(0, 1, 0);
								break;
							default:
								tryMove(1, 0, 0);
							}
						}

						byte skillKey = GameScreen2.sceneSpriteSlots[getSpriteId()][i];
						// The Skill is built on first use from monsterSpecs when that table is
						// loaded, else from monsterTable, and starts inactive with the slot's
						// target and the given level as its priority.
						if (skills[i] == null) {
							if (GameScreen2.monsterSpecs != null) {
								skills[i] = new Skill(
										GameScreen2.monsterSpecs[skillKey],
										skillId, this, i);
							} else {
								skills[i] = new Skill(
										GameScreen2.monsterTable[skillKey],
										GameScreen2.instance, skillId, this,
										i);
							}

							skills[i].setActive(false);
							skills[i].setTarget(skillTargets[i]);
							skills[i].setPriority(level);
						}

						if (skills[i].getCooldown() < 0) {
							// If the player's MP cannot cover a nonzero cost, the skill does not
							// fire and flashTimer is set to 20.
							if (this == GameScreen2.playerPawn
									&& GameScreen2.skillMpCost(skillKey) != 0
									&& GameScreen2.skillMpCost(skillKey) > GameScreen2.partyMp[0]) {
								GameScreen2.flashTimer = 20;
							} else {
								int fired = skills[i].fireIfReady();
								if (this == GameScreen2.playerPawn) {
									// The MP cost is charged after fireIfReady, whatever value it
									// returns.
									spendMp(GameScreen2.skillMpCost(skillKey));
								}

								if (fired >= 0) {
									// A non-negative fire result locks further skills for the
									// skill's span and spawns its missile; result 31 also gets
									// effect type 5 and this actor as owner.
									cooldownTicks = skills[i].spanLength();
									Missile missile = skills[i].createEntity(fired);
									if (fired == 31) {
										missile.effectType = 5;
										missile.owner = this;
									}
								}
							}
						}

						found = true;
					}
				}

				// With ignoreMiss set, an unmatched id still counts as handled.
				if (!found && ignoreMiss) {
					return true;
				} else {
					return found;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean hasSkills() {
		if (skillCount <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public int getHp() {
		// Party pawns read their shared HP entries, so hp does not change for them.
		if (this == GameScreen2.playerPawn) {
			return GameScreen2.partyHp[0];
		} else if (this == GameScreen2.partnerPawn) {
			return GameScreen2.partyHp[1];
		} else {
			return hp;
		}
	}

	public void damage(int dmg) {
		// A negative amount heals; guardFlags bit 8 (player) or 0x80 (partner) blocks only
		// positive damage. The result is clamped to 0..max, so 50 HP healed by 20 with a max of 60
		// ends at 60, and any heal spawns effect 0.
		if (this == GameScreen2.playerPawn) {
			if (dmg < 0 || (GameScreen2.guardFlags & 8) == 0) {
				GameScreen2.partyHp[0] -= dmg;
			}
			if (GameScreen2.partyHp[0] < 0)
				GameScreen2.partyHp[0] = 0;
			else if (GameScreen2.partyHp[0] > GameScreen2.partyMaxHp[0])
				GameScreen2.partyHp[0] = GameScreen2.partyMaxHp[0];
			if (dmg < 0)
				spawnFx(0);
		} else if (this == GameScreen2.partnerPawn) {
			if (dmg < 0 || (GameScreen2.guardFlags & 0x80) == 0) {
				GameScreen2.partyHp[1] -= dmg;
			}
			if (GameScreen2.partyHp[1] < 0)
				GameScreen2.partyHp[1] = 0;
			else if (GameScreen2.partyHp[1] > GameScreen2.partyMaxHp[1])
				GameScreen2.partyHp[1] = GameScreen2.partyMaxHp[1];
			if (dmg < 0)
				spawnFx(0);
		} else {
			// kindCode 90 drops to 0 on any call, heals included.
			if (kindCode == 90)
				hp = 0;
			else {
				hp -= dmg;
				if (hp < 0)
					hp = 0;
			}
		}
	}

	public void spendMp(int cost) {
		// Only positive costs are reduced: skillFlags bit 8 makes them free and bit 4 scales them
		// to 30%, so 25 becomes 75 / 10 = 7. A negative cost restores MP and spawns effect 1.
		if (cost > 0) {
			if ((GameScreen2.skillFlags & 8) != 0)
				cost = 0;
			else if ((GameScreen2.skillFlags & 4) != 0)
				cost = cost * 3 / 10;
		}
		GameScreen2.partyMp[0] -= cost;
		if (GameScreen2.partyMp[0] < 0)
			GameScreen2.partyMp[0] = 0;
		else if (GameScreen2.partyMp[0] > GameScreen2.partyMaxMp[0])
			GameScreen2.partyMp[0] = GameScreen2.partyMaxMp[0];
		if (cost < 0)
			spawnFx(1);
	}

	public void initSkills() {
		// The spriteId must be set, and its slot row must be non-empty, because slot 0 is written
		// right after.
		byte[] seq = GameScreen2.sceneSpriteSlots[getSpriteId()];
		skillCount = (byte) seq.length;
		skillKeys = new byte[skillCount];
		skillIds = new int[skillCount];
		skillTargets = new short[skillCount];
		for (int i = 0; i < skillCount; i++)
			skillKeys[i] = seq[i];
		setSkillId(0, 20004);

		setSkillTarget(0, (short) 2);

		// All 14 skill slots are cleared, not only slotCount of them, so the next use rebuilds
		// each one lazily.
		for (int idx = 0; idx < skills.length; idx++) {
			skills[idx] = null;
		}

		loadSpriteInfo();
	}

	public void setSkillId(int slot, int id) {
		skillIds[slot] = id;
	}

	public int getSkillId(int idx) {
		return skillIds[idx];
	}

	public void setSkillTarget(int idx, short type) {
		skillTargets[idx] = type;
	}

	public void hitBy(Missile missile) {
		// Dying and dead actors ignore hits.
		if (state == 5 || state == 9) {
			return;
		}
		lastAttackSeq = missile.attackSeq;
		// Sprite 69 only takes damage from missile kinds 35 to 37; the other listed kinds set
		// lockTimer to 15 when no command is running, and none of them cause a hit pose.
		if (spriteId == 69) {
			if (missile.kind == 35 || missile.kind == 36
					|| missile.kind == 37) {
				damage(calcDamageFrom(missile));
			} else {
				if ((missile.kind == 0 || missile.kind == 2
						|| missile.kind == 3 || missile.kind == 33
						|| missile.kind == 34 || missile.kind == 14
						|| missile.kind == 15 || missile.kind == 16
						|| missile.kind == 31 || missile.kind == 38
						|| missile.kind == 39)
						&& GameScreen2.currentCommand() == null) {
					GameScreen2.lockTimer = 15;
				}
				return;
			}
		} else {
			damage(calcDamageFrom(missile));
		}

		setState(4);

		// A knockback can come from a piercing hit on the player, a pickRandomSlot result of 4, or
		// a rider hit by the kind that suits the stage, but it is cancelled for special spots and
		// for any actor with rideFlag 0.
		boolean knockable = false;
		if (this == GameScreen2.playerPawn && missile.piercing) {
			knockable = true;
		} else if (GameScreen2.pickRandomSlot() == 4) {
			knockable = true;
		} else if (rideFlag != 0) {
			if (GameScreen2.stageId >= 20) {
				if (missile.kind == 35 || missile.kind == 36
						|| missile.kind == 37) {
					knockable = true;
				}
			} else {
				if (missile.piercing) {
					knockable = true;
				}
			}
		}

		if (specialZone || rideFlag == 0) {
			knockable = false;
		}

		if (knockable && getState() != 8) {
			// A knockback cancels the first bursting skill and hands its first value to
			// eventToClear.
			for (int idx = 0; idx < slotCount; idx++) {
				if (skills[idx] != null && skills[idx].burstCount != 0) {
					GameScreen2.eventToClear = skills[idx].values[0];
					ignoreMiss = false;
					skills[idx] = null;
					break;
				}
			}

			actTicks = 0;
			setAttackDir(missile);
			// Back to the state before the hit pose, so the knockback returns there.
			restoreState();
			setState(8);
		}
	}

	public int calcDamageFrom(Missile missile) {
		// Only the party pawns get defense; damage never falls below 1, so base 8 against defense
		// 10 deals 1.
		int def = 0;
		if (this == GameScreen2.playerPawn)
			def = GameScreen2.partyDefense[0];
		if (this == GameScreen2.partnerPawn)
			def = GameScreen2.partyDefense[1];
		int dmg = missile.baseDamage - def;
		if (dmg < 1)
			dmg = 1;
		return dmg;
	}

	public void setAttackDir(Missile missile) {
		attackDir = GameUtil.directionTo(worldX, worldY, missile.srcX,
				missile.srcY, missile.range);
	}

	public void spawnHitFx(int spawnIdx, int spawnDelay) {
		// The player is locked out for 1 tick and other actors for 10.
		cooldownTicks = 1;
		SpriteCache cache = null;
		int side;
		if (this == GameScreen2.playerPawn) {
			side = 1;
			if (GameScreen2.playerHitFx == null) {
				GameScreen2.playerHitFx = new SpriteCache(9, game);
				GameScreen2.playerHitFx.setKeepLoaded(true);
			}
			cache = GameScreen2.playerHitFx;
		} else {
			side = 0;
			cooldownTicks = 10;
			if (GameScreen2.hitFx == null) {
				GameScreen2.hitFx = new SpriteCache(4, game);
				GameScreen2.hitFx.setKeepLoaded(true);
			}
			cache = GameScreen2.hitFx;
		}
		// A paused actor counts a damage hit, except on stage 1.
		if (isPaused() && GameScreen2.stageId != 1) {
			GameScreen2.bumpDamageCount();
		}

		if (cache == null) {
			return;
		}

		// The first free slot takes the effect; when all three are busy, nothing spawns.
		for (int slot = 0; slot < effectIds.length; slot++) {
			if (effectIds[slot] != -1)
				continue;
			cache.acquire();
			effectSide[slot] = (short) side;
			effectIds[slot] = 0;
			// The position is stored in screen coordinates at spawn time, so the effect does not
			// follow later scrolling. It sits a third of the box height above the feet, and slots
			// after 0 are jittered by random(0, 2·sw) − sw; a box width of 40 gives sw 4.
			effectX[slot] = (short) (worldX - game.getScrollX());
			effectY[slot] = (short) (worldY - boxHeight() / 3 - game.getScrollY());
			int sw = boxWidth() / 10;
			if (slot > 0) {
				effectX[slot] += GameUtil.random(0, sw * 2) - sw;
				effectY[slot] += GameUtil.random(0, sw * 2) - sw;
			}
			break;
		}

	}

	public void clearEffects() {
		for (int i = 0; i < effectIds.length; i++) {
			effectIds[i] = -1;
		}
	}

	public void spawnFx(int kind) {
		// Kind 0 uses cache 12 for the heal effect and any other kind uses cache 32 for the MP
		// effect; each spawn restarts the effect at frame 0.
		if (kind == 0) {
			if (GameScreen2.healFx == null) {
				GameScreen2.healFx = new SpriteCache(12, game);
				GameScreen2.healFx.setKeepLoaded(true);
			}
			GameScreen2.healFx.acquire();
			dgFx = 0;
		} else {
			if (GameScreen2.mpFx == null) {
				GameScreen2.mpFx = new SpriteCache(32, game);
				GameScreen2.mpFx.setKeepLoaded(true);
			}
			GameScreen2.mpFx.acquire();
			mFx = 0;
		}
	}

	public void spawnMissFx() {
		if (GameScreen2.missFx == null) {
			GameScreen2.missFx = new SpriteCache(11, game);
			GameScreen2.missFx.setKeepLoaded(true);
		}
		GameScreen2.missFx.acquire();
		wFx = 0;
	}

	public void drawHealFx(Graphics g) {
		// A draw result of 0 advances the frame, a positive result ends the effect and releases
		// the cache, and a negative result asks the cache to load.
		if (dgFx >= 0) {
			if (GameScreen2.healFx.draw(g, dgFx,
					worldX - game.getScrollX(),
					worldY - game.getScrollY()) == 0) {
				dgFx++;
			} else if (GameScreen2.healFx.draw(g, dgFx,
					worldX - game.getScrollX(),
					worldY - game.getScrollY()) > 0) {
				GameScreen2.healFx.release();
				dgFx = -1;
			} else {
				GameScreen2.healFx.load();
			}
		}
	}

	public void drawMpFx(Graphics g) {
		if (mFx >= 0) {
			if (GameScreen2.mpFx.draw(g, mFx,
					worldX - game.getScrollX(),
					worldY - game.getScrollY()) == 0) {
				mFx++;
			} else if (GameScreen2.mpFx.draw(g, mFx,
					worldX - game.getScrollX(),
					worldY - game.getScrollY()) > 0) {
				GameScreen2.mpFx.release();
				mFx = -1;
			} else {
				GameScreen2.mpFx.load();
			}
		}
	}

	public void drawMissFx(Graphics g) {
		if (wFx >= 0) {
			if (GameScreen2.missFx.draw(g, wFx,
					worldX - game.getScrollX(),
					worldY - game.getScrollY()) == 0) {
				wFx++;
			} else if (GameScreen2.missFx.draw(g, wFx,
					worldX - game.getScrollX(),
					worldY - game.getScrollY()) > 0) {
				GameScreen2.missFx.release();
				wFx = -1;
			} else {
				GameScreen2.missFx.load();
			}
		}
	}

	public void drawHpBar(Graphics g) {
		// Only paused actors and the summon get a bar; byte 25 of the sprite row, read unsigned,
		// is the bar width, and a width of 1 or less hides it.
		if (isPaused() || this == GameScreen2.summon) {
			int width = 0xff & GameScreen2.sceneSpriteInfo[spriteId][25];
			if (width <= 1)
				return;
			if (hp > maxHp)
				hp = maxHp;
			// hp is clamped to maxHp here; hp 30 of 120 on a 24-pixel bar fills 6 pixels.
			drawBar(g, 2, width, hp * width / maxHp);
		}
	}

	public void drawBar(Graphics g, int dy, int width, int filled) {
		// The bar is centred on drawX: a frame 4 high and width+2 wide, with a fill 2 high inset
		// by 1; flagWhite draws both parts white.
		int x0 = drawX - width / 2;
		int y0 = drawY + dy;
		if (!flagWhite) {
			g.setColor(0x000000);
		} else {
			g.setColor(0xffffff);
		}
		g.fillRect(x0, y0, width + 2, 4);
		if (!flagWhite) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0xffffff);
		}
		g.fillRect(x0 + 1, y0 + 1, filled, 2);
	}

	public void drawHitFx(Graphics g) {
		int i = 0;
		int length = effectIds.length;

		while (i < length) {
			if (effectIds[i] >= 0) {
				// effectSide above 0 marks a player effect, drawn from playerHitFx; others use
				// hitFx, with the same return codes as drawHealFx.
				if (effectSide[i] > 0) {
					if (GameScreen2.playerHitFx != null) {
						if (GameScreen2.playerHitFx.draw(g, effectIds[i],
								effectX[i], effectY[i]) == 0) {
							effectIds[i]++;
						} else if (GameScreen2.playerHitFx.draw(g, effectIds[i],
								effectX[i], effectY[i]) > 0) {
							GameScreen2.playerHitFx.release();
							effectIds[i] = -1;
						} else {
							GameScreen2.playerHitFx.load();
						}
					}
				} else if (GameScreen2.hitFx != null) {
					if (GameScreen2.hitFx.draw(g, effectIds[i], effectX[i],
							effectY[i]) == 0) {
						effectIds[i]++;
					} else if (GameScreen2.hitFx.draw(g, effectIds[i],
							effectX[i], effectY[i]) > 0) {
						GameScreen2.hitFx.release();
						effectIds[i] = -1;
					} else {
						GameScreen2.hitFx.load();
					}
				}
			}

			++i;
		}
	}

	public boolean isAlive() {

		// Dead when HP is at or below 0 or when dead is set.
		if (getHp() <= 0) {
			return false;
		}

		if (dead) {
			return false;
		}
		return true;
	}

	public void die() {
		// Unlocking first means triggerSkills returns false from then on.
		setLocked(false);
		triggerScripts(14);
	}

	public boolean triggerScripts(int code) {
		int scriptCount = getScripts().size();
		if (scriptCount > 0) {
			for (int idx = 0; idx < scriptCount; idx++) {
				// The first script that runScript accepts ends the search; the result is true
				// unless kindCode is 99.
				if (GameScreen2.instance.runScript((byte[]) getScripts()
						.elementAt(idx), code, this)) {
					return kindCode != 99;
				}
			}
		}
		return false;
	}

	public void removeScript(Object script) {
		scripts.removeElement(script);
	}

	public int getCenterX() {
		return worldX;
	}

	public int getCenterY() {
		return worldY;
	}

	/**
	 * Shows or hides the actor; a hidden actor is not drawn, hit or bumped into.
	 */
	public void setActive(boolean active) {
		hidden = !active;
	}

	/**
	 * Takes the actor off the stage's play: hidden and unlocked.
	 */
	public void deactivate() {
		setActive(false);
		setLocked(false);
	}

	/**
	 * Places the actor on the trigger's area (bytes 1 and 2, its tile).
	 */
	public void applyTrigger(byte[] trigger) {
		// x is the tile's centre and y its bottom pixel row; with 16-pixel tiles, column 3 gives x
		// 56 and row 2 gives y 47.
		setWorldX(trigger[1] * Screen2.tileW + Screen2.tileW / 2);
		setWorldY(trigger[2] * Screen2.tileH + Screen2.tileH - 1);
	}

	public void setLevel(int level) {
		levelOverride = level;
	}

	public boolean isSpecialSpot() {
		// A fixed list of spriteId and room pairs; loadSpriteInfo stores the result in
		// specialZone, which blocks knockback.
		if ((spriteId == 15 && room == 8) || (spriteId == 48 && room == 0)
				|| (spriteId == 40 && room == 7)
				|| ((spriteId == 40) && (room == 2))
				|| ((spriteId == 66) && (room == 9))
				|| ((spriteId == 72) && (room == 1))
				|| ((spriteId == 4) && (room == 1))) {
			return true;
		} else {
			return false;

		}
	}

	public void onDestroy() {
	}
}
