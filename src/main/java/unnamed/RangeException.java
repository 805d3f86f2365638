/*
 * Application exception carrying a minimum and maximum index; it is created without a message.
 */
package unnamed;

public class RangeException extends AppException
{
    private int minIndex = -1;
    private int maxIndex = -1;

    public RangeException(int minIndex, int maxIndex)
    {
        super();
        this.minIndex = minIndex;
        this.maxIndex = maxIndex;
    }
}
