// A stand-in for the client's relay server, which can't be had: one UT socket connection, as the
// client's UtSocketTransport and SyncConnection speak it.
package relay;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import unnamed.ArrayUtil;
import unnamed.ByteString;
import unnamed.DeviceIdGenerator;
import unnamed.EmailMessage;
import unnamed.EmptyPayloadRecord;
import unnamed.FragmentMessage;
import unnamed.IntMessage;
import unnamed.MessageCodec;
import unnamed.MessageFactory;
import unnamed.PecMessage;
import unnamed.PecProperty;
import unnamed.PropertiesMessage;
import unnamed.PropertyList;
import unnamed.Ut7MessageFactory;
import unnamed.UtAddress;
import unnamed.UtFrame;

/**
 * The relay's side of one connection. The client's AUTH_REGISTER names it by the frame's host:
 * "OTAP:&lt;imei&gt;" for a device that is not provisioned yet, which gets AUTH_ACCEPT and the
 * provisioning properties (PEC 44) at once; its IMEI for a login with the relay key, which goes
 * on with the UT7 challenge and response. DATA frames are acked and their PEC messages decoded
 * with the device key of the activation code. Once logged in, at each keepalive and at each
 * RequestSync, the mail not yet delivered goes to the device as NewMail, then InboxSyncDone;
 * MarkReadMail, MarkUnreadMail and DeleteMail are recorded in the mail's state; SendMail is
 * written to the sent folder and answered with SendAck and OutboxSyncDone. AttRequest is
 * answered with AttResponse, the whole mail; when that is over 50 KB it goes as Fragment
 * messages: pieces of 51200 bytes of the encoded AttResponse, in order. Fragments from the
 * device are put together the same way.
 */
class UtSession implements Runnable {
	private final RelayServer relay;
	private final Socket socket;
	/** The relay's frames: UT 7, empty address. */
	private final Ut7MessageFactory frames = new Ut7MessageFactory(UtAddress.DEFAULT);
	private OutputStream out;
	private String identity;
	private String imei;
	private byte[] deviceKey;
	/** The relay key: the one sent in PEC 44 on OTAP, the provisioned one on a login. */
	private byte[] key;
	private byte[] clientRandom;
	private byte[] serverChallenge;
	/** The device's fragmented messages being put together, by sequence. */
	private final Map<Integer, ByteArrayOutputStream> incoming = new HashMap<Integer, ByteArrayOutputStream>();
	private static final int PIECE = 51200;

	UtSession(RelayServer relay, Socket socket) {
		this.relay = relay;
		this.socket = socket;
	}

