package com.renmeza.statslibrary.backend;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default device implementation (i.e. fall back class).
 */
class DefaultDevice extends Device {

    /**
     * Constant for build.prop
     */
    private static final String BUILD_PROP = "/system/build.prop";

    /**
     * Interface pattern within build.prop
     */
    private static final String INTERFACE_PATTERN = "^wifi\\.interface=(\\S+)$";

    /**
     * The WiFi interface.
     */
    private String wifi = null;

    /**
     * Names for the default device.
     *
     * @return empty
     */
    @Override
    public String[] getNames() {
        // An empty array rather than null, so callers can iterate it without a check.
        return new String[0];
    }

    /**
     * Get the device's Cellular Data interface.
     *
     * @return the cell interface
     */
    @Override
    public String getCell(Context ctx) {
        // A fixed name; the context is not consulted.
        return "rmnet0";
    }

    /**
     * Get the device's WiFi interface.
     *
     * @param ctx the {@see Context}
     * @return the wifi interface
     */
    @Override
    public String getWiFi(final Context ctx) {
        // Once the first call has set the field, later calls return it without reading build.prop
        // again.
        if (wifi == null) {
            final Pattern pattern = Pattern.compile(INTERFACE_PATTERN);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(BUILD_PROP), 512);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    final Matcher matcher = pattern.matcher(line);
                    // matches() requires the whole line to fit the pattern, and the first match
                    // wins. For example, "wifi.interface=wlan0" yields "wlan0".
                    if (matcher.matches()) {
                        wifi = matcher.group(1);
                        break;
                    }
                }
            } catch (final IOException ioe) {
                Log.e(getClass().getName(), "Unable to discover WiFi interface", ioe);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException ioe) {
                    }
                }
            }
            // Used when the file cannot be read or has no matching line. It is stored like a real
            // result, so there is no retry.
            if (wifi == null) {
                wifi = "eth0";
            }
        }
        return wifi;
    }
}
