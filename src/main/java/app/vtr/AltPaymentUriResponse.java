/*
 * Holds a payment URL with a retry time and URL type; parse builds one from a prefixed string
 * split on '?', '=' and '&', reading fixed positions.
 */
package app.vtr;

import app.logging.DebugLog;

public class AltPaymentUriResponse {
	public String url;
	public int retryTime;
	public int urlType;

	public AltPaymentUriResponse(String url, int retryTime, int urlType) {
		this.url = url;
		this.retryTime = retryTime;
		this.urlType = urlType;
	}

	public static AltPaymentUriResponse parse(String urlData) {
		// after the prefix, part 0 is the url, part 2 the retry time and part 4 the url type
		urlData = urlData.substring(13);
		// "page?r=30&t=2" splits into page, r, 30, t, 2, giving retry 30 and type 2.
		String[] m = urlData.split("[?=&]");
		String url = null;
		int retryTime = -100;
		int urlType = -1;
		try {
			for (int j = 0; j < m.length; j++) {
				if (j == 0) {
					url = m[j].toString();
				} else if (j == 2) {
					retryTime = Integer.parseInt(m[j].toString());
				} else if (j == 4){
					urlType = Integer.parseInt(m[j].toString());
				}
			}
			return new AltPaymentUriResponse(url, retryTime, urlType);
		} catch (Exception e) {
			DebugLog.logError(6, "VttAltPaymentURIResponse :" + urlData);
			// A non-numeric part keeps the fields already read, and unset ones stay -100 and -1.
			return new AltPaymentUriResponse(url, retryTime, urlType);
		}
	}
}
