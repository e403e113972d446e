package com.renmeza.statslibrary.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Configuration;
import com.renmeza.statslibrary.backend.Device;
import com.renmeza.statslibrary.backend.InterfaceStatsProvider;

import java.lang.reflect.Method;

/**
 * Utility class for network usage functions.
 */
public final class NetworkUtils {

	/**
	 * Should not be created.
	 */
	private NetworkUtils() {
	}

	/**
	 * Network state: ON
	 */
	public static final int STATE_ON = 1;

	/**
	 * Network state: OFF
	 */
	public static final int STATE_OFF = 0;

	/**
	 * Intent action name used for requesting a change of the network
	 * (APN) status to the APNDROID app.
	 */
	public static final String APNDROID_CHANGE_STATUS_REQUEST = "com.google.code.apndroid.intent.action.CHANGE_REQUEST";

	/**
	 * Intent extra name used for passing the new target status to the
	 * APNDROID app (so it can e.g. be on or off).
	 */
	public static final String TARGET_APN_STATE = "com.google.code.apndroid.intent.extra.TARGET_STATE";

	/**
	 * Database table projection
	 */
	private static final String[] PROJECTION = new String[] {
			"BytesReceived",
			"BytesSent",
			"BytesTransmissionLimit",
			"NotificationLevel"
	};

	/**
	 * Updates the notification level for the cell interface.
	 * @param context current application context
	 * @param resolver content resolver to use for database access
	 * @param newLevel the new notification level to save
	 */
	private static void updateNotificationLevel(Context context, ContentResolver resolver, int newLevel) {
		ContentValues values = new ContentValues();
		values.put("NotificationLevel", newLevel);
		// Only the row of the cell interface is updated, and every other interface keeps its
		// level.
		resolver.update(InterfaceStatsProvider.CONTENT_URI, values,
				"InterfaceName = ?",  new String[] {Device.getDevice().getCell(context)});
	}

