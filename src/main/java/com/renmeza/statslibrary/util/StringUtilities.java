package com.renmeza.statslibrary.util;

import android.content.Context;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Device;
import com.renmeza.statslibrary.backend.InterfaceStatsProvider;

import java.text.DecimalFormat;

/**
 * Static utility class that contains various functions to format
 * strings and numbers.
 */
public final class StringUtilities {

	private StringUtilities() {
		// this class should not be instantiated
	}

	/**
	 * Formats a byte number using a suitable stringified scale command
	 * (Byte, Kilobyte, Megabyte, Gigabyte, Terrabyte)
	 * @param number the byte number to be displayed
	 * @param decimalplaces flag which indicates if the text is formatted with
	 * decimal places or not; if it is, the value will contain two decimal
	 * places, otherwise the whole number of the scale is returned
	 * @return a new string with a stringified representation of the given
	 * byte number with the corresponding scale string
	 */
	public static String formatDataNumber(Context context, long number, boolean decimalplaces) {
		String scales[] = new String[] {
				context.getString(R.string.scale_byte),
				context.getString(R.string.scale_kilobyte),
				context.getString(R.string.scale_megabyte),
				context.getString(R.string.scale_gigabyte),
				context.getString(R.string.scale_terrabyte),
		};
		int i = 0;
		float decimal = (float) number;
		// Each step divides by 1024 and stops at the last scale, so anything beyond terabytes
		// stays in terabytes. number keeps the truncated whole count and decimal the exact
		// fraction. E.g. 1536 gives 1 kilobyte, or 1.50 with decimal places.
		while (i < scales.length - 1 && (number >>> 10) > 0) {
			number = number >> 10;
			decimal /= 1024.0f;
			i++;
		}
		if (decimalplaces) {
			// Zero returns "0" with the byte scale instead of the pattern output. The pattern
			// always prints two decimals, e.g. 512 gives "512.00".
			return (decimal == 0) ? "0 " + scales[0] :
				new DecimalFormat("####.00").format(decimal) + " "
				+ scales[i];
		} else {
			return number + " " + scales[i];
		}
	}

	/**
	 * Formats a time number using a suitable stringified scale command
	 * (Hour, Minute, Second)
	 * @param number the time number to be displayed
	 * @return a new string with a stringified representation of the given
	 * time number with the corresponding scale string
	 */
	public static String formatTimeNumber(Context context, long number) {
		String scales[] = new String[] {
				context.getString(R.string.scale_hour_small),
				context.getString(R.string.scale_minute_small),
				context.getString(R.string.scale_second_small)
		};
		String result = "";
		// Negative input returns an empty string.
		if (number >= 0) {
			long minutes = number / 60;
			long seconds = number % 60;
			long hours = minutes / 60;
			minutes %= 60;
			if (hours > 0) {
				result += Long.toString(hours);
				result += " " + scales[0];
			}
			if (minutes > 0) {
				if (hours > 0) {
					result += " ";
				}
				result += Long.toString(minutes);
				result += " " + scales[1];
			}
			// Seconds are shown when non-zero, or alone when everything is zero. So 0 gives 0
			// seconds, 3600 gives only 1 hour, and 3725 gives 1 hour 2 minutes 5 seconds.
			if (seconds > 0 || (hours == 0 && minutes == 0)) {
				if (hours > 0 || minutes > 0) {
					result += " ";
				}
				result += Long.toString(seconds);
				result += " " + scales[2];
			}
		}
		return result;
	}

	/**
	 * Gets the internal interface name alias from the given interface name.
	 * @param context context from where this function got called
	 * @param name the interface name (like tun0) that is not very user-friendly
	 * @return a user-friendly version of the given interface name if one was found,
	 * the unchanged name otherwise
	 */
	public static String getAliasForName(Context context, String name) {
		String result;
		// name must not be null. The device's WiFi and cell names are matched before the fixed
		// names, so they win if a name is equal to both.
		if (name.equals(Device.getDevice().getWiFi(context))) {
			result = context.getString(R.string.provider_interface_alias_wifi);
		} else if (name.equals(Device.getDevice().getCell(context))) {
			result = context.getString(R.string.provider_interface_alias_3g);
		} else if (name.equals(InterfaceStatsProvider.INTERFACE_NAME_TYPE_ETHERNET)) {
			result = context.getString(R.string.provider_interface_alias_ethernet);
		} else if (name.equals("sms_in")) {
			result = context.getString(R.string.provider_interface_alias_smsin);
		} else if (name.equals("sms_out")) {
			result = context.getString(R.string.provider_interface_alias_smsout);
		} else if (name.equals("calls_in")) {
			result = context.getString(R.string.provider_interface_alias_callsin);
		} else if (name.equals("calls_out")) {
			result = context.getString(R.string.provider_interface_alias_callsout);
		} else if (name.equals("calls_missed")) {
			result = context.getString(R.string.provider_interface_alias_callsmissed);
		} else {
			result = name;
		}
		return result;
	}
}
