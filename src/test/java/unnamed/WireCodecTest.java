package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import org.junit.Test;

public class WireCodecTest {

    /**
     * One codec serves every round trip below, so each encode and decode shares its flags and
     * 16-byte key.
     */
    private final MessageCodec codec = MessageCodec.create(true, true,
            "0123456789abcdef".getBytes());

    @Test
    public void utFrameReadsBackOneFrameAtATime() throws Exception {
        UtMessageFactory ut7 = UtMessageFactory.forVersionAndAddress((byte) 7,
                new UtAddress("user", "OTAP:42", null));
        ut7.setLimit(9);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both frames go into one stream back to back, and each UtFrame constructor must read
        // exactly one of them.
        ut7.createAuthRegister(false, true).write(out);
        ut7.createData(new byte[] { 1, 2, 3 }).write(out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        UtFrame reg = new UtFrame(in);
        assertEquals(8, reg.getType());
        assertEquals("OPCODE_AUTH_REGISTER", reg.getTypeName());
        assertEquals(7, reg.getVersion());
        // The limit set on the factory before writing must come back from the parsed frame.
        assertEquals(9, reg.getLimit());
        assertEquals("OTAP:42", reg.getHost());
        // createAuthRegister(false, true) is expected to come out as the payload bytes 0 and 2.
        assertArrayEquals(new byte[] { 0, 2 }, reg.getPayload());
        UtFrame data = new UtFrame(in);
        assertEquals(0, data.getType());
        assertArrayEquals(new byte[] { 1, 2, 3 }, data.getBody());
        try {
            // With both frames read, a further read must end in EOFException rather than give an
            // empty frame.
            new UtFrame(in);
            fail("no third frame");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void ut5AckIsOpcode3() {
        // Under version 5 the ack goes out as opcode 3.
        assertEquals(3, UtMessageFactory.forVersion((byte) 5).createAck().getType());
    }

    @Test
    public void propertiesMessageRoundTrip() throws Exception {
        PropertyList props = new PropertyList(new PecProperty[] {
                new PecProperty("DisplayName", "Ann"),
                new PecProperty("RelayServerKey", new byte[] { 9, 8, 7 }) });
        byte[] wire = codec.encode(new PropertiesMessage((byte) 44, 8, props));

        PropertiesMessage back = (PropertiesMessage) codec.decode(wire);
        assertEquals(44, back.getType());
        assertEquals(8, back.getVersion());
        PecProperty[] p = back.getProperties().getProperties();
        assertEquals(2, p.length);
        assertEquals("DisplayName", p[0].getKey());
        assertEquals("Ann", p[0].getValue());
        // The second property holds raw bytes, so it is read back through getValueBytes, not
        // getValue.
        assertArrayEquals(new byte[] { 9, 8, 7 }, p[1].getValueBytes());
    }

    @Test
    public void fragmentMessageRoundTrip() throws Exception {
        FragmentMessage msg = new FragmentMessage((byte) 53, 8);
        msg.setSequence(5);
        msg.setStartOffset(2);
        msg.setFragmentSize(51200);
        msg.setTotalSize(120000);
        msg.setPayload(new ByteString(new byte[] { 1, 2, 3, 4 }));

        FragmentMessage back = (FragmentMessage) codec.decode(codec.encode(msg));
        assertEquals(5, back.getSequence());
        assertEquals(2, back.getStartOffset());
        assertEquals(51200, back.getFragmentSize());
        assertEquals(120000, back.getTotalSize());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, back.getPayload().getBytes());
    }

    @Test
    public void emailMessageRoundTripAndEnvelopeSlice() throws Exception {
        // The size 2 equals the length of the data bytes given.
        Attachment att = new Attachment(new ByteString(""), new ByteString("a"),
                new ByteString(".txt"), 2, new ByteString(new byte[] { 'h', 'i' }));
        Email email = new Email(
                EmailAddress.toRawList(new KeyValueSource[] { new EmailAddress("Ann", "ann@x.org") }),
                new AddressList(), new AddressList(),
                EmailAddress.toRawList(new KeyValueSource[] { new EmailAddress("Bob", "bob@y.org") }),
                new ByteString("Hello"), "2024-01-02 03:04", new ByteString("Body text"),
                new AttachmentList(new Attachment[] { att }));
        byte[] wire = codec.encode(new EmailMessage((byte) 1, 8, email, 42, 7, 0));

        // decodeEnvelope also gives the slice of the wire that holds the encoded Email. Read
        // through the Email stream constructor, it must equal the original.
        DecodeResult result = codec.decodeEnvelope(wire);
        EmailMessage back = (EmailMessage) result.getHandle();
        assertEquals(42, back.getEmailId());
        assertEquals(email, back.getContent());
        assertEquals("ann@x.org", EmailAddress.parseList(back.getContent().getTo())[0].getValue());
        ByteSlice slice = result.getSlice();
        Email fromSlice = new Email(new DataInputStream(new ByteArrayInputStream(
                slice.getBytes(), slice.getOffset(), slice.size())));
        assertEquals(email, fromSlice);
    }
}