	/**
	 * Checks the current state of the transmitted bytes through the mobile
	 * network and compares against the critical state defined by the user.
	 * If the critical state gets detected the wireless network will get
	 * enabled/disabled depending on the type of critical event. It will also
	 * update the network statistics with the current notification level being
	 * in effect at the moment.
	 *
	 * @param context current application context
	 * @return true if the current usage has been detected to be above/below
	 * a critical state, false if nothing has been updated because the state
	 * hasn't changed
	 */
	public static boolean checkWirelessNetworkState(Context context) {
		// The Configuration wireless-disabled flag records whether this class turned data off.
		// Each branch acts only when that flag disagrees with the wanted state, so repeated calls
		// return false and send no further requests.
		boolean result = false;
		int limitCritical = Configuration.getUsageThresholdCritical(context);
		ContentResolver resolver = context.getContentResolver();

		// A critical threshold of 0 only re-enables data if it was disabled, and 105 disables it
		// regardless of usage. Any other value compares usage as a percentage of the stored limit.
		if (limitCritical == 0 && Configuration.getWirelessDisabled(context)) {
			// enable wireless if it has been disabled before because a limit of zero had been set
			enableWirelessNetwork(context);
			// Level 2 is stored whenever data is turned back on and level 3 whenever it is turned
			// off.
			updateNotificationLevel(context, resolver, 2);
			Configuration.setWirelessDisabled(context, false);
			result = true;
		} else if (limitCritical == 105 && !Configuration.getWirelessDisabled(context)) {
			// disable wireless network
			disableWirelessNetwork(context);
			updateNotificationLevel(context, resolver, 3);
			Configuration.setWirelessDisabled(context, true);
			result = true;
		} else if (limitCritical != 0 && limitCritical != 105) {
			// check the normal critical limits
			Cursor c = resolver.query(InterfaceStatsProvider.CONTENT_URI, PROJECTION,
					"InterfaceName = ?", new String[] {Device.getDevice().getCell(context)}, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// Indices follow PROJECTION: 0 received, 1 sent, 2 limit. A limit of 0 or less
					// skips the check, which also avoids dividing by zero.
					long limit = c.getLong(2);
					if (limit > 0) {
						// Usage is the percentage of the limit, truncated. E.g. 600 + 300 bytes
						// against a limit of 1000 gives 90, so a threshold of 90 disables data and
						// 91 does not.
						long usage = (long) ((double)
								(c.getLong(0) + c.getLong(1)) / limit * 100d);
						if (usage >= limitCritical && !Configuration.getWirelessDisabled(context)) {
							// disable wireless
							disableWirelessNetwork(context);
							updateNotificationLevel(context, resolver, 3);
							Configuration.setWirelessDisabled(context, true);
							result = true;
						} else if (usage < limitCritical && Configuration.getWirelessDisabled(context)) {
							// enable wireless
							enableWirelessNetwork(context);
							updateNotificationLevel(context, resolver, 2);
							Configuration.setWirelessDisabled(context, false);
							result = true;
						}
					}
				} else if (Configuration.getWirelessDisabled(context)) {
					// enable wireless if it has been disabled before because of a critical limit
					enableWirelessNetwork(context);
					updateNotificationLevel(context, resolver, 2);
					Configuration.setWirelessDisabled(context, false);
					result = true;
				}
				c.close();
			}
		}
		return result;
	}

	/**
	 * Enables (powers on) the wireless (mobile) network.
	 * @param context current application context
	 */
	@SuppressWarnings("rawtypes")
	public static void enableWirelessNetwork(Context context) {
		boolean success = false;
		try {
			// The telephony service is reached through android.os.ServiceManager by reflection.
			// Any exception on this path falls through to the APNDROID fallback.
			Class serviceManagerClass = Class
					.forName("android.os.ServiceManager");
			if (serviceManagerClass != null) {
				Method getService = serviceManagerClass.getMethod(
						"getService", String.class);
				if (getService != null) {
					ITelephony phone = ITelephony.Stub
							.asInterface((IBinder) getService.invoke(null, "phone"));
					if (phone != null) {
						// A false return without an exception does not trigger the fallback, only
						// the failure toast.
						success = phone.enableDataConnectivity(context.getPackageName());
					}
				}
			}
		} catch (Exception e) {
			// fall back to the APNDROID app
			try {
				// The fallback runs only when enabled in Configuration, and it needs context to be
				// an Activity. Any other Context throws ClassCastException and ends in the failure
				// toast.
				if (Configuration.getAPNDroid(context)) {
					// enable the network via the APNDROID app
					Intent intent = new Intent(
							NetworkUtils.APNDROID_CHANGE_STATUS_REQUEST);
					intent.putExtra(
							NetworkUtils.TARGET_APN_STATE,
							NetworkUtils.STATE_ON);
					((Activity) context).startActivityForResult(intent, 0);
					// success is set once the intent is sent, and the APNDROID result is not
					// checked here.
					success = true;
				}
			} catch (ClassCastException e1) {
				// failed
			}
		} finally {
			if (!success) {
				Toast.makeText(
						context,
						R.string.preferences_critical_state_toggle_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Disables (powers off) the wireless (mobile) network.
	 * @param context current application context
	 */
	@SuppressWarnings("rawtypes")
	public static void disableWirelessNetwork(Context context) {
		boolean success = false;
		try {
			Class serviceManagerClass = Class
					.forName("android.os.ServiceManager");
			if (serviceManagerClass != null) {
				Method getService = serviceManagerClass.getMethod(
						"getService", String.class);
				if (getService != null) {
					ITelephony phone = ITelephony.Stub
							.asInterface((IBinder) getService.invoke(null, "phone"));
					if (phone != null) {
						success = phone.disableDataConnectivity(context.getPackageName());
					}
				}
			}
		} catch (Exception e) {
			// fall back to the APNDROID app
			try {
				// Same fallback rules as enableWirelessNetwork, with STATE_OFF as the target.
				if (Configuration.getAPNDroid(context)) {
					// disable the network via the APNDROID app
					Intent intent = new Intent(
							NetworkUtils.APNDROID_CHANGE_STATUS_REQUEST);
					intent.putExtra(
							NetworkUtils.TARGET_APN_STATE,
							NetworkUtils.STATE_OFF);
					((Activity) context).startActivityForResult(intent, 0);
					success = true;
				}
			} catch (ClassCastException cce) {
				// failed
			}
		} finally {
			if (!success) {
				Toast.makeText(
						context,
						R.string.preferences_critical_state_toggle_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
