/*
 * Robolectric tests of the main list, started through Support.launcher. They cover how each
 * counter row is formatted and coloured, the edit intent a tapped row sends, and the live refresh
 * when a counter changes. They also cover the update alarm, the first-start and what's-new dialogs
 * keyed on the stored version, and the options menu. Counters are seeded before the list starts,
 * except where a change to an open list is tested.
 */
package com.renmeza.statslibrary.ui;

import static com.renmeza.statslibrary.Support.get;
import static com.renmeza.statslibrary.Support.launcher;
import static com.renmeza.statslibrary.Support.put;
import static com.renmeza.statslibrary.Support.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Device;
import com.renmeza.statslibrary.backend.InterfaceStatsProvider;
import com.renmeza.statslibrary.backend.Updater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InterfaceStatsListTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void restoreLocale() {
        // The default locale is JVM-wide, so the German one set for the what's-new check would
        // otherwise leak into later tests; US is taken as the baseline.
        Locale.setDefault(Locale.US);
    }

    private static String text(Activity list, int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRowsFormattedPerTypeAndColouredAgainstTheThresholds() throws Exception {
        // 3725 s is 3600 + 120 + 5, shown as 1 h 2 min 5 s.
        put("calls_in", "BytesSent", 3725);
        // 95 of a limit of 100 gets (95%) appended and is coloured red below. 80 of 100 is yellow,
        // and 7 with no limit is white with no percentage.
        put("calls_out", "BytesSent", 95, "BytesTransmissionLimit", 100);
        put("sms_in", "BytesSent", 80, "BytesTransmissionLimit", 100);
        put("sms_out", "BytesSent", 7);
        // The Wi-Fi row adds received and sent bytes: 1024 + 512 = 1536, shown as 1.50 KB.
        put(Device.getDevice().getWiFi(app), "BytesReceived", 1024, "BytesSent", 512);
        Activity list = start(launcher()).get();

        assertEquals("1 h 2 min 5 s", text(list, R.id.calls_in_value));
        assertEquals("1 min 35 s (95%)", text(list, R.id.calls_out_value));
        assertEquals("80 (80%)", text(list, R.id.sms_in_value));
        assertEquals("7", text(list, R.id.sms_out_value));
        assertEquals("1.50 KB", text(list, R.id.data_wifi_value));
        assertTrue(text(list, R.id.calls_in_since).startsWith("since "));
        int red = app.getResources().getColor(R.color.solid_red);
        assertEquals(red, ((TextView) list.findViewById(R.id.calls_out_value)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.solid_yellow),
                ((TextView) list.findViewById(R.id.sms_in_value)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.solid_white),
                ((TextView) list.findViewById(R.id.sms_out_value)).getCurrentTextColor());
    }

    @Test
    public void aTappedRowAsksToEditItsOwnRow() throws Exception {
        Activity list = start(launcher()).get();
        list.findViewById(R.id.layout_calls_out).performClick();

        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The id parsed from the data URI rebuilds the same URI on CONTENT_URI, so the editor is
        // handed a plain provider row address.
        long id = ContentUris.parseId(edit.getData());
        assertEquals(ContentUris.withAppendedId(InterfaceStatsProvider.CONTENT_URI, id), edit.getData());
        assertEquals("calls_out", edit.getStringExtra("type"));
        // Writing to calls_out and reading 42 back through the intent's URI shows that the id
        // belongs to the calls_out row.
        put("calls_out", "BytesSent", 42);
        assertEquals(42, get("calls_out", "BytesSent"));
        try (android.database.Cursor row = app.getContentResolver().query(edit.getData(), new String[] {"BytesSent"}, null, null, null)) {
            row.moveToFirst();
            assertEquals(42, row.getLong(0));
        }
    }

    @Test
    public void aChangeOfTheCountersRefreshesTheOpenScreen() throws Exception {
        Activity list = start(launcher()).get();
        assertEquals("0", text(list, R.id.sms_out_value));

        put("sms_out", "BytesSent", 12);
        // Idling lets the list's refresh after the provider change run; the activity is not
        // restarted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", text(list, R.id.sms_out_value));
    }

    @Test
    public void asksForAnUpdateAtStartAndRepeatsItAtTheInterval() throws Exception {
        Activity list = start(launcher()).get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The list sends one update broadcast at start, found as the first recorded broadcast.
        assertEquals(Updater.ACTION_UPDATE_COUNTERS, shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().get(0).getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // With no update_interval stored, the alarm repeats every 1800000 ms, which is thirty
        // minutes.
        assertEquals(1800000, alarm.getIntervalMs());
        assertEquals(Updater.ACTION_UPDATE_COUNTERS, shadowOf(alarm.operation).getSavedIntent().getAction());
        list.finish();

        prefs.edit().putString("update_interval", "0").commit();
        start(launcher());
        // getNextScheduledAlarm already took the first alarm off the queue. An empty queue
        // therefore shows that the second start, with interval 0, scheduled none.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void showsTheFirstStartThenWhatIsNewAfterAVersionChangeAndNothingForTheSameVersion() throws Exception {
        start(launcher());
        assertEquals(app.getString(R.string.first_start),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Showing the first-start dialog already stores the current version, 1.6.3.
        assertEquals("1.6.3", prefs.getString("version", ""));

        // Dialogs are cleared so the null check sees only what the second start shows.
        ShadowDialog.reset();
        start(launcher());
        assertNull(ShadowDialog.getLatestDialog());

        // An older stored version together with the German locale makes the what's-new dialog load
        // its German page.
        prefs.edit().putString("version", "1.5").commit();
        Locale.setDefault(Locale.GERMANY);
        start(launcher());
        InformationDialog whatsNew = (InformationDialog) ShadowDialog.getLatestDialog();
        WebView web = whatsNew.findViewById(R.id.information_dialog_webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Neu in dieser Version"));
        whatsNew.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button stores the current version, which by the second start's result means
        // no dialog on the next start.
        assertEquals("1.6.3", prefs.getString("version", ""));
    }

    @Test
    public void aboutShowsTheVersionAndPreferencesOpensTheirScreen() throws Exception {
        ActivityController<Activity> controller = start(launcher());
        Activity list = controller.get();
        // Menu item 1 is About and item 2 the preferences; these indexes depend on the menu's
        // order.
        shadowOf(list).clickMenuItem(1);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof InformationDialog);
        String disclaimer = ((TextView) about.findViewById(R.id.information_dialog_disclaimer)).getText().toString();
        assertTrue(disclaimer, disclaimer.contains("1.6.3"));

        shadowOf(list).clickMenuItem(2);
        Intent preferences = shadowOf(list).getNextStartedActivity();
        assertNotNull(preferences);
        assertEquals(ApplicationPreferences.class.getName(), app.getPackageManager()
                .resolveActivity(preferences, 0).activityInfo.name);
    }
}
