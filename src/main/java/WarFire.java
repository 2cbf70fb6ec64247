import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the canvas and the two screens, and holds the game-over latch and the state
 * of the offer popup.
 */
public class WarFire extends MIDlet {
	public static WarFire instance;
	public Display display;
	/** 1 once a death's script is queued; see Actor.drawSprites. */
	public static int gameOverState = 0;
	/** Frames left before a death ends the game; negative when the wait is over. */
	public static int gameOverTimer = -1;
	/** The offer picked in the offer list, -1 for none. */
	public static int selectedOffer = -1;
	public static int popupState = 0;
	/** The billing service; stubs/ holds a stand-in that always answers unpaid. */
	static Billing billing = new Billing();

	protected void startApp() {
		if (instance == null) {
			instance = this;
			display = Display.getDisplay(this);
			MusicPlayer canvas = new MusicPlayer();
			new GameScreen2(canvas);
			GameScreen menu = new GameScreen(canvas);
			canvas.setScreen(menu);
			menu.update();
		}
		display.setCurrent(MusicPlayer.instance);
		MusicPlayer.instance.start();
	}

	protected void pauseApp() {
		MusicPlayer.instance.stop();
		GameScreen.instance.pauseAudio();
	}

	protected void destroyApp(boolean unconditional) {
		MusicPlayer.instance.stop();
		MusicPlayer.stopMusic();
	}

	/**
	 * Asks the billing service to charge for an offer of the category; true when it was paid.
	 */
	public static boolean purchase(int category) {
		return billing.buy(category);
	}
}
