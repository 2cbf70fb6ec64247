/*
 * Checks the world screen: starting a game from the main menu, walking with keys, the camera, the
 * colours drawn in a frame, map changes between stages 1 and 2, and pause. All tests but the first
 * begin a new game themselves. place() moves the player and runs one frame, so triggers and the
 * camera react.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The world: new game, walking, the camera, drawing, map changes, pause. */
public class WorldTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMenu();
	}

	private static void place(int x, int y) {
		GameScreen2.playerPawn.setWorldX(x);
		GameScreen2.playerPawn.setWorldY(y);
		Emulator.frames(1);
	}

	@Test
	public void newGameEntersStageOneWithTheStartValues() {
		// These values are set before the game starts, to show that a new game resets gold to 100
		// and the starting items.
		GameScreen2.gold = 5;
		GameScreen2.itemStock[24] = 4;
		GameScreen.restoreDefaultMenus();
		Emulator.key(20000);
		Emulator.frames(12);
		assertSame(GameScreen2.instance, MusicPlayer.instance.getCurrentScreen());
		assertTrue(GameScreen2.commandQueue.isEmpty());
		assertEquals(1, GameScreen2.stageId);
		// Stage 1 is 30 columns wide with three sprites, and the player starts at (64, 96).
		assertEquals(30, GameScreen2.map.getCols());
		assertEquals(3, GameScreen2.sprites.size());
		assertEquals(64, GameScreen2.playerPawn.getWorldX());
		assertEquals(96, GameScreen2.playerPawn.getWorldY());
		assertEquals(100, GameScreen2.gold);
		assertEquals(0, GameScreen2.itemStock[24]);
		assertEquals(3, GameScreen2.itemStock[7]);
		assertEquals(2, GameScreen2.partyCount);
		assertEquals(GameScreen2.partyMaxHp[0], GameScreen2.partyHp[0]);
		assertEquals("/mid/1.mid", MusicPlayer.playing);
	}

	@Test
	public void walkingTurnsAnimatesAndStopsAtWallsAndActors() throws Exception {
		Emulator.newGame();
		Unit p = GameScreen2.playerPawn;
		// Key -4 moves 4 pixels at once and 4 more each frame: 68, then 76 after two frames, with
		// the animation frame up by 2.
		MusicPlayer.instance.keyPressed(-4);
		assertEquals(68, p.getWorldX());
		assertEquals(0, p.getDir());
		assertEquals(1, p.getState());
		int frame = p.animFrame;
		Emulator.frames(2);
		assertEquals(76, p.getWorldX());
		assertEquals(frame + 2, p.animFrame);
		// Holding -2 with -4 released walks down: 96 + 4 + 2 * 4 = 108.
		MusicPlayer.instance.keyPressed(-2);
		MusicPlayer.instance.keyReleased(-4);
		Emulator.frames(2);
		assertEquals(108, p.getWorldY());
		MusicPlayer.instance.keyReleased(-2);
		Emulator.frames(1);
		assertEquals(0, p.getState());
		assertEquals(3, p.getDir());
		// At x 24, key 2 turns the player to direction 2 without moving. At (184, 120), key 5
		// moves once to 188 and then no further.
		place(24, 96);
		Emulator.key(2);
		assertEquals(24, p.getWorldX());
		assertEquals(2, p.getDir());
		place(184, 120);
		Emulator.key(5);
		assertEquals(188, p.getWorldX());
		Emulator.key(5);
		assertEquals(188, p.getWorldX());
		// The camera keeps the player 120 and 160 pixels from its corner: 300 - 120 = 180 and 300
		// - 160 = 140. At (460, 460) it stops at 240, which is 30 columns of 16 less 240, and at
		// 160.
		place(300, 300);
		assertEquals(180, GameScreen2.scrollX);
		assertEquals(140, GameScreen2.scrollY);
		place(460, 460);
		assertEquals(240, GameScreen2.scrollX);
		assertEquals(160, GameScreen2.scrollY);
	}

	@Test
	public void eachFrameDrawsTheMapTheActorsAndTheBars() throws Exception {
		Emulator.newGame();
		Emulator.frames(1);
		// Fixed pixels of the stage 1 frame, each with its expected colour: the map, the actors,
		// and the bars at the top left.
		assertEquals(0x3a7d2a, Emulator.pixel(100, 200));
		assertEquals(0x5a5a5a, Emulator.pixel(100, 8));
		assertEquals(0x285ae6, Emulator.pixel(64, 90));
		assertEquals(0xdc2828, Emulator.pixel(200, 110));
		assertEquals(0x28c85a, Emulator.pixel(44, 90));
		assertEquals(0xff0000, Emulator.pixel(10, 6));
		assertEquals(0x3399ff, Emulator.pixel(10, 15));
	}

	@Test
	public void aMapChangeClearsTheStageLoadsTheNewOneAndPlacesTheParty() throws Exception {
		Emulator.newGame();
		// The way east past the gate leads to stage 2, its top row back to stage 1's entry 1.
		place(440, 232);
		short[] cmd = Emulator.top();
		assertEquals(4, cmd[5]);
		Emulator.frames(1);
		assertEquals(15, GameScreen2.map.getCols());
		assertEquals(0, GameScreen2.sprites.size());
		assertEquals(0, Emulator.pixel(0, 0));
		Emulator.frames(10);
		assertFalse(GameScreen2.commandQueue.contains(cmd));
		assertEquals(2, GameScreen2.stageId);
		assertEquals(120, GameScreen2.playerPawn.getWorldX());
		assertEquals(64, GameScreen2.playerPawn.getWorldY());
		assertEquals(3, GameScreen2.playerPawn.getDir());
		// The top row of stage 2 leads back to stage 1's entry 1, at (424, 239) facing 2.
		place(120, 24);
		Emulator.frames(11);
		assertEquals(1, GameScreen2.stageId);
		assertEquals(424, GameScreen2.playerPawn.getWorldX());
		assertEquals(239, GameScreen2.playerPawn.getWorldY());
		assertEquals(2, GameScreen2.playerPawn.getDir());
	}

	@Test
	public void pauseOpensTheMenuAndContinueGoesBackToTheSameSpot() throws Exception {
		Emulator.newGame();
		place(100, 100);
		// Pausing shows the menu with item 7 first. Confirming it returns to the world on the same
		// stage and spot.
		Emulator.key(20002);
		assertSame(GameScreen.instance, MusicPlayer.instance.getCurrentScreen());
		assertEquals(3, GameScreen.state);
		assertEquals(7, GameScreen.menuItems[0]);
		Emulator.key(20000);
		assertSame(GameScreen2.instance, MusicPlayer.instance.getCurrentScreen());
		assertEquals(100, GameScreen2.playerPawn.getWorldX());
		assertEquals(100, GameScreen2.playerPawn.getWorldY());
		assertEquals(1, GameScreen2.stageId);
	}
}
