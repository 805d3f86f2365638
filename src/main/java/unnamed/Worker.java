package unnamed;

/**
 * A job that UiHelper.startWorker runs on its own thread, reporting on the text screen it is given.
 */
public interface Worker {
	/**
	 * Runs off the event thread; progress is reported through screen.
	 */
	public void execute(ScrollableTextCanvas screen, Object argument);
}
