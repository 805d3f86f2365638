package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.TestPhone.await;
import static unnamed.TestPhone.field;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Compose, reply, forward, drafts, the log and contacts on the running MIDlet; the relay gets what is sent. */
public class ComposeTest extends ClientTest
{
	/** The drafts tab's "compose new email" row, FIRE. */
	static MessageComposer compose() throws Exception
	{
		display.setCurrent(mailbox);
		await("the mailbox", () -> display.getCurrent() == mailbox);
		// The drafts tab is folder 1.
		press(mailbox::keyPressed, -4); // RIGHT: drafts
		for (int i = 0; i < 20; i++)
			press(mailbox::keyPressed, -1); // UP to the compose row
		// FIRE on the compose row opens a new composer.
		press(mailbox::keyPressed, -5);
		await("composing", () -> display.getCurrent() instanceof MessageComposer);
		// The key still goes to the mailbox, which is no longer shown, so the next test starts on
		// the inbox.
		press(mailbox::keyPressed, -3); // LEFT: the inbox again, for the next test
		return (MessageComposer) display.getCurrent();
	}

	/** Types the text into the row's editor (0 To, 1 Cc, 3 subject, 4 message) and presses OK. */
	static void fill(MessageComposer composer, int row, String text) throws Exception
	{
		((ScrollList) field(composer, "fieldList")).setSelectedIndex(row);
		// FIRE opens the selected row's text editor.
		press(composer::keyPressed, -5);
		TextBox editor = (TextBox) field(composer, "editorScreen");
		editor.setString(text);
		// OK is given as though shown on the editor, the screen the user would be looking at.
		command(composer, "okCommand", editor);
	}

	/** Sends, and returns the file the relay wrote once the relay's SendAck marked the mail sent. */
	static String send(MessageComposer composer) throws Exception
	{
		// Counted before sending. The relay numbers its files from 1, so the new one is sent + 1.
		int sent = new File(state, "sent").list((folder, name) -> name.endsWith(".txt")).length;
		MessageStore message = (MessageStore) field(composer, "message");
		composer.commandAction((Command) field(composer, "sendCommand"), composer);
		// isSent is only set once the relay acknowledges the mail.
		await("acknowledged", () -> message.getDocument().isSent());
		// Folder 2 is sent mail.
		assertTrue(context.getFolderList(2).getItems().contains(message.getDocument()));
		return new String(Files.readAllBytes(new File(state, "sent/" + (sent + 1) + ".txt").toPath()), "UTF-8");
	}

	static MessageViewCanvas view(String subject) throws Exception
	{
		display.setCurrent(mailbox);
		await("the mailbox", () -> display.getCurrent() == mailbox);
		select(subject);
		press(mailbox::keyPressed, -5);
		await("viewing", () -> display.getCurrent() instanceof MessageViewCanvas);
		return (MessageViewCanvas) display.getCurrent();
	}

	@Test
	public void newMailGoesToTheRelayAndShowsInSent() throws Exception
	{
		MessageComposer composer = compose();
		composer.commandAction((Command) field(composer, "sendCommand"), composer);
		// Sending with no recipient is refused on a text screen first.
		await("no recipient", () -> display.getCurrent() instanceof ScrollableTextCanvas);
		fill(composer, 0, "ann@example.org, bob@example.org");
		command(composer, "addCcCommand", composer);
		PrintStream err = System.err;
		System.setErr(new PrintStream(new ByteArrayOutputStream())); // a blank Graphics tells of each call
		try
		{
			composer.paint(new Graphics()); // the emulator's paint, before the editor shows, moves the selection off the hidden Cc row
		}
		finally
		{
			System.setErr(err);
		}
		// The editor now holds the Cc field that addCcCommand opened.
		TextBox cc = (TextBox) field(composer, "editorScreen");
		cc.setString("carl@example.org");
		command(composer, "okCommand", cc);
		fill(composer, 3, "Plans");
		fill(composer, 4, "At ten.");

		String mail = send(composer);
		// An address typed without a name is written with the address as its name too.
		assertTrue(mail, mail.startsWith("From: Test User <user@example.org>\nTo: ann@example.org <ann@example.org>, "
				+ "bob@example.org <bob@example.org>\nCc: carl@example.org <carl@example.org>\n"));
		assertTrue(mail, mail.contains("Subject: Plans\n") && mail.endsWith("\nAt ten.\n"));
		String remembered = "";
		// Sent recipients are kept as recent contacts.
		ContactStore recent = context.getContactStore();
		for (recent.rewind(); recent.hasNext();)
			remembered += recent.next().getEmail() + " ";
		assertTrue(remembered, remembered.contains("bob@example.org") && remembered.contains("carl@example.org"));
	}

