/*
 * Orders records for RecordStore enumerations by an eight-byte key after the first byte, with the
 * first differing byte deciding; ascending false reverses the result.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

public class SortKeyComparator implements RecordComparator {

	public boolean ascending;

	public SortKeyComparator(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * Compares bytes 1 to 8 of both records as unsigned values.
	 */
	public int compare(byte[] b1, byte[] b2) {
		try {
			// Short records are only logged; the index error that follows is caught and the pair
			// counts as equal.
			if (b1.length < 9 || b2.length < 9) {
				Logger.getInstance().info(
						"SCREWED b1= " + b1.length + " b2 " + b2.length);
			}
			
			for (int i = 1; i < 9; i++) {
				int a = b1[i] & 0x000000FF;
				int b = b2[i] & 0x000000FF;
				
				if (a < b) {
					return ascending ? -1 : 1;
				}
				if (a > b) {
					return ascending ? 1 : -1;
				}
			}
		} catch (Throwable e) {
			Logger.getInstance().info("SCREWED");
		}
		return 0;
	}
}
