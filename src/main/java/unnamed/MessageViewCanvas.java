/*
 * Shows one stored message on a canvas as a scrolling list of eight rows (date, from, to, cc, bcc,
 * subject, body preview, attachments) below a banner, and handles every command that acts on it.
 * Key presses move the selection among interactive rows, step to the next or previous message
 * through the parent mailbox screen, or open a detail screen for the selected row. commandAction
 * is the listener for this canvas and for each detail, confirmation and attachment-list screen it
 * creates, so it tells sources apart by comparing the source with detailScreen. Fields such as
 * detailScreen, returnScreen, sourceScreen, attachment, attachmentIndex and byteOffset carry state
 * from the moment a screen is shown to the command that later arrives from it. The parent screen
 * is cast to MailboxCanvas for navigation and deletion, so it must be one.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class MessageViewCanvas extends Canvas implements CommandListener {

	private final AomClient client;
	private final Display display;

	/**
	 * Where back goes from the canvas itself. It is also cast to MailboxCanvas to fetch the next,
	 * previous or current message.
	 */
	private final Displayable parentScreen;
	/**
	 * Screen a reply or forward was started from, set by the *From methods or by a TextViewer
	 * source. The composer returns there, and the field is cleared after each use so a later reply
	 * does not reuse it.
	 */
	private Displayable sourceScreen;
	/**
	 * Screen that noCommand goes back to. setReturnScreen, deleteFrom and the full-message command
	 * set it, and back from a detail screen clears it.
	 */
	private Displayable returnScreen;

    private final AppContext session;
	/**
	 * Header list shared with the caller. The constructor and the delete path both reset and walk
	 * it, so its position changes under the caller.
	 */
	private final HeaderList cursor;

	/**
	 * Replaced by left/right navigation and after a deletion. The row items read it through
	 * getMessage on every paint, so they always show the current message without being rebuilt.
	 */
	private StoredMessage message;
	private final Font font;
	private final Command replyCommand;
	private final Command replyAllCommand;
	private final Command forwardCommand;
	private final Command deleteCommand;
	private final Command yesCommand;
	/**
	 * Has the same label as yesCommand but is a separate object. commandAction matches commands by
	 * reference, so it can tell a download confirmation from a delete confirmation.
	 */
	private final Command downloadYesCommand;
	private final Command noCommand;
	private final Command backCommand;
	private final Command listBackCommand;
	private final Command okCommand;
	private final Command openCommand;
	private final Command fullMessageCommand;
	/**
	 * Header captured when the delete confirmation is shown. yesCommand deletes this header even
	 * if message has changed in between.
	 */
	private Header pendingHeader;

	private final ScrollList itemList;
	/**
	 * Screen opened from a row, or the attachment list. A back command whose source is this screen
	 * returns to the canvas rather than to the parent.
	 */
	private Displayable detailScreen;

	/**
	 * Reset on each paint, then set to the y just below the banner and used as the vertical
	 * translation for the item list.
	 */
	private int scrollY;
	/**
	 * Position in the body text where a full-message download starts. The full-message command
	 * takes it from the TextViewer and passes it to startDownload.
	 */
	private int byteOffset;

	// the folder the message is shown from; reply commands are only offered for the inbox, 0
    private int folderIndex;

    private Logger logger = Logger.getInstance();

	private static final int labelColor = LabeledTextItem.titleColor;
	private static final int focusColor = LabeledTextItem.focusColor;
	private static final int normalColor = LabeledTextItem.textColor;

	/**
	 * Part chosen for viewing or download. It holds either an attachment or the body part.
	 */
	private MessagePart attachment;
	/**
	 * Index of the chosen attachment in getAttachmentItems order, or -1 when the chosen part is
	 * the body.
	 */
	private int attachmentIndex;

	public MessageViewCanvas(final AomClient aomClient, AppContext userSession, HeaderList headers,
			StoredMessage message, Displayable parent,
			int folderIndex) {
		
		this.client = aomClient;
		display = Display.getDisplay(client);
		session = userSession;

		cursor = headers;
		this.message = message;
		
		this.parentScreen = parent;
		this.returnScreen = null;
		this.sourceScreen = null;

		byteOffset = 0;
		this.folderIndex = folderIndex;

		logger.finer("ViewMessageDisplayable created with message " + message);

		// Walks the whole header list and enables each entry whose id equals the shown message's
		// store id. Entries that don't match are left as they are, and the cursor is left at the
		// end of the list.
		cursor.reset();
		while (cursor.hasNext()) {
			Header document = cursor.next();
			if (document.getId() == message.getHeader().getId()) {
				document.setEnabled(true);
			}
		}

		// One font shared by every row through the static getFont accessor.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		okCommand = new Command(LocalizedStrings.getString("ok"), Command.OK, 0);
		openCommand = new Command(LocalizedStrings.getString("open"), Command.ITEM, 1);

		// Priorities are handed out in creation order: back 1, listBack 2, reply 3, replyAll 4,
		// forward 5, delete 6. They are assigned even when reply is not attached, so delete keeps
		// 6 in every folder.
		int actionIndex	= 1;
		// List screens use listBackCommand, of type BACK, instead.
		backCommand = new Command(LocalizedStrings.getString("back"), Command.CANCEL,
				actionIndex++);
		addCommand(backCommand);
		listBackCommand = new Command(LocalizedStrings.getString("back"), Command.BACK,
				actionIndex++);
		replyCommand = new Command(LocalizedStrings.getString("reply"), Command.ITEM,
				actionIndex++);
		replyAllCommand = new Command(LocalizedStrings.getString("replyToAll"),
				Command.ITEM, actionIndex++);
		// Reply and reply-all are created in every folder but only attached in folder 0. showDetail
		// applies the same rule to detail screens.
		if (folderIndex == 0) {
			addCommand(replyCommand);
			addCommand(replyAllCommand);
		}
		forwardCommand = new Command(LocalizedStrings.getString("forward"), Command.ITEM,
				actionIndex++);
		addCommand(forwardCommand);
		deleteCommand = new Command(LocalizedStrings.getString("delete"), Command.ITEM,
				actionIndex++);
		addCommand(deleteCommand);

		yesCommand = new Command(LocalizedStrings.getString("yes"), Command.OK, 0);
		downloadYesCommand = new Command(LocalizedStrings.getString("yes"), Command.OK,
				0);
		noCommand = new Command(LocalizedStrings.getString("no"), Command.CANCEL, 0);
		// In MIDP a lower priority value ranks higher, so -999 puts this command ahead of the
		// others on screens that carry it.
		fullMessageCommand = new Command(LocalizedStrings.getString("fullmsg"), Command.ITEM, -999);
		setCommandListener(this);

		itemList = new ScrollList();
		itemList.setWidth(getWidth());
		// The list fills the canvas below the banner, with one extra pixel of spacing.
		itemList.setHeight(getHeight()
				- (UiImages.topBanner.getHeight() + 1));
		// Date row, row 0. The title is drawn on the first line, and the formatted modified date
		// on a second line, shifted right by the title's width.
		itemList.addItem(new BoxItem() {

			public String getTitle() {
				return LocalizedStrings.getString("date") + ": ";
			}

			public boolean isInteractive() {
				return true;
			}

			// Two text lines plus 6 pixels of padding: 2 above the title, 2 between the lines, and
			// 2 below.
			public int getItemHeight() {
				return 2 * MessageViewCanvas.getFont(MessageViewCanvas.this).getHeight() + 6;

			}

			public void paint(Graphics g) {
				super.paint(g);

				g.setColor(labelColor);
				String title = getTitle();
				g.drawString(title, 2, 2, Graphics.LEFT | Graphics.TOP);

				if (!isSelected())
					g.setColor(normalColor);
				else
					g.setColor(focusColor);

				int titleWidth = MessageViewCanvas.getFont(MessageViewCanvas.this).stringWidth(title);
				StoredMessage messageInfo = MessageViewCanvas.getMessage(MessageViewCanvas.this);

				Date modifiedDate = messageInfo.getHeader()
						.getModifiedDate();
				String dateStr = DateFormatter.getInstance()
						.formatDateTime(modifiedDate);

				g.drawString(dateStr, 2 + titleWidth,
						MessageViewCanvas.getFont(MessageViewCanvas.this).getHeight() + 4, Graphics.LEFT
								| Graphics.TOP);

			}
		});
		// Rows 1 to 4 are the same class of row, fixed at creation to mode 1 (From), 2 (To), 3
		// (Cc) and 4 (Bcc). The mode picks the title, the address array and whether the row can be
		// selected.
		itemList.addItem(new OptionRow() {
			private int mode = 1;

			public String getTitle() {
				switch (mode) {
				case 1:
					return LocalizedStrings.getString("from") + ": ";
				case 2:
					return LocalizedStrings.getString("to") + ": ";
				case 3:
					return LocalizedStrings.getString("cc") + ": ";
				case 4:
					return LocalizedStrings.getString("bcc") + ": ";
				default:
					throw new IllegalStateException(
							"Did not expect '"
									+ mode
									+ "' getting title for address.");
				}
			}

			// Mode 2 falls to the default, so the To row is always selectable. From, Cc and Bcc
			// rows are selectable only when they hold addresses, so a message with no Cc has its
			// Cc row skipped by UP and DOWN.
			public boolean isInteractive() {
				switch (mode) {
				case 1:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getFrom().length > 0;
				case 3:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getCc().length > 0;
				case 4:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getBcc().length > 0;
				default:
					return true;
				}
			}

			public Font getFont() {
				return MessageViewCanvas.getFont(MessageViewCanvas.this);
			}

			// Returns the live arrays from the current message's header, so the shown addresses
			// follow navigation.
			public KeyValueSource[] getOptions() {
				switch (mode) {
				case 1:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getFrom();
				case 2:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getTo();
				case 3:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getCc();
				case 4:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getBcc();
				default:
					throw new IllegalStateException(
							"Did not expect '" + mode
									+ "' when getting addresses.");
				}
			}
		});
		itemList.addItem(new OptionRow() {
			private int mode = 2;

			public String getTitle() {
				switch (mode) {
				case 1:
					return LocalizedStrings.getString("from") + ": ";
				case 2:
					return LocalizedStrings.getString("to") + ": ";
				case 3:
					return LocalizedStrings.getString("cc") + ": ";
				case 4:
					return LocalizedStrings.getString("bcc") + ": ";
				default:
					throw new IllegalStateException(
							"Did not expect '"
									+ mode
									+ "' getting title for address.");
				}
			}

			public boolean isInteractive() {
				switch (mode) {
				case 1:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getFrom().length > 0;
				case 3:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getCc().length > 0;
				case 4:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getBcc().length > 0;
				default:
					return true;
				}
			}

			public Font getFont() {
				return MessageViewCanvas.getFont(MessageViewCanvas.this);
			}

			public KeyValueSource[] getOptions() {
				switch (mode) {
				case 1:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getFrom();
				case 2:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getTo();
				case 3:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getCc();
				case 4:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getBcc();
				default:
					throw new IllegalStateException(
							"Did not expect '" + mode
									+ "' when getting addresses.");
				}
			}
		});
		itemList.addItem(new OptionRow() {
			private int mode = 3;

			public String getTitle() {
				switch (mode) {
				case 1:
					return LocalizedStrings.getString("from") + ": ";
				case 2:
					return LocalizedStrings.getString("to") + ": ";
				case 3:
					return LocalizedStrings.getString("cc") + ": ";
				case 4:
					return LocalizedStrings.getString("bcc") + ": ";
				default:
					throw new IllegalStateException(
							"Did not expect '"
									+ mode
									+ "' getting title for address.");
				}
			}

			public boolean isInteractive() {
				switch (mode) {
				case 1:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getFrom().length > 0;
				case 3:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getCc().length > 0;
				case 4:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getBcc().length > 0;
				default:
					return true;
				}
			}

			public Font getFont() {
				return MessageViewCanvas.getFont(MessageViewCanvas.this);
			}

			public KeyValueSource[] getOptions() {
				switch (mode) {
				case 1:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getFrom();
				case 2:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getTo();
				case 3:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getCc();
				case 4:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getBcc();
				default:
					throw new IllegalStateException(
							"Did not expect '" + mode
									+ "' when getting addresses.");
				}
			}
		});
		itemList.addItem(new OptionRow() {
			private int mode = 4;

			public String getTitle() {
				switch (mode) {
				case 1:
					return LocalizedStrings.getString("from") + ": ";
				case 2:
					return LocalizedStrings.getString("to") + ": ";
				case 3:
					return LocalizedStrings.getString("cc") + ": ";
				case 4:
					return LocalizedStrings.getString("bcc") + ": ";
				default:
					throw new IllegalStateException(
							"Did not expect '"
									+ mode
									+ "' getting title for address.");
				}
			}

			public boolean isInteractive() {
				switch (mode) {
				case 1:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getFrom().length > 0;
				case 3:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getCc().length > 0;
				case 4:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getBcc().length > 0;
				default:
					return true;
				}
			}

			public Font getFont() {
				return MessageViewCanvas.getFont(MessageViewCanvas.this);
			}

			public KeyValueSource[] getOptions() {
				switch (mode) {
				case 1:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getFrom();
				case 2:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getTo();
				case 3:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getCc();
				case 4:
					return MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader().getBcc();
				default:
					throw new IllegalStateException(
							"Did not expect '" + mode
									+ "' when getting addresses.");
				}
			}
		});
		// Subject row, row 5, with mode fixed at 5. It is laid out over two lines.
		itemList.addItem(new LabeledTextItem() {
			private int mode = 5;

			public String getTitle() {
				switch (mode) {
				case 5:
					return LocalizedStrings.getString("subject") + ": ";
				case 6:
					return LocalizedStrings.getString("message") + ": ";
				default:
					throw new IllegalStateException(
							"Did not expect '"
									+ mode
									+ "' when getting title for text.");
				}
			}

			public boolean isInteractive() {
				return true;
			}

			public String getText() {
				switch (mode) {
				case 5: {
					String subject = MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader()
							.getTitle();
					if (subject == null)
						return "";
					// CR and LF become spaces so that a folded subject header stays inside the
					// row's lines.
					return subject.replace('\r', ' ').replace('\n', ' ');
				}
				case 6:
					String body;
					try {
						body = MessageViewCanvas.getMessage(MessageViewCanvas.this)
								.getBodyText();
						if (body == null)
							return "";
						// The preview keeps only the first 100 characters before line breaks are
						// replaced. A 250-character body shows characters 0 to 99, and the full
						// text is shown when the row is opened.
						if (body.length() > 100)
							return body.substring(0, 100)
									.replace('\r', ' ').replace('\n', ' ');
						return body.replace('\r', ' ').replace('\n', ' ');
					} catch (AppException e) {
						// If getBodyText throws, the error is logged and control falls out of the
						// switch into the IllegalStateException below.
						MessageViewCanvas.getLogger(MessageViewCanvas.this).fine(e);
					}
				}
				throw new IllegalStateException("Did not expect '" + mode
						+ "' when getting text item.");
			}

			public Font getFont() {
				return MessageViewCanvas.getFont(MessageViewCanvas.this);

			}

			// Subject rows get 2 lines and body rows get 4. Any other mode throws.
			public int getLineCount() {
				switch (mode) {
				case 5:
					return 2;
				case 6:
					return 4;
				}
				throw new IllegalStateException("Did not expect '" + mode
						+ "' when getting rows.");
			}
		});

		// Body preview row, row 6, with mode fixed at 6.
		itemList.addItem(new LabeledTextItem() {
			private int mode = 6;

			public String getTitle() {
				switch (mode) {
				case 5:
					return LocalizedStrings.getString("subject") + ": ";
				case 6:
					return LocalizedStrings.getString("message") + ": ";
				default:
					throw new IllegalStateException(
							"Did not expect '"
									+ mode
									+ "' when getting title for text.");
				}
			}

			public boolean isInteractive() {
				return true;
			}

			public String getText() {
				switch (mode) {
				case 5: {
					String subject = MessageViewCanvas.getMessage(MessageViewCanvas.this).getHeader()
							.getTitle();
					if (subject == null)
						return "";
					return subject.replace('\r', ' ').replace('\n', ' ');
				}
				case 6:
					String body;
					try {
						body = MessageViewCanvas.getMessage(MessageViewCanvas.this)
								.getBodyText();
						if (body == null)
							return "";
						if (body.length() > 100)
							return body.substring(0, 100)
									.replace('\r', ' ').replace('\n', ' ');
						return body.replace('\r', ' ').replace('\n', ' ');
					} catch (AppException e) {
						MessageViewCanvas.getLogger(MessageViewCanvas.this).fine(e);
					}
				}
				throw new IllegalStateException("Did not expect '" + mode
						+ "' when getting text item.");
			}

			public Font getFont() {
				return MessageViewCanvas.getFont(MessageViewCanvas.this);

			}

			public int getLineCount() {
				switch (mode) {
				case 5:
					return 2;
				case 6:
					return 4;
				}
				throw new IllegalStateException("Did not expect '" + mode
						+ "' when getting rows.");
			}
		});
		// Attachment row, row 7, the last row. It can be selected only when the message has at
		// least one attachment item.
		itemList.addItem(new AttachmentListItem() {

			public String getTitle() {
				return LocalizedStrings.getString("atts");
			}

			public Font getFont() {
				return MessageViewCanvas.getFont(MessageViewCanvas.this);
			}

			public boolean isInteractive() {
				return MessageViewCanvas.getMessage(MessageViewCanvas.this).getAttachmentItems().length > 0;
			}

			public MessagePart[] getAttachments() {
				return MessageViewCanvas.getMessage(MessageViewCanvas.this).getAttachmentItems();
			}
		});
		// The view opens scrolled to the subject with the body row selected. Left/right navigation
		// restores the same position.
		itemList.scrollToItem(5);
		itemList.setSelectedIndex(6);
	}

	/**
	 * scrollY restarts at 0 so the banner is always drawn at the top. drawBanner returns the y
	 * below it, which becomes the list's offset.
	 */
	public void paint(Graphics g) {
		scrollY = 0;
		scrollY = UiHelper.drawBanner(g, getWidth(), scrollY);
		paintItems(g);
	}

	/**
	 * Joins each address's key with the separator. Keys "a" and "b" give "a, b", and an empty
	 * array gives "".
	 */
	private static String joinAddresses(KeyValueSource[] addresses, String separator) {
		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < addresses.length; i++) {
			if (i > 0)
				buffer.append(separator);
			buffer.append(addresses[i].getKey());
		}
		return buffer.toString();
	}

	private void paintItems(Graphics g) {
		g.translate(0, scrollY);
		itemList.paint(g);
	}

	/**
	 * Releasing key -11 cancels what keyPressed scheduled and runs back with the canvas as source.
	 * Since the canvas is never detailScreen, that leads to the parent screen.
	 */
	public void keyReleased(int code) {
		// -11 acts as the back key
		if (code == -11)
			TaskScheduler.cancel();
		if (code == -11)
			commandAction(backCommand, this);
	}

	public void keyPressed(int code) {
		// Cleared only for the attachment list, so that list gets no reply, forward or delete
		// commands from showDetail.
		boolean backScreenIsMessageView = true;

		// -11 acts as the back key, -8 deletes the message
		if (code == -11)
			TaskScheduler.schedule();
		// Key -8 passes a null source. After a deletion, a source other than the canvas makes the
		// delete path show the canvas again.
		if (code == -8)
			commandAction(deleteCommand, null);
		switch (getGameAction(code)) {
		case Canvas.DOWN:
			// Searches forward from the next row up to row 7 for the first selectable row. From
			// the body row with no attachments, the index reaches 8 and the selection stays put.
			int index = itemList.getSelectedIndex() + 1;
			while (index <= 7) {
				if (itemList.getItem(index).isInteractive())
					break;
				index++;
			}
			if (index <= 7) {
				itemList.setSelectedIndex(index);
				repaint();
			}
			break;

		// The parent supplies the next message. A null result or an AppException leaves the
		// current message on screen.
		case Canvas.RIGHT:
			try {
				StoredMessage info = ((MailboxCanvas) parentScreen)
						.getNextMessage();
				if (info != null) {
					message = info;
					itemList.scrollToItem(5);
					itemList.setSelectedIndex(6);
					repaint();
				}
			} catch (AppException e) {
				logger.fine(e);
			}
			break;

		// Searches backward to row 0. The date row is always selectable, so UP from any row above
		// it moves the selection.
		case Canvas.UP:
			index = itemList.getSelectedIndex() - 1;
			while (index >= 0) {
				if (itemList.getItem(index).isInteractive())
					break;
				index--;
			}

			if (index >= 0) {
				itemList.setSelectedIndex(index);
				repaint();
			}
			break;

		case Canvas.LEFT:
			try {
				StoredMessage info = ((MailboxCanvas) parentScreen)
						.getPreviousMessage();
				if (info != null) {
					message = info;
					itemList.scrollToItem(5);
					itemList.setSelectedIndex(6);
					repaint();
				}
			} catch (AppException e) {
				logger.fine(e);
			}

			break;

		// Each row case picks the text to show and a detail screen. Row 0 sets neither, and the
		// common code at the end fills and shows whatever screen was chosen.
		case Canvas.FIRE:
			String itemText = null;
			Header messageData = message.getHeader();
			switch (itemList.getSelectedIndex()) {
			case 0:
				break;

			case 1:
				itemText = joinAddresses(messageData.getFrom(), ", ");
				detailScreen = new TextViewer(
						LocalizedStrings.getString("from"), true);
				break;

			case 2:
				itemText = joinAddresses(messageData.getTo(), ", ");
				detailScreen = new TextViewer(LocalizedStrings.getString("to"),
						true);
				break;

			case 3:
				itemText = joinAddresses(messageData.getCc(), ", ");
				detailScreen = new TextViewer(LocalizedStrings.getString("cc"),
						true);
				break;

			case 4:
				itemText = joinAddresses(messageData.getBcc(), ", ");
				detailScreen = new TextViewer(
						LocalizedStrings.getString("bcc"), true);
				break;

			case 5:
				itemText = messageData.getTitle();
				detailScreen = new TextViewer(
						LocalizedStrings.getString("subject"), true);
				break;

			case 6: {

				// isAvailable is checked for the message's folder. When the body is only partly
				// loaded, the viewer offers fullMessageCommand.
				boolean confirmFullMessage = !message.getBodyPart().isAvailable(folderIndex);
				// -1 marks the body as the chosen part for a later download.
				attachmentIndex = -1;

				// If a download for this message's server id is already running, its progress view
				// is shown instead of opening anything.
				if (DownloadHandler.getInstance().isDownloading(message.getHeader().getServerId())) {

					AttachmentViewer.show(client, display.getCurrent(), message.getHeader().getServerId(), AttachmentViewer.nameOf(attachment));
					return;
				}

				// A partial message whose body part is available opens its body in the attachment
				// viewer directly, with no TextViewer.
				if (message.isPartial()) {
					if (confirmFullMessage) {
						try {
							// The partly loaded text is shown now, while fullMessageCommand lets
							// the user fetch the rest.
							itemText = message.getBodyText();
						} catch (AppException e) {
							logger.fine(e);
							return;
						}
						detailScreen = new TextViewer(
							LocalizedStrings.getString("message"), true);
						detailScreen.addCommand(fullMessageCommand);
					} else {
						// The body part opens from offset 0 over the canvas. detailScreen is not
						// set here.
						AttachmentViewer.open(client, this, message.getBodyPart(), 0);
					}
				} else {
					try {
						itemText = message.getBodyText();
					} catch (AppException e) {
						logger.fine(e);
						return;
					}
					detailScreen = new TextViewer(
											LocalizedStrings.getString("message"), true);
				}
			}
				break;

			case 7: {

				// The attachment list opens without message commands, and showDetail gives it
				// listBackCommand.
				backScreenIsMessageView = false;

				// The implicit list's default select command is removed so that only
				// openCommand opens an attachment.
				List list = new List(LocalizedStrings.getString("attachments"), List.IMPLICIT);
				MessagePart[] attachments = message.getAttachmentItems();
                for (int i = 0; i < attachments.length; i++)
                    list.append(attachments[i].getDescription(), null);

				detailScreen = list;
				list.removeCommand(List.SELECT_COMMAND);
				list.setSelectCommand(null);
				detailScreen.addCommand(openCommand);
				break;
			}

			default:
				throw new IllegalStateException("Did not expect '"
						+ itemList.getSelectedIndex() + "' as a key press.");
			}
			// Only a TextViewer takes text. The attachment list is already filled.
			if (itemText != null && detailScreen instanceof TextViewer)
				((TextViewer) detailScreen).setText(itemText);
			if (detailScreen != null)
				showDetail(backScreenIsMessageView);
			break;
		}
	}

	/**
	 * Attaches commands to detailScreen and shows it. Every screen gets this canvas as its
	 * listener, so back, delete and reply from it arrive in commandAction with detailScreen as the
	 * source.
	 */
	private void showDetail(boolean backScreenIsMessageView) {
		
		// Reply commands follow the same folder-0 rule as the canvas, while forward and delete are
		// added for every folder.
		if (backScreenIsMessageView) {
			if (folderIndex == 0) {
				detailScreen.addCommand(replyCommand);
				detailScreen.addCommand(replyAllCommand);
			}
			detailScreen.addCommand(forwardCommand);
			detailScreen.addCommand(deleteCommand);
			if (detailScreen instanceof TextViewer) {
				((TextViewer) detailScreen).setCommandListener(this,
						deleteCommand, backCommand);
			}
		}
		// List screens get the BACK-type command and other screens the CANCEL-type one.
		// commandAction treats both the same.
		if (detailScreen instanceof List)
			detailScreen.addCommand(listBackCommand);
		else
			detailScreen.addCommand(backCommand);
		detailScreen.setCommandListener(this);
		display.setCurrent(detailScreen);
	}

	/**
	 * Sets where noCommand returns, for example when a delete confirmation started elsewhere is
	 * cancelled.
	 */
	public void setReturnScreen(Displayable screen) {
		returnScreen = screen;
	}

	/**
	 * Records the caller's screen first, so cancelling the delete confirmation returns to it. The
	 * delete then runs with a null source.
	 */
	public void deleteFrom(Displayable screen) {
		returnScreen = screen;
		commandAction(deleteCommand, null);
	}

	/**
	 * The composer returns to this screen instead of the canvas. replyAllFrom and forwardFrom work
	 * the same way.
	 */
	public void replyFrom(Displayable screen) {
		sourceScreen = screen;
		commandAction(replyCommand, null);
	}

	public void replyAllFrom(Displayable screen) {
		sourceScreen = screen;
		commandAction(replyAllCommand, null);
	}

	public void forwardFrom(Displayable screen) {
		sourceScreen = screen;
		commandAction(forwardCommand, null);
	}

	/**
	 * Dispatches on command identity. The source is compared with detailScreen and the canvas to
	 * decide which screen to show next.
	 */
	public void commandAction(Command command, Displayable screen) {

		// A null header ends the command silently. Failures from createReply are logged, and the
		// current screen stays.
		if (command == replyCommand || command == replyAllCommand) {
			Header messageData = message.getHeader();
			if (messageData == null)
				return;
			
			MessageComposer composer;
			try {
				composer = MessageComposer.createReply(
						session, messageData.getId(),
						messageData.getFolderType(), command ==
						replyAllCommand, client, parentScreen);

				// A command from a body or address viewer returns the composer to that viewer.
				// Otherwise sourceScreen or the canvas is used.
				if (screen instanceof TextViewer)
					sourceScreen = screen;

				composer.setPreviousScreen(sourceScreen == null ? this :
						sourceScreen);
				sourceScreen = null;
			} catch (AppException e) {
				logger.fine(e);
				return;
			} catch (IOException e) {
				logger.fine(e);
				return;
			}
			display.setCurrent(composer);
		} else if (command == forwardCommand) {
			Header messageData = message.getHeader();
			if (messageData == null)
				return;
			MessageComposer composer;
			try {
				// Same flow as reply, except there is no reply-all flag.
				composer = MessageComposer.createForward(
						session, messageData.getId(),
						messageData.getFolderType(),
						client, parentScreen);

				if (screen instanceof TextViewer)
					sourceScreen = screen;

				composer.setPreviousScreen(sourceScreen == null ? this :
						sourceScreen);
				sourceScreen = null;
			} catch (AppException e) {
				logger.fine(e);
				return;
			} catch (IOException e) {
				logger.fine(e);
				return;
			}
			display.setCurrent(composer);
		} else if (command == deleteCommand || command == yesCommand) {

			// deleteCommand asks for confirmation first when the settings require it;
			// yesCommand means the deletion was just confirmed
			boolean commandNeedsConfirmation = command == deleteCommand &&
							session.getSettings().isDeleteConfirmation();

			if ( commandNeedsConfirmation ) {

				// The header is saved here because the later yesCommand may come after the shown
				// message has changed.
				pendingHeader = message.getHeader();
				ScrollableTextCanvas textView = new ScrollableTextCanvas(
					LocalizedStrings.getString("deleteConfirmation"), -1);
				textView.addCommand(yesCommand);
				textView.addCommand(noCommand);
				textView.setCommandListener(this);
				display.setCurrent(textView);
				return;
			}
			
			// yesCommand uses the saved header and deleteCommand uses the current one. Either may
			// be null, which ends the command.
			Header headerToDelete = null;
			if (command == yesCommand)
				headerToDelete = pendingHeader;
			else
				headerToDelete = message.getHeader();
			
			if (headerToDelete == null)
				return;

			try {
					// The static flag on MailboxCanvas is cleared before the list is walked and
					// changed.
					MailboxCanvas.reportNextChange = false;
					cursor.reset();
					// The labelled block exits only by break, which leaves the cursor on the
					// matching entry. When the list runs out without a match, the method returns
					// and nothing is deleted.
					found_marker_header:
					{
						while (true) {
							if (!cursor.hasNext())
								return; 
							if (cursor.next().getId() == headerToDelete.getId()) 
								break found_marker_header;
						}
					}
					// deleteCurrent deletes the entry found (the relay is told of an inbox one); the view
					// then shows the parent's current message, falls back to the previous one, and
					// returns to the parent when neither exists.
					cursor.deleteCurrent();
					// Assumes the parent's notion of the current message has moved past the
					// deleted entry. The previous one is tried when there is no current message.
					StoredMessage nextMessage = ((MailboxCanvas)parentScreen).getCurrentMessage();
					if (nextMessage == null)
						nextMessage = ((MailboxCanvas)parentScreen).getPreviousMessage();

					if (nextMessage != null) {
						message = nextMessage;
						// After a confirmation canvas or the -8 key with a null source, the canvas
						// is brought back before repainting.
						if (screen != this)
							display.setCurrent(this);
						repaint();
					} else {
						display.setCurrent(parentScreen);
					}

			} catch (AppException e) {
				logger.fine(e);
			}
		} else if (command == backCommand || command == listBackCommand) {
			// Back from the open detail screen returns to the canvas and clears both the detail
			// and the return target. Back from anything else, the canvas included, goes to the
			// parent.
			if (screen == detailScreen) {
				display.setCurrent(this);
				detailScreen = null;
				returnScreen = null;
			} else
				display.setCurrent(parentScreen);
		} else if (command == okCommand) {
			if (detailScreen instanceof Resettable)
				((Resettable) detailScreen).reset();
			detailScreen = null;
			display.setCurrent(this);
		} else if (command == noCommand) {
			// Cancelling a confirmation returns to returnScreen when one is set, such as the body
			// viewer before a full-message prompt, and makes it the detail screen so its back
			// returns to the canvas.
			if (returnScreen != null) {
				detailScreen = returnScreen;
				display.setCurrent(returnScreen);
			} else if (detailScreen != null)
				display.setCurrent(detailScreen);
			else
				display.setCurrent(this);
		} else if (command == openCommand || command == List.SELECT_COMMAND) {
			// Without file access an error alert is shown over the current screen, and nothing is
			// opened or downloaded.
			if (!PermissionAlert.hasFileAccess()) {
				ErrorAlert erroralert = new ErrorAlert(LocalizedStrings
						.getString("notAllowedtoRead"));
				Displayable displayable = AomClient.getInstance().getDisplay()
						.getCurrent();
				AomClient.getInstance().getDisplay().setCurrent(erroralert,
						displayable);
				return;
			}

			// The selected index of the List picks the attachment. For example, a selection of 1
			// picks getAttachmentItems()[1].
			Displayable displayable = detailScreen != null ? detailScreen
					: this;
			// The source must be the attachment List, since its selected index picks the
			// attachment in getAttachmentItems order.
			attachmentIndex = ((List) displayable).getSelectedIndex();
			attachment = message.getAttachmentItems()[attachmentIndex];
			// Availability is checked for the message's folder type. The body case uses
			// folderIndex instead.
			byte messageFolder = message.getHeader().getFolderType();
			// An attachment available for the message's folder opens at once. Otherwise a running
			// download is shown, or a download is offered.
			if (attachment.isAvailable(messageFolder))
				AttachmentViewer.open(client, displayable, attachment, 0);
			else if (DownloadHandler.getInstance().isDownloading(message.getHeader().getServerId())) {
				AttachmentViewer.show(client, displayable, message.getHeader().getServerId(), AttachmentViewer.nameOf(attachment));
			} else {
				// Confirm before downloading an attachment.
				confirmDownload(true);
			}
		} else if (command == fullMessageCommand) {
			// Reset first, so a detail screen that is not a TextViewer starts the download at
			// offset 0.
			byteOffset = 0;
			if (!PermissionAlert.hasFileAccess()) {
				ErrorAlert erroralert = new ErrorAlert(LocalizedStrings
						.getString("notAllowedtoRead"));
				Displayable displayable = AomClient.getInstance().getDisplay()
						.getCurrent();
				AomClient.getInstance().getDisplay().setCurrent(erroralert,
						displayable);
				return;
			}

			// Keeps the body viewer as the target of noCommand if the download prompt is declined.
			returnScreen = detailScreen;
			if (detailScreen instanceof TextViewer)
				byteOffset = ((TextViewer) detailScreen).getPosition();
			// Cleared so that, when the download is confirmed, the progress view opens over the
			// canvas.
			detailScreen = null;
			attachment = message.getBodyPart();
			attachmentIndex = -1;

			if (DownloadHandler.getInstance().isDownloading(message.getHeader().getServerId())) {
				AttachmentViewer.show(client, this, message.getHeader().getServerId(), AttachmentViewer.nameOf(attachment));
			} else {
				// Confirm before downloading the full message.
				confirmDownload(false);
			}


		} else if (command == downloadYesCommand) {
			// Falls back to the body part when no part has been chosen.
			if (attachment == null){
				attachment = message.getBodyPart();
				
			}
			// The index is -1 for the body, and byteOffset is the last value set, which is the
			// viewer position for a full-message download.
			DownloadHandler.getInstance().startDownload(attachment, attachmentIndex, byteOffset );
			
			AttachmentViewer.show(client, detailScreen == null ? this
					:detailScreen, message.getHeader().getServerId(), AttachmentViewer.nameOf(attachment));
		}
	}

	/**
	 * Adds the body size and, when asked, every attachment's size, then either refuses with an
	 * alert or asks for confirmation. The answer comes back to commandAction as downloadYesCommand
	 * or noCommand.
	 */
	public void confirmDownload(boolean includeAttachments) {

		int totalSize = message.getBodyPart().getSize();
		if (includeAttachments) {
			MessagePart[] attachments = message.getAttachmentItems();
			for (int i = 0; i < attachments.length; i++)
				totalSize += attachments[i].getSize();
		}

		// The limit is 1 MiB, 1,048,576 bytes. A total of 1,500,000 bytes is refused and shown as
		// 1464 KB against a maximum of 1024.
		if (totalSize > 1024 * 1024) {
			Hashtable h = new Hashtable(2);
			// Sizes are whole kilobytes rounded down, and anything under 1024 bytes is shown as 1.
			h.put("size", totalSize < 1024 ? "1" : Integer.toString(totalSize
					/ 1024));
			h.put("maxsize", Integer
					.toString(1024));
			Alert alert = new Alert(LocalizedStrings
					.getString("attachmentTooBigTitle"), LocalizedStrings
					.getFormattedString("attachmentTooBig", h), null,
					AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, this);
			return;
		}

		// Below the limit the size is formatted the same way. 7000 bytes gives 6 KB in the prompt.
		Hashtable h = new Hashtable(1);
		h.put("size", totalSize < 1024 ? "1" : Integer.toString(totalSize
				/ 1024));
		String prompt = LocalizedStrings.getFormattedString("confirmDownload", h);
		ScrollableTextCanvas textView = new ScrollableTextCanvas(
				prompt, -1);
		textView.addCommand(downloadYesCommand);
		textView.addCommand(noCommand);
		textView.setCommandListener(this);
		display.setCurrent(textView);
	}

	/**
	 * Static accessors let the anonymous row classes read this canvas's private font, message and
	 * logger.
	 */
	public static Font getFont(MessageViewCanvas viewDisplayable) {
		return viewDisplayable.font;
	}

	public static StoredMessage getMessage(MessageViewCanvas viewDisplayable) {
		return viewDisplayable.message;
	}

	public static Logger getLogger(MessageViewCanvas viewDisplayable) {
		return viewDisplayable.logger;
	}

	/**
	 * The colors are copied from LabeledTextItem, so the rows here match the other labelled items.
	 */
	public static int getLabelColor() {
		return labelColor;
	}

	public static int getNormalColor() {
		return normalColor;
	}

	public static int getHighlightColor() {
		return focusColor;
	}
}
