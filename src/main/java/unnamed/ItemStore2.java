package unnamed;

/**
 * Item-level store operations; the batch methods take arrays so several changes can be applied
 * together.
 */
public interface ItemStore2 extends Document {
	
	/**
	 * Finds an item with a specific name in a specific folder.
	 */
	public KeyValueSource findItem(String folder, String name);
	
	/**
	 * Add the given items to the store.
	 */
	public void addItems(KeyValueSource[] items);
	
	/**
	 * Update the given items in the store.
	 */
	public void updateItems(KeyValueSource[] items);

	/**
	 * Delete the given items in the store.
	 */
	public void deleteItems(KeyValueSource[] items);

	/**
	 * Move the given items in the store.
	 */
	public void moveItems(KeyValueSource[] items);
	
	/**
	 * Creates a new folder for this store.
	 */
	public void createFolder(String folderName);

	/**
	 * Persists pending changes.
	 */
	public void flush();
	public void setItemStatus(int itemId, byte status, int revision);
}
