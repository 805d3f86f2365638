package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

public class RecordChangeNotifier implements RecordListener
{
    private final Vector listeners = new Vector();

    /**
     * Adds a callback to the listeners. 
     *
     * @param cb the Callback that handles the event.
     */
    public void addListener( Callback cb )
    {
        // Duplicates are allowed, so the same callback can be notified more than once.
        listeners.addElement( cb );
    }

    /**
     * Removes that callback.
     *
     * @param cb The Callback that handles the event. 
     */
    public void removeListener( Callback cb )
    {
        listeners.removeElement( cb );
    }

    public void recordAdded(RecordStore rs, int recordId)
    {
	notifyListeners();
    }

    public void recordChanged(RecordStore rs, int recordId)
    {
        // When reportNextChange is false, the next change or delete is not reported, and the flag is
        // set back to true so the skip happens only once.
        if (MailboxCanvas.reportNextChange) { 
            notifyListeners(); 
        }
        MailboxCanvas.reportNextChange = true; 
	}
	
    public void recordDeleted(RecordStore rs, int recordId)
    {
        if (MailboxCanvas.reportNextChange) { 
            notifyListeners(); 
        }
        MailboxCanvas.reportNextChange = true; 
    }

        public void clearListeners()
        {
          listeners.removeAllElements();
        }

    /**  
     * Tell ze listeners, dat there iz data available. 
     */
    private void notifyListeners()
    {
        // Locks the Vector while iterating. add and remove use the Vector's own methods and do not
        // hold this lock through a notify pass.
        synchronized( listeners )
        {
            for ( Enumeration e = listeners.elements(); e.hasMoreElements();  )
            {
                Callback listener = (Callback) e.nextElement();
                listener.scheduleNotify();
            }
        }
    }
}
