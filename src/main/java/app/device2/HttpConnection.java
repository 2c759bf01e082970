/*
 * Wraps one HttpURLConnection. The caller first calls openConnection with a URL, a numeric method
 * code and timeouts, then connect with the headers and body length, then the stream and response
 * accessors, and finally disconnect. openConnection saves its parameters so that connect can
 * rebuild the same request. A process-wide sslFallback flag, guarded by a static lock, records
 * that an SSL failure has happened once. After that, HTTPS connections go through
 * installTrustManager, and later SSL failures are reported instead of retried. Depending on
 * configuration switches, plain HTTP may be refused when the active network is not cellular.
 */
package app.device2;

import android.net.ConnectivityManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import app.config2.Switches;
import app.logging.DebugLog;
import app.telephony.ConnectionNotFoundException;
import app.telephony.MessageException;
import netstate.NetworkMonitor;

public class HttpConnection
{		
	/**
	 * Shared by every instance; nothing in this class sets it back to false, so after one SSL
	 * failure every later HTTPS connection in the process takes the fallback path.
	 */
	private static boolean sslFallback = false;
	
	private static Object lock = new Object();
	
	public static boolean isSslFallback()
	{
		synchronized(lock){	return sslFallback; }
	}
	
	/**
	 * Never on the SDK emulator. With retryLimit 2, 4 or 5 the check runs only when Switches.ready
	 * is true. With 1 or any other value it does not run.
	 */
	private boolean shouldCheckNetwork()
	{
		if(DebugLog.isSdkEmulator()) return false;
		else
		{
			int retryLimit = Switches.retryLimit;
			if (retryLimit == 1)
				return false;
			if (retryLimit == 2 || retryLimit == 4 || retryLimit == 5)
				return Switches.ready == true ? true : false;
		}
		return false;
	}


	public static void setSslFallback(boolean sslFallback)
	{
		synchronized(lock){	HttpConnection.sslFallback = sslFallback; }
	}
	public static void installTrustManager(HttpsURLConnection connection) throws KeyManagementException, 
																		     NoSuchAlgorithmException
    {
		DebugLog.logWarn(23, "CM+HT Installing the trust manager");
    }	
	
    /**
     * Throws MessageException when the active type is known and is none of the four mobile types,
     * Wi-Fi for example. A negative type is only logged as no active network, and the connection
     * goes ahead.
     */
    private void verifyNetworkType() throws MessageException
    {
		//	check if the user is on WIFI or not
		int netType = NetworkMonitor.getInstance().getActiveNetworkType();
		
		if (netType >= 0)
		{
			//	Only the accepted cellular network types
			if ((netType == ConnectivityManager.TYPE_MOBILE) ||
				(netType == ConnectivityManager.TYPE_MOBILE_HIPRI) ||
				(netType == ConnectivityManager.TYPE_MOBILE_MMS) ||
				(netType == ConnectivityManager.TYPE_MOBILE_CBS))
			{
				//	Continue
			}
			else
			{
				throw new MessageException("WIFI CONNECTED");	
			}
		}
		else
		{
			DebugLog.logDebug(23, "CM+HT ActiveNetwork none");
		}
    }
    
	/**
	 * openConnection saves these values so that the SSL fallback in connect can reopen the same
	 * request.
	 */
	private int connectTimeout;
	private int readTimeout;
	// 0 = GET, 1 = POST, 3 = PUT, 4 = DELETE
	private int requestMethod;
    /**
     * Replaced on each openConnection, and null before the first open and after disconnect, when
     * the accessors return null or 0.
     */
    public HttpURLConnection connection = null;
    private String url = null;
	public void onSetup() {}

	public void release() {}
    
