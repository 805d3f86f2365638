package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class DigestAndCodeTest
{
	private static String hex(byte[] b)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			s.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		return s.toString();
	}

	private static String sha1(String text)
	{
		Sha1Digest d = new Sha1Digest();
		// Platform charset; the inputs are ASCII only.
		byte[] in = text.getBytes();
		d.updateRange(in, 0, in.length);
		byte[] out = new byte[20];
		d.doFinal(out, 0);
		return hex(out);
	}

	@Test
	public void sha1MatchesKnownDigests()
	{
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"));
		assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
				sha1("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
	}

	@Test
	public void base32GroupsFiveCharactersWithDashes()
	{
		// Groups of five characters joined by dashes, with no padding.
		assertEquals("MZXW6-YTB", Base32.encode("fooba".getBytes()));
		assertEquals("MZXW6-YTBOI", Base32.encode("foobar".getBytes()));
	}

	@Test
	public void propertyStoreMergesLoadsAndRefusesMissingStreams() throws IOException
	{
		PropertyStore store = new PropertyStore();
		store.load(new ByteArrayInputStream("# words\nok=OK\nreplyPrefix=On $date:\\n\n".getBytes("UTF-8")));
		// A later load overrides earlier keys. CRLF line ends and a last line without a newline
		// are read too.
		store.load(new ByteArrayInputStream("ok=Fine\r\ncolor=FFFFFF".getBytes("UTF-8")));
		assertEquals("Fine", store.get("ok"));
		// "\\n" in the file becomes a newline.
		assertEquals("On $date:\n", store.get("replyPrefix"));
		assertEquals("FFFFFF", store.get("color"));
		// A line starting with # is a comment, not a key.
		assertEquals(null, store.get("# words"));
		try
		{
			store.load(null);
			fail("a missing resource must throw");
		}
		catch (IOException expected)
		{
		}
	}
}
