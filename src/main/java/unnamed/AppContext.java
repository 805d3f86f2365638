package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The application context handed to every screen: the activation state and the user settings,
 * each kept in its own record store, and the mailbox the screens read and change.
 */
public class AppContext {
	/**
	 * resetUserInfo deletes the activation, headers and messages stores; the settings and
	 * fragments stores stay.
	 */
	private static final String ACTIVATION_STORE = "activation";
	private static final String SETTINGS_STORE = "settings";
	private static final String HEADER_STORE = "headers";
	private static final String MESSAGE_STORE = "messages";
	private static final String FRAGMENT_STORE = "fragments";
	/** The PEC version the client writes; from 8 on an EmailMessage carries the referred id. */
	private static final int PEC_VERSION = 8;

	private final Logger log = Logger.getInstance();
	private final Vector observers = new Vector();
	private final RecordChangeNotifier recordNotifier = new RecordChangeNotifier();
	/** What tell has yet to send, oldest first. */
	private final Vector outgoing = new Vector();
	/**
	 * Whether the header store has recordNotifier. It is cleared when resetUserInfo deletes that
	 * store, so the new store gets the listener.
	 */
	private boolean listening;

	private ActivationInfo activation;
	private Settings settings;
	private Callback notifier;
	private Callback listener;
	private ContactStore contactStore;
	private MailboxConnection connection;
	private UnreadStatus unreadStatus;
	/**
	 * 0 means not yet worked out; nextId then scans the stored headers.
	 */
	private int lastId;
	/**
	 * Index i is the folder of type i; folderLists keeps one cached list per folder, null until
	 * read.
	 */
	private final MailboxFolder[] folders = { folder((byte) 0), folder((byte) 1), folder((byte) 2) };
	private final HeaderList[] folderLists = new HeaderList[folders.length];

	/**
	 * Opens the saved activation state and settings; on first start creates them (the activation
	 * state with a fresh random key) and saves them.
	 */
	public AppContext() throws RecordStoreException, IOException {
		// On first start each missing record is created with defaults and saved at once.
		byte[] record = readRecord(ACTIVATION_STORE);
		if (record != null) {
			activation = ActivationInfo.readFrom(new DataInputStream(new ByteArrayInputStream(record)));
		} else {
			newActivation();
		}
		record = readRecord(SETTINGS_STORE);
		if (record != null) {
			settings = Settings.read(new DataInputStream(new ByteArrayInputStream(record)));
		} else {
			settings = new Settings();
			saveSettings();
		}
	}

	private void newActivation() throws RecordStoreException, IOException {
		Long imei = ImeiReader.getImei();
		// The id is null when no IMEI can be read.
		activation = new ActivationInfo(imei == null ? null : imei.toString(), 0);
		saveActivation();
	}

	/** Returns record 1 of the store, or null when nothing is saved yet. */
	private byte[] readRecord(String name) throws RecordStoreException {
		RecordStore store = RecordStoreManager.getInstance().openStore(name);
		// Only record 1 is used.
		return store.getNumRecords() == 0 ? null : store.getRecord(1);
	}

