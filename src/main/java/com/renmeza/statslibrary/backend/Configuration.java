package com.renmeza.statslibrary.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keys and defaults for values kept in the app's default SharedPreferences, with static accessors
 * that read or write them on every call. Numeric settings are stored as strings and parsed on each
 * read. A stored value that is not a plain number makes the getter throw NumberFormatException.
 * The default string applies only when the key is absent.
 */
public final class Configuration {


    public static final String PREFERENCE_USAGE_THRESHOLD_MEDIUM = "usage_threshold_medium";

    public static final String PREFERENCE_USAGE_THRESHOLD_HIGH = "usage_threshold_high";

    public static final String PREFERENCE_USAGE_THRESHOLD_CRITICAL = "usage_threshold_critical";

    public static final String PREFERENCE_USAGE_THRESHOLD_CRITICAL_APNDROID = "usage_threshold_critical_apndroid";

    public static final String PREFERENCE_UPDATE_INTERVAL = "update_interval";

    public static final String FIRST_TIME_STARTED = "first_time_started";

    public static final String PREFERENCE_IS_WIRELESS_DISABLED = "is_wireless_disabled";

    public static final String PREFERENCE_CALLS_IN_ROUNDING = "preference_calls_in_rounding";

    public static final String PREFERENCE_CALLS_OUT_ROUNDING = "preference_calls_out_rounding";

    public static final String DEVICE_UNSUPPORTED_DIALOG = "device_unsupported_dialog";

    public static final String CALLS_IN_LAST_RESET = "calls_in_last_reset";

    public static final String CALLS_OUT_LAST_RESET = "calls_out_last_reset";

    /**
     * Threshold defaults are strings because the getters read them with getString and then parse
     * them with Integer.parseInt.
     */
    public static final String DEFAULT_USAGE_THRESHOLD_MEDIUM = "75";
    public static final String DEFAULT_USAGE_THRESHOLD_HIGH = "90";
    public static final String DEFAULT_USAGE_THRESHOLD_CRITICAL = "0";
    public static final boolean DEFAULT_USAGE_THRESHOLD_CRITICAL_APNDROID = true;

    /**
     * 1000 * 60 * 30 = 1,800,000 milliseconds, i.e. 30 minutes. The product is computed in int,
     * where it still fits. It is then kept as a string to match the string-typed preference that
     * getUpdateInterval parses.
     */
    public static final String DEFAULT_UPDATE_INTERVAL = Long.toString(   1000 * 60 * 30);

    /**
     * Kept as strings for the same reason, since the rounding getters parse what getString
     * returns.
     */
    public static final String DEFAULT_CALLS_IN_ROUNDING = Integer.toString(11);

    public static final String DEFAULT_CALLS_OUT_ROUNDING = Integer.toString(601);

    /**
     * Seven-field cron expression with seconds first and a trailing year field, in Quartz style,
     * where '?' means no specific day-of-week. It fires at 00:00:00 every day.
     */
    public static final String CRON_EVERY_DAY = "0 0 0 * * ? *";

    /**
     * Same format. Day-of-month 1 makes it fire at 00:00:00 on the first day of each month.
     */
    public static final String CRON_EVERY_MONTH = "0 0 0 1 * ? *";

    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes. The L suffix keeps it a long literal.
     */
    public static final long DEFAULT_TRANSMISSION_LIMIT = 262144000L;     // 250 MiB

    public static final String INTERFACE_WIFI = "interface_wifi";

    public static final String INTERFACE_MOBILE = "interface_mobile";

    /**
     * A fixed id, so a notification posted with it can later be replaced or cancelled through the
     * same id.
     */
    public static final int NOTIFICATION_ID_USAGE = 1;


    /**
     * Returns the usage threshold medium value set in the preferences.
     * @param context
     * @return the threshold value
     */
    public static int getUsageThresholdMedium(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(preferences.getString(PREFERENCE_USAGE_THRESHOLD_MEDIUM, DEFAULT_USAGE_THRESHOLD_MEDIUM));
    }

    /**
     * Returns the usage threshold high value set in the preferences.
     * @param context
     * @return the threshold value
     */
    public static int getUsageThresholdHigh(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(preferences.getString(PREFERENCE_USAGE_THRESHOLD_HIGH, DEFAULT_USAGE_THRESHOLD_HIGH));
    }

    /**
     * Returns the usage threshold critical value set in the preferences.
     * @param context
     * @return the threshold value
     */
    public static int getUsageThresholdCritical(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(preferences.getString(PREFERENCE_USAGE_THRESHOLD_CRITICAL, DEFAULT_USAGE_THRESHOLD_CRITICAL));
    }

    /**
     * Returns boolean whether or not APNdroid support is enabled.
     * @param context
     * @return true if support is to be enabled, false otherwise
     */
    public static boolean getAPNDroid(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read as a boolean, unlike the thresholds, so the stored value must have been written
        // with putBoolean. The default true leaves support enabled until it is set otherwise.
        return preferences.getBoolean(PREFERENCE_USAGE_THRESHOLD_CRITICAL_APNDROID, DEFAULT_USAGE_THRESHOLD_CRITICAL_APNDROID);
    }

    /**
     * Returns the update interval set in the preferences.
     * @param context
     * @return the number of milliseconds
     */
    public static long getUpdateInterval(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed as a long number of milliseconds. The default yields 1,800,000.
        return Long.parseLong(preferences.getString(PREFERENCE_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL));
    }

