/*
 * Registers the stand-ins of this folder for the device's parts: the call log, the SMS store and
 * the phone service.
 */
package com.renmeza.stats.stubs;

import org.robolectric.Robolectric;

public final class Stubs {

    private Stubs() {
    }

    /**
     * Registers all stand-ins and returns the phone's.
     */
    public static PhoneStub install() {
        Robolectric.setupContentProvider(CallLogStub.class, "call_log");
        Robolectric.setupContentProvider(SmsStub.class, "sms");
        return PhoneStub.register();
    }
}
