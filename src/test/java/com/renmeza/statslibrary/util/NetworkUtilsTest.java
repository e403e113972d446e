/*
 * Robolectric tests of switching mobile data by usage. checkWirelessNetworkState compares the cell
 * row's usage with the critical threshold preference. It turns data on or off through the
 * registered phone object and returns whether it changed anything. When the phone service refuses,
 * the toggles fall back to an APNDROID_CHANGE_STATUS_REQUEST intent if given an activity, and
 * otherwise to a toast.
 */
package com.renmeza.statslibrary.util;

import static com.renmeza.statslibrary.Support.get;
import static com.renmeza.statslibrary.Support.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.internal.telephony.ITelephony;
import com.renmeza.stats.stubs.PhoneStub;
import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Configuration;
import com.renmeza.statslibrary.backend.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private PhoneStub phone;
    private String cell;

    @Before
    public void setUp() {
        phone = PhoneStub.register();
        // The cell interface's name comes from Device, so the row written below is the one
        // NetworkUtils reads.
        cell = Device.getDevice().getCell(app);
    }

    private void critical(String threshold) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Configuration.PREFERENCE_USAGE_THRESHOLD_CRITICAL, threshold).commit();
    }

    @Test
    public void switchesMobileDataByTheCriticalThreshold() {
        // Usage is 600 + 300 = 900 of 1000, which is 90% of the limit.
        put(cell, "BytesReceived", 600, "BytesSent", 300, "BytesTransmissionLimit", 1000);

        critical("0");
        // Threshold 0 with data already on changes nothing, so the call returns false.
        assertFalse(NetworkUtils.checkWirelessNetworkState(app));

        critical("105");
        assertTrue(NetworkUtils.checkWirelessNetworkState(app));
        assertFalse(phone.isDataEnabled());
        // Disabling also sets the row's NotificationLevel to 3, and a second call finds nothing to
        // change.
        assertEquals(3, get(cell, "NotificationLevel"));
        assertFalse(NetworkUtils.checkWirelessNetworkState(app));

        critical("0");
        assertTrue(NetworkUtils.checkWirelessNetworkState(app));
        assertTrue(phone.isDataEnabled());
        // Turning data back on with 0 lowers NotificationLevel to 2 and clears the
        // wireless-disabled flag.
        assertEquals(2, get(cell, "NotificationLevel"));
        assertFalse(Configuration.getWirelessDisabled(app));

        critical("90");
        // At 90, the 90% usage reaches the threshold and data goes off. At 91 usage is below it
        // and data comes back on, so reaching the threshold is enough.
        assertTrue(NetworkUtils.checkWirelessNetworkState(app));
        assertFalse(phone.isDataEnabled());
        assertTrue(Configuration.getWirelessDisabled(app));

        critical("91");
        assertTrue(NetworkUtils.checkWirelessNetworkState(app));
        assertTrue(phone.isDataEnabled());
        assertFalse(Configuration.getWirelessDisabled(app));
    }

    @Test
    public void fallsBackToApndroidFromAnActivityWhenThePhoneFails() {
        // Every call on this phone binder throws SecurityException, so toggling through telephony
        // fails and the fallbacks are used.
        ShadowServiceManager.addBinderService("phone", ITelephony.class, (ITelephony) Proxy.newProxyInstance(
                ITelephony.class.getClassLoader(), new Class<?>[] {ITelephony.class}, (proxy, method, args) -> {
                    throw new SecurityException("not a system app");
                }));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkUtils.disableWirelessNetwork(activity);
        Intent apndroid = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkUtils.APNDROID_CHANGE_STATUS_REQUEST, apndroid.getAction());
        // From an activity, the fallback starts an intent asking for the state STATE_OFF.
        assertEquals(NetworkUtils.STATE_OFF, apndroid.getIntExtra(NetworkUtils.TARGET_APN_STATE, -1));

        // not from an activity: the user is told
        NetworkUtils.enableWirelessNetwork(app);
        assertEquals(app.getString(R.string.preferences_critical_state_toggle_failed), ShadowToast.getTextOfLatestToast());
    }
}
