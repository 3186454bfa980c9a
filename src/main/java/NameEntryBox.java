/*
 * Lets the player type a name of up to ten characters. OK upper-cases the text, keeps only A–Z and
 * 0–9, and stores the result as playerName and in the selected list row, warning if anything was
 * dropped. BACK just returns to the game screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class NameEntryBox extends TextBox implements CommandListener {

	// 클래스 맴버 변수.		
	private GameScreen game;	
	
	NameEntryBox(GameScreen game, String title, String text, int i, int j) {
		// Constraint 0 is TextField.ANY, so any characters may be typed and filtering waits for
		// OK.
		super(title, text, 10,0);
		this.game = game;		
	
		addCommand(new Command(game.str(3), Command.OK, 0));
		addCommand(new Command(game.str(5), Command.BACK, 1));
		setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable) {		
		if (command.getCommandType() == Command.OK) {
			String name = "";
			String input = getString();
			
			input = input.toUpperCase();
			boolean alert = false;
			
			// 영문 대문자와 숫자만 이름으로 받음.
			for (int i = 0; i < input.length(); i++) {
				// Lowercase was already folded by toUpperCase, so every other character is dropped
				// and sets the alert.
				if ((input.charAt(i) >= 'A' && input.charAt(i) <= 'Z') || (input.charAt(i) >= '0' && input.charAt(i) <= '9')) {
					name = name + input.charAt(i);
				} else {
					alert = true;
				}
			}
			
			if (!name.equals("")) {
				game.playerName = name;		
				game.setListItem(game.selectedRow, game.playerName);
			} else {
				game.showMessage(game.str(237));
				// An empty result shows message 237 alone and keeps the old name; clearing alert
				// stops the dropped-characters message 238 from following it.
				alert = false;
			}
			if (alert) {
				game.showMessage(game.str(238));
			}
			Display.getDisplay(game.midlet).setCurrent(game);
		} else if (command.getCommandType() == Command.BACK) {
			Display.getDisplay(game.midlet).setCurrent(game);			
		}		
	}	
}
