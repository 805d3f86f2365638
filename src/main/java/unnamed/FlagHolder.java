/*
 * Holds a fixed bit mask; hasFlag is true only when every bit of the given flag is set, so a flag
 * of 0 is always true.
 */
package unnamed;

public abstract class FlagHolder {

	private int flags;

	public FlagHolder(int flags) {
		this.flags = flags;
	}

	public FlagHolder() {
		this(0);
	}

	public boolean hasFlag(int flag) {
		return flag == (flags & flag);
	}
}
