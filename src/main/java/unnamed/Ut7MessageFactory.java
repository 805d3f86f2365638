package unnamed;

/**
 * Frame factory for UT 7, whose AUTH_REGISTER carries an optional trailing flag byte:
 * bit 0x01 toggles write on transfer, bit 0x02 requests big message ids.
 */
public class Ut7MessageFactory extends Ut6MessageFactory {

	public Ut7MessageFactory(UtAddress address) {
		super(address);
		// UT 7 frames carry limit 0 and content id 2 until setLimit or setPayloadContentId change
		// them.
		limit = 0;
		contentId = 2;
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
			// With both flags set the payload is 0x00 0x03; with one flag it is 0x00 0x01 or 0x00
			// 0x02.
			return appendBytes(request, new byte[] {lastByte});
		} else {
			return appendBytes(request, new byte[0]);	
		}
	}

}
