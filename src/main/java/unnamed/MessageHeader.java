package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.rms.RecordComparator;

/**
 * One message header entry holding store location, original, flags, addresses, subject and date.
 * writeTo serializes it, and readFrom rebuilds it by fetching addresses and subject from the
 * message store.
 */
public class MessageHeader implements EditableHeader {
	public static RecordComparator comparator = new RecordComparator() {
		// Sorts serialized headers newest first. Bytes 1 to 8 hold the date long that writeTo
		// writes big-endian after the type byte, so an unsigned byte-by-byte comparison orders
		// non-negative timestamps by time. Records must be at least 9 bytes long, and a null
		// record compares equal.
		public int compare(byte[] r1, byte[] r2) {
			if ((r1 == null) || (r2 == null)) {
				return 0;
			}
			for (int i = 1; i < 9; i++) { // compare by timestamp descending
				int a = r1[i] & 0xFF;
				int b = r2[i] & 0xFF;
				// A smaller byte in r1 means an older date, so r1 sorts after r2.
				if (a < b) {
					return 1;
				} else if (a > b) {
					return -1;
				}
			}
			// Equal dates compare equal, whatever the rest of the record holds.
			return 0;
		}
	};

	/**
	 * Bits 0 to 5 each hold one state. Bits 6 and 7 hold a two-bit type code, see TYPE_MASK.
	 */
	private static int FLAG_ENABLED = 1;
	private static int FLAG_ATTACHMENTS = 2;
	private static int FLAG_READ = 4;
	private static int FLAG_REPLIED = 8;
	private static int FLAG_SENT = 16;
	private static int FLAG_DRAFT = 32;

	/**
	 * 64 + 128 = 192 selects bits 6 and 7 of the flags byte.
	 */
	private static int TYPE_MASK = 64 + 128;
	/**
	 * Moves bits 6 and 7 down to a code of 0 to 3; setOriginal shifts it back up.
	 */
	private static int TYPE_SHIFT = 6;

