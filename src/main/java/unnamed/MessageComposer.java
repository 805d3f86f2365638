/*
 * Presents a full-screen form for writing an email and turns the user's edits into a stored draft
 * or a queued outgoing message. Static factories load or create a MessageStore, prefill its header
 * for a new message, reply or forward, and build the canvas. The canvas shows six rows in a
 * ScrollList: To, Cc, Bcc, subject, body and attachments. Pressing select on a row opens a TextBox
 * or List as editorScreen, and its OK runs validateEditorInput, which writes the content back into
 * the message for the row recorded in editorRow. Commands reach runCommand through commandAction
 * on the display's serial queue. updateSendCommand keeps the Send command in step with the
 * recipient lists when editor, alert and file-browser screens close through this listener.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The MessageComposer provides the UI pieces needed to allow the user to send a message.
 * The recipient, subject, and message body are entered here along with the attachments.
 */
public class MessageComposer extends Canvas implements CommandListener {
    /**
     * Prefixes that createReply and createForward put in front of the copied subject, unless the
     * subject already starts with them, ignoring case.
     */
    private static final String replySubjectPrefix = LocalizedStrings.getString("replySubjectPrefix");
    private static final String forwardSubjectPrefix = LocalizedStrings.getString("forwardSubjectPrefix");
	/**
	 * Colours paintTitleBar uses for the border line, the title bar background and the title text.
	 */
	private static final int colorTopBannerBorder = LocalizedStrings.getColor("COLOR_TOP_BANNER_BORDER");
	private static final int bgColorTitleBar = LocalizedStrings.getColor("BGCOLOR_TITLE_BAR");
	private static final int colorTitleBar = LocalizedStrings.getColor("COLOR_TITLE_BAR");
    
    /**
     * Supplies the Display for every screen change, plus the active-composer and outbox calls.
     */
    private final AomClient midlet;
    /**
     * Backend that loads, finds, saves, queues and marks messages and registers recipients.
     */
    private final AppContext mailbox;
    /**
     * Screen shown after a save or send, and after a cancel when previousScreen is null.
     */
    private final Displayable returnScreen;
    /**
     * Set through setPreviousScreen. When non-null it wins over returnScreen on cancel, but save
     * and send still go to returnScreen.
     */
    private Displayable previousScreen;
    private final String title;
    private final Command addCcCommand;
    private final Command saveCommand;
    private final Command sendCommand;
    private final Command attachmentsCommand;
    private final Command okCommand;
    private final Command dismissCommand;
    private final Command cancelCommand;
    private final Command contactsCommand;
    private final Font plainFont;
    private final Font boldFont;
    /**
     * Rows by index: 0 To, 1 Cc, 2 Bcc, 3 subject, 4 body, 5 attachments. keyPressed, paint,
     * runCommand and validateEditorInput all rely on this order.
     */
    private final ScrollList fieldList;
    /**
     * The message being edited. Every row reads it on each call, so stored edits show after the
     * next repaint.
     */
    private MessageStore message;
    /**
     * The TextBox or List currently open for a row. It is replaced each time a row is opened, and
     * the OK branch compares it by identity to decide whether input must be validated.
     */
    public Screen editorScreen;
    /** The row editorScreen edits; paint may move the selection off it while the row is hidden. */
    private int editorRow;
    /**
     * Set while the file browser is open. The FileBrowser.doneCommand branch reads it, and it is
     * cleared to null once the browser closes.
     */
    public FileBrowser attachmentPicker;
    /**
     * Running y offset during paint; each paint step starts at it and advances it past what it
     * drew.
     */
    private int paintY;
    /**
     * True for new messages and draft edits; false for replies, forwards and log messages. It
     * decides whether leaving the composer, or a call to saveDraft, stores the message.
     */
    private boolean autoSave;
    /**
     * Mode values for compose, reply and forward. The factories pass reply and forward to
     * setOriginal, and the send path compares the header type with 1 and 2.
     */
    private static byte modeCompose = 0;
    private static byte modeReply = 1;
    private static byte modeForward = 2;
    private final Logger log = Logger.getInstance();

	/**
	 * Tracks whether sendCommand is on the canvas, so updateSendCommand adds it only once.
	 */
	private boolean sendCommandShown = false;
    
