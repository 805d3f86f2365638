package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relay.RelayServer;

/** The client's own classes against the stand-in relay on free loopback ports. */
public class RelayTest
{
	/**
	 * One temporary folder and one relay serve every test in the class, so the tests share the
	 * relay's state.
	 */
	private static File state;
	private static RelayServer relay;

	@BeforeClass
	public static void startRelay() throws Exception
	{
		state = Files.createTempDirectory("relay").toFile();
		relay = TestPhone.startRelay(state, "356938035643809");
	}

	@AfterClass
	public static void stopRelay() throws Exception
	{
		relay.stop();
	}

	/**
	 * Calls a private static method with one argument. The receiver is null, so only static
	 * methods work here.
	 */
	private static Object call(Class c, String name, Class arg, Object value) throws Exception
	{
		Method m = c.getDeclaredMethod(name, new Class[] { arg });
		m.setAccessible(true);
		return m.invoke(null, new Object[] { value });
	}

	/** The code of the activation screen activates the phone; the relay key then logs in, a wrong one fails. */
	@Test
	public void activateThenLogIn() throws Exception
	{
		AppContext context = new AppContext();
		ActivationInfo info = context.getSessionInfo();
		info.setActivationInfo("localhost", info.getActivationPath(), relay.utPort(), relay.httpPort(), info.getPath());
		// Connecting must throw DataException while the code is not yet registered.
		try {
			new SyncConnection().connect(info);
			fail("an unregistered IMEI is accepted");
		} catch (DataException e) {
			// AUTH_FAIL where OTAP expects AUTH_ACCEPT
		}

		String code = (String) call(ProvisioningScreen.class, "buildProvisioningCode", AppContext.class, context);
		// Swaps the first character between A and B, so the altered code always differs from the
		// real one.
		char wrong = code.charAt(0) == 'A' ? 'B' : 'A';
		assertTrue(relay.register(wrong + code.substring(1)).startsWith("Refused"));
		// The relay must accept the code in lower case and with spaces in place of the hyphens.
		assertTrue(relay.register(code.toLowerCase().replace('-', ' ')).endsWith("registered."));

		SyncConnection otap = new SyncConnection();
		assertTrue(otap.connect(info));
		MessageCodec codec = MessageCodec.create(true, true, info.getNonce());
		PropertiesMessage provisioning = (PropertiesMessage) codec.decode(otap.receiveMessage(10000));
		assertEquals(44, provisioning.getType());
		info.applyProperties(provisioning.getProperties().getProperties());
		// Type 45 with an empty property list acknowledges provisioning message 44.
		otap.sendMessage(codec.encode(new PropertiesMessage((byte) 45, 0, new PropertyList(new PecProperty[0]))));
		otap.disconnect();
		assertEquals(relay.utPort(), info.getMainPort());
		assertEquals("Test User", info.getDisplayName());
		assertEquals("user@example.org", info.getEnterpriseAddress());

		SyncConnection login = new SyncConnection();
		assertTrue(login.connect(info));
		login.sendKeepAlive();
		login.disconnect();

		// Replaces the relay key that provisioning gave, so the next login must be refused with
		// type 4.
		info.applyProperties(new PecProperty[] { new PecProperty("RelayServerKey", new byte[16]) });
		try {
			new SyncConnection().connect(info);
			fail("a wrong key logs in");
		} catch (UtAuthException e) {
			assertEquals(4, e.getType());
		}
	}

	/** A refused login closes the phone's socket, so the next attempt logs in anew. */
	@Test
	public void refusedLoginClosesTheSocket() throws Exception
	{
		UtSocketTransport transport = new UtSocketTransport((byte) 7, 0, (short) 0, (byte) 2);
		// Runs twice: the second attempt must get the same refusal, not an error from a socket
		// left open.
		for (int i = 0; i < 2; i++)
			try {
				transport.connectWithKey(new UtSocketEndpoint("localhost", relay.utPort()), new UtAddress(null, "OTAP:1", null), null);
				fail("an unknown device logs in");
			} catch (DataException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Unexpected response"));
			}
	}

	/** The activation e-mail request as InvitationCanvas sends it. */
	@Test
	public void invitationRequestIsRecorded() throws Exception
	{
		ActivationInfo info = new ActivationInfo("1", 0);
		// The key is Base64-decoded and read back as ISO-8859-1, one byte per character.
		byte[] key = Base64Codec.decode(info.getProvisioningKey().getBytes()).getBytes("ISO-8859-1");
		String data = Base64Codec.encode(new AesCipher(key).encrypt(
				("#user_email=me@example.org#provisioning_id=" + info.getProvisioningId() + "#lang=en").getBytes("UTF-8")));
		HttpConnection http = (HttpConnection) Connector.open("http://localhost:" + relay.httpPort() + info.getPath()
				+ "?data=" + call(InvitationCanvas.class, "urlEncode", String.class, data));
		http.setRequestMethod(HttpConnection.POST);
		assertEquals(200, http.getResponseCode());
		http.close();
		// The relay records the e-mail and the provisioning id, separated by a space. The lang
		// value is not kept.
		assertEquals("user_email=me@example.org provisioning_id=demo",
				new String(Files.readAllBytes(new File(state, "invitations.txt").toPath()), "UTF-8").trim());
	}
}