	/**
	 * Indexed by Calendar.MONTH, 0 to 11; parseDate also searches it for the month name.
	 */
	private static final String MONTHS[] = { "Jan", "Feb", "Mar", "Apr", "May",
			"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Indexed by DAY_OF_WEEK - 1, since Calendar counts Sunday as 1.
	 */
	private static final String DAYS[] = { "Sun", "Mon", "Tue", "Wed", "Thu",
			"Fri", "Sat" };

	private static final Logger log = Logger.getInstance();
	private byte type;
	private int index;
	private int storeId;
	private int messageRecordId;
	private int position;

	private int originalId;

	private int originalFolder;

	/**
	 * A null address array means not loaded, and the getter then reads the store on every call.
	 */
	private KeyValueSource[] fromAddresses;

	private KeyValueSource[] toAddresses;

	private KeyValueSource[] ccAddresses;

	private KeyValueSource[] bccAddresses;

	private String subject;

	private Date date;

	private byte flags;

	/**
	 * Formatting and parsing both use GMT, so the stored long and the text agree whatever the
	 * device zone.
	 */
	private static TimeZone utcZone = TimeZone.getTimeZone("GMT");

	/**
	 * Both this and traceLog are set only by setMessageStore and are shared by every header.
	 */
	private static AppContext messageStore;

	private static Logger traceLog;

	/**
	 * Creates working header object
	 * 
	 * @param type
	 *            folder type
	 */
	public MessageHeader(byte type) {
		// -1 leaves store location and original message unknown. The empty address arrays keep the
		// getters from going to the store.
		this.type = type;
		index = 0;
		position = -1;
		messageRecordId = -1;
		storeId = -1;
		originalFolder = -1;
		originalId = -1;
		fromAddresses = new KeyValueSource[0];
		toAddresses = new KeyValueSource[0];
		ccAddresses = new KeyValueSource[0];
		bccAddresses = new KeyValueSource[0];
		// The date is not set here, so writeTo throws IllegalStateException until setDateToNow
		// runs.
		subject = "";
		// New headers start enabled and not replied, with type code 0 and no other flag set.
		flags = computeFlags(true, false);
	}

	/**
	 * Copies fields from another header
	 * 
	 * @param root
	 *            header to copy
	 */
	public MessageHeader(MessageHeader root) {
		// Takes the header fields but not the store location, original message or flags. The copy
		// starts enabled, with the read, replied and type bits cleared. From is shared with root
		// rather than copied. To, Cc and Bcc go through root's getters, so null ones are fetched
		// from the store.
		this.type = root.type;
		this.index = root.index;
		position = -1;
		messageRecordId = -1;
		storeId = -1;
		originalFolder = -1;
		originalId = -1;
		fromAddresses = root.fromAddresses;
		toAddresses = root.getToAddresses();
		ccAddresses = root.getCcAddresses();
		bccAddresses = root.getBccAddresses();
		subject = root.subject;
		flags = computeFlags(true, false);
		// The same Date object is shared with root, not copied.
		date = root.date;
	}

	/**
	 * decodeUtf8 drops the subject's last byte, and a null result leaves the subject null.
	 */
	public MessageHeader(byte type, int index, int storeId, int messageRecordId, int position,
			boolean enabled, boolean replied, Email email) {
		// Original id and folder stay -1 until setOriginal. Addresses are parsed from the email now
		// instead of being fetched from the store later.
		this(type, index, storeId, messageRecordId, position, -1, -1, computeFlags(
				enabled, replied), EmailAddress.parseList(email.getFrom()),
				EmailAddress.parseList(email.getTo()), EmailAddress
						.parseList(email.getCc()), EmailAddress
						.parseList(email.getBcc()), decodeUtf8(email
						.getSubject()), parseDate(email.getDateTimeText()));
	}

	/**
	 * Must run before readFrom or any address getter whose field is null, since both use the store
	 * and trace log set here.
	 */
	public static void setMessageStore(AppContext messageStore) {
		MessageHeader.traceLog = Logger.getInstance();
		MessageHeader.messageStore = messageStore;
	}

	/**
	 * Only the enabled and replied bits can be set here; the type code bits start at 0.
	 */
	private static byte computeFlags(boolean enabled, boolean replied) {
		byte flags = 0;
		if (enabled) {
			flags |= FLAG_ENABLED;
		}
		if (replied) {
			flags |= FLAG_REPLIED;
		}
		return flags;
	}

	/**
	 * Every field is taken as given, including null address arrays, which make the getters fall
	 * back to the store.
	 */
	private MessageHeader(byte type, int index, int storeId, int messageRecordId, int position,
			int originalId, int originalFolder, byte flags, KeyValueSource[] fromAddresses,
			KeyValueSource[] toAddresses, KeyValueSource[] ccAddresses,
			KeyValueSource[] bccAddresses, String subject, Date date) {
		this.type = type;
		this.index = index;
		this.storeId = storeId;
		this.messageRecordId = messageRecordId;
		this.position = position;
		this.originalId = originalId;
		this.originalFolder = originalFolder;
		this.flags = flags;
		this.fromAddresses = fromAddresses;
		this.toAddresses = toAddresses;
		this.ccAddresses = ccAddresses;
		this.bccAddresses = bccAddresses;
		this.subject = subject;
		this.date = date;
	}

	public int getStoreId() {
		return storeId;
	}

	/**
	 * Changes the folder type that getKind returns, not the type code that getType returns.
	 */
	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * The reply or forward type that setOriginal stores (1 reply, 2 forward, 0 neither).
	 */
	public byte getType() {
		return getTypeCode();
	}

	/**
	 * The folder type: 0 inbox, 1 drafts, 2 sent.
	 */
	public byte getKind() {
		return type;
	}

	public byte getFolderType() {
		return type;
	}

	/** The local message id. */
	public int getId() {
		return storeId;
	}

	/** The local id of this message, which its body and attachment items refer to. */
	public int getSession() {
		return storeId;
	}

	/** The message id on the server. */
	public int getServerId() {
		return index;
	}

	/** The message id on the server, the same as getServerId. */
	public int getEmailId() {
		return index;
	}

	public int getStoreKey() {
		// Same value as getMessageRecordId; the store looks up this header's message by it.
		return messageRecordId;
	}

	public int getEntryKey() {
		return position;
	}

	/** The folder of the original message, as setOriginal stored it. */
	public int getOriginalFolder() {
		return originalFolder;
	}

	/** The id of the original message, as setOriginal stored it. */
	public int getOriginalId() {
		return originalId;
	}

	public int getStoreIdValue() {
		return storeId;
	}

	public int getMessageRecordId() {
		return messageRecordId;
	}

	public int getPosition() {
		return position;
	}

	public void setMessageRecordId(int messageRecordId) {
		this.messageRecordId = messageRecordId;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public int getIndex() {
		return index;
	}

	public boolean isEnabled() {
		return ((flags & FLAG_ENABLED) != 0);
	}

	public boolean hasAttachments() {
		return ((flags & FLAG_ATTACHMENTS) != 0);
	}

	public boolean isRead() {
		return ((flags & FLAG_READ) != 0);
	}

	public boolean isReplied() {
		return ((flags & FLAG_REPLIED) != 0);
	}

	public boolean isReadOnly() {
		// A read message counts as read-only; there is no separate flag.
		return isRead();
	}

	/** Whether the message was sent. */
	public boolean isSent() {
		return ((flags & FLAG_SENT) != 0);
	}

	private void setFlag(int flag, boolean value) {
		// The bit is cleared first, so false resets it and true sets it, leaving the other bits
		// untouched.
		flags = (byte) (flags & ~flag);
		if (value) {
			flags = (byte) (flags | flag);
		}
	}

	public void setEnabled(boolean enabled) {
		setFlag(FLAG_ENABLED, enabled);
	}

	public void setHasAttachments(boolean hasAttachments) {
		setFlag(FLAG_ATTACHMENTS, hasAttachments);
	}

	public void setRead(boolean read) {
		setFlag(FLAG_READ, read);
	}

	public void setReplied(boolean replied) {
		setFlag(FLAG_REPLIED, replied);
	}

	/** Marks whether the message was sent (read back by isSent). */
	public void setSent(boolean sent) {
		setFlag(FLAG_SENT, sent);
	}

	/** Marks whether the message has attachments (read back by hasAttachments). */
	public void setHasColumns(boolean hasColumns) {
		setHasAttachments(hasColumns);
	}

	/**
	 * Decodes the bytes as UTF-8, dropping the last byte.
	 * 
	 * @param value
	 *            bytes to decode
	 * @return decoded string, or null if UTF-8 is not supported
	 */
	private static String decodeUtf8(ByteString value) {
		// The last byte is dropped before decoding. value must hold at least one byte, or the
		// array size goes negative.
		byte[] bytes = new byte[value.getBytes().length - 1];
		System.arraycopy(value.getBytes(), 0, bytes, 0, bytes.length);
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * A null field means the addresses were not loaded. They are then parsed from the store on
	 * every call and not cached. A store failure gives an empty array.
	 */
	public KeyValueSource[] getFromAddresses() {
		if (fromAddresses != null) {
			return fromAddresses;
		}
		try {
			// messageStore and traceLog are null until setMessageStore runs, so calling this first
			// throws NullPointerException.
			Email email = messageStore.getMessage(messageRecordId, type);
			return EmailAddress.parseList(email.getFrom());
		} catch (AppException ex) {
			traceLog.errorWithTrace("While fetching 'From' from store: ", ex);
			return new KeyValueSource[0];
		}
	}

	/**
	 * Same uncached store fallback as getFromAddresses.
	 */
	public KeyValueSource[] getToAddresses() {
		if (toAddresses != null) {
			return toAddresses;
		}
		try {
			Email email = messageStore.getMessage(messageRecordId, type);
			return EmailAddress.parseList(email.getTo());
		} catch (AppException ex) {
			// Unlike the other address getters, this one logs without the exception trace.
			traceLog.warning("Error in fetching 'To' from store");
			return new KeyValueSource[0];
		}
	}

	/**
	 * Same uncached store fallback as getFromAddresses.
	 */
	public KeyValueSource[] getCcAddresses() {
		if (ccAddresses != null) {
			return ccAddresses;
		}
		try {
			Email email = messageStore.getMessage(messageRecordId, type);
			return EmailAddress.parseList(email.getCc());
		} catch (AppException ex) {
			traceLog.errorWithTrace("While fetching 'CC' from store: ", ex);
			return new KeyValueSource[0];
		}
	}

	/**
	 * Same uncached store fallback as getFromAddresses.
	 */
	public KeyValueSource[] getBccAddresses() {
		if (bccAddresses != null) {
			return bccAddresses;
		}
		try {
			Email email = messageStore.getMessage(messageRecordId, type);
			return EmailAddress.parseList(email.getBcc());
		} catch (AppException ex) {
			traceLog.errorWithTrace("While fetching 'BCC' from store: ", ex);
			return new KeyValueSource[0];
		}
	}

	public KeyValueSource[] getRecipients() {
		// To is read from the field only, so a null To adds nothing and is never fetched. Cc goes
		// through getCcAddresses once, which reaches the store while the field is null.
		KeyValueSource[] cc = getCcAddresses();
		// Sized to exactly To plus Cc, with To first; for example, 2 To and 1 Cc give 3 slots.
		KeyValueSource[] recipients = new KeyValueSource[(toAddresses == null ? 0
				: toAddresses.length)
				+ (cc == null ? 0 : cc.length)];
		int i = 0;
		for (; (toAddresses != null) && (i < toAddresses.length); i++) {
			recipients[i] = toAddresses[i];
		}
		// i carries on from where To stopped, so Cc fills the slots after it.
		for (int j = 0; (cc != null)
				&& (j < cc.length); j++) {
			recipients[i++] = cc[j];
		}
		return recipients;
	}

	public KeyValueSource[] getFrom() {
		return getFromAddresses();
	}

	public KeyValueSource[] getTo() {
		return getToAddresses();
	}

	public KeyValueSource[] getCc() {
		return getCcAddresses();
	}

	public KeyValueSource[] getBcc() {
		return getBccAddresses();
	}

	public KeyValueSource[] getToAndCc() {
		// Unlike getTo, this does not fetch a null To field from the store.
		return getRecipients();
	}

	public String getTitle() {
		return getSubject();
	}

	public Date getModifiedDate() {
		return getDate();
	}

	public String getSubject() {
		return subject;
	}

	public Date getDate() {
		return date;
	}

	public static String formatDate(Date date) {
		// Produces "Ddd, DD Mon YYYY HH:MM:SS" in GMT with no zone suffix. This is the shape
		// parseDate reads.
		Calendar calendar = Calendar.getInstance(utcZone);
		calendar.setTime(date);
		StringBuffer dateStr = new StringBuffer();
		// DAY_OF_WEEK runs from 1 for Sunday to 7, hence the -1. MONTH is already 0-based and
		// indexes MONTHS directly.
		dateStr.append(DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
		dateStr.append(", ");
		// Day, hour, minute and second are padded to two digits (day 5 becomes "05"); the year is
		// written as it is.
		if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
			dateStr.append(0);
		}
		dateStr.append(calendar.get(Calendar.DAY_OF_MONTH));
		dateStr.append(' ');
		dateStr.append(MONTHS[calendar.get(Calendar.MONTH)]);
		dateStr.append(' ');
		dateStr.append(calendar.get(Calendar.YEAR));
		dateStr.append(' ');
		if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
			dateStr.append(0);
		}
		dateStr.append(calendar.get(Calendar.HOUR_OF_DAY)); // hour of day
		dateStr.append(':');
		if (calendar.get(Calendar.MINUTE) < 10) {
			dateStr.append(0);
		}
		dateStr.append(calendar.get(Calendar.MINUTE));
		dateStr.append(':');
		if (calendar.get(Calendar.SECOND) < 10) {
			dateStr.append(0);
		}
		dateStr.append(calendar.get(Calendar.SECOND));
		return dateStr.toString();
	}

	private static Date parseDate(String str) {
		// Reads "Ddd, D Mon YYYY HH:MM:SS[.fraction]" as GMT. Everything before the first ", " is
		// skipped. A month name not in MONTHS runs past the array and throws, and a non-numeric
		// field throws NumberFormatException.
		Calendar calendar = Calendar.getInstance(utcZone);
		// Without ", " indexOf gives -1, so parsing starts at index 1.
		int pos = str.indexOf(", ") + 2;
		int end = str.indexOf(' ', pos);
		// The day is read up to the next space, so one or two digits both work.
		int day = Integer.parseInt(str.substring(pos, end));
		calendar.set(Calendar.DAY_OF_MONTH, day);
		pos = end + 1;
		end = str.indexOf(' ', pos);
		String month = str.substring(pos, end);
		day = 0;
		// day is reused here as the month index.
		while (!MONTHS[day].equals(month)) {
			day++;
		}
		calendar.set(Calendar.MONTH, day);
		pos = end + 1;
		end = str.indexOf(' ', pos);
		calendar.set(Calendar.YEAR, Integer.parseInt(str.substring(pos, end)));
		pos = end + 1;
		end = str.indexOf(':', pos);
		calendar
				.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str
						.substring(pos, end)));
		pos = end + 1;
		end = str.indexOf(':', pos);
		calendar.set(Calendar.MINUTE, Integer.parseInt(str.substring(pos, end)));
		pos = end + 1;
		// Anything after a dot is ignored. Without a dot, the rest of the string must be the
		// seconds alone.
		end = str.indexOf('.', pos);
		if (end == -1) {
			end = str.length();
		}
		calendar.set(Calendar.SECOND, Integer.parseInt(str.substring(pos, end)));
		// Calendar.getInstance starts from the current time, so milliseconds must be zeroed to get
		// whole seconds.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		// The field order must match readFrom. The date must stay at bytes 1 to 8 because the
		// comparator reads it there.
		dos.writeByte(type);
		// When this throws, the type byte has already been written to the stream.
		if (date == null) {
			throw new IllegalStateException(
					"Date must not be null when serializing contact");
		}
		dos.writeLong(date.getTime());
		dos.writeInt(index);
		dos.writeInt(storeId);
		dos.writeInt(messageRecordId);
		dos.writeInt(position);
		dos.writeInt(originalId);
		dos.writeByte(flags);
		// The whole record is 1 + 8 + 5 * 4 + 1 + 4 = 34 bytes; without this last int it is 30.
		dos.writeInt(originalFolder);
	}

