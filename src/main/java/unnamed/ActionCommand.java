/*
 * A menu command that carries its own action: subclasses implement execute, which gets the current
 * display and the screen the command was on.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public abstract class ActionCommand extends Command {
  public ActionCommand(String label, int commandType, int priority) {
    super(label, commandType, priority);
  }
  abstract public void execute(Display display, Displayable parent);
}
