package unnamed;

import static unnamed.TestPhone.await;
import static unnamed.TestPhone.field;

import java.io.File;
import java.nio.file.Files;
import java.util.function.IntConsumer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.seven.j2me.client.midlet.AomClient;

import relay.RelayServer;

/** The MIDlet running against the stand-in relay, on a phone activated there, with three mails in its inbox. */
public abstract class ClientTest
{
	static File state;
	static RelayServer relay;
	static AomClient client;
	static AppContext context;
	static MailboxCanvas mailbox;
	static Display display;

	@BeforeClass
	public static void runningClient() throws Exception
	{
		state = Files.createTempDirectory("relay").toFile();
		// The relay keeps its files in the temp directory, so the mails dropped below are in its
		// inbox before the client first connects.
		relay = TestPhone.startRelay(state, "356938035643817");
		// Tests rely on these three subjects and on the inbox showing them newest first: Party,
		// Report, Lunch.
		drop("a", "Ann Smith <ann@example.org>", "Lunch", "09:30");
		drop("b", "carl@example.org", "Report", "10:00");
		drop("c", "Dan <dan@example.org>", "Party", "11:00");
		client = TestPhone.startClient(relay);
		context = client.getContext();
		mailbox = (MailboxCanvas) field(client, "mailboxCanvas");
		display = client.getDisplay();
		// Folder 0 is the inbox; setup waits until all three mails have arrived.
		await("delivered", () -> context.getFolderList(0).size() == 3);
	}

	@AfterClass
	public static void stopRelay() throws Exception
	{
		// The client goes first, so it is not left talking to a stopped relay.
		client.destroyApp(true);
		relay.stop();
	}

	/** A mail file in the relay's inbox, sent today at the time given. */
	static void drop(String name, String from, String subject, String time) throws Exception
	{
		// The file name is the one awaitState uses. The date is fixed and the time alone orders
		// the mails.
		Files.write(new File(state, "inbox/" + name).toPath(), ("From: " + from + "\nTo: Test User <user@example.org>, bob@example.org\n"
				+ "Subject: " + subject + "\nDate: Sat, 12 Dec 2026 " + time + ":00 +0000\n\n" + subject + " text.").getBytes("UTF-8"));
	}

	/** The mail's state at the relay, once it is the one wanted. */
	static void awaitState(String name, String wanted) throws Exception
	{
		File f = new File(state, "inbox/" + name + ".state");
		await(name + " " + wanted, () -> {
			try
			{
				// The state file's last word is the state. A read that fails, for example on a
				// missing file, counts as not yet.
				return new String(Files.readAllBytes(f.toPath()), "UTF-8").trim().endsWith(" " + wanted);
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}

	static Header find(String subject)
	{
		HeaderList list = context.getFolderList(0);
		for (int i = 0; i < list.getItems().size(); i++)
			if (((Header) list.getItems().elementAt(i)).getTitle().equals(subject))
				return (Header) list.getItems().elementAt(i);
		return null;
	}

	/** Moves the mailbox selection to the inbox row with this subject. */
	static Header select(String subject) throws Exception
	{
		Header doc = find(subject);
		// Twenty UPs bring the selection to the top row from anywhere in a list of up to twenty
		// rows.
		for (int i = 0; i < 20; i++)
			press(mailbox::keyPressed, -1); // UP
		// Then one DOWN per row above the wanted one.
		for (int i = context.getFolderList(0).getItems().indexOf(doc); i > 0; i--)
			press(mailbox::keyPressed, -2); // DOWN
		return doc;
	}

	static void command(Object screen, String name) throws Exception
	{
		command(screen, name, display.getCurrent());
	}

	/** Gives the screen's command as shown on the other, and waits until the event thread has run what it was handed. */
	static void command(Object screen, String name, Object on) throws Exception
	{
		((javax.microedition.lcdui.CommandListener) screen).commandAction((Command) field(screen, name), (Displayable) on);
		served();
	}

	/** Presses the key on a canvas (its keyPressed) as the emulator does, on the event thread that paints, and waits until it has run. */
	static void press(IntConsumer keyPressed, int key) throws Exception
	{
		Throwable[] thrown = new Throwable[1];
		// Run on the event thread as the emulator would. A throwable is caught there and rethrown
		// here, so it fails the test instead of being lost.
		display.callSerially(() -> {
			try
			{
				keyPressed.accept(key);
			}
			catch (Throwable t)
			{
				thrown[0] = t;
			}
		});
		served();
		if (thrown[0] != null)
			throw new AssertionError("key " + key, thrown[0]);
	}

	/** Waits until the event thread has run what was handed to it before, as the mailbox's and composer's commands. */
	static void served() throws Exception
	{
		boolean[] ran = new boolean[1];
		// callSerially runs in order, so once this runs, everything queued before it has run.
		display.callSerially(() -> ran[0] = true);
		await("served", () -> ran[0]);
	}

}
