package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import relay.RelayServer;

import com.seven.j2me.client.midlet.AomClient;

/** The phone the tests run the client on: a MIDlet over MicroEmulator's in-memory record stores. */
public class TestPhone
{
	/** The settings words are read through the MIDlet. */
	public static void midletWithRecordStores() throws Exception
	{
		Field cache = unnamed.RecordStoreManager.class.getDeclaredField("instance");
		cache.setAccessible(true);
		cache.set(null, null);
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

	/** A phone activated at the relay as AomClient provisions it: its code registered, PEC 44 applied and acked. */
	public static AppContext activate(RelayServer relay) throws Exception
	{
		AppContext context = new AppContext();
		Folder.setMessageStore(context);
		ActivationInfo info = context.getSessionInfo();
		info.setActivationInfo("localhost", info.getActivationPath(), relay.utPort(), relay.httpPort(), info.getPath());
		Method code = ProvisioningScreen.class.getDeclaredMethod("buildProvisioningCode", new Class[] { AppContext.class });
		code.setAccessible(true);
		relay.register((String) code.invoke(null, new Object[] { context }));
		MailboxConnection connection = context.getConnection();
		connection.reconnect();
		PropertiesMessage provisioning = (PropertiesMessage) connection.receive(10000);
		info.applyProperties(provisioning.getProperties().getProperties());
		info.markActivated();
		connection.send(new PropertiesMessage((byte) 45, provisioning.getId(), new PropertyList(new PecProperty[0])));
		connection.close();
		return context;
	}
}
