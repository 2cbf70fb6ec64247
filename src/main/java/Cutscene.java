/**
 * The sliding image cutscene of command type 20.
 */
public class Cutscene {

	/**
	 * Ends a type 20 cutscene: the two cutscene images are dropped (the command loads them again
	 * when it next runs). After a game over, with the player down, play goes back to the start
	 * menu.
	 */
	public static void finish() {
		Screen2.images[31] = null;
		Screen2.images[32] = null;
		if (GameScreen2.partyHp[0] <= 0) {
			GameScreen.restoreDefaultMenus();
		}
	}
}
