/*
 * Robolectric tests of the import/export list. Row 1 exports the provider's rows to a CSV file in
 * external storage. Row 0 imports a file back after the user picks it in a dialog and confirms.
 * Data is seeded and read through Support.put and Support.get, and each step's outcome is read
 * from the latest toast.
 */
package com.renmeza.statslibrary.ui;

import static com.renmeza.statslibrary.Support.get;
import static com.renmeza.statslibrary.Support.put;
import static com.renmeza.statslibrary.Support.resolver;
import static com.renmeza.statslibrary.Support.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.InterfaceStatsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportExportActivityTest {

    private ListActivity screen;

    @Before
    public void setUp() throws Exception {
        screen = (ListActivity) start(new Intent(ImportExportActivity.ACTION_IMPORT_EXPORT)).get();
    }

    private void click(int position) {
        shadowOf(screen.getListView()).performItemClick(position);
        // Idling runs what the click posted, such as the export or the file dialog, before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Imports the only file there is, as the user would: choose it, confirm. */
    private void importTheFile() {
        click(0);
        // Item 0 of the file chooser is taken, so this only picks the intended file while exactly
        // one candidate is listed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void file(String text) throws Exception {
        // The name is fixed, so each call overwrites the same file and the import dialog keeps a
        // single entry.
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "stats-1300000000000.csv").toPath(), text);
    }

    @Test
    public void anExportImportedBringsTheRowsBack() {
        put("calls_in", "BytesSent", 123, "BytesTransmissionLimit", 600, "ResetCronExpression", "0 0 0 ? * MON,THU *");
        put("wlan0", "BytesReceived", 4096);
        click(1);
        String[] exported = Environment.getExternalStorageDirectory().list();
        assertEquals(1, exported.length);
        assertTrue(exported[0].matches("stats-\\d+\\.csv"));
        // The success text's {0} placeholder is filled with the exported file's name.
        assertEquals(screen.getString(R.string.error_success_0).replace("{0}", exported[0]), ShadowToast.getTextOfLatestToast());

        // The numbers are zeroed so the import has to restore them. ResetCronExpression is left
        // untouched, so its check below shows only that it survives the import, not that the
        // import rewrote it.
        put("calls_in", "BytesSent", 0, "BytesTransmissionLimit", 0);
        put("wlan0", "BytesReceived", 0);
        importTheFile();
        assertEquals(screen.getString(R.string.error_success_import), ShadowToast.getTextOfLatestToast());
        assertEquals(123, get("calls_in", "BytesSent"));
        assertEquals(600, get("calls_in", "BytesTransmissionLimit"));
        try (Cursor c = resolver().query(InterfaceStatsProvider.CONTENT_URI, new String[] {"ResetCronExpression"},
                "InterfaceName = 'calls_in'", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("0 0 0 ? * MON,THU *", c.getString(0));
        }
        assertEquals(4096, get("wlan0", "BytesReceived"));
    }

    @Test
    public void tellsOfNoFileACorruptFileAndNothingImported() throws Exception {
        // A file named stats-copy.csv exists, yet importing reports no import file, so that name
        // is not offered.
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "stats-copy.csv").toPath(), "");
        click(0);
        assertEquals(screen.getString(R.string.error_no_import_file), ShadowToast.getTextOfLatestToast());

        // A two-column header followed by a one-field row is reported as corrupt. A header alone,
        // or an empty file, imports nothing.
        file("InterfaceName,BytesSent\ncalls_in\n");
        importTheFile();
        assertEquals(screen.getString(R.string.error_corrupt_file), ShadowToast.getTextOfLatestToast());

        file("InterfaceName,BytesSent\n");
        importTheFile();
        assertEquals(screen.getString(R.string.error_nothing_imported), ShadowToast.getTextOfLatestToast());

        file("");
        importTheFile();
        assertEquals(screen.getString(R.string.error_nothing_imported), ShadowToast.getTextOfLatestToast());
    }
}
