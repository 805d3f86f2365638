package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordFilter;

/** This class represents a single file that is sent/received
 * in multiple fragments.
 */
public class FragmentInfo {
	final private static byte[] emptyBytes = new byte[0];
	
	private int fragmentSequence;
	private byte direction; // 0=incoming 1=outgoing
	private int sessionId;
	private Date created;
	private Date modified;
	private int fragmentSize = 50 * 1024;
	private int totalMessageSize;
	private byte[] fragmentStatuses = emptyBytes; // 0: pending, 2: ok, 4: error
	private String fileName;
	
	private transient Integer storeId = null;
	private transient byte[] dataBuffer = null;
	private transient StreamConnection storage = null;
	private transient boolean hasErrors = false;
	private final Object lock = new Object();
	private transient int bytesSent = 0;  
	
	/** This constructor is used when creating a new OUTGOING
	 * fragmented data processing.
	 */
	public FragmentInfo(int sequence, String fileName, int sessionId) {
		this.fragmentSequence = sequence;
		this.direction = 1; // outgoing
		this.sessionId = sessionId;
		this.created = new Date();
		this.modified = created;
		this.fileName = fileName + String.valueOf(this.fragmentSequence);
		this.hasErrors = FileStorage.isDeniedUrl(fileName);
	}
	
	/**
	 * This constructor is used when first creating the fragment
	 * for an INCOMING data fragment sequence.
	 */
	public FragmentInfo(int sequence, String fileName) {
		this.fragmentSequence = sequence;
		this.direction = 0; // incoming
		this.sessionId = 0;
		this.created = new Date();
		this.modified = created;
		this.fileName = fileName;
		this.hasErrors = FileStorage.isDeniedUrl(fileName);
	}

	/**
	 * Now the actual fragments are known, and we can
	 * initialize everything needed.
	 */
	public void initFragments(int size, int totalSize) {
		fragmentSize = size;
		totalMessageSize = totalSize;
		// One status a fragment, the last one maybe shorter.
		fragmentStatuses = new byte[fragmentCount()];
	}
	
	/**
	 * Byte layout read back by FragmentInfo(byte[]): direction at offset 0, then sequence at
	 * offsets 1-4 and session id at 5-8, which the record filters below rely on. Field order must
	 * match the constructor exactly.
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteBufferStream(200+fragmentStatuses.length);
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeByte(direction);
		dos.writeInt(fragmentSequence);
		dos.writeInt(sessionId);
		dos.writeInt(fragmentSize);
		dos.writeInt(totalMessageSize);
		dos.writeLong(created.getTime());
		dos.writeLong(modified.getTime());
		// Written without a length prefix; the reader recomputes the count from fragmentSize and
		// totalMessageSize, so the array must always have that derived length.
		dos.write(fragmentStatuses, 0, fragmentStatuses.length);
		dos.writeUTF(fileName);

		return baos.toByteArray();
	}

	public FragmentInfo(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		direction = dis.readByte();
		fragmentSequence = dis.readInt();
		sessionId = dis.readInt();
		fragmentSize = dis.readInt();
		totalMessageSize = dis.readInt();
		created = new Date(dis.readLong());
		modified = new Date(dis.readLong());
		// Same count as initFragments; e.g. 120000 bytes at 51200 per fragment gives 3 slots.
		fragmentStatuses = new byte[fragmentCount()];
		dis.readFully(fragmentStatuses);
		fileName = dis.readUTF();
	}

	/** How many fragments the total size takes; 102400 bytes at 51200 each are 2. */
	private int fragmentCount() {
		return (totalMessageSize + fragmentSize - 1) / fragmentSize;
	}

	public byte[] getDataBuffer() {
		if (dataBuffer == null) {
			dataBuffer = new byte[fragmentSize];
		}
		return dataBuffer;
	}

	public void setStoreId(int storeId) {
		this.storeId = new Integer(storeId);
	}

	public int getStoreId() {
		return storeId.intValue();
	}

	public void clearStoreId() {
		storeId = null;
	}
	
	/**
	 * Clear currently occurred errors.
	 */
	public void clearErrors() {
		hasErrors = false;
	}
	
	public void resetBytesSent() {
		bytesSent = 0;
	}

	public boolean hasNoStoreId() {
		return storeId == null;
	}

	public int getFragmentSequence() {
		return fragmentSequence;
	}

