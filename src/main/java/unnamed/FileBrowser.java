/*
 * Lets the user walk the device file system and tick files, collecting their file URLs for the
 * caller to read with getSelectedFiles. Each listing is built on a new background thread by
 * showDirectory, which lists the registry roots at "/" or opens a file connection otherwise,
 * orders the entries, and shows an implicit List whose commands come back to this object. Picking
 * a directory or ".." goes through changeDirectory, which updates currentPath and relists; picking
 * a file toggles its URL in selectedFiles and swaps its check image. Cancel and done are passed on
 * to the caller's listener. The check and folder images are static and are loaded while
 * checkedImage is still null.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

/**
 * A simple file browser built on the JSR 75 file connection API.
 */
public class FileBrowser extends Canvas implements CommandListener {
	
	/**
	 * Path below the file root, with "/" meaning the list of roots; directory names end in '/', so
	 * a child name is joined by plain concatenation, as in "root1/" + "docs/".
	 */
	private String currentPath = "/";
	/**
	 * Set as the select command of every listing, so choosing an item fires it.
	 */
	private Command toggleCommand = new Command(LocalizedStrings.getString("toggleSelect"), Command.OK, 0); 
	private Command backCommand = new Command(LocalizedStrings.getString("back"), Command.CANCEL, 2);
	/**
	 * Public so the caller's listener can match the forwarded cancel and done commands against
	 * them.
	 */
	public static final Command cancelCommand = new Command(LocalizedStrings.getString("cancel"), Command.CANCEL, 3);
	public static final Command doneCommand = new Command(LocalizedStrings.getString("done"), Command.SCREEN, 4);
	private Display display;
	private Logger logger = Logger.getInstance();
	/**
	 * Shared by all instances; a failed load leaves a blank image rather than null, so the loading
	 * block does not run again.
	 */
	private static Image checkedImage = null;
	private static Image uncheckedImage = null;
	private static Image folderImage = null;
	/**
	 * Entries use the form built by toFileUrl, so files with the same name in different
	 * directories stay distinct.
	 */
	private Vector selectedFiles; // a vector of selected files as strings
	private CommandListener listener;
	
	public FileBrowser(Display display, CommandListener listener) {
		this.display = display;
		selectedFiles = new Vector();
		this.listener = listener;
		if (checkedImage == null) {
			try {
				Image temp = UiImages.loadImage("checkbox_onoff.png");
				logger.finest(" --- checkbox loaded");
				// The sheet holds both states side by side: the left half is unchecked and the
				// right half checked, so a 32x16 sheet yields two 16x16 images.
				uncheckedImage = Image.createImage(temp, 0, 0, temp.getWidth() / 2, temp.getHeight(), Sprite.TRANS_NONE);
				logger.finest(" --- left imaged");
				checkedImage = Image.createImage(temp, temp.getWidth() / 2, 0, temp.getWidth() / 2, temp.getHeight(), Sprite.TRANS_NONE);
				logger.finest(" --- right imaged");
			} catch (IOException e) {
				logger.errorWithTrace("unable to load image checkbox_onoff.png", e);
				// One blank square the height of the default font serves as both states, so the
				// list still lines up but checked and unchecked look alike.
				uncheckedImage = checkedImage = Image.createImage(Font.getDefaultFont().getHeight(), Font.getDefaultFont().getHeight());
			}
			try {
				Image temp = UiImages.loadImage("folder.png");
				logger.finest(" --- folder loaded");
				folderImage = Image.createImage(temp, 0, 0, temp.getWidth(), temp.getHeight(), Sprite.TRANS_NONE);
				logger.finest(" --- folder imaged");
			} catch (IOException e) {
				logger.error("unable to load folder.png");
				folderImage = Image.createImage(Font.getDefaultFont().getHeight(), Font.getDefaultFont().getHeight());
			}
		}
	}
	
	@Override
	public void paint(Graphics g) {
		// Each paint starts a new listing thread for currentPath, and the List it shows replaces
		// this canvas on the display.
		showDirectory(currentPath);
	}
	
