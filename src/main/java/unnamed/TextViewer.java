/*
 * Shows a title over scrollable word-wrapped text, either a fixed string from setText or text
 * streamed from a StreamConnection in chunks of 5120 chars. Streaming double-buffers: current is
 * the buffer on screen and a background thread fills the other, publishing it as pending. When the
 * on-screen wrapper runs out, switchWrapper either starts the next load or builds a wrapper over
 * the pending buffer, and scroll swaps the two wrappers and buffers. State shared between the UI
 * and loader threads is guarded by this, while the loading flag alone is guarded by loadLock.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextViewer extends ScrollableCanvas implements Resettable {
    /**
     * True until the first chunk is read; that chunk goes straight into current instead of waiting
     * as pending.
     */
    private boolean first;
    private char buffer[], altBuffer[];

    private char current[];
    /**
     * The buffer most recently filled; when it is the same array as current, no new chunk is
     * waiting.
     */
    private char pending[];
    /**
     * Set once the end of the text has been drawn; it blocks further forward scrolling and pins
     * the scrollbar at 100.
     */
    private boolean pendingRepaint;
    private boolean loading;
    private final boolean wrap;
    private InputStreamReader reader;
    private final String title;
    private StreamConnection source;
    private WordWrapper currentWrapper;
    /**
     * Wrapper over the buffer not on screen: either the newly loaded chunk or the chunk just
     * scrolled away from.
     */
    private WordWrapper otherWrapper;
    private final Font titleFont;
    public Logger log;
    private Object loadLock;
    private boolean endReached;
    private Font bodyFont;
    private String loadingText;

    private int totalRead;
    private int sourceSize;
    /**
     * Number of chunks before the one on screen, used to place the streamed scrollbar.
     */
    private int chunkIndex;
    private int totalSize;
    /**
     * Lines still to scroll on the next paint; scroll reduces it as lines move.
     */
    private int pendingScroll;

    private Command clearKeyCommand, endKeyCommand;

    private CommandListener listener;

    
    /**
     * Tried in this order by initReader before the platform default and "ASCII".
     */
    private static final String CHARSETS[]={
            "UTF-8","ISO-8859-1","ISO-8859-15","US-ASCII"
    };



    public void setCommandListener(CommandListener listener, Command clearKeyCommand, Command endKeyCommand) {
        this.listener= listener;
        this.clearKeyCommand= clearKeyCommand;
        this.endKeyCommand= endKeyCommand;
    }

    public int getPosition() {
        return currentWrapper.getLineIndex();
    }

    public TextViewer(String title, boolean wrap){
        // Unlike the one-argument constructor, this one allocates no character buffers and takes
        // wrap from its argument.
        first = true;                
        pending = null;
        pendingScroll = 0;
        pendingRepaint = false;
        loading = false;
        loadLock = new Object();
        endReached = false;        
        currentWrapper = null;
        otherWrapper = null;
        log = Logger.getInstance();
        loadingText = (new StringBuffer()).append(LocalizedStrings.getString("loading")).append("...").toString();        
        this.wrap=wrap;
        this.title = title;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public TextViewer(String title) {
        wrap=true;
        first = true;                
        pending = null;
        pendingScroll = 0;
        pendingRepaint = false;
        loading = false;
        loadLock = new Object();
        endReached = false;        
        currentWrapper = null;
        otherWrapper = null;
        log = Logger.getInstance();
        loadingText = (new StringBuffer()).append(LocalizedStrings.getString("loading")).append("...").toString();        
        this.title = title == null? LocalizedStrings.getString("message"): title;
        titleFont= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        // Two buffers of one chunk each, swapped as chunks are shown and loaded.
        buffer= new char[5120];
        altBuffer= new char[5120];
        
        current= buffer;
        
    }
    
    public void setText(String text){
        // All three fields share one array, so pending == current; with endReached set,
        // switchWrapper never loads or swaps.
        buffer = current= pending= text.toCharArray();
        altBuffer= null;
        reader=null;
        endReached= true;
        log.fine("TextViewer initialized with static text of length " + text.length());
    }

    public void setSource(StreamConnection source) {
        if (source == null)
           throw new NullPointerException("Null Stream!");
        // Counters restart for the new source, and the first chunk load begins on a background
        // thread.
        totalSize = source.getSize();
        totalRead = 0;
        sourceSize = 0;
        chunkIndex = 0;
        this.source = source;
        repaint();
        
        readNextChunk();

    }

    
    public void paint(Graphics g){
        g.setColor(0xFFFFFF);                
        g.fillRect(0, 0, getContentWidth(true), getHeight());
        g.setColor(LabeledTextItem.textColor);

        
        Font f = g.getFont();        
        // Lines are laid out 2 px apart.
        int lineHeight = f.getHeight() + 2;

        g.setFont(titleFont);
        g.drawString(title, getContentWidth(true) / 2, 0, Graphics.TOP | Graphics.HCENTER);        
        g.setFont(f);
        
        int startY = titleFont.getHeight() + 4;
        // The body starts 4 px below the title, and that offset becomes the top margin.
        setMargin(startY,TOP_MARGIN);

        // The body font is only known once paint has run; until then switchWrapper returns null.
        bodyFont = g.getFont();

        
        if(isLoading() && currentWrapper == null){
            g.drawString(loadingText, 1, startY, Graphics.TOP | Graphics.LEFT);
            return;
        } else {
            drawText(g, startY, lineHeight, getHeight() - startY);
        }
    }

    private char[] otherBuffer() {
        return current == buffer? altBuffer: buffer;
    }

    /**
     * otherWrapper is only offered for scrolling back when no newer chunk has replaced the other
     * buffer, because readChunk clears it whenever it overwrites that buffer.
     */
    private synchronized WordWrapper getReadyWrapper() {
        if(pending == current)
            return otherWrapper;
        return null;
    }

    /**
     * Returns null while loading or before the first paint. With no new chunk and the end not
     * reached, it starts a load and returns null. With a pending chunk it reuses or builds its
     * wrapper, shortening the first line by the width of currentLine so the two halves fit on one
     * row.
     */
    private synchronized WordWrapper switchWrapper(String currentLine) {
        if(isLoading() || (bodyFont == null))
            return null;
        else if((pending == current) && !endReached){
            readNextChunk();
            return null;            
        } else if(pending != current) {
            if(otherWrapper != null){ 
                otherWrapper.reset();                
                return otherWrapper;
            }
            log.finest("Switching wrapper at " + currentLine);
            otherWrapper = new WordWrapper(otherBuffer(), 0, bodyFont);
            otherWrapper.setPreserveNewlines(wrap);
            otherWrapper.setFirstLineWidth(getWidth() - bodyFont.stringWidth(currentLine) - 1);
            otherWrapper.wrapToWidth(getContentWidth(false) - 1);
            return otherWrapper;
        } 
            
        return null;
    }

    private synchronized void drawText(Graphics g, int startY, int height, int totalHeight) {
        
        // The first wrapper is built lazily because bodyFont comes from paint.
        if(currentWrapper == null){
            currentWrapper = new WordWrapper(current, 0, bodyFont);
            currentWrapper.setPreserveNewlines(wrap);
            currentWrapper.wrapToWidth(getContentWidth(false) - 1);
        }

        if((pendingScroll > 0) && (currentWrapper != null)){
            scroll(pendingScroll);
        }

        // Paired with currentWrapper.reset() after the loop, around the lines that drawing
        // consumes with takeNextLine.
        currentWrapper.saveLineIndex();
        
        WordWrapper wrapper = currentWrapper;
        
        int currentY = startY;
        while((wrapper != null) && wrapper.hasNextLine() && (currentY < totalHeight)){            
            String line = wrapper.takeNextLine();

            // The last line of a chunk is joined with the first line of the next chunk's wrapper.
            // If no next wrapper is available and the end has been reached, the end is marked as
            // shown.
            if(!wrapper.hasNextLine() && !isLoading()){
                wrapper = switchWrapper(line);
                if((wrapper != null) && wrapper.hasNextLine()){
                    line += wrapper.takeNextLine();
                } else if(endReached){
                    pendingRepaint = true;
                }
            }
                        
            // While loading, once drawing is within two lines of the bottom or has no next
            // wrapper, the loading text takes that row and the loop ends.
            if(((currentY > totalHeight - 2 * height) || (wrapper == null))
                    && isLoading()){
                line = loadingText;
                currentY = totalHeight;
            }            
            g.drawString(line, 1, currentY, Graphics.TOP | Graphics.LEFT);
            currentY += height;
        }
        currentWrapper.reset();

        int scrollIndex;
        if(source != null){

            setScrollEnabled(VERTICAL_SCROLL_ONLY);            
            
            int lineCount = currentWrapper.getLineCount();

            int thisOffset, lastOffset;
            // Position as chars: whole chunks before this one plus the share of this chunk
            // scrolled. With chunkIndex 1, lineIndex 10, 60 lines and 10 on screen, 100/50 gives
            // 20 percent and 5120*20/100 = 1024, so 6144 in total.
            thisOffset = chunkIndex * 5120;
            thisOffset += (int) (5120.0F * (int)((float)currentWrapper.getLineIndex() * (100.0 / (float)(lineCount - getHeight() / height))) / 100.0);

            // Converts that to a percentage of totalSize, which comes from source.getSize().
            lastOffset= (int) ((float)thisOffset * (100.0 / totalSize));

            // Integer division makes this size 1.
            setThumbSize(100/100, VERTICAL_SCROLL_ONLY);
            if(isPendingRepaint()){
                paintScrollBars(g, 0, 100);
            } else {
                paintScrollBars(g, 0, lastOffset);
            }
            
        } else {
            scrollIndex = currentWrapper.getLineCount() - getHeight() / height;
            if(scrollIndex > 0){
                setScrollEnabled(VERTICAL_SCROLL_ONLY);                
                int thisOffset = (int) ((float)currentWrapper.getLineIndex() * (100.0 / (float)scrollIndex));
                int thumbSize = (int) ((float)(getHeight() / height) * (100.0 / (float)currentWrapper.getLineCount()));
                setThumbSize(thumbSize, VERTICAL_SCROLL_ONLY);
                if(isPendingRepaint()){
                    paintScrollBars(g, 0, 100);
                } else {
                    paintScrollBars(g, 0, thisOffset);
                }
            }
        }        
    }
    
    private boolean isLoading() {
        synchronized(loadLock){            
            return loading;
        }
    }
    
    /**
     * Up and down move one line, and left and right move four.
     */
    private int keyToScroll(int keyCode){
        switch(keyCode){
            case Canvas.UP:
                return -1;
            case Canvas.DOWN:
                return 1;
            case Canvas.LEFT:
                return -4;
            case Canvas.RIGHT:
                return 4;
            default:
                return 0;                
        }
    }

    public void keyReleased(int keyCode) {
        // Releasing key code -11 cancels what its press scheduled, then reports endKeyCommand to
        // the listener.
        if(keyCode==-11){
            TaskScheduler.cancel();
        }
        if (keyCode==-11)
            if (listener!=null){
                listener.commandAction(endKeyCommand,this);
            }
    }
    
    public void keyPressed(int keyCode){
        int gameKeyCode = getGameAction(keyCode);
        int moveAmount = keyToScroll(gameKeyCode);

        if(keyCode==-11){
            TaskScheduler.schedule();
        }
        // Key code -8 reports clearKeyCommand; because it maps to no scroll it also reaches the
        // superclass.
        if (keyCode==-8){
            if (listener!=null){
                listener.commandAction(clearKeyCommand,this);
            }
        }
        if (moveAmount!=0){
            // Scrolling is ignored while a chunk is loading.
            if ((isLoading()))
                return;
            scroll(moveAmount);
            repaint();
        } else {
            super.keyPressed(keyCode);
        }
    }
    
    public void keyRepeated(int keyCode){
        int moveAmount = keyToScroll(getGameAction(keyCode));
        
        if(moveAmount != 0){
            if ((isLoading()))
                return;
            // Held keys move twice the single-press amount.
            scroll(2 * moveAmount);
            repaint();            
        } else {
            super.keyRepeated(keyCode);
        }
    }

    public void setPendingScroll(int slide) {
        pendingScroll = slide;
    }

    private synchronized boolean isPendingRepaint() {
        return pendingRepaint;
    }

    private synchronized void clearPendingRepaint() {
        pendingRepaint = false;
    }

    private void scroll(int moveAmount) {
        synchronized(this){
            if(currentWrapper == null)
                return;
        }
        
        // Backward: step back through the current chunk, and if lines remain, swap in the previous
        // chunk's wrapper when getReadyWrapper still offers it, decrementing chunkIndex.
        if(moveAmount <= 0){
            clearPendingRepaint();
            int i = moveAmount;
            synchronized(currentWrapper){
                while(i < 0 && currentWrapper.hasPreviousLine()){
                    currentWrapper.retreatLine();
                    i++;
                }
                // overscroll: continue in the previous chunk if it is ready
                if(i < 0) {
                    synchronized(this){                
                        WordWrapper preWrapper = getReadyWrapper();
                        if(preWrapper != null){
                            otherWrapper = currentWrapper;
                            currentWrapper = preWrapper;
                            // After the wrapper swap, otherBuffer() returns the buffer the new
                            // current wrapper reads.
                            current = otherBuffer();
                            chunkIndex--;
                            synchronized(currentWrapper){
                                while(i < 0 && currentWrapper.hasPreviousLine()){
                                    currentWrapper.retreatLine();
                                    i++;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Forward scrolling stops once the end has been drawn.
            if(isPendingRepaint())
                return;
            int i = 0;

            synchronized(currentWrapper){
                while(i < moveAmount && currentWrapper.hasNextLine()){
                    currentWrapper.advanceLine();
                    i++;
                }
            }
            // Short of the target, or on the chunk's last line, the next chunk is needed. A null
            // from switchWrapper means it is loading or absent, so only the lines already moved
            // are deducted from pendingScroll.
            if(i < moveAmount || !currentWrapper.hasNextLine()){
                // load next wrapper here.
                synchronized(this){
                    WordWrapper nextWrapper = switchWrapper(currentWrapper.getLastLine());
                    if(nextWrapper == null){
                        if(pendingScroll > 0)
                            pendingScroll -= i;
                        return;
                    }

                    otherWrapper = currentWrapper;
                    currentWrapper = nextWrapper;
                    current = otherBuffer();                            
                    chunkIndex++;
                }
                
                if(pendingScroll > 0)
                    pendingScroll++;
                
                synchronized(currentWrapper){
                    while(i < moveAmount && currentWrapper.hasNextLine()){
                        currentWrapper.advanceLine();
                        i++;
                    }
                }
            }

            if(pendingScroll > 0)
                pendingScroll -= i;
        } 
    }

    private void readNextChunk() {

        // Only one load runs at a time; a second call returns while loading is set.
        synchronized(loadLock){
            if(loading)
                return;
            loading = true;
        }

        log.fine("Read next chunk");

        new Thread (new Runnable() {

            public void run() {
                try {
                    // The first load opens the reader and reads the first chunk, and later loads
                    // read the next chunk from that reader.
                    if(getReader(TextViewer.this) == null){
                        startInit(TextViewer.this);
                    } else {
                        readChunkOf(TextViewer.this, getReader(TextViewer.this));
                    }
                } catch (Throwable e) {
                    log.errorWithTrace("Failed to read next chunk.", e);
                    // Clearing the flag after a failure lets a later call try again.
                    synchronized(loadLock){
                        loading = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Makes up to six attempts: the four CHARSETS, the platform default, then "ASCII". Each opens
     * the stream and reads the first chunk, stopping at the first success. If every attempt fails,
     * the text of the last exception is read in as the displayed content.
     */
    private synchronized void initReader() {
        Throwable ex = null;
        log.finest("Initializing reader with " + source);
        // Each pass tries the next charset, then the platform default, then ASCII.
        for(int i = 0; i < CHARSETS.length + 2; i++){
            try {
                InputStream in = source.openInputStream();
                if(i < CHARSETS.length){
                    reader = new InputStreamReader(in, CHARSETS[i]);
                } else if (i == CHARSETS.length){                    
                    reader = new InputStreamReader(in);
                } else if (i == CHARSETS.length + 1){                    
                    reader = new InputStreamReader(in, "ASCII");
                }
                readChunk(reader);
                ex=null;
                break;
            }catch(IOException e){
                log.finest("Failed with encoding " + i + " " + e);
                ex=e;
            }catch(Exception e){
                log.errorWithTrace("Failed to read chunk", e);
                ex=e;
            }
            // Resets the source after a failed attempt before the next charset is tried.
            source.reset();
        }

        if(reader == null && ex == null)
            ex=new Exception("Failed to initialize reader, see logs");

        if(ex != null) {
            reader=new InputStreamReader(new ByteArrayInputStream(ex.toString().getBytes()));
            try {
                readChunk(reader);
            } catch (IOException e) {}
        }
        log.fine("TextViewer initialized with dynamic text and title " + title);
    }

    private void readChunk(InputStreamReader next) throws IOException {

        log.finest("Reading next chunk");
        
        // Always fills the buffer not on screen.
        char readBuffer[]= current==buffer? altBuffer: buffer;

        int len = 0, total = 0;
        // Reads until the buffer is full or the stream ends; a zero-length read loops again. For
        // example, 3000 chars and then -1 leaves total 3000 and marks the end.
        while((total < readBuffer.length && (len = reader.read(readBuffer, total, readBuffer.length - total)) > 0) || (len == 0)){
            total += len;
            totalRead += len;
        }

        synchronized(this){
            // Publishing the buffer makes pending differ from current, and otherWrapper is dropped
            // because it wrapped this buffer's old contents.
            pending = readBuffer;
            otherWrapper = null;
            
            if(len < 0){

                endReached = true;

                // A zero char after the last one read marks the end of the text.
                readBuffer[total] = 0;

                log.fine("last read");
                
                try {
                    next.close();                    
                } catch (IOException e) {}
            }

            synchronized(loadLock){                
                loading = false;
            }
            
            if(first){
                first = false;
                current = readBuffer;
            }
        }
        
        log.finest("Repainting");
        // Asks for a repaint through the display's serial queue as well as directly.
        Display.getDisplay(AomClient.getInstance()).callSerially(new Runnable() {
            public void run() {
                repaint();
            }
        });
        repaint();    
        log.fine("read " + total + " bytes");
    }
    
    
    public void reset() {
        closeSource();
    }

    /**
     * The close runs on a new thread, so the caller returns without waiting for it; the source
     * field itself stays set.
     */
    public void closeSource() {
        if(source != null){
            final StreamConnection stream = source;
            new Thread (){
                private final StreamConnection sourceStream;
                
                {
                    this.sourceStream = stream;
                }
                public void run() {
                    sourceStream.close();
                }
            }.start();
        }
    }

    /**
     * Static accessors used by the loader thread started in readNextChunk.
     */
    public static InputStreamReader getReader(TextViewer textViewer){
        return textViewer.reader;
    }

    public static void startInit(TextViewer textViewer){
        textViewer.initReader();
    }

    public static void readChunkOf(TextViewer textViewer, InputStreamReader next)
        throws IOException
    {
        textViewer.readChunk(next);
    }
}
