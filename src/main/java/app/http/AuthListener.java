/*
 * Callback interface for an authentication run, with notifications for start, messages, progress
 * percentage, completion, failure code, retry count and cancel.
 */
package app.http;

import java.util.Hashtable;

public interface AuthListener {
	public void onStart();

	public void onMessage(Event Event);

	public void onProgress(int pct);

	public void onComplete();

	public void onFailure(int failureCode);

	public void onRetry(int cnt);

	public void onCancel();

	/**
	 * An Event carries a code, a text and a parameter table that starts empty.
	 */
	public class Event {
		int code;
		String text;
		Hashtable<String, String> params;

		Event(int code, String text) {
			this.code = code;
			this.text = text;
			params = new Hashtable<String, String>();
		}
	}
}
