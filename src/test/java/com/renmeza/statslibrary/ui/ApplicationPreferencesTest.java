/*
 * Robolectric tests of the preferences screen. Each test writes a preference straight into the
 * default SharedPreferences while the screen is open, then checks the screen's answer: a
 * confirming dialog, a started updater service, a summary text or the phone's data state. The main
 * looper is idled wherever that answer is posted instead of run at once.
 */
package com.renmeza.statslibrary.ui;

import static com.renmeza.statslibrary.Support.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.renmeza.stats.stubs.PhoneStub;
import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Updater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPreferencesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private PreferenceActivity preferences;

    @Before
    public void setUp() throws Exception {
        // Support.start returns a controller whose get() gives the started activity. The intent
        // must resolve to a PreferenceActivity or the cast fails, and each test needs the screen
        // open so its preference listeners are live.
        preferences = (PreferenceActivity) start(new Intent(ApplicationPreferences.ACTION_EDIT_PREFERENCES)).get();
    }

    @Test
    public void aNewCallRoundingAnsweredYesAsksToRecountThoseCalls() {
        // Writing the key is enough to raise the recalculation dialog; no preference widget is
        // touched.
        prefs.edit().putString("preference_calls_out_rounding", "6060").commit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.preferences_calls_rounding_recalc_message),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Updater.UpdaterService.class.getName(), service.getComponent().getClassName());
        // The calls_out part of the key comes back as the service's type extra, with reset_calls
        // set to true.
        assertTrue(service.getBooleanExtra("reset_calls", false));
        assertEquals("calls_out", service.getStringExtra("type"));
    }

    @Test
    public void warnsOfAnUpdateIntervalOfZero() {
        prefs.edit().putString("update_interval", "0").commit();
        assertEquals(app.getString(R.string.automatic_update_warning_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theCriticalThresholdTellsTheNetworkState() {
        Preference critical = preferences.findPreference("usage_threshold_critical");
        assertTrue(critical.getSummary().toString().endsWith(app.getString(R.string.preferences_critical_network_enabled)));

        // It is registered before the threshold is written, so the data state read below comes
        // from this phone object.
        PhoneStub phone = PhoneStub.register();
        prefs.edit().putString("usage_threshold_critical", "105").commit();
        assertTrue(critical.getSummary().toString().endsWith(app.getString(R.string.preferences_critical_network_disabled)));
        assertTrue(!phone.isDataEnabled());
    }

    @Test
    public void furtherOptionsOpenImportExportAndHelpImprove() {
        // These indexes hold only while the further-options group stays the screen's last entry
        // and import/export and help-improve stay its first two children.
        PreferenceGroup further = (PreferenceGroup) preferences.getPreferenceScreen()
                .getPreference(preferences.getPreferenceScreen().getPreferenceCount() - 1);
        assertEquals(ImportExportActivity.class.getName(), app.getPackageManager()
                .resolveActivity(further.getPreference(0).getIntent(), 0).activityInfo.name);
        assertEquals(HelpImproveActivity.class.getName(), app.getPackageManager()
                .resolveActivity(further.getPreference(1).getIntent(), 0).activityInfo.name);
    }
}
