/*
 * Encodes bytes into Base64 as ASCII output bytes, with '=' padding. A static initializer fills a
 * character-to-value table and a value-to-character table once. encode reads only the second
 * table: it maps each full 3-byte group to four characters, then writes the one or two leftover
 * bytes with padding.
 */
package util.codec;

public class Base64Encoder
{
	private final static byte[] decodeTable = new byte[0xff];
	private final static byte[] encodeTable = new byte[0x40];

	static
	{
		int i, j;

		// Every character not mapped below keeps the value 0xff.
		for (i = 0; i < 0xff; i++)
		{
			decodeTable[i] = (byte) 0xff;
		}

		for (i = 'Z'; i >= 'A'; i--)
		{
			decodeTable[i] = (byte) (i - 'A');
		}

		for (i = 'z'; i >= 'a'; i--)
		{
			decodeTable[i] = (byte) (i - 'a' + 26);
		}

		for (i = '9'; i >= '0'; i--)
		{
			decodeTable[i] = (byte) (i - '0' + 52);
		}

		decodeTable['+'] = 62;
		decodeTable['/'] = 63;

		// Values 0 to 25 map to 'A' to 'Z', 26 to 51 map to 'a' to 'z', 52 to 61 map to '0' to
		// '9', and 62 and 63 map to '+' and '/'.
		for (i = 0; i <= 25; i++)
		{
			encodeTable[i] = (byte) ('A' + i);
		}

		for (i = 26, j = 0; i <= 51; i++, j++)
		{
			encodeTable[i] = (byte) ('a' + j);
		}

		for (i = 52, j = 0; i <= 61; i++, j++)
		{
			encodeTable[i] = (byte) ('0' + j);
		}

		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}

	public static byte[] encode(byte[] input)
	{
		byte d, e, f, g;
		int i;
		int bits24 = input.length * 8;
		int rem24 = bits24 % 24;
		int i24bits = bits24 / 24;

		// Every started 3-byte group takes 4 output bytes. For example, 4 input bytes give 32
		// bits, rem24 8 and one full group, so 8 output bytes. Empty input gives an empty array.
		byte[] data = (rem24 != 0 ? new byte[(i24bits + 1) * 4] : new byte[i24bits * 4]);

		// every 3 input octets become 4 output characters of 6 bits each
		for (i = 0; i < i24bits; i++)
		{
			int idx = 3 * i;

			// For example, 0x4D 0x61 0x6E become the indices 19, 22, 5 and 46, which gives "TWFu".
			d = input[idx];
			e = input[idx + 1];
			f = input[idx + 2];

			g = (byte) (e & 0xf);
			byte dLow = (byte) (d & 0x3);

			int oi = 4 * i;

			// A negative byte sign-extends on shift, and the XOR clears the copied sign bits. For
			// example, -1 gives (-1 >> 2) ^ 0xc0, whose low byte is 0x3F (63), the same as an
			// unsigned shift.
			d = (byte) ((d & 0x80) == 0 ? d >> 2 : d >> 2 ^ 0xc0);
			e = (byte) ((e & 0x80) == 0 ? e >> 4 : e >> 4 ^ 0xf0);
			f = (byte) ((f & 0x80) == 0 ? f >> 6 : f >> 6 ^ 0xfc);

			data[oi++] = encodeTable[d];

			data[oi++] = encodeTable[e | dLow << 4];
			data[oi++] = encodeTable[g << 2 | f];

			data[oi] = encodeTable[input[idx + 2] & 0x3f];
		}

		// 2 remaining octets: 3 characters and one '=' pad
		if (rem24 == 16)
		{
			int idx = 3 * i;
			int oi = 4 * i;

			d = input[idx++];
			e = input[idx];

			g = (byte) (e & 0xf);
			byte dLow = (byte) (d & 0x3);

			d = (byte) ((d & 0x80) == 0 ? d >> 2 : d >> 2 ^ 0xc0);
			e = (byte) ((e & 0x80) == 0 ? e >> 4 : e >> 4 ^ 0xf0);

			data[oi++] = encodeTable[d];

			data[oi++] = encodeTable[e | dLow << 4];
			data[oi++] = encodeTable[(g << 2)];

			data[oi] = '=';
		}
		// 1 remaining octet: 2 characters and two '=' pads
		else if (rem24 == 8)
		{
			int idx = 3 * i;
			int oi = 4 * i;

			d = input[idx];

			e = (byte) (d & 0x3);

			d = (byte) ((d & 0x80) == 0 ? d >> 2 : d >> 2 ^ 0xc0);

			data[oi++] = encodeTable[d];

			data[oi++] = encodeTable[e << 4];
			data[oi++] = '=';
			data[oi] = '=';
		}

		return data;
	}
}