    /**
     * Only the static factories call this. Command priorities come from commandIndex: ok 0 and
     * cancel 1. Dismiss, contacts and send all get 2, because the counter is not advanced after
     * the first two. Then addCc gets 3, attachments 4 and save 5.
     */
    private MessageComposer(
            final AomClient midlet,
            final AppContext mailbox,
            final String title,
            final MessageStore message,
            final Displayable returnScreen,
            final byte mode,
			final boolean autoSave) {
        this.midlet = midlet;
        this.mailbox = mailbox;
        this.returnScreen = returnScreen;
        this.previousScreen = null;
        this.title = title;
        this.message = message;
        this.autoSave = autoSave;
        
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int commandIndex = 0;
        okCommand = new Command(LocalizedStrings.getString("ok"), Command.OK, commandIndex++);
        cancelCommand = new Command(LocalizedStrings.getString("cancel"), Command.CANCEL, commandIndex++);
        addCommand(cancelCommand);
        dismissCommand = new Command(LocalizedStrings.getString("cancel"), Command.BACK, commandIndex);
        contactsCommand = new Command(LocalizedStrings.getString("contacts"), Command.ITEM, commandIndex);
        addCommand(contactsCommand);
        sendCommand = new Command(LocalizedStrings.getString("send"), Command.SCREEN, commandIndex++);
		// Runs before the rows exist but only reads message, which is already set. So Send is
		// shown from the start when the loaded message already has a To or Cc address.
		updateSendCommand();
        addCcCommand = new Command(LocalizedStrings.getString("addCC"), Command.SCREEN, commandIndex++);
        addCommand(addCcCommand);
        attachmentsCommand = new Command(LocalizedStrings.getString("attachments"), Command.SCREEN, commandIndex++);
		// The attachments command is offered only when file access is granted.
		if (PermissionAlert.hasFileAccess()) {
            addCommand(attachmentsCommand);
        }
        saveCommand = new Command(LocalizedStrings.getString("save"), Command.SCREEN, commandIndex++);
        addCommand(saveCommand);
        fieldList = new ScrollList();
        fieldList.setWidth(getWidth());
        // The list fills the canvas below the banner image, the one-pixel border line and a title
        // bar counted as one plain-font line.
        fieldList.setHeight(getHeight() - UiImages.topBanner.getHeight() - 1 - plainFont.getHeight());
        
        // The three address rows share one body and differ only in their index field. Row 0 is
        // always visible; rows 1 and 2 show only while their Cc or Bcc list is non-empty.
        fieldList.addItem(new OptionRow() {
            public String getTitle() {
                switch (index) {
                case 0: return LocalizedStrings.getString("to") + " ";
                case 1: return LocalizedStrings.getString("cc") + " ";
                case 2: return LocalizedStrings.getString("bcc") + " ";
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting title for address.");
                }
            }
            
            public boolean isVisible() {
                switch (index) {
                case 1: return MessageComposer.this.message.getDocument().getCc().length > 0;
                case 2: return MessageComposer.this.message.getDocument().getBcc().length > 0;
                default: return true;
                }
            }
            
            public Font getFont() {
                return plainFont;
            }
            
            // The list is read from the header on every call, so a setTo or setCc in
            // validateEditorInput shows up without rebuilding the row.
            public KeyValueSource[] getOptions() {
                switch (index) {
                case 0: return MessageComposer.this.message.getDocument().getTo();
                case 1: return MessageComposer.this.message.getDocument().getCc();
                case 2: return MessageComposer.this.message.getDocument().getBcc();
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting addresses.");
                }
            }
            
            private final int index = 0;
        });
        
        fieldList.addItem(new OptionRow() {
            public String getTitle() {
                switch (index) {
                case 0: return LocalizedStrings.getString("to") + " ";
                case 1: return LocalizedStrings.getString("cc") + " ";
                case 2: return LocalizedStrings.getString("bcc") + " ";
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting title for address.");
                }
            }
            
            public boolean isVisible() {
                switch (index) {
                case 1: return MessageComposer.this.message.getDocument().getCc().length > 0;
                case 2: return MessageComposer.this.message.getDocument().getBcc().length > 0;
                default: return true;
                }
            }
            
            public Font getFont() {
                return plainFont;
            }
            
            public KeyValueSource[] getOptions() {
                switch (index) {
                case 0: return MessageComposer.this.message.getDocument().getTo();
                case 1: return MessageComposer.this.message.getDocument().getCc();
                case 2: return MessageComposer.this.message.getDocument().getBcc();
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting addresses.");
                }
            }
            
            private final int index = 1;
        });
        
        fieldList.addItem(new OptionRow() {
            public String getTitle() {
                switch (index) {
                case 0: return LocalizedStrings.getString("to") + " ";
                case 1: return LocalizedStrings.getString("cc") + " ";
                case 2: return LocalizedStrings.getString("bcc") + " ";
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting title for address.");
                }
            }
            
            public boolean isVisible() {
                switch (index) {
                case 1: return MessageComposer.this.message.getDocument().getCc().length > 0;
                case 2: return MessageComposer.this.message.getDocument().getBcc().length > 0;
                default: return true;
                }
            }
            
            public Font getFont() {
                return plainFont;
            }
            
            public KeyValueSource[] getOptions() {
                switch (index) {
                case 0: return MessageComposer.this.message.getDocument().getTo();
                case 1: return MessageComposer.this.message.getDocument().getCc();
                case 2: return MessageComposer.this.message.getDocument().getBcc();
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting addresses.");
                }
            }
            
            private final int index = 2;
        });
        
        // Rows 3 and 4 share this body: the subject gets two lines and the body four, and both are
        // always visible.
        fieldList.addItem(new LabeledTextItem() {
            public String getTitle() {
                switch (index) {
                case 3: return LocalizedStrings.getString("subject") + " ";
                case 4: return LocalizedStrings.getString("message") + " ";
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting title for text box.");
                }
            }
            
            public boolean isVisible() {
                return true;
            }
            
            public String getText() {
                switch (index) {
                case 3: return MessageComposer.this.message.getDocument().getTitle();
                // If the body cannot be read, the error is logged and control falls through to the
                // IllegalStateException below.
                case 4:
                    try {
                        return MessageComposer.this.message.getBody();
                    } catch (AppException e) {
                        log.error(e);
                    }
                }
                
                throw new IllegalStateException("Did not expect '"  + index + "' when getting text for text box.");
            }
            
            public Font getFont() {
                return plainFont;
            }
            
            public int getLineCount() {
                switch (index) {
                case 3: return 2;
                case 4: return 4;
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting rows for text box.");
                }
            }
            
            private final int index = 3;
        });
        
        fieldList.addItem(new LabeledTextItem() {
            public String getTitle() {
                switch (index) {
                case 3: return LocalizedStrings.getString("subject") + " ";
                case 4: return LocalizedStrings.getString("message") + " ";
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting title for text box.");
                }
            }
            
            public boolean isVisible() {
                return true;
            }
            
            public String getText() {
                switch (index) {
                case 3: return MessageComposer.this.message.getDocument().getTitle();
                case 4:
                    try {
                        return MessageComposer.this.message.getBody();
                    } catch (AppException e) {
                        log.error(e);
                    }
                }
                
                throw new IllegalStateException("Did not expect '"  + index + "' when getting text for text box.");
            }
            
            public Font getFont() {
                return plainFont;
            }
            
            public int getLineCount() {
                switch (index) {
                case 3: return 2;
                case 4: return 4;
                default: throw new IllegalStateException("Did not expect '"  + index + "' when getting rows for text box.");
                }
            }
            
            private final int index = 4;
        });
        
        // Row 5 shows only while the message has attachments.
        fieldList.addItem(new ComposerAttachmentList());
        
        // A reply opens with the body row selected and in view, so select goes straight to the
        // text.
        if (mode == modeReply) {
            fieldList.scrollToItem(4);
            fieldList.setSelectedIndex(4);
        }
        
        setCommandListener(this);
    }
    
