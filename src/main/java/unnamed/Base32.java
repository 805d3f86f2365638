package unnamed;

public class Base32
{
	private Base32() { }

	/**
	 * Writes each 5-bit group as one character, with a dash after every five characters and no
	 * padding. Two bytes give 16 bits, so four characters: ABCD-.
	 */
	public static String encode(byte[] data)
	{
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"; // Alphabet as defined in RFC-4648

		StringBuffer s = new StringBuffer();
		int bit = 0;
		int offset = 0;
		int nbits = 0;
		for (int len = data.length * 8; len > 0; len -= 5)
		{
			int code = 0;
			// Extract next 5 bits
			if (bit < 4)
			{
				code = (data[offset] & 0xff) >> (3 - bit);
			}
			else
			{
				// Missing bits past the end of the data are taken as zero
				code = ((data[offset] & 0xff) << 8) | (offset + 1 < data.length ? data[offset + 1] & 0xff : 0);
				code = code >> (11 - bit);
			}

			nbits++;
			// Every sixth character starts a new dash-separated group, so the count resets to one.
			if (nbits == 5 + 1)
			{
				s.append('-');
				nbits = 1;
			}
			s.append(alphabet.charAt(code & 31));

			// Check wheter we have skiped to next block
			bit += 5;
			if (bit > 7)
			{
				bit = bit - 8;
				offset++;
			}
		}
		return s.toString();
	}
}
