/*
 * Opens a TCP client socket to a fixed host and port, meant to run on its own thread via run, then
 * hands out lazily cached input and output streams. Callers must let run finish connecting before
 * asking for streams; until then the socket field is null or unconnected. Failures anywhere set a
 * shared error flag and message that nothing clears, so isError stays true after one failure.
 */
package app.device2;

import app.logging.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Handles connection to a socket
 */

public class SocketConnection implements Runnable {
    /**
     * Set by every failure path and never reset to false.
     */
    private volatile boolean error = false;
    private volatile String errorMessage = null;


	/**
	 * Output stream for sending data over the socket
	 */
	private volatile OutputStream outputStream = null;
	
    private volatile InputStream inputStream = null;
	

    
	/**
	 * The java Socket
	 */
    private volatile Socket socket = null;

    private String host;
    private int port;
    
    public SocketConnection(String host, int port) {
    	this.host = host;
    	this.port = port;
    }
    
	/**
	 * Closes the socket
	 */
	public void disconnect() {
		if (socket != null) {
			try {
                socket.close();
                // Fields are cleared only after a successful close; if close throws they keep
                // their old values.
                socket = null;
                inputStream = null;
                outputStream = null;
            } catch (IOException e) {
                Object args[] = { e };
            	DebugLog.logError(12,"Unable to connect to server[" + host + ":" + port + "]:" + e.getMessage(),args); 
            	error = true;
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
		}
	}

    
	//Return the error message
	public String getErrorMessage() { 
		return errorMessage;
	}
    /**
     * Determine whether the socket is connected
     */
    public boolean isConnected() {
    	boolean result = false;

    	// run assigns the socket before connect finishes, so a non-null socket can still report
    	// false here.
    	if (socket != null) {
    		try {
    			if (socket.isConnected()) {
    	            result = true;
    			}
    		}
    		catch (Exception e) {
                Object args[] = { e };
            	DebugLog.logError(12,"Unable to connect to server[" + host + ":" + port + "]:" + e.getMessage(),args); 
        		error = true;
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
    	}
    	
    	return result;
    }
    
    public boolean isError() {
    	return error;
    }
    

    /**
     * Obtain the input stream from the socket connection
     * */
    public InputStream getInputStream() throws IOException
    {
    	// Streams are fetched once and cached; later calls return the same object until disconnect
    	// clears it.
    	if (inputStream == null) {
    		if (socket != null) {
    			try {
                    DebugLog.logDebug(12, "Opening InputStream");
    				inputStream = socket.getInputStream();
    			}
    			catch(IOException e) {
                    Object args[] = { e };
                	DebugLog.logError(12,"Unable to Open InputStream[" + host + ":" + port + "]:" + e.getMessage(),args); 
            		error = true;
                    errorMessage = e.getMessage();
                    e.printStackTrace();
                    throw e;
                }
    		}
    		else {
        		// No errorMessage is set on this path, so getErrorMessage may return an older
        		// message or null.
        		error = true; 
    			throw new IOException("Socket not opened");
    		}
    	}
    	return inputStream;
    }

    /**
     * Obtain the output stream from the socket connection
     * */
    public OutputStream getOutputStream() throws IOException
    {
    	if (outputStream == null) {
    		if (socket != null) {
    			try {
                    DebugLog.logDebug(12, "Opening OutputStream");
    	            outputStream = socket.getOutputStream();
            	}
            	catch(IOException e) {
                    Object args[] = { e };
                	DebugLog.logError(12,"Unable to Open OutputStream[" + host + ":" + port + "]:" + e.getMessage(),args); 
            		error = true;
                    errorMessage = e.getMessage();
                    e.printStackTrace();
                    throw e;
                }
    		}
    		else {
        		error = true; 
    			throw new IOException("Socket not opened");
    		}
    	}
    	return outputStream;
    }

    
	/**
	 * Connect to the socket.
	 * 
	 * Invoked as a thread so that it will not block.
	 */
	@Override
	public void run() {
		/**
		 * Connect to the desired host and port
		 */
		try {
            DebugLog.logDebug(12, "Connect to server[" + host + ":" + port + "] from thread...");
				
            // Stored before connecting so isConnected and the stream getters can see it while
            // connect blocks.
            socket = new Socket();
        	SocketAddress endpoint = new InetSocketAddress(host, port);
        	// No timeout argument, so this waits as long as the platform's connect attempt takes;
        	// an unresolved host fails here and lands in the catch below.
        	socket.connect(endpoint);

        	// Linger of 5 seconds: close waits up to 5 seconds for unsent data before discarding
        	// it.
        	socket.setSoLinger(true, 5);

        	// Disables Nagle's algorithm so small writes go out without batching.
        	socket.setTcpNoDelay(true);
        	socket.setKeepAlive(false);

            DebugLog.logDebug(12, "Socket to server opened");
		}

		catch (Exception e) {
            Object args[] = { e };
        	DebugLog.logError(12,"Unable to connect to server[" + host + ":" + port + "]:" + e.getMessage(),args); 
    		error = true;
            errorMessage = e.getMessage();
            e.printStackTrace();
            // The partly created socket stays in the field, unconnected.
            return;
		}
	}
}
