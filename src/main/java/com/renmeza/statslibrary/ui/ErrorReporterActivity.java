/*
 * Shows an error screen with Send and Cancel buttons for a report passed in the EXTRA_REPORT extra
 * of the starting intent. Send emails the report text through Misc.sendEmail with a fixed subject
 * and then closes the activity. Cancel only closes it.
 */
package com.renmeza.statslibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.util.Misc;

/**
 * Error reporter.
 * 
 * Display a error message and send an email with the stack trace.
 */
public class ErrorReporterActivity extends Activity {
    /* keys */
    /**
     * Action for intent to report an error.
     */
    public static final String ACTION_ERROR_REPORTER = "com.renmeza.stats.ACTION_ERROR_REPORTER";
    /**
     * Key for intent extra holding the report.
     */
    public static final String EXTRA_REPORT = "com.renmeza.stats.REPORT";
    /**
     * Title for the email.
     */
    private static final String emailSubject = "Error report for Stats";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The content view is set after requestWindowFeature because window features must be
        // requested before any content is added.
        setContentView(R.layout.error_reporter);

        Button send = (Button) findViewById(R.id.error_reporter_send);
        // Each button is wired only if the layout contains it, so a layout without one of them
        // does not cause a null dereference.
        if (send != null) {
            send.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // The report is read when the button is clicked; if there are no extras or no
                    // report string, no email is started.
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        String report = extras.getString(EXTRA_REPORT);
                        if (report != null) {
                            Misc.sendEmail(ErrorReporterActivity.this, emailSubject,
                                    report);
                        }
                    }
                    // The activity finishes whether or not an email was started.
                    finish();
                }

            });
        }
        Button cancel = (Button) findViewById(R.id.error_reporter_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    finish();
                }

            });
        }

    }

}
