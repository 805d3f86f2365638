/*
 * User preferences for log level, keepalive, email retention, wakeup interval and two on/off
 * flags, with a binary form. Index setters take values from the public tables by position, so a
 * caller can show the name arrays and pass back the chosen position. write and read must keep the
 * same field order: four ints, then two booleans.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Settings {
	public static final int[] logLevelValues = { 300, 400, 500, 800, 900, 1000 };
	public static final String[] logLevelNames = { "loglevel6", "loglevel5", "loglevel4", "loglevel3", "loglevel2", "loglevel1" };
	/**
	 * Index 3 of the level table, which is 800.
	 */
	public static final int defaultLogLevel = logLevelValues[3];

	public static final int[] keepAliveValues = { 0, 1, 2 };
	public static final String[] keepAliveNames = { "on", "off", "auto" };

	/**
	 * The default wakeup is index 4, which is 0.
	 */
	public static final int[] wakeupIntervals = { 60, 30, 15, 5, 0 };

	private static final int defaultKeepAlive = keepAliveValues[0];
	private static final int defaultWakeup = wakeupIntervals[4];

	private int logLevel = defaultLogLevel;
	private int keepAlive;
	private int daysToStoreEmail = 7;
	private int wakeup = defaultWakeup;
	private boolean messageNotification = true;

	private boolean deleteConfirmation = true;

	public Settings() {
		try {
			// The localized string is a position in keepAliveValues, not the value itself; for
			// example, "2" selects 2, named "auto". Only a non-numeric string falls back to the
			// default, and a number outside 0..2 throws an ArrayIndexOutOfBoundsException that is
			// not caught here.
			this.keepAlive = keepAliveValues[Integer.parseInt(LocalizedStrings.getString("default_keepalive"))];
		} catch (NumberFormatException ex) {
			Logger.getInstance().warning(
					"Default keepalive could not be parsed from strings, using " + defaultKeepAlive);
			this.keepAlive = defaultKeepAlive;
		}
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(logLevel);
		dos.writeInt(keepAlive);
		dos.writeInt(daysToStoreEmail);
		dos.writeInt(wakeup);
		dos.writeBoolean(messageNotification);
		dos.writeBoolean(deleteConfirmation);
	}

	/**
	 * Returns the daysToStoreEmail.
	 * 
	 * @return int
	 */
	public int getDaysToStoreEmail() {
		return daysToStoreEmail;
	}

	/**
	 * Sets the daysToStoreEmail.
	 * 
	 * @param daysToStoreEmail
	 *            The daysToStoreEmail to set
	 */
	public void setDaysToStoreEmail(int daysToStoreEmail) {
		this.daysToStoreEmail = daysToStoreEmail;
	}

	public int getKeepAlive() {
		return this.keepAlive;
	}

	/**
	 * i must be a valid position in keepAliveValues (0..2).
	 */
	public void setKeepAliveIndex(int i) {
		this.keepAlive = keepAliveValues[i];
	}

	public int getLogLevel() {
		return this.logLevel;
	}

	/**
	 * Also pushes the new level to the logger at once, while read only stores the number.
	 */
	public void setLogLevelIndex(int i) {
		this.logLevel = logLevelValues[i];
		Logger.getInstance().setLevel(logLevel);
	}

	public boolean isMessageNotification() {
		return messageNotification;
	}

	public void setMessageNotification(boolean messageNotification) {
		this.messageNotification = messageNotification;
	}

	public int getWakeup() {
		return wakeup;
	}

	public void setWakeupIndex(int i) {
		this.wakeup = wakeupIntervals[i];
	}

	/**
	 * Starts from constructor defaults, but a failed or short read is logged and rethrown, so no
	 * Settings object is returned in that case.
	 */
	public static Settings read(DataInputStream dis) throws IOException {
		Settings s = new Settings();
		try {
			// Stored numbers are taken as they are and are not checked against the value tables.
			s.logLevel = dis.readInt();
			s.keepAlive = dis.readInt();
			s.daysToStoreEmail = dis.readInt();
			s.wakeup = dis.readInt();
			s.messageNotification = dis.readBoolean();
			s.deleteConfirmation = dis.readBoolean();
		} catch (IOException e) {
			Logger.getInstance().info("Some settings were not deserializable, using default settings for those");
			throw e;
		}

		return s;
	}

	public boolean isDeleteConfirmation() {
		return deleteConfirmation;
	}

	public void setDeleteConfirmation(boolean deleteConfirmation) {
		this.deleteConfirmation = deleteConfirmation;
	}

	public String toString() {
		String n = "  ";
		StringBuffer sb = new StringBuffer(1000);
		sb.append("logLevel=").append(logLevel);
		sb.append(n);
		sb.append("keepAlive=").append(keepAlive);
		sb.append(n);
		sb.append("daysToStoreEmail=").append(daysToStoreEmail);
		sb.append(n);
		sb.append("wakeup=").append(wakeup);
		sb.append(n);
		sb.append("messageNotification=").append(messageNotification);
		sb.append(n);
		sb.append("deleteConfirmation=").append(deleteConfirmation);
		return sb.toString();
	}

}
