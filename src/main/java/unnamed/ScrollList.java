package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Paints a vertical list of Paintable items with a selection, a scroll offset and a thin
 * scrollbar. Items sit 2 px in from the left and the right 4 px holds the scrollbar, each visible
 * item taking its height plus one pixel for a separator line. setSelectedIndex moves the offset so
 * the selected item stays in view, and updateThumb turns the visible heights into thumb size and
 * position. setWidth should come before addItem, because addItem sizes each new item from the
 * current width.
 */
public class ScrollList implements Paintable {
    
    
    
    /*
     * A column of items.
     * 
     */
    
    
    public static final int itemBgColor = LocalizedStrings.getColor("BGCOLOR_ITEM_LIST");
    
    public static final int scrollbarColor = LocalizedStrings.getColor("COLOR_SCROLLBAR");

    /**
     * Right end of the separator lines: width minus the inset, scrollbar and one more pixel.
     */
    public int contentWidth;
    private final Vector items;
    private int selectedIndex;
    private int width = 0;
    private int height = 0;
    


    /**
     * Vertical translation applied to items when painting; it goes negative as the list scrolls
     * down.
     */
    private int scrollOffset;
    private int thumbHeight;
    private int thumbY;
    
    public ScrollList(){
        items = new Vector();
        selectedIndex = 0;
    }
    
    public void addItem(Paintable p){
        // Items get the list width minus the 2 px inset and 4 px scrollbar, so a width of 0 at
        // this point gives them -6.
        p.setWidth(width - 2 - 4);
        items.addElement(p);
        updateThumb();
    }
    
    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void paint(Graphics g) {
        //draw scrollbar
        g.clipRect(0, 0, getWidth(), getHeight());
        g.setColor(itemBgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(scrollbarColor);
        g.drawLine(getWidth() - 2, 0, getWidth() - 2, getHeight());
        // The thumb starts one pixel to the left of the bar line and is drawn from thumbY and
        // thumbHeight computed in updateThumb.
        g.fillRect(getWidth() - 4 + 1, thumbY, 4, thumbHeight);
        //paint menu
        g.translate(2,scrollOffset);
        int index = 0;
        for(Enumeration en=items.elements(); en.hasMoreElements(); index++){
            Paintable t=(Paintable)en.nextElement();
            if (t.isVisible()){
                // index counts hidden items too, so it matches the selectedIndex positions in
                // items.
                t.setSelected(index == selectedIndex);
                t.paint(g);
                g.setColor(BoxItem.borderColor);
                // Moves the origin below the item plus one pixel; the separator is then drawn on
                // that spare pixel.
                g.translate(0, t.getHeight()+1);
                g.drawLine(2, 0, contentWidth, 0);
            }
        }
    }

    public boolean isVisible() {
        return true;
    }

    public void setSelected(boolean selected) {
    }

    public boolean isInteractive() {
        return true;
    }
    
    public int getSelectedIndex(){
        return selectedIndex;
    }
    
    /**
     * i must name an existing item, since the enumeration is advanced i + 1 times.
     */
    public void setSelectedIndex(int i){
        selectedIndex = i;
        //if selected item is partially invisible auto scroll to it.
        Enumeration e = items.elements();
        int topItem = 0;
        for(int n = 0; n < i; n++){
            Paintable t=(Paintable)e.nextElement();
            if (t.isVisible()){
                topItem+=t.getHeight()+1;
            }
        }
        Paintable p=(Paintable)e.nextElement();
        // If the item starts above the view its top is placed 3 px into it. If it runs past the
        // bottom, the offset puts its bottom 5 px above the edge; with height 100, top 120 and
        // item height 20 the offset is 100 - 145 = -45.
        if (scrollOffset + topItem <0){
            scrollOffset= -(topItem - 4 + 1);
        } else if (scrollOffset + topItem + p.getHeight() >= getHeight()){
            scrollOffset= getHeight() - (topItem + p.getHeight() + 4 + 1);
        }
        updateThumb();
    }
    
    public Paintable getItem(int index){
        return (Paintable)items.elementAt(index);
    }
    
    public Paintable getSelectedItem(){
        return getItem(selectedIndex);
    }

    /**
     * Each visible item counts height + 1. With height 100, a total of 400, the selected item 39
     * high and 120 px above it, thumbHeight is 100*39/400 = 9 and thumbY is 30. With no visible
     * items the old thumb values stay.
     */
    private void updateThumb() {
        Enumeration e = items.elements();
        int topItem = 0;
        int totalSize = 0;
        int index = 0;
        for(;e.hasMoreElements();index++){
            Paintable p=(Paintable)e.nextElement();
            if (p.isVisible()){
                if (index<selectedIndex){
                    topItem+=p.getHeight()+1;
                }
                totalSize+=p.getHeight()+1;
            }
        }
        if (totalSize<=0)return;
        thumbHeight = height * getSelectedItem().getHeight() / totalSize;
        thumbY = height * topItem / totalSize;
    }

    public void setWidth(int width) {
        this.width = width;
        contentWidth= width - 2 - 4 - 1;
    }

    public void setHeight(int height) {
        this.height = height;
        updateThumb();
    }

    /**
     * Unlike setSelectedIndex this changes neither the selection nor the thumb, and it does
     * nothing when all visible items fit in the height.
     */
    public void scrollToItem(int index) {
        Enumeration e = items.elements();
        int topItem = 0;
        int totalSize = 0;
        int idx = 0;
        for(;e.hasMoreElements();idx++){
            Paintable p=(Paintable)e.nextElement();
            if (p.isVisible()){
                if (idx<index){
                    topItem+=p.getHeight()+1;
                }
                totalSize+=p.getHeight()+1;
            }
        }
        if (totalSize<=getHeight())return;
        scrollOffset= -(topItem - 4 + 1);
    }
    
}
