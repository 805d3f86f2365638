package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Date;

import org.junit.Test;

/**
 * Rules of the stored message header (MessageHeader): its date text, its sort order and the reply or
 * forward state a composed message carries.
 */
public class StoreTest {

	private static MessageHeader header(Date sent, String subject) throws Exception {
		// Both strings end in a NUL byte, which getTitle leaves out.
		Email email = new Email(new AddressList(), new AddressList(), new AddressList(),
				new AddressList(), new ByteString((subject + "\0").getBytes("UTF-8")),
				MessageHeader.formatDate(sent), new ByteString("\0".getBytes()), null);
		return new MessageHeader((byte) 0, 7, 3, 1, 0, false, false, email);
	}

	private static byte[] record(MessageHeader header) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header.writeTo(new DataOutputStream(out));
		return out.toByteArray();
	}

	@Test
	public void dateTextRoundTripsToTheSecond() throws Exception {
		Date sent = new Date(1262349296000L); // Fri, 01 Jan 2010 12:34:56 GMT
		// The formatted text has no time zone and no milliseconds, so only whole seconds survive
		// the round trip.
		assertEquals("Fri, 01 Jan 2010 12:34:56", MessageHeader.formatDate(sent));
		MessageHeader header = header(sent, "Hej");
		assertEquals(sent, header.getModifiedDate());
		assertEquals("Hej", header.getTitle());
	}

	@Test
	public void comparatorPutsNewerRecordsFirst() throws Exception {
		byte[] older = record(header(new Date(1000000000000L), "a"));
		byte[] newer = record(header(new Date(1262349296000L), "b"));
		// A negative result puts the first record ahead, so newer mail sorts first.
		assertTrue(MessageHeader.comparator.compare(newer, older) < 0);
		assertTrue(MessageHeader.comparator.compare(older, newer) > 0);
	}

	@Test
	public void originalIsReadBackAsOriginalIdAndType() {
		MessageHeader header = new MessageHeader((byte) 1);
		header.setOriginal(42, (byte) 2, 0);
		// setOriginal sets the type, while the kind given to the constructor stays.
		assertEquals(2, header.getType());
		assertEquals(42, header.getOriginalId());
		assertEquals(0, header.getOriginalFolder());
		assertEquals(1, header.getKind());
	}
}