	private String toFileUrl(String fileName) {
		StringBuffer b = new StringBuffer("file://localhost/");
		b.append(currentPath);
		b.append(fileName);
		return b.toString();
	}
	
	
	public void keyPressed(int keyCode) {
		// device-specific key code
		if (keyCode == -11) {
			// Paired with TaskScheduler.cancel when the same key is released.
			TaskScheduler.schedule();
		}
	}
	
	public void keyReleased(int keyCode) {
		if (keyCode == -11) {
			TaskScheduler.cancel();
		}
		if (keyCode == -11) {
			// Releasing that key also relists the current directory through backCommand.
			commandAction(backCommand, this);
		}
	}
	
	
	public void commandAction(Command c, Displayable d) {
		try {
			if (c == toggleCommand) {
				// The cast holds because toggleCommand is only set on the List built in
				// showDirectory.
				List l = (List) d;
				String curItem = l.getString(l.getSelectedIndex());
				// Names ending in '/' are directories and ".." is the parent link; both navigate
				// instead of toggling.
				boolean goDown = (curItem.charAt(curItem.length() - 1) == '/') || (curItem.equals(".."));
				if (goDown) {
					changeDirectory(curItem);
				} else {
					String fileName = toFileUrl(curItem);
					// removeElement returns true only when the URL was present, so alternate
					// selections of a file untick and tick it.
					if (selectedFiles.removeElement(fileName)) {
						l.set(l.getSelectedIndex(), curItem, uncheckedImage);
					} else {
						selectedFiles.addElement(fileName);	
						l.set(l.getSelectedIndex(), curItem, checkedImage);
					}
				}
			} else if (c == backCommand) {
				// Redisplays currentPath; it does not move up a level.
				showDirectory(currentPath);
			} else if (c == cancelCommand) {
				listener.commandAction(cancelCommand, d);
			} else if (c == doneCommand) {
				listener.commandAction(doneCommand, d);
			}
		} catch (IOException e) {
			// The error is logged and the current screen is left unchanged.
			logger.error(e);
		}

	}
	
