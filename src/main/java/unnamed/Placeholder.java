package unnamed;

/**
 * Adds no members to FlagHolder.
 */
public class Placeholder extends FlagHolder {
}
