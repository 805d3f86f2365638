/*
 * Shows a scrollable about screen built from localized strings and the MIDlet-Version application
 * property, with an OK command that goes back to the screen given at construction. The screen
 * listens to its own commands. Releasing key code -11 runs the same action, so both paths return
 * to the stored previous displayable.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class AboutScreen extends ScrollableTextCanvas implements CommandListener {
	public final Displayable previous;
	private Command okCommand;

	public AboutScreen(Displayable previous)
	{
		// Text centred horizontally; the line count 8 only holds until setText below recounts it.
		super(LocalizedStrings.getString("about"), 8, Graphics.HCENTER | Graphics.TOP);
		StringBuffer sb = new StringBuffer();
		sb.append(LocalizedStrings.getString("appNameFull"));
		sb.append(" ");
		sb.append(LocalizedStrings.getString("extVersion"));
		sb.append("\n");
		sb.append("Java MIDlet: ");
		sb.append(AomClient.getInstance().getAppProperty("MIDlet-Version"));
	    sb.append("\n");
	    sb.append(LocalizedStrings.getString("appNameLine2"));
	    sb.append("\n");
    	sb.append(LocalizedStrings.getString("build-label"));
    	sb.append("\n");
		sb.append(LocalizedStrings.getString("copyright"));
		sb.append("\n");
		super.setText(sb.toString());
		this.previous = previous;
		this.okCommand = new Command(LocalizedStrings.getString("ok"),Command.OK,0);
		addCommand(this.okCommand);
		super.setCommandListener(this);
	}

	public void keyReleased(int keyCode)
	{
		super.keyReleased(keyCode);
		if (keyCode == -11)
		{
			this.commandAction(this.okCommand,this);
		}
	}
	public void commandAction(Command c, Displayable d)
	{
		// The command is not checked, so any command added to this screen returns to previous.
		AomClient.getInstance().getDisplay().setCurrent(this.previous);
	}
}
