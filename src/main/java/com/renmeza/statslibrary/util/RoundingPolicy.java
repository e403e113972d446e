package com.renmeza.statslibrary.util;

import android.content.Context;
import android.provider.CallLog;

import com.renmeza.statslibrary.backend.Configuration;

/**
 * Call duration rounding policy.
 */
public final class RoundingPolicy {

	/**
	 * Rounding policy. The values are X1X2 where X1 is the time in seconds
	 * after which the intervals get calculated, and X2 is the length of a
	 * single interval. E.g. 6030 means that after the first minute blocks of
	 * 30 seconds get calculated. 11 means that there is no rounding
	 * applied (normal calculation).
	 */
	private int roundingPolicy = 0;

	/**
	 * Initializes a new instance of the RoundingPolicy class.
	 * @param context current application context
	 * @param callType the call type this policy is for (which depends on the
	 * type of interface)
	 */
	public RoundingPolicy(Context context, int callType) {
		// Outgoing calls use the outgoing-call rounding setting, and every other type uses the
		// incoming one.
		if (callType == CallLog.Calls.OUTGOING_TYPE) {
			roundingPolicy = Configuration.getCallsOutRounding(context);
		} else {
			roundingPolicy = Configuration.getCallsInRounding(context);
		}
	}

	/**
	 * Rounds the given call duration number to the actual billed call duration
	 * according to the configured rounding policy.
	 * @param duration number of seconds a call took
	 * @return the number of seconds the call is actually billed
	 */
	public int round(int duration) {
		int result;
		if (duration <= 0) {
			result = 0;
		} else {
			int wholeMinute = 0;
			int interval = 0;
			switch (roundingPolicy) {
			case 1010:
				wholeMinute = 10;
				interval = 10;
				break;
			case 3030:
				wholeMinute = 30;
				interval = 30;
				break;
			case 6010:
				wholeMinute = 60;
				interval = 10;
				break;
			case 6030:
				wholeMinute = 60;
				interval = 30;
				break;
			case 6060:
				wholeMinute = 60;
				interval = 60;
				break;
			case 601:
				wholeMinute = 60;
				interval = 1;
				break;
			case 240240:
				wholeMinute = 240;
				interval = 240;
				break;
			case 300300:
				wholeMinute = 300;
				interval = 300;
				break;
			case 11:
				// no rounding
				return duration;
			}
			// The first wholeMinute seconds are always billed in full, then the rest is rounded up
			// to whole intervals. E.g. for 6030, 45 s gives 60, 75 s gives 90 and 91 s gives 120.
			result = wholeMinute;
			int restDuration = duration - wholeMinute;
			if (restDuration > 0) {
				int intervalCount = restDuration / interval;
				if (restDuration % interval > 0) {
					intervalCount++;
				}
				result += intervalCount * interval;
			}
		}
		return result;
	}
}
