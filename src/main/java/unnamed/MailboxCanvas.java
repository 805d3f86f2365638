/*
 * Draws the mail screen and handles its keys and menu commands. The screen is a banner, a row of
 * folder tabs with counts, and a scrolling list of two-line message headers for the current
 * folder. Keys change folderIndex, selectedIndex and topIndex through changeFolder and
 * selectMessage, which also add and remove menu commands, and then ask for a repaint. paint reads
 * the same indexes and walks the store's list for that folder. Menu commands pass through
 * commandAction, which queues runCommand on the display thread with callSerially. storeObserver
 * watches the store and the connection state, scheduleNotify re-checks the selection after the
 * store changes, and getNextMessage and getPreviousMessage move the selection for a caller that
 * steps through messages.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The logic for showing all mailbox folders. */
public class MailboxCanvas extends Canvas implements CommandListener, Callback {
    /**
     * Read and cleared by showNotify. When it is set, the next showing of this canvas refreshes
     * the selection and registers storeObserver with the store again.
     */
    public static boolean refreshPending = false;
    /**
     * Set false here just before a message is opened from a non-drafts folder and before a delete.
     * Nothing in this class sets it back to true.
     */
    public static boolean reportNextChange = true;
    private final Logger log = Logger.getInstance();
    
    private final int width, height;
    
    private final static int bgColor = ScrollList.itemBgColor;
    private final static int folderListBgColor = LocalizedStrings.getColor("BGCOLOR_FOLDER_LIST");
    private final static int activeTabColor = LocalizedStrings.getColor("BGCOLOR_ACTIVE_TAB");
    private final static int lineColor = ScrollList.scrollbarColor;
    private final static int textColor = LabeledTextItem.textColor;
    private final static int selectedTextColor = LabeledTextItem.focusColor;
    private final static int boxItemTextColor = LocalizedStrings.getColor("BOXITEM_COLOR_TEXT_2");
    private final static int subjectColor = LocalizedStrings.getColor("BOXITEM_COLOR_TEXT_2");
    
    private final AomClient client;
    public final AppContext store;
    
    private final MailboxFolder[] folders;
    private final String[] folderNames;
    private final Image[] folderIcons;
    private final Image[] newMailIcons;
    private final Image mailIcon, readMailIcon;
    private final Image attachmentIcon;
    private final Image sendingIcon;
   
    private final Command openCommand;
    private final Command deleteCommand;
    private final Command composeCommand;
    private final Command deleteDraftCommand;
    private final Command replyCommand;
    private final Command yesCommand;
    private final Command cancelCommand;
    private final Command noCommand;
    private final Command exitCommand;
    private final Command backCommand;
    private final Command settingsCommand;
    private final Command contactsCommand;
    private final Command phoneCommand;
    private final Command aboutCommand;
    private final Command statusCommand;
    private final Command okCommand;
    private final Command helpCommand;
    private final Command pauseCommand, resumeCommand;
    private final Command markReadCommand;
    private final Command markUnreadCommand;
    private Command pauseCommandShown, markCommandShown;
    
    private final Font normalFont;
    private final Font boldFont;
    private final Font smallBoldFont;
    private final int rowsPerPage;
    private Header pendingDelete;
    
    /**
     * folderIndex is the shown folder. selectedIndex is the selected row, and in drafts it counts
     * the compose row as row 0. topIndex is the row drawn mostly hidden above the first fully
     * visible row, and it is -1 at the top. y is the vertical paint cursor that paint and its
     * helpers share and advance.
     */
    private int folderIndex, topIndex, selectedIndex, composeOffset, y;
    private final int columnWidth, tabHeight;
    private final int timeWidth;
    private final int attachmentOffset;
    private Hashtable folderScrollState; // Map<Integer(folder index), int[](top position, selected position)
    private static long lastKeyTime;
    /**
     * These keys must be pressed in this exact order, each matched by raw key code, to open
     * SettingsForm with its last argument true. keySequenceIndex counts how many have matched so
     * far.
     */
    private final int[] easterEggKeys = {
            Canvas.KEY_STAR,
            Canvas.KEY_NUM3,
            Canvas.KEY_NUM8,
            Canvas.KEY_NUM2,
            Canvas.KEY_NUM5,
            Canvas.KEY_NUM4,
            Canvas.KEY_NUM8,
            Canvas.KEY_NUM9,
            Canvas.KEY_POUND
    };
    private int keySequenceIndex = 0;
    public UnreadStatus folderCounter;
    public final PersistenceNotifier storeObserver;

    private long lastActivity = 0;
    private static int instances = 0;

