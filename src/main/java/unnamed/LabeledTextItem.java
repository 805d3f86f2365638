package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * BoxItem containing a multi-line text field, preceded by a title.
 */
public abstract class LabeledTextItem extends BoxItem
{
    /** title color. */
    public static final int titleColor = LocalizedStrings.getColor("BOXITEM_COLOR_TEXT_TITLE");

    /** text when BoxItem has focus color. */
    public static final int focusColor = LocalizedStrings.getColor("BOXITEM_COLOR_TEXT_FOCUS");

    /** text when BoxItem has no focus color. */
    public static final int textColor = LocalizedStrings.getColor("BOXITEM_COLOR_TEXT");

    /**
     * @return the title.
     */
    public abstract String getTitle();

    /**
     * @return the text.
     */
    public abstract String getText();

    /**
     * @return the font for rendering.
     */
    public abstract Font getFont();

    /**
     * @return the number of lines to render.
     */
    public abstract int getLineCount();

    public int getItemHeight()
    {
        // A 2-pixel gap sits above each line, plus one below the last: 3 lines of a 12-pixel font
        // give 8 + 36 = 44.
        return ((1 + getLineCount()) * 2) +
               (getLineCount() * getFont().getHeight());
    }

    /**
     * {@inheritDoc}
     */
    public void paint(Graphics g)
    {
        super.paint(g);

        g.setFont(getFont());

        // render title
        g.setColor(titleColor);
        g.drawString(getTitle(), 2, 2,
                     Graphics.LEFT | Graphics.TOP);

        // render text
        if (!isSelected())
        {
            g.setColor(textColor);
        }
        else
        {
            g.setColor(focusColor);
        }


        // we keep track of the previous lines to get current position
        // in the text for progressive wrapping
        int startWidth = getFont().stringWidth(getTitle());
        WordWrapper wordWrapper = new WordWrapper(getText(), getFont());

        for (int lineNr = 0; wordWrapper.hasMoreText() && (lineNr < getLineCount());
                lineNr++)
        {
            String line;

            if (lineNr != (getLineCount() - 1))
            {
                // The title shares the first line, so that line loses the title width; 4 leaves a
                // 2-pixel margin on each side.
                line = wordWrapper.nextWrappedLine((getWidth() - 4) -
                                                      startWidth);
            }
            else // last line, cut it
            {
                // The last line takes all remaining text and ends in "..." when it does not fit.
                String remainingText = getText().substring(wordWrapper.getPosition());
                line = cutText(remainingText,
                                     (getWidth() - 4) -
                                     startWidth, getFont());
            }

            g.drawString(line, 2 + startWidth,
                         ((lineNr + 1) * 2) +
                         (lineNr * getFont().getHeight()),
                         Graphics.LEFT | Graphics.TOP);
            startWidth = 0;
        }
    }

    /**
     * Cut a string so that it fits a certain width.
     *
     * If the string needs to be cut, it starts with at most maxPixels / 2
     * characters, then trims lower if necessary. The string will be cut to add
     * "..." to represent such process. If the original string fits the width,
     * nothing is done.
     *
     * @param s the string to modify.
     * @param maxPixels the maximum pixel width of the returned String.
     * @param font the font that indicates how wide characters are.
     * @return modified string.
     */
    public static String cutText(String s, int maxPixels, Font font)
    {
        // already good
        if (font.stringWidth(s) < maxPixels)
        {
            // The test is strict, so text exactly maxPixels wide is still cut.
            return s;
        }

        // start with at most maxPixels / 2 characters
        int i = maxPixels / 2;

        // Keeps substring(0, i) in range; a string shorter than two characters, or a width where
        // even "..." does not fit, reaches the exception.
        if (i > (s.length() - 2))
        {
            i = s.length() - 2;
        }

        for (; i >= 0; i--)
        {
            String sub = s.substring(0, i) + "...";

            // The untrimmed candidate is measured, so the trimmed result fits too.
            if (font.stringWidth(sub) < maxPixels)
            {
                return s.substring(0, i).trim() + "...";
            }
        }

        throw new IllegalStateException("invalid string to cut s=" + s +
                                        ",maxpixels=" + maxPixels);
    }
}
