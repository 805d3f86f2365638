/*
 * Keeps one string in the record store "imei". saveImei drops the whole store and recreates it
 * with a single record, so at most one record exists afterwards. loadImei returns that record, or
 * null when the store is missing or empty. Both directions use the platform default encoding.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ImeiStore {
	public static void saveImei(String imei) {
		try {
			// Deleting the store first keeps only the newest value; a missing store raises an
			// exception that is ignored.
			RecordStore.deleteRecordStore("imei");
		} catch (RecordStoreException e) {
		}
		try {
			byte[] save = imei.getBytes();

			Logger.getInstance().fine("Saving imei:" + imei);
			RecordStore rs = RecordStore.openRecordStore("imei", true);
			try {
				rs.addRecord(save, 0, save.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			Logger.getInstance().error("Couldn't write imei to recordstore");
		}
	}

	public static String loadImei() {
		RecordStore rs = null;
		String result = null;
		try {
			rs = RecordStore.openRecordStore("imei", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, true);
			// Only the first enumerated record is read; an empty store leaves the result null.
			if (re.hasNextElement()) {
				result = new String(re.nextRecord());

			}
			re.destroy();
			rs.closeRecordStore();
			Logger.getInstance().error("Got generated imei" + result);
		} catch (RecordStoreException e) {
			Logger.getInstance().error("Couldn't open recordstore for imei");
		}
		return result;
	}
	
}
