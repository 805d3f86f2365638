package unnamed;

import java.util.Vector;

/**
 * A view on an interval (start inclusive index to end exclusive index) of a
 * Vector.
 * <p>
 * Adding, clearing and removing go through to the underlying vector.
 */
public class VectorSubList implements ItemStore
{

    /** underlying vector. */
    private final Vector elements;

    /**
     * index of the beginning of the subset of elements; null together with
     * endIndex when the view covers the whole vector.
     */
    private Integer startIndex;

    /** index of end of the subset, the element at endIndex is not part of the subset. */
    private Integer endIndex;

    /** Creates a new VectorSubList with no elements. */
    public VectorSubList()
    {
        // Null bounds select whole-vector mode, where every operation goes straight to the vector.
        this(new Vector(), null, null);
    }


    /**
     * Creates a new VectorSubList with all the elements between start and end
     * of elements.
     *
     * @param elements the underlying Vector.
     * @param startIndex the start index.
     * @param endIndex the end index.
     */
    private VectorSubList(Vector elements, Integer startIndex, Integer endIndex)
    {
        this.elements = elements;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * {@inheritDoc}
     */
    public void add(Object item)
    {
        if (startIndex == null && endIndex == null)
        {
            elements.addElement(item);
        }
        else
        {
            // XXX in the unlikely event that endIndex is Integer.MAX_VALUE, this will
            // fail with an ArrayIndexOutOfBounds.
            elements.insertElementAt(item, endIndex.intValue());
            // Inserting at endIndex keeps the item inside the view; elements after the view shift
            // right.
            endIndex = new Integer(endIndex.intValue() + 1);
        }
    }


    /**
     * {@inheritDoc}
     */
    public void clear()
    {
        if (startIndex == null && endIndex == null)
        {
            elements.removeAllElements();
        }
        else
        {
            for (int i = startIndex.intValue(); i < endIndex.intValue(); i++)
            {
                // Always removes at startIndex because later elements shift down; start 2, end 5
                // removes index 2 three times.
                elements.removeElementAt(startIndex.intValue());
            }

            // The view becomes empty but keeps its place in the vector.
            endIndex = startIndex;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int size()
    {
        if (startIndex == null && endIndex == null)
        {
            return elements.size();
        }

        return endIndex.intValue() - startIndex.intValue();
    }


    /**
     * {@inheritDoc}
     */
    public Object get(int i)
    {
        if (startIndex == null && endIndex == null)
        {
            return elements.elementAt(i);
        }

        // No check against endIndex; an index past the view reads elements after it.
        return elements.elementAt(startIndex.intValue() + i);
    }

    /**
     * {@inheritDoc}
     */
    public Object removeAt(int i)
    {
        Object result;

        if (startIndex == null && endIndex == null)
        {
            result = elements.elementAt(i);
            elements.removeElementAt(i);
        }
        else
        {
            result = elements.elementAt(startIndex.intValue() + i);
            elements.removeElementAt(startIndex.intValue() + i);
            // Only this view's bounds move; other indexes into the same vector are not adjusted.
            endIndex = new Integer(endIndex.intValue() - 1);
        }

        return result;
    }
}
