package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Both an Enumeration and a cursor with reset and deleteCurrent, plus list edits.
 */
public interface DocumentList extends Enumeration {

	boolean hasNext();

	Document next();

	void reset();

	int size();

	void deleteCurrent() throws AppException;

	void add(Document document);

	boolean remove(Document document);

	void replace(Document document);

    Vector getItems();

}
