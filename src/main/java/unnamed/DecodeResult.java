package unnamed;

/**
 * What MessageCodec.decodeEnvelope returns: the decoded message and, for an e-mail message, the
 * slice of the decoded buffer where its e-mail record starts (null otherwise).
 */
public class DecodeResult {
    private final TypedHandle handle;
    /**
     * Null unless the decoded message is an e-mail message; the constructor checks neither
     * argument.
     */
    private final ByteSlice slice;

    public DecodeResult(TypedHandle handle, ByteSlice slice) {
        this.handle = handle;
        this.slice = slice;
    }

    public TypedHandle getHandle() {
        return handle;
    }

    public ByteSlice getSlice() {
        return slice;
    }
}
