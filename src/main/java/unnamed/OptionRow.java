/*
 * Draws a title row whose option keys appear one per line, the first beside the title, each cut to
 * the width left over.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class OptionRow extends LabeledTextItem {

	public abstract KeyValueSource[] getOptions();

	public int getLineCount() {
        return 1 + getOptions().length;
	}
	
	public String getText() {
		return "";
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		if (!isSelected()) {
			g.setColor(textColor);
		} else {
			g.setColor(focusColor);
		}
		
		int prefixWidth = getFont().stringWidth(getTitle());
		
		for (int i = 0; i < getOptions().length; i++) {
			// Line i starts at y = (i + 1) * 2 + i * font height, e.g. 16 for i = 1 with a
			// 12-pixel font.
			g.drawString(cutText(getOptions()[i].getKey(), getWidth() - 4 - prefixWidth, getFont()), 2 + prefixWidth, (i + 1) * 2 + i * getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
			prefixWidth=0;
		}

	}


}