	/**
	 * Needs setMessageStore to have run first, and the field order must match writeTo.
	 */
	public static MessageHeader readFrom(DataInputStream dis) throws IOException {
		byte type = dis.readByte();
		Date date = new Date(dis.readLong());
		int index = dis.readInt();
		int storeId = dis.readInt();
		int messageRecordId = dis.readInt();
		int position = dis.readInt();
		int originalId = dis.readInt();
		byte flags = dis.readByte();
		// Records without the trailing original folder int keep -1.
		int originalFolder = -1;
		try {
			// Any IOException here, not only end of stream, leaves -1.
			originalFolder = dis.readInt();
		} catch (IOException ex) {
			// keep -1 when the field is missing
		}
		KeyValueSource[] fromAddresses;
		KeyValueSource[] toAddresses;
		KeyValueSource[] ccAddresses;
		KeyValueSource[] bccAddresses;
		String subject;
		try {
			// A store failure gives empty lists and an empty subject, so the read still succeeds.
			Email email = messageStore.getMessage(messageRecordId, type);
			// Type 0 keeps only From, and types 1 and 2 keep only To. The other list stays null,
			// so its getter falls back to the store. Cc and Bcc are always left for the store.
			if (type == 0) {
				fromAddresses = EmailAddress.parseList(email.getFrom());
				toAddresses = null;
			} else if ((type == 1)
					|| (type == 2)) {
				fromAddresses = null;
				toAddresses = EmailAddress.parseList(email.getTo());
			} else {
				// Folder types other than 0, 1 and 2 keep both From and To.
				traceLog.info("Loading message header with unknown folder id");
				fromAddresses = EmailAddress.parseList(email.getFrom());
				toAddresses = EmailAddress.parseList(email.getTo());
			}
			ccAddresses = null;
			bccAddresses = null;
			// The subject comes from toString here rather than decodeUtf8, unlike the constructor
			// that takes an Email.
			subject = email.getSubject().toString();
		} catch (AppException ex) {
			log.warning("While deserializing: " + ex);
			fromAddresses = new KeyValueSource[0];
			toAddresses = new KeyValueSource[0];
			ccAddresses = new KeyValueSource[0];
			bccAddresses = new KeyValueSource[0];
			subject = "";
		}
		return new MessageHeader(type, index, storeId, messageRecordId, position, originalId, originalFolder,
				flags, fromAddresses, toAddresses, ccAddresses, bccAddresses,
				subject, date);
	}