    /** Constructs a new <tt>MailboxCanvas</tt> instance. */
    public MailboxCanvas(AomClient client, AppContext store) throws IOException, AppException {
        // The screen size is read once. Every layout value below is derived from it and is never
        // recomputed.
        width = getWidth(); height = getHeight();
        this.client = client; this.store = store;
        client.setMailboxCanvas(this);
        folders = store.getFolders();
        
        // Indexes 0, 1 and 2 are treated as inbox, drafts and sent here and in the folderIndex
        // checks further down, so folders must hold at least three entries in that order.
        folderNames = new String[folders.length];
        folderNames[0] = LocalizedStrings.getString("inbox"); 
        folderNames[1] = LocalizedStrings.getString("drafts"); 
        folderNames[2] = LocalizedStrings.getString("sent");
        sendingIcon = UiImages.loadImage("icon_sending.png");
        
        folderIcons = new Image[folders.length];
        folderIcons[0] = UiImages.loadImage("folder-inbox.png");
        folderIcons[1] = UiImages.loadImage("folder-draft.png");
        folderIcons[2] = UiImages.loadImage("folder-sent.png");
        // Only the inbox has a new-mail variant of its tab icon, and paintFolderTabs chooses
        // between the two.
        newMailIcons = new Image[1];
        newMailIcons[0] = UiImages.loadImage("folder-inbox-new.png");

        mailIcon = UiImages.loadImage("message-mail.png");
        readMailIcon = UiImages.loadImage("message-mail-read.png");
        attachmentIcon = UiImages.loadImage("attachment-col.png");
        // This shift right-aligns the paperclip overlay with the mail icon. For example, a
        // 16-pixel mail icon and an 8-pixel paperclip give 8.
        attachmentOffset = mailIcon.getWidth() - attachmentIcon.getWidth();

        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Each tab gets an equal share of the width, less 3 pixels. With three folders and width
        // 240 this gives 77, and with the 2-pixel gap before each tab the tabs start at x 2, 81
        // and 160 and end at 237.
        columnWidth = (width / folderIcons.length) - 3;
        // The tab height is the inbox icon height plus 9 pixels of padding.
        tabHeight = folderIcons[0].getHeight() + 3 * 3;
        // This reserves the width of the date column at the right of each row, measured on a
        // sample time string in bold.
        timeWidth = boldFont.stringWidth("XX:XX");
        
        // commandId becomes each command's priority, and MIDP places lower values first. The pre-
        // and post-increments below decide the values: back and ok both get 0, reply 1, open 2,
        // markRead and markUnread 4, and delete and deleteDraft 5.
        int commandId = 0;
        backCommand = new Command(LocalizedStrings.getString("back"), Command.ITEM, commandId);
        okCommand = new Command(LocalizedStrings.getString("ok"), Command.CANCEL, commandId++);
        replyCommand = new Command(LocalizedStrings.getString("reply"), Command.ITEM, commandId++);
        openCommand = new Command(LocalizedStrings.getString("openEmail"), Command.ITEM, commandId++);
        markReadCommand = new Command(LocalizedStrings.getString("markRead"), Command.ITEM, ++commandId);
        markUnreadCommand = new Command(LocalizedStrings.getString("markUnread"), Command.ITEM, commandId++);
        deleteCommand = new Command(LocalizedStrings.getString("deleteEmail"), Command.ITEM, commandId);
        deleteDraftCommand = new Command(LocalizedStrings.getString("deleteEmailDraft"), Command.ITEM, commandId++);
        composeCommand = new Command(LocalizedStrings.getString("composeEmail"), Command.SCREEN, commandId++);
        settingsCommand = new Command(LocalizedStrings.getString("settings"), Command.SCREEN, commandId++);
        // Only the general commands are added now. Open, reply, compose and the mark commands are
        // added and removed later by changeFolder, selectMessage and paint as the selection
        // allows.
        addCommand(settingsCommand);
        contactsCommand = new Command(LocalizedStrings.getString("contacts"), Command.SCREEN, commandId++);
        addCommand(contactsCommand);
        aboutCommand = new Command(LocalizedStrings.getString("about"), Command.SCREEN, commandId++);
        addCommand(aboutCommand);
        statusCommand = new Command(LocalizedStrings.getString("status"), Command.SCREEN, commandId++);
        addCommand(statusCommand);
        phoneCommand = new Command(LocalizedStrings.getString("phone"), Command.SCREEN, commandId++);
        addCommand(phoneCommand);
        pauseCommand = new Command(LocalizedStrings.getString("pause"), Command.SCREEN, commandId++);
        resumeCommand = new Command(LocalizedStrings.getString("resume"), Command.SCREEN, commandId++);
        // This runs before helpCommand exists, which is fine because it needs only the pause and
        // resume commands. With pauseCommandShown still null, it adds whichever of them
        // client.running selects.
        updateCommands(); // put correct command for pause/resume
        helpCommand = new Command(LocalizedStrings.getString("help"), Command.HELP, commandId++);
        addCommand(helpCommand);
        exitCommand = new Command(LocalizedStrings.getString("exit"), Command.EXIT, commandId++);
        addCommand(exitCommand);
        setCommandListener(this);

        // yesCommand and noCommand are attached to the delete confirmation screen rather than to
        // this canvas. yesCommand comes back into runCommand's delete branch.
        yesCommand = new Command(LocalizedStrings.getString("yes"), Command.OK, 0);
        noCommand = new Command(LocalizedStrings.getString("no"), Command.CANCEL, 0);
        cancelCommand = new Command(LocalizedStrings.getString("cancel"), Command.CANCEL, 0);
 
        // Every folder starts with topIndex -1, the blank space above row 0, and with row 0
        // selected.
        folderScrollState = new Hashtable();
        for (int i = 0 ; i < folders.length ; i++) {
            folderScrollState.put(new Integer(i), new int[] { -1, 0 });
        }
        
        // Number of two-line message rows that fit below the banner and the folder tabs
        rowsPerPage = (height - UiImages.topBanner.getHeight() - tabHeight) /
                (2 * (normalFont.getHeight() + 2) + 1);
        // At this point folderIndex, topIndex and selectedIndex are still 0. This call first
        // stores {0, 0} for folder 0 over the initial entry and reads it back, and
        // selectMessage(0) then lowers topIndex to -1. The call must come after rowsPerPage is
        // set, because selectMessage scrolls by it.
        changeFolder(0);
        
        // folderCounter must be set before the first paint reads tab counts from it. storeObserver
        // is made the scheduler's sync task and observes both the store and the connection state.
        folderCounter = store.getUnreadStatus();
        storeObserver = new PersistenceNotifier(client.getDisplay(),this);
        TaskScheduler.setSyncTask(storeObserver);
        store.addObserver(storeObserver);
        ConnectionState.getInstance().addObserver(storeObserver);
    }

