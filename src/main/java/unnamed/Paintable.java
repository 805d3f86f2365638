package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawable element with a settable width and selection state.
 */
public interface Paintable {
	/**
	 * Sets the width of this drawable element.
	 */
	void setWidth(int width);

	/**
	 * Returns the width of the drawable element.
	 */
	int getWidth();

	/**
	 * Paints the drawable element.
	 */
	void paint(Graphics g);

	void setSelected(boolean selected);

	int getHeight();

	boolean isVisible();

	/** Whether FIRE on this element does something. */
	boolean isInteractive();
}
