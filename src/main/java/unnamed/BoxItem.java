package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A base item class for the data that is displayed in the message boxes.
 * It is responsible for the bg and border colors, and for the selection state.
 */
public abstract class BoxItem implements Paintable{
  public final static int currentBgColor = LocalizedStrings.getColor("BOXITEM_BGCOLOR_MESSAGE_CURRENT");
  public final static int messageBgColor = LocalizedStrings.getColor("BOXITEM_BGCOLOR_MESSAGE");
  public final static int borderColor = LocalizedStrings.getColor("BOXITEM_COLOR_MESSAGE_BORDER");

  private int height = 0;
  private int width = 0;
  private boolean selected = false;

  public BoxItem() {

  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Only a selected item paints anything; unselected items leave the background as is.
   */
  public void paint(Graphics g) {

    if (selected) {
       // Draw background and border of the selected item
       g.setColor(currentBgColor);
       // Width minus one keeps the right border edge inside the item.
       g.fillRoundRect(0, 0, getWidth() - 1,
                       getItemHeight(), 8, 8);
       g.setColor(borderColor);
       g.drawRoundRect(0, 0, getWidth() - 1, getItemHeight(), 8, 8);
     }
  }

  public boolean isSelected() {
    return selected;
  }

  public boolean isInteractive() {
    return true;
  }

  public boolean isVisible() {
    return true;
  }

  public int getHeight() {
    return getItemHeight();
  }

  /**
   * Returns the height of the item. This is 0 if no height has been set.
   */
  public int getItemHeight() {
    return height;
  }

  public int getWidth() {
    return width;

  }

  public void setWidth(int width) {
    this.width = width;
  }
}
