/*
 * Runs one HTTP GET in two phases on its own thread. requestFetch starts a NetRequest and
 * registers this object as its StatusListener. When onStatus reports success, it loads request
 * headers from UpgradeManager and calls onReady. run then calls fetch, which connects with those
 * headers, the shared cookies and an optional SSL fallback, and passes the stream or a failure
 * code to onFetched. The lock guards request and cancelled, the state field walks 0 to 1 to 2 and
 * back to 0, and the static cookie map is shared by every instance.
 */
package app.net;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import app.device2.HttpConnection;
import app.device2.NetRequest;
import app.device2.NetRequestRegistry;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.telephony.StatusListener;

public class HttpFetcher extends Thread implements StatusListener {

	/**
	 * Every access synchronizes on the map itself. It is filled from "S" Set-Cookie values and
	 * sent back on each later connection.
	 */
	private static Map<String, String> cookies = new HashMap<String, String>();
    
	public static interface Listener {
		public void onStop(int status);
	}

	private Object lock = new Object();
	/**
	 * Only setListener sets this, and nothing resets it.
	 */
	private boolean cancelled = false;
	
	private String url;
	private FetchCallback callback;
	private Map<String, String> params;
	/**
	 * Code passed to onFetched: 0 unless a failure sets 2, or 3 for an unknown host or a non-8
	 * network error.
	 */
	private int status = 0;

	Listener listener = null;
	NetRequest request = null;

	/**
	 * 0 means idle, 1 means waiting for onStatus after requestFetch, and 2 means headers are
	 * loaded and the fetch may run.
	 */
	private int state = 0;

