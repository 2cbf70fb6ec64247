/*
 * Checks the script machinery on stage 1, which is reloaded before each test. It covers the
 * command stack, where the last queued command runs and takes the keys, along with talk and step
 * triggers, dialogs, choice menus, notices, subtitles, text cards and the name form. Commands are
 * built as raw shorts through Emulator.run, with the id in slot 2, the map in slot 3, the type in
 * slot 5 and the arguments from slot 14. The assertions read GameScreen2 and ScriptEngine after
 * set numbers of frames.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The command stack, scripts and triggers, dialogs, menus, notices, name input. */
public class ScriptTest {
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
	public void theLastQueuedCommandRunsAndTakesTheKeysUntilItIsDone() {
		// Two notices (type 36) of 10 and 11 frames. The later one runs first, and the earlier one
		// resumes when it ends.
		short[] first = Emulator.run(-1, -1, 300, 1, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 10);
		short[] second = Emulator.run(-1, -1, 301, 1, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 11);
		assertSame(second, Emulator.top());
		// The running command takes key 5, so the player stays at 64. Once both notices are done,
		// the same key moves the player 4 pixels to 68.
		Emulator.key(5);
		assertEquals(64, player.getWorldX());
		Emulator.frames(10);
		assertSame(first, Emulator.top());
		Emulator.frames(11);
		assertNull(Emulator.top());
		Emulator.key(5);
		assertEquals(68, player.getWorldX());
		// The stage's commands are found by id.
		assertEquals(25, GameScreen2.commandCount);
		assertSame(GameScreen2.getCommand(23, false), GameScreen2.findCommand(24));
	}

	@Test
	public void talkingStepsAndMenusRunTheScriptsAndTriggers() {
		// Above the person, facing it: its talk script queues commands 1 to 5, the thanks (3) only
		// once counter 1 is 1.
		player.setWorldX(96);
		player.setWorldY(148);
		GameScreen2.heroDir = 3;
		Emulator.frames(1);
		Emulator.key(8);
		assertEquals(1, Emulator.top()[2]);
		assertEquals(5, ((short[]) GameScreen2.commandQueue.elementAt(0))[2]);
		// Without the thanks, four of commands 1 to 5 are queued: 5 sits at index 0 and command 1
		// runs. With counter 1 at 1, five are queued.
		assertEquals(4, GameScreen2.commandQueue.size());
		GameScreen2.commandQueue.removeAllElements();
		GameScreen2.scriptCounters[1] = 1;
		Emulator.key(8);
		assertEquals(5, GameScreen2.commandQueue.size());
		GameScreen2.scriptCounters[1] = 0;
		GameScreen2.commandQueue.removeAllElements();
		// Column 9 is a step trigger that runs commands 13 to 18.
		player.setWorldX(150);
		player.setWorldY(40);
		Emulator.frames(1);
		assertEquals(13, Emulator.top()[2]);
		GameScreen2.commandQueue.removeAllElements();
		Emulator.frames(2);
		assertNull(Emulator.top());
		player.setWorldX(170);
		Emulator.frames(1);
		player.setWorldX(150);
		Emulator.frames(1);
		assertEquals(13, Emulator.top()[2]);
	}

	@Test
	public void aDialogRevealsItsTextPageByPageAndEnds() {
		GameScreen2.heroName = "Zed";
		// The | is replaced by the hero's name, as the startsWith check below shows.
		GameScreen2.itemNames[13] = "Hello |, " + "the long road goes on and on past the hills and the river to the town.";
		// A dialog (type 2) shows item text 13 from slot 22. dialog[20] is 1 once the first page
		// is out and 2 after a confirm.
		Emulator.run(-1, -1, 20, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13);
		Emulator.frames(3);
		assertFalse(GameScreen2.boxOpening);
		short[] dialog = Emulator.top();
		Emulator.frames(GameScreen2.lineChars + 1);
		assertEquals(1, dialog[20]);
		assertTrue(GameScreen2.itemNames[13].startsWith("Hello Zed,"));
		Emulator.key(20000);
		assertEquals(2, dialog[20]);
		int step = GameScreen2.lineChars;
		// A page is two lines of lineChars characters, so pages is the length divided by 2 *
		// lineChars, rounded up. Each pair of confirms moves pageStart on by one page.
		int pages = (GameScreen2.itemNames[13].length() + step * 2 - 1) / (step * 2);
		assertTrue(pages > 1);
		for (int page = 1; page < pages; page++) {
			Emulator.key(20000);
			assertEquals(page * step * 2, GameScreen2.pageStart);
			assertSame(dialog, Emulator.top());
			Emulator.key(20000);
		}
		// The last confirm ends the dialog, which is gone one frame later.
		Emulator.key(20000);
		Emulator.frames(1);
		assertNull(Emulator.top());
	}

	@Test
	public void aDialogColoursTheRangesOfItsText() {
		Emulator.run(-1, -1, 20, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16);
		Emulator.frames(3);
		Emulator.key(20000);
		boolean coloured = false;
		// Searches the first six characters of the third line from the bottom for the highlight
		// colour.
		for (int x = 8; x < 8 + 6 * Screen2.charW; x++) {
			for (int y = 320 - 3 * Screen2.lineH - 2; y < 320 - 2 * Screen2.lineH; y++) {
				coloured |= Emulator.pixel(x, y) == 0xff6060;
			}
		}
		assertTrue(coloured);
	}

