package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The recent-contacts store, over MicroEmulator's in-memory record stores. */
public class ContactsTest
{
	@BeforeClass
	public static void inMemoryRecordStores()
	{
		final Hashtable stores = new Hashtable();
		final RecordStoreManager[] manager = new RecordStoreManager[1];
		manager[0] = (RecordStoreManager) Proxy.newProxyInstance(ContactsTest.class.getClassLoader(),
				new Class[] { RecordStoreManager.class }, new InvocationHandler()
				{
					public Object invoke(Object p, Method m, Object[] a)
					{
						if (m.getName().equals("openRecordStore"))
						{
							if (stores.get(a[0]) == null)
								stores.put(a[0], new RecordStoreImpl(manager[0], (String) a[0]));
							((RecordStoreImpl) stores.get(a[0])).setOpen(true);
							return stores.get(a[0]);
						}
						return m.getReturnType() == int.class ? Integer.valueOf(1 << 20) : null;
					}
				});
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(ContactsTest.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler()
				{
					public Object invoke(Object p, Method m, Object[] a)
					{
						return m.getName().equals("getRecordStoreManager") ? manager[0] : null;
					}
				}));
	}

	private static KeyValueSource address(final String name, final String address)
	{
		return new KeyValueSource()
		{
			public String getKey() { return name; }
			public String getValue() { return address; }
		};
	}

	@Test
	public void keepsEachSentAddressOnceInNameOrder() throws Exception
	{
		ContactStore store = new ContactStore();
		store.registerAddresses(new KeyValueSource[] { address("Bob", "bob@x.org"), address("", "ann@y.org") });
		store.registerAddresses(new KeyValueSource[] { address("Ann", "ANN@y.org") });

		store = new ContactStore();
		assertEquals(2, store.size());
		ContactRecord first = store.next();
		assertEquals("Ann", first.getName());
		assertEquals("ANN@y.org", first.getSource());
		assertEquals("Bob", store.next().getName());
		assertFalse(store.hasNext());
	}
}
