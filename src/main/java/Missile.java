import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A shot or area effect of a skill. It waits delay frames, lives lifetime frames, moves by speed
 * along angle (or dir when angle is 0), follows target when one is set, and hits the actors of
 * the other side inside its box once per attack.
 */
public class Missile extends Actor {
	/** Angle of each dir: east, north, west, south (clockwise from east, y down). */
	static final int[] DIR_ANGLES = { 360, 270, 180, 90 };
	/** The skill graphics of each kind, shared by the missiles of that kind. */
	static SpriteCache[] looks = new SpriteCache[64];

	public int attackSeq;
	public int kind;
	public boolean piercing;
	public int baseDamage;
	public int srcX;
	public int srcY;
	public int range;
	public int effectType;
	public Actor owner;
	public Actor target;
	public int power;
	public int speed;
	public int angle;
	public int delay;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int lifetime;
	/** True when cast by the party: it hits the stage's foes, else the party. */
	boolean friendly;
	/** Targets it can still hit before it is spent. */
	int hitsLeft;
	/** MP a hit takes from the player. */
	int drain;
	private boolean started = false;

	public Missile(GameScreen2 game) {
		super(game);
	}

	/**
	 * One frame of the missile; false once it is spent.
	 */
	public boolean update() {
		if (delay > 0) {
			delay--;
			return true;
		}
		if (!started) {
			started = true;
			baseDamage += power;
			if (looks[kind] == null) {
				looks[kind] = new SpriteCache(kind, game);
			}
			looks[kind].acquire();
		}
		if (lifetime-- <= 0) {
			looks[kind].release();
			return false;
		}
		// Effect 5 and a target that is the owner pin the box to the owner.
		if (effectType == 5 || (target != null && target == owner)) {
			worldX = owner.worldX;
			worldY = owner.worldY;
		} else if (target != null) {
			if (speed == 0) {
				worldX = target.worldX;
				worldY = target.worldY;
			} else {
				angle = Screen2.angleBetween(worldX, worldY, target.worldX, target.worldY);
			}
		}
		if (speed > 0) {
			double a = Math.toRadians(angle != 0 ? angle : DIR_ANGLES[dir & 3]);
			worldX += (int) Math.floor(Math.cos(a) * speed + 0.5);
			worldY += (int) Math.floor(Math.sin(a) * speed + 0.5);
		}
		drawX = worldX - game.getScrollX();
		drawY = worldY - game.getScrollY();
		hitTargets();
		return true;
	}

	private void hitTargets() {
		if (friendly) {
			Vector foes = GameScreen2.sprites;
			for (int i = 0; i < foes.size() && hitsLeft > 0; i++) {
				Actor a = (Actor) foes.elementAt(i);
				if (Screen2.isFoe(a)) {
					strike(a);
				}
			}
		} else {
			strike(GameScreen2.playerPawn);
			if (GameScreen2.partyCount >= 2) {
				strike(GameScreen2.partnerPawn);
			}
		}
	}

	/**
	 * Hits a once per attack when it stands in the box. A hit that takes no HP shows the miss
	 * effect, one that does the hit spark. A projectile that is not piercing is spent by its hits.
	 */
	private void strike(Actor a) {
		int left = drawX - offsetX;
		int top = drawY - offsetY;
		if (hitsLeft <= 0 || !a.isAlive() || a.lastAttackSeq == attackSeq || a.boxRight() < left
				|| a.boxLeft() > left + width || a.boxBottom() < top || a.boxTop() > top + height) {
			return;
		}
		int before = a.getHp();
		a.hitBy(this);
		if (a.getHp() < before) {
			a.spawnHitFx(0, 0);
		} else {
			a.spawnMissFx();
		}
		if (drain > 0 && a == GameScreen2.playerPawn) {
			a.spendMp(drain);
		}
		if (speed > 0 && !piercing) {
			hitsLeft--;
			if (hitsLeft <= 0) {
				lifetime = 0;
			}
		}
	}

	public void render(Graphics g) {
		if (!started || lifetime < 0) {
			return;
		}
		if (looks[kind].draw(g, animFrame, drawX, drawY) == 0) {
			animFrame++;
		} else {
			animFrame = 0;
		}
	}
}
