/*
 * A canvas screen that builds a provisioning code from the device IMEI and the session nonce,
 * shows it under a banner and a wrapped prompt, and offers settings, help, save-log and exit
 * commands. The code is a 25-byte packet, holding the IMEI with version bits, key bytes from
 * offset 7 and a checksum at 23, encoded with Base32. It is drawn on two lines in a monospace
 * font. paint decides whether the code is wider than the screen, switches horizontal scrolling,
 * and sets minX, maxX and fitsOnScreen, which keyPressed then uses to clamp scrolling.
 * tryProvision starts provisioning at most once, when the session info is ready.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the provisioning code and the commands available before provisioning.
 */
public class ProvisioningScreen extends ScrollableCanvas 
	implements Callback, CommandListener 
{
	private static final int boxItemTextColor = LocalizedStrings.getColor("BOXITEM_COLOR_TEXT_2");
	private final Command settingsCommand;
	private final Command helpCommand;
	private final Command saveLogCommand;
	private final Command exitCommand;	
	private final AppContext context;
	private final AomClient client;
	/**
	 * Set once tryProvision has started provisioning, so later notifications do nothing.
	 */
	private boolean provisioningStarted = false;
	
    public final String provisioningTitle;
    public final String provisioningCode;
    public final String prompt;	
	/**
	 * Vertical offset added to every drawn row; keyPressed keeps it between -70 and 0.
	 */
	private int scrollY = 0;
	/**
	 * Left edge of the code text, kept between minX and maxX by keyPressed; 2 is the unscrolled
	 * position.
	 */
	private int scrollX = 2;
	private int maxX = 2;
	private int minX = 2;
	private int codeWidth = 0;
	private boolean fitsOnScreen = false;
    private Logger log = Logger.getInstance();
    private int splitIndex;
    
	public ProvisioningScreen(final AomClient client, 
			final AppContext context)
	{
		super();
		provisioningTitle = LocalizedStrings.getString("provisioning");
		prompt = LocalizedStrings.getString("provisioningPrompt");
		provisioningCode = buildProvisioningCode(context);
		// Halfway point where the code is split across two lines; for a code of length 40 it is
		// 20.
		splitIndex = provisioningCode.length()/2;
		
        this.client = client;
		this.context = context;
		
		final Display display = Display.getDisplay(client);

		settingsCommand = new Command(LocalizedStrings.getString("settings"),
				Command.SCREEN, 0);
		helpCommand = new Command(LocalizedStrings.getString("help"),
				Command.HELP, 0);
		saveLogCommand = new Command(LocalizedStrings.getString("saveLog"),
				Command.SCREEN, 1);
		exitCommand = new Command(LocalizedStrings.getString("exit"), 
				Command.EXIT, 2);
		
		
		addCommand(settingsCommand);
		addCommand(helpCommand);
		addCommand(saveLogCommand);
		addCommand(exitCommand);

		setCommandListener(this);

		// Registers this screen with a notifier built on the display; its calls arrive through
		// scheduleNotify.
		context.setNotifier(new PersistenceNotifier(display, this));
		setScrollEnabled(ScrollableCanvas.NO_SCROLL);
			
	}
	
	/**
	 * Returns null only when no IMEI is available.
	 */
	private static String buildProvisioningCode(AppContext context) {
        ActivationInfo sessionInfo = context.getSessionInfo();
        final int provisioningVersion = 2;
	    byte[] key = sessionInfo.getNonce();
	    Long imei = ImeiReader.getImei();
	    
		if (imei == null)
		{
			return null;
		}
		else
		{        
			// packet is:
			//      7      imei, the version in the top two bits of the last byte
			//      from offset 7  provisioning key
			//      2      checksum at offset 23
            final byte[] packet = new byte [25];
            // Bytes 0 to 6 hold the IMEI; with version 2 the OR sets the top bit of byte 6, since
            // 2 << 6 = 128.
            writeImei(packet, imei.longValue(), provisioningVersion);
            copyBytes(packet, 7, key);
			// The checksum covers bytes 0 to 22 and is XORed with the version spread across 16
			// bits; for version 2, expandNibble gives 0xAAAA.
			final int crc = 
				Checksum.compute(packet, 23) ^ expandNibble(provisioningVersion);
            // Only the low 16 bits of crc land in the packet, with the low byte at 23 and the high
            // byte at 24.
            writeShort(packet, 23, crc);		
			String code = Base32.encode(packet);
			Logger.getInstance().info("Provisioning code: " + code);
			return code;
		}
	}
	
	
	/**
	 * Runs only when the session is ready and provisioning has not started yet. The SMS check runs
	 * first, and only when the localised flag is the string 1. Then this screen becomes the
	 * context's listener and the client is told.
	 */
	public void tryProvision()
	{
		if (!provisioningStarted && context.getSessionInfo().isReady())
		{
			provisioningStarted = true;
			if (LocalizedStrings.getString("use_sms_verification").equals("1"))
				SmsVerifier.verify(AomClient.getInstance(), context);
			
			context.setListener(this);
			client.onProvisioningStarted();
		}
	}

	/**
	 * The notifier's call on the display thread: the stored state changed, so provisioning may be
	 * able to start.
	 */
	public void scheduleNotify()
	{
		tryProvision();
	}

	public void commandAction(Command command, Displayable disp)
	{
		final Display display = Display.getDisplay(client);
			
		if (command == settingsCommand)
			display.setCurrent(new SettingsForm(context, display, this));
		
		else if (command == helpCommand)
		{
			String url = LocalizedStrings.getHelpUrl();
			try {
				// platformRequest returns true when the platform needs the MIDlet to exit before
				// it can open the URL, so the client shuts down in that case; a refused request is
				// only logged or ignored.
				if (client.platformRequest(url))
			    {
			    	client.shutdown();
			    }
			} catch (ConnectionNotFoundException e) { 
				Logger.getInstance().error("Failed to launch help URL " + url);
			} catch (SecurityException e) {
				// ignored
			}
		}
		
		else if (command == saveLogCommand)
		{
			UiHelper.saveLog(display, this);
		}
		
		else if (command == exitCommand)
			client.exit();
	
	}
	
	/**
	 * Writes the low 7 bytes of imei in little-endian order, then ORs the version into bits 6 and 7
	 * of byte 6, so the IMEI itself must fit in 54 bits.
	 */
	private static void writeImei(byte[] dest, long imei, int version) {
		// A 15-digit IMEI is below 2^50, so bits 54 and 55, the top of byte 6, are zero before the
		// version is ORed in; each pass shifts right by 8 to expose the next byte.
		for (int i = 0; i < 7; i++)
		{
			dest[i] = (byte) (imei & 0xFF);
			imei = imei >> 8;
		}

		dest[6] |= (version << 6); // version in the top two bits
	}
	
	private static void copyBytes(byte[] dest, final int destOff, final byte[] src)
	{
	    System.arraycopy(src, 0, dest, destOff, src.length);
	}

	/**
	 * Copies a 2-bit value into every 2-bit slot of 16 bits: x = 2 gives 10 (binary 1010), then
	 * 170, then 43690 (0xAAAA).
	 */
	private static int expandNibble(final int x)
	{
	    int y = (x << 2) | x;
	    y |= y << 4;
	    return y | (y << 8);
	}

	/**
	 * Little-endian: v = 0x1234 writes 0x34 then 0x12; bits above 16 are dropped by the byte
	 * casts.
	 */
	private static void writeShort(byte[] dest, final int off, final int v)
	{
	    dest[off] = (byte) (v & 0xff);
	    dest[off+1] = (byte) (v >> 8);
	}

	public void paint(final Graphics g)
	{
        final Font oldFont = g.getFont();

        final Font codeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The width of the wider of the two lines decides whether horizontal scrolling is needed.
        final int codeFontWidth1 = codeFont.substringWidth(provisioningCode, 0, splitIndex);
        final int codeFontWidth2 = codeFont.substringWidth(provisioningCode, splitIndex+1, splitIndex);
        if (codeFontWidth1 > codeFontWidth2) {
            codeWidth = codeFontWidth1;
        } else {
            codeWidth = codeFontWidth2;
        }

		// Either call also switches the vertical bar off. Turning horizontal scroll on makes
		// getHeight 8 pixels smaller for the rest of this paint.
		if(codeWidth > getWidth()-2)
		{
			setScrollEnabled(HORIZONTAL_SCROLL_ONLY);
		}
		else
		{
		  setScrollEnabled(NO_SCROLL);
		}
		
		
		//clear background
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
	    int y = this.scrollY;
	    int x = this.scrollX;
		//draw banner
		y+= (UiHelper.drawBanner(g, getWidth(), scrollY)+2);
	    
		
		// The top margin follows the banner bottom, so a scroll bar drawn later starts below the
		// banner.
		setMargin(y, TOP_MARGIN);
		
		//draw prompt
		int lineHeight = g.getFont().getHeight() + 2;
		// The prompt and code are centred vertically as if they take six lines; if the screen has
		// no room for that, drawing starts right under the banner.
		WordWrapper prompt = new WordWrapper(this.prompt, g.getFont());
		  
		//get the available height
		int availableHeight = 
					(getHeight() - y)- (lineHeight * 6);
			
		//Vertical Align
		if(availableHeight > 0)
			y+= availableHeight / 2;
		
		g.setColor(LabeledTextItem.textColor);
		int lineCount = 0;
		while(prompt.hasMoreText())
		{
			g.drawString(
					prompt.nextWrappedLine(getWidth()-4), 
					2, y, Graphics.LEFT | Graphics.TOP);
			y+=lineHeight;
			lineCount++;
		}

		//Draw the code
		g.setColor(LabeledTextItem.textColor);
	    	
		g.setColor(boxItemTextColor);
        g.setFont(codeFont);
        g.drawSubstring(provisioningCode, 0, splitIndex, x, y, Graphics.LEFT | Graphics.TOP);
        y += lineHeight;
        // The second line starts at splitIndex + 1 and runs splitIndex characters, so the
        // character at splitIndex is not drawn on either line.
        g.drawSubstring(provisioningCode, splitIndex+1, splitIndex, x, y, Graphics.LEFT | Graphics.TOP);
		
		// When the content fits on screen, keyPressed ignores DOWN.
		if(y+lineHeight <= getHeight())
			fitsOnScreen = true;
		else
			fitsOnScreen = false;

		//Paint scrollbars
		maxX = 2;
		// minX is how far left the code must move to show its end. codeWidth 200 on a width of 176
		// gives -26, so scrollX ranges from 2 down to -26. When the code fits, minX is clamped to
		// maxX and no bar is drawn.
		minX = -1 * (codeWidth - getWidth()+2);
			
		if(minX > maxX)
			minX = maxX;
	
		//draw horizontal scroll bar
		if(minX != maxX)
		{
			// hPos is 100 at scrollX = maxX and 0 at minX. The bar receives 100 - hPos, so the
			// thumb sits at the left when the code is unscrolled. The thumb size is the visible
			// share of the code, for example 176 * 100 / 200 = 88 percent.
			int hPos = (int)((scrollX - minX) * (100.0/(maxX-minX)));
			
			if(scrollX >= maxX)
				hPos = 100;
			if(scrollX <= minX)
				hPos = 0;
			
			setThumbSize((int)((getWidth() ) * (100.0/codeWidth)),
					HORIZONTAL_SCROLL_ONLY);
			
			paintScrollBars(g, 
					(hPos - 100 )* -1, 0);
		}
		
		//Restore font
		g.setFont(oldFont);

	
	}
	
	public void keyPressed(final int keyCode)
	  {
	      // UP and LEFT move content back toward its start. DOWN works only when the last paint
	      // found the content too tall. Other keys go to the base canvas.
	      final int action = getGameAction(keyCode);
	        if (action == Canvas.UP )
	        {
	        	scrollY += 10;
	        	if(scrollY >= 0)
	        		scrollY = 0;
	        	repaint();
	        }
	        else if (action == Canvas.DOWN && !fitsOnScreen)
	        {
	        	scrollY += -10;
	        	
	        	// Downward scrolling stops at 70 pixels regardless of how tall the content is.
	        	if(scrollY <= -70)
	        		scrollY = -70;
	        	repaint();
	        }

	        else if (action == Canvas.LEFT )
	        {
	        	scrollX += 10;
	        	if(scrollX >= maxX)
	        		scrollX = maxX;
	        	repaint();
	        }
	        else if (action == Canvas.RIGHT )
	        {
	        	scrollX += -10;
	        	if(scrollX < minX)
	        		scrollX = minX;
	        	repaint();
	        }
	        else
	    	{
	        	super.keyPressed(keyCode);
	    	}
	  }
    
}
