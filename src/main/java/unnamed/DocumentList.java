package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Both an Enumeration and a cursor with reset and advance, plus list edits.
 */
public interface DocumentList extends Enumeration {

	boolean hasNext();

	Document next();

	void reset();

	int size();

	void advance() throws AppException;

	void add(Document document);

	boolean contains(Document document);

	void remove(Document document);

    Vector getItems();

}
