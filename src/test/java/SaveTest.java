/*
 * Exercises the three save slots, both through the menus and through GameScreen2.saveGame, on a
 * game started once for the class. The tests share the emulator's in-memory record store and the
 * menu state, so the last test sets the menu back to state 3.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The three save slots, from the menus. */
public class SaveTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.newGame();
	}

	@Test
	public void savingWritesTheSlotShownWithItsDateAndName() {
		GameScreen2.gold = 1234;
		GameScreen2.heroName = "Zed";
		// Pauses, then turns the carousel with two presses of key 5, six frames each, so that
		// confirm opens the save screen (state 9).
		Emulator.key(20002);
		Emulator.key(5);
		Emulator.frames(6);
		Emulator.key(5);
		Emulator.frames(6);
		Emulator.key(20000);
		assertEquals(9, GameScreen.state);
		// Confirming slot 1 opens dialog mode 2. 20002 closes it and stays in state 9, and the two
		// confirms after it write the slot.
		Emulator.key(6);
		Emulator.key(20000);
		assertEquals(2, GameScreen.dialogMode);
		Emulator.key(20002);
		assertEquals(0, GameScreen.dialogMode);
		assertEquals(9, GameScreen.state);
		Emulator.key(20000);
		Emulator.key(20000);
		assertTrue(MusicPlayer.saveExists[1]);
		assertEquals("Zed", MusicPlayer.saveNames[1]);
		assertEquals(1, MusicPlayer.saveStages[1]);
		// The slot's labels hold the name in entry 4 and a time with a colon in entry 1.
		assertEquals("Zed", GameScreen.dateLabels[4]);
		assertTrue(GameScreen.dateLabels[1].indexOf(':') > 0);
		assertEquals(1, GameScreen.cursor);
		Emulator.key(20002);
		assertEquals(3, GameScreen.state);
	}

	@Test
	public void loadingRestoresTheGameInTheWorld() throws Exception {
		// Empties record 3 first, so it holds no save from an earlier test.
		MusicPlayer.saves().setRecord(3, new byte[0], 0, 0);
		GameScreen2.gold = 777;
		GameScreen2.itemStock[7] = 9;
		GameScreen2.partyHp[0] = 50;
		GameScreen2.heroName = "Ann";
		GameScreen2.playerPawn.setWorldX(100);
		GameScreen2.playerPawn.setWorldY(150);
		// Saves slot 0, then changes every saved value, so only a real load can bring them back.
		GameScreen2.saveGame(0);
		GameScreen2.gold = 5;
		GameScreen2.itemStock[7] = 0;
		GameScreen2.partyHp[0] = 100;
		GameScreen2.heroName = "X";
		GameScreen2.playerPawn.setWorldX(40);
		GameScreen.enableExtraMenus();
		GameScreen.instance.setState((byte) 10);
		// 23052 and two confirms leave state 10 and gold 5, so nothing loads that way. 23050 and
		// two confirms load slot 0 and enter the world.
		Emulator.key(23052);
		Emulator.key(20000);
		Emulator.key(20000);
		assertEquals(0, GameScreen.dialogMode);
		assertEquals(10, GameScreen.state);
		assertEquals(5, GameScreen2.gold);
		Emulator.key(23050);
		Emulator.key(20000);
		Emulator.key(20000);
		assertSame(GameScreen2.instance, MusicPlayer.instance.getCurrentScreen());
		assertEquals(777, GameScreen2.gold);
		assertEquals(9, GameScreen2.itemStock[7]);
		assertEquals(50, GameScreen2.partyHp[0]);
		assertEquals("Ann", GameScreen2.heroName);
		assertEquals(100, GameScreen2.playerPawn.getWorldX());
		assertEquals(150, GameScreen2.playerPawn.getWorldY());
		assertEquals(1, GameScreen2.stageId);
		// A load also leaves the command queue empty.
		assertTrue(GameScreen2.commandQueue.isEmpty());
	}

	@Test
	public void theMenuStartsOnTheNewestSave() throws Exception {
		// The saves are a few milliseconds apart, so their times differ. update moves the cursor
		// to the newest slot, first 0 and then 2.
		GameScreen2.saveGame(2);
		Thread.sleep(5);
		GameScreen2.saveGame(0);
		GameScreen.instance.update();
		assertEquals(0, GameScreen.cursor);
		Thread.sleep(5);
		GameScreen2.saveGame(2);
		GameScreen.instance.update();
		assertEquals(2, GameScreen.cursor);
		GameScreen.instance.setState((byte) 3);
	}
}
