/*
 * Decodes a byte buffer of values in four forms: short integers with the high bit set,
 * length-prefixed big-endian integers, zero-terminated ISO-8859-1 text and 7-bit variable-length
 * unsigned integers. Every reader advances the shared position cursor and records a failure in
 * errorCode instead of throwing. Most malformed input also moves position to limit, so later reads
 * fail with ERROR_OUTSIDE_BUFFER. setBuffer must run first, and callers check errorCode after
 * reading.
 */
package app.http;

import app.logging.DebugLog;

/**
 * The Class TlvReader.
 */
public class TlvReader {
	
	/** The buffer. */
	protected byte[] buffer = null;
	
	/** The limit. */
	protected int limit = 0;
	
	/** The position. */
	protected int position = 0;
	
	/** The error code. */
	protected int errorCode = 0;

	/** Error: read past the end of the buffer. */
	static final int ERROR_OUTSIDE_BUFFER = 1;
	
	/** Error: value not supported. */
	static final int ERROR_UNSUPPORTED_VALUE = 2;
	
	/** Error: protocol violation. */
	static final int ERROR_PROTOCOL = 3;

	/**
	 * Read byte.
	 *
	 * @return the byte
	 */
	protected final byte readByte() {
		byte ret = 0;
		if (position < limit) {
			ret = buffer[position++];
			// Only bytes with the high bit set are accepted, and the raw signed byte is returned,
			// e.g. 0x85 comes back as -123.
			if ((ret & 0x80) == 0) {
				errorCode = ERROR_PROTOCOL;
				DebugLog.logError(2,"bad byte val %x",ret);
				position = limit;
				ret = 0;
			}
		}
		else {
			errorCode = ERROR_OUTSIDE_BUFFER;
		}
		return ret;
	}

	/**
	 * Read int.
	 *
	 * @return the int
	 */
	protected final int readInt() {
		int ret = 0;
		// A first byte below 31 means a length-prefixed integer. Otherwise it must be a short
		// integer whose low seven bits are the value, e.g. 0x85 gives 5; bytes 31 to 127 are
		// protocol errors.
		if (position < limit) 
			if (peekUnsigned() < 31) 
				ret = readLong();
			else {
				ret = buffer[position];
				if ((ret & 0x80) != 0) {
					position++;
					ret &= 0x7F;
				}
				else {
					DebugLog.logError(2,"bad int" );
					errorCode = ERROR_PROTOCOL;
					position = limit;
					ret = 0;
				}
			}
		else {
			DebugLog.logError(2,"no int" );
			errorCode = ERROR_OUTSIDE_BUFFER;
		}
		return ret;
	}

	/**
	 * Read long.
	 *
	 * @return the int
	 */
	protected final int readLong() {
		int ret = 0;
		int len;
		if (position < limit) {
			len = toUnsigned(buffer[position++]);
			// The length byte must be 1 to 30, and at most 4 value bytes are decoded big-endian,
			// e.g. 02 01 2C gives 300. A 4-byte value of 0x80000000 or more turns negative in the
			// int cast; 5 to 30 bytes are skipped as unsupported.
			if (len < 31 && len != 0) {
				if (position + len <= limit) {
					if (len <= 4) {
						long v = 0;
						while (len > 0) {
							v = (v << 8) | toUnsigned(buffer[position++]);
							--len;
						}
						ret =(int)(v);
					}
					else {
						DebugLog.logError(2,"%x-byte long", len);
						position += len;
						errorCode = ERROR_UNSUPPORTED_VALUE;
					}
				}
				else {
					DebugLog.logError(2,"inc long");
					errorCode = ERROR_OUTSIDE_BUFFER;
					position = limit;
				}
			}
			else {
				DebugLog.logError(2,"bad long");
				errorCode = ERROR_PROTOCOL;
				position = limit;
			}
		}
		else {
			DebugLog.logError(2,"no long");
			errorCode = ERROR_OUTSIDE_BUFFER;
		}
		return ret;
	}

	
	/**
	 * Read text.
	 *
	 * @return the text, or null on error
	 */	
	final public String readString() {
		int len = textLength();
		String str = null;
		// Any error set earlier makes this return null, even when valid text follows.
		if (errorCode == 0 && len != 0) {
			// A leading 127 byte is dropped and not counted in the string.
			if (buffer[position] == 127) {
				position++;
				len--;
			}
			try {
				// len counts the terminating zero, so len - 1 bytes form the string and position
				// then moves past the zero; e.g. 'h','i',0 gives len 3 and "hi".
				str = new String(buffer, position, len - 1, "ISO-8859-1");
			} catch (Exception e) {
				DebugLog.logDebug(2,"GetText() Cannot convert String to ISO-8859-1! using def encoding:" + e);
				str = new String(buffer, position, len - 1);
			}
			position += len;
		}
		return str;
	}
	
