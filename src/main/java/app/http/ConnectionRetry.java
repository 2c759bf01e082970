/*
 * Keeps the retry state of one connection: scheduleRetry stamps the current time in seconds and
 * lets the RetryPolicy keep, replace or drop the RetryTracker, whose last error drives the error
 * queries, and subclasses get the chosen delay through onRetryDelay.
 */
package app.http;

import device.Clock;

public abstract class ConnectionRetry {
	protected RetryTracker tracker = null;
	protected RetryPolicy policy = null;
	
	public int errorCode;
	
	/**
	 * With no tracker any error counts as retryable; otherwise it does when it equals the tracked
	 * error, or when the tracked error is one of the listed codes, whatever the argument.
	 */
	public boolean isRetryableError(int error) {
		if (tracker == null)
			return true;
		int trackerError = tracker.getLastError();
		if (trackerError == error ||
				( trackerError == 21 || trackerError == 22 || trackerError == 30 || trackerError == 31 || 
						trackerError == 40 || trackerError == 41 || trackerError == 42 ||
						trackerError == 43))
			return true;
		return false;
	}

	public int getErrorCode() {
		if (tracker != null)
			return tracker.getLastError();
		return 0;
	}
	
	public RetryTracker getTracker() {
		return tracker;
	}

	public void reset() {
		tracker = null;
	}

	public void scheduleRetry(int error, int mode) {
		int seconds = (int)Clock.getCurrentTimeSeconds();

		updateRetry(error, mode, seconds, 0, 0);
	}

	public void updateRetry(int error, int mode, int seconds, int count, int delay) {
		if (policy != null)
			tracker = policy.applyScheme(tracker, error, mode, seconds, count, delay);
	}
	
	public abstract void onRetryDelay(int retryDelaySec);
}
