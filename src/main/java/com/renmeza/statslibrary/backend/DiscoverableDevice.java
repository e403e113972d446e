/*
 * Finds the phone's WiFi and cell data interface names and keeps them in Configuration, so later
 * calls skip the search. getCell first asks getWiFi, which may itself store the WiFi name, so the
 * WiFi interface is never taken for cell data. The listing of /sys/class/net is sorted, so the
 * alphabetically first live interface is the one kept. Where nothing fits, the DefaultDevice
 * answer is returned without being kept.
 */
package com.renmeza.statslibrary.backend;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Device whose interfaces are discovered on the phone itself and kept in the {@link Configuration},
 * with {@link DefaultDevice} as the fall back.
 */
class DiscoverableDevice extends DefaultDevice {

    /**
     * Constant for /sys/class/net
     */
    private static final String SYS_CLASS_NET = "/sys/class/net";

    /**
     * Get the device's WiFi interface: the kept one, else the default device's, kept once it is up.
     *
     * @param ctx the {@see Context}
     * @return the wifi interface
     */
    @Override
    public String getWiFi(final Context ctx) {
        String wifi = Configuration.getWifiInterface(ctx);
        if (TextUtils.isEmpty(wifi)) {
            wifi = super.getWiFi(ctx);
            // A name that isUp rejects is returned but not kept, so the next call asks the default
            // device again.
            if (isUp(wifi)) {
                Configuration.setWifiInterface(ctx, wifi);
            }
        }
        return wifi;
    }

    /**
     * Get the device's Cellular Data interface: the kept one, else the first interface other than
     * loopback and WiFi that carries traffic, which is kept; else the default device's.
     *
     * @param ctx the {@see Context}
     * @return the cell interface
     */
    @Override
    public String getCell(final Context ctx) {
        String cell = Configuration.getMobileInterface(ctx);
        if (!TextUtils.isEmpty(cell)) {
            return cell;
        }
        final String[] names = new File(SYS_CLASS_NET).list();
        if (names != null) {
            Arrays.sort(names);
            final String wifi = getWiFi(ctx);
            for (final String name : names) {
                if (!name.equals("lo") && !name.equals(wifi) && isLive(name)) {
                    Configuration.setMobileInterface(ctx, name);
                    return name;
                }
            }
        }
        return super.getCell(ctx);
    }
}