	public void run() {
		try {
			InputStream in = socket.getInputStream();
			out = socket.getOutputStream();
			while (handle(new UtFrame(in)))
				;
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			RelayServer.log("Connection " + identity + " failed: " + e);
		} finally {
			RelayServer.log("Connection " + identity + " closed.");
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Answers one frame; false closes the connection. */
	private boolean handle(UtFrame frame) throws Exception {
		byte type = frame.getType();
		if (type != 8 && type != 7 && type != 3 && key == null)
			return fail(0, "Connection sent " + frame.getTypeName() + " before registering.");
		switch (type) {
		case 8: // AUTH_REGISTER
			identity = frame.getHost();
			boolean otap = identity.startsWith("OTAP:");
			imei = otap ? identity.substring(5) : identity;
			deviceKey = relay.deviceKey(imei);
			key = otap ? DeviceIdGenerator.randomBytes() : relay.relayKey(imei);
			if (deviceKey == null || key == null)
				return fail(0, "Unknown device " + identity + ": AUTH_FAIL.");
			frames.createOk().write(out);
			RelayServer.log("Device " + identity + " accepted.");
			if (otap)
				sendProvisioning();
			return true;
		case 9: // AUTH_CHAL: the client's random, answered with the relay's challenge
			clientRandom = frame.getPayload();
			serverChallenge = DeviceIdGenerator.randomBytes();
			frames.createChallenge(serverChallenge).write(out);
			return true;
		case 10: // AUTH_RESP
			if (serverChallenge == null || !ArrayUtil.digestsMatch(frame.getPayload(),
					DeviceIdGenerator.hashParts(identity, key, serverChallenge)))
				return fail(4, "Device " + identity + ": challenge failed.");
			serverChallenge = null;
			RelayServer.log("Device " + identity + ": challenge checked.");
			frames.createResponse(DeviceIdGenerator.hashParts("RS" + identity, DeviceIdGenerator.reverse(key),
					clientRandom)).write(out);
			return true;
		case 11: // the client's ok
			RelayServer.log("Device " + identity + " logged in, session open.");
			deliver();
			return true;
		case 0: // DATA: taken in before the ACK tells the client it arrived
			try {
				received((PecMessage) codec().decode(frame.getPayload()));
			} catch (Exception e) {
				RelayServer.log("Undecodable DATA from " + identity + ": " + e);
			}
			frames.createAck().write(out);
			return true;
		case 7: // KEEPALIVE
			if (!identity.startsWith("OTAP:"))
				deliver();
			return true;
		default: // ACK
			return true;
		}
	}

	private void sendProvisioning() throws Exception {
		String address = relay.emailAddress;
		PecProperty[] properties = {
				new PecProperty("RelayServerKey", key),
				new PecProperty("DockingAddress", "localhost"),
				new PecProperty("DockingPort", Integer.toString(relay.utPort())),
				new PecProperty("ValidityId", "1"),
				new PecProperty("EnterpriseAddress", address),
				new PecProperty("MobileAddress", address),
				new PecProperty("DesktopAddress", address),
				new PecProperty("DisplayName", relay.displayName),
				new PecProperty("MaximumAge", "30"),
				new PecProperty("FilterThreshold", "0") };
		send(new PropertiesMessage((byte) 44, 0, new PropertyList(properties)));
		RelayServer.log("Provisioning properties sent to " + identity + ".");
	}

	private void received(PecMessage message) throws Exception {
		byte type = message.getType();
		if (type == 45 && identity.startsWith("OTAP:"))
			relay.provisioned(imei, key);
		else if (type == 4 || type == 6 || type == 2) // MarkReadMail, MarkUnreadMail, DeleteMail
			relay.mark(((IntMessage) message).getValue(), type == 4 ? "read" : type == 6 ? "delivered" : "deleted");
		else if (type == 8) // RequestSync
			deliver();
		else if (type == 10) { // AttRequest
			int id = ((EmailMessage) message).getEmailId();
			EmailMessage response = new EmailMessage((byte) 11, 8, relay.mail(id), id, 0);
			byte[] whole = MessageFactory.getInstance().encode(response);
			if (whole.length <= 50 * 1024) {
				send(response);
			} else {
				for (int i = 0; i * PIECE < whole.length; i++) {
					FragmentMessage piece = new FragmentMessage((byte) 53, 8);
					piece.setSequence(id);
					piece.setStartOffset(i);
					piece.setFragmentSize(PIECE);
					piece.setTotalSize(whole.length);
					piece.setPayload(new ByteString(Arrays.copyOfRange(whole, i * PIECE, Math.min(whole.length, (i + 1) * PIECE))));
					send(piece);
				}
			}
			RelayServer.log("Mail " + id + " sent whole to " + identity + " (" + whole.length + " bytes"
					+ (whole.length > 50 * 1024 ? ", in fragments)." : ")."));
		} else if (type == 53) { // Fragment
			FragmentMessage piece = (FragmentMessage) message;
			ByteArrayOutputStream whole = incoming.get(piece.getSequence());
			if (whole == null || piece.getStartOffset() == 0)
				incoming.put(piece.getSequence(), whole = new ByteArrayOutputStream());
			byte[] data = piece.getPayload().getBytes();
			whole.write(data, 0, data.length);
			if (whole.size() >= piece.getTotalSize()) {
				incoming.remove(piece.getSequence());
				received((PecMessage) MessageFactory.getInstance().decode(whole.toByteArray()));
			}
		} else if (type == 3) { // SendMail
			relay.sent((EmailMessage) message);
			send(new IntMessage((byte) 12, 8, ((EmailMessage) message).getEmailId()));
			send(new EmptyPayloadRecord((byte) 16, 8));
		}
		else
			RelayServer.log("Received from " + identity + ": " + message);
	}

	/** The mail not delivered yet as NewMail, then InboxSyncDone. */
	private void deliver() throws Exception {
		for (EmailMessage mail : relay.undelivered()) {
			send(mail);
			RelayServer.log("Mail " + mail.getEmailId() + " sent to " + identity + ".");
		}
		send(new EmptyPayloadRecord((byte) 21, 8));
	}

	private void send(PecMessage message) throws Exception {
		frames.createData(codec().encode(message)).write(out);
	}

	private MessageCodec codec() {
		return MessageCodec.create(true, true, deviceKey);
	}

	/** AUTH_FAIL with the ProtocolNames.authErrorNames code, then the connection closes. */
	private boolean fail(int reason, String line) throws IOException {
		RelayServer.log(line);
		frames.appendByte(frames.createMessage((byte) 12), (byte) reason).write(out);
		return false;
	}
}