	@Test
	public void aChoiceMenuRunsTheTriggerOfTheChosenOption() {
		// The person's menu: option 1, the shop, runs trigger 2, which queues the shop (7).
		short[] menu = GameScreen2.findCommand(5);
		ScriptEngine.queueCommand(menu);
		Emulator.frames(4);
		assertEquals(10, ScriptEngine.menuState);
		// Two downs reach index 2, and key 1 goes back to index 1. Confirm then runs trigger 2,
		// which queues command 7, a shop list of type 101.
		Emulator.key(6);
		Emulator.key(6);
		assertEquals(2, ScriptEngine.selectedIndex);
		Emulator.key(1);
		Emulator.key(20000);
		Emulator.frames(1);
		assertEquals(101, Emulator.top()[5]);
		assertEquals(7, Emulator.top()[1]);
		GameScreen2.commandQueue.removeAllElements();
		ScriptEngine.queueCommand(menu);
		Emulator.frames(4);
		// Cancel closes the menu, and nothing is left running.
		Emulator.key(20002);
		Emulator.frames(2);
		assertNull(Emulator.top());
		// With a title, the options come once the rest of its text is on the page.
		GameScreen2.itemNames[10] = "Which way now? The old bridge to the north, or the long road around the lake to the east?";
		// A type 33 menu with title text 10 and two options. menuState stays 2 until a confirm
		// turns the title's page, then reaches 10.
		Emulator.run(-1, -1, 23, 1, 0, 33, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 2, 11, 1, 12, 0);
		Emulator.frames(12);
		assertEquals(2, ScriptEngine.menuState);
		Emulator.key(20000);
		Emulator.frames(12);
		assertEquals(10, ScriptEngine.menuState);
	}

	@Test
	public void noticesSubtitlesAndTextCardsShowAndGo() {
		// A notice of 10 frames is still up after nine frames and gone after eleven.
		short[] notice = Emulator.run(-1, -1, 300, 1, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 10);
		Emulator.frames(9);
		assertSame(notice, Emulator.top());
		Emulator.frames(2);
		assertNull(Emulator.top());
		GameScreen2.questStates[0] = 0;
		// Type 27 with cmd[4] = 1 sets quest 0 to state 4 and queues its subtitle, text 131
		// followed by the quest text. Its command is gone after 20 frames.
		Emulator.run(-1, -1, 301, 1, 1, 27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4);
		assertEquals(GameScreen2.textTable[131] + "Defeat the monster in the field.", GameScreen2.pendingSubtitle);
		assertEquals(4, GameScreen2.questStates[0]);
		Emulator.frames(18);
		assertNotNull(Emulator.top());
		Emulator.frames(2);
		assertNull(Emulator.top());
		// Each quest has its own text, quest q on item text 23 + q.
		GameScreen2.itemNames[24] = "Way/nFind the way out.";
		// The text before /n is dropped, so quest 1 shows only the part after it, prefixed by text
		// 130. With cmd[4] = 0 nothing stays running.
		Emulator.run(-1, -1, 301, 1, 0, 27, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1);
		assertEquals(GameScreen2.textTable[130] + "Find the way out.", GameScreen2.pendingSubtitle);
		assertEquals(1, GameScreen2.questStates[1]);
		assertNull(Emulator.top());
		// A text card (type 17) blacks the screen and is still up after 23 frames but gone after
		// 25. With cmd[4] = 1 it instead sets the subtitle to text 23 with a wait of 20.
		short[] card = Emulator.run(-1, -1, 302, 1, 0, 17, 0, 0, 0, 0, 0, 0, 0, 0, 13);
		Emulator.frames(3);
		assertEquals(0, Emulator.pixel(2, 2));
		Emulator.frames(20);
		assertSame(card, Emulator.top());
		Emulator.frames(2);
		assertNull(Emulator.top());
		Emulator.run(-1, -1, 303, 1, 1, 17, 0, 0, 0, 0, 0, 0, 0, 0, 23);
		assertEquals("Defeat the monster in the field.", GameScreen2.pendingSubtitle);
		assertEquals(20, GameScreen2.subtitleWait);
	}

	@Test
	public void theNameFormSetsTheNameUnlessItIsLeftEmpty() throws Exception {
		GameScreen2.heroName = "Old";
		// Type 23 with text 20 puts the name form on the display. OK on an empty field keeps the
		// old name.
		Emulator.run(-1, -1, 304, 1, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0, 20);
		NameInputScreen form = ScriptEngine.dialog;
		// The display switches on the emulator's own thread, hence the waits before checking it.
		Thread.sleep(300);
		assertSame(form.form, WarFire.instance.display.getCurrent());
		form.commandAction(form.okCommand, form.form);
		assertEquals("Old", GameScreen2.heroName);
		// The emulator shows the canvas again, and paints it, on its own thread.
		Thread.sleep(500);
		assertSame(MusicPlayer.instance, WarFire.instance.display.getCurrent());
		Emulator.frames(1);
		assertNull(Emulator.top());
		Emulator.run(-1, -1, 304, 1, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0, 20);
		form = ScriptEngine.dialog;
		form.input.setString("Zed");
		form.commandAction(form.okCommand, form.form);
		Thread.sleep(500);
		assertEquals("Zed", GameScreen2.heroName);
		// The field takes at most three characters of any kind.
		assertEquals(3, form.input.getMaxSize());
		assertEquals(TextField.ANY, form.input.getConstraints());
	}
}
