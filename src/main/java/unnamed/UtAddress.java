package unnamed;

/**
 * The UT address a client logs in with: user name, client id and password. Frames carry the
 * user name as their user, the client id as their host and the password as their path; the
 * client id is also the identity the UT7 challenge digests are bound to.
 */
public class UtAddress {
    /** The address of a factory that was given none: all parts empty. */
    public static final UtAddress DEFAULT = new UtAddress(null, null, null);

    private final String user;
    private final String clientId;
    private final String password;

    public UtAddress(String user, String clientId, String password) {
        this.user = user;
        this.clientId = clientId;
        this.password = password;
    }

    /**
     * Returns the same client id as getHost.
     */
    public String getIdentity() {
        return clientId;
    }

    public String getUserName() {
        return user;
    }

    public String getHost() {
        return clientId;
    }

    public String getPath() {
        return password;
    }

    public String toString() {
        // Leaves the password out. A null part prints as "null".
        return new StringBuffer().append(user).append('/').append(clientId).toString();
    }
}
