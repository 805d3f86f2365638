/*
 * Tracks the vertical scroll position of content taller than its track and draws a line with a
 * thumb for it. create returns null when the content fits, so callers check for null. scroll moves
 * one default-font line per UP or DOWN game action, and paint must run before the content is drawn
 * because it shifts the Graphics origin by the offset.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollBar {
    public static final int lineHeight = Font.getDefaultFont().getHeight();
    public int trackX;
    public int trackHeight;
    public int bias;
    public int thumbHeight;
    public int thumbY;
    public int contentHeight;
    public int scrollOffset;

    public static ScrollBar create(int trackX, int trackHeight, int bias, int contentHeight) {
        if (contentHeight > trackHeight) {
            return new ScrollBar(trackX, trackHeight, bias, contentHeight);
        }
        return null;
    }

    private ScrollBar(int trackX, int trackHeight, int bias, int contentHeight) {
        init(trackX, trackHeight, bias, contentHeight);
    }

    private void init(int trackX, int trackHeight, int bias, int contentHeight) {
        this.trackX = trackX;
        this.trackHeight = trackHeight;
        this.bias = bias;
        this.contentHeight = contentHeight;
        // Thumb length is track height squared over content height: a 200-pixel track over 400
        // pixels of content gets a 100-pixel thumb.
        thumbHeight = this.trackHeight * this.trackHeight / this.contentHeight;
    }

    public boolean scroll(int action) {
        switch (action) {
            case Canvas.UP:
                if (scrollOffset > 0) {
                    scrollOffset -= Math.min(scrollOffset, lineHeight);
                    thumbY = scrollOffset * trackHeight / contentHeight;
                    return true;
                }
                break;
            case Canvas.DOWN:
                // Pixels still hidden below the track; steps stop at zero, so the offset never
                // exceeds content minus track.
                int lowerExtent = contentHeight - (trackHeight + scrollOffset);
                if (lowerExtent > 0) {
                    scrollOffset += Math.min(lineHeight, lowerExtent);
                    thumbY = scrollOffset * trackHeight / contentHeight;
                    return true;
                }
                break;
        }
        return false;
    }

    public void paint(Graphics g) {
        g.setColor(ScrollList.scrollbarColor);

        g.drawLine(trackX - 2, 0, trackX - 2, trackHeight);
        g.fillRect(trackX - 4 + 1, thumbY, 4,
                thumbHeight);
        g.translate(0, -scrollOffset);
    }
}
