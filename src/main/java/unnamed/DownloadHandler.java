/*
 * Tracks attachment and body downloads and incoming and outgoing message fragments in one
 * Hashtable, keyed by a prefix and a number: "dl_" keys hold a TransferStatus per email id, and
 * "in_" and "out_" keys hold FragmentInfo objects. startDownload asks the store's downloader on a
 * worker thread and returns a status at once; handleDownloadFinished later marks that status done
 * and opens the downloaded part. Fragments are loaded from the AppContext on first lookup and
 * cached. receiveFragment feeds them data and createNextRequest drains them, and they leave the
 * table once complete. init must run once before getInstance returns anything but null.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

/**
 * Handles downloading and caching of attachment bodies and 
 * larger message bodies
 */
public class DownloadHandler {

  private final AppContext appContext;
  /**
   * The key prefix decides whether a value is a TransferStatus or a FragmentInfo, so each lookup
   * casts by prefix.
   */
  private final Hashtable downloads = new Hashtable();
  private final Logger log = Logger.getInstance();

  public static DownloadHandler instance;

  private DownloadHandler(AppContext appContext) {
    this.appContext = appContext;
  }

  /**
   * A second call throws, so the first AppContext stays bound.
   */
  public static synchronized DownloadHandler init(AppContext appContext) {
    if (instance != null) {
      throw new IllegalStateException("DownloadHandler already initialized");
    }
    instance = new DownloadHandler(appContext);
    return instance;
  }

  public static synchronized DownloadHandler getInstance() {
    return instance;
  }

  /**
   * Creates and stores a status on first lookup inside the lock, so concurrent callers for one id
   * share a single object.
   */
  private TransferStatus getDownloadStatus(int id) {
    synchronized (downloads) {
      TransferStatus result = (TransferStatus) downloads.get("dl_" + id);
      if (result == null) {
        result = new TransferStatus(id);
        downloads.put("dl_" + id, result);
      }
      return result;
    }
  }

  public TransferStatus startDownload(
    final MessagePart attachment, final int attachmentIndex, final int position)
  {
    if (attachment == null) {
      log.warning(" --- DH.rD : attachment null");
    }
    final TransferStatus transferStatus = getDownloadStatus(attachment.getEmailId());

    // The transfer starts on its own thread; callers watch the returned status change state from
    // there.
    new Thread(new Runnable() {
      private final TransferStatus status = transferStatus;
      private final MessagePart file = attachment;
      private final int startIndex = attachmentIndex;
      private final int startPosition = position;
      public void run() {
        try {
          // Set before the relay is asked: its answer may finish the download before the call
          // returns.
          status.setAttachmentIndex(startIndex);
          status.setPosition(startPosition);
          // A true result from startTransfer sets the status to -2 (started); false sets -1, as
          // does any Throwable below. The third argument is 4 for a MessageBody and 0 otherwise.
          if (getStore(DownloadHandler.this).getDownloader().startTransfer(
            file.getEmailId(), file.getHeldSize(),
            (file instanceof MessageBody) ? 4 : 0))
          {
            status.setState(-2);
          }
          else {
            status.setState(-1);
          }

        }
        catch (Throwable t) {
          getLog(DownloadHandler.this).errorWithTrace("Failed to start downloading", t);
          status.setState(-1);
        }
      }
    }).start();

    return transferStatus;
  }

  public boolean isDownloading(int emailId) {
    // An id that was never started returns false.
    TransferStatus status = (TransferStatus) downloads.get("dl_" + emailId);
    // isActive holds for -3 (created) and -2 (started); a finished download is removed.
    return status == null ? false : status.isActive();
  }

  public void handleDownloadFinished(EmailMessage msg) {
    // If the message cannot be stored, nothing is updated and any status stays in the table.
    StoredMessage session = appContext.storeMessage(msg);
    if (session != null) {
      TransferStatus status = (TransferStatus) downloads.get("dl_" + msg.getEmailId());
      if (status != null) {
        // Holders of the status returned by startDownload still see 100 after the entry is removed
        // below.
        status.setState(100);

        downloads.remove("dl_" + msg.getEmailId());
        AomClient client = AomClient.getInstance();
        MessagePart openable = null;

        // An attachment index of -1 means the body part was downloaded; otherwise it indexes the
        // attachment to open.
        if (status.getAttachmentIndex() == -1) {
          openable = session.getBodyPart();
        } else {
          MessagePart[] attachments = session.getAttachmentItems();
          // An index at or beyond the attachment count, or a missing attachment array, opens
          // nothing.
          if (attachments != null && status.getAttachmentIndex() < attachments.length) {
            openable = attachments[status.getAttachmentIndex()];
          } else {
            log.warning("Attachment index out of bounds for downloaded body " + status.getAttachmentIndex());
          }
        }

        //Now open if openable
        if (openable != null)  {
          Displayable curScreen = client.getDisplay().getCurrent();

          // An AttachmentViewer that is not attaching opens the part itself on a thread; any other
          // screen gets a new viewer over it. Both receive the position saved by startDownload.
          if (curScreen instanceof AttachmentViewer && !((AttachmentViewer)curScreen).isAttaching()) {

            AttachmentViewer.openInThread(openable, (AttachmentViewer)curScreen, client.getDisplay(), status.getPosition());
          } else {
            AttachmentViewer.open(client, curScreen, openable, status.getPosition());
          }
        }
      }
    }
  }

