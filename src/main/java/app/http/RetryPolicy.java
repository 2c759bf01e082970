/*
 * Builds eight retry schemes from a flat table and turns error codes into RetryTracker objects.
 * applyScheme is what ConnectionRetry.updateRetry calls to keep, replace or drop the current
 * tracker; selectRetryScheme picks a built scheme by error code, and classifyError sorts codes
 * into groups 0 to 4.
 */
package app.http;

import app.logging.DebugLog;

public class RetryPolicy {
	/**
	 * Six values per scheme, read as three rounds of retry count and delay; a count of -1 makes
	 * that round repeat forever. Scheme 1, for example, is 2,180, 2,600, -1,7200.
	 */
	protected final int[] retryTable = {
		  0,   0,    0,    0,   0,   0,    2,  180,    2,   600,   -1, 7200,
		 -1, 7200,   0,    0,   0,   0,   -1, 7200,    0,     0,    0,    0,
		  2,  660,  -1, 7200,   0,   0,   -1, 7200,    0,     0,    0,    0,
		  0,    0,   5,  180,  -1, 7200,   2,   60,    2,   180,   -1, 86400
	};

	protected RetryTracker.SchemeTable[] schemes;
	
	public RetryPolicy() {
		schemes = new RetryTracker.SchemeTable[8]; 
		
		// Each value comes from index table*6+2i; for scheme 1, round 1, that is indices 8 and 9,
		// giving 2 and 600.
		for (int table = 0; table < 8; ++table) {
			int[] values = new int[6];
			
			for (int i = 0; i < 3; ++i)  {
				int iVal = i * 2;
				int iIndex = table * 6 + iVal;
				
				values[iVal] = retryTable[iIndex];
				values[iVal + 1] = retryTable[iIndex + 1];
			}
			schemes[table] = new RetryTracker.SchemeTable(values);
		}		
	}
	
	/**
	 * Unlisted codes give 0; 401, for example, is in no group.
	 */
	protected int classifyError(int error) {
		switch (error) {
			case 20:
			case 21:
			case 22:
			case 30:
			case 31:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 50:
			case 51:
			case 52:
				return 2;
			case 200:
			case 201:
			case 202:
			case 203:
			case 204:
			case 205:
			case 206:
				return 1;
			case 300:
			case 301:
			case 302:
			case 303:
			case 304:
			case 305:
			case 306:
			case 307:
				return 4;
			case 400:
			case 402:
			case 403:
			case 404:
			case 405:
			case 406:
			case 407:
			case 408:
			case 409:
			case 410:
			case 411:
			case 412:
			case 413:
			case 414:
			case 415:
			case 416:
			case 417:
			case 500:
			case 501:
			case 502:
			case 503:
			case 504:
			case 505:
				return 3;
		}		
		return 0;
	}

	/**
	 * A new tracker is built only when there is none, the current one is exhausted with status -1,
	 * or its limit is not above seconds; otherwise the current one is kept and logged. mode
	 * becomes the new tracker's retry status and seconds its limit.
	 */
	public RetryTracker applyScheme(RetryTracker tracker, int error, int mode,
			int seconds, int retryCount, int retryDelaySec) {	
		
		DebugLog.assertCondition((mode == 1) || (mode == 2) 
				|| (mode == 0));
		
		if (tracker == null || tracker.getRetryStatus() == -1
				|| tracker.getRetryLimit() <= seconds) {

			// An explicit count gives a one-round scheme of that count and delay, scheme number
			// -1. With count 0, as from scheduleRetry, only 401 builds a tracker, one retry with
			// delay 0 and scheme number -2, and other errors just drop an exhausted tracker.
			if (retryCount > 0) {
				int[] scheme = new int[2];
				scheme[0] = retryCount;
				scheme[1] = retryDelaySec;

				tracker = new RetryTracker(error, new RetryTracker.SchemeTable(scheme), mode,
						seconds, -1);
			} else {
				switch (error) {
				case 401:
					int[] scheme1 = new int[2];
					scheme1[0] = 1;
					scheme1[1] = 0;

					tracker = new RetryTracker(error, new RetryTracker.SchemeTable(scheme1), mode,
							seconds, -2);
					break;
				default:
					if (tracker != null && tracker.getRetryStatus() == -1) {
						tracker = null;
					}
					break;
				}
			}
		} else {
			DebugLog.logError(12, "Ignore scheme %d %d (%d, %d)",
					tracker.getRetryLimit(), seconds, retryCount, retryDelaySec);
		}
		return tracker;
	}	

	/**
	 * Returns null when the schemes are not built or the code is unlisted. Codes 3, 4 and 6 set
	 * the override flag, so canRetryNow is false for them.
	 */
	protected RetryTracker selectRetryScheme(int error) {
		RetryTracker retryForErr = null;
		
		if (schemes == null ||	schemes.length < 8) {
			return null;
		}

		switch (error) {
		case 2:
		case 5:
		case 7:
			retryForErr = new RetryTracker(error, schemes[5], false, 5);
			break;
		case 3:
			retryForErr = new RetryTracker(error, schemes[5], true, 5);
			break;
		case 4:
			retryForErr = new RetryTracker(error, schemes[3], true, 3);
			break;
		case 6:
			retryForErr = new RetryTracker(error, schemes[2], true, 2);
			break;
		case 60:
			DebugLog.logDebug(49, "SMF: Device is inactive. Returning retry scheme 7.");
			retryForErr = new RetryTracker(error, schemes[7], false, 7);
			break;
		case 401:
			retryForErr = new RetryTracker(error, schemes[4], false, 4);
			break;
		case 500:
			retryForErr = new RetryTracker(error, schemes[7], false, 7);
			break;
		case 503:
			retryForErr = new RetryTracker(error, schemes[6], false, 6);
			break;
		case 8:
		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case 30:
		case 31:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 50:
		case 51:
		case 52:
		case 100:
		case 101:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 300:
		case 302:
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
		case 400:
		case 402:
		case 403:
		case 404:
		case 405:
		case 406:
		case 407:
		case 408:
		case 409:
		case 410:
		case 411:
		case 412:
		case 413:
		case 414:
		case 415:
		case 416:
		case 417:
		case 501:
		case 502:
		case 504:
		case 505:
			retryForErr = new RetryTracker(error, schemes[1], false, 1);
			break;
		default:
			retryForErr = null;
			break;
		}
		return retryForErr;
	}

	
}
