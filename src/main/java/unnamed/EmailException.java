/*
 * Exception for mail errors, carrying an optional message and cause through NestedException.
 */
package unnamed;

public class EmailException extends NestedException {
    public EmailException(String s) {
        super(s);
    }

    public EmailException(String s, Throwable t) {
        super(s, t);
    }

    public EmailException() {
    }

}
