/*
 * A sync message with four ID lists. Calendar IDs are read and written last, and only for versions
 * below 5.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SyncMessage extends PecMessage {
  private IdList appointmentIds;
  private IdList folderIds;
  private IdList meetingIds;
  private IdList calendarIds;

  public SyncMessage(byte type, int version) {
    this(type, version, null, null, null, null);
  }

  public SyncMessage(byte type, int version, int[] appointmentIds,
      int[] folderIds, int[] meetingIds, int[] calendarIds)
  {
    super(type, version);
    // Only versions up to 4 can be built with ID arrays, and null arrays go straight to IdList.
    if(version > 4) {
      throw new IllegalArgumentException("Appointment IDs not sent in PecSyncMessage since version 5");
    }
    this.appointmentIds = new IdList(appointmentIds);
    this.folderIds = new IdList(folderIds);
    this.meetingIds = new IdList(meetingIds);
    this.calendarIds = new IdList(calendarIds);
  }

  public void readBody(DataInputStream dis) throws IOException {
    appointmentIds = new IdList(dis);
    folderIds = new IdList(dis);
    meetingIds = new IdList(dis);
    // The version comes from the base class. At version 5 or above, calendarIds keeps its earlier
    // value, and readBody and writeBody must branch the same way to keep the stream aligned.
    if(version < 5) {
      calendarIds = new IdList(dis);
    }
  }

  public void writeBody(DataOutputStream dos) throws IOException {
    appointmentIds.writeTo(dos);
    folderIds.writeTo(dos);
    meetingIds.writeTo(dos);
    if(version < 5) {
      calendarIds.writeTo(dos);
    }
  }
}
