package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.util.RecordStoreImpl;

import relay.RelayServer;

import com.seven.j2me.client.midlet.AomClient;

/** The phone the tests run the client on: a MIDlet over MicroEmulator's in-memory record stores. */
public class TestPhone
{
	/** The settings words are read through the MIDlet. */
	public static void midletWithRecordStores() throws Exception
	{
		descriptor.load(new FileInputStream("src/main/jad/mail-client.jad"));
		// Clears the cached RecordStoreManager, so the next getInstance is built over the stores
		// set up here.
		Field cache = unnamed.RecordStoreManager.class.getDeclaredField("instance");
		cache.setAccessible(true);
		cache.set(null, null);
		// A new table on every call, so each setup starts with no records.
		final Hashtable stores = new Hashtable();
		// A one-element array lets the handler hand out its own proxy, which does not exist yet
		// when the handler is made.
		final RecordStoreManager[] manager = new RecordStoreManager[1];
		manager[0] = (RecordStoreManager) Proxy.newProxyInstance(TestPhone.class.getClassLoader(),
				new Class[] { RecordStoreManager.class }, new InvocationHandler()
				{
					public Object invoke(Object p, Method m, Object[] a)
					{
						if (m.getName().equals("openRecordStore"))
						{
							// Reopening a name returns the same store, so records survive a close
							// and a reopen.
							if (stores.get(a[0]) == null)
								stores.put(a[0], new RecordStoreImpl(manager[0], (String) a[0]));
							((RecordStoreImpl) stores.get(a[0])).setOpen(true);
							return stores.get(a[0]);
						}
						// Other int queries get 1 << 20 = 1048576, and everything else gets null.
						return m.getReturnType() == int.class ? Integer.valueOf(1 << 20) : null;
					}
				});
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
				TestPhone.class.getClassLoader(), new Class[] { MicroEmulator.class },
				new InvocationHandler()
				{
					public Object invoke(Object p, Method m, Object[] a)
					{
						if (m.getName().equals("getAppProperty"))
							return descriptor.getProperty((String) a[0]);
						if (m.getName().equals("platformRequest"))
						{
							// The URL is kept for tests to check, and the MIDlet is answered with
							// false.
							requested = (String) a[0];
							return Boolean.FALSE;
						}
						if (m.getReturnType() == int.class) // every permission granted
							return Integer.valueOf(1);
						return m.getName().equals("getRecordStoreManager") ? manager[0] : null;
					}
				}));
		// Only one AomClient is ever made; later calls reuse it.
		if (AomClient.getInstance() == null)
			new AomClient();
		DeviceFactory.setDevice((Device) blank(Device.class));
		// the phone's JSR-75 file system, its root c/ in a new folder; the app folder is c/MailClient/
		File files = Files.createTempDirectory("phone").toFile();
		new File(files, "c").mkdirs();
		HashMap roots = new HashMap();
		roots.put("fsRoot", files.getPath());
		new FileSystem().registerImplementation(roots);
		// Points the client's app folder at root c, so its files land under fileRoot/c.
		System.setProperty("com.seven.j2me.client.persistence.PersistentStore.appFolderRoot", "c");
		fileRoot = files;
	}

	/** The folder that holds the phone's file system roots. */
	public static File fileRoot;

	/** The MIDlet's descriptor, which the emulator reads its properties from. */
	private static final Properties descriptor = new Properties();

	/** The last URL the MIDlet asked the platform to open. */
	public static String requested;

	/** The game actions of the keys -1 to -5. */
	public static final int[] ACTIONS = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };

	/** A device whose every part answers with blank parts, a 240-pixel display, other sizes of 10 and empty images. */
	private static Object blank(Class type)
	{
		return Proxy.newProxyInstance(TestPhone.class.getClassLoader(), new Class[] { type }, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] a)
			{
				if (m == null) // called while the proxy class initializes
					return null;
				Class r = m.getReturnType();
				if (r.isInterface())
					return blank(r);
				if (r == EventDispatcher.class)
				{
					EventDispatcher events = new EventDispatcher();
					// Every call starts a new dispatcher thread.
					new Thread(events).start();
					return events;
				}
				if (r == InputMethod.class)
					return new InputMethod()
					{
						public void dispose()
						{
						}

						public int getGameAction(int keyCode)
						{
							// Key codes -1 to -5 map to ACTIONS in order, so -5 is FIRE. Any other
							// code has no game action.
							return keyCode >= -5 && keyCode <= -1 ? ACTIONS[-1 - keyCode] : 0;
						}

						public int getKeyCode(int action)
						{
							// The reverse of getGameAction: FIRE gives -5, and an action outside
							// ACTIONS gives 0.
							for (int i = 0; i < ACTIONS.length; i++)
								if (ACTIONS[i] == action)
									return -1 - i;
							return 0;
						}

						public String getKeyName(int keyCode)
						{
							return "";
						}
					};
				if (r == Image.class)
					return new Image();
				if (r == Vector.class)
					return new Vector();
				if (r == boolean.class)
					return Boolean.FALSE;
				// Only DeviceDisplay's width and height are 240; every other int is 10.
				if (r == int.class && m.getDeclaringClass() == DeviceDisplay.class && m.getName().matches(".*(Width|Height)"))
					return Integer.valueOf(240);
				return r == int.class ? Integer.valueOf(10) : null;
			}
		});
	}

	/** A phone with this IMEI and a stand-in relay on free loopback ports, its state in the folder. */
	public static RelayServer startRelay(File state, String imei) throws Exception
	{
		// Resets the record stores each time, so every relay meets a phone with empty stores.
		midletWithRecordStores();
		System.setProperty("device.imei", imei);
		// Both ports are given as 0. Tests read the ports in use from utPort() and httpPort().
		RelayServer relay = new RelayServer(state, "Test User", "user@example.org", 0, 0);
		relay.start();
		return relay;
	}

	/** The MIDlet started as the emulator starts it, on a phone activated at the relay. */
	public static AomClient startClient(RelayServer relay) throws Exception
	{
		AppContext activated = activate(relay);
		activated.setServerSettings(activated.getSessionInfo());
		// Drops any handler left by an earlier test, so the next getInstance builds a new one.
		DownloadHandler.instance = null;
		AomClient client = AomClient.getInstance();
		// The test sets running itself, since startup goes straight to continueStartup.
		client.running = true;
		client.continueStartup();
		return client;
	}

	/** Waits up to ten seconds for the condition. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException
	{
		// 200 checks 50 ms apart make the ten seconds. The check after the loop lets a condition
		// met during the last sleep pass.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condition.getAsBoolean())
			throw new AssertionError("still not " + what);
	}

	/** A private field of the object or of its class's parents. */
	public static Object field(Object o, String name)
	{
		// Walks up from the object's class. The missing name becomes an IllegalArgumentException
		// once no class up to Object declares it.
		for (Class c = o.getClass();; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e)
			{
				if (c.getSuperclass() == null)
					throw new IllegalArgumentException(name);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
	}

	/** A phone activated at the relay as AomClient provisions it: its code registered, PEC 44 applied and acked. */
	public static AppContext activate(RelayServer relay) throws Exception
	{
		AppContext context = new AppContext();
		MessageHeader.setMessageStore(context);
		ActivationInfo info = context.getSessionInfo();
		info.setActivationInfo("localhost", info.getActivationPath(), relay.utPort(), relay.httpPort(), info.getPath());
		Method code = ProvisioningScreen.class.getDeclaredMethod("buildProvisioningCode", new Class[] { AppContext.class });
		code.setAccessible(true);
		// The code is registered before connecting, so the relay accepts the phone.
		relay.register((String) code.invoke(null, new Object[] { context }));
		MailboxConnection connection = context.getConnection();
		connection.reconnect();
		// Waits up to 10 seconds for provisioning message 44.
		PropertiesMessage provisioning = (PropertiesMessage) connection.receive(10000);
		info.applyProperties(provisioning.getProperties().getProperties());
		info.markActivated();
		// The acknowledgement repeats the version of the provisioning message.
		connection.send(new PropertiesMessage((byte) 45, provisioning.getVersion(), new PropertyList(new PecProperty[0])));
		connection.close();
		return context;
	}
}
