// A stand-in for the client's relay server, which can't be had: just enough of it to register
// devices from their activation codes, provision and log them in over the UT socket, deliver the
// mail dropped into its inbox folder, and take activation e-mail requests over HTTP. It speaks
// through the client's own classes.
package relay;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.AddressList;
import unnamed.AesCipher;
import unnamed.Attachment;
import unnamed.AttachmentList;
import unnamed.Base64Codec;
import unnamed.ByteString;
import unnamed.Checksum;
import unnamed.Email;
import unnamed.EmailAddress;
import unnamed.EmailMessage;
import unnamed.Logger;
import unnamed.MessageHeader;
import unnamed.PropertyStore;
import unnamed.RawAddress;

/**
 * The relay: a UT socket port (one UtSession per connection) and an HTTP port, both on
 * loopback only. Its state is kept as plain text lines in stateDir: devices.txt (IMEI and the
 * device key from the activation code), provisioned.txt (IMEI and the relay key sent to it),
 * invitations.txt (the activation e-mail requests). Keys are written in Base64.
 *
 * The account's mail is dropped into stateDir/inbox, one file a mail: header lines "From:",
 * "To:", "Cc:", "Subject:" and "Date:" (RFC 2822, e.g. "Sat, 12 Dec 2026 09:30:00 +0000"; the
 * file's time when missing), addresses as "Name &lt;address&gt;" or a bare address, separated by
 * commas, then an empty line and the body (UTF-8). Beside each delivered mail, NAME.state holds
 * its server id and its state: delivered, read or deleted. A folder NAME.files beside it holds
 * the mail's attachments, one file each. A mail whose body or attachments are over FIT bytes is
 * delivered partially (Email.writePartial: the body cut, the attachments that do not fit in short
 * form, the full size kept); the device asks for the rest. The mail the device sends is written
 * to stateDir/sent as N.txt in the same form, with Bcc, the server id of the mail it replies to
 * or forwards (Original-Id) and the names of its attachments, which go to N.files.
 */
public class RelayServer {
	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	/** What of a mail's body and attachments the first delivery carries. */
	static final int FIT = 8 * 1024;

	final String displayName;
	final String emailAddress;
	private final File stateDir;
	private final File inbox;
	private final Map<String, byte[]> deviceKeys = new HashMap<String, byte[]>();
	private final Map<String, byte[]> relayKeys = new HashMap<String, byte[]>();
	private final PropertyStore clientProperties = new PropertyStore();
	private final ServerSocket utSocket;
	private final HttpServer http;

