/*
 * Lets the user enter an email address and sends it, encrypted, to the server's activation
 * servlet. The canvas paints a banner, a two-line title and a form with a single item. A digit,
 * star, pound or fire key opens a TextBox for input. Its OK checks the address with
 * EmailAddressValidator, stores it and swaps the blank command for Submit. Submit shows a sending
 * screen and starts a thread that runs sendInvitation. That method builds '#'-separated arguments,
 * encrypts them with AesCipher under the provisioning key, Base64- and URL-encodes the result and
 * opens an HTTP or HTTPS connection, chosen by controller.useHttps. OK on the sending screen hands
 * the email to the SmsVerifier.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.pki.CertificateException;

/**
 * Canvas displaying email fields for activating the account.
 */
public class InvitationCanvas extends Canvas implements CommandListener {
    /**
     * Raw key code that is compared with scancodes directly, before any game-action mapping, in
     * both keyPressed and keyReleased.
     */
    private static final int KEY_ENDCALL = -11;

    /**
     * Y offset where the next paint step begins. paint resets it to 0, and the banner and the
     * title area then move it down.
     */
    private int contentTop;
    
    private Font font;
    
    private ScrollList formView;
    
    /**
     * The only item in formView. It reads the title and the current email each time the form
     * paints.
     */
    private LabeledTextItem textBoxModel;

    private Command submitCommand;
    private Command exitCommand;
    private Command okCommand;
    private Command sendCommand;
    private Command cancelCommand;
    /**
     * Blank OK-type command that fills the OK slot while no email is stored. commandAction ignores
     * it.
     */
    private Command emptyCommand;
    
    private TextBox emailBox; 
    /**
     * The last address accepted from the text box. It starts empty, and Submit does nothing while
     * it is empty.
     */
    private String email;

