/*
 * Robolectric tests of the screens that send email: help-improve and the error reporter. A button
 * is clicked, and the email helper takes the next started activity. It checks that this is a
 * chooser titled with the send-with string and unwraps the ACTION_SEND intent inside, so subject
 * and body can be compared. The last test checks that the application implements ExceptionHandler
 * without being the thread's default handler.
 */
package com.renmeza.statslibrary.ui;

import static com.renmeza.statslibrary.Support.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.util.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailScreensTest {

    /** The email that the activity opened through a chooser. */
    private static Intent email(Activity activity) {
        // Taking the next started activity removes it from Robolectric's record, so calls to this
        // helper must follow clicks one for one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.email_send_with), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        return email;
    }

    @Test
    public void helpImproveNamesTheDeviceAndEmailsContactAndReport() throws Exception {
        Activity help = start(new Intent(HelpImproveActivity.ACTION_START_HELP_IMPROVE)).get();
        String heading = ((TextView) help.findViewById(R.id.help_improve_headingtext_supported)).getText().toString();
        assertTrue(heading, heading.contains(Build.MODEL));

        help.findViewById(R.id.help_improve_button_contact).performClick();
        Intent contact = email(help);
        assertEquals("Please contact me", contact.getStringExtra(Intent.EXTRA_SUBJECT));
        // The contact email carries an empty body rather than a missing one.
        assertEquals("", contact.getStringExtra(Intent.EXTRA_TEXT));

        help.findViewById(R.id.help_improve_button_notsupported).performClick();
        Intent report = email(help);
        assertEquals("Unsupported device report", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Model : " + Build.MODEL));
    }

    @Test
    public void errorReporterEmailsTheReportOrCancels() throws Exception {
        Intent intent = new Intent(ErrorReporterActivity.ACTION_ERROR_REPORTER)
                .putExtra(ErrorReporterActivity.EXTRA_REPORT, "java.lang.RuntimeException: boom");
        Activity reporter = start(intent).get();
        reporter.findViewById(R.id.error_reporter_send).performClick();
        Intent report = email(reporter);
        assertEquals("Error report for Stats", report.getStringExtra(Intent.EXTRA_SUBJECT));
        // The report extra passes through unchanged as the email body.
        assertEquals("java.lang.RuntimeException: boom", report.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(reporter.isFinishing());

        // A fresh activity is started from the same intent because the first one is already
        // finishing after the send.
        reporter = start(intent).get();
        reporter.findViewById(R.id.error_reporter_cancel).performClick();
        assertNull(shadowOf(reporter).getNextStartedActivity());
        assertTrue(reporter.isFinishing());
    }

    @Test
    public void theExceptionHandlerKeepsOutOfNewerAndroids() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ExceptionHandler);
        // Under this runner the application is an ExceptionHandler, yet it is not installed as the
        // default uncaught-exception handler.
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
    }
}