	public int getFragmentSize() {
		return fragmentSize;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Returns the total size of the fragmented data.
	 */
	public int getTotalMessageSize() {
		return totalMessageSize;
	}

	public boolean isErrored() {
		synchronized(lock) {
			return hasErrors;
		}
	}

	public void markError() {
		Logger.getInstance().warning("Error occured in fragment: " + this.toString());
		synchronized(lock) {
			hasErrors = true;
		}
	}

	/**
	 * Status 4 flags the error but does not stop the scan, so an all-ok-or-error array still
	 * returns true with isErrored() set.
	 */
	public boolean isComplete() {
		for (int i=0; i<fragmentStatuses.length; ++i) {
			if (fragmentStatuses[i] != 2) {
				if (fragmentStatuses[i] == 4){
					markError();
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Set this fragment status for given fragment index.
	 * The status should not be smaller than the current status for given fragment.
	 * For example you can change status from 0 to 1, but not
	 * from 1 to 0.
	 */
	public void setFragmentStatus(int fragmentIndex, byte status) {
		Logger.getInstance().finer("Setting fragment " + fragmentIndex + " status to " + status);
		// Statuses are OR-ed in, so a status can only gain bits and never return to 0; marking 4
		// after 2 leaves 6.
		fragmentStatuses[fragmentIndex] |= status;
		// Update the timestamp as well
		modified = new Date();
	}


	public String toString() {
		String separator = "  ";
		StringBuffer sb = new StringBuffer(1000);
		sb.append("fragmentSequence=").append(fragmentSequence);
		sb.append(separator);
		sb.append("direction=").append(direction);
		sb.append(separator);
		sb.append("created=").append(created);
		sb.append(separator);
		sb.append("modified=").append(modified);
		sb.append(separator);
		sb.append("fragmentSize=").append(fragmentSize);
		sb.append(separator);
		sb.append("totalMessageSize=").append(totalMessageSize);
		sb.append(separator);
		sb.append("fragmentStatuses=");
		if (fragmentStatuses.length < 100) {
			for (int i=0; i<fragmentStatuses.length; ++i) {
				sb.append(fragmentStatuses[i]);
			}
		} else {
			// File too large, present as sum/count(average)
			int sum = 0;
			for (int i=0; i<fragmentStatuses.length; ++i) {
				sum += fragmentStatuses[i];
			}
			sb.append(sum).append('/').append(fragmentStatuses.length);
			sb.append('(').append((int)((double)sum/(double)fragmentStatuses.length)).append(')');
		}
		sb.append(separator);
		sb.append("storeId=").append(storeId);
		return sb.toString();
	}

	public int firstPendingIndex() {
		for (int i=0; i<fragmentStatuses.length; ++i) {
			if (fragmentStatuses[i] == 0) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Resumable only when transfer has started and the fragment just before the first pending one
	 * (or the last fragment, if none pend) is in error.
	 */
	public boolean isResumable() {
		int index = firstPendingIndex();
		
		if (index == 0) {
			// Not even started
			return false;
		}
		if (index < 0) {
			// No pending fragments left
			index = fragmentStatuses.length;
		}

		if (fragmentStatuses.length == 0 || fragmentStatuses[index - 1] != 4) {
			// Not in error state
			return false;
		}
		
		// Now check all previously sent fragments
		for (int i=0; i<index-1; ++i) {
			if (fragmentStatuses[i] == 4) {
				return false;
			}
		}
		
		return true;
	}
	
	public int getSessionId() {
		return sessionId;
	}
	
	/**
	 * Creates a filter to get the outgoing file records that
	 * have the given ID.
	 */
	public static RecordFilter outgoingFilter(final int lastId) {
		return new RecordFilter() {
			private final int expectedId = lastId;
			// Outgoing records carry direction 1 at byte 0 and the session id big-endian at bytes
			// 5-8, as written by serialize().
			public boolean matches(byte[] data) {
				if (data == null || data.length < 9)
					return false;
				
				if (data[0] != 1)
					return false;
				
				int id = (data[5] << 24) + ((data[6] & 0x000000FF) << 16) + ((data[7] & 0x000000FF) << 8) + (data[8] & 0x000000FF);
				return id == expectedId;
			}
			public String toString() {
				return "getOutgoingFilter(" + expectedId + ")";
			}
		};
	}
	
	public static RecordFilter incomingFilter(final int lastId) {
		return new RecordFilter() {
			private final int expectedId = lastId;
			// Incoming records carry direction 0 at byte 0 and the fragment sequence at bytes 1-4.
			public boolean matches(byte[] data) {
				if (data == null || data.length < 5)
					return false;

				if (data[0] != 0)
					return false;
				
				int id = (data[1] << 24) + ((data[2] & 0x000000FF) << 16) + ((data[3] & 0x000000FF) << 8) + (data[4] & 0x000000FF);
				return id == expectedId;
			}
			public String toString() {
				return "getIncomingFilter(" + expectedId + ")";
			}
		};
	}


	public void receiveFragment(byte[] buffer, int fragmentIndex) {
		if (openStorage().writeBlock(buffer, fragmentIndex * getFragmentSize())) {
			// This block is ok.
			setFragmentStatus(fragmentIndex, (byte) 2); // 0x02 copy received data OK
		} else {
			setFragmentStatus(fragmentIndex, (byte) 4); // Mark as error in file saving
			markError();
		}
	}
	
	/**
	 * Send next fragment from storage. Marks an error on failure.
	 */
	public synchronized void sendFragment(DataOutputStream os, int fragmentIndex) {
		// bytesSent tracks the stream position; sending out of order either skips forward or, when
		// behind, closes and reopens the stream before skipping.
		int skipBytes = fragmentIndex * fragmentSize;
		byte[] buffer = getDataBuffer();
		StreamConnection storage = openStorage();
		if (isErrored()) {
			Logger.getInstance().warning("Fragment had errors while in FragmentInfo.sendData");
			return;
		}

		InputStream is = null;
		try {
			if (bytesSent != skipBytes){
				if (bytesSent > skipBytes){
					storage.reset();
					bytesSent = 0;
				}
				is = storage.openInputStream();
				if (!FileStorage.skipBytes(skipBytes-bytesSent, buffer, is)){
					markError();
					return;
				}
				bytesSent = skipBytes;
			} else {
				is = storage.openInputStream();
			}
			int bytesWritten = fragmentSize;
			// The last fragment is shorter: with 120000 total and index 2, 120000-102400 = 17600
			// bytes are sent.
			if (skipBytes + fragmentSize > totalMessageSize) {
				bytesWritten = totalMessageSize - skipBytes;
			}

			os.writeInt(bytesWritten);
			while (bytesWritten > 0){
				int cnt = is.read(buffer);
				bytesWritten -= cnt;
				// Trims the final read so no more than the announced length is written after the
				// length prefix.
				if (bytesWritten < 0){
					cnt += bytesWritten;
				}
				os.write(buffer, 0, cnt);
				bytesSent += cnt;
			}
			if (bytesSent == totalMessageSize){
				// Done: close stream to free the file handle
				this.storage.close();
				this.storage = null;
			}
				
			Logger.getInstance().fine("Fragments processed " + 100*bytesSent/totalMessageSize + "%");
		} catch (IndexOutOfBoundsException e) {
			Logger.getInstance().errorWithTrace("Failed to send fragment " + this, e);
			markError();
		} catch (IOException e) {
			Logger.getInstance().errorWithTrace("Failed to send fragment " + this, e);
			markError();
		}
		// The stream is left open here. It needs to be released
		// explicitly.
	}

	private synchronized StreamConnection openStorage(){
		if (storage == null){
			storage = StreamFactory.openFile(fileName, Connector.READ_WRITE);
		}
		if (!storage.isOpen()){
			markError();
		}
		return storage;
	}

	/**
	 * Returns the output stream of the file storage.
	 */
	public OutputStream getOutputStream() {
		return openStorage().openOutputStream();
	}

	/**
	 * Closes the output stream and initializes the fragments
	 * from the size of the written file.
	 */
	public void finishWrite(){
		try {
			openStorage().openOutputStream().close();
		} catch (IOException e) {
			// ignore
		}
		if (storage.getSize() == -1){
			markError();
		} else {
			// The fragment size here is fixed at 51200, matching the field default of 50 * 1024.
			initFragments(51200, storage.getSize());
		}
		
	}

	/**
	 * This deletes the file that this fragment info is using.
	 */
	public void deleteFile() {
		if (fileName != null) {
			try {
				FileStorage.deleteFile(fileName);
			} catch (IOException e) {
				Logger.getInstance().errorWithTrace("Could not delete file: " + fileName, e);
			}
		}
	}

	public synchronized void release() {
		if (storage != null){
			storage.destroy();
			storage = null;
		}
	}
}