	public HttpFetcher(String url, FetchCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	/**
	 * Drops the reference after calling onStop(4), so a second call does nothing.
	 */
	private void clearListener() {
		if (listener != null) {
			listener.onStop(4);
			listener = null;
		}
    }
    
    /**
     * Returns null on any exception, such as a malformed URL, and fetch turns that into status 2.
     * The trust manager is installed only once the SSL fallback flag is set.
     */
    private URLConnection openConnection(Map<String, String> params) {
		URLConnection conn;
		try {
			conn = new URL(url).openConnection();

			if (conn instanceof HttpsURLConnection) {
				try {
					if (HttpConnection.isSslFallback()) {
						HttpConnection.installTrustManager((HttpsURLConnection) conn);
				    }

				} catch (KeyManagementException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			if (params != null) {
				for (Iterator<String> iterator = params.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					conn.setRequestProperty(key, params.get(key));
				}
			}

			// This local hides the static cookies field. An empty store yields "", so no Cookie
			// header is sent.
			String cookies = buildCookieHeader();
			if (cookies.length() > 0) {
				conn.setRequestProperty("Cookie", cookies);
			}
			
			conn.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded");
			return conn;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void putCookie(String key, String value) {
		synchronized (cookies) {
			cookies.put(key, value);
		}
	}

	/**
	 * With the filter {"S"}, a cookie named "S" matches on the exact lookup; the lower-cased
	 * lookup only helps when filters are written in lower case.
	 */
	private static boolean containsKeyIgnoreCase(Map<String, String> map,
			String key) {
		if (map.containsKey(key))
			return true;
		return map.containsKey(key.toLowerCase());
	}

	/**
	 * Produces "k1=v1;k2=v2;", with a trailing semicolon after each pair.
	 */
	private String buildCookieHeader() {
		StringBuilder sb = new StringBuilder();
		synchronized (cookies) {
			Set<String> keys = cookies.keySet();
			
			for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
				String key = iterator.next();
				sb.append(key).append("=").append(cookies.get(key)).append(";");

			}
		}

		return sb.toString();
	}

	/**
	 * For "S=abc; Path=/; HttpOnly" the tokens are "S=abc", " Path=/" and " HttpOnly". Only S=abc
	 * is stored: " Path" keeps its leading space and is not in the filter. The value is everything
	 * after the first '=', so "a=b=c" stores b=c under a.
	 */
	private void readSetCookies(URLConnection conn, String[] filter) {
		Map<String, List<String>> headers = conn.getHeaderFields();
		Map<String, String> filters = new HashMap<String, String>();

		for (String s : filter) {
			filters.put(s, s);
		}

		Set<String> keys = headers.keySet();

		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
			String key = iterator.next();

			if (StringUtil.isBlank(key) || !key.equalsIgnoreCase("set-cookie"))
				continue;

			String[] values = headers.get(key).toArray(new String[0]);

			for (int i = 0, j = values.length; i < j; i++) {
				StringTokenizer st = new StringTokenizer(values[i], ";");

				while (st.hasMoreTokens()) {
					String s = st.nextToken();
					int separator = s.indexOf("=");
					// attributes such as Secure or HttpOnly carry no value
					if (separator < 0)
						continue;
					String k = s.substring(0, separator);
					String v = s.substring(separator + 1);

					if (containsKeyIgnoreCase(filters, k)) {
						putCookie(k, v);
					}
				}
			}
		}

	}
    
	@Override
	public void onStatus(int status) {
		// Status 1 is ignored and leaves the fetcher waiting in state 1, as does any call made
		// while not in that state.
		if (state != 1 || status == 1)
			return;

		// statuses other than 0 and 10 end the request with an error
		if (status != 0 && status != 10) {
			// For example, status 8 yields fetch status 2, while status 5 yields 3.
			if (status == 8) {
				this.status = 2;
			} else {
				this.status = 3;
			}
			callback.onFetched(null, url, params, this.status);
			synchronized (lock) {
				if (request != null) {
					request.stop();
					request = null;
				}

				state = 0;
			}
			return;
		}

		Map<String, String> theHeaders = UpgradeManager.getInstance().getHeaders();
		// These headers become the request headers that run later hands to fetch.
		params = theHeaders;
		if (params == null) {
			DebugLog.logError(23, "mdn or meid is invalid.");
			this.status = 2;
			callback.onFetched(null, url, params, this.status);
			synchronized (lock) {
				if (request != null) {
					request.stop();
					request = null;
				}
				state = 0;
			}
			return;
		}

		// An empty map is reported to onFetched as null.
		if (params.size() == 0)
			params = null;
		state = 2;
		callback.onReady();
	}

	@Override
	public void onError(int status) {
	}

	public boolean isCancelled() {
		synchronized (lock) {
			return cancelled;
		}
	}

	/**
	 * Setting a listener also cancels the fetch. If onStatus has not yet arrived (state 1),
	 * onStop(4) fires at once; otherwise run fires it when it finishes.
	 */
	public void setListener(Listener l) {
		synchronized (lock) {
			listener = l;

			cancelled = true;

			if (request != null) {
				request.stop();
				request = null;
			}

			if (state == 1) {
				clearListener();
			}
            
			state = 0;
		}
	}

	/**
	 * Returns 1 if not idle, 0 once the request has started, or 2 when the registry gives no
	 * request.
	 */
	public int requestFetch() {
		if (state != 0)
			return 1;
		state = 1;
        
		NetRequest req = NetRequestRegistry.create(5);
        
		if (req != null) {
			synchronized (lock) {
				request = req;
                
				// The request is stored before starting, so that onStatus or setListener can stop
				// it.
				req.startWithListener(this);
			}
			return 0;
		} else {
			DebugLog.assertWithMessage(false,
					"CM_NetworkFetcher GetNetRequest");
		}
		return 2;
	}
    
	/**
	 * After a first SSLException, it sets the fallback flag and retries once with the trust
	 * manager. If the flag was already set, it returns null with status 2. An unknown host gives 3
	 * and every other failure gives 2. Cookies are read only after a successful connect.
	 */
	public ResponseReader fetch(Map<String, String> headers) {
		URLConnection conn;

		try {
			conn = openConnection(headers);

			if (conn == null) {
				status = 2;
				return null;
			}

			try {
				conn.connect();
			} catch (SSLException e) {
                
				DebugLog.logDebug(23, e.toString());

				if (!HttpConnection.isSslFallback ()) {
					HttpConnection.setSslFallback (true);

					try {
						conn = openConnection(headers);

						if (conn == null) {
							status = 2;
							return null;
						}
                            
						conn.connect();
					} catch (UnknownHostException e2) {
						status = 3;
						return null;

					} catch (MalformedURLException e2) {
						status = 2;
						e2.printStackTrace();
						return null;
					} catch (Exception e2) {
						status = 2;
						e2.printStackTrace();
						return null;
					}

				} else {
					status = 2;
					return null;
				}
			} catch (UnknownHostException e) {
				status = 3;
				return null;
			} catch (MalformedURLException e) {
				status = 2;
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				status = 2;
				e.printStackTrace();
				return null;
			}

			InputStream stream = conn.getInputStream();

			if (stream == null)
				throw new RuntimeException("stream is null");

			readSetCookies(conn, new String[] { "S" });

			return new ResponseReader(new DataInputStream(stream));
		} catch (UnknownHostException e) {
			status = 3;
			return null;
		} catch (MalformedURLException e) {
			status = 2;
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			status = 2;
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public void run() {
		ResponseReader response = null;

		try {
			response = fetch(params);
		} catch (Exception e) {
			status = 2;
			e.printStackTrace();
		}

		// The request is released and the state is reset before the callback, so the callback may
		// call requestFetch again.
		synchronized (lock) {
			if (request != null) {
				request.stop();
				request = null;
			}

			state = 0;
		}

		if (isCancelled()) {
			clearListener();
			return;
		}

		if (callback != null) {
			callback.onFetched(response, url, params, status);
		}

		// Checked again because setListener may be called during onFetched.
		if (isCancelled()) {
			clearListener();
		}
	}
}
