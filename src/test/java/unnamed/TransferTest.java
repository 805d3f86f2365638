package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.TestPhone.await;
import static unnamed.TestPhone.field;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Long messages, attachments and attached files between the running MIDlet and the relay. */
public class TransferTest extends ClientTest
{
	/** A mail in the relay's inbox with this body and these attachment files, delivered to the phone. */
	static void deliver(String name, String subject, String body, String... files) throws Exception
	{
		// Files come as name and content pairs. The folder is made only when there is at least one
		// file.
		for (int i = 0; i < files.length; i += 2)
		{
			new File(state, "inbox/" + name + ".files").mkdirs();
			// ISO-8859-1 maps each char to one byte, so binary content such as the PNG arrives
			// unchanged.
			Files.write(new File(state, "inbox/" + name + ".files/" + files[i]).toPath(), files[i + 1].getBytes("ISO-8859-1"));
		}
		// Attachments are written before the mail, so a sync never sees the mail without them.
		Files.write(new File(state, "inbox/" + name).toPath(), ("From: kim@example.org\nSubject: " + subject
				+ "\nDate: Sat, 12 Dec 2026 08:00:00 +0000\n\n" + body).getBytes("UTF-8"));
		context.getConnection().sync();
		await("delivered", () -> find(subject) != null);
	}

