import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A moving unit: the player, the actors of a stage, and through Chaser the companion.
 */
public class Unit extends Actor {
	public int attackTimer = 0;
	public int heading = 0;
	public int dirIndex = 0;
	public Vector targets = new Vector();
	/** Facing forced on the player by command 23/37. */
	public int forcedDir = 0;
	/** Frame of command 23/29 the partner's pose started on. */
	public int waitStart = 0;
	/** Frames the summoned panel of skill 26 stays, and the frames it was given. */
	public int timer = 0;
	public int duration = 0;

	public Unit(GameScreen2 game) {
		super(game);
	}

	public int getHealth() {
		return getHp();
	}

	/**
	 * Draws the unit and steps its animation on by one frame.
	 */
	public void drawSprite(Graphics g) {
		render(g);
		animFrame++;
	}

	public boolean isMoving() {
		return state == 1;
	}

	public void faceDir(int d) {
		setDir(d);
	}

	/**
	 * The unit heads d: its mode follows, so an attack's lunge goes that way.
	 */
	public void updateSprite(int d) {
		setMode(d);
	}

	/**
	 * Back to a fresh idle unit: skills rebuilt, no pose saved.
	 */
	public void reset() {
		initSkills();
		setState(0);
		savedState = -1;
		cooldownTicks = 0;
	}

	/**
	 * Whether the partner can act: it is in the party and standing.
	 */
	public boolean isReady() {
		return GameScreen2.partyCount >= 2 && getHealth() > 0;
	}

	/**
	 * A scripted step, through walls and actors alike.
	 */
	public boolean move(int moveX, int moveY, int speed) {
		return tryMove(moveX, moveY, 3);
	}

	/** Scripted walk up. */
	public boolean moveNorthEast(boolean hasVisuals, int speed) {
		return move(0, -speed, speed);
	}

	/** Scripted walk down. */
	public boolean moveSouthWest(boolean hasVisuals, int speed) {
		return move(0, speed, speed);
	}

	/** Scripted walk left. */
	public boolean moveNorthWest(boolean hasVisuals, int speed) {
		return move(-speed, 0, speed);
	}

	/** Scripted walk right. */
	public boolean moveSouthEast(boolean hasVisuals, int speed) {
		return move(speed, 0, speed);
	}
}
