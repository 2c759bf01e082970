/*
 * Encodes values into the byte forms TlvReader decodes, in two modes. While counting is true, each
 * write only adds its encoded size to size; otherwise it stores bytes into buffer at position. The
 * buffer must already have room for every write, since no method grows or checks it.
 */
package app.http;

import java.io.UnsupportedEncodingException;

import app.logging.DebugLog;

/**
 * The Class TlvWriter.
 */
public class TlvWriter {
	
	/** The buffer. */
	protected byte[] buffer = null;
	
	/** The size. */
	protected int size = 0;
	
	/** The counting. */
	protected boolean counting = false;
	
	/** The position. */
	protected int position = 0;

	/**
	 * Write byte.
	 *
	 * @param v the v
	 */
	protected void writeByte(byte v) {
		if(counting) {
			size += 1;
			return;
		}
		buffer[position++] = v;
	}

	/**
	 * Write long.
	 *
	 * @param v the v
	 */
	protected void writeLong(long v) {
		// Emits a length byte, then the minimal big-endian bytes, e.g. 300 gives 02 01 2C and 0
		// gives 01 00; negative values take all 8 bytes because of the unsigned shift.
		long len = 1;
		for (long i = v >>> 8; i != 0; i = i >>> 8)
			len += 1;
		if (counting) {
			size += len + 1;
			return;
		}
		buffer[position++] = (byte) len;
		for (; len > 0; buffer[position++] = (byte) (v >>> (int) ((len - 1) << 3)), --len) ;
	}

	
	/**
	 * Write text.
	 *
	 * @param v the v
	 */
	protected void writeString(String v) {
		int len = v.length();
		byte[] bufStr = null;
		if (counting) {
			size += len + 1;
		} else {
			try {
				bufStr = v.getBytes("ISO-8859-1");
			}catch (UnsupportedEncodingException e) {
				DebugLog.logError(6,"Error while encoding ISO-8859-1 format");
				bufStr = v.getBytes();
			}
			// Copies v.length() encoded bytes and then a zero terminator; ISO-8859-1 gives one
			// byte per character.
			System.arraycopy(bufStr, 0,buffer, position,len);

			position += len;
			buffer[position++] = 0;
		}
	}

	
	protected void writeFixedString(String v, int len) {
		
		byte[] bufStr = null;
		if (counting) {
			size += len;
		} else {
			
			try {
				bufStr = v.getBytes("ISO-8859-1");
			}catch (UnsupportedEncodingException e) {
				DebugLog.logError(6,"Error while encoding ISO-8859-1 format");
				bufStr = v.getBytes();
			}
			// Writes exactly len bytes with no length or terminator, so the encoded string must
			// hold at least len bytes.
			DebugLog.assertCondition(bufStr.length >= len);
			System.arraycopy(bufStr, 0,buffer, position,len);
			position += len;
		}
	}
	
}
