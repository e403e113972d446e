/*
 * Checks, against this machine's real interfaces, how DiscoverableDevice picks and keeps the WiFi
 * and cell interfaces, and that a kept name wins over the search.
 */
package com.renmeza.statslibrary.backend;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** This machine's interfaces: lo and eth0 with traffic, no /system/build.prop. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverableDeviceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void findsAndKeepsTheWifiInterfaceUnlessOneIsKept() {
        assertEquals("eth0", Device.getDevice().getWiFi(app));
        assertEquals("eth0", Configuration.getWifiInterface(app));

        Configuration.setWifiInterface(app, "wlan0");
        assertEquals("wlan0", Device.getDevice().getWiFi(app));
    }

    @Test
    public void findsAndKeepsALiveCellInterfaceElseFallsBackWithoutKeeping() {
        // eth0 is taken as WiFi and lo is skipped, so the search finds nothing and the default
        // device's rmnet0 comes back without being kept.
        assertEquals("rmnet0", Device.getDevice().getCell(app));
        assertEquals("", Configuration.getMobileInterface(app));

        Configuration.setWifiInterface(app, "wlan0");
        // With WiFi kept as wlan0, eth0 is the first live interface other than lo and is kept as
        // cell.
        assertEquals("eth0", Device.getDevice().getCell(app));
        assertEquals("eth0", Configuration.getMobileInterface(app));

        Configuration.setMobileInterface(app, "rmnet1");
        assertEquals("rmnet1", Device.getDevice().getCell(app));
    }
}