	/**
	 * Here the EditableHeader methods act as plain setters. setDateToNow stamps the current time
	 * as the date. createAddress builds a new address and does not search.
	 */
	public KeyValueSource createAddress(String name, String address) {
		return new EmailAddress(name, address);
	}

	/**
	 * Passing null is allowed, and then getFrom falls back to the store on each call; the other
	 * address setters behave the same way.
	 */
	public void setFrom(KeyValueSource[] newFrom) {
		fromAddresses = newFrom;
	}

	public void setTo(KeyValueSource[] newTo) {
		toAddresses = newTo;
	}

	public void setCc(KeyValueSource[] newCc) {
		ccAddresses = newCc;
	}

	public void setBcc(KeyValueSource[] newBcc) {
		bccAddresses = newBcc;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setDateToNow() {
		this.date = new Date();
	}

	public int getSize() {
		return originalId;
	}

	public int getLength() {
		return originalFolder;
	}

	/**
	 * Returns the type stored in the upper two flag bits.
	 */
	public byte getTypeCode() {
		// flags is a signed byte, but the mask keeps only bits 6 and 7, so the result is 0 to 3.
		// For example, flags 0xC5 gives 0xC0 >> 6 = 3.
		return (byte) ((flags & TYPE_MASK) >> TYPE_SHIFT);
	}

	public void setOriginal(int originalId, byte type, int originalFolder) {
		// Only bits 6 and 7 are replaced and the state bits are kept; type must be 0 to 3, for
		// example 2 << 6 = 128.
		flags = (byte) ((flags & ~TYPE_MASK) | (type << TYPE_SHIFT));
		this.originalId = originalId;
		this.originalFolder = originalFolder;
	}

	/**
	 * Bit mask for the read state, for testing flags outside this class.
	 */
	public static int getReadMask() {
		return FLAG_READ;
	}
}
