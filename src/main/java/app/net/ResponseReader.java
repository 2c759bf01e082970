/*
 * Wraps the stream returned by HttpFetcher.fetch and drains it in 8 KB chunks, either into a
 * String or into an app file. Each drain closes the stream and drops the reference, so a response
 * can be consumed only once.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.vnote.files.VnoteFiles;

public class ResponseReader extends DataInputStream {
	private InputStream stream;
	private int bufferSize = 8 * 1024;

	public ResponseReader(DataInputStream stream) throws IOException {
		super(stream);
		this.stream = stream;
	}

	/**
	 * Stops when read returns 0 or -1 and decodes the bytes with the platform default charset.
	 */
	public String readAll() throws IOException {
		String res = "";
		byte[] data;
		int readLen = 0;
		ByteArrayOutputStream buffer = null;

		try {
			data = new byte[bufferSize];
			buffer = new ByteArrayOutputStream();
			while ((readLen = this.stream.read(data, 0, bufferSize)) > 0) {
				buffer.write(data, 0, readLen);
			}
			data = buffer.toByteArray();
			res = new String(data);
			buffer.close();
			buffer = null;
			this.stream.close();
			this.stream = null;
		} catch (IOException e) {
			// I/O errors are passed on to the caller
			if (buffer != null)
				buffer.close();
			throw e;
		} finally {
			if (this.stream != null) {
				this.stream.close();
				this.stream = null;
			}
		}
		return res;
	}

	/**
	 * Returns true only when end of stream is reached without cancellation. A cancel checked
	 * before each chunk, or any exception, gives false and leaves the partly written file as it
	 * is.
	 */
	public boolean saveToFile(String fileName, HttpFetcher fetcher)
			throws IOException {
		boolean success = false;
		byte[] data;
		int readLen = 0;
		FileOutputStream output = null;
		boolean loop = true;

		try {
			data = new byte[bufferSize];

			output = VnoteFiles.openAppFileOutput(fileName);

			while (true) {
				if (fetcher.isCancelled()){
					loop = false;
				} else {
					readLen = this.stream.read(data, 0, bufferSize);
					if (readLen != -1 && readLen != 0)
						output.write(data, 0, readLen);
				}

				// A read of 0 does not end the loop; only -1 or a cancel does.
				if (readLen == -1 || !loop)
					break;
			}

			this.stream.close();
			this.stream = null;
			success = loop;
		} catch (Exception e) {
		} finally {

			if (this.stream != null) {
				this.stream.close();
				this.stream = null;
			}

			if (output != null)
				output.close();
		}

		return success;
	}
}
