/*
 * Tests of the script commands through the Emulator harness: each test queues a command with
 * Emulator.command, steps frames, and checks the scroll, letterbox, curtain, shake, pawn
 * positions, cutscene images, camera locks and music state. Emulator.top() is the command still
 * running, so a null top means the command has ended. The class-level setup starts one new game,
 * and each test reloads stage 1 so scroll, pawns and party are set again before its commands run.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Camera, cutscene and game logic commands. */
public class CommandTest {
	static Unit player;

	@BeforeClass
	public static void start() throws Exception {
		// A single new game serves every test here; only the stage and party are rebuilt per test.
		Emulator.newGame();
	}

	/** Stage 1 again, the party at its entry. */
	@Before
	public void stage() {
		// Reloading stage 1 puts the party back at its entry, so positions set by earlier tests do
		// not carry over.
		Emulator.stage(1);
		Emulator.frames(1);
		player = GameScreen2.playerPawn;
		GameScreen2.partyCount = 2;
		// A party of two, refreshed, brings the partner pawn in for the tests that move it.
		GameScreen2.refreshParty(true);
		Emulator.frames(1);
	}

	@Test
	public void theCameraPansToATileAndBack() {
		// Panning to tile (10, 6) ends at 10 * 16 = 160 and 6 * 16 = 96 pixels; after 12 of the 24
		// frames scrollX is halfway, at 80.
		Emulator.command(28, 0, 10, 6);
		Emulator.frames(12);
		assertEquals(80, GameScreen2.scrollX);
		Emulator.frames(12);
		assertEquals(160, GameScreen2.scrollX);
		assertEquals(96, GameScreen2.scrollY);
		assertNull(Emulator.top());
		// This command pans back to the origin over the same 24 frames.
		Emulator.command(29, 0);
		Emulator.frames(24);
		assertEquals(0, GameScreen2.scrollX);
		assertEquals(0, GameScreen2.scrollY);
		Emulator.command(28, 0, 30000, 20);
		Emulator.frames(24);
		assertEquals(0, GameScreen2.scrollX);
		assertEquals(160, GameScreen2.scrollY);
	}

	@Test
	public void letterboxWaitCurtainCircleAndShakeDrawAndEnd() {
		// With argument 1 the bars grow to 56 pixels in 14 frames and cover the top edge in black;
		// with 0 they shrink back to 0.
		Emulator.command(34, 0, 1);
		Emulator.frames(14);
		assertEquals(56, GameScreen2.letterboxSize);
		assertNull(Emulator.top());
		assertEquals(0, Emulator.pixel(120, 2));
		Emulator.command(34, 0, 0);
		Emulator.frames(14);
		assertEquals(0, GameScreen2.letterboxSize);
		// A five-frame wait is still on top after 4 frames and gone after the fifth.
		short[] wait = Emulator.command(32, 0, 5);
		Emulator.frames(4);
		assertSame(wait, Emulator.top());
		Emulator.frames(1);
		assertNull(Emulator.top());
		Emulator.command(23, 0, 35, 0);
		Emulator.frames(31);
		assertEquals(320, ScriptEngine.curtainHeight);
		assertEquals(0, Emulator.pixel(120, 300));
		Emulator.command(23, 0, 35, 1);
		Emulator.frames(31);
		assertEquals(0, ScriptEngine.curtainHeight);
		Emulator.command(23, 0, 36, 0);
		// The circle effect paints the screen centre white on the frame it is queued, before any
		// frame runs.
		assertEquals(0xffffff, Emulator.pixel(120, 160));
		Emulator.frames(40);
		assertNull(Emulator.top());
		Emulator.command(23, 0, 21, 6);
		// The shake counts down one per frame, so 6 frames bring it to 0.
		assertEquals(6, GameScreen2.shakeFrames);
		Emulator.frames(6);
		assertEquals(0, GameScreen2.shakeFrames);
	}

	@Test
	public void theScriptedWalkEndsOnTheNamedTile() {
		// With bit 0x80 set the argument is a column: the walk ends in column 8 facing heroDir 0;
		// without the bit, 3 is a row and the walk ends facing heroDir 1 with x unchanged.
		Emulator.command(13, 0, 0x80 | 8);
		Emulator.frames(30);
		assertNull(Emulator.top());
		assertEquals(8, player.getWorldX() / 16);
		assertEquals(0, GameScreen2.heroDir);
		assertEquals(0, player.getState());
		Emulator.command(13, 0, 3);
		Emulator.frames(30);
		assertEquals(3, (player.getWorldY()) / 16);
		assertEquals(1, GameScreen2.heroDir);
		assertEquals(GameScreen2.heroX, player.getWorldX());
	}

