/*
 * Runs the counter update service over stubbed phone data and checks what it stores. That covers
 * call seconds with their rounding, call counts, SMS parts, interface bytes from the system
 * counters, usage notifications with the mobile data switch, and recounts after a reset. Each item
 * counts once: repeating an update adds nothing, and clearing the call log or messages afterwards
 * removes nothing already counted.
 */
package com.renmeza.statslibrary.backend;

import static com.renmeza.statslibrary.Support.addCall;
import static com.renmeza.statslibrary.Support.addMessage;
import static com.renmeza.statslibrary.Support.get;
import static com.renmeza.statslibrary.Support.loopbackTraffic;
import static com.renmeza.statslibrary.Support.put;
import static com.renmeza.statslibrary.Support.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.renmeza.stats.stubs.PhoneStub;
import com.renmeza.stats.stubs.Stubs;
import com.renmeza.statslibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private PhoneStub phone;

    @Before
    public void setUp() {
        // Installs fresh stubs for each test and keeps the phone stub, whose data switch the
        // notification test reads.
        phone = Stubs.install();
    }

    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    @Test
    public void countsCallsWithTheirRoundingAndQuantityOnce() {
        setting(Configuration.PREFERENCE_CALLS_OUT_ROUNDING, "6030");
        addCall(CallLog.Calls.INCOMING_TYPE, 45);
        // A zero-second call adds nothing and is left out of Quantity, so calls_in ends with 45
        // seconds and one call.
        addCall(CallLog.Calls.INCOMING_TYPE, 0);
        addCall(CallLog.Calls.OUTGOING_TYPE, 75);
        addCall(CallLog.Calls.OUTGOING_TYPE, 91);
        update(new Intent());

        assertEquals(45, get("calls_in", "BytesSent"));
        assertEquals(1, get("calls_in", "Quantity"));
        // With the outgoing rounding set, 75 seconds count as 90 and 91 as 120.
        assertEquals(90 + 120, get("calls_out", "BytesSent"));
        assertEquals(2, get("calls_out", "Quantity"));

        update(new Intent());
        assertEquals(45, get("calls_in", "BytesSent"));
        assertEquals(2, get("calls_out", "Quantity"));

        addCall(CallLog.Calls.INCOMING_TYPE, 5);
        update(new Intent());
        // Reinstalling the stubs empties the call log; the 5 seconds already counted stay, giving
        // 50 and two calls.
        Stubs.install(); // the call log cleared
        update(new Intent());
        assertEquals(50, get("calls_in", "BytesSent"));
        assertEquals(2, get("calls_in", "Quantity"));
    }

    @Test
    public void countsTheMessagesParts() {
        addMessage("inbox", "x".repeat(160));
        addMessage("inbox", "x".repeat(161));
        addMessage("sent", "x".repeat(307));
        update(new Intent());

        // A 160-character body is one part and 161 characters are two, so inbox counts 1 + 2 = 3;
        // the 307 characters sent are three parts.
        assertEquals(3, get("sms_in", "BytesSent"));
        assertEquals(3, get("sms_out", "BytesSent"));
        update(new Intent());
        assertEquals(3, get("sms_in", "BytesSent"));

        addMessage("inbox", "x");
        update(new Intent());
        Stubs.install(); // the messages deleted
        update(new Intent());
        assertEquals(4, get("sms_in", "BytesSent"));
    }

    @Test
    public void countsTheInterfaceBytesAgainstTheSystemCounters() throws Exception {
        update(new Intent());
        long before = get("lo", "BytesReceived");
        assertTrue(before > 0);
        assertEquals(0, get("lo", "ShowInList"));

        loopbackTraffic(100000);
        update(new Intent());
        long after = get("lo", "BytesReceived");
        assertTrue(after - before >= 100000);

        // a system counter lower than the stored one was restarted: all of it counts
        put("lo", "BytesReceivedSystem", Long.MAX_VALUE / 2);
        loopbackTraffic(1000);
        update(new Intent());
        assertEquals(after + get("lo", "BytesReceivedSystem"), get("lo", "BytesReceived"));
    }

    @Test
    public void notifiesTheWorstLevelAndTurnsMobileDataOffWhenCritical() throws Exception {
        setting(Configuration.PREFERENCE_USAGE_THRESHOLD_CRITICAL, "95");
        String cell = Device.getDevice().getCell(app);
        // 80 of 100 and 91 of 100 both stay under the critical threshold of 95.
        put("medium", "BytesReceived", 80, "BytesTransmissionLimit", 100);
        put(cell, "BytesReceived", 91, "BytesTransmissionLimit", 100);
        update(new Intent());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification stands for all rows, titled by the highest level reached, here the cell
        // row's level 2.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(Configuration.NOTIFICATION_ID_USAGE);
        assertEquals(app.getString(R.string.notification_usage_level_high_title), shadowOf(notification).getContentTitle());
        assertEquals(1, get("medium", "NotificationLevel"));
        assertEquals(2, get(cell, "NotificationLevel"));
        // Mobile data stays on below the critical level.
        assertTrue(phone.isDataEnabled());

        // 96 of 100 passes 95: the cell row reaches level 3, mobile data is turned off and
        // Configuration records it.
        put(cell, "BytesReceived", 96);
        loopbackTraffic(1000);
        update(new Intent());
        notification = shadowOf(manager).getNotification(Configuration.NOTIFICATION_ID_USAGE);
        assertEquals(app.getString(R.string.notification_usage_level_critical_title), shadowOf(notification).getContentTitle());
        assertEquals(3, get(cell, "NotificationLevel"));
        assertFalse(phone.isDataEnabled());
        assertTrue(Configuration.getWirelessDisabled(app));
    }

    @Test
    public void resetRequestsRecountTheCallsFromTheLastReset() {
        setting(Configuration.PREFERENCE_CALLS_OUT_ROUNDING, "11");
        long firstIn = addCall(CallLog.Calls.INCOMING_TYPE, 30);
        long firstOut = addCall(CallLog.Calls.OUTGOING_TYPE, 40);
        addCall(CallLog.Calls.INCOMING_TYPE, 50);
        addCall(CallLog.Calls.OUTGOING_TYPE, 70);
        update(new Intent());
        // Before any reset, both calls of each direction count: 30 + 50 in, 40 + 70 out.
        assertEquals(80, get("calls_in", "BytesSent"));
        assertEquals(110, get("calls_out", "BytesSent"));

        Configuration.setCallsInLastReset(app, firstIn);
        // Recounting calls_in from the first incoming call's date keeps only the later 50-second
        // call, and calls_out is untouched.
        update(new Intent().putExtra("reset_calls", true).putExtra("type", "calls_in"));
        assertEquals(50, get("calls_in", "BytesSent"));
        assertEquals(110, get("calls_out", "BytesSent"));

        Configuration.setCallsOutLastReset(app, firstOut);
        setting(Configuration.PREFERENCE_CALLS_OUT_ROUNDING, "6060");
        update(new Intent().putExtra("reset_calls", true).putExtra("type", "both"));
        assertEquals(50, get("calls_in", "BytesSent"));
        // Recounted under the new rounding from the first outgoing call, only the 70-second call
        // counts, as 120.
        assertEquals(120, get("calls_out", "BytesSent"));

        update(new Intent().putExtra("reset_quantities", true));
        // reset_quantities sets Quantity to the one call each direction has after its reset point
        // and leaves the seconds as they are.
        assertEquals(1, get("calls_in", "Quantity"));
        assertEquals(1, get("calls_out", "Quantity"));
        assertEquals(120, get("calls_out", "BytesSent"));
    }
}
