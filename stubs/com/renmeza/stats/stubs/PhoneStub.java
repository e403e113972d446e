/*
 * Stand-in for the phone service ("phone", ITelephony), a part of the device that Robolectric, the
 * host here, doesn't have. It keeps whether mobile data is on; enableDataConnectivity and
 * disableDataConnectivity switch it and answer true. Other calls answer nothing.
 */
package com.renmeza.stats.stubs;

import com.android.internal.telephony.ITelephony;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PhoneStub implements InvocationHandler {

    private boolean dataEnabled = true;

    public boolean isDataEnabled() {
        return dataEnabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "enableDataConnectivity":
                dataEnabled = true;
                return true;
            case "disableDataConnectivity":
                dataEnabled = false;
                return true;
            default:
                // Other ITelephony calls get null here, so one with a primitive return type throws
                // NullPointerException through the proxy, unlike the real phone service.
                return null;
        }
    }

    /**
     * Registers a new phone stand-in as the "phone" service.
     */
    public static PhoneStub register() {
        PhoneStub phone = new PhoneStub();
        ShadowServiceManager.addBinderService("phone", ITelephony.class, (ITelephony) Proxy.newProxyInstance(
                ITelephony.class.getClassLoader(), new Class<?>[] {ITelephony.class}, phone));
        return phone;
    }
}