	/**
	 * Text length.
	 *
	 * @return the int
	 */
	protected final int textLength() {
		int i;
		// Finds the zero terminator before limit; the returned length includes it, and 0 means no
		// terminator was found.
		for (i = position; i < limit && buffer[i] != 0; i++) ;
		if (i < limit) {
			return i - position + 1;
		}
		else {
			DebugLog.logError(2,"inc text" );
			errorCode = ERROR_OUTSIDE_BUFFER;
			position = limit;
		}
		return 0;
	}
	
	/**
	 * Read uintv.
	 *
	 * @return the int
	 */
	protected final int readUintv() {
		int ret = 0;
		if (position < limit) 
			if (peekUnsigned() != 0x80) {
				long v = 0;
				int i;
				// Each byte with the high bit set adds seven bits, and the first byte with it
				// clear ends the value. At most four continuation bytes are taken, e.g. 81 00
				// gives (1 << 7) | 0 = 128.
				for (i = 0; (buffer[position] & 0x80) != 0; ++i) {
					if (i < 4) {
						v = (v | (buffer[position] & 0x7F)) << 7;
						position++;
						if (position >= limit) {
							DebugLog.logError(2,"inc uintv" );
							errorCode = ERROR_OUTSIDE_BUFFER;
							return 0;
						}
					}
					else {
						DebugLog.logError(2,"bad uintv" );
						errorCode = ERROR_PROTOCOL;
						position = limit;
						return 0;
					}
				}
				v = (v | toUnsigned(buffer[position++]));
				ret = (int)v;
			}
			else {
				DebugLog.logError(2,"uintv 0x80" );
				errorCode = ERROR_PROTOCOL;
				position = limit;
			}
		else {
			DebugLog.logError(2,"no uintv" );
			errorCode = ERROR_OUTSIDE_BUFFER;
		}
		return ret;
	}

	
	/**
	 * Read length.
	 *
	 * @return the int
	 */
	protected final int readLength() {
		if (position < limit) {
			// Bytes 0 to 30 are the length itself, 31 escapes to a uintv length, and anything else
			// is a protocol error returning 0.
			if (peekUnsigned() < 31) {
				return buffer[position++];
			}
			else if (buffer[position] == 31) {
				position++;
				return readUintv();
			}
			else {
				DebugLog.logError(2,"bad vlen" );
				position = limit;
				errorCode = ERROR_PROTOCOL;
			}
		}
		else {
			DebugLog.logError(2,"no vlen" );
			errorCode = ERROR_OUTSIDE_BUFFER;
		}
		return 0;
	}

	
	/**
	 * Sets the buffer.
	 *
	 * @param b the buffer
	 * @param length the number of bytes to read
	 * @return true, if successful
	 */
	protected boolean setBuffer(byte[] b, int length) {
		try {		
			// The readable end is the smaller of length and the array size; position and errorCode
			// are reset for the new buffer.
			limit = length;
			if (b.length < limit) {
				limit = b.length;
			}
			buffer = b;
			position = 0;
			errorCode = 0;
		}
		catch (Exception e) {
			return false;
		}			
		
		return true;
	}

	
	/**
	 * Skip text.
	 */
	protected final void skipText() {
		// Skipping marks the value unsupported, so errorCode stays nonzero and readString returns
		// null until setBuffer resets it.
		errorCode = ERROR_UNSUPPORTED_VALUE;
		int len = textLength();
		if (len != 0) {
			position += len;
		}
	}

	/**
	 * Skip value.
	 */
	protected final void skipValue() {
		int len;
		if (position < limit) {
			errorCode = ERROR_UNSUPPORTED_VALUE;
			int b = toUnsigned(buffer[position]);
			// The first byte picks the form: 0 to 31 is length-prefixed, 32 to 127 is
			// zero-terminated text, and 128 and up is a one-byte short integer.
			if (b <= 31) {
				// length-prefixed value
				len = readLength();
				position += len;
				if (position > limit) {
					DebugLog.logError(2,"inc val");
					errorCode = ERROR_OUTSIDE_BUFFER;
				}
			}
			else if (b < 128) {
				skipText();
			}
			else {
				// single-byte short integer
				position++;
			}
		}
		else
		{
			DebugLog.logError(2,"no val");
			errorCode = ERROR_OUTSIDE_BUFFER;
		}	
		
	}


	
	/**
	 * Peek unsigned.
	 *
	 * @return the int
	 */
	protected int peekUnsigned() {
		int pUns = 0;
		// Reads without advancing or bounds checking, so callers test position < limit first.
		pUns = buffer[position] & 0xFF;
		return pUns;
	}
	
	/**
	 * To unsigned.
	 *
	 * @param b the b
	 * @return the int
	 */
	protected int toUnsigned(byte b) {
		int uns = 0;
		uns = b & 0xFF;
		return uns;
	}
}
