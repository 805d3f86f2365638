package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.TestPhone.await;
import static unnamed.TestPhone.field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The mailbox of the running MIDlet against the stand-in relay: mail arrives, is read, marked and deleted. */
public class MailboxTest extends ClientTest
{
	@Test
	public void newMailReachesTheInboxByItself() throws Exception
	{
		// The display name is the address's key.
		assertEquals("Dan", find("Party").getFrom()[0].getKey());
		assertFalse(find("Party").hasAttachments()); // no paperclip
		int unread = 0;
		for (int i = 0; i < context.getFolderList(0).size(); i++)
		{
			Header d = (Header) context.getFolderList(0).getItems().elementAt(i);
			// isEnabled false means unread.
			if (!d.isEnabled()) // unread: bold
				unread++;
			if (i > 0) // newest first
				assertTrue(d.getModifiedDate().getTime() <= ((Header) context.getFolderList(0).getItems().elementAt(i - 1)).getModifiedDate().getTime());
		}
		assertEquals(unread, context.getUnreadStatus().getCount(0));

		drop("d", "Eve <eve@example.org>", "Later news", "12:00");
		// sync is what the keepalive sends; it brings the new mail.
		context.getConnection().sync(); // the keepalive
		await("the fourth delivered", () -> find("Later news") != null);
		// The newest mail goes to the top.
		assertSame(find("Later news"), context.getFolderList(0).getItems().elementAt(0));

		press(mailbox::keyPressed, -4); // RIGHT: drafts
		assertEquals(1, field(mailbox, "folderIndex"));
		press(mailbox::keyPressed, -3); // LEFT: inbox
		assertEquals(0, field(mailbox, "folderIndex"));
	}

	@Test
	public void fireOpensTheMessageAndMarksItRead() throws Exception
	{
		Header report = select("Report");
		press(mailbox::keyPressed, -5); // FIRE
		await("viewing", () -> display.getCurrent() instanceof MessageViewCanvas);
		MessageViewCanvas viewer = (MessageViewCanvas) display.getCurrent();
		StoredMessage shown = (StoredMessage) field(viewer, "message");
		assertEquals("Report", shown.getHeader().getTitle());
		assertEquals("Report text.", shown.getBodyText());
		assertEquals("bob@example.org", shown.getHeader().getTo()[1].getValue());
		assertTrue(report.isEnabled());
		awaitState("b", "read");

		press(viewer::keyPressed, -4); // RIGHT: the next message
		assertEquals("Lunch", ((StoredMessage) field(viewer, "message")).getHeader().getTitle());
		awaitState("a", "read");
		press(viewer::keyPressed, -3); // LEFT: the previous one
		assertEquals("Report", ((StoredMessage) field(viewer, "message")).getHeader().getTitle());
		viewer.commandAction((Command) field(viewer, "backCommand"), viewer);
		await("back in the mailbox", () -> display.getCurrent() == mailbox);
	}

	@Test
	public void markReadAndUnreadChangeTheCountAndTellTheRelay() throws Exception
	{
		Header party = select("Party");
		// Forces unread first, so the count is known.
		context.setRead(party.getId(), false, 0);
		int unread = context.getUnreadStatus().getCount(0);
		command(mailbox, "markReadCommand");
		assertTrue(party.isEnabled());
		assertEquals(unread - 1, context.getUnreadStatus().getCount(0));
		awaitState("c", "read");
		command(mailbox, "markUnreadCommand");
		assertFalse(party.isEnabled());
		assertEquals(unread, context.getUnreadStatus().getCount(0));
		// Marking unread returns the relay's state to delivered.
		awaitState("c", "delivered");
	}

