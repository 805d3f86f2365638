/*
 * Exception that keeps an optional cause of its own and shows it in toString and printStackTrace.
 */
package unnamed;

/**
 * A base class for exceptions that can contain nested exceptions.
 */
public class NestedException extends java.lang.Exception 
{

    private final Throwable nested;

    public NestedException() 
    {
        super();
        nested = null;
    }

    public NestedException(String message) 
    {
        super(message);
        nested = null;
    }

    public NestedException(Throwable t) 
    {
        // The cause's toString becomes the message, and a null cause gives a null message.
        super(t == null ? null : t.toString());
        nested = t;
    }

    public NestedException(String message, Throwable cause) 
    {
        super(message);
        nested = cause;
    }

    /**
     * Appends the cause's text only when the cause is not itself a NestedException.
     */
    public String toString() {
        return super.toString()  
            + ((nested != null && !(nested instanceof NestedException))
                    ? ("\nNested exception: " + nested.toString() + "\n") 
                    : "");
    }

    public Throwable getNested() 
    {
        return nested;
    }

    /** 
     * prints the nested exception's stack trace if there is one
     */
    public void printStackTrace()
    {
        // When a cause is present, only its trace is printed, not this exception's own.
        if (nested != null)
           nested.printStackTrace();
        else
           super.printStackTrace();
    }        
}
