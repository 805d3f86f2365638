package unnamed;

/**
 * A decoded protocol object that knows the codec which turns it back into bytes.
 */
public interface TypedHandle {
    Codec getCodec();
}
