/*
 * Tests of the companion pawn through the Emulator harness: joining by party size, following and
 * walking to a set spot, shooting at a foe, healing the player, its HP bar and damage, and its
 * idle wait per mode. Before each test a new game is started and the stage's sprites are removed,
 * so no foe is near unless a test adds one. The static Chaser flags are cleared by hand, because
 * static fields keep their values from one test to the next.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The companion: joining, following, attacking, healing, its HP. */
public class CompanionTest {
	static Unit player;
	static Chaser partner;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMenu();
	}

	/** Stage 1, the party of two away from the foe. */
	@Before
	public void party() throws Exception {
		Emulator.newGame();
		player = GameScreen2.playerPawn;
		partner = GameScreen2.partnerPawn;
		GameScreen2.sprites.removeAllElements();
		Chaser.enraged = false;
		Chaser.waiting = false;
		Chaser.retreating = false;
	}

	@Test
	public void aPartyOfTwoBringsTheCompanionInAndOneLeavesItOut() {
		// A party of one leaves the partner out: it keeps the x set here instead of being moved
		// next to the player.
		Emulator.run(-1, -1, 260, 1, 0, 31, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
		partner.setWorldX(200);
		Emulator.frames(3);
		assertEquals(200, partner.getWorldX());
		assertEquals(0x3a7d2a, Emulator.pixel(200 - GameScreen2.scrollX, 90));
		// A party of two places the partner 20 pixels left of the player with full HP.
		Emulator.run(-1, -1, 260, 1, 0, 31, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1);
		assertEquals(2, GameScreen2.partyCount);
		assertEquals(player.getWorldX() - 20, partner.getWorldX());
		assertEquals(GameScreen2.partyMaxHp[1], GameScreen2.partyHp[1]);
		Emulator.frames(1);
		assertEquals(0x28c85a, Emulator.pixel(partner.getDrawX(), partner.getDrawY() - 6));
	}

	@Test
	public void itFollowsThePlayerAndStopsNearIt() {
		// Starting 200 pixels right of the player, one frame sets the chase flag and moves it 15
		// pixels to 185; 20 more frames end the chase with it standing under 30 pixels to the
		// player's right.
		partner.setWorldX(player.getWorldX() + 200);
		partner.setWorldY(player.getWorldY());
		Emulator.frames(1);
		assertTrue(Chaser.enraged);
		assertEquals(player.getWorldX() + 185, partner.getWorldX());
		Emulator.frames(20);
		assertFalse(Chaser.enraged);
		assertEquals(0, partner.getState());
		int dx = partner.getWorldX() - player.getWorldX();
		assertTrue(dx < 30 && dx > 0);
		// Frozen, it walks to the given spot instead and stands on it.
		Chaser.frozen = true;
		GameScreen2.partnerTargetX = player.getWorldX() + 60;
		GameScreen2.partnerTargetY = player.getWorldY() + 30;
		Emulator.frames(20);
		assertEquals(GameScreen2.partnerTargetX, partner.getWorldX());
		assertEquals(GameScreen2.partnerTargetY, partner.getWorldY());
		Chaser.frozen = false;
	}

	@Test
	public void inANewGameItShootsAtAFoeInSight() {
		Unit foe = new Unit(GameScreen2.instance);
		foe.setSpriteId(2);
		// A non-zero kind makes the unit a foe for the look-ups in Screen2.
		foe.kindCode = 1;
		foe.initSkills();
		foe.setWorldX(partner.getWorldX() + 40);
		foe.setWorldY(partner.getWorldY());
		GameScreen2.sprites.addElement(foe);
		// Up to 30 frames are stepped until the first missile appears, then 5 more for it to reach
		// the foe 40 pixels away.
		for (int i = 0; i < 30 && GameScreen2.missiles.isEmpty(); i++) {
			Emulator.frames(1);
		}
		Missile laser = (Missile) GameScreen2.missiles.elementAt(0);
		Emulator.frames(5);
		assertSame(partner, laser.owner);
		assertEquals(13, laser.kind);
		assertTrue(foe.hp < 100);
	}

	@Test
	public void itHealsBelowHalfInANewGameAndBelowFullInHealMode() {
		// HP of 60 is left alone over 120 frames while 40 is raised: in a new game it heals only
		// below half. In mode 2 it heals 90 as well.
		GameScreen2.partyHp[0] = 60;
		Emulator.frames(120);
		assertEquals(60, GameScreen2.partyHp[0]);
		GameScreen2.partyHp[0] = 40;
		Emulator.frames(120);
		assertTrue(GameScreen2.partyHp[0] > 40);
		GameScreen2.partnerMode = 2;
		GameScreen2.partyHp[0] = 90;
		Emulator.frames(60);
		assertTrue(GameScreen2.partyHp[0] > 90);
	}

	@Test
	public void itsHpIsPartyHpOneShownInItsBar() {
		GameScreen2.partyHp[1] = GameScreen2.partyMaxHp[1] / 2;
		Emulator.frames(1);
		// At half HP the bar, which starts 10 pixels left of the partner, is red at offset 9 and
		// black at offset 12.
		int x = partner.getDrawX() - 10;
		int y = partner.getDrawY() - 60;
		assertEquals(0xff0000, Emulator.pixel(x + 9, y + 1));
		assertEquals(0, Emulator.pixel(x + 12, y + 1));
		partner.damage(10);
		assertEquals(GameScreen2.partyMaxHp[1] / 2 - 10, partner.getHealth());
		// With status flag 0x80 set, damage leaves the partner's HP unchanged.
		GameScreen2.statusFlags = 0x80;
		partner.damage(10);
		assertEquals(GameScreen2.partyMaxHp[1] / 2 - 10, GameScreen2.partyHp[1]);
		GameScreen2.statusFlags = 0;
	}

	@Test
	public void itsWaitBeforeActingFollowsTheMode() {
		// Modes 0, 1 and 2 wait 15, 30 and 50 frames; flags 0x400 and 0x800 together give 12
		// whatever the mode.
		int[] waits = { 15, 30, 50 };
		for (int mode = 0; mode < 3; mode++) {
			GameScreen2.partnerMode = mode;
			assertEquals(waits[mode], partner.getMaxIdle());
		}
		GameScreen2.statusFlags = 0x400 | 0x800;
		assertEquals(12, partner.getMaxIdle());
		GameScreen2.statusFlags = 0;
	}
}
