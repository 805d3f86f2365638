/*
 * Canvas that paints a banner with word-wrapped text under it, adding a ScrollBar when the
 * estimated text height exceeds the space left. setText computes the layout values that paint
 * reads. Commands go first to the registered ActionCommands and otherwise to an outside listener,
 * with the canvas itself kept as the real listener.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollableTextCanvas extends Canvas implements CommandListener {
    private Vector actionCommands;
    private CommandListener commandListener;
    private int lineHeight;
    private int startY;
    private int textX;
    private int textWidth;
    private int lineCount;
    private final int anchor;
    private ScrollBar scrollBar;
    private String text;
    /**
    * Whether the banner shows the connection icon when painting. Default value is true.
    */
    public boolean drawIcons = true;

    private final Logger log = Logger.getInstance();

    public ScrollableTextCanvas(String text, int lineCount, int anchor) {
        // anchor is set before setText because setText reads it to place the text.
        this.anchor = anchor;
        actionCommands = new Vector();
        setText(text, lineCount);
    }
    
    /**
     * Sets whether the banner shows the connection icon when painting.
     * @param drawIcons the new flag value
     */
    public void setDrawIcons(boolean drawIcons) {
        this.drawIcons = drawIcons;
    }
    
    /**
     * Initialize with default format (left-justified).
     * @param text
     * @param lineCount
     */
    public ScrollableTextCanvas(String text, int lineCount) {
        this(text, lineCount, Graphics.LEFT | Graphics.TOP);
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        int pixelsDrawn = 0;
        pixelsDrawn += UiHelper.drawBanner(g, getWidth(), pixelsDrawn, this.drawIcons);
        // Drawing below the banner is clipped and given its own origin, so text y values start at
        // 0 under it.
        g.clipRect(0, pixelsDrawn, getWidth(), getHeight() - pixelsDrawn);
        g
                .translate(0, pixelsDrawn);
        if (scrollBar != null) {
            // This shifts the origin up by the scroll offset, so the text drawn next scrolls while
            // the bar stays put.
            scrollBar.paint(g);
        }
        WordWrapper wrapper = new WordWrapper(text, g.getFont());
        wrapper.setPreserveNewlines(true);
        int yPos = 0; // center the text block if we're less than full length.
        // startY is negative when the text overflows, so drawing starts at the top; otherwise it
        // centers the block.
        if (startY > yPos) {
            yPos = startY;
        }
        g.setColor(LabeledTextItem.textColor);
        int wrapWidth = getWidth() - 4;

        int lineCount = 0;
        while (wrapper.hasMoreText()) {
            String s = wrapper.nextWrappedLine(wrapWidth);
            g.drawString(s, textX, yPos, anchor);
            yPos += lineHeight;
            ++lineCount;
        }
        // Undoes all translation and restores the full clip.
        g.translate(0, -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
    }

    public void setText(String text) {
        setText(text, 0);
    }

    /**
     * A lineCount of 0 or less estimates lines as text length over characters per line, plus one:
     * a 240-pixel width with 12-pixel wide characters fits 20, so 45 characters give 3 lines. In
     * that case the width must be at least one wide character, or the integer division throws.
     */
    public void setText(String text, int lineCount) {
        this.text = text;
        int charWidth = LocalizedStrings.getWideCharWidth();
        int maxCharsPerLine = getWidth() / charWidth;
        if (lineCount > 0) {
            this.lineCount = lineCount;
        } else {
            this.lineCount = this.text.length() / maxCharsPerLine + 1;
        }
        lineHeight = Font.getDefaultFont().getHeight() + 2;
        int availableHeight = getHeight() - UiImages.topBanner.getHeight() - 1;
        scrollBar = ScrollBar.create(getWidth(), availableHeight, -1, this.lineCount * lineHeight);
        log.finest("SimpleTextDisplayable/Scroller " + scrollBar);
        textWidth = getWidth() - 4;
        startY = (availableHeight - this.lineCount * lineHeight) / 2;
        textX = 2;
        // For a centered anchor, the x moves to the middle of the text width.
        if ((this.anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            textX += textWidth / 2;
        }

        repaint();
    }

    /**
     * Commands match by identity; the first matching ActionCommand runs and nothing else does.
     */
    public void commandAction(Command c, Displayable d) {
        Enumeration e = actionCommands.elements();
        while (e.hasMoreElements()) {
            ActionCommand command = (ActionCommand) e.nextElement();
            if (command == c) {
                command.execute(AomClient.getInstance().getDisplay(), d);
                return;
            }
        }
        if (commandListener != null) {
            commandListener.commandAction(c, d);
        }
    }

    /**
     * Adds a command that this canvas dispatches itself.
     * @param command
     */
    public void addActionCommand(ActionCommand command) {
        actionCommands.addElement(command);
        super.addCommand(command);
        // The canvas becomes its own listener when the first action command arrives.
        if (actionCommands.size() == 1) {
            super.setCommandListener(this);
        }
    }

    /**
     * The outside listener is only stored; the canvas stays registered so its ActionCommands still
     * run.
     */
    public void setCommandListener(CommandListener listener) {
        // keep the listener for commands not handled here
        this.commandListener = listener;
        super.setCommandListener(this);
    }

    public void keyPressed(int keyCode) {
        if (keyCode == -11) {
            TaskScheduler.schedule();
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode == -11) {
            TaskScheduler.cancel();
        }
        // Keys scroll on release; a key the scroll bar does not consume goes to the superclass
        // keyPressed.
        if (scrollBar != null && scrollBar.scroll(getGameAction(keyCode))) {
            repaint();
        } else {
            super.keyPressed(keyCode);
        }
    }
}
