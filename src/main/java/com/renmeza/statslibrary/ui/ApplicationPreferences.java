/*
 * Shows the preference screen loaded from R.xml.preferences and reacts to changes in the shared
 * preferences while it is visible. The activity registers itself as change listener in onResume
 * and removes itself in onPause, so reactions happen only while the screen is in the foreground.
 * An update interval of zero or less shows a warning, a changed critical threshold refreshes that
 * preference's summary, and a changed call rounding setting asks whether to recalculate. The
 * rounding key is kept in a field that the Yes button handler later reads to choose which call
 * counter to reset.
 */
package com.renmeza.statslibrary.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Configuration;
import com.renmeza.statslibrary.util.NetworkUtils;

/**
 * Edit Stats preferences
 */
@SuppressWarnings("deprecation")
public class ApplicationPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnClickListener {

    /**
     * Action for intent to edit preferences.
     */
    public static final String ACTION_EDIT_PREFERENCES = "com.renmeza.stats.ACTION_EDIT_PREFERENCES";
    
    /**
     * Key of the last call rounding preference that opened the recalculation dialog; it is set
     * before the dialog is shown and read in onClick, which is attached only to that dialog's Yes
     * button.
     */
    private String key;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // set summary of preference_critical
        ListPreference listPref = (ListPreference)getPreferenceManager().findPreference("usage_threshold_critical");
		// The summary joins the generic text with a note chosen by
		// Configuration.getWirelessDisabled, so it reflects the wireless setting at the moment the
		// screen opens.
		listPref.setSummary(getResources().getString(R.string.preferences_critical_summary) + " " + (Configuration.getWirelessDisabled(this)?getResources().getString(R.string.preferences_critical_network_disabled):getResources().getString(R.string.preferences_critical_network_enabled)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register shared preferences change listener
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister shared preferences change listener
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("update_interval")) {
            // A value of zero or less only produces an informational dialog; the OK button has no
            // listener, so the stored interval stays as the user chose it.
            if (Configuration.getUpdateInterval(this) <= 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.automatic_update_warning_title);
                dialog.setMessage(R.string.automatic_update_warning_message);
                dialog.setNeutralButton(R.string.button_ok, null);
                dialog.show();
            }
        }
        else if (key.equals("usage_threshold_critical")) {
			// The summary is refreshed only when NetworkUtils.checkWirelessNetworkState returns
			// true; otherwise it keeps the text it already had.
			if (NetworkUtils.checkWirelessNetworkState(this)) {
		        // set summary of preference_critical
		        ListPreference listPref = (ListPreference)getPreferenceManager().findPreference("usage_threshold_critical");
				listPref.setSummary(getResources().getString(R.string.preferences_critical_summary) + " " + (Configuration.getWirelessDisabled(this)?getResources().getString(R.string.preferences_critical_network_disabled):getResources().getString(R.string.preferences_critical_network_enabled)));
			}
        }
		else if (key.equals("preference_calls_in_rounding") || key.equals("preference_calls_out_rounding")) {
			// The key is stored so that onClick, which runs later after the user answers, can map
			// it to a counter type.
			this.key = key;
            // We need to reset calls because rounding is changed
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so the user must press Yes or No; No has no listener
            // and leaves the stored call counters unchanged.
            dialog.setCancelable(false);
            dialog.setMessage(R.string.preferences_calls_rounding_recalc_message);
            dialog.setPositiveButton(R.string.button_yes, this);
            dialog.setNegativeButton(R.string.button_no, null);
            dialog.show();
        }
    }

	/**
	 * The mapping is exact for the incoming key and falls back otherwise:
	 * preference_calls_in_rounding gives calls_in, and any other stored key, such as
	 * preference_calls_out_rounding, gives calls_out.
	 */
	public void onClick(DialogInterface dialog, int which) {
        String type;
        if (key.equals("preference_calls_in_rounding")) {
			type = "calls_in";
		}
		else {
			type = "calls_out";
		}
        // tell the background service to correct the current value
        sendBroadcast(new Intent("com.renmeza.stats.ACTION_UPDATE_COUNTERS").putExtra("reset_calls", true).putExtra("type", type));
	}

}