	/** Writes the bytes as record 1 of the store, adding it on the first save. */
	private synchronized void writeRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore store = RecordStoreManager.getInstance().openStore(name);
		// The first addRecord in a fresh store gets record id 1, which later saves overwrite.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
	}

	private void saveActivation() throws RecordStoreException, IOException {
		ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream();
		activation.writeTo(new DataOutputStream(out));
		writeRecord(ACTIVATION_STORE, out.toByteArray());
	}

	private void saveSettings() throws RecordStoreException, IOException {
		ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream();
		settings.write(new DataOutputStream(out));
		writeRecord(SETTINGS_STORE, out.toByteArray());
	}

	/** The activation state: device id, 16-byte key and whether the device is activated. */
	public ActivationInfo getSessionInfo() {
		return activation;
	}

	/** The provisioning values (id, key) kept with the activation state. */
	public ActivationInfo getProvisioning() {
		return activation;
	}

	public ServerSettings getServerSettings() {
		return activation;
	}

	/** Keeps and saves the server settings. */
	public void setServerSettings(ServerSettings serverSettings) throws AppException {
		// Must be an ActivationInfo. The new value is kept even when saving it fails.
		activation = (ActivationInfo) serverSettings;
		try {
			saveActivation();
		} catch (Exception e) {
			throw new AppException(e);
		}
	}

	public Settings getSettings() {
		return settings;
	}

	public Settings getPreferences() {
		return settings;
	}

	/** Keeps and saves the user settings; the client's timers take them up at once. */
	public void setPreferences(Settings preferences) throws AppException {
		// Kept in memory before saving, so it is in use even when the save throws.
		settings = preferences;
		try {
			saveSettings();
		} catch (Exception e) {
			throw new AppException(e);
		}
		AomClient client = AomClient.getInstance();
		// Only the running client's own context moves the timers.
		if (client != null && client.getContext() == this) {
			client.updateTimers(true, true);
		}
	}

	/**
	 * Sets who is told, on the display thread, when the stored state changes; told at once when
	 * the state it starts from is ready.
	 */
	public void setNotifier(Callback notifier) {
		this.notifier = notifier;
		if (activation.isReady()) {
			notifier.scheduleNotify();
		}
	}

	/** Sets who is told when provisioning changes the stored state. */
	public void setListener(Callback listener) {
		this.listener = listener;
	}

	public Callback getListener() {
		return listener;
	}

	public void addObserver(PersistenceNotifier observer) {
		// An observer already added is not added again, so it is told once per change.
		if (!observers.contains(observer)) {
			observers.addElement(observer);
			recordNotifier.addListener(observer);
		}
	}

	public void removeObserver(PersistenceNotifier observer) {
		observers.removeElement(observer);
		recordNotifier.removeListener(observer);
	}

	/** Has the task's listener told, on the display thread, that the store changed. */
	public void dispatch(PersistenceNotifier task) {
		task.scheduleNotify();
	}

	public ContactStore getContactStore() {
		if (contactStore == null) {
			contactStore = new ContactStore();
		}
		return contactStore;
	}

	public void registerAddresses(KeyValueSource[] addresses) throws AppException {
		getContactStore().registerAddresses(addresses);
	}

	/** The session with the mail server, created on first use from the server settings. */
	public synchronized MailboxConnection getConnection() {
		if (connection == null) {
			connection = new MailboxConnection(new SyncConnection(), activation);
		}
		return connection;
	}

	/**
	 * Wipes the saved account data, the mail among it, and starts over unactivated with a fresh
	 * key and a closed session.
	 */
	public synchronized void resetUserInfo() {
		RecordStoreManager manager = RecordStoreManager.getInstance();
		manager.deleteStore(ACTIVATION_STORE);
		manager.deleteStore(HEADER_STORE);
		manager.deleteStore(MESSAGE_STORE);
		// The header store is gone, so the next headerStore() must add the listener again.
		listening = false;
		for (int i = 0; i < folderLists.length; i++) {
			// The cached lists are dropped and read afresh from the new, empty store; the unread
			// counts go to 0.
			folderLists[i] = null;
			getUnreadStatus().setCount(i, 0);
		}
		lastId = 0;
		if (connection != null) {
			connection.close();
			connection = null;
		}
		try {
			// A failure here is only logged; the new activation state is in use but may not be
			// saved.
			newActivation();
		} catch (Exception e) {
			log.errorWithTrace("Cannot create the activation state", e);
		}
	}

	/** Returns a new local message id, above every id already stored. */
	public synchronized int nextId() {
		// Done once: the highest id in all three folders seeds the count, so ids 3, 7 and 5 give 8
		// next, and none stored gives 1. Later calls only count up.
		if (lastId == 0) {
			for (int i = 0; i < folders.length; i++) {
				Vector items = getFolderList(i).getItems();
				for (int j = 0; j < items.size(); j++) {
					lastId = Math.max(lastId, ((MessageHeader) items.elementAt(j)).getId());
				}
			}
		}
		return ++lastId;
	}

	// The mailbox: its behaviour comes with the jobs that browse, read, compose and transfer mail.

	/**
	 * A folder holds the headers whose first byte, the header's type, is its own: 0 inbox, 1
	 * drafts, 2 sent.
	 */
	private static MailboxFolder folder(final byte type) {
		return new MailboxFolder() {
			public byte getType() {
				return type;
			}

			public RecordFilter getFilter() {
				return new RecordFilter() {
					public boolean matches(byte[] record) {
						// An empty record belongs to no folder.
						return record.length > 0 && record[0] == type;
					}
				};
			}
		};
	}

	public MailboxFolder[] getFolders() {
		return folders;
	}

	public MailboxFolder getInboxFolder() {
		return folders[0];
	}

	public MailboxFolder getDraftsFolder() {
		return folders[1];
	}

	public MailboxFolder getSentFolder() {
		return folders[2];
	}

	/** The folder's headers, newest first, read once from the header store and then cached. */
	public synchronized HeaderList getFolderList(int folderIndex) {
		// A failed read is logged and leaves null, so the next call tries again.
		if (folderLists[folderIndex] == null) {
			try {
				folderLists[folderIndex] = new HeaderEnumeration(this, headerStore().enumerateRecords(
						folders[folderIndex].getFilter(), MessageHeader.comparator, false), folderIndex);
				// Counted now because the inbox list may just have been read.
				countUnread();
			} catch (RecordStoreException e) {
				log.errorWithTrace("Cannot read folder " + folderIndex, e);
			}
		}
		return folderLists[folderIndex];
	}

	public synchronized UnreadStatus getUnreadStatus() {
		if (unreadStatus == null) {
			unreadStatus = new UnreadStatus(getFolders().length);
		}
		return unreadStatus;
	}

	/** The header store, told to the record listener that passes its changes on to the observers. */
	private RecordStore headerStore() throws RecordStoreException {
		RecordStore store = RecordStoreManager.getInstance().openStore(HEADER_STORE);
		if (!listening) {
			store.addRecordListener(recordNotifier);
			listening = true;
		}
		return store;
	}

	/** The store of the messages themselves, which all folders share. */
	private RecordStore messageStore() throws RecordStoreException {
		return RecordStoreManager.getInstance().openStore(MESSAGE_STORE);
	}

	/** The folder's cached header with this local id, or null. */
	private MessageHeader findHeader(int id, int folderIndex) {
		Vector items = getFolderList(folderIndex).getItems();
		for (int i = 0; i < items.size(); i++) {
			if (((MessageHeader) items.elementAt(i)).getId() == id) {
				return (MessageHeader) items.elementAt(i);
			}
		}
		return null;
	}

	/** The unread count of the inbox: the headers not yet marked read (enabled). */
	private void countUnread() {
		// Nothing is counted until the inbox list has been read.
		if (folderLists[0] != null) {
			Vector items = folderLists[0].getItems();
			int unread = 0;
			for (int i = 0; i < items.size(); i++) {
				if (!((MessageHeader) items.elementAt(i)).isEnabled()) {
					unread++;
				}
			}
			getUnreadStatus().setCount(0, unread);
		}
	}

	private static byte[] serialize(Object item) throws IOException {
		ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream();
		if (item instanceof Email) {
			((Email) item).writeTo(new DataOutputStream(out));
		} else {
			((MessageHeader) item).writeTo(new DataOutputStream(out));
		}
		return out.toByteArray();
	}

	/**
	 * Sends the message to the relay on a thread of its own, opening the session if needed; the
	 * messages go in the order told, so a read and an unread of one mail are not swapped.
	 */
	private void tell(final PecMessage message) {
		synchronized (outgoing) {
			outgoing.addElement(message);
			// More than one queued means a sender thread is running, since it removes its message
			// only after sending it.
			if (outgoing.size() > 1) {
				return; // the sender already running takes it in turn
			}
		}
		new Thread(new Runnable() {
			public void run() {
				for (PecMessage next = message; next != null;) {
					try {
						getConnection().send(next);
					} catch (Exception e) {
						log.warning("Cannot send " + next + ": " + e);
					}
					synchronized (outgoing) {
						outgoing.removeElementAt(0);
						next = outgoing.isEmpty() ? null : (PecMessage) outgoing.firstElement();
					}
				}
			}
		}).start();
	}

	/** Takes in a PEC message that the relay sent on the session. */
	public void receive(PecMessage message) {
		log.fine("Received " + message);
		if (message.getType() == 1) { // NewMail
			storeMessage((EmailMessage) message);
		} else if (message.getType() == 12) { // SendAck: the mail with this local id is sent
			markSent(((IntMessage) message).getValue());
		} else if (message.getType() == 11) { // AttResponse: the whole of a message asked for
			DownloadHandler.getInstance().handleDownloadFinished((EmailMessage) message);
		} else if (message.getType() == 53) { // Fragment: a piece of a message too large for one
			FragmentMessage piece = (FragmentMessage) message;
			DownloadHandler handler = DownloadHandler.getInstance();
			try {
				PecMessage whole = handler.finalizeFragment(handler.receiveFragment(piece.getSequence(),
						piece.getStartOffset(), piece.getFragmentSize(), piece.getTotalSize(), piece.getPayload().getBytes()));
				// Null until the last piece arrives; the whole message then goes through receive
				// as if it came in one.
				if (whole != null) {
					receive(whole);
				}
			} catch (AppException e) {
				log.errorWithTrace("Cannot take in fragment " + piece.getStartOffset() + " of " + piece.getSequence(), e);
			}
		}
	}

	public StoredMessage loadMessage(int id, int folderIndex) throws AppException {
		MessageHeader header = findHeader(id, folderIndex);
		// Null when the folder holds no header with this id.
		return header == null ? null : new MessageEntry(this, header, getMessage(header.getStoreKey(), header.getKind()));
	}

	/**
	 * A new message under newId built from the stored one, for a reply or a forward: its header
	 * fields, and its attachments when asked for; null when the original is gone.
	 */
	public MessageStore loadMessage(int id, int folderIndex, int newId, boolean withAttachments) throws AppException {
		MessageEntry original = (MessageEntry) loadMessage(id, folderIndex);
		if (original == null) {
			return null;
		}
		MessageStore message = original.buildPart(withAttachments);
		((MessageHeader) message.getEditableHeader()).setStoreId(newId);
		return message;
	}

	/**
	 * Stores a message from the relay: a new one goes into the inbox, unread, and counts as new
	 * mail; one already here (by its server id) gets the content it brings. Null on a failure.
	 */
	public synchronized StoredMessage storeMessage(EmailMessage msg) {
		try {
			Email email = msg.getContent();
			byte[] data = serialize(email);
			Vector items = getFolderList(0).getItems();
			// Only inbox headers are matched. A match keeps its header, and with it its read
			// state, and its record gets the new content.
			for (int i = 0; i < items.size(); i++) {
				MessageHeader header = (MessageHeader) items.elementAt(i);
				if (header.getServerId() == msg.getEmailId()) {
					messageStore().setRecord(header.getStoreKey(), data, 0, data.length);
					return new MessageEntry(this, header, email);
				}
			}
			// The message record comes first because its key goes into the header. The header's
			// record id comes from getNextRecordID before addRecord, and the lock on this object
			// keeps other adds here out in between.
			int messageKey = messageStore().addRecord(data, 0, data.length);
			RecordStore headers = headerStore();
			MessageHeader header = new MessageHeader((byte) 0, msg.getEmailId(), nextId(), messageKey, headers.getNextRecordID(), false, false, email);
			header.setHasColumns(email.getAttachments().getCount() > 0);
			// The cached list and unread count change before the header record is written.
			getFolderList(0).add(header);
			countUnread();
			getUnreadStatus().setRestored(true);
			data = serialize(header);
			headers.addRecord(data, 0, data.length);
			return new MessageEntry(this, header, email);
		} catch (Exception e) {
			log.errorWithTrace("Cannot store message " + msg.getEmailId(), e);
			return null;
		}
	}

	/** The stored message with this local id in the folder; null when there is no such folder or message. */
	public StoredMessage findMessage(int folderId, int messageId) throws AppException {
		// Folders outside 0 to 2 give null rather than an exception.
		return folderId < 0 || folderId >= folders.length ? null : loadMessage(messageId, folderId);
	}

	/** The stored message whose body is at storeKey and whose header is record entryKey. */
	public Object findEntry(int storeKey, int entryKey) throws AppException {
		try {
			// Reads the header record from the store, not from the cached lists.
			MessageHeader header = MessageHeader.readFrom(new DataInputStream(new ByteArrayInputStream(headerStore().getRecord(entryKey))));
			return new MessageEntry(this, header, getMessage(storeKey, header.getKind()));
		} catch (Exception e) {
			throw new AppException(e);
		}
	}

	/** The message stored at this record of the message store; all folders share the store. */
	public Email getMessage(int messageRecordId, byte type) throws AppException {
		try {
			return new Email(new DataInputStream(new ByteArrayInputStream(
					messageStore().getRecord(messageRecordId))));
		} catch (Exception e) {
			throw new AppException(e);
		}
	}

	/** The message as it is stored now, with what arrived since the stored message was loaded. */
	public Email fetchEmail(StoredMessage message, int heldSize, boolean force) throws AppException {
		Header header = message.getHeader();
		return getMessage(header.getStoreKey(), header.getFolderType());
	}

	/** Whether the whole message with this local id, its body and every attachment, is stored. */
	public boolean isAvailable(int localId, int threshold) throws AppException {
		for (int i = 0; i < folders.length; i++) {
			// The first folder holding the id decides; if no folder holds it, the result is false.
			MessageHeader header = findHeader(localId, i);
			if (header != null) {
				Email email = getMessage(header.getStoreKey(), header.getKind());
				// The body counts as whole when getSize() is one less than its getLength(); an
				// attachment counts as whole when its stored data length equals its size.
				boolean whole = email.getSize() == email.getBody().getLength() - 1;
				Attachment[] attachments = email.getAttachments().getEntries();
				for (int j = 0; j < attachments.length; j++) {
					whole &= attachments[j].getData().getDataLength() == attachments[j].getSize();
				}
				return whole;
			}
		}
		return false;
	}

	/** Marks the message read or unread, saves its header and tells the relay of an inbox one. */
	public synchronized void setRead(int id, boolean read, int folderIndex) throws AppException {
		MessageHeader header = findHeader(id, folderIndex);
		if (header == null) {
			return;
		}
		header.setEnabled(read);
		countUnread();
		saveHeader(header);
		if (folderIndex == 0) {
			// Type 4 for read, 6 for unread; tell returns before the relay has been told.
			tell(new IntMessage((byte) (read ? 4 : 6), PEC_VERSION, header.getServerId()));
		}
	}

	/** Saves the header, which is told to the observers. */
	private void saveHeader(MessageHeader header) throws AppException {
		try {
			byte[] data = serialize(header);
			headerStore().setRecord(header.getEntryKey(), data, 0, data.length);
		} catch (Exception e) {
			throw new AppException(e);
		}
	}

	public synchronized void markReplied(int folderId, int messageId, boolean replied) throws AppException {
		MessageHeader header = findHeader(messageId, folderId);
		if (header != null) {
			header.setReplied(replied);
			saveHeader(header);
		}
	}

	/** A forwarded message keeps the forward type (2) that setOriginal stores. */
	public synchronized void markForwarded(int folderId, int messageId, boolean forwarded) throws AppException {
		MessageHeader header = findHeader(messageId, folderId);
		// Only marking as forwarded does anything; false leaves the header as it is.
		if (header != null && forwarded) {
			header.setOriginal(header.getOriginalId(), (byte) 2, header.getOriginalFolder());
			saveHeader(header);
		}
	}

	/** Marks the outbox mail with this local id sent, as the relay's SendAck tells. */
	private synchronized void markSent(int id) {
		// Only outbox headers are looked at, and an unknown id is ignored. On a failed save the
		// error is logged while the cached header stays marked sent.
		MessageHeader header = findHeader(id, 2);
		if (header != null) {
			header.setSent(true);
			try {
				saveHeader(header);
			} catch (AppException e) {
				log.errorWithTrace("Cannot mark mail " + id + " sent", e);
			}
		}
	}

	/** Deletes the message here, its header from the folder's list, and tells the relay of an inbox one. */
	public synchronized void deleteMessage(int id, int folderIndex) throws AppException {
		MessageHeader header = findHeader(id, folderIndex);
		if (header == null) {
			return;
		}
		getFolderList(folderIndex).remove(header);
		countUnread();
		try {
			headerStore().deleteRecord(header.getEntryKey());
			messageStore().deleteRecord(header.getStoreKey());
		} catch (Exception e) {
			throw new AppException(e);
		}
		// The relay is told only when both records were deleted; a failure throws first.
		if (folderIndex == 0) {
			tell(new IntMessage((byte) 2, PEC_VERSION, header.getServerId()));
		}
	}

	/** A new, empty message from the user in the drafts folder under this local id. */
	public MessageStore createDraft(int id) {
		// Not stored until saveDraft.
		MessageHeader header = new MessageHeader((byte) 1);
		header.setStoreId(id);
		header.setFrom(new KeyValueSource[] { getUserAddress() });
		return new PacketBuilder(header);
	}

	/**
	 * Saves the message being composed as a draft: its mail in the message store, its header in
	 * the drafts folder. A full store throws StoreFullException.
	 */
	public synchronized void saveDraft(MessageStore message) throws AppException {
		MessageHeader header = (MessageHeader) message.getEditableHeader();
		try {
			ByteRange mail = ((PacketBuilder) message).getSerializedEmail();
			RecordStore messages = messageStore();
			RecordStore headers = headerStore();
			// A position of -1 marks a header never saved: the first save adds both records, and
			// later saves overwrite them.
			boolean stored = header.getPosition() != -1;
			if (stored) {
				messages.setRecord(header.getStoreKey(), mail.getBytes(), 0, mail.size());
			} else {
				header.setMessageRecordId(messages.addRecord(mail.getBytes(), 0, mail.size()));
				header.setPosition(headers.getNextRecordID());
			}
			// Type 1 keeps the header record within the drafts folder's filter.
			header.setType((byte) 1);
			byte[] data = serialize(header);
			if (stored) {
				getFolderList(1).replace(header);
				headers.setRecord(header.getEntryKey(), data, 0, data.length);
			} else {
				getFolderList(1).add(header);
				headers.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreFullException e) {
			throw new StoreFullException();
		} catch (Exception e) {
			throw new AppException(e);
		}
	}

	/** An attachment of the message being composed: the file at this URL, read in when the mail is sent. */
	public MessagePart createAttachment(int index, String filePath, int messageId) {
		// "photo.jpg" gives base "photo" and extension ".jpg"; a name without a dot gets the whole
		// name as base and an empty extension.
		String name = filePath.substring(filePath.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
		ByteString base = new ByteString(name.substring(0, dot));
		ByteString extension = new ByteString(name.substring(dot));
		int size = FileStorage.fileSizeOf(new ByteString(filePath));
		return new AttachmentItem(this, messageId, index, 0, size,
				new Attachment(new ByteString(""), base, extension, size, new ByteString(filePath)), base, extension, size, 0);
	}

	/** The client has the one account. */
	public int getAccountId() {
		return 0;
	}

	/** Moves the saved draft to the outbox (the sent folder), not yet sent, for processOutbox. */
	public synchronized void queueForSending(int messageId, int accountId) throws AppException {
		MessageHeader header = findHeader(messageId, 1);
		if (header == null) {
			throw new AppException("No draft " + messageId);
		}
		// The header record is overwritten in place under its entry key; with type 2 it matches
		// the sent folder's filter.
		getFolderList(1).remove(header);
		header.setType((byte) 2);
		header.setSent(false);
		getFolderList(2).add(header);
		saveHeader(header);
	}

	/**
	 * The outbox mail the relay has not acknowledged yet, as SendMail messages that carry the
	 * server id of the original of a reply or forward.
	 */
	public synchronized Vector getOutbox() throws AppException {
		Vector outbox = new Vector();
		Vector items = getFolderList(2).getItems();
		for (int i = 0; i < items.size(); i++) {
			MessageHeader header = (MessageHeader) items.elementAt(i);
			if (!header.isSent()) {
				// When getType() is 0, or the original is no longer found, the original's server
				// id goes out as 0.
				MessageHeader original = header.getType() == 0 ? null : findHeader(header.getOriginalId(), header.getOriginalFolder());
				// The local id goes with the mail, so the relay's SendAck finds it again through
				// markSent.
				EmailMessage mail = new EmailMessage((byte) 3, PEC_VERSION, getMessage(header.getStoreKey(), header.getKind()),
						header.getId(), original == null ? 0 : original.getServerId(), 0);
				mail.setDeleteFlag(true); // attachment files are read in as the mail is written
				outbox.addElement(mail);
			}
		}
		return outbox;
	}

	/** The user's address and display name, as provisioning gave them. */
	public KeyValueSource getUserAddress() {
		return new EmailAddress(activation.getDisplayName(), activation.getEnterpriseAddress());
	}

	public AppContext getDownloader() {
		return this;
	}

	/**
	 * Asks the relay for the whole of the message with this server id (AttRequest, the size the
	 * client has and the kind, 4 the body, 0 an attachment); its AttResponse, whole or in
	 * fragments, reaches DownloadHandler. False when it could not be asked.
	 */
	public boolean startTransfer(int emailId, int size, int kind) throws AppException {
		try {
			// Any failure to send gives false and is only logged.
			getConnection().send(new EmailMessage((byte) 10, PEC_VERSION, new Email(size), emailId, kind));
			return true;
		} catch (Exception e) {
			log.warning("Cannot ask for message " + emailId + ": " + e);
			return false;
		}
	}

	private RecordStore fragmentStore() throws RecordStoreException {
		return RecordStoreManager.getInstance().openStore(FRAGMENT_STORE);
	}

	/** The stored transfer that the filter picks, or null. */
	private FragmentInfo loadFragment(RecordFilter filter) throws AppException {
		try {
			// Only the first matching record is used; its id is kept so that later saves and
			// removal hit that record.
			RecordEnumeration records = fragmentStore().enumerateRecords(filter, null, false);
			if (!records.hasNextElement()) {
				return null;
			}
			int id = records.nextRecordId();
			FragmentInfo fragment = new FragmentInfo(fragmentStore().getRecord(id));
			fragment.setStoreId(id);
			return fragment;
		} catch (Exception e) {
			throw new AppException(e);
		}
	}

	private void saveFragment(FragmentInfo fragment) throws AppException {
		try {
			byte[] data = fragment.serialize();
			// A transfer never saved gets a record on its first save; later saves overwrite it.
			if (fragment.hasNoStoreId()) {
				fragment.setStoreId(fragmentStore().addRecord(data, 0, data.length));
			} else {
				fragmentStore().setRecord(fragment.getStoreId(), data, 0, data.length);
			}
		} catch (RecordStoreFullException e) {
			throw new StoreFullException();
		} catch (Exception e) {
			throw new AppException(e);
		}
	}

	/** The transfer sending the outbox mail with this local id, in the app folder's frago_ file. */
	public FragmentInfo loadOutgoingFragment(int emailId) throws AppException {
		FragmentInfo fragment = loadFragment(FragmentInfo.outgoingFilter(emailId));
		// A new transfer is made when none is stored. Unlike the incoming one, the outgoing file
		// name carries no id.
		return fragment != null ? fragment : new FragmentInfo(emailId, FileStorage.getFolderUrl() + "frago_", emailId);
	}

	/** The transfer receiving the fragments of this sequence, in the app folder's fragi_ file. */
	public FragmentInfo loadIncomingFragment(int fragmentSequence) throws AppException {
		FragmentInfo fragment = loadFragment(FragmentInfo.incomingFilter(fragmentSequence));
		return fragment != null ? fragment : new FragmentInfo(fragmentSequence, FileStorage.getFolderUrl() + "fragi_" + fragmentSequence);
	}

	/** Writes the whole message, attachment files in place, to the transfer's file. */
	public void createFragmentFile(FragmentInfo fragment, EmailMessage msg) throws AppException {
		try {
			OutputStream out = fragment.getOutputStream();
			msg.writeTo(new DataOutputStream(out));
			out.flush();
		} catch (IOException e) {
			throw new AppException(e);
		}
		// finishWrite and the save come only after the whole message is written; an IOException
		// throws before either.
		fragment.finishWrite();
		saveFragment(fragment);
	}

	/** Adds the piece with this index to the transfer's file. */
	public void receiveFragment(FragmentInfo fragment, int startOffset, byte[] data) throws AppException {
		fragment.receiveFragment(data, startOffset);
		saveFragment(fragment);
	}

	/** The message whose pieces the completed transfer put together; the transfer is removed. */
	public PecMessage buildPecMessage(FragmentInfo fragment) throws AppException {
		fragment.finishWrite();
		try {
			// The whole message is read into memory at its total size.
			byte[] whole = new byte[fragment.getTotalMessageSize()];
			new DataInputStream(StreamFactory.openFile(fragment.getFileName(), Connector.READ).openInputStream()).readFully(whole);
			// The transfer's record and file are removed before decoding, so a decode failure
			// cannot use them again.
			removeFragment(fragment);
			fragment.deleteFile();
			return (PecMessage) MessageFactory.getInstance().decode(whole);
		} catch (AppException e) {
			// An AppException passes through as it is; other failures are wrapped.
			throw e;
		} catch (Exception e) {
			throw new AppException(e);
		}
	}

	public void removeFragment(FragmentInfo fragment) throws AppException {
		// A transfer that was never saved has no record to delete.
		if (!fragment.hasNoStoreId()) {
			try {
				fragmentStore().deleteRecord(fragment.getStoreId());
			} catch (Exception e) {
				throw new AppException(e);
			}
		}
	}

	public void reopenStore() throws RecordStoreException {
		// Closed and opened again, so later calls get a freshly opened store.
		RecordStoreManager.getInstance().closeStore(FRAGMENT_STORE);
		fragmentStore();
	}
}
