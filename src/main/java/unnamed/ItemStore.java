package unnamed;

/**
 * Light-weight general-purpose vector alternative
 */
public interface ItemStore {
    /**
     * A simple list of Objects with index access, used instead of Vector.
     */
    void clear();
    int size();
    Object get(int i);
    void add(Object o);
    Object removeAt(int i);
}