    /**
     * Does nothing unless openConnection has set a connection. For POST and PUT the body written
     * afterwards must be exactly dataLen bytes, because fixed-length streaming is set.
     */
    public void connect (Hashtable<String, String> headers, int dataLen) throws IOException
    {
        if(connection == null)
        	return;
        // Every failure in this try leaves as an IOException whose message is a numeric code. A
        // socket timeout gives 31; anything else gives 30, including an unknown method code and a
        // failed fallback retry.
        try
        {
            // POST and PUT also fix the body length, so the body is streamed without buffering. An
            // unknown code throws an IOException, which the generic catch below turns into code
            // 30.
            if(requestMethod == 1) 
            {
                connection.setRequestMethod("POST");
                connection.setFixedLengthStreamingMode(dataLen);
                DebugLog.logDebug(46, "HttpThead, setRequetMethod post");
            }
            else if(requestMethod == 3)
            {
                connection.setRequestMethod("PUT");
                connection.setFixedLengthStreamingMode(dataLen);
                DebugLog.logDebug(46, "HttpThead, setRequetMethod put");
                
            }
            else if(requestMethod == 4)
            {
                connection.setRequestMethod("DELETE");
                DebugLog.logDebug(46, "HttpThead, setRequetMethod delete");
            }
            else if(requestMethod == 0) 
            {
                connection.setRequestMethod("GET");
                DebugLog.logDebug(46, "HttpThead, setRequetMethod get");
            }
            else
            {
                throw new IOException(Integer.toString(405));
            }
            
            if (headers != null && !headers.isEmpty())
            {
                Enumeration<String> e=headers.keys();
                while (e.hasMoreElements())
                {
                    String key = e.nextElement();
                    String value = headers.get(key);
                    connection.setRequestProperty(key,value);
                }
            }
            connection.connect();
        }
        catch(SocketTimeoutException e){DebugLog.logDebug(23, e.toString()); throw new IOException(Integer.toString(31));}
        catch(SSLException e)
        {
            DebugLog.logDebug(23, e.toString());
            // If the fallback was already on, this SSL error is final; otherwise the request is
            // rebuilt once below.
            if (isSslFallback())
            {
                DebugLog.logError(23, "CM+HT http connect failed");
                throw new IOException(Integer.toString(30));
            }
            else
            {
                // Set before reopening so openConnection takes the fallback branch for an
                // HttpsURLConnection; because the flag persists, this retry happens at most once
                // per process.
                setSslFallback(true);
                try {
                    // Drops the failed connection, then reopens it with the saved url, method and
                    // timeouts. Any exception from here on is caught by the inner catch and
                    // reported as code 30.
                    disconnect();
                    openConnection(url,requestMethod,connectTimeout,readTimeout);
                    
                    // Repeats the method, length and header setup on the new connection, because
                    // those settings belonged to the connection that was just disconnected.
                    if(requestMethod == 1)
                    {
                        connection.setRequestMethod("POST");
                        connection.setFixedLengthStreamingMode(dataLen);
                        DebugLog.logDebug(46, "HttpThead, setRequetMethod post");
                    }
                    else if(requestMethod == 3)
                    {
                        connection.setRequestMethod("PUT");
                        connection.setFixedLengthStreamingMode(dataLen);
                        DebugLog.logDebug(46, "HttpThead, setRequetMethod put");
                        
                    }
                    else if(requestMethod == 4)
                    {
                        connection.setRequestMethod("DELETE");
                        DebugLog.logDebug(46, "HttpThead, setRequetMethod delete");
                    }
                    else if(requestMethod == 0)
                    {
                        connection.setRequestMethod("GET");
                        DebugLog.logDebug(46, "HttpThead, setRequetMethod get");
                        
                    }
                    else
                    {
                        throw new IOException(Integer.toString(405));
                    }
                    
                    if (headers != null && !headers.isEmpty())
                    {
                        Enumeration<String> keys =headers.keys();
                        while (keys.hasMoreElements())
                        {
                            String key = keys.nextElement();
                            String value = headers.get(key);
                            connection.setRequestProperty(key,value);
                        }
                    }
                    connection.connect();
                }
                catch(Exception e2){DebugLog.logDebug(23, e2.toString()); DebugLog.logError(23, "CM+HT http connect failed"); throw new IOException(Integer.toString(30));}
            }
        }
        catch(Exception e){DebugLog.logDebug(23, e.toString()); DebugLog.logError(23, "CM+HT http connect failed"); throw new IOException(Integer.toString(30));}
        DebugLog.logDebug(23, "CM+HT http connected");
    }
    
    
    public Map<String, List<String>> getHeaderFields() 
    {
        if(connection == null)return null;
        return connection.getHeaderFields();
    }
    