    private Logger log = Logger.getInstance();
    private SmsVerifier controller;
    private ScrollableTextCanvas sendingScreen;
    private ServerSettings settings;
    
    
    /**
     * Displays screen which 
     * allows to enter email address for activation 
     */
    public InvitationCanvas(ServerSettings settings, SmsVerifier controller) {
        super();
        this.controller = controller;
        this.settings = settings;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        
        // state is fixed at 0, so only case 0 of each switch is ever reached. getText reads the
        // outer email field at call time, so a new address shows on the next paint.
        this.textBoxModel = new LabeledTextItem() {
            public String getTitle() {
                switch (state) {
                    case 0: return LocalizedStrings.getString("email") + " ";
                    default: throw new IllegalStateException("Did not expect '" + state + "' when getting title for text box.");
                }
            }
            public String getText() {
                switch (state) {
                    case 0: return email;
                    default: throw new IllegalStateException("Did not expect '" + state + "' when getting text for text box.");
                }
            }
            public Font getFont() {
                return font;
            }
            public int getLineCount() {
                // Two lines: the title line and the text line.
                return 2;
            }
            private final int state = 0;
            private boolean visible = true;
            public boolean isVisible() {
                return visible;
            }
        };
        
        email = "";   
        formView = new ScrollList();
        formView.setWidth(this.getWidth());
        // Leaves room for the banner image, the two title lines and the one-pixel rule that
        // paintTitle draws above the form.
        formView.setHeight(this.getHeight()-(UiImages.topBanner.getHeight()+1+font.getHeight()*2));
        formView.addItem(textBoxModel);
        formView.setSelectedIndex(0);
        
        submitCommand = new Command(LocalizedStrings.getString("submit"), Command.OK, 0);       
        exitCommand = new Command(LocalizedStrings.getString("exit"), Command.CANCEL, 0);
        okCommand = new Command(LocalizedStrings.getString("ok"), Command.OK, 0);
        // Has the same label as okCommand but is a separate object, so commandAction can tell OK
        // on the sending screen from OK in the text box by identity.
        sendCommand = new Command(LocalizedStrings.getString("ok"), Command.OK, 0);
        cancelCommand = new Command(LocalizedStrings.getString("cancel"), Command.BACK, 0);
        
        emptyCommand = new Command("", Command.OK, 0);
        // The canvas starts with only the blank command and Exit. Submit is added once a non-empty
        // address is stored.
        this.addCommand(emptyCommand);
        this.addCommand(exitCommand);
        this.setCommandListener(this);
        
        // The box holds up to 255 characters, uses the email-address input constraint and turns
        // predictive input off.
        emailBox = new TextBox(LocalizedStrings.getString("email"), email, 255, TextField.EMAILADDR | TextField.NON_PREDICTIVE);
        emailBox.addCommand(okCommand);
        emailBox.addCommand(cancelCommand);
        emailBox.setCommandListener(this);
        
    }
    
    
    /**
     * Creates an url encoded character
     */
    private static String urlEncodeChar(char c) {
        // These unreserved characters pass through unchanged.
        if(((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || 
           (c == '-') || (c == '_') || (c == '.') || (c == '!') || (c == '~') || (c == '*') || (c == '\'') || (c == '(') || (c == ')')) {
            return ""+c;
        }
        // Every other character becomes '%' plus its code in lowercase hex with no padding. For
        // the Base64 input: '+' (43) gives "%2b", '/' (47) gives "%2f" and '=' (61) gives "%3d".
        return "%"+Integer.toHexString(c);
    }
    
    
    /**
     * Encodes a url string
     */
    private static String urlEncode(String s)
    {
        // Each char is encoded on its own and the results are appended in order.
        char[] r = s.toCharArray();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < r.length; ++i)
        {
            buf.append(urlEncodeChar(r[i]));
        }
        return buf.toString();        
    }
    
    
    /**
     * Tries to connect and send the users email address
     * to the servers activation servlet.
     */
    private void sendInvitation() {
        boolean retry = false;
        
        // These values stay as 0 and "" when the connection fails, and the final log line reports
        // them unchanged.
        int responseCode = 0;
        String responseMessage = "";
        
        do {
            //Hosts this client is communicating with
            String baseUrl = 
                (controller.useHttps ? "https://" : "http://")+
                    settings.getHost() + ":" + 
                    (controller.useHttps ?
                        settings.getSecurePort() :
                        settings.getPort()) + 
                settings.getPath();
            
            //Get server public key
            String serverPubKeyB64 = AomClient.getInstance().getContext().getProvisioning().getProvisioningKey();
            
            //Generate encryped AES(Base64) textual data
            log.finer("Generating invitation arguments");
            StringBuffer arguments = new StringBuffer();
            arguments.append("#user_email="+email);
            arguments.append("#provisioning_id="+AomClient.getInstance().getContext().getProvisioning().getProvisioningId());
            
            arguments.append("#lang=" + LocalizedStrings.getLanguageCode());
            
            String encrypted = "";
            try { 
                // If UTF-8 is unsupported, encrypted stays empty and the request is still sent
                // with an empty data parameter. A cipher failure stops the send.
                //Encrypt data with the server key (the decoded key holds one byte a char)
                AesCipher cipher = new AesCipher(Base64Codec.decode(serverPubKeyB64.getBytes()).getBytes("ISO-8859-1"));
                // The encrypted bytes are Base64-encoded here, and urlEncode later escapes that
                // text for the query string.
                encrypted = Base64Codec.encode(cipher.encrypt(arguments.toString().getBytes("UTF-8")));
            } catch(UnsupportedEncodingException ueex) {
                log.warning("Does not support UTF-8");
            } catch(EmailException eex) {
                log.errorWithTrace("Failed crypting invitation arguments",eex);
                return;
            }
            
            log.finest(" ... "+encrypted);
            
            //Create GET url arguments
            log.fine("Opening connection to "+baseUrl);
            if(controller.useHttps) {
                try {
                    HttpConnection connection = 
                        (HttpsConnection)Connector.open(baseUrl+"?data="+urlEncode(encrypted));
                    // The method is set before getResponseCode, which moves the connection to the
                    // connected state and sends the request. The data travels in the URL, not in a
                    // body.
                    connection.setRequestMethod(HttpConnection.POST);
                    responseCode = connection.getResponseCode();
                    responseMessage = connection.getResponseMessage();
                    retry = false;
                } catch (CertificateException ce) {
                    log.errorWithTrace("HTTPS Certificate failure, invitation not sent", ce);
                    retry = false;
                } catch (IOException ioex) {
                    log.errorWithTrace("Invitation sending failure, no SSL", ioex);
                    retry = false;
                }
            } else {
                try {
                    HttpConnection connection = 
                        (HttpConnection)Connector.open(baseUrl+"?data="+urlEncode(encrypted));
                    connection.setRequestMethod(HttpConnection.POST);
                    responseCode = connection.getResponseCode();
                    responseMessage = connection.getResponseMessage();
                    retry = false;
                } catch (IOException ioex) {
                    log.errorWithTrace("Invitation sending failure, no SSL", ioex);
                    retry = false;
                }
            }
        } while(retry);
        // This is logged on every path that reaches the end, including after a connection failure.
        log.info("Invitation request sent, response: "+responseCode+" - "+responseMessage);
    }
    
    
    /**
     * Renders banner, descriptionl header and
     * email form.
     */
    public void paint(Graphics graphics) {
        // The banner returns the new top. The first background fill starts there, paintTitle then
        // moves contentTop below its rule, and the second fill covers only the area under the rule
        // before the form draws.
        contentTop = 0;
        contentTop = UiHelper.drawBanner(graphics, this.getWidth(), contentTop);
    
        paintBackground(graphics);
        paintTitle(graphics);
        paintBackground(graphics);
        paintForm(graphics);
    }
    
    
    /**
     * Paints the screen background, white
     */
    private void paintBackground(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, contentTop, this.getWidth(), this.getHeight());
    }
    

