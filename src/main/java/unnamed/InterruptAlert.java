package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A wait notice shown while work runs: it stays until the next screen replaces it, and when the
 * user dismisses it first, it shows the screen it was given.
 */
public class InterruptAlert extends Alert implements CommandListener {
	private final Display display;
	private final Displayable next;

	public InterruptAlert(Display display, String title, String text, Displayable next) {
		super(title, text, null, AlertType.INFO);
		this.display = display;
		this.next = next;
		// FOREVER keeps the alert up until the user dismisses it or another screen is set, instead
		// of timing out.
		setTimeout(Alert.FOREVER);
		// With this listener set, dismissing goes to commandAction instead of the default, so next
		// is shown.
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Any command, including the default dismiss, leads to next.
		display.setCurrent(next);
	}
}
