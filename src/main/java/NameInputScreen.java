/*
 * Shows a form with a single text field, up to 3 characters, for the hero name, and acts as its
 * own listener. On OK a non-empty entry replaces GameScreen2.heroName and the display goes back to
 * the game canvas. Exceptions raised while handling the command are swallowed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameInputScreen implements CommandListener {

	Form form;
	TextField input;
	Display display;
	String text = "";
	MusicPlayer game;
	Command okCommand = new Command(GameScreen2.textTable[127], Command.OK, 1);

	public NameInputScreen(MusicPlayer game, Display display) {
		this.display = display;
		this.game = game;
		text = "";
		form = new Form(GameScreen2.textTable[128]);
		input = new TextField(GameScreen2.textTable[129], null, 3, TextField.ANY);
		form.append(input);
		form.addCommand(okCommand);
		form.setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable displayable) {
		try {
			if (cmd == okCommand) {
				text = input.getString();
				// Empty input keeps the previous heroName, but the form still closes.
				if (text.length() > 0) GameScreen2.heroName = text;
				display.setCurrent(game);
			}
		} catch (Exception e) {}
	}
}
