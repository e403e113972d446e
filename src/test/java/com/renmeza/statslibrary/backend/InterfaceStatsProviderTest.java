/*
 * Exercises the counters content provider through the resolver. It covers the default rows,
 * insert, update and delete on the list and item URIs, and the MIME types of both. It also checks
 * the IllegalArgumentException thrown for unknown URIs and bad inserts.
 */
package com.renmeza.statslibrary.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterfaceStatsProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri list = InterfaceStatsProvider.CONTENT_URI;

    /**
     * Joins each row's name with its ShowInList value in the provider's order, e.g. "wlan01" is
     * wlan0 shown in the list.
     */
    private String names(Uri uri) {
        StringBuilder names = new StringBuilder();
        try (Cursor c = resolver.query(uri, new String[] {"InterfaceName", "ShowInList"}, null, null, null)) {
            while (c.moveToNext()) {
                names.append(c.getString(0)).append(c.getInt(1)).append(' ');
            }
        }
        return names.toString().trim();
    }

    @Test
    public void holdsFourDefaultRowsAndInsertsUpdatesAndDeletesRows() {
        // A fresh provider holds the four calls and SMS rows, all shown, in this order.
        assertEquals("sms_out1 sms_in1 calls_out1 calls_in1", names(list));
        assertEquals(InterfaceStatsProvider.CONTENT_TYPE, resolver.getType(list));

        ContentValues values = new ContentValues();
        values.put("InterfaceName", "wlan0");
        Uri item = resolver.insert(list, values);
        // The new row gets id 5, after the four default rows.
        assertEquals(5, ContentUris.parseId(item));
        assertEquals(InterfaceStatsProvider.ITEM_CONTENT_TYPE, resolver.getType(item));
        assertEquals("wlan01", names(item));

        values.put("InterfaceName", "wlan1");
        assertEquals(1, resolver.update(item, values, null, null));
        assertEquals("wlan11", names(item));
        assertEquals(1, resolver.delete(item, null, null));
        // Querying a deleted item's URI gives an empty cursor, not an error.
        assertEquals("", names(item));
        // A selection on the list URI deletes every match, here calls_in and calls_out.
        assertEquals(2, resolver.delete(list, "InterfaceName LIKE ?", new String[] {"calls%"}));
        assertEquals("sms_out1 sms_in1", names(list));
    }

    @Test
    public void refusesUnknownUrisAndARowWithoutName() {
        Uri unknown = Uri.parse("content://com.renmeza.stats/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        ContentValues values = new ContentValues();
        values.put("Quantity", 1);
        // InterfaceName is required on insert.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(list, values));
        values.put("InterfaceName", "eth0");
        // Inserting is allowed only on the list URI, even with a name.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(ContentUris.withAppendedId(list, 1), values));
    }
}