	/** A body that ends in what looks like a file URL but opens no file goes as it is typed. */
	@Test
	public void bodyEndingInAFileUrlGoesAsTyped() throws Exception
	{
		MessageComposer composer = compose();
		fill(composer, 0, "ann@example.org");
		fill(composer, 4, "The notes are at file://notes");
		String mail = send(composer);
		assertTrue(mail, mail.endsWith("\nThe notes are at file://notes\n"));
	}

	@Test
	public void addressesAreSplitAndValidated() throws Exception
	{
		MessageComposer composer = compose();
		// Commas, semicolons, empty entries and outer spaces all split, giving 3 addresses.
		fill(composer, 0, " a@x.org,,b@y.org; c@z.org ");
		assertEquals(3, ((MessageStore) field(composer, "message")).getDocument().getTo().length);
		// One bad address rejects the whole entry, and the previous 3 are kept.
		fill(composer, 0, "a@x.org not-an-address");
		await("refused", () -> display.getCurrent() instanceof Alert);
		assertEquals("Invalid e-mail address", ((Alert) display.getCurrent()).getString());
		assertEquals(3, ((MessageStore) field(composer, "message")).getDocument().getTo().length);
		fill(composer, 0, "@y.org"); // nothing before the at sign
		await("refused", () -> display.getCurrent() instanceof Alert);
	}

	@Test
	public void replyToAllQuotesAndMarksTheOriginalReplied() throws Exception
	{
		MessageViewCanvas viewer = view("Lunch");
		// Reply answers only the sender.
		viewer.commandAction((Command) field(viewer, "replyCommand"), viewer);
		await("replying", () -> display.getCurrent() instanceof MessageComposer);
		Header reply = ((MessageStore) field(display.getCurrent(), "message")).getDocument();
		assertEquals(1, reply.getTo().length);
		assertEquals("ann@example.org", reply.getTo()[0].getValue());
		assertEquals("Re: Lunch", reply.getTitle());

		// Reply all adds the other To recipients but leaves out the user's own address.
		viewer.commandAction((Command) field(viewer, "replyAllCommand"), viewer);
		await("replying to all", () -> display.getCurrent() instanceof MessageComposer
				&& ((MessageStore) field(display.getCurrent(), "message")).getDocument().getTo().length == 2);
		MessageComposer composer = (MessageComposer) display.getCurrent();
		reply = ((MessageStore) field(composer, "message")).getDocument();
		assertEquals("bob@example.org", reply.getTo()[1].getValue()); // not user@example.org
		fill(composer, 4, "Yes.");
		String mail = send(composer);
		// Original-Id carries the answered mail's id, 1 for Lunch.
		assertTrue(mail, mail.contains("Subject: Re: Lunch\nDate: ") && mail.contains("Original-Id: 1\n"));
		// The quote follows the answer and names the sender.
		assertTrue(mail, mail.contains("Yes.\n\nOn ") && mail.endsWith(", ann@example.org wrote:\nLunch text.\n"));
		assertTrue(((MessageHeader) find("Lunch")).isReplied());
	}

