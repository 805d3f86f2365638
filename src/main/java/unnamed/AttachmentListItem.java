/*
 * Draws a labeled list item: the first line is the label, and each following line is one
 * attachment. Each line shows the description cut to fit, with the size in whole kilobytes
 * right-aligned. Subclasses supply the attachments.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class AttachmentListItem extends LabeledTextItem {
    private static final String unitSuffix = LocalizedStrings
            .getString("kb");
    private static final Font font = Font
            .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED,
                    Font.SIZE_MEDIUM);
    public abstract MessagePart[] getAttachments();
    public int getLineCount() {
        // One line for the label plus one per attachment.
        return 1 + getAttachments().length;
    }
    public String getText() {
        return "";
    }
    public void paint(Graphics g) {
        super.paint(g);
        if (!isSelected()) {
            g.setColor(LabeledTextItem.textColor);
        } else {
            g.setColor(LabeledTextItem.focusColor);
        }
        g.setFont(font);
        // Width left for the description after the margins, the padding and room for a sample size
        // string made of 888 and the unit.
        int width = (getWidth() - 4 - ATTACH_PAD - getFont().stringWidth(888
                + unitSuffix));
        // The first attachment row starts one font height down, below the label.
        int y = 2 + getFont().getHeight();
        MessagePart[] attachments = getAttachments();
        for (int i = 0; i < attachments.length; ++i) {
            MessagePart a = attachments[i];
            String description = a.getDescription();
            g.drawString(LabeledTextItem.cutText(description, width,
                    getFont()), 12, y, Graphics.TOP
                    | Graphics.LEFT);
            // size rounded up to whole kilobytes
            g.drawString(((a.getSize() + 1024 - 1) >> 10)
                    + unitSuffix, getWidth() - 2, y, Graphics.TOP
                    | Graphics.RIGHT);
            y += getFont().getHeight();
        }
    }
    private static final int ATTACH_PAD = 10;
}