    /**
     * Returns the state of wireless interfaces that was set last.
     * @param context
     * @return true if the interfaces were set to be disabled, false otherwise
     */
    public static boolean getWirelessDisabled(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(PREFERENCE_IS_WIRELESS_DISABLED, false);
    }

    /**
     * Sets the state of wireless interfaces indicating whether or not it was set to disabled or not.
     * @param context
     * @param disabled boolean indicating whether or not the interfaces were set to be disabled
     */
    public static void setWirelessDisabled(final Context context, final boolean disabled) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(PREFERENCE_IS_WIRELESS_DISABLED, disabled);
        // commit() writes synchronously before returning. Its boolean success result is ignored
        // here and in the other setters.
        edit.commit();
    }

    /**
     * Returns whether or not this is the first time the app is started.
     * @param context
     * @return true if it is the first start, false otherwise
     */
    public static boolean getFirstTimeStarted(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so any install that never called setFirstTimeStarted counts as a first
        // start.
        return preferences.getBoolean(FIRST_TIME_STARTED, true);
    }

    /**
     * Sets the indicator, that the app has been started at least once before. This causes the
     * first start dialog to not be displayed again.
     * @param context
     */
    public static void setFirstTimeStarted(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(FIRST_TIME_STARTED, false).commit();
    }

    /**
     * Returns the number specifying, that the ingoing calls of a sim card remainder will be rounded down
     * to.
     * @param context
     * @return number specifying, what ingoing calls of a sim card will remainder will be rounded down to
     */
    public static int getCallsInRounding(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(preferences.getString(PREFERENCE_CALLS_IN_ROUNDING, DEFAULT_CALLS_IN_ROUNDING));
    }

    /**
     * Returns the number specifying, that the outgoing calls of a sim card remainder will be rounded down
     * to.
     * @param context
     * @return number specifying, what outgoing calls of a sim card will remainder will be rounded down to
     */
    public static int getCallsOutRounding(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(preferences.getString(PREFERENCE_CALLS_OUT_ROUNDING, DEFAULT_CALLS_OUT_ROUNDING));
    }

    /**
     * Gets the value, that is retrieved after calls_in was last reset.
     * This must not be used as last reset value, it is just a helper method to calculate
     * calls_in/calls_out in some criterias.
     * @param context
     * @return calls_in value at last call to setCallsInLastReset
     */
    public static long getCallsInLastReset(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 until setCallsInLastReset has stored a value.
        return preferences.getLong(CALLS_IN_LAST_RESET, 0);
    }

    /**
     * Sets the last value, that is retrieved from the sim card statistic database.
     * This is used to determine how many calls_in have been used since the criteria was
     * last set.
     * @param context
     * @param count the number calls_in was last reset at
     */
    public static void setCallsInLastReset(final Context context, final long count) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong(CALLS_IN_LAST_RESET, count).commit();
    }


    /**
     * Gets the value, that is retrieved after calls_out was last reset.
     * This must not be used as last reset value, it is just a helper method to calculate
     * calls_in/calls_out in some criterias.
     * @param context
     * @return calls_out value at last call to setCallsOutLastReset
     */
    public static long getCallsOutLastReset(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 until setCallsOutLastReset has stored a value.
        return preferences.getLong(CALLS_OUT_LAST_RESET, 0);
    }

    /**
     * Sets the last value, that is retrieved from the sim card statistic database.
     * This is used to determine how many calls_out have been used since the criteria was
     * last set.
     * @param context
     * @param count the number calls_out was last reset at
     */
    public static void setCallsOutLastReset(final Context context, final long count) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong(CALLS_OUT_LAST_RESET, count).commit();
    }


    /**
     * Gets the flag to determine if the unsupported device warning dialog was displayed or not.
     * @param context
     * @return  true if the dialog was displayed, false if not
     */
    public static boolean getDeviceUnsupportedDialog(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // false until setDeviceUnsupportedDialog stores true. No method in this class sets it back
        // to false.
        return preferences.getBoolean(DEVICE_UNSUPPORTED_DIALOG, false);
    }

    /**
     * Indicates, that the unsupported device warning dialog was displayed and must not be displayed again.
     * @param context
     */
    public static void setDeviceUnsupportedDialog(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(DEVICE_UNSUPPORTED_DIALOG, true).commit();
    }

    /**
     * Gets the interface name of the mobile interface.
     * @param context
     * @return interface name or an empty string if none was set
     */
    public static String getMobileInterface(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string, not null, marks an unset interface, so callers must test for "" rather
        // than null.
        return preferences.getString(INTERFACE_MOBILE, "");
    }

    /**
     * Sets the interface name of the mobile interface.
     * @param context
     * @param mobileInterface the interface name
     */
    public static void setMobileInterface(final Context context, final String mobileInterface) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(INTERFACE_MOBILE, mobileInterface).commit();
    }

    /**
     * Gets the interface name of the wifi interface.
     * @param context
     * @return interface name or an empty string if none was set
     */
    public static String getWifiInterface(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(INTERFACE_WIFI, "");
    }

    /**
     * Sets the interface name of the wifi interface.
     * @param context
     * @param wifiInterface the interface name
     */
    public static void setWifiInterface(final Context context, final String wifiInterface) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(INTERFACE_WIFI, wifiInterface).commit();
    }

}
