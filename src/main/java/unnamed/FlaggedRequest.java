package unnamed;

/**
 * A request carrying an optional trailing flag byte:
 * bit 0x01 toggles write on transfer, bit 0x02 requests big message ids.
 */
public class FlaggedRequest extends BaseMessage {

	public FlaggedRequest(Connection2 connection) {
		super(connection);
		status = 0;
		priority = 2;
	}

	public byte getVersion() {		
		return 7;
	}

	public UtFrame createAuthRegister(boolean toggleWriteOnTransfer, boolean useBigMsgId) {
		byte lastByte = 0;
		// Creates kind 8 with a zero byte, then adds a flag byte only if a flag is set.
		UtFrame request = appendByte(createMessage((byte) 8), (byte) 0);
		if (toggleWriteOnTransfer) {
			lastByte |= 0x01;
		}
		if (useBigMsgId) {
			lastByte |= 0x02;
		}
		// Without flags nothing is appended, so the shorter form is left for receivers that don't
		// expect a flag byte.
		if(lastByte > 0) {
			return appendBytes(request, new byte[] {lastByte});
		} else {
			return appendBytes(request, new byte[0]);	
		}
	}

}
