/*
 * Base canvas that draws optional 8-pixel scroll bars along the right and bottom edges, inside
 * configurable margins. Subclasses choose the active bars with setScrollEnabled and set thumb
 * sizes as a percentage of the track with setThumbSize. From their own paint, they call
 * paintScrollBars with positions in percent. getWidth and getHeight shrink by 8 pixels for each
 * active bar, so content laid out with them leaves room for the bars. The full canvas size is read
 * once, in the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ScrollableCanvas extends Canvas
{
    /**
     * Direction values are bit flags and can be ORed; 3 means both bars.
     */
    public static final int HORIZONTAL_SCROLL_ONLY = 1;
    public static final int VERTICAL_SCROLL_ONLY = 2;
    public static final int NO_SCROLL = 0;

    /**
     * Margin types are bit flags. SCREEN_MARGIN, 15, is all four bits together, so passing it as a
     * type sets every margin.
     */
    public static final int TOP_MARGIN = 1;
    public static final int BOTTOM_MARGIN = 2;
    public static final int LEFT_MARGIN = 4;
    public static final int RIGHT_MARGIN = 8;
    //PERIMITER MARGIN - DEFAULT VALUE
    public static final int SCREEN_MARGIN = 15;
    
    /**
     * Thumb sizes are percentages of the track length, not pixels.
     */
    private int horizontalThumbSize;
    private int verticalThumbSize;
    private boolean horizontalScrollEnabled;
    private boolean verticalScrollEnabled;
    private int topMargin;
    private int bottomMargin;
    private int leftMargin;
    private int rightMargin;
    private Logger log;
    /**
     * The canvas size read at construction; bar geometry uses these where it needs the full extent
     * rather than the narrowed getWidth or getHeight.
     */
    private final int fullWidth;
    private final int fullHeight;
    
    public ScrollableCanvas()
    {

        super();
        
        //Init default values
        setMargin(0, SCREEN_MARGIN);
        // Together with the preceding margin call, which uses SCREEN_MARGIN as the type and so
        // sets all four margins to 0, the defaults are 8 percent thumbs and no bars.
        setThumbSize(8, HORIZONTAL_SCROLL_ONLY | VERTICAL_SCROLL_ONLY);
        setScrollEnabled(NO_SCROLL);
        
        //Init width and height
        fullWidth = super.getWidth();
        fullHeight = super.getHeight();
        
        log = Logger.getInstance();
    }
    
    public int getWidth()
    {
        return verticalScrollEnabled ? fullWidth - 8 : fullWidth;
    }

    public int getHeight()
    {
        return horizontalScrollEnabled ? fullHeight - 8 : fullHeight;
    }

    /**
     * Ignores the scroll state: with false it always subtracts 8, the width of one bar.
     */
    public int getContentWidth(boolean inclMargin)
    {
    	if (inclMargin)
    		return fullWidth;
    	else
    		return fullWidth - 8;
    }

    public void setThumbSize(int size, int direction)
    {
        if((direction & HORIZONTAL_SCROLL_ONLY) == HORIZONTAL_SCROLL_ONLY)
            horizontalThumbSize = size;
        if((direction & VERTICAL_SCROLL_ONLY) == VERTICAL_SCROLL_ONLY)
            verticalThumbSize = size;
    }
    
    private void paintVerticalBar(Graphics g, int scrollAmount)
    {
        final int x = leftMargin;
        final int y = topMargin;
        final int endx = fullWidth - rightMargin;
        final int endy = getHeight() - bottomMargin;

        // The track is the bar span minus 8 pixels for each arrow; the thumb is verticalThumbSize
        // percent of it, clamped to at least 8 and at most the track.
        int size = ((endy - y) - 16) * verticalThumbSize / 100;

        if(size < 8)
            size = 8;

        if(size > (endy - y) - 16)
            size = (endy - y) - 16;

        // The thumb moves through the free part of the track in proportion to scrollAmount,
        // starting just past the top arrow.
        int amount = ((endy - y) - 16 - size) * scrollAmount / 100  + y + 8;

        final int color = g.getColor();
        
        g.setColor(0xffffff);
        g.fillRect(endx - 8, y, 8, endy - y);
        g.setColor(0x000000);
        g.fillTriangle(endx - 4, y, endx - 8, y + 8, endx, y + 8);
        g.fillTriangle(endx - 4, endy, endx - 8, endy - 8, endx, endy - 8);
        g.setColor(0x90);
        g.fillRect(endx - 8, amount, 8, size);

        g.setColor(color);
    }
    private void paintHorizontalBar(Graphics g, int scrollAmount)
    {   
        final int x = leftMargin;
        final int y = topMargin;
        // getWidth is used for the right end, so the horizontal bar stops short of the vertical
        // bar's column when that bar is on, leaving the corner square free.
        final int endx = getWidth() - rightMargin;
        final int endy = fullHeight - bottomMargin;
        
        // Example with margins 0, a full width of 176 and no vertical bar: the span is 176 and the
        // track 160. At 88 percent the thumb is 140, and at scrollAmount 50 it starts at (160 -
        // 140) * 50 / 100 + 0 + 8 = 18.
        int size = ((endx - x) - 16) * horizontalThumbSize / 100;

        if(size < 8)
            size = 8;

        if(size > (endx - x) - 16)
            size = (endx - x) - 16;

        int amount = ((endx - x) - 16 - size) * scrollAmount / 100  + x + 8;

        final int color = g.getColor();
        
        g.setColor(0xffffff);
        g.fillRect(x, endy - 8, endx - x, 8);
        g.setColor(0x000000);
        g.fillTriangle(endx, endy - 4, endx - 8, endy - 8, endx - 8, endy);
        g.fillTriangle(x, endy - 4, x + 8, endy - 8, x + 8, endy);
        g.setColor(0x90);
        g.fillRect(amount, endy - 8, size, 8);

        g.setColor(color);
    }
    /**
     * Fills the 8 by 8 square where the two bars meet and draws an X across it, restoring the
     * colour and stroke style afterwards.
     */
    private void paintCorner(Graphics g)
    {   
        //Paint Scroll bar corner
        final int color = g.getColor();

        final int style = g.getStrokeStyle();
        
        g.setColor(0xaaaaaa);
        g.fillRect(fullWidth - 8 - rightMargin, fullHeight - 8 - bottomMargin, 8, 8);
        g.setColor(0x000000);

        g.setStrokeStyle(g.SOLID);
        g.drawLine(fullWidth - 8 - rightMargin, fullHeight - 8 - bottomMargin, fullWidth - rightMargin, fullHeight - bottomMargin);
        g.drawLine(fullWidth - 8 - rightMargin, fullHeight - bottomMargin, fullWidth - rightMargin, fullHeight - 8 - bottomMargin);
        g.setStrokeStyle(style);
        g.setColor(color);        
    }
    
    /**
     * Positions are clamped to 0 to 100 percent; 0 puts the thumb at the top or left end, and 100
     * at the bottom or right end.
     */
    public void paintScrollBars(Graphics g, int horizontal, int vertical)
    {
      if(horizontal < 0) horizontal = 0;
      if(horizontal > 100) horizontal = 100;
    
      if(vertical < 0) vertical = 0;
      if(vertical > 100) vertical = 100;
      
      if(verticalScrollEnabled && horizontalScrollEnabled)
      {
          paintCorner(g);
      }
      if(horizontalScrollEnabled)
      {
          paintHorizontalBar(g, horizontal);
      }

      if(verticalScrollEnabled)
      {
          paintVerticalBar(g, vertical);
      } 
    }
  
    public abstract void paint(Graphics g);
  
    /**
     * Each set bit in type assigns the same amount to that margin; margins whose bits are clear
     * keep their values.
     */
    public void setMargin(int amount, int type)
    {
        if((type & TOP_MARGIN) == TOP_MARGIN)
            topMargin = amount;
         
        if((type & BOTTOM_MARGIN) == BOTTOM_MARGIN)
            bottomMargin = amount;
        
        if((type & LEFT_MARGIN) == LEFT_MARGIN)
            leftMargin = amount;
        
        if((type & RIGHT_MARGIN) == RIGHT_MARGIN)
            rightMargin = amount;
    }
    
    /**
     * Each direction bit turns its own bar on or off; getWidth and getHeight read those flags, so
     * they change together.
     */
    public void setScrollEnabled(int isEnabled)
    {
        if((isEnabled & HORIZONTAL_SCROLL_ONLY) == HORIZONTAL_SCROLL_ONLY)
            horizontalScrollEnabled = true;
        else
            horizontalScrollEnabled = false;
        
        if((isEnabled & VERTICAL_SCROLL_ONLY) == VERTICAL_SCROLL_ONLY)
            verticalScrollEnabled = true;
        else
            verticalScrollEnabled = false;
    }
}
