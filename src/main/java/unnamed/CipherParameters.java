package unnamed;

/**
 * Marker for the parameters a BlockCipher is initialised with: a key (ByteArrayData) or an IV
 * with its key (ParametersWithIV).
 */
public interface CipherParameters {
}