	/**
	 * previousPath is what currentPath is restored to if reading the new path is denied; paint and
	 * backCommand pass currentPath itself, so a denial there leaves the path unchanged.
	 */
	private void showDirectory(final String previousPath) {
		
		//load the listing on a background thread
		Thread t = new Thread (new Runnable() {
						
			public void run() {
			
				try {
					FileConnection fc = null;
					String path = null;
					Enumeration e = null;
					List l = null;
					// At "/" there is nothing above, so the roots list gets no ".." entry.
					boolean useFileRoots = (FileBrowser.this.currentPath.equals("/"));
					if (useFileRoots) {
						path = FileBrowser.this.currentPath;
						// use the file system registry to get a list of file roots.
						e = FileSystemRegistry.listRoots();
						l = new List(path, List.IMPLICIT);
					} else {
						path = FileBrowser.this.currentPath;
						logger.finest("accessing file:///" + path);
						// Connector.open can throw SecurityException when reading is not allowed,
						// which the handler below catches.
						fc = (FileConnection) Connector.open("file:///" + path);
						// use the connection to get a list of files.
						e = fc.list();
						l = new List(path, List.IMPLICIT);
						l.append("..", null);
					}
					//order the list of files, such that directories first
					Vector sortedFiles = new Vector();
					// Number of directory names seen so far; file names are inserted only at or
					// after this index.
					int directoryCounter = 0;
					// Insertion sort by lowercase name: for entries "b/", "A/", "x.txt", "b/" is
					// added at 0, "A/" is inserted at 0 before it, and "x.txt" starts at index 2
					// and is appended, giving A/, b/, x.txt.
					while (e.hasMoreElements()) {
						String fileName = (String)e.nextElement();
						int idx = 0;
						if (fileName.charAt(fileName.length() - 1) == '/') {
							directoryCounter++;
							//sort per dir name
							while (idx < directoryCounter && idx < sortedFiles.size() && ((String)sortedFiles.elementAt(idx)).toLowerCase().compareTo(fileName.toLowerCase()) < 0 ) idx++;
						} else {
							//sort per filename
							idx = directoryCounter;
							while (idx < sortedFiles.size() && ((String)sortedFiles.elementAt(idx)).toLowerCase().compareTo(fileName.toLowerCase()) < 0 ) idx++;
						}
						// An index at or past the end means no scanned name sorts above this one,
						// so it is appended.
						if (idx >= sortedFiles.size()) {
							sortedFiles.addElement(fileName);
						} else {
							sortedFiles.insertElementAt(fileName, idx);
						}
					}
					//read the temp prefilled vector
					e = sortedFiles.elements();
					while (e.hasMoreElements()) {
						String fileName = (String) e.nextElement();
						// Directories get the folder icon; files get their check state from
						// selectedFiles, so ticks persist when the user leaves a directory and
						// comes back.
						if (fileName.charAt(fileName.length() - 1) == '/') {
							l.append(fileName, folderImage); // a directory
						} else {
							if (selectedFiles.contains(toFileUrl(fileName))) {
								l.append(fileName, checkedImage);
							} else {
								l.append(fileName, uncheckedImage);
							}
						}
					}
					// Selecting an item fires toggleCommand, and every command reaches this
					// object's commandAction, which forwards cancel and done.
					l.setSelectCommand(FileBrowser.this.toggleCommand);
					l.addCommand(cancelCommand);
					l.addCommand(doneCommand);
					l.setCommandListener(FileBrowser.this);
					// Closed only after its enumeration has been fully copied into sortedFiles.
					if (fc != null)
						fc.close();
					display.setCurrent(l);
				} catch (SecurityException e) {
					// When even the roots cannot be listed there is nothing to fall back to, so
					// the caller receives cancelCommand; the access-denied alert is still shown.
					if (FileBrowser.this.currentPath.equals("/")) {
						listener.commandAction(cancelCommand, FileBrowser.this);
					}
					showAccessDenied();
					// Puts currentPath back on the path that was showing before the denied one.
					FileBrowser.this.currentPath = previousPath;
				} catch (Throwable t) {
					// Any other error is only logged, and the display keeps whatever it was
					// showing.
					logger.errorWithTrace("FileBrowserDisplayable.showCurrent() caught a generic throwable: ", t);
				}
			} //run
		});
		t.start();
	}

	private void showAccessDenied() {
		ErrorAlert error = new ErrorAlert(LocalizedStrings.getString("notAllowedtoRead")); 
		// The alert returns to whatever the client's display is showing when it is dismissed.
		Displayable current = AomClient.getInstance().getDisplay().getCurrent();
		display.setCurrent(error, current);
	}
		
	/**
	 * Changes the current path to the selected directory, its parent for "..",
	 * or the selected root when at the top level.
	 * 
	 * @param dirName the name of the selected directory, or ".."
	 * @throws IOException  
	 */
	private void changeDirectory(String dirName) throws IOException {
		// Saved so showDirectory can restore it if the new path is denied.
		String previous = currentPath;
		// At the roots list the chosen entry is a root name, which becomes the whole path.
		if (currentPath.equals("/")) {
			currentPath = dirName;
		}
		else {
			if (dirName.equals("..")) {
				if (currentPath.equals("/")) {
					return;
				}
				// determine parent directory
				int index = currentPath.substring(0,currentPath.length() - 1).lastIndexOf('/');
				if (index != -1) {
					currentPath = currentPath.substring(0, index + 1);
				} else {
					currentPath = "/";
				}
			} else {
				// traverse into the directory
				currentPath = currentPath + dirName;
			}
		}
		//show the new directory, reverting to the previous path on a security exception
		showDirectory(previous);
	}
	
	/**
	 * Returns the same Vector this browser keeps updating, not a copy.
	 */
	public Vector getSelectedFiles() {
		return selectedFiles;
	}
	
}
