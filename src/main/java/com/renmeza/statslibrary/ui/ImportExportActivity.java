/*
 * Lists two fixed actions, import and export, and runs the matching ImportExport method when a row
 * is tapped. The rows come from an in-memory MatrixCursor rather than a database. A
 * ResourceCursorAdapter copies each row's heading and text columns into an import_export_list_item
 * view.
 */
package com.renmeza.statslibrary.ui;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.util.ImportExport;

public class ImportExportActivity extends ListActivity {

    /**
     * Action for intent to import/export.
     */
    public static final String ACTION_IMPORT_EXPORT = "com.renmeza.stats.IMPORT_EXPORT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Populate the list
         */
        // create cursor
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "_id", "heading", "text"
        }, 2);

        // CursorAdapter needs an _id column. Rows are added in order, so this row sits at list
        // position 0 and the next at position 1, which onListItemClick depends on.
        String[] row = {"1", getResources()
                .getString(R.string.import_export_import_data), getResources()
                .getString(R.string.import_export_all_from)};
        cursor.addRow(row);

        String[] row2 = {"2", getResources()
                .getString(R.string.import_export_export_data), getResources()
                .getString(R.string.import_export_all_to)};
        cursor.addRow(row2);
        
        // set adapter
        ResourceCursorAdapter adapter = new ResourceCursorAdapter(this, R.layout.import_export_list_item, cursor) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                
                TextView heading = (TextView)view.findViewById(R.id.import_export_item_heading);
                TextView text = (TextView)view.findViewById(R.id.import_export_item_text);
                // Columns are read by index, following the order of the column array: 1 is the
                // heading and 2 is the text.
                heading.setText(cursor.getString(1));
                text.setText(cursor.getString(2));
            }
        };
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A new ImportExport instance is created for each tap.
        ImportExport ie = new ImportExport();
        // The choice uses the list position, not the _id, and any position other than 0 runs the
        // export.
        if (position == 0) {
            // 0 is import
            ie.importDatabase(this);
        } else {
            // 1 is export
            ie.exportDatabase(this);
        }
    }
}