	@Test
	public void clearKeyDeletesAfterConfirmationOrAtOnce() throws Exception
	{
		drop("x", "x@example.org", "Delete me", "08:00");
		drop("y", "y@example.org", "Delete me too", "07:00");
		context.getConnection().sync();
		await("delivered", () -> find("Delete me too") != null);
		int size = context.getFolderList(0).size();

		int row = context.getFolderList(0).getItems().indexOf(select("Delete me"));
		// -8 is CLEAR.
		press(mailbox::keyPressed, -8);
		await("asked", () -> display.getCurrent() instanceof ScrollableTextCanvas);
		command(mailbox, "noCommand");
		assertNotNull(find("Delete me"));
		press(mailbox::keyPressed, -8);
		await("asked", () -> display.getCurrent() instanceof ScrollableTextCanvas);
		command(mailbox, "yesCommand");
		assertNull(find("Delete me"));
		awaitState("x", "deleted");
		// The deleted row was above row 0's successor, so the selection moves up one.
		assertEquals(row - 1, field(mailbox, "selectedIndex")); // the selection moves up a row

		// Restored at the end because every test in the class shares one client.
		context.getSettings().setDeleteConfirmation(false);
		select("Delete me too");
		press(mailbox::keyPressed, -8);
		served();
		assertNull(find("Delete me too"));
		assertEquals(size - 2, context.getFolderList(0).size());
		awaitState("y", "deleted");
		context.getSettings().setDeleteConfirmation(true);
	}

	@Test
	public void pauseStopsTimersAndResumeReconnects() throws Exception
	{
		command(mailbox, "pauseCommand");
		// Pause also drops the connection.
		assertFalse(client.running);
		assertNull(field(client, "keepaliveTask"));
		assertFalse(ConnectionState.getInstance().isConnected());
		assertTrue(UiHelper.describeConnection(ConnectionState.getInstance()).startsWith("Disconnected"));

		drop("p", "p@example.org", "While paused", "06:00");
		select("Lunch");
		// The session opened while paused delivers the mail waiting at the relay.
		command(mailbox, "markReadCommand"); // opens the session, on which the relay sends the new mail
		await("delivered while paused", () -> find("While paused") != null);
		command(mailbox, "resumeCommand");
		await("connected", () -> field(client, "keepaliveTask") != null);
		assertTrue(client.running);
		assertTrue(UiHelper.describeConnection(ConnectionState.getInstance()).startsWith("Connected since"));
	}

	@Test
	public void refusedLoginIsShown() throws Exception
	{
		display.setCurrent(mailbox);
		await("the mailbox shown", () -> display.getCurrent() == mailbox);
		ActivationInfo info = context.getSessionInfo();
		byte[] key = info.getRelayServerKey();
		// A key the relay does not accept makes the resumed login fail.
		info.applyProperties(new PecProperty[] { new PecProperty("RelayServerKey", new byte[16]) });
		client.pause();
		client.resume();
		await("told", () -> display.getCurrent() instanceof Alert);
		assertEquals("Login failed: invalid key.", ((Alert) display.getCurrent()).getString());
		// The real key goes back so later tests can connect.
		info.applyProperties(new PecProperty[] { new PecProperty("RelayServerKey", key) });
		client.resume();
		await("connected", () -> ConnectionState.getInstance().isConnected());
	}

	@Test
	public void settingsAreSavedAndTakeEffect() throws Exception
	{
		SettingsForm form = new SettingsForm(context, display, mailbox, false);
		// Option indexes: wakeup 3 is five minutes, keepalive 1 is off.
		form.wakeupGroup.setSelectedIndex(3, true); // 5 minutes
		form.keepAliveGroup.setSelectedIndex(1, true); // off
		form.daysKeptField.setString("9");
		form.logLevelGroup.setSelectedIndex(1, true);
		command(form, "okCommand");
		// Log level option 1 gives level 400.
		assertEquals(400, Logger.getInstance().getLevel());
		assertNotNull(field(client, "pollingTask"));
		// A fresh AppContext reads from the record store, showing the settings were saved.
		Settings saved = new AppContext().getPreferences();
		assertEquals(5, saved.getWakeup());
		assertEquals(1, saved.getKeepAlive());
		assertEquals(9, saved.getDaysToStoreEmail());

		form = new SettingsForm(context, display, mailbox, false);
		form.wakeupGroup.setSelectedIndex(4, true);
		// Cancel keeps the saved wakeup.
		command(form, "cancelCommand");
		assertEquals(5, new AppContext().getPreferences().getWakeup());
	}

