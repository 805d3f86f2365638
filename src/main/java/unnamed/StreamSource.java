package unnamed;

/**
 * Something whose content can be opened as a stream.
 */
public interface StreamSource {
	/**
	 * The stream over the content, or null when it cannot be loaded.
	 */
	StreamConnection getModel();
}
