package com.renmeza.statslibrary.backend;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for per-device interface lookup, plus static helpers that inspect interfaces through /proc
 * and /sys.
 */
public abstract class Device {

    /**
     * Pattern used to determine live interfaces within /proc/self/net/dev, line by line.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^(.*?):\\s*([0-9]+)\\s+([0-9]+)\\s+" +
            "([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+" +
            "([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)$");

    /**
     * Constant for /proc/self/net/dev
     */
    private static final String INTERFACE_FILE = "/proc/self/net/dev";

    /**
     * Constant for carrier
     */
    private static final String CARRIER = "/carrier";

    /**
     * Constant for /sys/class/net/
     */
    private static final String SYS_CLASS_NET = "/sys/class/net/";

    /**
     * The Device instance.
     */
    private static Device instance = null;

    public abstract String getWiFi(final Context ctx);

    public abstract String[] getNames();

    public abstract String getCell(final Context ctx);

    /**
     * Synchronized so concurrent first calls create only one instance, which every caller then
     * shares.
     */
    public static synchronized Device getDevice() {
        if (instance == null) {
            instance = new DiscoverableDevice();
        }
        return instance;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Checks if the provided interface is up.
     *
     * @param iface the interface
     * @return true/false
     */
    public static boolean isUp(final String iface) {
        // Checks only that the carrier file can be read, not its content. For example, "wlan0"
        // checks /sys/class/net/wlan0/carrier.
        return new File(SYS_CLASS_NET + iface + CARRIER).canRead();
    }

    /**
     * Tests whether the given interface is live or not. This is done by reading /proc/self/net/dev
     * line by line and extracting the interface name and traffic amount from each line. If these
     * values differ from zero the interface is considered to be live.
     *
     * @param interfaceName the interface name
     * @return true if live, false otherwise
     */
    public static boolean isLive(final String interfaceName) {
        BufferedReader reader = null;
        // The file is read fully before parsing so the reader closes early. If opening fails, the
        // list stays empty and the result is false. After a read error, the lines read so far are
        // still parsed.
        final ArrayList<String> lines = new ArrayList<String>();
        try {
            reader = new BufferedReader(new FileReader(INTERFACE_FILE), 512);
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (final FileNotFoundException fnfe) {
            Log.e("Stats", "Could not open file '" + INTERFACE_FILE + "' for reading. ", fnfe);
        } catch (final IOException ioe) {
            Log.e("Stats", "Could not read from file '" + INTERFACE_FILE + "'. ", ioe);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException ioe) {
                }
            }
        }

        boolean isLive = false;

        // loop for further analysis
        for (final String line : lines) {
            // apply pattern on line
            final Matcher matcher = LINE_PATTERN.matcher(line);

            // if it matches try to parse values, store interface name and amount of traffic
            if (matcher.matches()) {

                // store name and amount
                final String name = matcher.group(1).trim();
                final long received = Long.parseLong(matcher.group(2));
                // Group 2 is the first numeric column (received bytes) and group 10 the ninth
                // (transmitted bytes). Header lines lack sixteen numbers and never match.
                final long transmitted = Long.parseLong(matcher.group(10));


                // An exact, case-sensitive match, and the first line with this name decides the
                // result.
                if (interfaceName.equals(name)) {
                    if (received > 0 || transmitted > 0) {
                        isLive = true;
                    }
                    break;
                }
            }
        }

        return isLive;
    }
}
