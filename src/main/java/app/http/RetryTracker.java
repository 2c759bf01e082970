/*
 * Tracks retries of one error against a scheme of rounds, each a retry count and a delay. doNext
 * picks the delay for the current retry count, advances the count, sets status -1 when no round is
 * left and the status was nonzero, and passes the delay to ConnectionRetry.onRetryDelay;
 * RetryPolicy.applyScheme reads that status and the limit to decide when to replace the tracker.
 */
package app.http;

import device.Clock;
import app.logging.DebugLog;

public class RetryTracker {
	public int lastError;
	public int retryCount;

	private int schemeNumber;
	private long lastTime;
	private long lastAttemptTime;
	private int retryLimit;
	private int retryStatus;

	private SchemeTable schemeTable;
	private boolean noRetry;

	public RetryTracker(int error, SchemeTable scheme, boolean override, int schemeNum) {
		this.lastError = error;
		this.retryCount = 0;
		this.lastTime = Clock.getElapsedRealtime();
		this.lastAttemptTime = lastTime;
		this.retryLimit = 0;
		this.retryStatus = 0;
		schemeTable = scheme;
		noRetry = override;
		schemeNumber = schemeNum;
	}

	public RetryTracker(int error, SchemeTable schemes, int retryStatus,
			int retryLimit, int schemeNum) {

		this.lastError = error;
		this.retryCount = 0;
		this.lastTime = Clock.getElapsedRealtime();
		this.lastAttemptTime = lastTime;
		this.retryLimit = retryLimit;
		this.retryStatus = retryStatus;

		schemeTable = schemes;
		noRetry = false;
		schemeNumber = schemeNum;
	}

	/**
	 * Round counts add up: with 2,180, 2,600, -1,7200, retry counts 0 and 1 give 180, 2 and 3 give
	 * 600, and any later count 7200. When all rounds are used up, or every count is 0, the result
	 * is -1.
	 */
	private int nextRetryDelay() {
		int attempts = 0;

		for (int i = 0; i < schemeTable.roundCount; i++) {
			int roundRetry = getRoundRetry(i);
			if (roundRetry < 0)
				// retry forever
				return getRoundDelay(i);
			attempts += roundRetry;
			if (retryCount < attempts)
				// found round
				return getRoundDelay(i);
		}
		DebugLog.logError(12, "CM_RetryTracker.NextRetryDelay: no retry found returning -1");

		return -1;
	}

	public int getRetryLimit() {
		return this.retryLimit;
	}

	public void doNext(ConnectionRetry purpose) {
			
		int retryDelay = nextRetryDelay();

		StringBuffer str = new StringBuffer();
		str.append("CM_RetryScheme.DoNext: delay = ").append(retryDelay)
				.append(" ").append(toString());


		if (retryDelay < 0) {
			DebugLog.logError(12, str.toString());
		} else {
			DebugLog.logDebug(12, str.toString());
		}

		// The delay is chosen before the count advances; for the one-round 401 scheme 1,0 the
		// first call gives delay 0, then count 1 is past the round, so a nonzero status becomes
		// -1.
		lastAttemptTime = Clock.getElapsedRealtime();
		retryCount++;

		if (retryStatus != 0) {
			if (nextRetryDelay() < 0) {
				retryStatus = -1;
			}
		}

		purpose.onRetryDelay(retryDelay);
	}

	/**
	 * Only the first round is checked: true when its delay is positive, when the count is one past
	 * its count, or when the count is 1 and its count is -1.
	 */
	public boolean canRetry() {
		int iInitRetries = getRoundRetry(0);
		int iInitWait = getRoundDelay(0);
		if (iInitWait > 0 || retryCount == iInitRetries + 1 || retryCount == 1
				&& iInitRetries == -1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean canRetryNow() {
		if (noRetry) {
			return false;
		}
		return canRetry();
	}

	public int getLastError() {
		return lastError;
	}

	public int getRetryCount() {
		return this.retryCount;
	}

	public int getRetryStatus() {
		return this.retryStatus;
	}

	protected int getRoundRetry(int round) {
		DebugLog.logDebug(12, "RoundCount " + round + " m_Schemes.m_scheme.length " +
				schemeTable.schemeValues.length);

		int dataPtr = round * 2;
		DebugLog.assertCondition(dataPtr < schemeTable.schemeValues.length);

		return schemeTable.schemeValues[dataPtr];
	}

	protected int getRoundDelay(int round) {
		DebugLog.logDebug(12, "RoundDelay " + round + " m_Schemes.m_scheme.length " +
				schemeTable.schemeValues.length);

		int dataPtr = round * 2 + 1;
		DebugLog.assertCondition(dataPtr < schemeTable.schemeValues.length);

		return schemeTable.schemeValues[dataPtr];
	}

	/**
	 * Also records a new attempt time.
	 */
	public void setLastError(int lastError) {
		this.lastError = lastError;
		lastAttemptTime = Clock.getElapsedRealtime();
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("m_eLastError = " + lastError);
		str.append(", m_iRetryCount = " + retryCount);
		str.append(", m_SchemeNumber = " + schemeNumber);
		str.append(", m_Schemes[");

		for (int i = 0; i < schemeTable.roundCount; i++) {
			str.append(getRoundRetry(i) + "," + getRoundDelay(i));
			if (i + 1 < schemeTable.roundCount)
				str.append(",");
		}
		str.append("]");

		return str.toString();
	}

	/**
	 * Holds a copy of the values; roundCount is half the length, so an odd trailing value is never
	 * read as a round.
	 */
	public static class SchemeTable {
		int roundCount;
		int[] schemeValues;
		
		public SchemeTable(int[] values) {
			roundCount = values.length / 2;
			schemeValues = new int[values.length];
			System.arraycopy(values, 0, schemeValues, 0, values.length); 
		}
	}
}
