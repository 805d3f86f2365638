package unnamed;

/**
 * A detail screen that lets go of what it holds (its open stream) when the user leaves it.
 */
public interface Resettable {
	void reset();
}
