package unnamed;

/**
 * Reads the device IMEI.
 */
public class ImeiReader
{
    public static final String[] imeiProperties= new String[] { "com.sonyericsson.imei",
      "com.nokia.mid.imei", "com.siemens.IMEI", "device.imei", "phone.imei",
      "IMEI", };

    private ImeiReader()
    {
    }

    /**
     * Give contents of some supported property key, do our best to return it.
     * Currently we ask for 6 possible keys, defined in imeiProperties (above).
     * If none of these retrieves a value, we will use the IMEI stored in a local persistence.
     * Lastly, if all other attempts fail, we build a number from the current time and store it.
     *
     * @return the first 15 digits of the IMEI as a Long
     */
    public static Long getImei()
    {
        String s= null;
        int i= 0;
        // Properties are tried in array order and the first non-null value wins.
        while (s == null && i < imeiProperties.length)
        {
            s= System.getProperty(imeiProperties[i]);
            ++i;
        }

        if(s == null) s = ImeiStore.loadImei();

        if(s == null)
        {
            //Generate an ID from the current time and save it
            s = "";
            // Time digits are appended until there are at least 15; the result is saved so later
            // calls return the same value.
            while(s.length() < 15)
            	s+= System.currentTimeMillis();
            ImeiStore.saveImei(s);
        }
        
        //Keep at most 15 digits, drop non-digit chars
        StringBuffer buffer = new StringBuffer(s.length());
        // Only the first 15 digits are kept; if the source string holds no digits, parseLong of an
        // empty string throws NumberFormatException.
        for (int k=0; k<s.length(); k++) {
        	if (Character.isDigit(s.charAt(k)) == true) {
        		if (buffer.length() < 15) {
        			buffer.append(s.charAt(k));
        		} else {
        			break;
        		}
        	} 
        }
        s = buffer.toString();
        return new Long(Long.parseLong(s.trim()));
    }
}