	static String repeat(String text, int times)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < times; i++)
			s.append(text);
		return s.toString();
	}

	/** The viewer's fullmsg (the body row's text offers it): the size prompt or the too-big notice. */
	static Displayable askForTheRest(MessageViewCanvas viewer) throws Exception
	{
		viewer.commandAction((Command) field(viewer, "fullMessageCommand"), viewer);
		await("asked", () -> display.getCurrent() != viewer);
		return display.getCurrent();
	}

	@Test
	public void restOfALongMessageComesWholeOrInFragments() throws Exception
	{
		String[] sizes = { "Long", "Huge" };
		// Each line is 18 bytes, so 1000 lines are 18000 bytes and 7000 lines are 126000 bytes.
		int[] times = { 1000, 7000 }; // 18 KB comes whole, 126 KB in fragments
		for (int i = 0; i < sizes.length; i++)
		{
			deliver(sizes[i], sizes[i], repeat("one line of text. ", times[i]) + "The end.");
			MessageViewCanvas viewer = ComposeTest.view(sizes[i]);
			StoredMessage cut = (StoredMessage) field(viewer, "message");
			assertTrue(cut.isPartial()); // only a part is here
			Displayable prompt = askForTheRest(viewer);
			assertTrue(prompt instanceof ScrollableTextCanvas);
			viewer.commandAction((Command) field(viewer, "downloadYesCommand"), prompt);
			int id = cut.getHeader().getId();
			await("the whole body", () -> {
				try
				{
					return context.loadMessage(id, 0).getBodyText().endsWith("The end.");
				}
				catch (AppException e)
				{
					return false;
				}
			});
			await("shown", () -> display.getCurrent() instanceof TextViewer);
		}
		// Once both bodies are whole, no fragment record may be left.
		assertEquals(0, RecordStoreManager.getInstance().openStore("fragments").getNumRecords());

		// 60000 lines are 1080000 bytes, 1054 KB rounded down, which is over the 1024 KB limit.
		deliver("Giant", "Giant", repeat("one line of text. ", 60000));
		Displayable notice = askForTheRest(ComposeTest.view("Giant"));
		assertEquals("The message is 1054 KB; only 1024 KB can be downloaded.", ((Alert) notice).getString());
	}

	@Test
	public void attachmentsOpenByTypeAfterTheirDownload() throws Exception
	{
		byte[] png = Files.readAllBytes(new File("src/main/resources/folder.png").toPath());
		// 2500 copies of "%PDF" make 10000 bytes.
		deliver("Files", "Files", "Three files.", "notes.txt", "The notes.", "picture.png", new String(png, "ISO-8859-1"),
				"report.pdf", repeat("%PDF", 2500));
		MessageViewCanvas viewer = ComposeTest.view("Files");
		String[] expected = { "notes.txt", "picture.png", "report.pdf" };
		for (int i = 0; i < expected.length; i++)
		{
			display.setCurrent(viewer);
			await("viewing", () -> display.getCurrent() == viewer);
			((ScrollList) field(viewer, "itemList")).setSelectedIndex(7);
			press(viewer::keyPressed, -5); // the attachments row
			List list = (List) field(viewer, "detailScreen");
			assertEquals(expected[i], list.getString(i));
			list.setSelectedIndex(i, true);
			viewer.commandAction((Command) field(viewer, "openCommand"), list);
			if (i == 2) // 10 KB: not delivered at first
			{
				await("asked", () -> display.getCurrent() instanceof ScrollableTextCanvas);
				viewer.commandAction((Command) field(viewer, "downloadYesCommand"), display.getCurrent());
			}
			Class[] viewers = { TextViewer.class, AttachmentViewer.class, Alert.class };
			Class wanted = viewers[i];
			// For the picture, the wait also needs the viewer to hold its one image.
			await("opened", () -> wanted.isInstance(display.getCurrent())
					&& (wanted != AttachmentViewer.class || ((AttachmentViewer) display.getCurrent()).size() == 1)); // the image
			if (i == 2)
				assertEquals("This attachment type cannot be shown.", ((Alert) display.getCurrent()).getString());
		}
	}

	@Test
	public void attachedFilesGoWithTheMailInFragmentsWhenLarge() throws Exception
	{
		File folder = new File(TestPhone.fileRoot, "c/docs");
		folder.mkdirs();
		Files.write(new File(folder, "plan.txt").toPath(), "Leave at nine.".getBytes("UTF-8"));
		byte[] big = new byte[60000];
		Arrays.fill(big, (byte) 'x');
		// 60000 bytes need two 51200-byte pieces, the second of 8800 bytes.
		Files.write(new File(folder, "big.log").toPath(), big);

		MessageComposer composer = ComposeTest.compose();
		ComposeTest.fill(composer, 0, "ann@example.org");
		command(composer, "attachmentsCommand", composer);
		FileBrowser browser = (FileBrowser) field(composer, "attachmentPicker");
		((Vector) field(browser, "selectedFiles")).addElement("file:///c/docs/plan.txt");
		((Vector) field(browser, "selectedFiles")).addElement("file:///c/docs/big.log");
		composer.commandAction(FileBrowser.doneCommand, browser);
		served();
		MessagePart[] attached = ((MessageStore) field(composer, "message")).getAttachments();
		assertEquals("plan.txt", attached[0].getDescription());
		// "Leave at nine." is 14 bytes.
		assertEquals(14, attached[0].getSize());

		String mail = ComposeTest.send(composer);
		assertTrue(mail, mail.contains("Attachment: plan.txt (14 bytes)\nAttachment: big.log (60000 bytes)\n"));
		// The newest mail's folder is named after the count of sent .txt files, for example
		// 3.txt.files after three mails.
		File sent = new File(state, "sent/" + new File(state, "sent").list((d, n) -> n.endsWith(".txt")).length + ".txt.files");
		assertEquals("Leave at nine.", new String(Files.readAllBytes(new File(sent, "plan.txt").toPath()), "UTF-8"));
		assertTrue(Arrays.equals(big, Files.readAllBytes(new File(sent, "big.log").toPath())));
	}

	/** A transfer takes one status a 51200-byte piece and is complete once every piece is in. */
	@Test
	public void fragmentsAreCountedAndPutTogether() throws Exception
	{
		FragmentInfo exact = new FragmentInfo(1, "file:///c/x");
		// 102400 bytes are exactly two pieces, so marking pieces 0 and 1 completes the transfer.
		exact.initFragments(51200, 102400);
		exact.setFragmentStatus(0, (byte) 2);
		assertEquals(1, exact.firstPendingIndex());
		exact.setFragmentStatus(1, (byte) 2);
		assertTrue(exact.isComplete());

		// Built from a serialized copy, so the transfer must survive being read back from its
		// record.
		FragmentInfo partial = new FragmentInfo(new FragmentInfo(2, "file:///c/y").serialize());
		// 120000 bytes take three pieces, the last one of 17600 bytes.
		partial.initFragments(51200, 120000);
		assertEquals(0, partial.firstPendingIndex());
		partial.setFragmentStatus(0, (byte) 2);
		partial.setFragmentStatus(1, (byte) 2);
		assertEquals(2, partial.firstPendingIndex());
		assertEquals(false, partial.isComplete());
		// A serialize round trip must keep the status of the pieces already in.
		partial = new FragmentInfo(partial.serialize());
		partial.setFragmentStatus(2, (byte) 2);
		assertTrue(partial.isComplete());
		// -1 means no piece is pending.
		assertEquals(-1, partial.firstPendingIndex());
	}

	/** After a restart the transfer is read back from its record and its next piece goes after the ones in its file. */
	@Test
	public void piecesTakenInBeforeARestartAreKept() throws Exception
	{
		DownloadHandler handler = DownloadHandler.getInstance();
		handler.receiveFragment(77, 0, 4, 8, "abcd".getBytes());
		((Hashtable) field(handler, "downloads")).remove("in_77"); // as a restarted client has it
		// The second piece must find the first through its stored record and go after its 4 bytes,
		// making 8.
		FragmentInfo resumed = handler.receiveFragment(77, 1, 4, 8, "efgh".getBytes());
		assertEquals("abcdefgh", new String(Files.readAllBytes(new File(TestPhone.fileRoot, "c/MailClient/fragi_77").toPath())));
		// Removes the record and the file, so later tests start without this transfer.
		context.removeFragment(resumed);
		resumed.deleteFile();
	}

	/** Pieces that come again with other sizes start a new transfer, which takes the pieces after them. */
	@Test
	public void aTransferSentAgainWithOtherSizesTakesItsPieces() throws Exception
	{
		DownloadHandler handler = DownloadHandler.getInstance();
		byte[] piece = new byte[51200];
		handler.receiveFragment(9000, 0, 51200, 120000, piece);
		// The same id comes back with 102400 bytes in two pieces instead of 120000 in three.
		FragmentInfo again = handler.receiveFragment(9000, 0, 51200, 102400, piece);
		// The next piece must go to that new transfer rather than start yet another one.
		assertSame(again, handler.receiveFragment(9000, 1, 51200, 102400, piece));
		context.removeFragment(again);
		again.release();
		assertTrue(again.isComplete());
	}

	/** A piece sent again after later ones (its send failed) is read from its own place, and so are the next. */
	@Test
	public void aPieceSentAgainIsReadFromItsPlace() throws Exception
	{
		byte[] file = new byte[120000];
		// Byte i holds i / 51200, so every byte of piece p is p. For example, byte 60000 is 1.
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) (i / 51200);
		Files.write(new File(TestPhone.fileRoot, "c/frago_1").toPath(), file);
		FragmentInfo out = new FragmentInfo(1, "file:///c/frago_", 1);
		out.initFragments(51200, 120000);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Piece 1 is sent twice, and piece 2 must still be read from its own offset, 102400.
		for (int piece : new int[] { 0, 1, 1, 2 })
		{
			sent.reset();
			out.sendFragment(new DataOutputStream(sent), piece);
			assertEquals(piece, sent.toByteArray()[4]); // after the length
		}
	}

	/** The transfer stored for a mail is found again by the mail's id, whatever its bytes. */
	@Test
	public void aStoredTransferIsFoundByItsMailsId() throws Exception
	{
		// The mail id and the piece size are both 51200.
		byte[] record = new FragmentInfo(51200, "file:///c/frago_", 51200).serialize();
		RecordStore store = RecordStoreManager.getInstance().openStore("fragments");
		int id = store.addRecord(record, 0, record.length);
		FragmentInfo found = context.loadOutgoingFragment(51200);
		// Deleted before the check, so a failure leaves no record behind for other tests.
		store.deleteRecord(id);
		assertEquals(false, found.hasNoStoreId());
	}

	/** A text source that gives this many bytes, then fails to read as a file taken away does. */
	static StreamConnection failingAfter(int bytes) throws Exception
	{
		return new ByteArrayContent(repeat("x", bytes).getBytes("UTF-8"))
		{
			public InputStream openInputStream()
			{
				// The given bytes come first, and every read after them fails.
				return new SequenceInputStream(super.openInputStream(), StreamFactory.deniedInput("notAllowedtoRead"));
			}
		};
	}

	@Test
	public void aTextThatCannotBeReadShowsWhy() throws Exception
	{
		TextViewer viewer = new TextViewer("notes.txt");
		// With 0 bytes the very first read fails, so the viewer must show the exception text.
		viewer.setSource(failingAfter(0));
		await("the error shown", () -> !(Boolean) field(viewer, "loading"));
		assertTrue(new String((char[]) field(viewer, "current")).startsWith("java.io.IOException"));
	}

	@Test
	public void aTextWhoseNextPartCannotBeReadStillScrolls() throws Exception
	{
		TextViewer viewer = new TextViewer("notes.txt");
		// 6000 bytes fill the first part, so the failure comes when the next part is read.
		viewer.setSource(failingAfter(6000));
		await("the first part", () -> !(Boolean) field(viewer, "loading"));
		viewer.setPendingScroll(1000); // as a message reopened where it was left
		viewer.paint(new Graphics() // at the first part's end the next is read, and fails
		{
			public Font getFont()
			{
				return Font.getDefaultFont();
			}
		});
		int at = viewer.getPosition();
		await("scrolling", () -> {
			// -1 is the up key in TestPhone's input method. The wait ends once the position moves
			// back.
			viewer.keyPressed(-1);
			return viewer.getPosition() < at;
		});
	}
}
