/*
 * Checks the MIDlet's start in the emulator: the full-screen canvas and front end, the intro's
 * loading of graphics, the title's soft key and pointer, and the main menu carousel. The tests
 * share the one started MIDlet and set the front end's state themselves.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet's start: canvas, intro, title and the main menu. */
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void midletShowsFullScreenCanvasWithTheFrontEnd() {
		assertSame(MusicPlayer.instance, WarFire.instance.display.getCurrent());
		assertEquals(240, MusicPlayer.instance.getWidth());
		assertEquals(320, MusicPlayer.instance.getHeight());
		assertSame(GameScreen.instance, MusicPlayer.instance.getCurrentScreen());
		assertNotNull(GameScreen2.instance);
		assertNotNull(GameScreen.images[0]);
	}

	@Test
	public void introLoadsTheGraphicsThenShowsTheTitle() throws Exception {
		// Restarts the intro at step 0 with the logo and clears the images. They are still
		// unloaded after 18 frames; after 21 the title (state 12) is up with 33 images.
		GameScreen.logoImage = new Image2(Image.createImage("/logo240.png"));
		GameScreen.introStep = 0;
		GameScreen.instance.setState((byte) 0);
		Screen2.images = null;
		Emulator.frames(18);
		assertNull(Screen2.images);
		Emulator.frames(3);
		assertEquals(12, GameScreen.state);
		assertEquals(33, Screen2.images.length);
		assertNotNull(Screen2.images[24]);
		assertEquals(63, GameScreen2.itemSprites.length);
		assertEquals(26, GameScreen2.monsterSprites.length);
		assertEquals(3, GameScreen2.hitFx.lookupValue());
		assertNotNull(GameScreen2.animFrames[0][0]);
	}

	@Test
	public void titleSoftKeysSetTheSoundAndOpenTheMenu() {
		GameScreen.instance.setState((byte) 12);
		// Key -6 on the title turns sound on at volume 100, and a press at (230, 310) turns it
		// off. Both open the menu (state 3).
		MusicPlayer.instance.keyPressed(-6);
		assertEquals(100, MusicPlayer.volume);
		assertTrue(Screen2.soundOn);
		assertEquals(3, GameScreen.state);
		GameScreen.instance.setState((byte) 12);
		Emulator.frames(1);
		MusicPlayer.instance.pointerPressed(230, 310);
		assertEquals(0, MusicPlayer.volume);
		assertFalse(Screen2.soundOn);
		assertEquals(3, GameScreen.state);
	}

	@Test
	public void menuCarouselMovesAndConfirmActsOnTheShownItem() {
		GameScreen.restoreDefaultMenus();
		// Key 5 starts the carousel turning, but selectedIndex changes only after 6 frames. Key -1
		// turns it back, and key 2 from 0 wraps to 4.
		Emulator.key(5);
		assertEquals(0, GameScreen.selectedIndex);
		Emulator.frames(6);
		assertEquals(1, GameScreen.selectedIndex);
		MusicPlayer.instance.keyPressed(-1);
		Emulator.frames(6);
		assertEquals(0, GameScreen.selectedIndex);
		Emulator.key(2);
		Emulator.frames(6);
		assertEquals(4, GameScreen.selectedIndex);
		// A press right of the label moves on (Exit wraps to New game), one on the label confirms.
		MusicPlayer.instance.pointerPressed(230, 290);
		Emulator.frames(6);
		assertEquals(0, GameScreen.selectedIndex);
		Emulator.key(6);
		Emulator.frames(6);
		// After key 6, a press on the label at (120, 300) confirms, and the test expects state 10.
		MusicPlayer.instance.pointerPressed(120, 300);
		assertEquals(10, GameScreen.state);
	}
}
