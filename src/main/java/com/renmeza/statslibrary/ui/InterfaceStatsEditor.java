/*
 * Shows the counters and limit of the one provider row that the starting intent's URI points to,
 * and lets the user set a new limit or zero the counters. showRow reads the row and fills
 * interfaceName, which isCalls, isSms and format depend on. It runs at the end of onCreate and
 * again after each update the dialogs make. Both actions write through the content resolver to
 * that same URI, and a missing row closes the screen.
 */
package com.renmeza.statslibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Configuration;
import com.renmeza.statslibrary.util.StringUtilities;

/**
 * Shows one interface's row and lets the user set its limit or reset its counters.
 */
public class InterfaceStatsEditor extends Activity {

    /**
     * Columns read from the row, in this order.
     */
    private static final String[] PROJECTION = {
            "InterfaceName",
            "BytesReceived",
            "BytesSent",
            "BytesTransmissionLimit",
            "LastDate"
    };

    /**
     * Set by showRow from the row's first column, and null until the first read.
     */
    private String interfaceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interfacestats_editor);
        setTitle(R.string.editor_title);

        findViewById(R.id.editor_button_set_transmission_limit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText amount = new EditText(InterfaceStatsEditor.this);
                amount.setInputType(InputType.TYPE_CLASS_NUMBER);
                new AlertDialog.Builder(InterfaceStatsEditor.this)
                        .setTitle(R.string.editor_transmission_limit_dialog_title)
                        .setMessage(R.string.editor_transmission_limit_info_text)
                        .setView(amount)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // megabytes for data, minutes for calls, messages for SMS
                                String text = amount.getText().toString();
                                // An empty entry closes the dialog and leaves the limit unchanged.
                                if (TextUtils.isEmpty(text)) {
                                    return;
                                }
                                long limit = Long.parseLong(text);
                                // The limit is stored in the row's own units: calls turn minutes
                                // into seconds (5 gives 300), SMS keep the count, and data turns
                                // megabytes into bytes (5 gives 5 × 1,048,576 = 5,242,880).
                                if (isCalls()) {
                                    limit *= 60;
                                } else if (!isSms()) {
                                    limit *= 1024 * 1024;
                                }
                                ContentValues values = new ContentValues();
                                values.put("BytesTransmissionLimit", limit);
                                // NotificationLevel goes back to 0 with every new limit, so the
                                // stored level starts over for that limit.
                                values.put("NotificationLevel", 0);
                                getContentResolver().update(getIntent().getData(), values, null, null);
                                // Reads the row again so the limit on screen is the stored one.
                                showRow();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();
            }
        });

        findViewById(R.id.editor_button_reset_counters).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(InterfaceStatsEditor.this)
                        .setMessage(R.string.editor_dialog_reset_counter)
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                resetCounters();
                            }
                        })
                        .setNegativeButton(R.string.button_no, null)
                        .show();
            }
        });
        // Reading the row here fills interfaceName before either dialog can be used; where there
        // is no row the activity finishes.
        showRow();
    }

    private boolean isCalls() {
        return interfaceName.equals("calls_in") || interfaceName.equals("calls_out");
    }

    private boolean isSms() {
        return interfaceName.equals("sms_in") || interfaceName.equals("sms_out");
    }

    /**
     * Formats a total or a limit as the list shows the interface's type.
     */
    private String format(long value) {
        // Calls rows hold seconds, SMS rows a count and other rows bytes, the same units the limit
        // dialog stores.
        return isCalls() ? StringUtilities.formatTimeNumber(this, value)
                : isSms() ? Long.toString(value)
                : StringUtilities.formatDataNumber(this, value, true);
    }

    /**
     * Shows the row of the intent's URI.
     */
    private void showRow() {
        Cursor cursor = getContentResolver().query(getIntent().getData(), PROJECTION, null, null, null);
        // A null cursor or an empty one means the URI has nothing to show, so the screen closes
        // instead of showing blanks.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            finish();
            return;
        }
        interfaceName = cursor.getString(0);
        // The total adds both directions, e.g. 100 received and 50 sent show as 150 in the row's
        // unit.
        long total = cursor.getLong(1) + cursor.getLong(2);
        // A limit of 0 or less is shown as the infinity sign.
        long limit = cursor.getLong(3);
        cursor.close();

        ((ImageView) findViewById(R.id.editor_image_interface_type))
                .setImageResource(InterfaceIcon.getResourceIdForInterface(this, interfaceName));
        ((TextView) findViewById(R.id.editor_interface_alias))
                .setText(StringUtilities.getAliasForName(this, interfaceName));
        ((TextView) findViewById(R.id.editor_data_total)).setText(format(total));
        ((TextView) findViewById(R.id.editor_transmission_limit))
                .setText(limit > 0 ? format(limit) : getString(R.string.infinity_sign));
    }

    /**
     * Zeroes the row's counters; for calls the last counted call is kept as the reset point, so a
     * later change of rounding counts only the calls since.
     */
    private void resetCounters() {
        // LastDate must be read before the update below zeroes the row. For calls_in or calls_out
        // it is saved as that direction's last reset, and the updater's reset_calls recount counts
        // only calls after it.
        Cursor cursor = getContentResolver().query(getIntent().getData(), PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (interfaceName.equals("calls_in")) {
                    Configuration.setCallsInLastReset(this, cursor.getLong(4));
                } else if (interfaceName.equals("calls_out")) {
                    Configuration.setCallsOutLastReset(this, cursor.getLong(4));
                }
            }
            cursor.close();
        }
        // The row is zeroed even when the read above found nothing; LastReset gets the current
        // wall-clock time in milliseconds.
        ContentValues values = new ContentValues();
        values.put("BytesReceived", 0);
        values.put("BytesSent", 0);
        values.put("Quantity", 0);
        values.put("NotificationLevel", 0);
        values.put("LastReset", System.currentTimeMillis());
        getContentResolver().update(getIntent().getData(), values, null, null);
        showRow();
    }
}