    /**
     * Paints the descriptional header
     */
    private void paintTitle(Graphics g) {
        // Only the array's length matters. It limits the title to two wrapped lines, and any
        // further text is not drawn.
        String[] lines = {"",""};
        String s = "";
        g.setColor(0x000000);
        WordWrapper help = new WordWrapper(
            LocalizedStrings.getString("work_requestemail_title"),
            font);
        for(int i=0; help.hasMoreText() && i<lines.length; i++) {
            g.drawString(
                help.nextWrappedLine(this.getWidth()-2), 
                1
                , contentTop+i*font.getHeight(), 
                Graphics.TOP|Graphics.LEFT);
        }
        g.setColor(LocalizedStrings.getColor("BOXITEM_COLOR_MESSAGE_BORDER"));
        // Always moves down by two lines, even if fewer were drawn, so the form starts at the
        // position that formView's height assumes.
        contentTop += font.getHeight()*2;
        g.drawLine(0,contentTop,this.getWidth(),contentTop);
        contentTop+=1;
    }
    

    /**
     * Paints the form
     */
    private void paintForm(Graphics g) {
        // Moves the origin so formView paints from its own y of 0. The translation stays on this
        // Graphics for the rest of paint, and the form is the last thing drawn.
        g.translate(0, contentTop);
        formView.paint(g);
    }
    
    
    /**
     * Responses to user requests and events.
     */
    public void commandAction(Command c, Displayable d) {
        // Commands are matched by identity. okCommand is shared by the text box and the alert, and
        // d tells them apart below.
        if(c == emptyCommand) {
            return;
        } else if(c == submitCommand) {
            if(!email.equals("")) {
                Hashtable substitutions = new Hashtable(); 
                substitutions.put("email", email);
                sendingScreen = new ScrollableTextCanvas(LocalizedStrings.getFormattedString("work_sending", substitutions), 0, Graphics.HCENTER|Graphics.TOP);
                sendingScreen.addCommand(sendCommand);
                sendingScreen.addCommand(exitCommand);
                sendingScreen.setCommandListener(this);
                // The sending screen is shown first. The request then runs on its own thread, so
                // commandAction returns while the connection is open.
                AomClient.getInstance().getDisplay().setCurrent(sendingScreen);
                new Thread(new Runnable() {
                    public void run() {
                        startInvitation(InvitationCanvas.this);
                    }
                }).start();
            }
        } else if(c == exitCommand) {
            controller.exit();
        } else if(c == cancelCommand) {
			// Cancel goes back to the canvas and clears the box. The stored email is left as it
			// was.
			AomClient.getInstance().getDisplay().setCurrent(this);
            emailBox.setString("");
        } else if(c == okCommand) {
            // OK from the warning alert only reopens the text box.
            if(!(d instanceof Alert)) {
                //Checking if email is ok
                if(EmailAddressValidator.isValid(emailBox.getString())) {
                    email = emailBox.getString();
                    if(!email.equals("")) {
                        // Both commands are removed before one is added, so only one of them is
                        // ever present. Removing a command that is not present is ignored.
                        this.removeCommand(emptyCommand);
                        this.removeCommand(submitCommand);
                        this.addCommand(submitCommand);
                    } else {
                        // An accepted but empty entry puts the blank command back in place of
                        // Submit.
                        this.removeCommand(emptyCommand);
                        this.removeCommand(submitCommand);
                        this.addCommand(emptyCommand);
                    }
                    AomClient.getInstance().getDisplay().setCurrent(this);
                    emailBox.setString("");
                } else {
                    Alert alert = new Alert(
                        LocalizedStrings.getString("warning"),
                        LocalizedStrings.getString("invalidEmailAddress"),
                        null,
                        AlertType.WARNING);
                    alert.addCommand(okCommand);
                    alert.setCommandListener(this);
                    alert.setTimeout(5000); //Five second timeout
                    // The two-argument setCurrent shows emailBox after the alert is dismissed or
                    // times out.
                    AomClient.getInstance().getDisplay().setCurrent(alert, emailBox);
                }
            } else {
                AomClient.getInstance().getDisplay().setCurrent(emailBox);
            }
        } else if(c == sendCommand) {
            // The email is handed on whatever the response was; sendInvitation only logs the
            // result.
            controller.invitationSent(email);               
        } else {
            log.warning("InvitationDisplayable received could not handle command");
        }
    }

	   
	/**
	 * Releasing the end-call key cancels what keyPressed scheduled on the press, then exits
	 * through the same path as the Exit command.
	 */
	public void keyReleased(int key) {
        if(key == KEY_ENDCALL) {
            TaskScheduler.cancel();
        }
        if(key == KEY_ENDCALL) {
            commandAction(exitCommand, this);
        }
	}


    /**
     * Forces input to email when a key is pressed
     */
	public void keyPressed(int scancode) {
	
		// The key is first mapped to a game action. Any digit, star or pound then overrides it to
		// FIRE, so each of those keys opens the text box.
		int key = this.getGameAction(scancode);
		
        if(scancode == KEY_ENDCALL) {
            TaskScheduler.schedule();
        }

        switch(scancode)
        {
        case KEY_POUND:
        case KEY_STAR:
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
            key = Canvas.FIRE;
        }
        
		switch(key) {
        case FIRE:
			AomClient.getInstance().getDisplay().setCurrent(emailBox);
			break;
        }
	}

    /**
     * Runs the invitation request, used by the sending thread
     */
    public static void startInvitation(InvitationCanvas a) {
        // Static entry point that the anonymous sending thread uses to call the private
        // sendInvitation on this canvas.
        a.sendInvitation();
    }
    
    public static String getEmail(InvitationCanvas a) {
        return a.email;
    }
    public static Font getFont(InvitationCanvas a) {
        return a.font;
    }
}
