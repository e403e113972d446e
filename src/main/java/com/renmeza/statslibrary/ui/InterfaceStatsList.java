/*
 * Main screen: shows the counters, keeps them fresh and schedules their periodic update. onCreate
 * points the intent at the provider's list URI and asks for an update at once. It then replaces
 * any repeating update alarm with one at the configured interval, and shows at most one of the
 * first-start, what's-new or unsupported-device dialogs. While the activity is resumed, a
 * ContentObserver redraws the list on every provider change; onPause removes it, so nothing
 * redraws in the background.
 */
package com.renmeza.statslibrary.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Configuration;
import com.renmeza.statslibrary.backend.Device;
import com.renmeza.statslibrary.backend.InterfaceStatsProvider;
import com.renmeza.statslibrary.backend.Updater;
import com.renmeza.statslibrary.ui.utils.InterfaceResponder;
import com.renmeza.statslibrary.util.Misc;

/**
 * The counters list, the app's main screen.
 */
public class InterfaceStatsList extends Activity {

    /**
     * Menu item ids.
     */
    private static final int MENU_ABOUT = 1;
    private static final int MENU_PREFERENCES = 2;

    /**
     * Refreshes the list whenever the provider's rows change while the screen shows.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            InterfaceResponder.updateUI(InterfaceStatsList.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the rows are read from the intent's data
        if (getIntent().getData() == null) {
            // Set only when missing, so an intent that names its own URI keeps it.
            getIntent().setData(InterfaceStatsProvider.CONTENT_URI);
        }
        setContentView(R.layout.main);
        InterfaceResponder.registerCallbacks(this);

        // update the counters now and then in the set interval
        sendBroadcast(new Intent(Updater.ACTION_UPDATE_COUNTERS));
        long interval = Configuration.getUpdateInterval(this);
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The cancel matches any alarm set with an equal PendingIntent on an earlier start, so an
        // interval of 0 or less leaves no periodic update running.
        PendingIntent update = PendingIntent.getBroadcast(this, 0, new Intent(Updater.ACTION_UPDATE_COUNTERS), 0);
        alarms.cancel(update);
        if (interval > 0) {
            // ELAPSED_REALTIME does not wake the device. The first run comes one interval from
            // now, since the broadcast above covers the present.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, update);
        }

        // first start, what's new or unsupported device
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String current = Misc.getApplicationVersion(this);
        // Only one dialog shows per start: the first-start message, else what's new when the
        // stored version differs, else the unsupported-device check.
        if (Configuration.getFirstTimeStarted(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.first_start)
                    .setNeutralButton(R.string.button_ok, null)
                    .show();
            Configuration.setFirstTimeStarted(this);
            // Storing the version on first start keeps the what's-new dialog from following on the
            // next start.
            prefs.edit().putString("version", current).commit();
        }
        else if (!current.equals(prefs.getString("version", ""))) {
            new InformationDialog(2, this, current, prefs).show();
        }
        else {
            checkDeviceSupport();
        }
    }

    /**
     * Shows the unsupported device message once, where the device isn't supported.
     */
    public void checkDeviceSupport() {
        // The flag set after showing keeps the message from coming back on later starts.
        if (!Device.isSupported() && !Configuration.getDeviceUnsupportedDialog(this)) {
            new InformationDialog(3, this, null, null).show();
            Configuration.setDeviceUnsupportedDialog(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        InterfaceResponder.updateUI(this);
        // Passing true also reports changes to item URIs below the list URI, so an edit of one row
        // redraws the list.
        getContentResolver().registerContentObserver(InterfaceStatsProvider.CONTENT_URI, true, observer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_item_about);
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_item_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ABOUT:
                new InformationDialog(1, this, null, null).show();
                return true;
            case MENU_PREFERENCES:
                startActivity(new Intent(ApplicationPreferences.ACTION_EDIT_PREFERENCES));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