	public static void main(String[] args) throws IOException {
		// The client classes log to the console and to RMS, which only the emulator has.
		Logger.getInstance().setLevel(1001);
		RelayServer relay = new RelayServer(new File(args[0]), args[1], args[2],
				Integer.parseInt(args[3]), Integer.parseInt(args[4]));
		relay.start();
		System.out.println("Type an activation code and Enter to register a device.");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			if (line.trim().length() > 0)
				System.out.println(relay.register(line));
		}
	}

	/** Port 0 takes a free port; utPort() and httpPort() tell which. */
	public RelayServer(File stateDir, String displayName, String emailAddress, int utPort, int httpPort)
			throws IOException {
		this.stateDir = stateDir;
		this.displayName = displayName;
		this.emailAddress = emailAddress;
		inbox = new File(stateDir, "inbox");
		inbox.mkdirs();
		new File(stateDir, "sent").mkdirs();
		load("devices.txt", deviceKeys);
		load("provisioned.txt", relayKeys);
		// The provisioning key and invitation path are the client's own settings.
		clientProperties.load(RelayServer.class.getResourceAsStream("/j2me.properties"));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		utSocket = new ServerSocket(utPort, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::invitation);
	}

	public void start() {
		http.start();
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = utSocket.accept();
					new Thread(new UtSession(this, s)).start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
		accept.start();
		log("Relay listening on " + utSocket.getInetAddress().getHostAddress() + ", UT port " + utPort()
				+ ", HTTP port " + httpPort() + ", state in " + stateDir);
	}

	public void stop() throws IOException {
		utSocket.close();
		http.stop(0);
	}

	public int utPort() {
		return utSocket.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/**
	 * Registers a device from the code its activation screen shows (ProvisioningScreen
	 * buildProvisioningCode): Base32 of 25 bytes, the IMEI in 7 little-endian bytes with the code
	 * version in the top two bits, the 16-byte device key, and a little-endian checksum mixed with
	 * the version repeated across 16 bits.
	 */
	public synchronized String register(String code) throws IOException {
		String chars = code.replaceAll("[-\\s]", "").toUpperCase();
		if (!chars.matches("[A-Z2-7]{40}"))
			return "Refused: '" + code.trim() + "' is not an activation code (40 Base32 characters).";
		byte[] packet = new byte[25];
		for (int i = 0, acc = 0, bits = 0, n = 0; i < chars.length(); i++) {
			acc = (acc << 5) | BASE32.indexOf(chars.charAt(i));
			bits += 5;
			if (bits >= 8)
				packet[n++] = (byte) (acc >> (bits -= 8));
		}
		int version = (packet[6] & 0xff) >> 6;
		int mix = version | version << 2;
		mix |= mix << 4;
		mix |= mix << 8;
		if ((Checksum.compute(packet, 23) ^ mix) != ((packet[23] & 0xff) | (packet[24] & 0xff) << 8))
			return "Refused: wrong checksum in activation code " + code.trim() + ".";
		long imei = 0;
		for (int i = 6; i >= 0; i--)
			imei = (imei << 8) | (packet[i] & (i == 6 ? 0x3f : 0xff));
		byte[] key = new byte[16];
		System.arraycopy(packet, 7, key, 0, 16);
		deviceKeys.put(Long.toString(imei), key);
		append("devices.txt", imei + " " + Base64Codec.encode(key));
		return "Device " + imei + " registered.";
	}

	synchronized byte[] deviceKey(String imei) {
		return deviceKeys.get(imei);
	}

	synchronized byte[] relayKey(String imei) {
		return relayKeys.get(imei);
	}

	synchronized void provisioned(String imei, byte[] relayKey) throws IOException {
		relayKeys.put(imei, relayKey);
		append("provisioned.txt", imei + " " + Base64Codec.encode(relayKey));
		log("Device " + imei + " provisioned (ProvisioningAck received).");
	}

	/**
	 * The inbox mails not delivered yet, as NewMail messages; each gets the next server id and is
	 * marked delivered.
	 */
	synchronized List<EmailMessage> undelivered() throws IOException {
		File[] files = inbox.listFiles();
		Arrays.sort(files);
		int lastId = 0;
		for (File f : files) {
			if (f.getName().endsWith(".state"))
				lastId = Math.max(lastId, Integer.parseInt(readState(f)[0]));
		}
		List<EmailMessage> mails = new ArrayList<EmailMessage>();
		for (File f : files) {
			if (f.isFile() && !f.getName().endsWith(".state") && !stateFile(f).exists()) {
				mails.add(new EmailMessage((byte) 1, 8, partial(readMail(f)), ++lastId, 0));
				writeState(stateFile(f), lastId, "delivered");
			}
		}
		return mails;
	}

	/** The mail as its first delivery carries it: whole when it fits, else cut by writePartial. */
	private static Email partial(Email mail) throws IOException {
		int attachments = 0;
		for (Attachment a : mail.getAttachments().getEntries())
			attachments += a.getSize();
		if (mail.getBody().getDataLength() <= FIT && attachments <= FIT)
			return mail;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		mail.writePartial(new DataOutputStream(bytes), 0, FIT);
		return new Email(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	/** The whole inbox mail with this server id, or null. */
	synchronized Email mail(int id) throws IOException {
		for (File f : inbox.listFiles()) {
			if (f.getName().endsWith(".state") && readState(f)[0].equals(Integer.toString(id)))
				return readMail(new File(f.getPath().substring(0, f.getPath().length() - 6)));
		}
		return null;
	}

	/** Records what the device did to the mail with this server id. */
	synchronized void mark(int id, String state) throws IOException {
		for (File f : inbox.listFiles()) {
			if (f.getName().endsWith(".state") && readState(f)[0].equals(Integer.toString(id))) {
				writeState(f, id, state);
				log("Mail " + id + " (" + f.getName() + ") is " + state + ".");
			}
		}
	}

	/** Writes the mail the device sent to the sent folder; returns its file. */
	synchronized File sent(EmailMessage message) throws IOException {
		Email mail = message.getContent();
		StringBuilder text = new StringBuilder();
		text.append("From: ").append(EmailAddress.joinAddresses(EmailAddress.parseList(mail.getFrom()))).append('\n');
		text.append("To: ").append(EmailAddress.joinAddresses(EmailAddress.parseList(mail.getTo()))).append('\n');
		text.append("Cc: ").append(EmailAddress.joinAddresses(EmailAddress.parseList(mail.getCc()))).append('\n');
		text.append("Bcc: ").append(EmailAddress.joinAddresses(EmailAddress.parseList(mail.getBcc()))).append('\n');
		text.append("Subject: ").append(mail.getSubject()).append('\n');
		text.append("Date: ").append(mail.getDateTimeText()).append(" +0000\n");
		if (message.getReferredId() != 0)
			text.append("Original-Id: ").append(message.getReferredId()).append('\n');
		File f = new File(stateDir, "sent/" + (new File(stateDir, "sent").list(
				(dir, name) -> name.endsWith(".txt")).length + 1) + ".txt");
		for (Attachment attachment : mail.getAttachments().getEntries()) {
			String name = attachment.getName() + "" + attachment.getExtension();
			text.append("Attachment: ").append(name).append(" (").append(attachment.getSize()).append(" bytes)\n");
			new File(f.getPath() + ".files").mkdirs();
			byte[] data = attachment.getData().getBytes(); // a file read in ends with a zero byte
			Files.write(new File(f.getPath() + ".files", name).toPath(), Arrays.copyOf(data == null ? new byte[0] : data, attachment.getSize()));
		}
		text.append('\n').append(mail.getBody()).append('\n');
		Files.write(f.toPath(), text.toString().getBytes("UTF-8"));
		log("Mail " + message.getEmailId() + " from the device written to " + f + ".");
		return f;
	}

	private static File stateFile(File mail) {
		return new File(mail.getPath() + ".state");
	}

	private static String[] readState(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8").trim().split(" ");
	}

	private static void writeState(File f, int id, String state) throws IOException {
		Files.write(f.toPath(), (id + " " + state + "\n").getBytes("UTF-8"));
	}

	private static Email readMail(File f) throws IOException {
		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("\r\n", "\n");
		int end = text.indexOf("\n\n");
		String head = end < 0 ? text : text.substring(0, end);
		Map<String, String> fields = new HashMap<String, String>();
		for (String line : head.split("\n")) {
			int colon = line.indexOf(':');
			if (colon > 0)
				fields.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		Date date = new Date(f.lastModified());
		try {
			if (fields.containsKey("date"))
				date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(fields.get("date"));
		} catch (java.text.ParseException e) {
			log("Unreadable date in " + f.getName() + ", using the file's time.");
		}
		String subject = fields.containsKey("subject") ? fields.get("subject") : "";
		List<Attachment> attachments = new ArrayList<Attachment>();
		File[] files = new File(f.getPath() + ".files").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File a : files) {
				byte[] data = Files.readAllBytes(a.toPath());
				int dot = a.getName().lastIndexOf('.');
				String name = dot < 0 ? a.getName() : a.getName().substring(0, dot);
				attachments.add(new Attachment(new ByteString(""), new ByteString(name),
						new ByteString(dot < 0 ? "" : a.getName().substring(dot)), data.length, new ByteString(data)));
			}
		}
		return new Email(addresses(fields.get("to")), addresses(fields.get("cc")), new AddressList(),
				addresses(fields.get("from")), new ByteString(subject), MessageHeader.formatDate(date),
				new ByteString(end < 0 ? "" : text.substring(end + 2)),
				new AttachmentList(attachments.toArray(new Attachment[0])));
	}

	/** "Name <address>" or a bare address (its own name), separated by commas. */
	private static AddressList addresses(String list) throws IOException {
		List<RawAddress> result = new ArrayList<RawAddress>();
		Matcher m = Pattern.compile("\\s*(?:\"?([^\"<,]*?)\"?\\s*<([^>]+)>|([^,\\s]+))\\s*(?:,|$)").matcher(list == null ? "" : list);
		while (m.find() && m.end() > m.start()) {
			String address = m.group(2) != null ? m.group(2) : m.group(3);
			String name = m.group(1) != null && m.group(1).length() > 0 ? m.group(1) : address;
			result.add(new RawAddress(name, "SMTP", address));
		}
		return new AddressList(result.toArray(new RawAddress[0]));
	}

	/**
	 * POST invitation_path?data=Base64(AES(#user_email=..#provisioning_id=..#lang=..)) under the
	 * provisioning key, as InvitationCanvas sends it.
	 */
	private void invitation(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		int status = 404;
		if ("POST".equals(exchange.getRequestMethod())
				&& exchange.getRequestURI().getPath().equals(clientProperties.get("invitation_path"))
				&& query != null && query.startsWith("data=")) {
			try {
				byte[] data = bytes(Base64Codec.decode(URLDecoder.decode(query.substring(5), "UTF-8").getBytes("ISO-8859-1")));
				byte[] key = bytes(Base64Codec.decode(clientProperties.get("provisioning_key").getBytes("ISO-8859-1")));
				String[] fields = new String(new AesCipher(key).decrypt(data), "UTF-8").split("#");
				StringBuilder line = new StringBuilder();
				for (String field : fields) {
					if (field.startsWith("user_email=") || field.startsWith("provisioning_id="))
						line.append(line.length() > 0 ? " " : "").append(field);
				}
				synchronized (this) {
					append("invitations.txt", line.toString());
				}
				log("Activation e-mail requested: " + line);
				status = 200;
			} catch (Exception e) {
				log("Bad invitation request: " + e);
				status = 400;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** Base64Codec.decode gives each byte as one char. */
	private static byte[] bytes(String raw) throws IOException {
		return raw.getBytes("ISO-8859-1");
	}

	private void load(String file, Map<String, byte[]> into) throws IOException {
		File f = new File(stateDir, file);
		if (!f.exists())
			return;
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] parts = line.split(" ");
				into.put(parts[0], bytes(Base64Codec.decode(parts[1].getBytes("ISO-8859-1"))));
			}
		}
	}

	private void append(String file, String line) throws IOException {
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(stateDir, file), true))) {
			out.println(line);
		}
	}

	static void log(String line) {
		System.out.println(line);
	}
}
