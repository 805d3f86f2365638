package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import javax.microedition.lcdui.Displayable;

/**
 * Activation by e-mail: shows InvitationCanvas, where the user asks the activation server to send
 * the activation e-mail, and records once it has been sent.
 */
public class SmsVerifier {
	/** Whether the request goes to the activation server's secure port over https. */
	public boolean useHttps;

	private final Logger log = Logger.getInstance();
	private final AomClient client;
	private final AppContext context;

	private SmsVerifier(AomClient client, AppContext context) {
		this.client = client;
		this.context = context;
	}

	/**
	 * Shows the e-mail screen unless the activation e-mail was already requested.
	 */
	public static void verify(AomClient client, AppContext context) {
		ServerSettings settings = context.getServerSettings();
		// Once the e-mail is marked as sent, nothing is shown and the current screen stays.
		if (!settings.isSmsSent())
			client.getDisplay().setCurrent(new InvitationCanvas(settings, new SmsVerifier(client, context)));
	}

	public void exit() {
		client.exit();
	}

	/**
	 * Records that the activation e-mail was requested and goes back to the activation screen,
	 * the context's listener.
	 */
	public void invitationSent(String email) {
		log.info("Activation e-mail requested for " + email);
		ServerSettings settings = context.getServerSettings();
		// If saving fails, the error is only logged and the screen still changes.
		settings.markSmsSent();
		try {
			context.setServerSettings(settings);
		} catch (Exception e) {
			log.error(e);
		}
		// The listener must be a Displayable, or this cast throws ClassCastException.
		client.getDisplay().setCurrent((Displayable) context.getListener());
	}

	/**
	 * The account type that the account_type property names, or -1 (user defined) when it names
	 * none.
	 */
	public static int getAccountType() {
		try {
			// A null or non-numeric value also gives -1, because parseInt throws
			// NumberFormatException for both.
			return Integer.parseInt(LocalizedStrings.getString("account_type"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
