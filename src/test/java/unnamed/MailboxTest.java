package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relay.RelayServer;

/** The mailbox of an activated phone against the stand-in relay: mail arrives, is read, marked and deleted. */
public class MailboxTest
{
	private static File state;
	private static RelayServer relay;
	private static AppContext context;

	@BeforeClass
	public static void activatedPhone() throws Exception
	{
		TestPhone.midletWithRecordStores();
		System.setProperty("device.imei", "356938035643817");
		state = Files.createTempDirectory("relay").toFile();
		relay = new RelayServer(state, "Test User", "user@example.org", 0, 0);
		relay.start();
		context = TestPhone.activate(relay);
	}

	@AfterClass
	public static void stopRelay() throws Exception
	{
		context.getConnection().close();
		relay.stop();
	}

	static void drop(String name, String from, String subject, String date, String body) throws Exception
	{
		Files.write(new File(state, "inbox/" + name).toPath(), ("From: " + from + "\nTo: Test User <user@example.org>, bob@example.org\n"
				+ "Subject: " + subject + "\nDate: " + date + "\n\n" + body).getBytes("UTF-8"));
	}

	/** Takes in what the relay sends until InboxSyncDone, as the client's receiver does. */
	static void sync(AppContext context) throws Exception
	{
		for (PecMessage m; (m = context.getConnection().receive(5000)).getType() != 21;)
			context.receive(m);
	}

	/** The mail's state at the relay, once it is the one wanted or after five seconds. */
	static String awaitState(String name, String wanted) throws Exception
	{
		File f = new File(state, "inbox/" + name + ".state");
		String text = "";
		for (int i = 0; i < 50 && !(text = new String(Files.readAllBytes(f.toPath()), "UTF-8").trim()).endsWith(wanted); i++)
			Thread.sleep(100);
		return text;
	}

	@Test
	public void mailArrivesIsReadMarkedAndDeleted() throws Exception
	{
		drop("a.txt", "Ann Smith <ann@example.org>", "Lunch", "Sat, 12 Dec 2026 09:30:00 +0000", "At noon?");
		drop("b.txt", "carl@example.org", "Report", "Sat, 12 Dec 2026 10:00:00 +0000", "Attached soon.");
		context.getConnection().reconnect();
		sync(context);

		DocumentList inbox = context.getFolderList(0);
		assertEquals(2, inbox.size());
		assertEquals(2, context.getUnreadStatus().getCount(0));
		assertTrue(context.getUnreadStatus().hasUnread());
		Document newest = inbox.next();
		assertEquals("Report", newest.getTitle());
		assertEquals("carl@example.org", newest.getRecords()[0].getKey());
		assertFalse(newest.isEnabled());

		// one dropped while connected comes with the next keepalive
		drop("c.txt", "Dan <dan@example.org>", "Later", "Sat, 12 Dec 2026 11:00:00 +0000", "Third.");
		context.getConnection().sync();
		sync(context);
		assertEquals(3, inbox.size());

		inbox.reset();
		Document lunch = null;
		while (inbox.hasNext())
		{
			Document d = inbox.next();
			if (d.getTitle().equals("Lunch"))
				lunch = d;
		}
		SessionInfo message = context.loadMessage(lunch.getId(), 0);
		assertEquals("At noon?", message.getPassword());
		assertEquals("Ann Smith", message.getMailStore().getRecords()[0].getKey());
		assertEquals("bob@example.org", message.getMailStore().getChildren()[1].getValue());

		context.setRead(lunch.getId(), true, 0);
		assertTrue(lunch.isEnabled());
		assertEquals(2, context.getUnreadStatus().getCount(0));
		assertEquals("1 read", awaitState("a.txt", "read"));
		context.setRead(lunch.getId(), false, 0);
		assertEquals(3, context.getUnreadStatus().getCount(0));
		assertEquals("1 delivered", awaitState("a.txt", "delivered"));

		context.deleteMessage(lunch.getId(), 0);
		assertEquals(2, inbox.size());
		assertNull(context.loadMessage(lunch.getId(), 0));
		assertEquals("1 deleted", awaitState("a.txt", "deleted"));
	}
}
