/*
 * Draws a box item whose text is shown as asterisks. The title goes on the first line, and the
 * masked text follows it, word-wrapped over getLineCount lines. The last line is cut to fit with
 * "...". Subclasses supply the title, the text, the font and the line count.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class MaskedTextItem extends BoxItem
{
	public static final int titleColor = LocalizedStrings.getColor("BOXITEM_COLOR_TEXT_TITLE");
    public static final int focusColor = LocalizedStrings.getColor("BOXITEM_COLOR_TEXT_FOCUS");
    public static final int textColor = LocalizedStrings.getColor("BOXITEM_COLOR_TEXT");

	public abstract String getTitle();
	public abstract String getText();
	public abstract Font getFont();
	public abstract int getLineCount();

	public int getItemHeight()
	{
		// Two pixels of padding go around each line. For example, 2 lines with a 10-pixel font
		// give (1+2)*2 + 2*10 = 26.
		return (1 + getLineCount()) * 2 + getLineCount() * getFont().getHeight();
	}

	/**
	 * Each character becomes '*', so the masked text has the same length as the original and
	 * wrapper positions line up with it.
	 */
	private final String maskText(String s)
	{
		StringBuffer sb = new StringBuffer("");
		for(int i=0; i<s.length(); i++)
			sb.append('*');
		return sb.toString();
	}

	public void paint(Graphics g)
	{
		super.paint(g);

		g.setFont(getFont());
		g.setColor(titleColor);
		g.drawString(getTitle(), 2, 2, Graphics.TOP | Graphics.LEFT);

		if(!isSelected())
			g.setColor(textColor);
		else
			g.setColor(focusColor);

		// Only the first line is pushed right by the title width; it is reset to 0 after the first
		// line is drawn.
		int translated = getFont().stringWidth(getTitle());

		WordWrapper ww = new WordWrapper(maskText(getText()), getFont());

		for(int i=0; ww.hasMoreText() && i < getLineCount(); i++)
		{
			String s;
			if(i != getLineCount()-1)
				s = ww.nextWrappedLine(getWidth() - 4 - translated);
			else
				s = cutText(maskText(getText()).substring(ww.getPosition()), getWidth() - 4 - translated, getFont());

			g.drawString(s, 2 + translated, 2 + (2 * i) + (i*getFont().getHeight()), Graphics.TOP | Graphics.LEFT);
			translated = 0;
		}

	}

	public static String cutText(String s, int pixels, Font f)
	{
		if (f.stringWidth(s) < pixels)
			return s;

		// The search starts at half the pixel width and is capped at length-2, then shrinks the
		// prefix until it fits with "...". It throws when even "..." alone is too wide.
		int mid = pixels / 2;
		if (mid > s.length() - 2)
			mid = s.length() - 2;

		for (int i = mid; i >= 0; i--)
		{
			if (f.stringWidth(s.substring(0, i) + "...") < pixels)
				return s.substring(0, i).trim() + "...";
		}

		throw new IllegalStateException("invalid string to cut s=" + s + ",maxpixels=" + pixels);
	}
}
