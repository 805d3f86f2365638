/*
 * Adds nothing to FlagHolder; it only gives that base type another name.
 */
package unnamed;

public class IgnoredFields extends FlagHolder {
}
