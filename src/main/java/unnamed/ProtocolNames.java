package unnamed;

/**
 * Each array is indexed by a protocol code, so entry order must match the numeric code values.
 */
public interface ProtocolNames {


    /** Opcode names for printing */
    public static final String[] opcodeNames = {
        "OPCODE_DATA",
        "OPCODE_REGISTER",
        "OPCODE_NOMORE",
        "OPCODE_ACK",
        "OPCODE_REGISTER_ACK",
        "OPCODE_DATA_NOACK",
        "OPCODE_REGISTER_NORESEND",
        "OPCODE_KEEPALIVE",
        "OPCODE_AUTH_REGISTER",
        "OPCODE_AUTH_CHAL",
        "OPCODE_AUTH_RESP",
        "OPCODE_AUTH_ACCEPT",
        "OPCODE_AUTH_FAIL"
    };

    /** Human-readable names for UT content type (so that they can be printed). */
    public static final String[] utContentNames = {
        "UT_CONTENT_UT",
        "UT_CONTENT_LEGACY_PEC",
        "UT_CONTENT_AEP",
    };

    /** Human-readable strings for auth error (which can be printed). */
    public static final String[] authErrorNames = {
        "AUTH_ERR_UNKNOWN_USER",
        "AUTH_ERR_ACCOUNT_EXPIRED",
        "AUTH_ERR_USER_DISABLED",
        "AUTH_ERR_USER_LOCKED",
        "AUTH_ERR_INVALID_KEY",
        "AUTH_ERR_NO_KEY",
        "AUTH_ERR_CHALLENGE_EXPIRED",
        "AUTH_ERR_WRONG_CONNTYPE",
        "AUTH_ERR_MISC_ERROR"
    };

}
