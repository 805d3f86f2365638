package unnamed;

import java.util.Date;

/**
 * One entry of the connection history: when it happened, and whether it was a connect, a
 * disconnect or an error.
 */
public class ConnectionEvent {
	/**
	 * Stamped when the event is made, not when it is shown.
	 */
	private final long time = System.currentTimeMillis();
	private final int kind;
	private final Exception error;

	/**
	 * kind is ConnectionState.CONNECTED, DISCONNECTED or ERROR; error is set only for ERROR.
	 */
	ConnectionEvent(int kind, Exception error) {
		this.kind = kind;
		this.error = error;
	}

	public String toString() {
		String what;
		// Any kind other than CONNECTED or DISCONNECTED is shown as an error with its message.
		if (kind == ConnectionState.CONNECTED)
			what = LocalizedStrings.getString("connected");
		else if (kind == ConnectionState.DISCONNECTED)
			what = LocalizedStrings.getString("disconnected");
		else
			what = LocalizedStrings.getString("error") + ": " + UiHelper.errorMessage(error);
		return UiHelper.formatDate(new Date(time)) + " " + what;
	}
}