  public FragmentInfo receiveFragment(int id, int startOffset,
                                      int fragmentSize, int totalSize, byte[] data)
    throws AppException
  {
    FragmentInfo fragment = getIncomingFragment(id);

    // Did we receive a changed fragment size?
    if (!fragment.hasNoStoreId() && 
        (fragmentSize != fragment.getFragmentSize() ||
        totalSize != fragment.getTotalMessageSize()))
    {
      // Reached only for a fragment that already has a store id and different sizes. The stored
      // data is dropped and the cached entry is replaced by a fresh one, which the check below
      // then initialises.
      log.info("Wrong fragment size, deleting old and creating new");
      appContext.removeFragment(fragment);
      fragment = new FragmentInfo(id, FileStorage.getFolderUrl() + "fragi_" + id);
      downloads.put("in_" + id, fragment);
    }

    // Set sizes
    if (fragment.hasNoStoreId()) {
      fragment.initFragments(fragmentSize, totalSize);
      log.finer("Set sizes: " + fragment);
    }

    // Flush
    appContext.receiveFragment(fragment, startOffset, data);

    log.fine("Free memory after receive: " + Runtime.getRuntime().freeMemory());

    return fragment;
  }

  public PecMessage finalizeFragment(FragmentInfo fragment)
    throws AppException
  {
    // An incomplete fragment stays cached, so further receiveFragment calls reach the same object.
    if (fragment.isComplete()) {

      downloads.remove("in_" + fragment.getFragmentSequence());
      
      PecMessage pec = appContext.buildPecMessage(fragment);
      
      log.fine("Free memory after finalize: " + Runtime.getRuntime().freeMemory());

      return pec;
    } else {
      return null;
    }
  }

  public boolean isLargeBody(EmailMessage msg) {
    // Only a size strictly above 50 * 1024 = 51200 bytes counts as large.
    return (msg.computeSize() > 50 * 1024);
  }


  public void resetFragment(FragmentInfo fragment)
    throws AppException
  {
    log.finer("Removing old fragmentinfo");
    appContext.removeFragment(fragment);
    downloads.remove("out_" + fragment.getFragmentSequence());
    fragment.clearStoreId();
    fragment.clearErrors();
    fragment.resetBytesSent();
    fragment.deleteFile();

    // A reopen failure is only logged, so the reset itself still completes.
    try {
      appContext.reopenStore();
    }
    catch (RecordStoreException ex) {
      log.errorWithTrace("While DownloadHandler requested close and reopen ", ex);
    }
  }

  public FragmentInfo prepareOutFragment(EmailMessage msg)
    throws AppException
  {
    // A fragment without a store id gets its file written from msg; one that has an id is reused
    // as it is.
    FragmentInfo fragment = getOutgoingFragment(msg);

    // Check if we already have a fragment file
    if (fragment.hasNoStoreId()) {
      log.finer("Creating new fragment file");
      appContext.createFragmentFile(fragment, msg);
    }

    return fragment;
  }

  public FragmentMessage createNextRequest(FragmentInfo fragment)
    throws AppException
  {
    int startOffset = fragment.firstPendingIndex();
    log.finer("Next unset is: " + startOffset);

    // -1 means no index is pending. The entry, stored data and file are removed, and null tells
    // the caller to stop.
    if (startOffset == -1) {
      log.finer("We are complete!");
      downloads.remove("out_" + fragment.getSessionId());
      appContext.removeFragment(fragment);
      fragment.deleteFile();
      return null;
    } else {
      // E.g. file name "f", offset 3 and session id 7 give the payload "f?3&out_7".
      String payload = fragment.getFileName() + '?' + startOffset + 
                             '&' + "out_" + fragment.getSessionId();

      FragmentMessage pecMessage =
                new FragmentMessage((byte) 53, 8);

      log.finer("Creating new PecFragmentMessage");
      pecMessage.setSequence(fragment.getFragmentSequence());
      pecMessage.setStartOffset(startOffset);
      pecMessage.setFragmentSize(fragment.getFragmentSize());
      pecMessage.setTotalSize(fragment.getTotalMessageSize());
      pecMessage.setPayload(new ByteString(payload));

      return pecMessage;
    }
  }

  private FragmentInfo getOutgoingFragment(EmailMessage msg)
    throws AppException
  {
    return getFragment("out_" + msg.getEmailId());
  }

  public FragmentInfo getFragment(String httpRef)
    throws AppException
  {
    FragmentInfo result = (FragmentInfo) downloads.get(httpRef);

    if (result == null) {

      try {
        // The key must carry a four-character prefix before a decimal id: "out_12" loads outgoing
        // fragment 12. Anything non-numeric after the prefix throws AppException.
        int emailId = Integer.parseInt(httpRef.substring(4));
        result = appContext.loadOutgoingFragment(emailId);
      }
      catch (NumberFormatException nfe) {
        throw new AppException("Not ending with a valid emailId: " + httpRef);
      }
      downloads.put(httpRef, result);
    }
    return result;
  }

  private FragmentInfo getIncomingFragment(int fragmentSequence)
    throws AppException
  {
    // A miss loads from the AppContext and is cached under "in_" for later fragments.
    FragmentInfo result = (FragmentInfo) downloads.get("in_" + fragmentSequence);

    if (result == null) {
      result = appContext.loadIncomingFragment(fragmentSequence);
      downloads.put("in_" + fragmentSequence, result);
    }
    
    return result;
  }

  // ------ util
  
  public static AppContext getStore(DownloadHandler instance) {
    // getStore and getLog let the anonymous Runnable in startDownload reach this instance's store
    // and logger.
    return instance.appContext;
  }
  
  public static Logger getLog(DownloadHandler instance) {
    return instance.log;
  }
}
