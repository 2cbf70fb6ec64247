import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Skills, missiles, hits, death, revive and game over. */
public class CombatTest {
	static Unit player;
	static Actor monster;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMenu();
	}

	/** Stage 1 with the player left of the monster, facing it; the companion stays out. */
	@Before
	public void fight() throws Exception {
		Emulator.newGame();
		GameScreen2.partyCount = 1;
		player = GameScreen2.playerPawn;
		monster = (Actor) GameScreen2.sprites.elementAt(0);
		player.setWorldX(176);
		player.setWorldY(120);
		GameScreen2.heroDir = 0;
		Emulator.frames(1);
	}

	@Test
	public void theFireKeyFiresSlotZerosSkillAndStartsItsCooldown() {
		Emulator.key(8);
		assertTrue(player.skills[0].isActive());
		assertEquals(2, player.getState());
		assertEquals(1, GameScreen2.missiles.size());
		Missile slash = (Missile) GameScreen2.missiles.elementAt(0);
		assertSame(player, slash.owner);
		assertEquals(0, slash.kind);
		Emulator.frames(4);
		assertEquals(40 - GameScreen2.partyAttack[0], monster.hp);
		assertEquals(0, player.getState());
		// A skill that costs more MP than is left only flashes the MP bar.
		GameScreen2.monsterTable[0][0] = 5;
		GameScreen2.partyMp[0] = 12;
		Emulator.frames(6);
		Emulator.key(8);
		assertEquals(7, GameScreen2.partyMp[0]);
		Emulator.frames(8);
		GameScreen2.missiles.removeAllElements();
		GameScreen2.partyMp[0] = 3;
		Emulator.key(8);
		assertEquals(20, GameScreen2.flashTimer + 1);
		assertEquals(0, GameScreen2.missiles.size());
		GameScreen2.monsterTable[0][0] = 0;
	}

	@Test
	public void missilesWaitMoveFollowExpireAndHitEachFoeOncePerAttack() {
		player.setDir(3);
		Missile m = GameScreen2.createMissile(player, 1, 7, 1, (short) 0);
		assertEquals(3, m.getDir());
		assertEquals(176, m.getWorldX());
		assertEquals(112, m.getWorldY());
		m.delay = 2;
		Emulator.frames(2);
		assertEquals(112, m.getWorldY());
		Emulator.frames(1);
		assertEquals(116, m.getWorldY());
		m.angle = 360;
		Emulator.frames(1);
		assertEquals(180, m.getWorldX());
		m.target = monster;
		Emulator.frames(4);
		assertTrue(m.getWorldX() > 184);
		Emulator.frames(20);
		assertFalse(GameScreen2.missiles.contains(m));
		// Two boxes of one attack over the foe take its HP once; a foe's box spares foes.
		monster.hp = 40;
		Missile a = GameScreen2.createMissile(player, 23, 6, 1, (short) 0);
		Missile b = GameScreen2.createMissile(player, 23, 6, 1, (short) 0);
		Missile c = GameScreen2.createMissile(monster, 23, 6, 1, (short) 0);
		for (int i = 0; i < 3; i++) {
			Missile box = i == 0 ? a : i == 1 ? b : c;
			box.setWorldX(200);
			box.setWorldY(110);
			box.width = 40;
			box.height = 40;
			box.offsetX = 20;
			box.offsetY = 20;
			box.lifetime = 3;
		}
		Emulator.frames(3);
		assertEquals(34, monster.hp);
	}

	@Test
	public void hitsTakeHpPlayTheHitPoseAndShowTheirEffects() {
		Missile m = GameScreen2.createMissile(monster, 1, 20, 1, (short) 4);
		int hp = GameScreen2.partyHp[0];
		int mp = GameScreen2.partyMp[0];
		player.hitBy(m);
		assertEquals(hp - (20 - GameScreen2.partyDefense[0]), GameScreen2.partyHp[0]);
		assertEquals(4, player.getState());
		m.setWorldX(176);
		m.setWorldY(112);
		m.attackSeq++;
		Emulator.frames(1);
		assertEquals(mp - 4, GameScreen2.partyMp[0]);
		assertTrue(player.effectIds[0] >= 0);
		// Guarded, the hit takes nothing and shows the miss effect.
		hp = GameScreen2.partyHp[0];
		GameScreen2.guardFlags = 8;
		Missile guarded = GameScreen2.createMissile(monster, 1, 20, 1, (short) 0);
		guarded.attackSeq = -1;
		guarded.setWorldX(176);
		guarded.setWorldY(112);
		Emulator.frames(1);
		assertEquals(hp, GameScreen2.partyHp[0]);
		assertTrue(player.wFx >= 0);
		GameScreen2.guardFlags = 0;
		// A heal and an MP refill show their effects.
		player.damage(-10);
		assertTrue(player.dgFx >= 0);
		player.spendMp(-5);
		assertTrue(player.mFx >= 0);
		// A piercing hit knocks a riding player back 12 px, away from the blow, then the pose
		// returns to standing.
		player.rideFlag = 1;
		m.piercing = true;
		m.srcX = 150;
		m.srcY = 120;
		player.hitBy(m);
		Emulator.frames(1);
		assertEquals(188, player.getWorldX());
		Emulator.frames(10);
		assertEquals(0, player.getState());
		player.rideFlag = 0;
		// The foe's HP bar shows what is left of its HP.
		monster.hp = 20;
		Emulator.frames(1);
		int x = monster.getDrawX() - 12;
		int y = monster.getDrawY() + 3;
		assertEquals(0xff0000, Emulator.pixel(x + 11, y));
		assertEquals(0, Emulator.pixel(x + 14, y));
	}

	@Test
	public void aFoeNearThePlayerAttacksIt() {
		Emulator.frames(25);
		assertTrue(GameScreen2.partyHp[0] < GameScreen2.partyMaxHp[0]);
		assertNotNull(monster.skills[0]);
	}

	@Test
	public void aKilledFoeRunsItsDeathScriptAndLeaves() {
		monster.hp = 5;
		Emulator.key(8);
		Emulator.frames(6);
		assertFalse(GameScreen2.sprites.contains(monster));
		// Its death script: 50 gold with a notice, quest 0 done, counter 1 up by one.
		assertEquals(150, GameScreen2.gold);
		assertEquals(GameScreen2.textTable[122] + 50 + GameScreen2.textTable[125], GameScreen2.itemNames[6]);
		Emulator.frames(12);
		assertEquals(4, GameScreen2.questStates[0]);
		assertEquals(1, GameScreen2.scriptCounters[1]);
		assertNull(GameScreen2.currentCommand());
	}

	@Test
	public void theFallenPlayerWithoutARevivalGetsTheGameOverAndTheStartMenu() {
		GameScreen2.itemStock[62] = 0;
		GameScreen2.partyHp[0] = 0;
		Emulator.frames(5);
		assertEquals(1, WarFire.gameOverState);
		assertTrue(GameScreen2.commandQueue.isEmpty());
		Emulator.frames(30);
		short[] cutscene = (short[]) GameScreen2.currentCommand();
		assertEquals(20, cutscene[5]);
		assertEquals(1, cutscene[4]);
		Emulator.frames(45);
		assertSame(GameScreen.instance, MusicPlayer.instance.getCurrentScreen());
		assertEquals(3, GameScreen.state);
		assertEquals(0, GameScreen.menuItems[0]);
	}

	@Test
	public void aReviveItemOffersTheConfirmBoxAndConfirmRevives() {
		GameScreen2.itemStock[62] = 2;
		GameScreen2.partyHp[0] = 0;
		Emulator.frames(5);
		short[] box = (short[]) GameScreen2.currentCommand();
		assertEquals(39, box[14]);
		Emulator.key(20000);
		Emulator.frames(3);
		assertEquals(1, GameScreen2.partyHp[0]);
		assertEquals(1, GameScreen2.itemStock[62]);
		assertEquals(0, player.getState());
		assertEquals(0, WarFire.gameOverState);
		// The companion's revive item stands the companion up.
		GameScreen2.partyCount = 2;
		GameScreen2.itemStock[13] = 1;
		GameScreen2.partyHp[1] = 0;
		Emulator.frames(8);
		assertEquals(1, Emulator.top()[4]);
		Emulator.key(20000);
		Emulator.frames(3);
		assertEquals(1, GameScreen2.partyHp[1]);
		assertTrue(GameScreen2.partnerPawn.getState() < 5);
		// Back refuses it: the game is over.
		GameScreen2.partyHp[0] = 0;
		Emulator.frames(5);
		Emulator.key(20002);
		Emulator.frames(2);
		assertEquals(20, ((short[]) GameScreen2.currentCommand())[5]);
	}
}
