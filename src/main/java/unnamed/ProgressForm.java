/*
 * Shows an indefinite, continuously running gauge while work runs, then moves on once showResult
 * reports the outcome. With the first constructor the form stays up, replacing the gauge with its
 * label and a done or failure text plus an OK command leading to the given screen. With the
 * second, showResult switches straight to the success or cancel screen and no command is added.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public class ProgressForm extends Form implements CommandListener
{

    private final Display display;
    private final Displayable successScreen;
    private final Displayable cancelScreen;
    private final Command okCommand;
    private final String failureText;
    private final Gauge progressGauge;

    public ProgressForm(String title, String _failureText, Display _display, Displayable screen)
    {
        // The form has no title; the gauge label acts as the visible heading.
        super (null);
        failureText = _failureText;

        display = _display;
        successScreen = screen;
        // Both screens are the same here, so OK leads to one screen whether the work succeeded or
        // failed.
        cancelScreen = screen;

        okCommand = new Command(LocalizedStrings.getString("ok"),
            Command.OK, 0);

        progressGauge = new Gauge(title, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        progressGauge.setLayout(Item.LAYOUT_CENTER
            | Item.LAYOUT_VCENTER);

        append(progressGauge);

        setCommandListener (this);
    }

    public ProgressForm(String title, Display _display, Displayable okScreen, Displayable cancelScreen)
    {
        super (null);
        failureText = null;

        display = _display;
        successScreen = okScreen;
        this.cancelScreen = cancelScreen;

        // A null okCommand is how showResult recognises this variant and skips the result text.
        okCommand = null;

        progressGauge = new Gauge(title, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        progressGauge.setLayout(Item.LAYOUT_CENTER
            | Item.LAYOUT_VCENTER);

        append(progressGauge);

        setCommandListener (this);
    }


    public void showResult (boolean success)
    {
        // Change away from the Gauge

        if (okCommand == null)
        {
            if (success)
                display.setCurrent (successScreen);
            else
                display.setCurrent (cancelScreen);
            return;
        }

    	// Item 0 is the gauge, the only item the constructors append, so this empties the form
    	// before the texts are added.
    	delete (0);

        // Re-adds the gauge's title as a plain string so the heading survives removing the gauge.
        append ((progressGauge.getLabel()));

    	if (success)
    		append (LocalizedStrings.getString("done"));
        else
            append (failureText);

        // Until this command is added the user has no way to leave this screen through
        // commandAction.
        addCommand (okCommand);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == okCommand)
        {
            display.setCurrent (successScreen);
        }

    }

}
