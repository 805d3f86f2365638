package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsAndActivationTest
{
	@BeforeClass
	public static void midletWithRecordStores() throws Exception
	{
		TestPhone.midletWithRecordStores();
	}

	/** IMEI (7 bytes, version 2 in the top bits), 16-byte key, checksum: 8 groups of 5 Base32 characters. */
	@Test
	public void activationCodeLayout() throws Exception
	{
		System.setProperty("device.imei", "356938035643809");
		AppContext context = new AppContext();
		Method build = ProvisioningScreen.class.getDeclaredMethod("buildProvisioningCode", new Class[] { AppContext.class });
		build.setAccessible(true);
		String code = (String) build.invoke(null, new Object[] { context });

		assertTrue(code, code.matches("[A-Z2-7]{5}(-[A-Z2-7]{5}){7}"));
		// 40 characters of 5 bits each give 200 bits, which is exactly 25 bytes.
		byte[] packet = new byte[25];
		String chars = code.replace("-", "");
		for (int i = 0, acc = 0, bits = 0, n = 0; i < chars.length(); i++)
		{
			// Only the low bits of acc are ever read, so high bits shifted out of the int do no
			// harm.
			acc = (acc << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(chars.charAt(i));
			bits += 5;
			// Each character adds 5 bits, and once 8 are held the top 8 make a byte. For example,
			// after two characters 10 bits are held: one byte is taken and 2 bits remain.
			if (bits >= 8)
				packet[n++] = (byte) (acc >> (bits -= 8));
		}
		long imei = 0;
		// Bytes 0 to 6 hold the IMEI, lowest byte first. The top two bits of byte 6 hold the
		// version, so they are masked off.
		for (int i = 6; i >= 0; i--)
			imei = (imei << 8) | (packet[i] & (i == 6 ? 0x3f : 0xff));
		assertEquals(356938035643809L, imei);
		assertEquals(2, (packet[6] & 0xff) >> 6);
		byte[] key = new byte[16];
		// Bytes 7 to 22 hold the key.
		System.arraycopy(packet, 7, key, 0, 16);
		assertArrayEquals(context.getSessionInfo().getNonce(), key);
		// Bytes 23 and 24 hold, lowest byte first, the checksum of the first 23 bytes XORed with
		// 0xAAAA.
		assertEquals(Checksum.compute(packet, 23) ^ 0xAAAA, (packet[23] & 0xff) | (packet[24] & 0xff) << 8);
	}

	@Test
	public void emailAddressRules()
	{
		assertTrue(EmailAddressValidator.isValid("first.last+tag@mail-1.example.com"));
		assertFalse(EmailAddressValidator.isValid("nobody.example.com"));
		assertFalse(EmailAddressValidator.isValid(".first@example.com"));
		assertFalse(EmailAddressValidator.isValid("first last@example.com"));
		assertFalse(EmailAddressValidator.isValid("user@-example.com"));
		assertFalse(EmailAddressValidator.isValid("user@example.com."));
		assertFalse(EmailAddressValidator.isValid("user@exa_mple.com"));
		assertTrue(EmailAddressValidator.isValidDomain("localhost"));
		assertFalse(EmailAddressValidator.isValidDomain(""));
	}

	@Test
	public void propertiesApplyAndSurviveRoundTrip() throws IOException
	{
		ActivationInfo info = new ActivationInfo("359000000000001", 3);
		// Before provisioning names a docking server, the activation server is the main one.
		assertEquals(info.getHost(), info.getMainHost());
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (i * 17);
		// A non-numeric MaximumAge and an unknown name must be taken without an exception.
		info.applyProperties(new PecProperty[] {
			new PecProperty("DockingAddress", "relay.example"),
			new PecProperty("DockingPort", "5050"),
			new PecProperty("DisplayName", "Test User"),
			new PecProperty("MaximumAge", "soon"),
			new PecProperty("RelayServerKey", key),
			new PecProperty("Unknown", "ignored") });
		info.markActivated();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		info.writeTo(new DataOutputStream(bytes));
		ActivationInfo back = ActivationInfo.readFrom(
				new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals("relay.example", back.getMainHost());
		assertEquals(5050, back.getMainPort());
		assertEquals("Test User", back.getDisplayName());
		assertArrayEquals(key, back.getRelayServerKey());
		assertArrayEquals(info.getNonce(), back.getNonce());
		assertTrue(back.isActivated());
		assertEquals(info.toString(), back.toString());
	}
}
