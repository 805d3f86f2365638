package unnamed;

/**
 * An error with an associated type byte.
 */
public class UtAuthException extends DataException {

	private byte type = -1;
	
	public UtAuthException() {
		super();
	}
	
	public UtAuthException(byte type) {
		this.type = type;
	}

	public UtAuthException(UtFrame t, String message) {
		super(message);
		parseType(t);
	}

    private void parseType(UtFrame t) {
        byte[] errm = t.getData();
        // An empty descriptor leaves the type at -1, the same value as the no-argument
        // constructor.
        type = (errm.length > 0 ? errm[0] : -1);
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
