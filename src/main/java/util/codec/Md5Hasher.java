/*
 * Wraps a java.security MD5 MessageDigest. Callers feed bytes with addByte or addBytes, then call
 * digestInto to write the hash into their own array.
 */
package util.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.logging.DebugLog;

public class Md5Hasher
{
	private MessageDigest digest = null;
	
	public Md5Hasher()
	{
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
	}
	
	public int digestInto(byte[] dest, int off)
	{
		int count = 0;
		
		try
		{
			// Completes the hash, writes its 16 bytes at off and resets the digest. If fewer than
			// 16 bytes are free, the exception is logged and 0 is returned.
			count = digest.digest(dest, off, dest.length - off);
		}
		catch(Exception e)
		{
			DebugLog.logDebug(23, "failed final digest");
		}
		
		return count;
	}
	
	public void addByte(byte inByte)
	{
		digest.update(inByte);
	}
	
	public void addBytes(byte[] in, int offset, int len)
	{
		digest.update(in, offset, len);
	}
}
