package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The recent-contacts store, over MicroEmulator's in-memory record stores. */
public class ContactsTest
{
	@BeforeClass
	public static void inMemoryRecordStores() throws Exception
	{
		TestPhone.midletWithRecordStores();
	}

	@Test
	public void keepsEachSentAddressOnceInNameOrder() throws Exception
	{
		ContactStore store = new ContactStore();
		store.registerAddresses(new KeyValueSource[] { new EmailAddress("Bob", "bob@x.org"), new EmailAddress("", "ann@y.org") });
		// The same address in other case counts once. The later, named entry replaces the nameless
		// one, and the address keeps its latest spelling.
		store.registerAddresses(new KeyValueSource[] { new EmailAddress("Ann", "ANN@y.org") });

		// A new store reads the record stores back, showing the entries persisted.
		store = new ContactStore();
		assertEquals(2, store.size());
		ContactRecord first = store.next();
		// Entries come back in name order, not the order they were sent.
		assertEquals("Ann", first.getName());
		assertEquals("ANN@y.org", first.getEmail());
		assertEquals("Bob", store.next().getName());
		assertFalse(store.hasNext());
	}
}