	@Test
	public void thePartnerVisitsAPawnDeactivatesItAndComesBack() {
		Actor pawn = (Actor) GameScreen2.sprites.elementAt(0);
		Chaser partner = GameScreen2.partnerPawn;
		partner.setWorldX(100);
		partner.setWorldY(96);
		player.setWorldX(120);
		Emulator.frames(1);
		Emulator.command(23, 0, 26, 2);
		Emulator.frames(1);
		// Each frame checks whether the partner stands one tile left of and one tile below the
		// pawn; the loop stops at 120 frames or when the command ends.
		assertEquals(601, Emulator.top()[2]);
		boolean reached = false;
		for (int i = 0; i < 120 && Emulator.top() != null; i++) {
			Emulator.frames(1);
			reached |= partner.getWorldX() == pawn.getWorldX() - 16 && partner.getWorldY() == pawn.getWorldY() + 16;
		}
		assertTrue(reached);
		assertNull(Emulator.top());
		assertTrue(pawn.hidden);
		assertFalse(pawn.isLocked());
		assertEquals(0, GameScreen2.letterboxSize);
		assertFalse(Chaser.frozen);
		// Not ready: a notice says so instead.
		GameScreen2.partyCount = 1;
		// With a party of one the partner is not ready, and the same command queues a notice whose
		// text is built from two table entries around the hero name.
		Emulator.command(23, 0, 26, 2);
		assertEquals(36, Emulator.top()[5]);
		assertEquals(GameScreen2.textTable[65] + GameScreen2.heroName + GameScreen2.textTable[68], GameScreen2.itemNames[8]);
	}

	@Test
	public void theImageCutsceneSlidesInHoldsAndEnds() {
		short[] cutscene = Emulator.command(20, 0);
		Emulator.frames(19);
		assertEquals(160, cutscene[12]);
		Emulator.frames(40);
		assertNull(Emulator.top());
		assertEquals(41, cutscene[11]);
		// Ending the cutscene releases its image, and control returns to the stage screen.
		assertNull(Screen2.images[32]);
		assertSame(GameScreen2.instance, MusicPlayer.instance.getCurrentScreen());
		cutscene = Emulator.command(20, 1);
		Emulator.frames(2);
		assertNotNull(Screen2.images[31]);
		assertEquals(1, GameScreen2.cameraLockA);
		Emulator.frames(40);
		assertEquals(0, GameScreen2.cameraLockA);
	}

	@Test
	public void cameraLocksMusicAndTheSoundSwitch() {
		player.setWorldX(200);
		Emulator.frames(1);
		Emulator.command(23, 0, 17, 1);
		// Locking the camera keeps scrollX at 80 even when the player moves to 300; walking left
		// from 86 takes 4 pixels, then stops at 80, the locked left edge.
		assertEquals(80, GameScreen2.scrollX);
		player.setWorldX(300);
		Emulator.frames(1);
		assertEquals(80, GameScreen2.scrollX);
		player.setWorldX(86);
		Emulator.key(2);
		assertEquals(82, player.getWorldX());
		Emulator.key(2);
		assertEquals(80, player.getWorldX());
		Emulator.command(23, 0, 17, 0);
		Emulator.command(23, 0, 19, 1);
		Emulator.frames(1);
		assertEquals(1, GameScreen2.cameraLockB);
		assertEquals(2, ScriptEngine.scriptPhase);
		Emulator.command(23, 0, 19, 0);
		MusicPlayer.volume = 100;
		// Track 5 becomes the path /mid/5.mid and plays at once; turning sound off stops it, and
		// turning it on plays the same path again.
		Emulator.command(39, 0, 5);
		assertEquals("/mid/5.mid", Screen2.musicPath);
		assertEquals("/mid/5.mid", MusicPlayer.playing);
		Emulator.command(23, 0, 15, 0);
		assertFalse(Screen2.soundOn);
		assertNull(MusicPlayer.playing);
		Emulator.command(23, 0, 15, 1);
		assertTrue(Screen2.soundOn);
		assertEquals("/mid/5.mid", MusicPlayer.playing);
	}
}
