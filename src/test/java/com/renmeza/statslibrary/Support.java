/*
 * Test helpers that play the phone's part: they deliver broadcasts and run the update service
 * those broadcasts start, add calls and messages, and read or write rows of the counters provider.
 * Every added call or message takes its date from nextDate. That date only moves forward, in
 * one-minute steps from the class's load time, so each item is newer than any the updater has
 * already counted.
 */
package com.renmeza.statslibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.renmeza.statslibrary.backend.InterfaceStatsProvider;
import com.renmeza.statslibrary.backend.Updater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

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
        // Idling the main looper first delivers pending broadcasts, so services they start are
        // queued before the loop reads them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each queued intent runs as an UpdaterService. The looper is then idled again so
            // broadcasts sent during that run are delivered, and any service they start is picked
            // up by the same loop.
            Robolectric.buildIntentService(Updater.UpdaterService.class, intent).create().handleIntent();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Sends the update broadcast, with the given extras, and runs the service. */
    public static void update(Intent extras) {
        // setAction changes the passed intent itself, so the caller's extras go out under the
        // update action.
        RuntimeEnvironment.getApplication().sendBroadcast(extras.setAction(Updater.ACTION_UPDATE_COUNTERS));
        runStartedServices();
    }

    public static long nextDate() {
        // One minute per item: the first item after load is dated load time plus 60,000 ms, the
        // next plus 120,000 ms.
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

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The launcher's intent, as the manifest gives it. */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the activity that the manifest gives the intent to, its data's type asked of the provider. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        Intent typed = new Intent(intent);
        if (intent.getData() != null) {
            // The type comes from the provider, so intent filters that declare a MIME type match;
            // the activity is still built with the untyped original intent.
            typed.setDataAndType(intent.getData(), intent.resolveType(resolver()));
        }
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(typed, 0).activityInfo.name;
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
    }

    /** A column of the interface's row, -1 where there is no row. */
    public static long get(String name, String column) {
        try (Cursor c = resolver().query(InterfaceStatsProvider.CONTENT_URI, new String[] {column},
                "InterfaceName = ?", new String[] {name}, null)) {
            // -1 marks a missing row, so a test can tell it apart from a stored 0.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Sets columns of the interface's row, which is added where missing. */
    public static void put(String name, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Arguments come in column, value pairs and each value is stored as its toString text,
            // e.g. Long.MAX_VALUE / 2 becomes its decimal digits.
            values.put((String) columnsAndValues[i], columnsAndValues[i + 1].toString());
        }
        // Zero rows updated means no row has that name, so the same values are inserted with the
        // name added.
        if (resolver().update(InterfaceStatsProvider.CONTENT_URI, values, "InterfaceName = ?", new String[] {name}) == 0) {
            values.put("InterfaceName", name);
            resolver().insert(InterfaceStatsProvider.CONTENT_URI, values);
        }
    }

    /** Sends the bytes over the loopback interface. */
    public static void loopbackTraffic(int bytes) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            OutputStream out = client.getOutputStream();
            out.write(new byte[bytes]);
            out.flush();
            // Closing the client's output lets the peer's read return -1 once every byte is in, so
            // the loop ends only after all bytes have crossed the loopback.
            client.shutdownOutput();
            InputStream in = peer.getInputStream();
            while (in.read(new byte[8192]) >= 0) {
            }
        }
    }
}