	/** The inbox's Reply, given while a paint walks the list, as the emulator gives a soft key's: each keeps its place. */
	@Test
	public void inboxReplyWaitsForPaintAndAnswersTheHighlightedMail() throws Exception
	{
		display.setCurrent(mailbox);
		await("the mailbox", () -> display.getCurrent() == mailbox);
		select("Report");
		HeaderList list = context.getFolderList(0);
		CountDownLatch painting = new CountDownLatch(1), commanded = new CountDownLatch(1);
		Object[] second = new Object[1];
		// Stands in for a paint walking the list: the command arrives between its two next()
		// calls.
		display.callSerially(() -> { // paint's walk on the event thread
			list.reset();
			list.next();
			painting.countDown();
			try
			{
				// The timeout lets the paint go on if the command waits for it, so the test cannot
				// hang.
				commanded.await(1, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			second[0] = list.next();
		});
		painting.await();
		mailbox.commandAction((Command) field(mailbox, "replyCommand"), mailbox);
		commanded.countDown();
		served();
		// The walk's cursor is undisturbed: the second next() still gives row 1.
		assertSame(list.getItems().elementAt(1), second[0]);
		await("replying", () -> display.getCurrent() instanceof MessageComposer);
		Header reply = ((MessageStore) field(display.getCurrent(), "message")).getDocument();
		// The reply goes to the highlighted Report's sender.
		assertEquals("carl@example.org", reply.getTo()[0].getValue());
		assertEquals("Re: Report", reply.getTitle());
	}

	@Test
	public void forwardKeepsSubjectAndGoesOut() throws Exception
	{
		MessageViewCanvas viewer = view("Report");
		viewer.commandAction((Command) field(viewer, "forwardCommand"), viewer);
		await("forwarding", () -> display.getCurrent() instanceof MessageComposer);
		MessageComposer composer = (MessageComposer) display.getCurrent();
		assertEquals("Fwd: Report", ((MessageStore) field(composer, "message")).getDocument().getTitle());
		fill(composer, 0, "eve@example.org");
		String mail = send(composer);
		assertTrue(mail, mail.contains("To: eve@example.org <eve@example.org>\n") && mail.contains("Original-Id: 2\n"));
		assertTrue(mail, mail.contains("----- Forwarded message -----") && mail.endsWith("Report text.\n"));
		// Forwarding sets the original's type to 2.
		assertEquals(2, find("Report").getType());
	}

	@Test
	public void draftIsListedAndReopensWithItsFields() throws Exception
	{
		MessageComposer composer = compose();
		fill(composer, 0, "dora@example.org");
		fill(composer, 3, "Draft");
		fill(composer, 4, "Not done yet.");
		command(composer, "saveCommand", composer);
		MessageComposer saved = composer;
		HeaderList drafts = context.getFolderList(1);
		// The saved draft is in folder 1.
		assertEquals(1, drafts.size());
		assertEquals("Draft", drafts.next().getTitle());

		display.setCurrent(mailbox);
		await("the mailbox", () -> display.getCurrent() == mailbox);
		press(mailbox::keyPressed, -4); // drafts
		// The draft sits below the compose row.
		press(mailbox::keyPressed, -2); // the draft, below the compose row
		press(mailbox::keyPressed, -5);
		await("editing", () -> display.getCurrent() instanceof MessageComposer && display.getCurrent() != saved);
		MessageStore draft = (MessageStore) field(display.getCurrent(), "message");
		assertEquals("Draft", draft.getDocument().getTitle());
		assertEquals("dora@example.org", draft.getDocument().getTo()[0].getValue());
		assertEquals("Not done yet.", draft.getBody());
		// Back to the inbox for the next test.
		press(mailbox::keyPressed, -3);

		// a short End key with text keeps it too
		composer = compose();
		fill(composer, 3, "Ended");
		// A press followed by an immediate release is a short End press.
		press(composer::keyPressed, -11);
		composer.keyReleased(-11);
		// The End key saved a second draft.
		assertEquals(2, drafts.size());
	}

	@Test
	public void endKeyTellsWhenTheDraftCannotBeSaved() throws Exception
	{
		MessageComposer composer = compose();
		fill(composer, 3, "Too big");
		((MessageStore) field(composer, "message")).setBody(TransferTest.repeat("x", 1 << 20)); // more than the phone's store takes
		press(composer::keyPressed, -11);
		composer.keyReleased(-11);
		// Waits until the alert has been shown.
		served();
		assertEquals("The phone memory is full.", ((Alert) display.getCurrent()).getString());
	}

	@Test
	public void sendLogOpensAComposerWithTheLog() throws Exception
	{
		for (int i = 0; i < 40; i++) // a log longer than an editor's 4096 characters
			Logger.getInstance().error("Line " + i + " of a log that a user sends.");
		SettingsForm form = new SettingsForm(context, display, mailbox);
		form.commandAction((Command) field(form, "sendLogCommand"), (Item) field(form, "sendLogItem"));
		await("composing", () -> display.getCurrent() instanceof MessageComposer);
		MessageComposer composer = (MessageComposer) display.getCurrent();
		String log = ((MessageStore) field(composer, "message")).getBody();
		assertTrue(log.length() > 4096);
		((ScrollList) field(composer, "fieldList")).setSelectedIndex(4);
		press(composer::keyPressed, -5); // the whole log in its editor
		// The editor gets the whole log, though it is longer than 4096 characters.
		assertEquals(log, ((TextBox) field(composer, "editorScreen")).getString());
		fill(composer, 0, "support@example.org");
		String mail = send(composer);
		// The log holds the client's own connection lines.
		assertTrue(mail, mail.contains("To: support@example.org") && mail.contains("Reconnecting to localhost"));
	}

	@Test
	public void recentContactsAddressANewMail() throws Exception
	{
		// Fay becomes a recent contact.
		context.registerAddresses(new KeyValueSource[] { new EmailAddress("Fay", "fay@example.org") });
		mailbox.commandAction((Command) field(mailbox, "contactsCommand"), mailbox);
		await("contacts", () -> display.getCurrent() instanceof ContactPickerForm);
		ContactPickerForm picker = (ContactPickerForm) display.getCurrent();
		ChoiceGroup recent = (ChoiceGroup) field(picker, "recentContacts");
		// With no contact selected, Add To is refused.
		picker.commandAction((Command) field(picker, "addToCommand"), picker);
		await("no e-mail", () -> display.getCurrent() instanceof Alert);
		assertEquals("No e-mail address selected.", ((Alert) display.getCurrent()).getString());

		for (int i = 0; i < recent.size(); i++)
			recent.setSelectedIndex(i, recent.getString(i).equals("Fay"));
		picker.commandAction((Command) field(picker, "addToCommand"), picker);
		await("composing", () -> display.getCurrent() instanceof MessageComposer);
		assertEquals("fay@example.org", ((MessageStore) field(display.getCurrent(), "message")).getDocument().getTo()[0].getValue());
	}

	@Test
	public void phoneContactsAreSearchedViewedAndCalled() throws Exception
	{
		File contacts = File.createTempFile("contacts", ".txt");
		// Each line is last name, first name, then e-mail addresses and type:number phone entries.
		Files.write(contacts.toPath(), ("Smith;Gina;gina@example.org;mobile:+1 555 0100\nSmithers;Hal;hal@example.org\nNoe;Ivy;home:555 0199\n"
				+ "Lee;Joy;joy@example.org\nLee;Joy;joy.lee@example.org\n").getBytes("UTF-8"));
		// The contact list is read from the file this property names.
		System.setProperty("pim.contacts", contacts.getPath());
		ContactPickerForm picker = new ContactPickerForm(context, display, mailbox, client);
		((TextField) field(picker, "searchField")).setString("smi");
		picker.commandAction((Command) field(picker, "searchCommand"), picker);
		// "smi" matches Smith and Smithers regardless of case.
		await("found", () -> field(picker, "contactList") != null && ((List) field(picker, "searchResults")).size() == 2);
		List results = (List) field(picker, "searchResults");
		await("the results shown", () -> display.getCurrent() == results);

		// Two selected: View is refused.
		results.setSelectedFlags(new boolean[] { true, true });
		picker.commandAction((Command) field(picker, "viewCommand"), results);
		await("one only", () -> display.getCurrent() instanceof Alert);
		assertEquals("Select only one contact.", ((Alert) display.getCurrent()).getString());

		results.setSelectedFlags(new boolean[] { true, false });
		picker.commandAction((Command) field(picker, "viewCommand"), results);
		await("details", () -> display.getCurrent() instanceof List && display.getCurrent() != results);
		List details = (List) display.getCurrent();
		String shown = "";
		for (int i = 0; i < details.size(); i++)
			shown += details.getString(i) + "|";
		assertTrue(shown, shown.contains("Gina") && shown.contains("gina@example.org") && shown.contains("555 0100"));

		picker.commandAction((Command) field(picker, "callCommand"), results);
		await("the numbers", () -> display.getCurrent() == field(picker, "numbersList"));
		picker.commandAction((Command) field(picker, "callCommand"), display.getCurrent());
		// Spaces are dropped from the number in the tel: URL.
		assertEquals("tel:+15550100", TestPhone.requested);

		((TextField) field(picker, "searchField")).setString("lee"); // two of one name: the second's address
		picker.commandAction((Command) field(picker, "searchCommand"), picker);
		await("the two shown", () -> display.getCurrent() == field(picker, "searchResults") && ((List) display.getCurrent()).size() == 2);
		((List) display.getCurrent()).setSelectedFlags(new boolean[] { false, true });
		picker.commandAction((Command) field(picker, "addToCommand"), display.getCurrent());
		await("composing", () -> display.getCurrent() instanceof MessageComposer);
		assertEquals("joy.lee@example.org", ((MessageStore) field(display.getCurrent(), "message")).getDocument().getTo()[0].getValue());
	}
}
