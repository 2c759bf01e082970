/*
 * Copies an input stream into a new named entry of a zip stream in 1 KB chunks and then closes the
 * entry; the input stream is left open, and an IOException is logged and rethrown as a
 * RuntimeException.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.logging.DebugLog;

public class ZipUtil 
{
	public static void addZipEntry(ZipOutputStream zipStream, InputStream inStream, String xmlFileName)
	{
	
		try {
			
			zipStream.putNextEntry(new ZipEntry(xmlFileName));
			
			byte[] buf = new byte[1024];
            int len;
            while((len=inStream.read(buf))>0){
            	zipStream.write(buf, 0, len);
            }
            
            zipStream.closeEntry();
	
		} catch (IOException e) {
			DebugLog.logError(6,"Error in zipStream" + xmlFileName + " " + e);
			throw new RuntimeException("Error in zipStream " + xmlFileName, e);
		}
	}
	
}