    // Display pause/resume commands according to the current state of the application
    private void updateCommands() {
    	pauseCommandShown = showCommand(pauseCommandShown, client.running ? pauseCommand : resumeCommand);
    }

    /**
     * Puts the wanted command (or none) in place of the shown one, and returns it. The menu is left
     * alone when they are the same: each change of it asks for another paint, and the emulator
     * drops a soft key pressed while it changes.
     */
    private Command showCommand(Command shown, Command wanted) {
        if (shown != wanted) {
            if (shown != null) {
                removeCommand(shown);
            }
            if (wanted != null) {
                addCommand(wanted);
            }
        }
        return wanted;
    }
    
    /**
     * An index outside the folder array returns false with nothing changed. This is how LEFT on
     * the first tab and RIGHT on the last tab do nothing.
     */
    private boolean changeFolder(int index) throws AppException {
        if (index >= 0 && index < folders.length) {
            log.finer("Changing folder to " + MailboxFolder.folderNames[index]);
            // Record position in current folder
            folderScrollState.put(new Integer(folderIndex), new int[] { topIndex, selectedIndex });
            folderIndex = index;
            // Resume position in new folder (or start at the top)
            int[] arr = (int[]) folderScrollState.get(new Integer(folderIndex));
            
            // The drafts folder shows a "compose new email" row first
        	composeOffset = folders[folderIndex] == store.getDraftsFolder() ? 1 : 0;
        	
            // The compose command is offered only while the drafts folder is shown.
            if (folders[index] == store.getDraftsFolder()) {
                addCommand(composeCommand);
            } else {
                removeCommand(composeCommand);
            }
            
            // topIndex is restored before selectMessage runs, so that selectMessage can correct it
            // against the saved selection and the folder's current size.
            topIndex = arr[0];
            selectMessage(arr[1]);
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Moves the selection to row n when 0 <= n < list size + composeOffset, scrolling topIndex so
     * that row n is fully visible, and returns whether it moved. When n is out of range, the
     * selection and the scroll stay as they are, but the open and reply commands are still updated
     * for the current folder.
     */
    private boolean selectMessage(int n) {
        if(store.getFolderList(folderIndex)==null)
		{
			// A missing or empty folder list forces row 0 and withdraws the open and reply
			// commands.
			n=0;
			removeCommand(openCommand);
			removeCommand(replyCommand);
		}
		else
		{
		    if(store.getFolderList(folderIndex).size()==0)
		    {
		        n=0;
		        removeCommand(openCommand);
		        removeCommand(replyCommand);
		    }
		    else
		    {    if (folderIndex == 0) {
		                // Reply is offered only in the inbox.
		                addCommand(replyCommand);
		            } else {
		                removeCommand(replyCommand);
		            }
		            // In drafts, row 0 is the compose row, which cannot be opened.
		            if (folderIndex == 1 && n < composeOffset) {
		                removeCommand(openCommand);
		            } else {
		                addCommand(openCommand);
		            }
		    }

		}
        if (n >= 0 && n < store.getFolderList(folderIndex).size() + composeOffset) {
            selectedIndex = n;
            // Scrolls down while row n is more than rowsPerPage below topIndex and rows remain
            // below the page. For example, with rowsPerPage 5, topIndex -1 and 10 rows, n 5 gives
            // 5 - (-1) = 6 > 5, so topIndex becomes 0 and rows 1 to 5 are fully visible.
            while (n - topIndex > rowsPerPage && store.getFolderList(folderIndex).size() + composeOffset > topIndex + rowsPerPage + 1) {
                topIndex += 1;
            }
            // Scrolls up until row n is below topIndex, because the row at topIndex is drawn
            // mostly hidden. For n 0 this ends at topIndex -1.
            while (n < topIndex + 1) {
                topIndex -= 1;
            }
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * keyPressed schedules the scheduler task on key -11. Releasing that key cancels the task and
     * then queues the back command.
     */
    public void keyReleased(int keyCode){
        // -11: device-specific key code
        if(keyCode == -11){
            TaskScheduler.cancel();
        }
        if(keyCode == -11){
            commandAction(backCommand, null);
        }
    }
    /**
     * Holding UP or DOWN keeps moving the selection. Other held keys do nothing, and repeats are
     * not recorded as activity.
     */
    public void keyRepeated(int keyCode){
        switch (getGameAction(keyCode)) {
            case Canvas.DOWN:
                if (selectMessage(selectedIndex + 1)) {
                    repaint();
                }
                break;
            case Canvas.UP:
                if (selectMessage(selectedIndex - 1)) {
                    repaint();
                }
                break;
        }
    }

    /**
     * Key -8 queues a delete and then still goes through the game-action switch. Key -11 only
     * schedules the scheduler task. Every key, including these two, is then checked against the
     * key sequence.
     */
    public void keyPressed(int keyCode) {
        recordActivity();
        // -8: device-specific delete key code
        if(keyCode == -8){
            commandAction(deleteCommand,null);
        }
        if(keyCode == -11){
            TaskScheduler.schedule();
        }else{
            switch (getGameAction(keyCode)) {
                case Canvas.LEFT:
                    try {
                        // changeFolder rejects a move past the first or last tab, and the screen
                        // is then not repainted.
                        if (changeFolder(folderIndex - 1)) {
                            repaint();
                        }
                    } catch (AppException e) {
                        log.fine(e);
                    }
                    break;
                case Canvas.RIGHT:
                    try {
                    	
                        if (changeFolder(folderIndex + 1)) {
                            repaint();
                        }
                    } catch (AppException e) {
                        log.fine(e);
                    }
                    break;
                case Canvas.UP:
                    if (selectMessage(selectedIndex - 1)) {
                        repaint();
                    }
                    break;
                case Canvas.DOWN:
                    if (selectMessage(selectedIndex + 1)) {
                        repaint();
                    }
                    break;
                case Canvas.FIRE:
                    // Do not open a message while the key sequence below is being entered
                	if(keySequenceIndex==4){
                		// At index 4 the next expected key is KEY_NUM5, which many handsets also
                		// report as the FIRE game action.
                		break;
                	}
                    // In drafts, row 0 opens a new message, an empty folder does nothing, and any
                    // other row opens the selected message.
                    if (composeOffset != 0 && selectedIndex < composeOffset) {
                        openCompose();
                    } else if (store.getFolderList(folderIndex).size() == 0) {
                        // nothing
                    } else {
                        openReadMessage();
                    }
                    break;
            }
        }
        // A wrong key resets the count to 0 without being tried as the first key. So star, star, 3
        // leaves the count at 0, not 2.
        if (easterEggKeys[keySequenceIndex] == keyCode) {
            keySequenceIndex++;
        } else {
            keySequenceIndex = 0;
        }
        // After all nine keys match, the settings form opens and the count restarts. The last
        // key's own action above has already run by then.
        if (keySequenceIndex == easterEggKeys.length) {
            client.getDisplay().setCurrent(new SettingsForm(store, client.getDisplay(), this, true));
            keySequenceIndex = 0;
        }
    }
    
    /**
     * An IOException shows an error alert. A null composer leaves the current screen as it is.
     */
    private void openCompose() {
        Display display = client.getDisplay();
        MessageComposer composer;
        try {
            composer = MessageComposer.createNewMessage(store, client, this);
        } catch (IOException e) {
            display.setCurrent(new ErrorAlert("VFD1-" + LocalizedStrings.getString("error")));
            return;
        }
        if (composer == null)  {
            return;
        } else {
            display.setCurrent(composer);
        }
    }
    
    /**
     * Any failure leaves comp null and shows the message-no-longer-exists alert. This covers no
     * selected message as well as an AppException or IOException.
     */
    private void replyToSelectedMessage() {
        Display display = client.getDisplay();
        Header msg = null;
        MessageComposer comp = null;
        try {
            msg = getSelectedMessage();
            if (msg != null) {
                comp = MessageComposer.createReply(
                        store, msg.getId(), folderIndex, false, client, this);
                display.setCurrent(comp);
            }
        } catch (AppException e) {
            log.fine(e);
        } catch (IOException e) {
            log.fine(e);
        }
        if (comp == null)  {
            display.setCurrent(new ErrorAlert(LocalizedStrings.getString("messageNoLongerExists")));
        } else {
            return;
        }
    }
        
    /**
     * Drafts open in the composer for editing. Other folders load the stored message, open the
     * viewer on it and mark it read.
     */
    private void openReadMessage() {
        Display display = client.getDisplay();
        Canvas viewer = null;
        Header msg = getSelectedMessage();
        if (msg == null) {
            display.setCurrent(new ErrorAlert(LocalizedStrings.getString("messageNoLongerExists")));
            return;
        }
        int id = msg.getId();
        try {
            if (folders[folderIndex] != store.getDraftsFolder()) {
                StoredMessage info = store.loadMessage(id, folderIndex);
                
                if(info != null){
                 	// The flag is cleared before setRead changes the store.
                 	reportNextChange = false;
                    viewer = new MessageViewCanvas(client, store, store.getFolderList(folderIndex), 
                    		info, this, folderIndex);
                    store.setRead(id, true, folderIndex);
                }
            }
            else {
                viewer = MessageComposer.createDraftEdit(store, folderIndex, id, client, this);
            }
        } catch (IOException e) {
            display.setCurrent(new ErrorAlert("VFD3-" + LocalizedStrings.getString("error")));
            return;
        } catch (AppException e) {
            display.setCurrent(new ErrorAlert("VFD4-" + LocalizedStrings.getString("error")));
            return;
        }
        // viewer is null when the stored message could not be loaded or when no draft editor was
        // made.
        if (viewer == null) {
            display.setCurrent(new ErrorAlert(LocalizedStrings.getString("messageNoLongerExists")));
        } else {
        	
            display.setCurrent(viewer);
        }
    }
    
    /** Selects the first row when the drafts folder is shown. */
    public void resetSelection() {
        // Folder 1 is drafts, so this selects the compose row and scrolls to the top.
        if(folderIndex == 1) {
        	selectMessage(0);
        }
    }

    /**
     * Compares by identity against the list from its start up to the selected row only. For
     * example, selection 3 in drafts checks the first three messages. On a match the list is left
     * positioned on msg.
     */
    private boolean containsMessage(Header msg) {
        store.getFolderList(folderIndex).reset();
        // Only walk through the elements up to the selected one
        for (int i = 0 ; i <= selectedIndex - composeOffset ; i++) {
            if (msg == store.getFolderList(folderIndex).next()) {
                return true;
            }
        }
        return false;
    }
    
    /** Returns null if the selected item is "compose new email" or no message. */
    private Header getSelectedMessage() {
        // Walks the list from reset up to the selected message and leaves it positioned there. For
        // example, selection 2 with composeOffset 1 skips one message and returns the second.
        if (composeOffset != 0 && selectedIndex < composeOffset) {
            return null;
        } else if (selectedIndex - composeOffset >= store.getFolderList(folderIndex).size()) {
            return null;
        } else {
            store.getFolderList(folderIndex).reset();
            for (int i = 0 ; i < selectedIndex - composeOffset ; i++) {
                store.getFolderList(folderIndex).next();
            }
            return store.getFolderList(folderIndex).next();
        }
    }

    /**
     * Draws the banner, the tabs and the list from the top down, each helper advancing y past what
     * it drew.
     */
    public void paint(Graphics g) {
    	// The menu is checked on every paint, because the pause state and the read state of the
    	// selection can change from outside this canvas.
    	updateCommands();

        y = 0;
        y = UiHelper.drawBanner(g, width, y);
        paintFolderTabs(g);
        paintMessageList(g);
        Command mark = null;
        // Only the inbox offers a mark command, and it offers the opposite of the selected
        // message's isEnabled state, which paintMessageList draws as read. Other folders, and the
        // compose row or no message, pass null, which removes any mark command shown.
        if(folderIndex==0){
        Header selected = this.getSelectedMessage();
        if(selected != null){
        if(selected.isEnabled()){
        	mark = markUnreadCommand;
        }else{
        	mark = markReadCommand;
        }
        }
        }//add mark Read commands
        markCommandShown = showCommand(markCommandShown, mark);
    }
         
      
    
    /**
     * The active tab is filled with activeTabColor and the others with the message background
     * color.
     */
    private void paintFolderTabs(Graphics g) {
        g.setColor(folderListBgColor);
        g.fillRect(0, y, width, tabHeight);
        
        // Tabs
        int x = 0;
        for (int i = 0; i < folderNames.length; i++) {
            // margin on left
            x += 2;
            
            // background
            if (i == folderIndex) {
                g.setColor(activeTabColor);
            } else {
                g.setColor(BoxItem.messageBgColor);
            }
            // This count for folder i is both drawn as a number and used for the inbox to choose
            // the new-mail icon.
            int numNewDocs = folderCounter.getCount(i);
            
            g.fillRoundRect(x, y + 3, columnWidth, tabHeight, 3, 3);
            
            // icon
            if (numNewDocs > 0 && i == 0 && folderCounter.hasUnread()) {
                // The new-mail icon needs a positive inbox count and hasUnread to be true.
                g.drawImage(newMailIcons[0], x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(folderIcons[i], x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
            }
            
            // count
            if (i == folderIndex) {
                g.setColor(LabeledTextItem.textColor);
            } else {
                g.setColor(LabeledTextItem.focusColor);
            }
            // No count is drawn for drafts or for a folder whose list exists but is empty. A
            // folder with no list at all still shows its count.
            if (numNewDocs > 0 && i != 1 && (store.getFolderList(i)==null || store.getFolderList(i).size()!=0)) {
                g.setFont(boldFont);
                g.drawString(Integer.toString(numNewDocs), x + columnWidth - 3, y + 3, Graphics.TOP | Graphics.RIGHT);
            }
            
            // x advances by the 2-pixel gap plus columnWidth for each tab.
            x += columnWidth;
        }
        
        // background after tabs
        g.setColor(activeTabColor);
        // This strip overlaps the bottom 3 pixels of every tab and joins them to a bar in the
        // active tab color. Anything below y + tabHeight is painted over by the message list.
        g.fillRect(0, y + tabHeight - 3, width, tabHeight);
        
        y += tabHeight;
    }

    /**
     * Every row takes rowHeight + 1 pixels, two text lines plus a separator pixel, which is the
     * same step rowsPerPage divides by. Rows are drawn from topIndex down until the screen or the
     * list ends.
     */
    private void paintMessageList(Graphics g) {
        HeaderList list = store.getFolderList(folderIndex);
        int fontHeight = normalFont.getHeight();
        int itemHeight = fontHeight + 2;
        int itemMargin = 2;
        int itemWidth = width - itemMargin*2 - /*left padding*/2;
        int rowHeight = itemHeight * 2;
        int iconWidth = mailIcon.getWidth();
    	// Row text starts right of the icon column, at 6 pixels of margins plus the icon width.
    	int textmargin = 2 + 4 + iconWidth;

        // Clip to the area below the folder tabs
        g.clipRect(0, y, width, height - y);
               
        // Background for scrollbar
        g.setColor(bgColor);
        g.fillRect(width - 4, y, 4, height - y);
        
        // Line on the left of the scrollbar
        g.setColor(lineColor);
        g.drawLine(width - 2, y, width - 2, height);
        
        // Scrollbar
        if (list.size() + composeOffset > 0) {
            // The bar height and top are proportional to the selection among all rows. For
            // example, 200 pixels and 10 rows give a 20-pixel bar at 60 for selection 3. With more
            // rows than pixels the height rounds to 0 and is drawn as 1 pixel.
            int barHeight = (height - y ) / (list.size() + composeOffset);
            int barTop = (height - y ) * selectedIndex / (list.size() + composeOffset);
            g.fillRect(width - 4 + 1, y + barTop, 4, (barHeight == 0) ? 1 : barHeight);
        }
        
        // Skips the messages above topIndex, where the compose row takes one index in drafts. So
        // topIndex 3 in drafts skips two messages, and topIndex -1 or 0 skips none.
        list.reset();
        for (int i = 0 ; i < topIndex - composeOffset ; i++) {
            list.next();
        }
        // The row at topIndex starts 2 * fontHeight above the list area. Since rowHeight + 1 is 2
        // * fontHeight + 5, only its last 5 pixels show inside the clip, and the next row is the
        // first fully visible one.
        y -= fontHeight * 2;
        int row = topIndex;
        while (y < height) {

            if (row == -1) {
                // The first item is scrolled away, let's draw a blank space
                g.setColor(bgColor);
                g.fillRect(0, y, width - 4, rowHeight + 1);
                y += rowHeight + 1;

            } else if (!(composeOffset != 0 && row < composeOffset) && !list.hasNext()) {
                // Stops when the list has no more messages, unless the current row is the compose
                // row, which needs no message.
                break;
                
            } else {
                // Clear whole line
                g.setColor(bgColor);
                g.fillRect(0, y, width - 4, rowHeight + 1); // rowHeight + line
                
                // Draw selection box
                if (row == selectedIndex) {
                    g.setColor(BoxItem.currentBgColor);
                    g.fillRoundRect(itemMargin, y, itemWidth, rowHeight, 8, 8);
                    g.setColor(BoxItem.borderColor);
                    g.drawRoundRect(itemMargin, y, itemWidth, rowHeight, 8, 8);
                }
                
                if (composeOffset != 0 && row < composeOffset) {
                    // "compose new email"
                    g.setColor(textColor);
                    g.setFont(normalFont);                        
                    g.drawString(LocalizedStrings.getString("composeNewEmail"), 4, y + itemMargin + fontHeight / 2, Graphics.TOP | Graphics.LEFT);
                    // The compose row advances rowHeight here and 1 more further down, the same
                    // step as a message row.
                    y += rowHeight;
                                    
                    
                } else {
                    // regular message
                    Header doc = list.next();
                    if (doc != null) {
                	Image icon = mailIcon;
                	Font font;

                    KeyValueSource[] addresses;
                    // Inbox rows show the senders, using the plain font and the read icon for read
                    // messages (isEnabled) and bold for unread ones. Other folders show the
                    // recipients in the plain font.
                    if (folders[folderIndex] == store.getInboxFolder()) {
                        addresses = doc.getFrom();
                        if (doc.isEnabled()) {
                            font = normalFont;
                            icon = readMailIcon;
                        } else {
                            font = boldFont;
                        }
                    } else {
                        addresses = doc.getTo();
                        font = normalFont;
                    }
                
                    // Top: From and time
                    g.setFont(font);
                    if (row == selectedIndex) {
                        g.setColor(selectedTextColor);
                    } else {
                        g.setColor(textColor);
                    }                
                    
                    // From
                    String text = joinNames(addresses);                
                    // The sender line is cut short to leave room for the date column and the icon
                    // column.
                    text = LabeledTextItem.cutText(text, itemWidth - (timeWidth + 4 + textmargin), font);
                    
                    g.drawString(text,  textmargin + itemMargin + 2, y + itemMargin, Graphics.TOP | Graphics.LEFT);

                    // time
                    if (folders[folderIndex] == store.getSentFolder() && !doc.isSent()) {
                        // An unsent message in the sent folder shows the sending icon in a fixed
                        // 20-pixel slot instead of its date.
                        g.drawImage(sendingIcon, width - 20 - 4 - 2, y + itemMargin, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(boxItemTextColor);
                        g.drawString(UiHelper.formatDate(doc.getModifiedDate()), width - timeWidth - 4 - 2, y + itemMargin, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    // Icon
                    g.drawImage(icon, 4 + 1, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                    // The paperclip overlay is shown when hasAttachments() is true.
                    if (doc.hasAttachments()) {
                        // paperclip overlay
                        g.drawImage(attachmentIcon, 4 + 1 + attachmentOffset, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                    }

                    y += itemHeight;

                    // Bottom: Subject line
                    g.setColor(subjectColor);
                    // Line breaks in the title become spaces so the subject stays on one line. It
                    // can use more width than the sender line because no date shares this line.
                    text = LabeledTextItem.cutText(doc.getTitle().replace('\r', ' ').replace('\n', ' '), itemWidth - (4 + textmargin), font);
                    g.drawString(text, textmargin + itemMargin + 2, y + itemMargin, Graphics.TOP | Graphics.LEFT);
                    y += itemHeight;

                    // Separator
                    g.setColor(BoxItem.borderColor);
                    // The separator is drawn at the bottom of the row's two text lines.
                    g.drawLine(itemMargin, y, itemWidth, y);
                    }
                }
                // This y++ follows both compose and message rows and gives the separator pixel
                // counted in the row step.
                y++; // space between elements
            }
            row++;
        }

        // Erase what is after this
        g.setColor(bgColor);
        // Clears everything from the last drawn row to the bottom, which is needed when the list
        // is shorter than the screen.
        g.fillRect(0, y, width - 4, height - y);

    }
    
    /**
     * Queues two back commands. From another folder, the first returns to the inbox and the second
     * scrolls the inbox to its first row if it is not already there. In the inbox with a later row
     * selected, the first scrolls to the top and the second does nothing.
     */
    public void goBack() {
        commandAction(backCommand, null);

        commandAction(backCommand, null);
    }
    
    /**
     * MIDP calls commands one at a time with paint, which walks the same folder list; a command
     * called from another thread is run on the thread that paints.
     */
    public void commandAction(final Command c, final Displayable s) {
        client.getDisplay().callSerially(new Runnable() {
            public void run() {
                runCommand(c, s);
            }
        });
    }

    /**
     * Every command counts as user activity. Each branch either switches the display to another
     * screen or changes the selection and repaints.
     */
    private void runCommand(Command c, Displayable s) {
        Display display = client.getDisplay();
        recordActivity();
        if (c == openCommand) {
            openReadMessage();
        } else if (c == replyCommand) {
            replyToSelectedMessage();
        } else if (c == composeCommand) {
            openCompose();
        } else if (c == settingsCommand) {
            try {
                display.setCurrent(new SettingsForm(store, display, this, false));
            } catch (Exception e) {
                log.error(e);
            }
        } else if (c == deleteCommand || c == deleteDraftCommand || c == yesCommand) {
        	// Confirmation is asked only for deleteCommand with the setting on. Draft deletes and
        	// the yes answer go straight to the delete.
        	boolean showConfirm = (c == deleteCommand &&  store.getSettings().isDeleteConfirmation());
        	if (showConfirm == true) {
        		// The message is captured before the prompt appears, because the list may change
        		// while the prompt is shown.
        		pendingDelete = getSelectedMessage();
                if (pendingDelete != null) {
	                Displayable prompt = new ScrollableTextCanvas(LocalizedStrings.getString("deleteConfirmation"), -1);
	                prompt.addCommand(yesCommand);
	                prompt.addCommand(noCommand);
	                prompt.setCommandListener(this);
	                display.setCurrent(prompt);
	            }
                return;
            } else {
            	// Coming back from the prompt, or from the delete key where s is null, the canvas
            	// is shown again before the delete.
            	if (s != this) {
            		display.setCurrent(this);
            	}
                if (c == yesCommand) {
                    // After yes, the captured message is deleted only if it is still among the
                    // rows up to the selection. containsMessage also leaves the list positioned on
                    // it.
                    if (!containsMessage(pendingDelete)) {
                        return;
                    }
                } else {
                    // Without a prompt the selected message is taken, and getSelectedMessage
                    // leaves the list positioned on it.
                    pendingDelete = getSelectedMessage();
                }
                if (pendingDelete == null) {
                	return;
                }
                try {
                	reportNextChange = false;
                    // deleteCurrent is called with the list just walked to pendingDelete by
                    // containsMessage or getSelectedMessage. The selection then moves up a row, or
                    // stays at row 0 because selectMessage(-1) is rejected.
                    store.getFolderList(folderIndex).deleteCurrent();
                    selectMessage(selectedIndex - 1);
                    repaint();
                } catch (AppException e) {
                  log.error(e);
                }
            }
        } else if (c == backCommand) {
            // In the inbox with a later row selected, back scrolls to the top. From any other
            // folder it steps left one folder at a time to the inbox, so changeFolder saves each
            // folder's scroll position on the way.
            if(selectedIndex>0 && folderIndex ==0){
                topIndex = -1;
                selectMessage(0);
                repaint();
            }else{
            	if (folderIndex > 0) {
            		while (folderIndex > 0) {
            			try {
            				changeFolder(folderIndex - 1);
            			} catch (AppException e) {
            				log.error(e);
            			}
            		}
            		repaint();
            	}
            }
        } else if (c == contactsCommand) {
            try {
                display.setCurrent(new ContactPickerForm(store, display, this, client));
            } catch(AppException e) {
                log.error(e);
            }
        } else if (c == exitCommand) {
            client.exit();
        } else if(c == phoneCommand) {
        	// storeObserver stops observing the store while the phone is in use. showNotify adds
        	// it back when refreshPending is set.
        	store.removeObserver(storeObserver);
            client.switchToPhone();
        } else if (c == aboutCommand) {
            display.setCurrent(new AboutScreen(this));
        } else if (c == noCommand || c == cancelCommand) {
            display.setCurrent(this);
        } else if (c == statusCommand) {
            String text = UiHelper.describeConnection(ConnectionState.getInstance());
            Displayable status = new ScrollableTextCanvas(text, 0);
            status.addCommand(okCommand);
            status.setCommandListener(this);
            display.setCurrent(status);
            log.info(text);
        } else if (c == okCommand) {
            display.setCurrent(this);
        } else if (c == helpCommand) {
            String url = LocalizedStrings.getHelpUrl(); 
            log.info("Requesting help from " + url);
            try {
                // MIDP's platformRequest returns true when the MIDlet must exit before the request
                // can be served, so the client exits in that case.
                if (client.platformRequest(url)) {
                    client.exit();
                }
            } catch (ConnectionNotFoundException e) {
                log.error("Failed to launch help URL " + url);
            } catch (SecurityException e) {
                // ignored
            }
        } else if (c == pauseCommand) {
        	log.info("PAUSE_CMD");
        	client.setPausedByUser(true);
        	client.pause();
        } else if (c == resumeCommand) {
        	log.info("RESUME_CMD");
        	client.resume();
        } else if (c== markReadCommand) {
        	log.finest("Marking selected message as read");
        	try{
        		// paint offers the mark commands only while the inbox has a selected message.
        		int id = this.getSelectedMessage().getId();
        		store.setRead(id, true, folderIndex);
        	}catch(AppException e)
        	{
        		log.warn("Marking message as read failed");
        	}
        } else if (c== markUnreadCommand) {
        	log.finest("Marking selected message as unread");
        	try{
        		int id = this.getSelectedMessage().getId();
        		store.setRead(id, false, folderIndex);
        	}catch(AppException e)
        	{
        		log.warn("Marking message as unread failed");
        	}
        }
    }
    

	/**
	 * After a store change the old selection may be past the end of the list. It then moves to row
	 * 0 of an empty list or to the last row. For example, with 5 messages and row 4 selected,
	 * deleting two moves the selection to row 2.
	 */
	public void scheduleNotify() {
		log.fine("Persistent store changed");
		long startTime = System.currentTimeMillis();
		if (!this.selectMessage(selectedIndex)) {
			if (store.getFolderList(folderIndex).size() == 0) {
				selectMessage(0);
			} else {
				selectMessage(store.getFolderList(folderIndex).size() + composeOffset - 1);
			}
		}
		// The INFO sound plays when consumeFresh returns false and message notification is on in
		// the settings.
		if (!folderCounter.consumeFresh() && 
								store.getSettings().isMessageNotification()) {
						AlertType.INFO.playSound(client.getDisplay());
				}
		long endTime = System.currentTimeMillis();
		log.fine("Refresh took:" + (endTime - startTime) + "ms");
		this.repaint();

	}
    
    /**
     * Gets the current StoredMessage.
     * 
     * @return A StoredMessage or null if it cannot be constructed
     * @throws AppException If loading failed
     */
    public StoredMessage getCurrentMessage() throws AppException {
    	return getMessageAt(0);
    }

    /**
     * Retrieves the StoredMessage for the previous message.
     * 
     * @return A StoredMessage or null if it cannot be constructed
     * @throws AppException If loading failed
     */
    public StoredMessage getPreviousMessage() throws AppException {
    	return getMessageAt(-1);
    }

    /**
     * Retrieves the StoredMessage for the next message.
     * 
     * @return A StoredMessage or null if it cannot be constructed
     * @throws AppException If loading failed
     */
    public StoredMessage getNextMessage() throws AppException {
    	return getMessageAt(+1);
    }

    /**
     * Moves the selection by the given number of positions and loads the
     * message there, marking it read.
     * 
     * @param delta_idx number of positions away from the current selection
     * @return A StoredMessage, or null
     * @throws AppException If loading failed
     */
	private StoredMessage getMessageAt(final int delta_idx) throws AppException {
		// A caller steps with delta -1 or +1. A step off either end, or onto the compose row,
		// returns null. A move that succeeds stays in place even if loading then fails.
		if (selectMessage(selectedIndex + delta_idx)) {
			final Header res = getSelectedMessage();
			if (res != null) {
				// The folder comes from the header's getFolderType rather than from folderIndex.
				StoredMessage session = store.loadMessage(res.getId(),res.getFolderType());
				// Only a message that loaded and is not yet read (isEnabled false) is marked read.
				if ((session != null) && (!res.isEnabled())) {
					log.fine("Marking message " + res.getId() + " read.");
					store.setRead(res.getId(), true, res.getFolderType());
				}
				return session;
			} else {
				return null;
			}
		}
		return null;
	}
    
    /**
     * Joins the address keys, the names, with spaces. An empty array gives "?".
     */
    private static String joinNames(KeyValueSource[] addresses) {
        // For example, keys "first" and "second" give "first second".
        if (addresses.length == 0) {
            return "?";
        }
        StringBuffer list = new StringBuffer();
        for (int i = 0 ; i < addresses.length ; i++) {
            if (i > 0) {
                list.append(' ');
            }
            list.append(addresses[i].getKey());
        }
        return list.toString();
    }
	
	/**
	 * Called on every key press and every command. The timestamp is static and shared by all
	 * instances, and folderCounter's restored flag is cleared each time.
	 */
	private synchronized void recordActivity(){
		lastKeyTime = System.currentTimeMillis();
		folderCounter.setRestored(false);
	}
	
	public void showNotify(){
		// Runs the same refresh as a store change, then re-registers storeObserver, which
		// runCommand removes before switching to the phone.
		if (refreshPending) {
			log.info("Starting store refresh");
			scheduleNotify();
			store.addObserver(storeObserver);
			refreshPending = false;
		}
		super.showNotify();
	}
	
}