    /**
     * Adds the editor's commands, routes them to this listener and records the selected row in
     * editorRow. The selection must be set before the call, because validateEditorInput and the
     * contacts branch read editorRow, not the live selection.
     */
    private void showEditorScreen(boolean enableContacts) {
        if (enableContacts) {
            editorScreen.addCommand(contactsCommand);
        }
        editorScreen.addCommand(okCommand);
        editorScreen.addCommand(dismissCommand);
        editorScreen.setCommandListener(this);
        editorRow = fieldList.getSelectedIndex();
        Display.getDisplay(midlet).setCurrent(editorScreen);
    }
    
    /**
     * On release of the leave key, the composer stops the scheduler and stops being the active
     * composer. It then saves when autoSave is on and there is text, and finally acts as a cancel
     * on itself.
     */
    public void keyReleased(int keyCode) {
        // -11 is the device key that leaves the composer
        if (keyCode == -11) {
            TaskScheduler.cancel();
            midlet.setActiveComposer(null);
        }
        
        if (keyCode == -11) {
            Display display = Display.getDisplay(midlet);
            // If the save fails, the error alert is shown and leads to the return screen itself;
            // the cancel below would replace it.
            if (hasContent() && autoSave) {
                try {
                    saveMessage();
                } catch (StoreFullException e) {
                    display.setCurrent(new ErrorAlert(LocalizedStrings.getString("editPersistentStoreFull")), returnScreen);
                    return;
                } catch (AppException e) {
                    display.setCurrent(new ErrorAlert("EMD-" + LocalizedStrings.getString("error")), returnScreen);
                    return;
                }
            }
            
            // Queued like a user Cancel from the canvas, so it shows previousScreen or
            // returnScreen.
            commandAction(cancelCommand, this);
        }
    }
    
    /**
     * UP and DOWN move the selection over visible rows only. Select opens an editor screen for the
     * selected row, filled from the current message.
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Pressing the leave key starts the scheduler and marks this composer as active; the
        // release undoes both.
        if (keyCode == -11) {
            TaskScheduler.schedule();
            midlet.setActiveComposer(this);
        }
        switch (keyCode) {
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM5:
        case KEY_NUM6:
        case KEY_NUM7:
        case KEY_NUM8:
        case KEY_NUM9:
        case KEY_STAR:
        case KEY_POUND:
            // number, star and pound keys act like the select key
            gameAction = FIRE;
            
            break;
        }
        
        switch (gameAction) {
        case UP:
            // Searches upward for the nearest visible row. If none lies above, newIndex ends at -1
            // and the selection stays.
            int newIndex = fieldList.getSelectedIndex() - 1;
            for (; newIndex >= 0; newIndex--) {
                if (fieldList.getItem(newIndex).isVisible()) {
                    break;
                }
            }
            
            if (newIndex >= 0) {
                fieldList.setSelectedIndex(newIndex);
                repaint();
            }
            
            break;
            
        case DOWN:
            // Searches down as far as row 5. Example: on row 0 with Cc and Bcc empty, rows 1 and 2
            // are skipped and row 3 is selected. On row 4 with no attachments, newIndex reaches 6
            // and nothing changes.
            newIndex = fieldList.getSelectedIndex() + 1;
            for (; newIndex <= 5; newIndex++) {
                if (fieldList.getItem(newIndex).isVisible()) {
                    break;
                }
            }
            
            if (newIndex <= 5) {
                fieldList.setSelectedIndex(newIndex);
                repaint();
            }
            
            break;
            
        case FIRE:
            // Each case builds a fresh editorScreen; enableContacts is true only for the three
            // address rows.
            Header document = message.getDocument();
            boolean enableContacts;
            switch (fieldList.getSelectedIndex()) {
            case 0:
                enableContacts = true;
                // Addresses are shown space-separated, and parseAddresses splits them again on OK.
                editorScreen = new TextBox(LocalizedStrings.getString("to"), joinAddresses(document.getTo()), 4096, TextField.EMAILADDR);
                break;
                
            case 1:
                enableContacts = true;
                editorScreen = new TextBox(LocalizedStrings.getString("cc"), joinAddresses(document.getCc()), 4096, TextField.EMAILADDR);
                break;
                
            case 2:
                enableContacts = true;
                editorScreen = new TextBox(LocalizedStrings.getString("bcc"), joinAddresses(document.getBcc()), 4096, TextField.EMAILADDR);
                break;
                
            case 3:
                enableContacts = false;
                editorScreen = new TextBox(LocalizedStrings.getString("subject"), document.getTitle(), 4096, TextField.INITIAL_CAPS_SENTENCE);
                break;
                
            case 4:
                enableContacts = false;
                try {
                    // A body longer than 4096 characters, such as a log, gets a box that holds it.
                    // If the body cannot be read, no editor is shown.
                    editorScreen = new TextBox(LocalizedStrings.getString("message"), message.getBody(), Math.max(4096, message.getBody().length()), TextField.INITIAL_CAPS_SENTENCE);
                } catch (AppException e) {
                    log.error(e);
                    return;
                }
                
                break;
                
            case 5:
                enableContacts = false;
                MessagePart[] attachments = message.getAttachments();
                // Every attachment starts checked; unchecking one and pressing OK drops it in
                // validateEditorInput.
                editorScreen = new List(LocalizedStrings.getString("attachments"), List.MULTIPLE);
                for (int i = 0; i < attachments.length; i++) {
                    ((List) editorScreen).append(attachments[i].getDescription(), null);
                }

                boolean[] selectedFlags = new boolean[attachments.length];
                for (int i = 0; i < selectedFlags.length; i++) {
                    selectedFlags[i] = true;
                }
                
                ((List) editorScreen).setSelectedFlags(selectedFlags);
                
                break;
                
            default:
                // Reached when the selected index is outside 0 to 5.
                throw new IllegalStateException("Did not expect '" + getGameAction(keyCode) + "' as a key press.");
            }
            
            showEditorScreen(enableContacts);
            break;
        }
    }
    
    /**
     * If the selected row is hidden, the selection falls back to row 0. That is the To row, which
     * is always visible. Example: Cc is selected and its list was then emptied.
     */
    public void paint(Graphics g) {
        if (!fieldList.getSelectedItem().isVisible()) {
            fieldList.setSelectedIndex(0);
        }
        
        paintY = 0;
        // drawBanner returns the y below the banner, where the title bar starts.
        paintY = UiHelper.drawBanner(g, getWidth(), paintY);
        
        paintTitleBar(g);
        
        paintContent(g);
    }
    
