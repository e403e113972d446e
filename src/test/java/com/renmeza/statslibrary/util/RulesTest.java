/*
 * Robolectric tests of call rounding and StringUtilities formatting. policy stores an
 * incoming-calls rounding value and then builds an incoming RoundingPolicy, whose round maps a
 * call's seconds to charged seconds. The format tests check sizes, durations and interface
 * aliases.
 */
package com.renmeza.statslibrary.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.renmeza.statslibrary.backend.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private RoundingPolicy policy(String rounding) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Configuration.PREFERENCE_CALLS_IN_ROUNDING, rounding).commit();
        // The policy is built only after the commit, so each call works with the value just
        // written.
        return new RoundingPolicy(app, CallLog.Calls.INCOMING_TYPE);
    }

    @Test
    public void roundsCallsByTheirPolicy() {
        assertEquals(45, policy("11").round(45));
        assertEquals(0, policy("6030").round(0));
        // Under 6030 the pairs 45→60, 75→90 and 91→120 fit a first 60 s unit followed by 30 s
        // steps, while a zero-length call stays 0.
        assertEquals(60, policy("6030").round(45));
        assertEquals(90, policy("6030").round(75));
        assertEquals(120, policy("6030").round(91));
        assertEquals(61, policy("601").round(61));
        assertEquals(20, policy("1010").round(11));
        assertEquals(480, policy("240240").round(241));
        // outgoing calls take their own setting, by default 60/1
        assertEquals(60, new RoundingPolicy(app, CallLog.Calls.OUTGOING_TYPE).round(5));
    }

    @Test
    public void formatsDataTimeAndNames() {
        assertEquals("0 B", StringUtilities.formatDataNumber(app, 0, true));
        assertEquals("512.00 B", StringUtilities.formatDataNumber(app, 512, true));
        assertEquals("1.50 KB", StringUtilities.formatDataNumber(app, 1536, true));
        // Without decimals, 1536 gives 1 KB, so the value is cut rather than rounded to 2.
        assertEquals("1 KB", StringUtilities.formatDataNumber(app, 1536, false));
        // TB is the largest unit, so 2048 TB is not scaled further.
        assertEquals("2048 TB", StringUtilities.formatDataNumber(app, 2048L << 40, false));

        assertEquals("0 s", StringUtilities.formatTimeNumber(app, 0));
        assertEquals("1 h", StringUtilities.formatTimeNumber(app, 3600));
        assertEquals("1 h 2 min 5 s", StringUtilities.formatTimeNumber(app, 3725));
        // A negative time gives an empty string.
        assertEquals("", StringUtilities.formatTimeNumber(app, -1));

        assertEquals("Calls missed", StringUtilities.getAliasForName(app, "calls_missed"));
        assertEquals("tun0", StringUtilities.getAliasForName(app, "tun0"));
    }
}
