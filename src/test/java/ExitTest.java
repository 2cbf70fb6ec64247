/*
 * Checks that choosing menu item 5 on the main menu stops the playing music and clears the
 * MIDlet's emulator context.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu. */
public class ExitTest {

	@Test
	public void exitStopsTheMusicAndEndsTheMidlet() throws Exception {
		Emulator.toMenu();
		MusicPlayer.volume = 100;
		MusicPlayer.play(Screen2.musicPath);
		assertNotNull(MIDletBridge.getMIDletContext(WarFire.instance));
		// Puts item 5 in the selected slot, so that the confirm key acts on it.
		GameScreen.menuItems[GameScreen.selectedIndex] = 5;
		Emulator.key(20000);
		assertNull(MusicPlayer.playing);
		assertNull(MIDletBridge.getMIDletContext(WarFire.instance));
	}
}