    /**
     * Draws a one-pixel border line, then the bold title centred on a filled bar, and leaves
     * paintY below the bar.
     */
    private void paintTitleBar(Graphics g) {
		g.setColor(colorTopBannerBorder);
		g.drawLine(0, paintY, getWidth(), paintY);
		++paintY;

		g.setColor(bgColorTitleBar);
		g.fillRect(0, paintY, getWidth(), boldFont.getHeight());

		g.setColor(colorTitleBar);
        g.setFont(boldFont);
        g.drawString(title, getWidth() / 2, paintY, Graphics.HCENTER | Graphics.TOP);
        
        paintY += boldFont.getHeight();
    }
    
    /**
     * Joins the address values with single spaces. Example: a@x and b@y give "a@x b@y"; an empty
     * array gives an empty result.
     */
    private static String joinAddresses(KeyValueSource[] addresses) {
        StringBuffer addressesString = new StringBuffer();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                addressesString.append(' ');
            }
            
            addressesString.append(addresses[i].getValue());
        }
        
        return addressesString.toString();
    }
    
    /**
     * Splits text on commas, semicolons and whitespace, skipping runs of separators, and turns
     * each token into an address through the editable header. Example: "a@x, b@y;;c@z" gives a@x,
     * b@y and c@z. Text holding only separators gives an empty array. No validation is done here.
     */
    private KeyValueSource[] parseAddresses(String text) {
        Vector addressesVector = new Vector();
        int i = 0;
        while (true) {
            // Skip separators before the next token.
            while (i < text.length() && ",; \t\n\r\f".indexOf(text.charAt(i)) >= 0) {
                i++;
            }
            
            if (i < text.length()) {
                int j = i;
                // A token runs up to the next separator or the end of the text.
                while (j < text.length() && ",; \t\n\r\f".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                
                addressesVector.addElement(text.substring(i, j));
                i = j;
            }
            
            // Stops once the scan reaches the end, either after trailing separators or after the
            // last token.
            if (i >= text.length()) {
                break;
            }
        }
        
        // Copies the Vector into an array in token order.
        KeyValueSource[] itemSourceArray = new KeyValueSource[addressesVector.size()];
        Enumeration addressEnumerator = addressesVector.elements();
        i = 0;
        while (addressEnumerator.hasMoreElements()) {
            String addressString = ((String) addressEnumerator.nextElement()).trim();
            // Each token is passed as both arguments to createAddress on the editable header.
            itemSourceArray[i] = message.getEditableHeader().createAddress(addressString, addressString);
            i++;
        }
        
        return itemSourceArray;
    }
    
    /**
     * Shifts the origin to just below the title bar, so the list paints from its own y of zero.
     */
    private void paintContent(Graphics g) {
        g.translate(0, paintY);
        fieldList.paint(g);
    }
    
    /**
     * Public entry for saving from outside. It saves only when autoSave is on and the message has
     * text. It logs rather than throws on failure, so callers get no error.
     */
    public void saveDraft() {
        try {
            if (autoSave && hasContent()) {
                saveMessage();
            }
        } catch (AppException e) {
            log.error("Could not save message");
        }
    }
    
    /**
     * The header's date is set to the current time before the store is saved.
     */
    private void saveMessage() throws AppException {
        message.getEditableHeader().setDateToNow();
        mailbox.saveDraft(message);
    }

    /**
     * Sets the screen to return to when the composer is cancelled.
     */
    public void setPreviousScreen(Displayable previousScreen) {
        this.previousScreen = previousScreen;
    }

    /**
     * True when the body or subject is non-empty. A body that cannot be read gives false even if
     * the subject has text, because the exception comes before the subject check.
     */
    private boolean hasContent() {
        try {
            return message.getBody().length() > 0 || message.getDocument().getTitle().length() > 0;
        } catch (AppException e) {
            return false;
        }
    }
    
    /**
     * This returns true only for a partial message whose body part is available, its whole
     * content stored.
     */
    private boolean isReadForbidden( StoredMessage session) {
	    if( session.isPartial() ) {
	        if(session.getBodyPart().isAvailable(session.getHeader().getOriginalFolder())) {
	            return true;
	        }
	    }
	    return false;
	}

    /**
     * MIDP calls commands one at a time with paint, which moves the selection off a hidden row; a
     * command called from another thread is run on the thread that paints.
     */
    public void commandAction(final Command command, final Displayable screen) {
        // Every command, including the Cancel sent from keyReleased, reaches runCommand only
        // through this queue.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                runCommand(command, screen);
            }
        });
    }

    /**
     * Dispatches on command identity. Cancel and dismiss leave the composer when sent from the
     * canvas itself. From an editor or any other screen, they drop the edit and return to the
     * canvas.
     */
    private void runCommand(Command command, Displayable screen) {
        if ((command == cancelCommand || command == dismissCommand) && screen == this) {
            Display display = Display.getDisplay(midlet);
            
            // Return to the previously set screen, if any...
            if (previousScreen != null) {
                display.setCurrent(previousScreen);
            } else {
                // ...otherwise go back to the return screen.
                display.setCurrent(returnScreen);
            }
        } else if (command == cancelCommand || command == dismissCommand) {
			// Edits in the abandoned editor are not written back; only the Send command state is
			// refreshed.
			updateSendCommand();
            Display.getDisplay(midlet).setCurrent(this);
        } else if (command == saveCommand) {
            // Save stores the message and leaves to returnScreen, whatever autoSave is. On failure
            // the alert closes back to the composer, which is still current.
            Display display = Display.getDisplay(midlet);
            try {
                saveMessage();
                display.setCurrent(returnScreen);
            } catch (StoreFullException e) {
                display.setCurrent(new ErrorAlert(LocalizedStrings.getString("editPersistentStoreFull")));
            } catch (AppException e) {
                display.setCurrent(new ErrorAlert("EMD-" + LocalizedStrings.getString("error")));
           }
        } else if (command == sendCommand) {
            // Send needs at least one To or Cc address; Bcc alone is not enough. The notice's OK
            // reaches the okCommand branch with a screen other than editorScreen, so it just
            // returns to the canvas.
            if (message.getDocument().getTo().length == 0 && message.getDocument().getCc().length == 0) {
                ScrollableTextCanvas alert = new ScrollableTextCanvas(LocalizedStrings.getString("noToAddress"), -1);
                alert.addCommand(okCommand);
                alert.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(alert);
            } else {
                // The date is set before the restriction check below, so a refused send still
                // leaves the new date on the in-memory header.
                message.getEditableHeader().setDateToNow();

                try {
                    // The header's original folder and id identify the original message. No
                    // original message means there is nothing to quote, as in a new message or a
                    // draft.
                    int originalFolderId = this.message.getDocument().getOriginalFolder();
                    int originalMessageId = this.message.getDocument().getOriginalId();
                    // Holds the date, from, to and subject of the original, which
                    // getFormattedString fills into the reply or forward lead-in.
                    Hashtable mailProperties = new Hashtable(2); 
                    StoredMessage replySession = mailbox.findMessage(originalFolderId, originalMessageId);
                    // check if the mail we are replying to/forwarding is restricted
					if (replySession != null) {
						if ((this.isReadForbidden(replySession))
								&& (!(PermissionAlert
										.hasFileAccess()))) {
							ErrorAlert errorAlert = new ErrorAlert(
									LocalizedStrings
											.getString("notAllowedtoRead"));
							Displayable parentFrame = AomClient.getInstance()
									.getDisplay().getCurrent();
							AomClient.getInstance().getDisplay().setCurrent(
							errorAlert,
							parentFrame);
							return;
						}
					}
					String originalMessage;
					if (replySession != null) {
						// The original's modified date is formatted as the date shown in the
						// lead-in.
						Date sentDate = replySession.getHeader()
								.getModifiedDate();
						mailProperties.put("date", DateFormatter
								.getInstance().formatDateTime(sentDate));
						mailProperties.put("from", MessageComposer
								.joinAddresses(replySession.getHeader()
										.getFrom()));
						mailProperties.put("to", MessageComposer
								.joinAddresses(replySession.getHeader()
										.getTo()));
						mailProperties.put("subject", replySession
								.getHeader().getTitle());

						MessagePart bodyPart = replySession.getBodyPart();
						// The quoted text comes from the body part's packet only when the message is
						// partial and the body part is available. In every other case it
						// comes from getBodyText.
						if( replySession.isPartial()) {
							if (bodyPart.isAvailable(originalMessageId)) {
								originalMessage = bodyPart.toPacket()
										.getBody().toString();
							} else {
								originalMessage = replySession.getBodyText();
							}
						} else {
							originalMessage = replySession.getBodyText();
						}
						log.finer("origMessage size: " + originalMessage.length());
					} else {
					    originalMessage = null;
					}

					// Types 1 and 2 equal modeReply and modeForward, which the factories pass to
					// setOriginal. A reply or forward whose original was found gets the formatted
					// lead-in plus the original text, and the original is marked replied or
					// forwarded. Anything else gets an empty prefix.
					String messagePrefix;
                    switch (message.getDocument().getType()) {
                    case 1:
                        if (replySession != null) {
                            messagePrefix = LocalizedStrings.getFormattedString("replyPrefix", mailProperties) + originalMessage;
                            mailbox.markReplied(originalFolderId, originalMessageId, true);
                        } else {
                            messagePrefix = "";
                        }
                        break;

                    case 2:
                        if (replySession != null) {
                            messagePrefix = LocalizedStrings.getFormattedString("forwardPrefix", mailProperties) + originalMessage;
                            mailbox.markForwarded(originalFolderId, originalMessageId, true);
                        } else {
                            messagePrefix = "";
                        }
                        break;

                    default:
                        messagePrefix = "";
                    }

                    // Appends the prefix only if the body does not already contain it, so a second
                    // send attempt after a failure does not quote twice. An empty prefix is found
                    // at index 0, so nothing is appended.
                    if (message.getBody().indexOf(messagePrefix) == -1) {
                        message.setBody(message.getBody() + messagePrefix);
                    }

                    // Saves the message, queues its id for the account, asks the client to process
                    // the outbox, then registers the To and Cc recipients.
                    mailbox.saveDraft(message);
                    mailbox.queueForSending(message.getDocument().getId(), mailbox.getAccountId());
                    midlet.processOutbox();
                    log.info("Placed email to Outbox for sending, ID = " + message.getDocument().getId());
                    log.finer("Adding recipients to RUC: " + EmailAddress.joinAddresses(message.getDocument().getToAndCc()));
                    registerRecipients(message.getDocument().getToAndCc());
                } catch (AppException e) {
                    log.error(e);
                    return;
                }
                
                // After a send, the mailbox list's selection is reset before that list is shown
                // again.
                if (returnScreen instanceof MailboxCanvas) {
                    ((MailboxCanvas) returnScreen).resetSelection();
                }
                
                Display.getDisplay(midlet).setCurrent(returnScreen);
            }
        } else if (command == addCcCommand) {
            // Row 1 is selected first, so that the editor edits the Cc row and validateEditorInput
            // treats the text as the Cc-row list on OK.
            fieldList.setSelectedIndex(1);
            editorScreen = new TextBox(LocalizedStrings.getString("cc"), joinAddresses(message.getDocument().getCc()), 4096, TextField.ANY);
            showEditorScreen(true);
        } else if (command == attachmentsCommand) {
            // The FileBrowser.doneCommand and FileBrowser.cancelCommand branches below read and
            // clear attachmentPicker.
            attachmentPicker = new FileBrowser(Display.getDisplay(midlet), this);
            Display.getDisplay(midlet).setCurrent(attachmentPicker);
        } else if (command == okCommand) {
            // Only input from the current editor is validated; an OK from another screen, such as
            // the no-recipient notice, just returns. An invalid address shows an alert, which MIDP
            // closes back to the editor that is still current, so the text stays for correction.
            if (screen == editorScreen && !validateEditorInput()) {
                Display.getDisplay(midlet).setCurrent(new Alert(LocalizedStrings.getString("warning"), LocalizedStrings.getString("invalidEmailAddress"), null, AlertType.ERROR));
            } else {
				updateSendCommand();
                Display.getDisplay(midlet).setCurrent(this);
            }
        } else if (command == contactsCommand) {
            try {
              Display display = Display.getDisplay(midlet);
            	boolean allowToAccepted = true;
            	boolean allowCcAccepted = true;
              // From an address editor, the picker gets the typed text and may accept only the
              // field being edited: the To row allows only To, the Cc row only Cc, and other rows
              // both. From the canvas itself, it starts empty with both allowed.
              if (screen instanceof TextBox) {
                  // Check if adding addresses in the To:field
                  if (editorRow == 0) {
                      allowCcAccepted = false;
                  }
                  // Check if adding addresses in the Cc: field
                  if (editorRow == 1) {
                      allowToAccepted = false;
                  }
              }
              ContactPickerForm contactPickerForm;
              if (screen instanceof TextBox) {
					contactPickerForm = new ContactPickerForm(mailbox, display, this, midlet, ((TextBox)screen).getString(), allowToAccepted, allowCcAccepted);
				} else {
					contactPickerForm = new ContactPickerForm(mailbox, display, this, midlet, "", allowToAccepted, allowCcAccepted);
				}
              display.setCurrent(contactPickerForm);
            } catch (AppException e) {
                log.error(e);
            }
        } else if (command == FileBrowser.doneCommand) {
            // A selected file is attached only if its path does not end with an existing
            // attachment's description. The array is sized for all selected files, then trimmed.
            // Example: with 2 existing and 3 selected, 1 of them already attached, updatedList has
            // 5 slots, i ends at 4, and a 4-slot array is stored.
            Vector newAttachmentFiles = attachmentPicker.getSelectedFiles();
            if (newAttachmentFiles.size() > 0) {
                Enumeration attachmentEnumerator = newAttachmentFiles.elements();
                MessagePart[] attachmentList = message.getAttachments();
                MessagePart[] updatedList = new MessagePart[attachmentList.length + newAttachmentFiles.size()];
                System.arraycopy(attachmentList, 0, updatedList, 0, attachmentList.length);
                int i = attachmentList.length;
                while (attachmentEnumerator.hasMoreElements()) {
                    String filepath = (String) attachmentEnumerator.nextElement();
                    int j = 0;
                    for (; j < attachmentList.length; j++) {
                        if (filepath.endsWith(attachmentList[j].getDescription())) {
                            break;
                        }
                    }
                    
                    if (j == attachmentList.length) {
                        log.info("New attachments " + filepath);
                        // The new part's index is its slot i in the list.
                        updatedList[i] = mailbox.createAttachment(i, filepath, message.getDocument().getId());
                        i++;
                    }
                }

                // If every selected file was already attached, the message's list is left as it
                // is.
                if (i > attachmentList.length) {
                    // Drop the unused slots left by files that were already attached
                    if (i < attachmentList.length + newAttachmentFiles.size()) {
                        MessagePart[] shrunkenList = new MessagePart[i];
                        System.arraycopy(updatedList, 0, shrunkenList, 0, i);
                        updatedList = shrunkenList;
                    }
                    
                    message.setAttachments(updatedList);
                }
            }

			updateSendCommand();
            Display.getDisplay(midlet).setCurrent(this);
            attachmentPicker = null;
        } else if (command == FileBrowser.cancelCommand) {
            attachmentPicker = null;
			updateSendCommand();
            Display.getDisplay(midlet).setCurrent(this);
        }
    }
    
	/*
	 * Make Send Command Visibility Dependent upon Existence of a Recipient
	 */
	private void updateSendCommand() {
		try {
			if(AomClient.getInstance().checkPermission("javax.microedition.io.Connector.socket")!=0){
				if ((this.message.getDocument().getTo().length == 0) && ( this.message.getDocument().getCc().length == 0 ) ){
					removeCommand(sendCommand);
					sendCommandShown = false;
				}else{
					if (!sendCommandShown){
						addCommand(sendCommand);
						sendCommandShown = true;
					}
				}
			}
		} catch (NullPointerException e) {
			log.errorWithTrace("While determining send command visibility - ", e);
		}
	}

    /**
     * Skips null or empty lists; otherwise the mailbox's errors propagate to the send path's
     * catch.
     */
    private void registerRecipients(KeyValueSource[] addresses) throws AppException {
        if (addresses != null && addresses.length > 0) {
            mailbox.registerAddresses(addresses);
        }
    }
    
    /**
     * Writes the open editor's content back for editorRow. It returns false only when an address
     * row holds an invalid address, and in that case no list is stored and the header is
     * unchanged.
     */
    private boolean validateEditorInput() {
        switch (editorRow) {
        case 0:
            // Empty text gives an empty list, which passes and clears the field.
            KeyValueSource[] addresses = parseAddresses(((TextBox) editorScreen).getString());
            if (!allAddressesValid(addresses)) {
                return false;
            }
            
            message.getEditableHeader().setTo(addresses);
            break;
            
        case 1:
            addresses = parseAddresses(((TextBox) editorScreen).getString());
            if (!allAddressesValid(addresses)) {
                return false;
            }
            
            message.getEditableHeader().setCc(addresses);
            break;
            
        case 2:
            addresses = parseAddresses(((TextBox) editorScreen).getString());
            if (!allAddressesValid(addresses)) {
                return false;
            }
            
            message.getEditableHeader().setBcc(addresses);
            break;
            
        case 3:
            message.getEditableHeader().setSubject(((TextBox) editorScreen).getString());
            break;
            
        case 4:
            message.setBody(((TextBox) editorScreen).getString());
            break;
            
        case 5:
            // getSelectedFlags fills the flags and returns how many are set, which sizes the new
            // array. Example: 3 attachments with the second unchecked give true, false, true, a
            // count of 2, and a new list holding the first and third.
            boolean[] selectedFlags = new boolean[message.getAttachments().length];
            MessagePart[] selectedFiles = new MessagePart[((List) editorScreen).getSelectedFlags(selectedFlags)];
            int j = 0;
            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i]) {
                    selectedFiles[j++] = message.getAttachments()[i];
                }
            }
            
            message.setAttachments(selectedFiles);
            
            break;
        }
        
        return true;
    }
    
    /**
     * Returns null when the original cannot be loaded. The forward starts with two of the
     * header's address lists emptied, the user's address added, and an empty body. Autosave is off.
     */
    public static MessageComposer createForward(AppContext mailbox, int originalId, int originalFolder, AomClient midlet, Displayable returnScreen) throws AppException, IOException {
        MessageStore message = mailbox.loadMessage(originalId, originalFolder, mailbox.nextId(), true);
        
        if (message == null) {
            return null;
        }

        EditableHeader header = message.getEditableHeader();
        // Records the original, so the send path can find it, quote it and mark it forwarded.
        header.setOriginal(originalId, modeForward, originalFolder);
        header.setCc(new KeyValueSource[0]);
        header.setTo(new KeyValueSource[0]);
        header.setFrom(new KeyValueSource[] {mailbox.getUserAddress()});
        // The prefix test ignores case, so a subject already carrying the prefix in any case is
        // not prefixed twice.
        if (!header.getTitle().toLowerCase().startsWith(forwardSubjectPrefix.toLowerCase())) {
            header.setSubject(forwardSubjectPrefix + header.getTitle());
        }

        message.setBody("");
        return new MessageComposer(midlet, mailbox, LocalizedStrings.getString("forward"), message, returnScreen, modeForward, false);
    }
    
    /**
     * Returns null when the original cannot be loaded. A plain reply goes to the original sender
     * only and clears Cc. Reply-to-all puts the sender plus the To and Cc addresses, minus the
     * user's own, into To. The user becomes the sender, the subject gets the reply prefix if it is
     * missing, the body is emptied, and autosave is off.
     */
    public static MessageComposer createReply(AppContext mailbox, int originalId, int originalFolder, boolean replyToAll, AomClient midlet, Displayable returnScreen) throws AppException, IOException {
        final MessageStore message = mailbox.loadMessage(originalId, originalFolder, mailbox.nextId(), false);
        
        if (message == null) {
            return null;
        }

        EditableHeader header = message.getEditableHeader();
        header.setOriginal(originalId, modeReply, originalFolder);
        String title;
        if (!replyToAll) {
            header.setCc(new KeyValueSource[0]);
            header.setTo(header.getFrom());
            title = LocalizedStrings.getString("reply");
        } else {
            header.setTo(mergeAddresses(mailbox.getUserAddress(), header.getFrom(), header.getToAndCc()));
            title = LocalizedStrings.getString("replyToAll");
        }

        header.setFrom(new KeyValueSource[] {mailbox.getUserAddress()});
        if (!header.getTitle().toLowerCase().startsWith(replySubjectPrefix.toLowerCase())) {
            header.setSubject(replySubjectPrefix + header.getTitle());
        }

        message.setBody("");
        return new MessageComposer(midlet, mailbox, title, message, returnScreen, modeReply, false);
    }
    
    /**
     * Reopens a stored message as an editable draft with autosave on; returns null when the folder
     * has no such message.
     */
    public static MessageComposer createDraftEdit(AppContext mailbox, int folderId, int messageId, AomClient midlet, Displayable returnScreen) throws AppException, IOException {
        StoredMessage session = mailbox.findMessage(folderId, messageId);

        if (session == null) {
            return null;
        }
        
        return new MessageComposer(midlet, mailbox, LocalizedStrings.getString("compose"), session.toMessageStore(), returnScreen, modeCompose, true);
    }
    
    /**
     * Starts an empty draft with the next id; autosave is on, so leaving with text saves it.
     */
    public static MessageComposer createNewMessage(AppContext mailbox, AomClient midlet, Displayable returnScreen) throws IOException {
        MessageStore message = mailbox.createDraft(mailbox.nextId());
        
        return new MessageComposer(midlet, mailbox, LocalizedStrings.getString("compose"), message, returnScreen, modeCompose, true);
    }
    
    /**
     * Starts a new draft with destToAdd parsed into To or Cc, depending on type; any other type
     * leaves both empty. A NullPointerException while setting is swallowed, so the composer is
     * still returned.
     */
    public static MessageComposer createNewMessageTo(AppContext mailbox, AomClient midlet, Displayable returnScreen, String destToAdd, String type) throws IOException {
    	MessageStore message = mailbox.createDraft(mailbox.nextId());
    	// Send visibility was computed in the constructor, before these addresses are set; the
    	// next updateSendCommand call refreshes it.
    	MessageComposer newMessage = new MessageComposer(midlet, mailbox, LocalizedStrings.getString("compose"), message, returnScreen, modeCompose, true);
    	try {
    		if (type.equals("to")) {
    			newMessage.message.getEditableHeader().setTo(newMessage.parseAddresses(destToAdd));            
    		} else if (type.equals("cc")) {
    			newMessage.message.getEditableHeader().setCc(newMessage.parseAddresses(destToAdd));
    		}
    	} catch (NullPointerException ne) {;}
        return newMessage;
    }
    
	//  For large error messages
    public static MessageComposer createNewMessageWithBody(AppContext mailbox, AomClient midlet, Displayable returnScreen, String errorMsg) throws IOException {
        // Builds a composer whose subject joins the localized app name, version, build label and
        // log words with spaces, and whose body is errorMsg; autosave is off.
        MessageStore message = mailbox.createDraft(mailbox.nextId());

		StringBuffer errorTitle = new StringBuffer();
		errorTitle.append(LocalizedStrings.getString("appName"));
		errorTitle.append(' ').append(LocalizedStrings.getString("extVersion"));
		errorTitle.append(' ').append(LocalizedStrings.getString("build-label"));
		errorTitle.append(' ').append(LocalizedStrings.getString("log"));

        message.getEditableHeader().setSubject(errorTitle.toString() );
        message.setBody(errorMsg);
        
        return new MessageComposer(midlet, mailbox, LocalizedStrings.getString("compose"), message, returnScreen, modeCompose, false);
    }
    
    /**
     * Puts every From address first, then every To or Cc address not equal to the user's; From
     * entries are not filtered and duplicates are kept. Example: user u, From a, and To/Cc u and b
     * give a, b.
     */
    private static KeyValueSource[] mergeAddresses(KeyValueSource userAddress, KeyValueSource[] fromAddresses, KeyValueSource[] toAddresses) {
        Vector recipientVector = new Vector(fromAddresses.length + toAddresses.length);
        for (int i = 0; i < fromAddresses.length; i++) {
            recipientVector.addElement(fromAddresses[i]);
        }
        
        for (int i = 0; i < toAddresses.length; i++) {
            if (!userAddress.equals(toAddresses[i])) {
                recipientVector.addElement(toAddresses[i]);
            }
        }
        
        KeyValueSource[] itemSourceArray = new KeyValueSource[recipientVector.size()];
        Enumeration recipientEnumerator = recipientVector.elements();
        int i = 0;
        while (recipientEnumerator.hasMoreElements()) {
            itemSourceArray[i] = (KeyValueSource) recipientEnumerator.nextElement();
            i++;
        }

        return itemSourceArray;
    }
    
    /**
     * True when every value passes EmailAddressValidator; an empty array counts as valid.
     */
    private boolean allAddressesValid(KeyValueSource[] addresses) {
        for (int i = 0; i < addresses.length; i++) {
            if (!EmailAddressValidator.isValid(addresses[i].getValue())) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Adds a picked contact to To or Cc by opening the editor on that row with the old list plus
     * the new address, so it is stored only when the user presses OK. Example: an existing To of
     * a@x b@y with recipient c@z gives "a@x b@y,c@z", which parseAddresses reads as three
     * addresses. Other types do nothing.
     */
    public void addRecipient(String recipient, String type) {
    	if (type.equals("to")) {
    		String oldTo = joinAddresses(message.getDocument().getTo());
    		// Row 0 is selected before showEditorScreen, so editorRow points at To and the OK
    		// writes To.
    		fieldList.setSelectedIndex(0);
            if (oldTo != null && oldTo.length() > 0){
            	StringBuffer oldRecipients = new StringBuffer(oldTo);
            	oldRecipients.append(",").append(recipient);
            	recipient = oldRecipients.toString();
            }
        	editorScreen = new TextBox(LocalizedStrings.getString("to"), recipient, 4096, TextField.ANY);
            showEditorScreen(true); 
    	} else if (type.equals("cc")) {
    		String oldCc = joinAddresses(message.getDocument().getCc());
       		// Row 1 is selected first, so editorRow points at Cc and the OK writes Cc.
       		fieldList.setSelectedIndex(1);
            if (oldCc != null && oldCc.length() > 0){
            	StringBuffer oldRecipients = new StringBuffer(oldCc);
            	oldRecipients.append(",").append(recipient);
            	recipient = oldRecipients.toString();
            }            
       	    editorScreen = new TextBox(LocalizedStrings.getString("cc"), recipient, 4096, TextField.ANY);
            showEditorScreen(true);
        }
    }
    
    /**
     * Row 5 lists the attachments, read live from the message, and is visible only while the
     * message has any.
     */
    private class ComposerAttachmentList extends AttachmentListItem {
    	public String getTitle() {
    		return LocalizedStrings.getString("atts");
    	}

    	public Font getFont() {
    		return plainFont;
    	}

    	public boolean isVisible() {
    		return message.getAttachments().length > 0;
    	}

    	public MessagePart[] getAttachments() {
    		return message.getAttachments();
    	}
    }
}
