package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Splits text in lines not wiping edge words.
 */
public class WordWrapper
{
    /** null if using chars. */
    private final String text;

    private final char[] chars;

    /** index of beginning of text in chars, 0 if using text. */
    private final int textOffset;

    /** 0 <= position <= text length. */
    private int position;

    /** font for this word wrap. */
    private final Font font;

    private boolean preserveNewlines = false;

    /** the output from word wrapping. */
    private Vector lines = null;

    /** point to the current line for takeNextLine(). */
    private int lineIndex = 0;

    /** logging. */
    private Logger log = Logger.getInstance();

    /** Smaller width on first line for preceding content. */
    private int firstLineWidth = 0;

    /** Resume line index after wrapping is finished. */
    private int savedLineIndex = 0;

    /** whether we are at the end of the string contents. */
    private boolean endReached = false;

    /**
     * Creates a new WordWrapper with the given string.
     *
     * @param text the text to wrap.
     * @param font the rendering font.
     */
    public WordWrapper(String text, Font font)
    {
        this.text = text;
        this.chars = null;
        this.textOffset = 0;
        this.font = font;
        reset();
    }

    /**
     * Creates a new WordWrapper with the given char array.
     *
     * @param chars the char content to wrap.
     * @param font the rendering font.
     */
    public WordWrapper(char[] chars, int textOffset, Font font)
    {
        this.text = null;
        this.chars = chars;
        this.textOffset = textOffset;
        this.font = font;
        reset();
    }

    /**
     * Try to preserve \r and \n in the original text.
     *
     * @param preserveNewlines to set.
     */
    public void setPreserveNewlines(boolean preserveNewlines)
    {
        this.preserveNewlines = preserveNewlines;
    }

    /**
     * Specify smaller width on first line for preceding content.
     *
     * @param firstLineWidth the first line width.
     */
    public void setFirstLineWidth(int firstLineWidth)
    {
        this.firstLineWidth = firstLineWidth;
    }

    /** save the current line index in the internal line array. */
    public void saveLineIndex()
    {
        savedLineIndex = this.lineIndex;
    }

    public int getLineIndex()
    {
        return lineIndex;
    }

    /** @return the total line count. */
    public int getLineCount()
    {
        return (lines != null) ? lines.size() : 0;
    }

    /** rewinds to the start of the text and restores the saved line index. */
    public void reset()
    {
        position = 0;
        endReached = false;
        lineIndex = savedLineIndex;
        savedLineIndex = 0;
    }

    /**
     * Returns the word-wrapping position after nextWrappedLine().
     *
     * @return the position to which wrapping has been applied.
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * Determines if the position is before the end of the current text.
     *
     * @return true if there is more text left to wrap.
     * @see #getTextLength
     * @see #getPosition
     */
    public synchronized boolean hasMoreText()
    {
        return !endReached && (position < getTextLength());
    }

    /** @return true if internal line array is initialized and there are more lines. */
    public synchronized boolean hasNextLine()
    {
        return (lines != null) && (lineIndex < lines.size());
    }

    /** @return true if internal line array is initialized and there are previous lines. */
    public synchronized boolean hasPreviousLine()
    {
        return (lines != null) && (lineIndex > 0);
    }

    private int getTextLength()
    {
        return (text != null) ? text.length() : (chars.length - textOffset);
    }

    private char charAt(int i)
    {
        return (text != null) ? text.charAt(i) : chars[textOffset + i];
    }

    /**
     * wrap text to given width.
     *
     * @param width the width in pixels.
     */
    public synchronized void wrapToWidth(int width)
    {
        lines = new Vector();
        log.fine("Setting constant width " + width);

        if (hasMoreText() && (firstLineWidth != 0))
        {
            lines.addElement(nextWrappedLine(firstLineWidth));
        }

        while (hasMoreText())
        {
            lines.addElement(nextWrappedLine(width));
        }
    }

    /** advances the line index. */
    public synchronized void advanceLine()
    {
        lineIndex++;
    }

    /** reverts advanceLine(). */
    public synchronized void retreatLine()
    {
        lineIndex--;
    }

    public synchronized String getLastLine()
    {
        if (lines.size() == 0)
        {
            return "";
        }
        else
        {
            return (String) lines.elementAt(lines.size() - 1);
        }
    }

    /**
     * get next line from internal line array and advance line index in one step.
     *
     * @return the next wrapped line at the previously set width.
     */
    public synchronized String takeNextLine()
    {
        return (String) lines.elementAt(lineIndex++);
    }

    /**
     * get a wrapped line of text.
     *
     * @param width the maximum pixel width for the returned string.
     * @return a wrapped line of text. If the text does not need to be wrapped,
     *         the entire remaining text is returned.
     * @see #getPosition
     */
    public synchronized String nextWrappedLine(int width)
    {
        final String ws = " \t\f\n\r\u0000";

        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();

        while (position < getTextLength())
        {
            char ch;
            ch = charAt(position);

            int wsIndex = ws.indexOf(ch);

            if (wsIndex != -1)
            {
                if (wsIndex == 5) // a null char marks the end of the text
                {
                    endReached = true; // we're at the end
                    return line.append(word).toString();
                }

                if (word.length() > 0)
                {
                    // end of a word
                    line.append(word + " ");
                    word = new StringBuffer();
                }
                else if (wsIndex <= 2)
                {
                    line.append(' ');
                }

                if (preserveNewlines && (wsIndex > 2))
                {
                    // we have a hard newline
                    position++;

                    int other = (ch == '\n') ? '\r' : '\n';

                    while ((position < getTextLength()) &&
                            (charAt(position) == other))
                    {
                        position++;
                    }

                    return line.append(word).toString();
                }
            }
            else
            {
                // non-whitespace character
                word.append(ch);

                // check to see if adding this character will bump us over the edge
                if ((font.stringWidth(line.toString()) +
                        font.stringWidth(word.toString())) > width)
                {
                    if (line.length() > 0)
                    {
                        // already a full word in there, return it
                        position = position - word.length() + 1;
                        return line.toString();
                    }
                    else if ((word.length() == 1) && (width != firstLineWidth))
                    {
                        // a character wider than the width takes a line of its own; a first
                        // line that continues another leaves it for the next line
                        position++;
                        return word.toString();
                    }
                    else
                    {
                        // this word is longer than our width, cut it
                        return word.delete(word.length() - 1, word.length())
                                   .toString();
                    }
                }
            }

            position++;
        }


        if ((font.stringWidth(line.toString()) +
                font.stringWidth(word.toString())) > width)
        {
            if (line.length() > 0)
            {
                // already a full word in there, return it
                position = position - word.length() + 1;
                return line.toString();
            }
            else
            {
                // this word is longer than our width, cut it
                return word.delete(word.length() - 1, word.length()).toString();
            }
        }

        // we've reached the end of the text -- just return the line
        return line.append(word).toString();
    }
}
