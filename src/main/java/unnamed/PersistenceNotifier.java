/*
 * Moves a notification onto the display's event thread: scheduleNotify queues this object through
 * callSerially, and run then calls the wrapped listener's scheduleNotify.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public class PersistenceNotifier implements Runnable, Callback {

	private final Callback listener;
	private final Display display;
	private final Logger log = Logger.getInstance();
	
	public PersistenceNotifier(Display display, Callback listener) {
		this.display = display;
		this.listener = listener;
	}
	
	public void scheduleNotify() {
		display.callSerially(this);
	}

	public void run() {
		log.finest("Notifying persistence listener");
		listener.scheduleNotify();
		log.finest("Persistence listener notified");
	}
}
