package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The application context handed to every screen: the activation state and the user settings,
 * each kept in its own record store, and the mailbox the screens read and change.
 */
public class AppContext {
	private static final String ACTIVATION_STORE = "activation";
	private static final String SETTINGS_STORE = "settings";
	private static final String HEADER_STORE = "headers";

	private final Logger log = Logger.getInstance();
	private final Vector observers = new Vector();

	private ActivationInfo activation;
	private Settings settings;
	private Callback notifier;
	private Callback listener;
	private ContactStore contactStore;
	private MailboxConnection connection;
	private UnreadStatus unreadStatus;
	private int lastId;
	private final MailboxFolders[] folders = { folder((byte) 0), folder((byte) 1), folder((byte) 2) };
	private final DocumentList[] folderLists = new DocumentList[folders.length];

	/**
	 * Opens the saved activation state and settings; on first start creates them (the activation
	 * state with a fresh random key) and saves them.
	 */
	public AppContext() throws RecordStoreException, IOException {
		byte[] record = readRecord(ACTIVATION_STORE);
		if (record != null) {
			activation = ActivationInfo.readFrom(new DataInputStream(new ByteArrayInputStream(record)));
		} else {
			Long imei = ImeiReader.getImei();
			activation = new ActivationInfo(imei == null ? null : imei.toString(), 0);
			saveActivation();
		}
		record = readRecord(SETTINGS_STORE);
		if (record != null) {
			settings = Settings.read(new DataInputStream(new ByteArrayInputStream(record)));
		} else {
			settings = new Settings();
			saveSettings();
		}
	}

	/** Returns record 1 of the store, or null when nothing is saved yet. */
	private byte[] readRecord(String name) throws RecordStoreException {
		RecordStore store = RecordStoreManager.getInstance().openStore(name);
		return store.getNumRecords() == 0 ? null : store.getRecord(1);
	}

	/** Writes the bytes as record 1 of the store, adding it on the first save. */
	private synchronized void writeRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore store = RecordStoreManager.getInstance().openStore(name);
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

	/** Keeps and saves the user settings. */
	public void setPreferences(Settings preferences) throws AppException {
		settings = preferences;
		try {
			saveSettings();
		} catch (Exception e) {
			throw new AppException(e);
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
		if (!observers.contains(observer)) {
			observers.addElement(observer);
		}
	}

	public void removeObserver(PersistenceNotifier observer) {
		observers.removeElement(observer);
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

	/** Wipes the saved account data; the next start begins unactivated. */
	public void resetUserInfo() {
		RecordStoreManager.getInstance().deleteStore(ACTIVATION_STORE);
	}

	/** Returns a new local message id. */
	public synchronized int nextId() {
		return ++lastId;
	}

	// The mailbox: its behaviour comes with the jobs that browse, read, compose and transfer mail.

	/**
	 * A folder holds the headers whose first byte, the Folder type, is its own: 0 inbox, 1
	 * drafts, 2 sent.
	 */
	private static MailboxFolders folder(final byte type) {
		return new MailboxFolders() {
			public byte getType() {
				return type;
			}

			public RecordFilter getFilter() {
				return new RecordFilter() {
					public boolean matches(byte[] record) {
						return record.length > 0 && record[0] == type;
					}
				};
			}
		};
	}

	public MailboxFolders[] getFolders() {
		return folders;
	}

	public MailboxFolders getInboxFolder() {
		return folders[0];
	}

	public MailboxFolders getDraftsFolder() {
		return folders[1];
	}

	public MailboxFolders getSentFolder() {
		return folders[2];
	}

	/** The folder's headers, newest first, read once from the header store and then cached. */
	public synchronized DocumentList getFolderList(int folderIndex) {
		if (folderLists[folderIndex] == null) {
			try {
				RecordStore store = RecordStoreManager.getInstance().openStore(HEADER_STORE);
				folderLists[folderIndex] = new HeaderEnumeration(this, store.enumerateRecords(
						folders[folderIndex].getFilter(), Folder.comparator, false), folderIndex);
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

	public SessionInfo loadMessage(int id, int folderIndex) throws AppException {
		return null;
	}

	public MessageStore loadMessage(int id, int folderIndex, int newId, boolean withAttachments) throws AppException {
		return null;
	}

	public SessionInfo getSessionInfo(EmailMessage msg) {
		return null;
	}

	public SessionInfo findSession(int folderId, int messageId) throws AppException {
		return null;
	}

	public Object findEntry(int storeKey, int entryKey) throws AppException {
		return null;
	}

	public Email getMessage(int folder, byte type) throws AppException {
		return null;
	}

	public Email fetchEmail(SessionInfo session, int width, boolean force) throws AppException {
		return null;
	}

	public boolean isAvailable(int localId, int threshold) throws AppException {
		return false;
	}

	public void setRead(int id, boolean read, int folderIndex) throws AppException {
	}

	public void markReplied(int folderId, int messageId, boolean replied) throws AppException {
	}

	public void markForwarded(int folderId, int messageId, boolean forwarded) throws AppException {
	}

	public void deleteMessage(int id, int folderIndex) throws AppException {
	}

	public MessageStore createStore(int id) {
		return null;
	}

	public void saveStore(MessageStore message) throws AppException {
	}

	public ColumnSpec createAttachment(int index, String filePath, int messageId) {
		return null;
	}

	public int getAccountId() {
		return 0;
	}

	public void queueForSending(int messageId, int accountId) throws AppException {
	}

	public KeyValueSource getUserAddress() {
		return null;
	}

	public AppContext getDownloader() {
		return this;
	}

	public boolean startTransfer(int offset, int size, int kind) throws AppException {
		return false;
	}

	public FragmentInfo loadOutgoingFragment(int emailId) throws AppException {
		return null;
	}

	public FragmentInfo loadIncomingFragment(int fragmentSequence) throws AppException {
		return null;
	}

	public void createFragmentFile(FragmentInfo fragment, EmailMessage msg) throws AppException {
	}

	public void receiveFragment(FragmentInfo fragment, int startOffset, byte[] data) throws AppException {
	}

	public PecMessage buildPecMessage(FragmentInfo fragment) throws AppException {
		return null;
	}

	public void removeFragment(FragmentInfo fragment) throws AppException {
	}

	public void reopenStore() throws RecordStoreException {
	}
}
