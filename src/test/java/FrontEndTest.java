/*
 * Drives the front end from the main menu, which is reached once for the class. It checks the
 * options screen's music level, its bar drawing and the stored volume, then the help screen's text
 * wrapping and paging.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options, help and exit from the main menu. */
public class FrontEndTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMenu();
	}

	@Test
	public void optionsSetTheMusicLevelAndKeepIt() {
		GameScreen.restoreDefaultMenus();
		GameScreen.instance.setState((byte) 6);
		// Starts from level 0, so one press of key 5 gives level 1 and volume 20. Level 3 later
		// gives 60, so each level is worth 20.
		GameScreen.values[0] = 0;
		Emulator.key(5);
		assertEquals(1, GameScreen.values[0]);
		assertEquals(20, MusicPlayer.volume);
		assertEquals(Screen2.musicPath, MusicPlayer.playing);
		Emulator.key(23003);
		assertEquals(60, MusicPlayer.volume);
		assertEquals(60, MusicPlayer.readVolume());
		// Five bars, the first three red at level 3.
		assertEquals(0xff0000, Emulator.pixel(240 / 2 + 28 + 2 * 9 + 3, 155));
		// At x = 120 + 28 + 3 * 9 + 3 = 178 lies the fourth bar, which stays unfilled at level 3.
		assertEquals(0x00ffff, Emulator.pixel(240 / 2 + 28 + 3 * 9 + 3, 155));
		Emulator.key(20000);
		Emulator.key(23006);
		Emulator.key(23006);
		assertEquals(5, GameScreen.values[0]);
		// Six presses of key 2 from level 5 end at 0 rather than wrapping, and volume 0 leaves
		// nothing playing.
		for (int i = 0; i < 6; i++) {
			Emulator.key(2);
		}
		assertEquals(0, GameScreen.values[0]);
		assertEquals(0, MusicPlayer.volume);
		assertNull(MusicPlayer.playing);
		Emulator.key(20002);
		assertEquals(3, GameScreen.state);
	}

	@Test
	public void helpShowsTheWrappedTextAPageAtATime() {
		GameScreen.instance.setState((byte) 3);
		GameScreen.instance.setState((byte) 4);
		String[] lines = Screen2.wrapText(GameScreen2.itemNames[0], Screen2.font, 240 - 50);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(Screen2.font.stringWidth(lines[i]) <= 190);
		}
		Emulator.frames(1);
		Emulator.key(6);
		Emulator.key(20000);
		assertEquals(2, GameScreen.cursor);
		Emulator.key(1);
		assertEquals(1, GameScreen.cursor);
		for (int i = 0; i < lines.length; i++) {
			Emulator.key(6);
		}
		// These are the lines that fit in 316 - 30 pixels. The cursor stops once the last page is
		// full, so its top is lines.length - visible.
		int visible = (316 - 30) / Screen2.lineHeight;
		assertEquals(lines.length - visible, GameScreen.cursor);
		Emulator.key(20002);
		assertEquals(3, GameScreen.state);
	}
}
