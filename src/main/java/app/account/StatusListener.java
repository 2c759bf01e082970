/*
 * Callback interface with a text-message hook and a no-argument completion hook.
 */
package app.account;

public interface StatusListener {

	void onMessage(String message);
	
	void onFinished();
}
