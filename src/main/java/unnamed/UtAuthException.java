package unnamed;

/**
 * A login the relay refused, with the reason byte of its AUTH_FAIL frame.
 */
public class UtAuthException extends DataException {

	/**
	 * -1 means that no reason byte was given.
	 */
	private byte type = -1;
	
	public UtAuthException() {
		super();
	}
	
	public UtAuthException(byte type) {
		this.type = type;
	}

	public UtAuthException(UtFrame frame, String message) {
		super(message);
		parseType(frame);
	}

    private void parseType(UtFrame frame) {
        // Never null for frames read from a stream or built by createMessage, because both always
        // set a payload array.
        byte[] reason = frame.getData();
        // An empty frame leaves the type at -1, the same value as the no-argument
        // constructor.
        type = (reason.length > 0 ? reason[0] : -1);
    }
    
    public byte getType() {
    	return type;
    }
    
    // returns the name of the type, or UNKNOWN when out of range
    public String getTypeName() {
    	// Negative types and those past the table end print the raw value instead.
    	if(type>=0 && type<ProtocolNames.authErrorNames.length){
    		return ProtocolNames.authErrorNames[type];
    	} else {
    		return "UNKNOWN ("+type+')';
    	}
    }

}
