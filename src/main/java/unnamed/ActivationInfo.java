/*
 * Holds one device's activation and provisioning state: device id and type, activation server
 * settings, addresses and docking server from provisioning properties, relay key, nonce, timezone
 * offset, sequence counter and flags. The public constructor seeds defaults from LocalizedStrings
 * and a fresh nonce. applyProperties and the setters then update the state. writeTo and readFrom
 * store it as a fixed sequence of stream fields that both must read and write in the same order.
 * readFrom falls back to defaults when the trailing groups of fields cannot be read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimeZone;

public class ActivationInfo implements ServerSettings {
	private static final Logger log = Logger.getInstance();

	private String deviceId;
	private int deviceType;

	// server data
	private String protocol;
	private String activationServer;
	private String activationPath;
	private String invitationPath;

	private String enterpriseAddress;
	private String mobileAddress;
	private String desktopAddress;
	private String dockingAddress;

	private int activationPort;
	private int activationPortNoSsl;
	private String displayName;

	private int validityId;
	private int dockingPort;
	private int maximumAge;
	private int filterThreshold;

	private String provisioningKey;
	private boolean smsSent;
	private int accountType;
	private String provisioningId;

	/**
	 * Set from the RelayServerKey property and null until then; it is stored as exactly 16 bytes.
	 */
	private byte[] relayServerKey = null;
	/**
	 * Random bytes made once for each instance built by the public constructor and kept across
	 * writeTo and readFrom; isReady needs it non-null.
	 */
	private byte[] nonce;
	/**
	 * Milliseconds from UTC without daylight saving, as TimeZone.getRawOffset gives it.
	 */
	private int timezoneOffset;
	private boolean activated;

	/**
	 * Counter handed out by nextSequenceNumber and stored by writeTo, so it continues after
	 * readFrom.
	 */
	private int sequenceNumber;

	/**
	 * Empty instance for readFrom, which fills every field from the stream.
	 */
	private ActivationInfo() {
	}

	public ActivationInfo(String deviceId, int deviceType) {
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		provisioningKey = LocalizedStrings.getString("provisioning_key");
		provisioningId = LocalizedStrings.getString("provisioning_id");
		timezoneOffset = TimeZone.getDefault().getRawOffset();
		relayServerKey = null;
		nonce = DeviceIdGenerator.maskedRandomBytes();
		sequenceNumber = 0;
		loadDefaultActivation();
	}

	/**
	 * Copies every field. relayServerKey and nonce become the same array objects as in master, so
	 * changing their bytes changes both instances.
	 */
	private ActivationInfo(ActivationInfo master) {
		deviceId = master.deviceId;
		deviceType = master.deviceType;
		activationServer = master.activationServer;
		activationPath = master.activationPath;
		invitationPath = master.invitationPath;
		activationPort = master.activationPort;
		activationPortNoSsl = master.activationPortNoSsl;
		protocol = master.protocol;
		smsSent = master.smsSent;
		accountType = master.accountType;
		enterpriseAddress = master.enterpriseAddress;
		mobileAddress = master.mobileAddress;
		desktopAddress = master.desktopAddress;
		validityId = master.validityId;
		dockingAddress = master.dockingAddress;
		dockingPort = master.dockingPort;
		maximumAge = master.maximumAge;
		filterThreshold = master.filterThreshold;
		displayName = master.displayName;
		provisioningKey = master.provisioningKey;
		provisioningId = master.provisioningId;
		relayServerKey = master.relayServerKey;
		nonce = master.nonce;
		timezoneOffset = master.timezoneOffset;
		activated = master.activated;
		sequenceNumber = master.sequenceNumber;
	}

	public ActivationInfo copy() {
		return new ActivationInfo(this);
	}

	public boolean isActivated() {
		return activated;
	}

	/**
	 * Provisioning can start once the device id and the key shown in the activation code are
	 * set.
	 */
	public boolean isReady() {
		return deviceId != null && nonce != null;
	}

	public void setAddresses(String enterpriseAddress, String mobileAddress, String desktopAddress) {
		this.enterpriseAddress = enterpriseAddress;
		this.mobileAddress = mobileAddress;
		this.desktopAddress = desktopAddress;
	}

	/**
	 * Keys must match the known names exactly. Any other key is ignored, and a repeated key keeps
	 * its last value. Integer values go through parseIntProperty, so a bad number stores 0.
	 */
	public void applyProperties(PecProperty[] properties) {
		for (int i = 0; i < properties.length; i++) {
			PecProperty property = properties[i];
			final String key = property.getKey();
			if ("EnterpriseAddress".equals(key)) {
				enterpriseAddress = property.getValue();
			} else if ("MobileAddress".equals(key)) {
				mobileAddress = property.getValue();
			} else if ("DesktopAddress".equals(key)) {
				desktopAddress = property.getValue();
			} else if ("ValidityId".equals(key)) {
				validityId = parseIntProperty(key, property);
			} else if ("RelayServerKey".equals(key)) {
				relayServerKey = property.getValueBytes();
			} else if ("DockingAddress".equals(key)) {
				dockingAddress = property.getValue();
			} else if ("DockingPort".equals(key)) {
				dockingPort = parseIntProperty(key, property);
			} else if ("MaximumAge".equals(key)) {
				maximumAge = parseIntProperty(key, property);
			} else if ("FilterThreshold".equals(key)) {
				filterThreshold = parseIntProperty(key, property);
			} else if ("DisplayName".equals(key)) {
				displayName = property.getValue();
			}
		}
		log.info("Pec properties set");
	}

	/**
	 * A value that is not a decimal int is logged and gives 0; for example, "80a" becomes 0.
	 */
	private int parseIntProperty(String key, PecProperty property) {
		try {
			return Integer.parseInt(property.getValue());
		} catch (NumberFormatException ex) {
			log.error("Failed to set " + key + " to " + property.getValue());
			return 0;
		}
	}

	public String getEnterpriseAddress() {
		return enterpriseAddress;
	}

	public String getMobileAddress() {
		return mobileAddress;
	}

	public String getDesktopAddress() {
		return desktopAddress;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * A presence flag comes before the value so that null survives a round trip;
	 * readNullableString reads the same layout.
	 */
	private void writeNullableString(String value, DataOutputStream dos) throws IOException {
		dos.writeBoolean(value != null);
		if (value != null) {
			dos.writeUTF(value);
		}
	}

	/**
	 * Writes the flag and then exactly 16 bytes. A non-null array must hold at least 16 bytes, and
	 * any bytes past 16 are not written.
	 */
	private void writeNullableBytes(byte[] array, DataOutputStream dos) throws IOException {
		dos.writeBoolean(array != null);
		if (array != null) {
			dos.write(array, 0, 16);
		}
	}

	/**
	 * This order is the record format. readFrom reads the same fields in the same order, so a new
	 * field must go at the same place in both. Fields after activated are read inside try blocks
	 * there, so a new field belongs after accountType and needs a default.
	 */
	public void writeTo(DataOutputStream dos) throws IOException {
		writeNullableString(deviceId, dos);
		dos.writeInt(deviceType);
		writeNullableString(enterpriseAddress, dos);
		writeNullableString(mobileAddress, dos);
		writeNullableString(desktopAddress, dos);
		dos.writeInt(validityId);
		writeNullableString(dockingAddress, dos);
		dos.writeInt(dockingPort);
		dos.writeInt(maximumAge);
		dos.writeInt(filterThreshold);
		writeNullableString(displayName, dos);
		writeNullableBytes(relayServerKey, dos);
		writeNullableBytes(nonce, dos);
		dos.writeInt(timezoneOffset);
		dos.writeInt(sequenceNumber);
		dos.writeBoolean(activated);
		writeNullableString(activationServer, dos);
		writeNullableString(activationPath, dos);
		dos.writeInt(activationPort);
		dos.writeInt(activationPortNoSsl);
		writeNullableString(protocol, dos);
		writeNullableString(invitationPath, dos);
		writeNullableString(provisioningKey, dos);
		writeNullableString(provisioningId, dos);
		dos.writeBoolean(smsSent);
		dos.writeInt(accountType);
	}

	private static String readNullableString(DataInputStream dis) throws IOException {
		return dis.readBoolean() ? dis.readUTF() : null;
	}

	private static byte[] readNullableBytes(DataInputStream dis) throws IOException {
		if (dis.readBoolean()) {
			byte[] bytes = new byte[16];
			dis.readFully(bytes, 0, 16);
			return bytes;
		}
		return null;
	}

	/**
	 * Reads the layout that writeTo produces. Every field up to activated must be present, or the
	 * IOException propagates. Each later group that fails to read, for example at end of stream,
	 * is given default values instead.
	 */
	public static ActivationInfo readFrom(DataInputStream dis) throws IOException {
		ActivationInfo info = new ActivationInfo();
		info.deviceId = readNullableString(dis);
		info.deviceType = dis.readInt();
		info.enterpriseAddress = readNullableString(dis);
		info.mobileAddress = readNullableString(dis);
		info.desktopAddress = readNullableString(dis);
		info.validityId = dis.readInt();
		info.dockingAddress = readNullableString(dis);
		info.dockingPort = dis.readInt();
		info.maximumAge = dis.readInt();
		info.filterThreshold = dis.readInt();
		info.displayName = readNullableString(dis);
		info.relayServerKey = readNullableBytes(dis);
		info.nonce = readNullableBytes(dis);
		info.timezoneOffset = dis.readInt();
		info.sequenceNumber = dis.readInt();
		info.activated = dis.readBoolean();
		// If any of these six reads fails, loadDefaultActivation replaces all of them, including
		// the ones already read.
		try {
			info.activationServer = readNullableString(dis);
			info.activationPath = readNullableString(dis);
			info.activationPort = dis.readInt();
			info.activationPortNoSsl = dis.readInt();
			info.protocol = readNullableString(dis);
			info.invitationPath = readNullableString(dis);
		} catch (Exception ex) {
			log.errorWithTrace("Error deserializing activation info, using default values", ex);
			info.loadDefaultActivation();
		}

		// Falls back to the same localized values that the public constructor uses.
		try {
			info.provisioningKey = readNullableString(dis);
			info.provisioningId = readNullableString(dis);
		} catch (Exception exception) {
			info.provisioningKey = LocalizedStrings.getString("provisioning_key");
			info.provisioningId = LocalizedStrings.getString("provisioning_id");
		}
		try {
			info.smsSent = dis.readBoolean();
		} catch (Exception ex) {
			log.info("No SMS sent info found from RecordStore, defaulting to smsSent=false");
			info.smsSent = false;
		}
		// When the int is missing, the account type comes from SmsVerifier, and a result of -1 is
		// stored as 1.
		try {
			info.accountType = dis.readInt();
		} catch (Exception ex) {
			log.info("No account type info found from RecordStore, trying to determine from properties");
			int accountType;
			accountType = SmsVerifier.getAccountType();
			if (accountType == -1) {
				log.info("Propertied file determined USER_DEFINED, defaulting to IE");
				accountType = 1;
			}
			info.accountType = accountType;
		}
		return info;
	}

	/**
	 * A missing or non-numeric port string gives 443 for the secure port and 80 for the other one;
	 * protocol is always set to https.
	 */
	public void loadDefaultActivation() {
		activationServer = LocalizedStrings.getString("activation_server");
		try {
			activationPort = Integer.parseInt(LocalizedStrings.getString("activation_port"));
		} catch (NumberFormatException ex) {
			activationPort = 443;
		}
		try {
			activationPortNoSsl = Integer.parseInt(LocalizedStrings.getString("activation_port_no_ssl"));
		} catch (NumberFormatException ex) {
			activationPortNoSsl = 80;
		}
		protocol = "https";
		activationPath = LocalizedStrings.getString("activation_path");
		invitationPath = LocalizedStrings.getString("invitation_path");
	}

	public String getUserId() {
		return deviceId;
	}

	/**
	 * The client id of a login with the relay key: the device id.
	 */
	public String getIdentifier() {
		return deviceId;
	}

	/**
	 * A login with the relay key carries no password: the key's challenge and response stand for
	 * it.
	 */
	public String getPassword() {
		return null;
	}

	/**
	 * The docking server from the provisioning properties; until one is set, the activation server
	 * and its port.
	 */
	public String getMainHost() {
		return dockingAddress != null ? dockingAddress : activationServer;
	}

	/**
	 * Decides on dockingAddress in the same way as getMainHost, so host and port always come from
	 * one server. With dockingAddress null it returns activationPort, even if dockingPort was set.
	 */
	public int getMainPort() {
		return dockingAddress != null ? dockingPort : activationPort;
	}

	/**
	 * Passing a null host sends both getMainHost and getMainPort back to the activation server.
	 */
	public void setMainServer(String host, int port) {
		dockingAddress = host;
		dockingPort = port;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public String getHost() {
		return activationServer;
	}

	public String getActivationPath() {
		return activationPath;
	}

	public String getPath() {
		return invitationPath;
	}

	/**
	 * The port stored as activationPort; getPort gives the non-SSL one.
	 */
	public int getSecurePort() {
		return activationPort;
	}

	public int getPort() {
		return activationPortNoSsl;
	}

	/**
	 * Replaces what loadDefaultActivation set; protocol stays unchanged.
	 */
	public void setActivationInfo(String host, String path, int securePort, int insecurePort, String invitationPath) {
		activationServer = host;
		activationPath = path;
		activationPort = securePort;
		activationPortNoSsl = insecurePort;
		this.invitationPath = invitationPath;
	}

	/**
	 * invitationPath is left out when it is null, so the number of space-separated parts varies.
	 */
	public String toString() {
		return deviceId + ' ' + deviceType + ' ' + enterpriseAddress + ' ' + mobileAddress + ' ' + desktopAddress + ' '
				+ activationServer + ' ' + activationPath + ' '
				+ ((invitationPath != null) ? invitationPath + ' ' : "") + activationPort + ' ' + activationPortNoSsl
				+ ' ' + smsSent + ' ' + accountType;
	}

	public void setDevice(String deviceId, int deviceType) {
			this.deviceId = deviceId;
			this.deviceType = deviceType;

	}

	public byte[] getRelayServerKey() {
		return relayServerKey;
	}

	public byte[] getNonce() {
		return nonce;
	}

	public int getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setTimezoneOffset(int timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}

	/**
	 * Mark device in activated state
	 */
	public void markActivated() {
		activated = true;
	}

	/**
	 * Returns the current value and then increments it: a fresh instance gives 0, then 1. The
	 * advance is kept only if writeTo runs afterwards.
	 */
	public int nextSequenceNumber() {
		return sequenceNumber++;
	}

	/**
	 * writeTo stores this flag, and readFrom reads it as false when the stream has no such field.
	 */
	public void markSmsSent() {
		this.smsSent = true;
	}

	public boolean isSmsSent() {
		return smsSent;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getProvisioningId() {
		return provisioningId;
	}

	public void setProvisioningId(String provisioningId) {
		this.provisioningId = provisioningId;
	}

	public String getProvisioningKey() {
		return provisioningKey;
	}

	public void setProvisioningKey(String provisioningKey) {
		this.provisioningKey = provisioningKey;
	}
}
