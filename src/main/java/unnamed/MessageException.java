/*
 * An AppException subtype with no members of its own, only a distinct type.
 */
package unnamed;

public class MessageException extends AppException {
}
