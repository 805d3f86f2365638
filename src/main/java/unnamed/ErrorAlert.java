/*
 * Builds an error Alert with a localized title, the given message, a 5000 ms timeout and a
 * localized OK command of type BACK.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public class ErrorAlert extends Alert {

    public ErrorAlert(String message) {
        super(LocalizedStrings.getString("error"), message, null, AlertType.ERROR);
        setTimeout(5000);
        addCommand(new Command(LocalizedStrings.getString("ok"), Command.BACK, 1));
    }

}
