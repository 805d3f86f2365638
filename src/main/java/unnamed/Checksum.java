package unnamed;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF, most significant bit first, no final
 * XOR); "123456789" gives 0x29B1.
 */
public class Checksum {
    /**
     * The CRC of the first length bytes of data, in the low 16 bits.
     */
    public static int compute(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            // Feeds the byte into the top 8 bits of the register.
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Bits shifted past bit 15 never affect the 0x8000 test, so one mask per byte
            // suffices.
            crc &= 0xffff;
        }
        return crc;
    }
}
