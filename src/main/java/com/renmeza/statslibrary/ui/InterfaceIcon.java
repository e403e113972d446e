package com.renmeza.statslibrary.ui;

import android.content.Context;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Device;
import com.renmeza.statslibrary.backend.InterfaceStatsProvider;

/**
 * Provide utility methods to handle icons.
 */
public final class InterfaceIcon {

    /**
     * Holds only static methods; no instances.
     */
    private InterfaceIcon() {
        // nothing to do
    }
    
    /**
     * Get resource id for an interface.
     * 
     * @param interfaceName   The name of the interface.
     * @return   Resource id.
     */
    public static int getResourceIdForInterface(Context context, String interfaceName) {

        // Checks run in order and the first match wins: the device's WiFi and cell interface
        // names, then ethernet, then fixed counter names; anything else gets the unknown icon.
        // interfaceName must not be null.
        return  interfaceName.equals(Device.getDevice().getWiFi(context)) ? R.drawable.interface_type_wifi :
                interfaceName.equals(Device.getDevice().getCell(context)) ? R.drawable.interface_type_3g :
                interfaceName.equals(InterfaceStatsProvider.INTERFACE_NAME_TYPE_ETHERNET) ? R.drawable.interface_type_ethernet :
                interfaceName.equals("sms_in") ? R.drawable.interface_type_sms_in :
                interfaceName.equals("sms_out") ? R.drawable.interface_type_sms_out :
                interfaceName.equals("calls_in") ? R.drawable.interface_type_calls_in :
                interfaceName.equals("calls_out") ? R.drawable.interface_type_calls_out :
                R.drawable.interface_type_unknown;
    }
}
