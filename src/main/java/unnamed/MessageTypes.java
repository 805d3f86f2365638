/*
 * Protocol constants shared by anything implementing this interface: a four-byte header marker and
 * a table of readable message type names.
 */
package unnamed;

public interface MessageTypes {

	public byte[] header = new byte[] { 'P', 'E', 'C', 'm' };
	
	/**
	 * Indexed by the message type code, so each entry's position matters: 0x35 is "Fragment".
	 * Codes without a message hold "<NotAMessage>", code 0 holds an empty string, and a code above
	 * 0x36 has no entry, so indexing with it throws.
	 */
	String[] messageTypeNames = {
			/* 0x00...0x09 */
			"", "NewMail", "DeleteMail", "SendMail", "MarkReadMail",
			"NoType", "MarkUnreadMail", "UserSetting", "RequestSync", "BeginSync",
			/* 0x0A...0x13 */
			"AttRequest", "AttResponse", "SendAck", "<NotAMessage>", "<NotAMessage>",
			"SetEncryptionKey", "OutboxSyncDone", "<NotAMessage>", "<NotAMessage>", "InstallationRequest", 
			/* 0x14...0x19 */
			"DisplayMessage", "InboxSyncDone", "InstallationAccepted", "InstallationRejected", "NewFolder", "DeleteFolder", 
			/* 0x1A...0x23 */
			"MoveMail", "NewAppointment", "DeleteAppointment", "UpdateAppointment", "ReadDetected",
			"DeleteDetected", "AttRequestDetected", "MoveDetected", "UnreadDetected", "AppointmentChangeAck",
			/* 0x24...0x28 */
			"NewMeetingRequest", "FindAppointment", "ApptChangeDetected", "BeginCalendarSync", "CalendarSyncDone",
			/* 0x29...0x2E */
			"MeetingResponse", "MeetingCancel", "InstallationRequestNoCalendar", "Provisioning", "ProvisioningAck", "AppointmentDeleteAck",
			/* 0x2F...0x33 */
			"CalendarSyncMap", "SendCalendarUpdates", "InstallationRequestWithProps", "ApplicationModuleSetup", "ICalMeeting",
			/* 0x34...0x36 */
			"ClearDevice", "Fragment", "RemoteLock",
			};

}
