/*
 * Lets HttpFetcher report that the network is ready and deliver each fetch result with its status
 * code.
 */
package app.net;

import java.util.Map;

public interface FetchCallback {
	public void onFetched(ResponseReader response, String url, Map<String, String> params, int status);
	public void onReady();
}