	@Test
	public void keySequenceOpensServerSettingsThatRefuseABadPort() throws Exception
	{
		// This key sequence on the mailbox opens the server settings in edit mode.
		int[] keys = { '*', '3', '8', '2', '5', '4', '8', '9', '#' };
		for (int i = 0; i < keys.length; i++)
			press(mailbox::keyPressed, keys[i]);
		await("server settings", () -> display.getCurrent() instanceof SettingsForm);
		SettingsForm form = (SettingsForm) display.getCurrent();
		assertTrue(form.editServer);
		int port = context.getServerSettings().getMainPort();
		((javax.microedition.lcdui.TextField) field(form, "portField")).setString("99999");
		command(form, "okCommand");
		assertEquals(port, new AppContext().getServerSettings().getMainPort());
	}

	/** On sends a keepalive after two idle minutes, which brings new mail; off never; auto only once it learnt the disconnects. */
	@Test
	public void keepaliveModes() throws Exception
	{
		await("connected", () -> ConnectionState.getInstance().isConnected());
		drop("k", "k@example.org", "Kept alive", "05:00");
		// Keepalive setting indexes. On comes last, so its delivery is the one awaited.
		int[] modes = { 2, 1, 0 }; // auto, off, on
		for (int i = 0; i < modes.length; i++)
		{
			context.getSettings().setKeepAliveIndex(modes[i]);
			KeepaliveTask task = new KeepaliveTask(context, context.getConnection());
			java.lang.reflect.Field idle = KeepaliveTask.class.getDeclaredField("lastActivityTime");
			idle.setAccessible(true);
			// Makes the last activity 121 s ago, just past two idle minutes.
			idle.set(null, Long.valueOf(System.currentTimeMillis() - 121000));
			task.run();
			if (modes[i] != 0)
			{
				// 1.5 s with no delivery shows that no keepalive was sent.
				Thread.sleep(1500);
				assertNull(find("Kept alive"));
			}
		}
		await("delivered on the keepalive", () -> find("Kept alive") != null);
	}

	@Test
	public void helpAsksThePlatformForTheHelpPage() throws Exception
	{
		command(mailbox, "helpCommand");
		String url = TestPhone.requested;
		// No $ left means every placeholder was filled.
		assertTrue(url, url.startsWith("http://localhost:8080/help?brand=demo&version=1.0&") && url.indexOf('$') < 0);
	}

	/** Each pair of listed locales and device locale gives the listed entry it names, whole, in the help page's language. */
	@Test
	public void helpPageIsInTheListedLocaleTheDeviceNames() throws Exception
	{
		java.util.Properties descriptor = (java.util.Properties) field(new TestPhone(), "descriptor");
		String shipped = descriptor.getProperty("locales");
		// Each case is listed locales, device locale, expected: an exact match; the same language
		// in another country; and no match, where the first listed locale is used.
		String[][] cases = { { "en_US en_GB", "en_GB", "en_GB" }, { "en_US fr_FR", "fr_CA", "fr_FR" }, { "fr_FR", "de_DE", "fr_FR" } };
		try
		{
			for (int i = 0; i < cases.length; i++)
			{
				descriptor.setProperty("locales", cases[i][0]);
				System.setProperty("microedition.locale", cases[i][1]);
				command(mailbox, "helpCommand");
				assertTrue(TestPhone.requested, TestPhone.requested.indexOf("&lang=" + cases[i][2] + "&") > 0);
			}
		}
		finally
		{
			// Restored so later tests see the shipped list and the default locale.
			descriptor.setProperty("locales", shipped);
			System.clearProperty("microedition.locale");
		}
	}

	@Test
	public void phoneSendsTheAppAwayAndTheListRefreshesOnReturn() throws Exception
	{
		command(mailbox, "phoneCommand");
		// Set while the app is away; showNotify clears it on return.
		assertTrue(MailboxCanvas.refreshPending);
		mailbox.showNotify();
		assertFalse(MailboxCanvas.refreshPending);
	}
}
