/*
 * Robolectric tests of the counter editor reached by tapping a row of the main list. The edit
 * helper starts the launcher list, clicks a row and starts the intent that click fired. The
 * confirm helper presses the latest dialog's positive button and idles the looper. Counters are
 * seeded with Support.put, or counted by Support.update from calls added to the call log, and read
 * back with Support.get.
 */
package com.renmeza.statslibrary.ui;

import static com.renmeza.statslibrary.Support.addCall;
import static com.renmeza.statslibrary.Support.get;
import static com.renmeza.statslibrary.Support.launcher;
import static com.renmeza.statslibrary.Support.put;
import static com.renmeza.statslibrary.Support.start;
import static com.renmeza.statslibrary.Support.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeza.stats.stubs.Stubs;
import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InterfaceStatsEditorTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Taps the list's row and opens the editor that the manifest gives the tap to. */
    private Activity edit(int row) throws Exception {
        Activity list = start(launcher()).get();
        list.findViewById(row).performClick();
        // The click only records the intent; starting it here is what opens the editor.
        return start(shadowOf(list).getNextStartedActivity()).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedRowOpensTheEditorWhoseLimitColoursTheList() throws Exception {
        put("sms_in", "BytesSent", 9);
        Activity editor = edit(R.id.layout_sms_in);
        assertTrue(editor instanceof InterfaceStatsEditor);
        assertEquals("SMS in", text(editor, R.id.editor_interface_alias));
        assertEquals("9", text(editor, R.id.editor_data_total));
        // With no limit stored, the editor shows ∞.
        assertEquals("∞", text(editor, R.id.editor_transmission_limit));
        assertEquals(R.drawable.interface_type_sms_in, shadowOf(((ImageView) editor
                .findViewById(R.id.editor_image_interface_type)).getDrawable()).getCreatedFromResId());

        // The limit dialog's view is an EditText; the text typed there is taken when confirm
        // presses the positive button.
        editor.findViewById(R.id.editor_button_set_transmission_limit).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("10");
        confirm();
        assertEquals("10", text(editor, R.id.editor_transmission_limit));
        assertEquals(10, get("sms_in", "BytesTransmissionLimit"));

        Activity list = start(launcher()).get();
        // A count of 9 against the limit of 10 shows as 9 (90%), and 90% already colours the value
        // red.
        assertEquals("9 (90%)", text(list, R.id.sms_in_value));
        assertEquals(app.getResources().getColor(R.color.solid_red),
                ((TextView) list.findViewById(R.id.sms_in_value)).getCurrentTextColor());
    }

    @Test
    public void aResetZeroesTheRowAndALaterRoundingCountsOnlyNewerCalls() throws Exception {
        Stubs.install();
        long first = addCall(CallLog.Calls.INCOMING_TYPE, 30);
        // An update with an empty intent counts the call log as it stands; the 30 s call is stored
        // as 30 in BytesSent.
        update(new Intent());
        assertEquals(30, get("calls_in", "BytesSent"));

        Activity editor = edit(R.id.layout_calls_in);
        assertEquals("30 s", text(editor, R.id.editor_data_total));
        editor.findViewById(R.id.editor_button_set_transmission_limit).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("2");
        confirm();
        // For calls, the typed 2 is shown as 2 min.
        assertEquals("2 min", text(editor, R.id.editor_transmission_limit));

        editor.findViewById(R.id.editor_button_reset_counters).performClick();
        confirm();
        assertEquals("0 s", text(editor, R.id.editor_data_total));
        assertEquals(0, get("calls_in", "Quantity"));
        // The reset records the value addCall returned for the first call as the calls-in last
        // reset.
        assertEquals(first, Configuration.getCallsInLastReset(app));

        addCall(CallLog.Calls.INCOMING_TYPE, 20);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Configuration.PREFERENCE_CALLS_IN_ROUNDING, "6060").commit();
        // The result of 60 is the 20 s call rounded up under 6060. The test relies on the 30 s
        // call from before the reset being left out of the recount.
        update(new Intent().putExtra("reset_calls", true).putExtra("type", "calls_in"));
        assertEquals(60, get("calls_in", "BytesSent"));
    }
}
