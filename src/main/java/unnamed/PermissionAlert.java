/*
 * Checks that the client midlet may both read and write files. With both permissions, startup
 * continues at once. Otherwise an error alert offers OK, which continues startup anyway, or Exit,
 * which shuts the midlet down.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class PermissionAlert implements CommandListener {
	
	private Alert errorAlert;
	
	private Display display;
	
	private Command okCommand; 
	private Command exitCommand;
	
	private AomClient client;
	
	public PermissionAlert(AomClient client) {
		this.client = client;
		
		display = Display.getDisplay(this.client);
		
		// Commands
		
		okCommand = new Command(LocalizedStrings.getString("ok"), 
				Command.OK, 1);
		exitCommand = new Command(LocalizedStrings.getString("exit"), 
				Command.EXIT, 1);
		
		// Alert telling the user that file access is not allowed
		errorAlert = new Alert( 
				LocalizedStrings.getString("error"),
				LocalizedStrings.getString("notAllowedtoRead"),
				null, AlertType.ERROR
		);
		
		errorAlert.addCommand(okCommand);
		errorAlert.addCommand(exitCommand);
		errorAlert.setCommandListener(this);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		// Both branches also check the displayable, so commands from other screens reaching this
		// listener are ignored; a state-change exception from continuing startup is dropped.
		if (displayable == errorAlert   && command == okCommand) {
			try {
				client.continueStartup();
			} catch (MIDletStateChangeException e) {
				;
			}
		} else if (displayable == errorAlert && command == exitCommand) {
			// exit the application
			client.destroyApp(true);
			// destroyApp(true) runs first, then notifyDestroyed reports the midlet as ended to the
			// platform.
			client.notifyDestroyed();
		}
	}

	public void ensureFileAccess() throws MIDletStateChangeException {
		// checkPermission returns 0 when the permission is denied
		if ( client.checkPermission("javax.microedition.io.Connector.file.read") != 0 &&
				client.checkPermission("javax.microedition.io.Connector.file.write") != 0 ) {
			client.continueStartup();
		} else {
			display.setCurrent(errorAlert);
		}
	}
	
	/**
	 * Same two checks through the singleton client, returning the result without showing any
	 * alert; a result of -1, meaning not yet known, also counts as allowed.
	 */
	public static boolean hasFileAccess() {
		if ( AomClient.getInstance().checkPermission("javax.microedition.io.Connector.file.read") != 0 &&
				AomClient.getInstance().checkPermission("javax.microedition.io.Connector.file.write") != 0 ) {
			return true;
		} else {
			return false;
		}
	}
}
