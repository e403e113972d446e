package com.renmeza.statslibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.renmeza.statslibrary.backend.Updater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android would do for the app under test: run the services it starts; and the phone's
 * calls and messages, dated later than any earlier test's since Updater keeps the last date.
 */
public final class Support {

    private static long lastDate = System.currentTimeMillis();

    private Support() {
    }

    /** Delivers the broadcasts sent so far and runs the services that they start. */
    public static void runStartedServices() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(Updater.UpdaterService.class, intent).create().handleIntent();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Sends the update broadcast, with the given extras, and runs the service. */
    public static void update(Intent extras) {
        RuntimeEnvironment.getApplication().sendBroadcast(extras.setAction(Updater.ACTION_UPDATE_COUNTERS));
        runStartedServices();
    }

    public static long nextDate() {
        lastDate += 60000;
        return lastDate;
    }

    /** Adds a call of the given type and seconds; returns its date. */
    public static long addCall(int type, int duration) {
        ContentValues values = new ContentValues();
        long date = nextDate();
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        return date;
    }

    /** Adds a message to the box (inbox, sent). */
    public static void addMessage(String box, String body) {
        ContentValues values = new ContentValues();
        values.put("date", nextDate());
        values.put("body", body);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), values);
    }
}
