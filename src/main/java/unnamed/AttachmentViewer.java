/*
 * Shows one message part in a viewer chosen by its MIME type. Plain text opens in a TextViewer,
 * images are added to this form, and other types are played through an MMAPI Player. open builds
 * the form and starts a worker thread that calls openAttachment and then setAttachment; a false
 * result asks the previous MessageViewCanvas to confirm a download. The Player and the
 * StreamConnection kept by setAttachment stay in fields until a back, ok or close command stops
 * the player and closes the source. Stop and play toggle playback, and reply, delete and forward
 * commands are handed to the previous MessageViewCanvas.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public class AttachmentViewer extends Form implements CommandListener
{
	private final Display display;

	/**
	 * Screen restored on back or close, and the target of reply, delete and forward when it is a
	 * MessageViewCanvas.
	 */
	private final Displayable previous;
	private final Command okCommand;
	private final Command backCommand;
	private final Command stopCommand;
	private final Command playCommand;
	private final Command closeCommand;
	private final Command replyCommand;
	private final Command replyAllCommand;
	private final Command forwardCommand;
	private final Command deleteCommand;
	private Player player;
	/**
	 * Scroll offset handed to TextViewer for message bodies; only values above zero are applied.
	 */
	private int position = 0;
	/**
	 * Index of the "backgroundDownload" placeholder item, or -1 once it has been removed.
	 */
	private int backgroundItemIndex = -1;
	private StreamConnection source;

	private static final Logger log = Logger.getInstance();

	/**
	 * Guarded by this object's lock, both where it is set and where it is read.
	 */
	private boolean attaching = false;

	/**
	 * Create a viewer form with the given title and scroll position
	 */
	private AttachmentViewer(MIDlet midlet, Displayable back, String message, int position)
	{
		this(midlet, back, message);

		this.position = position;
	}

	/**
	 * Create a viewer form with the given title
	 */
	private AttachmentViewer(MIDlet midlet, Displayable back, String message)
	{
		super(message);

		this.display = Display.getDisplay(midlet);

		this.previous = back;

		// ok and back are CANCEL commands and close is a BACK command; all three end viewing in
		// commandAction. Only close is added to the form here; the others go onto the TextViewer
		// or are added once playback starts.
		okCommand = new Command(LocalizedStrings.getString("ok"), Command.CANCEL, 0);
		backCommand = new Command(LocalizedStrings.getString("back"), Command.CANCEL, 1);
		closeCommand = new Command(LocalizedStrings.getString("back"), Command.BACK, 1);
		stopCommand = new Command(LocalizedStrings.getString("stop"), Command.ITEM, 0);
		playCommand = new Command(LocalizedStrings.getString("play"), Command.ITEM, 0);
		replyCommand = new Command(LocalizedStrings.getString("reply"), Command.ITEM, 1);
		replyAllCommand = new Command(LocalizedStrings.getString("replyToAll"), Command.ITEM, 1);
		forwardCommand = new Command(LocalizedStrings.getString("forward"), Command.ITEM, 1);
		deleteCommand = new Command(LocalizedStrings.getString("delete"), Command.ITEM, 1);

 		addCommand(closeCommand);
		// The placeholder text stays until setAttachment removes it.
		backgroundItemIndex = append(LocalizedStrings.getString("backgroundDownload"));
		setCommandListener(this);
	}


	/**
	 * Gives the description, or "" when there is none, so the form title is never null.
	 */
	public static String nameOf(MessagePart attachment)
	{
		if(attachment.getDescription() == null) return "";
		return attachment.getDescription();
	}

	public synchronized boolean isAttaching()
	{
		return this.attaching;
	}

	private void setPosition(int pos)
	{
		position = pos;
	}

	/**
	 * Set the attachment and display it in a suitable viewer
	 */
	private boolean setAttachment(MessagePart attachment)
	{

		// Set under the lock so isAttaching sees the change from other threads.
		synchronized(this)
		{
			attaching = true;
		}

		log.finest("Setting attachment: "+attachment);

		// Get the content source
		source = attachment.getModel();
		
		// Attachment content has to be reloaded
		if(source == null)
		{
			log.warn("Stream is null, attachment has to be reloaded!");
			return false;
		}

		String type = attachment.getMimeType();
		Player p = null;

		// The placeholder is removed before any image or video item is appended, so only the
		// content is left on the form.
		if(backgroundItemIndex != -1)
		{
			delete(backgroundItemIndex);
			backgroundItemIndex = -1;
		}

		// Open the input stream
		InputStream is = source.openInputStream();
		// With no stream the source is closed, and false asks for the content to be
		// loaded again.
		if(is == null)
		{
			source.close();
			return false;
		}

		// A source that reports closed gets an alert over whatever screen is current. Returning
		// true keeps openInThread from offering a download.
		if(!source.isOpen())
		{
			//Show warning message
			Alert erroralert = new ErrorAlert(LocalizedStrings.getString("notAllowedtoRead"));
			Displayable displayable = AomClient.getInstance().getDisplay().getCurrent();
			display.setCurrent(erroralert, displayable);
			source.close();
			return true;
		}

		// The prefix test ignores case, so a type such as "text/plain; charset=utf-8" also
		// matches.
		if(type != null && type.toLowerCase().startsWith("text/plain"))
		{
			TextViewer viewer = new TextViewer(attachment.getDescription());
			viewer.addCommand(backCommand);

			// Reply, reply-all, forward and delete are offered only for the message body, not for
			// other attachments.
			if(attachment instanceof MessageBody)
			{
				viewer.addCommand(replyCommand);
				viewer.addCommand(replyAllCommand);
				viewer.addCommand(forwardCommand);
				viewer.addCommand(deleteCommand);
				if(position > 0) viewer.setPendingScroll(position);
			}

			viewer.setCommandListener(this, deleteCommand, backCommand);

			viewer.setCommandListener(this);
			viewer.setSource(source);
			display.setCurrent(viewer);
			viewer.repaint();
		}
		else
		{
			try
			{
				if(type != null && type.toLowerCase().startsWith("image/"))
				{
					append(new ImageItem("", Image.createImage(is), ImageItem.LAYOUT_DEFAULT, attachment.getDescription()));
					display.setCurrent(this);
				}
				else
				{
					log.finer("Trying to open attachment in suitable player.");
					// A null type is passed through to Manager.createPlayer as it is.
					p = Manager.createPlayer(is, type);
					// MicroEmulator gives no player, not a MediaException, for a type it cannot play.
					if(p == null)
						throw new MediaException(type);
					// Prefetching happens before the form is shown so that a video control exists
					// to be added as an item.
					p.prefetch();
					log.info("Prefetching...");

					if(type != null && type.toLowerCase().startsWith("video"))
					{
						log.info("Got video");
						VideoControl vc;
						if((vc = (VideoControl)p.getControl("VideoControl"))!=null)
						{
							append((Item)vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
						}
					}
					display.setCurrent(this);
					p.start();
					// Stop is added only after start succeeds; commandAction then swaps stop and
					// play.
					addCommand(stopCommand);
				}
			}
			catch(IOException e)
			{
				log.error("Error opening file of type '"+type+"'. "+e);
				showNoPlayerAlert();
			}
			catch(MediaException e)
			{
				log.error("Failed to load player for mimetype '"+type+"'. "+e);
				// The player is closed and cleared so it is not stored in the field below.
				if(p != null) p.close();
				p = null;
				showNoPlayerAlert();
			}
		}
		// Stored even when null, so the command handler skips stop and close when there is nothing
		// to play.
		player = p;
		setCommandListener(this);
		return true;
	}

	private void showNoPlayerAlert()
	{
		Alert noplayeralert = new Alert(LocalizedStrings.getString("noSuitablePlayerTitle"),
			LocalizedStrings.getString("noSuitablePlayer"), null, AlertType.INFO);

		noplayeralert.addCommand(new Command(LocalizedStrings.getString("back"), Command.BACK, 1));
		// The alert returns to the previous screen, not to this form.
		display.setCurrent(noplayeralert, previous);
	}

	/**
	 * Handles the viewer's commands
	 */
	public void commandAction(Command c, Displayable d)
	{
		// User has finished viewing this attachment
		if (c==backCommand||c==okCommand||c == closeCommand
				)
		{
			// close runs in finally, so the player is released even when stop throws.
			if(player!=null){
				try {player.stop();} catch(MediaException me){log.error(me);} finally {player.close();}
			}

			if(source!=null)
			{
				// The source is closed on its own thread, so the handler switches screens without
				// waiting for the close.
				new Thread()
				{
					public void run()
					{
						source.close();
					}
				}.start();
			}

			// The return screen is cleared on the message canvas before the display goes back to
			// it.
			if(previous instanceof MessageViewCanvas)
				((MessageViewCanvas)previous).setReturnScreen(null);

			display.setCurrent(previous);
			System.gc();
		}
		else if(c==stopCommand)
		{
			if(player!=null){
				try {player.stop();} catch(MediaException me){log.error(me);}
			}
			removeCommand(stopCommand);
			addCommand(playCommand);
		}
		else if(c==playCommand)
		{
			if(player!=null){
				try {player.start();} catch(MediaException me){log.error(me);}
			}
			removeCommand(playCommand);
			addCommand(stopCommand);
		}
		else if(previous instanceof MessageViewCanvas)
		{
			// d is the screen that issued the command (the TextViewer), and it is passed on so the
			// canvas can act from it.
			if(c == deleteCommand)
			{
				((MessageViewCanvas)previous).deleteFrom(d);
			}
			else if(c == replyCommand)
			{
				((MessageViewCanvas)previous).replyFrom(d);
			}
			else if(c == replyAllCommand)
			{
				((MessageViewCanvas)previous).replyAllFrom(d);
			}
			else if(c == forwardCommand)
			{
				((MessageViewCanvas)previous).forwardFrom(d);
			}
		}
	}


	public static void show(MIDlet midlet, Displayable previous, int startFrom, String message)
	{
			show(midlet, previous, startFrom, message, 0);
	}

	public static void show(MIDlet midlet, Displayable previous, int startFrom, String message, int position)
	{
		// Only the form with its placeholder text is shown here; no attachment content is loaded.
		AttachmentViewer viewer = new AttachmentViewer(midlet, previous, message, position);
		Display.getDisplay(midlet).setCurrent(viewer);
	}

	public static void open(MIDlet midlet, Displayable previous, MessagePart attachment, int startFrom)
	{
		Display displ = Display.getDisplay(midlet);
		// startFrom becomes the stored scroll position, and the form title comes from nameOf.
		AttachmentViewer viewer = new AttachmentViewer(midlet, previous, AttachmentViewer.nameOf(attachment), startFrom);
		openInThread(attachment, viewer, displ, startFrom);
	}

	/**
	 * Loads on a worker thread. A false result makes the message screen ask for a download; the
	 * flag is true when the attachment is not the message body.
	 */
	public static void openInThread(final MessagePart attachment, final AttachmentViewer viewer,
	                                final Display displ, final int startFrom)
	{
		new Thread()
		{
			public void run()
			{
				AttachmentViewer.getLog().fine("Trying to view attachment "+attachment+" from position "+startFrom);
				if(!AttachmentViewer.open(attachment, viewer, AttachmentViewer.getPrevious(viewer), displ, startFrom))
				{
					// A false result leads to a download prompt only when the previous screen is a
					// MessageViewCanvas; otherwise nothing happens.
					if(AttachmentViewer.getPrevious(viewer)  instanceof MessageViewCanvas)
					{
						((MessageViewCanvas)AttachmentViewer.getPrevious(viewer)).confirmDownload(!(attachment instanceof MessageBody));
					}
				}
			}
		}.start();
	}

	/**
	 * The position is stored before setAttachment reads it for the TextViewer. Every caught error
	 * leads to true, so failures show an alert or a log entry rather than a download prompt.
	 */
	private static boolean openAttachment(MessagePart attachment, AttachmentViewer viewer, Displayable previous, Display display, int position)
	{
		try
		{
			viewer.setPosition(position);
			return viewer.setAttachment(attachment);
		}
		catch (OutOfMemoryError e)
		{
			// Show error screen, so that user can return to message.
			log.info("Not enough memory to open the attachment: "+Runtime.getRuntime().freeMemory());
			Alert erroralert = new Alert(LocalizedStrings.getString("viewerError"), LocalizedStrings.getString("viewerErrorDesc"), null, AlertType.INFO);
			erroralert.addCommand(new Command(LocalizedStrings.getString("back"), Command.BACK, 1));
			display.setCurrent(erroralert, previous);
		}
		catch(SecurityException e)
		{
            Alert erroralert = new ErrorAlert(LocalizedStrings.getString("notAllowedtoRead"));
            display.setCurrent(erroralert, previous);
		}
		catch(Throwable t)
		{
			// Errors other than out-of-memory and security ones are only logged, and no screen
			// change happens.
			log.errorWithTrace("In viewer", t);
		}
		return true;
	}

	/**
	 * Gives the source kept by the last setAttachment, or null before one has been kept.
	 */
	public static StreamConnection getStream(AttachmentViewer viewer)
	{
		return viewer.source;
	}

	public static Logger getLog(){
		return log;
	}

	public static Displayable getPrevious(AttachmentViewer viewer){
		return viewer.previous;
	}

	public static boolean open(MessagePart attachment, AttachmentViewer viewer, Displayable previous, Display display,
	                           int startFrom)
	{
		return AttachmentViewer.openAttachment(attachment, viewer, previous, display, startFrom);
	}
}