    public int getResponseCode() throws IOException 
    {
        // Returns 0 instead of a status code when no connection is open.
        if(connection == null)return 0;
        return connection.getResponseCode();
    }
    
    
    public String getResponseMessage() throws IOException
    {
        if(connection == null)return null;
        return connection.getResponseMessage();
    }
    
    public void openConnection(String sURL, int requestMethod, int connectTimeout, int readTimeout)
    				throws IOException, ConnectionNotFoundException {
        try
        {
        	this.url = (sURL == null)? null: new String(sURL);
        	this.requestMethod = requestMethod;
        	this.connectTimeout = connectTimeout;
        	this.readTimeout = readTimeout;
            
            // A null or malformed URL throws here, and the catch below rethrows it as
            // ConnectionNotFoundException.
            URL url = new URL(sURL);
            
            //get the 4 components in the url
            String protocal = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();
            String file=url.getFile();
            
            //rebuild the url from its parts when it names a host and an explicit port
            if(host != null && host.length() > 0 && port > 0)
            {
                url=new URL(protocal,host,port,file);
            }
            
            URLConnection connection = url.openConnection();
            // Only HTTP and HTTPS are accepted; other schemes, such as file, fail here.
            if (!(connection instanceof HttpURLConnection))
            {
                throw new IOException("Not an HTTP connection");
            }
            
            // The network-type check applies only to plain HTTP; HTTPS skips it.
            if (connection instanceof HttpsURLConnection)
            {
                if (HttpConnection.isSslFallback())
                {
                    HttpsURLConnection sslcon = (HttpsURLConnection) connection;
                    installTrustManager(sslcon);
                }
            }
            else
            {
            	if(shouldCheckNetwork()) this.verifyNetworkType(); 
            }
            this.connection = (HttpURLConnection) connection;
            // Redirects are not followed, so a 3xx response goes back to the caller as it is.
            this.connection.setInstanceFollowRedirects(false);
            this.connection.setAllowUserInteraction(false);
            
            // Only POST and PUT bypass caches and get an output stream; GET and DELETE send no
            // body.
            if (requestMethod == 1 || requestMethod == 3)
            {
                this.connection.setUseCaches(false);
                this.connection.setDoOutput(true);
            }
            
            this.connection.setConnectTimeout(connectTimeout);
            this.connection.setReadTimeout(readTimeout);
        }
        catch(Exception e)
        {
        	// Every failure, including the Wi-Fi MessageException, leaves as
        	// ConnectionNotFoundException with the original cause. If it happens before the
        	// assignment above, this.connection keeps its previous value.
        	e.printStackTrace();
            throw new ConnectionNotFoundException(sURL,e);
        }
    }
    
    public InputStream openInputStream() throws IOException
    {
        DebugLog.logInfo(23, "CM+HT in openInputStream");
        if(connection == null)return null;
        // As with HttpURLConnection, this sends the request if needed and throws IOException for
        // error status codes.
        return connection.getInputStream();
    } 
    
    
   
    /**
     * Leaves connection null, so a second call is harmless and connect becomes a no-op until
     * openConnection runs again.
     */
    public void disconnect() throws IOException
    {
        try
        {
            if(connection != null)
            {
                connection.disconnect();
                connection=null;
            }
        }
        catch(Exception e) 
        {
            // The original exception is not attached. connection becomes null only when disconnect
            // succeeds.
            throw new IOException("Disconnection HTTP connection failed");
        }
    }
    
    public OutputStream openOutputStream() throws IOException
    {
        DebugLog.logInfo(23, "CM+HT in openOutputStream");
        if(connection == null)return null;
        // Only POST and PUT connections set doOutput, which getOutputStream requires.
        return connection.getOutputStream();
    }

}
