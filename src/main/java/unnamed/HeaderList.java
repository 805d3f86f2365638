package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Both an Enumeration and a cursor with reset and deleteCurrent, plus list edits.
 */
public interface HeaderList extends Enumeration {

	/**
	 * These cursor methods sit beside Enumeration's own hasMoreElements and nextElement.
	 */
	boolean hasNext();

	Header next();

	void reset();

	int size();

	void deleteCurrent() throws AppException;

	void add(Header header);

	boolean remove(Header header);

	void replace(Header header);

    Vector getItems();

}
