package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.seven.j2me.client.midlet.AomClient;

/** The phone the tests run the client on: a MIDlet over MicroEmulator's in-memory record stores. */
public class TestPhone
{
	/** The settings words are read through the MIDlet. */
	public static void midletWithRecordStores()
	{
		final Hashtable stores = new Hashtable();
		final RecordStoreManager[] manager = new RecordStoreManager[1];
		manager[0] = (RecordStoreManager) Proxy.newProxyInstance(TestPhone.class.getClassLoader(),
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
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
				TestPhone.class.getClassLoader(), new Class[] { MicroEmulator.class },
				new InvocationHandler()
				{
					public Object invoke(Object p, Method m, Object[] a)
					{
						return m.getName().equals("getRecordStoreManager") ? manager[0] : null;
					}
				}));
		if (AomClient.getInstance() == null)
			new AomClient();
	}
}
