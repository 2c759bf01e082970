/*
 * Runs one connection on its own thread: run opens it, then loops over work that other threads
 * post by setting flags, headers or buffers and calling notifyAll on this object. Each pass
 * performs pending connect, request, response, write and read steps, then reports results to the
 * AuthListener, and waits only when nothing was posted and no read is pending. Reads and writes
 * are polled: readInto and postData first hand over a buffer and return 0, and a later call
 * returns the count done. shutdown ends the loop, after which run closes streams, disconnects and
 * releases the connection and network.
 */
package app.http;

import app.device2.HttpConnection;
import app.logging.DebugLog;
import com.dallenia.utils.NetworkUtils;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class HttpThread extends Thread {
	private String url;
	/**
	 * 0 or 4 is required by connect, 0 by startConnect and 4 by startReceive; 1 or 3 is required
	 * by sendRequest and queueRequest.
	 */
	private int openMode;
	private int timeoutMs;
	private int retryTimeoutMs;
	private AuthListener listener;
	private boolean stopped;
	
	/**
	 * Set when work is posted so the loop runs another pass instead of waiting; cleared at the
	 * start of each pass.
	 */
	private boolean wakeRequested = false;
	private boolean suspended = false;

	private HttpConnection connection = null;
	private boolean connectDone = false;
	private boolean abortRequested = false;
	/**
	 * Shared result code, set from the connection or by the catch blocks below, passed to onRetry
	 * and onFailure and compared with 44 in readResponse.
	 */
	private int responseCode;
	
	// output stream
	private OutputStream outputStream = null;
	private Hashtable<String, String> requestHeaders = null;
	private int requestMode = 0;
	private boolean hasRequest = false;

	/**
	 * Count from the last finished write, kept until postData returns it and clears it.
	 */
	private int bytesSent = 0;
	private byte[] sendBuffer = null;
	private int sendOffset = 0;
	private int sendLength = 0;
	private boolean sendComplete = false;

	// input stream
	private InputStream inputStream = null;
	private Hashtable<String, String> connectHeaders = null;
	private boolean hasConnect = false;

	private boolean hasResponseRead = false;
	private AuthListener.Event response = null;
	
	/**
	 * Bytes read into readBuffer since readInto last returned a count; lastRead holds the latest
	 * read result, -1 at end of stream.
	 */
	private int totalRead = 0;
	private int lastRead = 0;
	private byte[] readBuffer = null;
	private int readOffset = 0;
	private int readLength = 0;
	private boolean readComplete = false;

	public HttpThread(String url, int openMode, int timeoutMs,
			int retryTimeoutMs, AuthListener listener) {
		super("CM_HttpThread");

		this.url = url;
		this.openMode = openMode;
		this.timeoutMs = timeoutMs;
		this.retryTimeoutMs = retryTimeoutMs;
		this.listener = listener;

		this.stopped = false;

		connection = new HttpConnection();
		connection.onSetup();
	}

	/**
	 * A negative code from the connection becomes 44; an IOException whose message is a number
	 * uses that number as the code, and any other message gives 30. connectDone makes the loop
	 * pass the code to onRetry.
	 */
	private void connect(Hashtable<String, String> headers) {
		if (connection == null) {
			DebugLog.logDebug(46, "HttpThead, conn released");
			return;
		}

		DebugLog.assertCondition(openMode == 0
				|| openMode == 4);

		try {
			connection.connect(headers, 0);
			responseCode = connection.getResponseCode();
			if (responseCode < 0)
				responseCode = 44;
		} catch (IOException e) {
			if (e.toString() != null) {
				DebugLog.logDebug(23, e.toString());
			}
			try {
				responseCode = Integer.parseInt(e.getMessage());
			} catch (NumberFormatException e1) {
				responseCode = 30;
			} catch (Exception e1) {
				responseCode = 30;
			}
		}

		DebugLog.logDebug(46, "HttpThead, actually connect, responseCode = " + responseCode);
		connectDone = true;

	}

	/**
	 * Sets code 0 on success, so readResponse, seeing a code below 44, later fetches the real code
	 * from the connection.
	 */
	private void sendRequest(Hashtable<String, String> headers, int writeLength) {
		if (connection == null) {
			DebugLog.logDebug(46, "HttpThead, conn released");
			return;
		}
		DebugLog.assertCondition(openMode == 1
				|| openMode == 3);

		try {
			connection.connect(headers, writeLength);
			responseCode = 0;
		} catch (IOException e) {
			if (e.toString() != null) {
				DebugLog.logDebug(23, e.toString());
			}
			try {
				responseCode = Integer.parseInt(e.getMessage());
			} catch (NumberFormatException e1) {
				responseCode = 30;
			} catch (Exception e1) {
				responseCode = 30;
			}
		}
		connectDone = true;
	}

	private void readResponse() {
		HttpConnection c = connection;
		if (c == null) {
			DebugLog.logDebug(46, "HttpThead, conn released");
			return;
		}
		try {
			// Codes of 44 and above set earlier are kept; lower ones, including 0 from
			// sendRequest, are replaced by the connection's code.
			if (responseCode < 44) {
				responseCode = c.getResponseCode();
				if (responseCode < 0)
					responseCode = 44;
			}
			DebugLog.logDebug(46, "Http response, responseCode " + responseCode);
			response = new AuthListener.Event(responseCode, connection.getResponseMessage());
			DebugLog.logDebug(46, "Http response, body: '" + ((response != null) ? response.text : "null") + "'");

			// Only the first value of each header is kept, under a lower-cased name; a blank name
			// is skipped, and logged unless it is the first entry.
			Map<String, List<String>> headerFields = connection.getHeaderFields();
			if (headerFields != null) {
				Object[] keys = headerFields.keySet().toArray();
				Object[] values = headerFields.values().toArray();

				for (int i = 0; i < keys.length; ++i) {
					String key = (String) keys[i];
					List<String> values1 = (List<String>) values[i];
					if (!StringUtil.isBlank(key))
						response.params.put(key.toLowerCase(), values1.get(0));
					else if (i != 0) {
						DebugLog.logError(46, "Http response Headers null key at header " + i);
					}
				}
				DebugLog.logDebug(46, "Http response, headers: " + response.params.toString());
			} else {
				// A missing header map counts as a failed response: code 44 and an abort, so the
				// loop reports onFailure instead of onMessage.
				responseCode = 44;
				response = null;
				abort();
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			responseCode = 44;
			abort();
			return;
		}
	}
	
	/**
	 * Zeroes pending transfer lengths so the loop stops writing and reading, and sets
	 * abortRequested, which suppresses the success callbacks of that pass and reports onFailure
	 * once.
	 */
	private void abort() {
		sendLength = 0;
		readLength = 0;
		abortRequested = true;
	}
	
	/**
	 * Each call issues one read of the remaining length; a 100-byte request that gets 60 bytes
	 * leaves offset plus 60 and 40 to read, and a later pass reads the rest and sets readComplete.
	 * A read of 0 changes nothing and is retried on the next pass.
	 */
	private void readData() {
		DebugLog.assertCondition(readBuffer != null);
		DebugLog.assertCondition(readLength > 0);

		try {
			int bytesRead = inputStream.read(readBuffer, readOffset, readLength);
			lastRead = bytesRead;

			if (bytesRead > 0) {
				readOffset += bytesRead;
				readLength -= bytesRead;
				totalRead += bytesRead;
				if (readLength == 0) {
					readComplete = true;
				}
			} else if (bytesRead < 0) {
				// End of stream finishes the request early; lastRead stays -1, so readInto then
				// reports -2.
				readLength = 0;
				readComplete = true;
			}
		} catch (java.lang.ClassCastException e) {
			DebugLog.logError(46, "URL[" + url + "] is not a HTTP URL", e);
			responseCode = 10;
			abort();
		} catch (FileNotFoundException e) {
			// A not-found error replaces only codes 0 and 200; any other code is kept, but the
			// transfer is still aborted.
			if (responseCode == 0 || responseCode == 200) {
				DebugLog.logError(46, "URL[" + url + "] is not a HTTP URL", e);
				responseCode = 10;
			}
			abort();
		} catch (SocketTimeoutException e) {
			DebugLog.logError(46, "Ex in get " + e.getMessage() + " " + e.toString());
			responseCode = 43;
			abort();
		} catch (SocketException e) {
			DebugLog.logError(46, "Ex in get " + e.getMessage() + " " + e.toString());
			responseCode = 21;
			abort();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(46, "Ex in get " + e.getMessage() + " " + e.toString());
			responseCode = 41;
			abort();
		}
	}
	
	/**
	 * Writes all remaining bytes in one call and records the count in bytesSent for postData to
	 * return; each exception type maps to its own code and aborts.
	 */
	private void writeData() {
		DebugLog.assertCondition(sendBuffer != null);
		DebugLog.assertCondition(sendLength > 0);

		try {
			outputStream.write(sendBuffer, sendOffset, sendLength);
			outputStream.flush();
			sendOffset += sendLength;
			bytesSent = sendLength;
			sendLength = 0;
			sendComplete = true;
		} catch (java.lang.ClassCastException e) {
			DebugLog.logError(46, "URL[" + url + "] is not a HTTP URL", e);
			responseCode = 10;
			abort();
		} catch (SocketTimeoutException e) {
			DebugLog.logError(46, "Ex in send " + e.getMessage() + " " + e.toString());
			responseCode = 42;
			abort();
		} catch (SocketException e) {
			DebugLog.logError(46, "Ex in send " + e.getMessage() + " " + e.toString());
			responseCode = 21;
			abort();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logError(46, "Ex in send " + e.getMessage() + " " + e.toString());
			responseCode = 40;
			abort();
		}
	}
	
	public void startReceive(Hashtable<String, String> headers) {
		DebugLog.assertCondition(openMode == 4);

		synchronized (this) {
			connectHeaders = headers;
			hasConnect = true;
			
			wakeRequested = true;
			try {
				notifyAll();
			} catch (Exception e) {
			}
        }
	}

	public void startConnect(Hashtable<String, String> headers) {
		DebugLog.assertCondition(openMode == 0);

		synchronized (this) {
			connectHeaders = headers;
			hasConnect = true;

			wakeRequested = true;
			try {
				notifyAll();
			} catch (Exception e) {
			}
        }
	}

	/**
	 * The first call stores the buffer and returns 0, the run loop fills it, and a later call
	 * returns the bytes read so far and clears the counter. It returns 0 while a read is pending
	 * with nothing read yet, -2 after end of stream, and -1 when the connection is gone or the
	 * stream can't be opened. The input stream lock keeps readData from changing this state during
	 * the check.
	 */
	public int readInto(byte[] buffer, int offset, int length) {
		HttpConnection c = connection;
		if (c == null) {
			DebugLog.logDebug(46, "HttpThead, conn released");
			return -1;
		}
		if (inputStream == null) {
			try {
				inputStream = c.openInputStream();
			} catch (IOException e) {
				DebugLog.logError(46, "Ex in GetData " + e.getMessage() + " " + e.toString());
				return -1;
			}
		}

		synchronized (inputStream) {
			int bytesRead = 0;

			if (totalRead > 0) {
				// full request was satisfied, return byte count
				DebugLog.assertCondition(readBuffer == buffer);
				DebugLog.assertCondition(readOffset == offset + totalRead);
				bytesRead = totalRead;
				totalRead = 0;
			} else if (lastRead == -1) {
				// end of stream
				bytesRead = -2;
				totalRead = 0;
			} else  if (readLength == 0) {
				// issue read
				readBuffer = buffer;
				readOffset = offset;
				readLength = length;

				wakeRequested = true;
				synchronized (this) {
					try {
						notifyAll();
					} catch (Exception e) {
					}
				}
			}
			return bytesRead;
		}
	}

	/**
	 * Asks the loop to run readResponse, which delivers the code, message and headers through
	 * onMessage.
	 */
	public void requestBody() {
		hasResponseRead = true;

		synchronized (this) {
			wakeRequested = true;
			try {
				notifyAll();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * writeLength is passed with the headers to the connection's connect call.
	 */
	public void queueRequest(Hashtable<String, String> headers, int writeLength) {
		DebugLog.assertCondition(openMode == 1 ||
				openMode == 3);

		synchronized (this) {
			requestHeaders = headers;
			requestMode = writeLength;
			hasRequest = true;

			wakeRequested = true;
			try {
				notifyAll();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Works like readInto: the first call hands the buffer to the loop and returns 0, and once
	 * writeData has sent it a later call returns the count and clears it; -1 means no connection
	 * or no output stream.
	 */
	public int postData(byte[] buffer, int offset, int length) {
		HttpConnection c = connection;
		if (c == null) {
			DebugLog.logDebug(46, "HttpThead, conn released");
			return -1;
		}

		if (outputStream == null) {
			try {
				outputStream = c.openOutputStream();
			} catch (IOException e) {
				DebugLog.logError(46, "Ex in PostData " + e.getMessage() + " " + e.toString());
				return -1;
			}
		}

		synchronized (outputStream) {
			int bytesWritten = 0;
			if (bytesSent > 0) {
				// full request was satisfied, return byte count
				DebugLog.assertCondition(sendBuffer == buffer);
				DebugLog.assertCondition(sendOffset == offset + bytesSent);
				bytesWritten = bytesSent;
				bytesSent = 0;
			} else if (sendLength == 0) {
				// issue write
				sendBuffer = buffer;
				sendOffset = offset;
				sendLength = length;

				wakeRequested = true;
				synchronized (this) {
					try {
						notifyAll();
					} catch (Exception e) {
					}
				}
			}
			return bytesWritten;
		}
	}

	public void resumeTransfer() {
		suspended = false;
		DebugLog.logDebug(46, "Resumed");

		synchronized (this) {
			wakeRequested = true;
			try {
				notifyAll();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only sets the flag; the loop then skips every step and callback, and after at most one more
	 * pass waits for the next notify, such as from resumeTransfer.
	 */
	public void suspendTransfer() {
		suspended = true;
		DebugLog.logDebug(46, "Suspended");
	}

	/**
	 * Lets the caller force the onStart callback; the loop fires it only once readLength is 0.
	 */
	public void signalReadComplete() {
		synchronized (this) {
			readComplete = true;
			wakeRequested = true;
			try {
				notifyAll();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lets the caller force the onCancel callback; the loop fires it only once sendLength is 0.
	 */
	public void signalSendComplete() {
		synchronized (this) {
			sendComplete = true;
			wakeRequested = true;
			try {
				notifyAll();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only flags the stop; the loop ends after its current pass and run does the cleanup on this
	 * thread. Callbacks inside the loop check stopped first, but onComplete still runs.
	 */
	public void shutdown() throws IOException {
		synchronized (this) {
			stopped = true;
			wakeRequested = true;
			try {
				notifyAll();
			} catch (Exception e) {
			}
			if (sendBuffer != null) {
				sendBuffer = null;
			}
		}
	}

	@Override
	public void run() {
		try {
			//Connects
			responseCode = 0;
			DebugLog.logDebug(46, "Connect to server[" + url
					+ "] openMode[" + openMode + "] from thread...");
			connection.openConnection(url, openMode, timeoutMs, retryTimeoutMs);
			DebugLog.logDebug(46, "Connection to server made");
		} catch (InterruptedIOException e) {
			DebugLog.logError(46, "Connection timed out[" + url + "] Mode["
					+ openMode + "]:" + e.getMessage(), e);
			e.getMessage();
			responseCode = 31;
		} catch (java.lang.Exception e) {
			DebugLog.logError(46, "Unable to connect to server[" + url
					+ "] Mode[" + openMode + "]:" + e.getMessage(), e);
			e.getMessage();
			responseCode = 30;
		}
		
		try {
			if (listener != null) {
				listener.onProgress(responseCode);
			}

			while (!stopped) {
				// Cleared before the work so that a wake posted during the pass forces another
				// pass.
				wakeRequested = false;

				if (hasRequest && !suspended) {
					hasRequest = false;
					sendRequest(requestHeaders, requestMode);
				}
				if (hasConnect && !suspended) {
					hasConnect = false;
					connect(connectHeaders);
				}
				if (hasResponseRead && !suspended) {
					hasResponseRead = false;
					readResponse();
				}
				if (outputStream != null && sendLength > 0 && !suspended) {
					synchronized (outputStream) {
						writeData();
					}
				}
				if (inputStream != null && readLength > 0 && !suspended) {
					synchronized (inputStream) {
						readData();
					}
				}
				// Result callbacks run only when the pass is neither aborted nor suspended: a
				// connect or request outcome goes to onRetry, a parsed response to onMessage, a
				// finished write to onCancel and a finished read to onStart.
				if (connectDone && !suspended && !abortRequested) {
					connectDone = false;
					if (!stopped) 
						listener.onRetry(responseCode);
				}
				if ((response != null) && !suspended && !abortRequested) {
					if (!stopped)
						listener.onMessage(response);
					response = null;					
				}
				if (sendComplete && sendLength == 0 && !suspended && !abortRequested) {
					sendComplete = false;
					if (!stopped)
						listener.onCancel();
				}
				if (readComplete && readLength == 0 && !suspended && !abortRequested) {
					readComplete = false;
					if (!stopped)
						listener.onStart();
				}
				// Reported last, so the success callbacks above are skipped in an aborted pass.
				if (abortRequested) {
					abortRequested = false;
					if (!stopped)
						listener.onFailure(responseCode);
				}

				// A pending read keeps the loop polling without waiting.
				if ((wakeRequested || readLength > 0) && !suspended)
					continue;

				synchronized (this) {
					// Checked under the monitor so a wake posted before this point skips the wait.
					if (!stopped && !wakeRequested)
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	            }
			}  // while (!stopped)
			
		} catch (Exception e) {
			DebugLog.logError(46, "Exception in HttpThread " + e.getMessage());
			e.printStackTrace();
		}
		// Cleanup runs when the loop ends or throws: streams closed, connection disconnected,
		// listener told onComplete and dropped, then the connection and network released.
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (java.lang.Exception e) {
				DebugLog.logError(46, "Unable to close OutputStream to server[" +
						url + "] Mode[" + openMode + "]:" + e.getMessage(), e);
			}
			outputStream = null;
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (java.lang.Exception e) {
				DebugLog.logError(46, "Unable to close InputStream from server[" +
						url + "] Mode[" + openMode + "]:" + e.getMessage(), e);
			}
			inputStream = null;
		}
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				DebugLog.logError(46, "Unable to close connection to server["
						+ url + "] Mode[" + openMode + "]:" + e.getMessage(), e);	
			}
		}

		if (listener != null) {
			listener.onComplete();
			listener = null;
		}
		if (connection != null) {
			connection.release();
			connection = null;
		}
			
		NetworkUtils.releaseNetwork();
	}

}
