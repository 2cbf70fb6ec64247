/*
 * Runs the game-logic commands through the command queue on stage 1, which is reloaded before each
 * test. It checks their effects on the shared GameScreen2 state: script counters, chance,
 * conditions on queuing, enabling flags that outlive a reload, registered map effects, party and
 * actor changes, rewards and scripted attacks. Emulator.command builds each command with id 500 on
 * the current map, with the type in slot 5 and the arguments from slot 14, then runs one frame so
 * it executes.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game logic commands: counters, chance, enabling, actors, party, rewards. */
public class LogicTest {
	/**
	 * Taken again after each reload, so the tests use the pawn of the current stage.
	 */
	static Unit player;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.newGame();
	}

	/** Stage 1, the player at its entry. */
	@Before
	public void stage() {
		Emulator.stage(1);
		player = GameScreen2.playerPawn;
	}

	@Test
	public void countersChanceAndConditionsDecideWhatRuns() {
		// The low digit of the argument picks counter 2. 0x52 adds 2 (0 to 2, later 2 to 4), while
		// 0x12 from 2 and 0x32 from 7 both end at 0.
		GameScreen2.scriptCounters[2] = 0;
		Emulator.command(22, 0, 0x52);
		assertEquals(2, GameScreen2.scriptCounters[2]);
		Emulator.command(22, 0, 0x12);
		assertEquals(0, GameScreen2.scriptCounters[2]);
		// Sub-command 24 of type 23 sets counter 2 to cmd[4], here 7.
		Emulator.command(23, 7, 24, 2);
		assertEquals(7, GameScreen2.scriptCounters[2]);
		Emulator.command(22, 0, 0x32);
		assertEquals(0, GameScreen2.scriptCounters[2]);
		// Queued only while counter 2 is above 1.
		short[] guarded = new short[30];
		// Bit 128 in cmd[6] makes queueCommand check the condition held in cmd[9] and cmd[10]. It
		// refuses the command while counter 2 is 0 and accepts it at 2.
		ScriptEngine.initCommand(guarded, 501, (short) 32);
		guarded[6] = 128;
		guarded[9] = 0x0201;
		guarded[10] = 1;
		assertFalse(ScriptEngine.queueCommand(guarded));
		GameScreen2.scriptCounters[2] = 2;
		assertTrue(ScriptEngine.queueCommand(guarded));
		// Drops the accepted command so that it does not run in later frames.
		GameScreen2.commandQueue.removeAllElements();
		// A failed chance skips the next counter change only.
		Emulator.command(23, 0, 25, 0);
		Emulator.command(22, 0, 0x52);
		assertEquals(2, GameScreen2.scriptCounters[2]);
		Emulator.command(22, 0, 0x52);
		assertEquals(4, GameScreen2.scriptCounters[2]);
		// A chance of 100 with cmd[4] = 21 leaves a notice (type 36) running, with 21 in its
		// cmd[1].
		Emulator.command(23, 21, 25, 100);
		assertEquals(36, Emulator.top()[5]);
		assertEquals(21, Emulator.top()[1]);
	}

	@Test
	public void aDisabledCommandStaysDisabledAcrossMapsUntilEnabled() {
		// The gate (24) shows the gatekeeper (sprite 5) while it is on.
		assertFalse(GameScreen2.findPawn(5).hidden);
		// Type 19 with bit 1 switches command 24 off, and the gatekeeper hides at once.
		Emulator.command(19, 0, 1, 24, 1);
		assertTrue(GameScreen2.findPawn(5).hidden);
		// After the reload, command 24 keeps bits 1 and 8 of cmd[6] set, so it stays off and the
		// gatekeeper stays hidden.
		Emulator.stage(1);
		assertEquals(9, GameScreen2.findCommand(24)[6] & 9);
		assertTrue(GameScreen2.findPawn(5).hidden);
		// With bits 1 | 8 the command is switched back on, and the next reload keeps it on.
		Emulator.command(19, 0, 1 | 8, 24, 1);
		assertFalse(GameScreen2.findPawn(5).hidden);
		Emulator.stage(1);
		assertFalse(GameScreen2.findPawn(5).hidden);
		// The other map effects: a tile, actors hidden and shown, a pawn's MP, tile attributes.
		short[] effect = { -1, -1, 502, 1, 0, 32, 2, 64 | 1, 0, 3, 4 };
		// cmd[7] chooses the effect. With bit 64 and value 1, the tile at 4, 3 on layer 0 is 1
		// while registered and -1 once unregistered.
		ScriptEngine.registerCommand(effect);
		assertEquals(1, GameScreen2.map.getTile(0, 4, 3, 16384));
		ScriptEngine.unregisterCommand(effect);
		assertEquals(-1, GameScreen2.map.getTile(0, 4, 3, 16384));
		Actor foe = GameScreen2.findPawn(2);
		// With 384 | 2, pawn 2 is hidden while the effect is registered.
		effect[7] = 384 | 2;
		effect[10] = 5;
		ScriptEngine.registerCommand(effect);
		assertTrue(foe.hidden);
		ScriptEngine.unregisterCommand(effect);
		assertFalse(foe.hidden);
		// With 256 | 2, pawn 2's MP becomes cmd[10] = 5, and unregistering puts 0 back.
		effect[7] = 256 | 2;
		ScriptEngine.registerCommand(effect);
		assertEquals(5, GameScreen2.getPawnMp(2));
		ScriptEngine.unregisterCommand(effect);
		assertEquals(0, GameScreen2.getPawnMp(2));
		// With 512 alone, unregistering leaves flag 512 on the tile under pixel (80, 48), that is
		// 5 * 16 by 3 * 16.
		effect[7] = 512;
		ScriptEngine.unregisterCommand(effect);
		assertEquals(512, GameScreen2.map.getTileFlags(GameScreen2.map.getTile(0, 5 * 16, 3 * 16)));
		// Type 30 hides pawn 2 with argument 0 and shows it with argument 1.
		Emulator.command(30, 0, 2, 0);
		assertTrue(foe.hidden);
		Emulator.command(30, 0, 2, 1);
		assertFalse(foe.hidden);
	}

	@Test
	public void partyHpMpEquipmentAndActorsChangeAsTold() {
		// Type 31 brings in the partner with sprite 3 at level 3 and full HP. The level is 3 from
		// the command, not the hero's 5.
		GameScreen2.partyLevel[0] = 5;
		Emulator.command(31, 0, 2, 0, 3);
		assertEquals(3, GameScreen2.partyLevel[1]);
		assertEquals(3, GameScreen2.partnerPawn.getSpriteId());
		assertEquals(GameScreen2.partyMaxHp[1], GameScreen2.partyHp[1]);
		// Type 37 sets HP. Target 255 is the hero's party slot; any other value is the pawn of
		// that sprite.
		Emulator.command(37, 0, 40, 255);
		assertEquals(40, GameScreen2.partyHp[0]);
		Emulator.command(37, 0, 7, 2);
		assertEquals(7, GameScreen2.findPawn(2).hp);
		// Type 26 sets MP the same way. Four frames later no command is left running.
		short[] mp = Emulator.command(26, 0, 9, 255);
		assertEquals(9, GameScreen2.partyMp[0]);
		Emulator.frames(4);
		assertNull(Emulator.top());
		// Type 38 puts item 6 in member 0's slot 2. After sub-command 12 the test expects 5 there
		// and 1 in slot 1.
		Emulator.command(38, 0, 0, 1, 2, 6, 4);
		assertEquals(6, GameScreen2.slotItemIds[0][2]);
		Emulator.command(23, 0, 12);
		assertEquals(5, GameScreen2.slotItemIds[0][2]);
		assertEquals(1, GameScreen2.slotItemIds[0][1]);
		Actor foe = GameScreen2.findPawn(2);
		// Sub-command 11 acts on the pawn in cmd[4], where 255 is the player. Argument 10 leaves
		// the foe unlocked, 0 sets the player's state to 1, and 16 sets it back to 0.
		Emulator.command(23, 2, 11, 10);
		assertFalse(foe.isLocked());
		Emulator.command(23, 255, 11, 0);
		assertEquals(1, player.getState());
		Emulator.command(23, 255, 11, 16);
		assertEquals(0, player.getState());
		Emulator.command(23, 0, 38);
		Emulator.command(23, 255, 13, 1);
		assertEquals(8, player.getWorldX());
		// Sub-command 14 gives the player one script, and 37 turns it to direction 2 after a
		// frame.
		Emulator.command(23, 255, 14, 1);
		assertEquals(1, player.getScripts().size());
		Emulator.command(23, 255, 37, 2);
		Emulator.frames(1);
		assertEquals(2, player.getDir());
		// Sub-command 16 with 6 moves the player from x 8 to 14, that is 8 + 6.
		Emulator.command(23, 255, 16, 6, 0);
		assertEquals(14, player.getWorldX());
	}

	@Test
	public void rewardsGiveGoldAndItemsWithTheirNotices() {
		GameScreen2.gold = 100;
		GameScreen2.itemStock[7] = 0;
		// Type 5 with two rewards: argument 9999 with 50 adds gold (100 + 50 = 150), and 7 with 2
		// adds two of item 7. With cmd[4] = 1 each reward gets a notice: one runs and one waits at
		// queue index 1.
		Emulator.command(5, 1, 2, 9999, 50, 7, 2);
		assertEquals(150, GameScreen2.gold);
		assertEquals(2, GameScreen2.itemStock[7]);
		assertEquals(36, Emulator.top()[5]);
		assertEquals(36, ((short[]) GameScreen2.commandQueue.elementAt(1))[5]);
		assertEquals(GameScreen2.textTable[122] + "Potion", GameScreen2.itemNames[6]);
		GameScreen2.commandQueue.removeAllElements();
		// With cmd[4] = 0, -30 gives 150 - 30 = 120, and no notice is left after a frame.
		Emulator.command(5, 0, 1, 9999, -30);
		Emulator.frames(1);
		assertEquals(120, GameScreen2.gold);
		assertNull(Emulator.top());
		// Pick-ups lie until the player walks onto them.
		Emulator.run(-1, -1, 501, 1, 255, 5, 0, 0, 0, 0, 0, 100, 80, 0, 1, 9999, 25);
		Emulator.frames(2);
		assertEquals(120, GameScreen2.gold);
		player.setWorldX(100);
		player.setWorldY(84);
		Emulator.frames(1);
		assertEquals(145, GameScreen2.gold);
		// A random item and the reward of a counter.
		int owned = 0;
		for (int i = 0; i < 7; i++) {
			owned += GameScreen2.itemStock[i];
		}
		// Sub-command 32 adds one of the first seven items, so their total rises by exactly 1.
		Emulator.command(23, 0, 32);
		int now = 0;
		for (int i = 0; i < 7; i++) {
			now += GameScreen2.itemStock[i];
		}
		assertEquals(owned + 1, now);
		GameScreen2.commandQueue.removeAllElements();
		// Sub-command 34 rewards by counter 3. At 8 it gives one item 24; at 1 it raises skill 13
		// to 1 and names the feather.
		GameScreen2.scriptCounters[3] = 8;
		int gems = GameScreen2.itemStock[24];
		Emulator.command(23, 0, 34, 3);
		assertEquals(gems + 1, GameScreen2.itemStock[24]);
		GameScreen2.commandQueue.removeAllElements();
		GameScreen2.scriptCounters[3] = 1;
		GameScreen2.skillLevels[13] = 0;
		Emulator.command(23, 0, 34, 3);
		assertEquals(1, GameScreen2.skillLevels[13]);
		assertEquals(GameScreen2.textTable[123] + "Feather", GameScreen2.itemNames[6]);
	}

	@Test
	public void theWipeGoldCheckPayAndScriptedAttacks() {
		// Type 12 zeroes the hero's HP and MP and the partner's HP.
		Emulator.command(12, 0);
		assertEquals(0, GameScreen2.partyHp[0]);
		assertEquals(0, GameScreen2.partyMp[0]);
		assertEquals(0, GameScreen2.partyHp[1]);
		GameScreen2.partyHp[0] = 50;
		GameScreen2.partyHp[1] = 50;
		GameScreen2.gold = 100;
		// Sub-command 31 takes 30 gold: 100 - 30 = 70. Asked for 500, it leaves one command in the
		// queue, whose text is entry 56.
		Emulator.command(23, 0, 31, 30);
		assertEquals(70, GameScreen2.gold);
		ScriptEngine.queueCommand(new short[30]);
		Emulator.command(23, 0, 30, 500);
		assertEquals(1, GameScreen2.commandQueue.size());
		assertEquals(GameScreen2.textTable[56], GameScreen2.itemNames[Emulator.top()[14]]);
		GameScreen2.commandQueue.removeAllElements();
		player.setWorldX(40);
		player.setWorldY(48);
		// Sub-command 100 starts a scripted attack that blocks input, so key 5 leaves the player
		// at x 40. Seven frames later the player has a skill and no key is pending. Sub-command
		// 101 unblocks input and leaves key 20005 pending.
		Emulator.command(23, 3, 100, 2);
		assertTrue(GameScreen2.menuBlocksInput);
		Emulator.key(5);
		assertEquals(40, player.getWorldX());
		Emulator.frames(7);
		assertEquals(0, GameScreen2.pendingKey);
		assertNotNull(player.skills[0]);
		Emulator.command(23, 0, 101, 1);
		assertFalse(GameScreen2.menuBlocksInput);
		assertEquals(20005, GameScreen2.pendingKey);
	}
}
