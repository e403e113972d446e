package com.renmeza.statslibrary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Toast;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.InterfaceStatsProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Provides import/export functionality for the database.
 */
public class ImportExport {

	/**
	 * Database table columns
	 */
	private static final String [] PROJECTION = new String [] {
			"_id",
			"InterfaceName",
			"Quantity",
			"LastDate",
			"BytesReceived",
			"BytesReceivedSystem",
			"BytesSent",
			"BytesSentSystem",
			"BytesTransmissionLimit",
			"ResetCronExpression",
			"ShowInList",
			"NotificationLevel",
			"LastUpdate",
			"LastReset"};

	/**
	 * Creates a CSV export of the database and saves it on external storage.
	 * The file will contain the current calendar timestamp so multiple
	 * export files can be kept without accidentally overwriting anything.
	 * @param act activity this function is called from
	 */
	public void exportDatabase(Activity act) {
		BufferedWriter out = null;
		try {
			File sdRoot = Environment.getExternalStorageDirectory();
			if (sdRoot.canWrite()) {
				Calendar cal = Calendar.getInstance();
				// The millisecond timestamp in the name is what importDatabase parses back out
				// between "stats-" and ".csv" to list and sort exports. The prefix, suffix and
				// plain decimal number must stay in this form, e.g. "stats-1300000000000.csv".
				String filename = "stats-"
					+ cal.getTimeInMillis() + ".csv";
				File dbExportFile = new File(sdRoot, filename);
				FileWriter fileWriter = new FileWriter(dbExportFile);
				out = new BufferedWriter(fileWriter);
				Cursor c = act.managedQuery(InterfaceStatsProvider.CONTENT_URI,
					PROJECTION, null, null, "_id ASC");
				if (c != null) {
					if (c.moveToFirst()) {
						// Column 0 (_id) is left out of both the header and the rows, so an import
						// lets the provider assign new ids. The header names become the
						// ContentValues keys on import, so they must match table columns.
						int columnCount = c.getColumnCount();
						if (columnCount > 0) {
							// print header line
							for (int i = 1; i < columnCount; i++) {
								out.append(c.getColumnName(i));
								if (i < columnCount - 1) {
									out.append(",");
								}
							}
							out.newLine();
							// print data
							do {
								for (int i = 1; i < columnCount; i++) {
									String data = c.getString(i);
									// A null cell is written as an empty field. The import skips
									// empty fields, so that column is left unset on insert rather
									// than stored as an empty string.
									if (data == null) {
										data = "";
									}
									// A field with a comma or quote is quoted and its quotes doubled,
									// so the import reads it as one field.
									if (data.contains(",") || data.contains("\"")) {
										data = "\"" + data.replace("\"", "\"\"") + "\"";
									}
									out.append(data);
									if (i < columnCount - 1) {
										out.append(",");
									}
								}
								out.newLine();
							} while (c.moveToNext());
						}
					}
				}
				out.close();
				String msg = act.getResources().getString(R.string.error_success_0);
				msg = MessageFormat.format(msg, filename);
				Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(act, act.getResources()
						.getString(R.string.error_write_to_sdcard) + " "
						+ act.getResources().getString(
								R.string.error_is_sdcard_available),
						Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			String msg = act.getResources().getString(
					R.string.error_while_0_file_1);
			msg = MessageFormat.format(msg,
					act.getResources().getString(R.string.error_exporting), e.getMessage());
			Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Loads some data from a CSV file and inserts it into the database.
	 * Existing data for the imported environments will get overwritten.
	 * The user will get requested to select a file to load the data from.
	 * @param act activity this function is called from
	 */
	public void importDatabase(Activity act) {
		try {
			final File sdRoot = Environment.getExternalStorageDirectory();
			if (sdRoot.canRead()) {
				final File[] files = sdRoot.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						// Matches the names produced by exportDatabase.
						return filename.matches("stats-[0-9]+\\.csv");
					}
				});
				if (files.length > 0) {
					SimpleDateFormat sdf = new SimpleDateFormat(act.getResources()
							.getString(R.string.import_export_simple_date_format));
					String dates[] = new String[files.length];
					List<Long> fileDates = new ArrayList<Long>();
					for (int i = 0; i < files.length; i++) {
						String name = files[i].getName();
						fileDates.add(Long.parseLong(name.substring(
								"stats-".length(),
								name.length() - ".csv".length())));
					}
					// Ascending order, so the oldest export is listed first.
					Collections.sort(fileDates);
					int i = 0;
					for (Long date : fileDates) {
						// keep the files in the same order as the listed dates
						files[i] = new File(sdRoot, "stats-" + date + ".csv");
						dates[i++] = sdf.format(new Date(date));
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(act);
					builder.setTitle(R.string.import_export_files);
					builder.setItems(dates, new DialogInterface.OnClickListener() {
						// whichFinal is the position in dates. After the rebuild above it is also
						// the index into files.
						public void onClick(DialogInterface dialog, final int whichFinal) {
							AlertDialog.Builder confirm
								= new AlertDialog.Builder(act);
							confirm.setTitle(R.string.import_export_import_csv);
							confirm.setMessage(R.string.import_export_sure_about_import);
							confirm.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Nothing is written until the user confirms a second time.
									writeToDatabase(act, files[whichFinal].getAbsolutePath());
								}
							});
							confirm.setNegativeButton(android.R.string.no, null);
							confirm.show();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				} else {
					Toast.makeText(act, R.string.error_no_import_file,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(act, act.getResources()
						.getString(R.string.error_read_from_sdcard) + " "
						+ act.getResources().getString(
								R.string.error_is_sdcard_available),
						Toast.LENGTH_SHORT).show();
			}
		} catch (SecurityException se) {
			String msg = act.getResources().getString(
					R.string.error_while_0_file_1);
			msg = MessageFormat.format(msg, se.getMessage());
			Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Imports the data from a CSV file into the database.
	 * @param act activity this function is called from
	 * @param fileName name of the file to load the data from (full path)
	 */
	private void writeToDatabase(Activity act, String fileName) {
		BufferedReader in = null;
		try {
			File inputFile = new File(fileName);
			if (inputFile.canRead()) {
				boolean success = false;
				FileReader fileReader = new FileReader(inputFile);
				in = new BufferedReader(fileReader, 512);
				// The first line is the header, and its names are used as column keys for every
				// following row.
				// An empty file has no header, and so nothing to import.
				String columnLine = in.readLine();
				String columnNames[] = (columnLine == null ? "" : columnLine).split(",");
				String dataLine;
				// Reading stops at end of file or at the first empty line, so anything after a
				// blank line is ignored.
				while ((dataLine = in.readLine()) != null
						&& !dataLine.equals("")) {
					// Commas inside a quoted field do not split it.
					String columnValues[] = dataLine.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
					// A row whose field count differs from the header stops the import at that
					// point. Rows already inserted stay in the database.
					if (columnValues.length == columnNames.length) {
						String interfaceName = null;
						ContentValues values = new ContentValues();
						for (int i = 0; i < columnNames.length; i++) {
							if (columnValues[i].matches("\".*\"")) {
								columnValues[i] = columnValues[i].substring(1,
										columnValues[i].length() - 1).replace("\"\"", "\"");
							}
							if (columnNames[i].equals("InterfaceName")) {
								interfaceName = columnValues[i];
							}
							// Empty fields are left out, so the provider leaves those columns
							// unset.
							if (columnValues[i] != null && !columnValues[i]
							                                             .equals("")) {
								values.put(columnNames[i], columnValues[i]);
							}
						}
						// delete old entry for this environment and then
						// insert it
						act.getContentResolver().delete(
								InterfaceStatsProvider.CONTENT_URI,
								"InterfaceName = ?", new String[] {interfaceName });
						// Each row first deletes every row with the same InterfaceName, so if the
						// file has duplicate names only the last one survives.
						act.getContentResolver().insert(
								InterfaceStatsProvider.CONTENT_URI, values);
						success = true;
					} else {
						Toast.makeText(act, R.string.error_corrupt_file,
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				// success is true only if at least one row was inserted.
				Toast.makeText(act, (success ? R.string.error_success_import
						: R.string.error_nothing_imported), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(act, act.getResources()
						.getString(R.string.error_read_from_sdcard) + " "
						+ act.getResources().getString(
								R.string.error_is_sdcard_available),
						Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			String msg = act.getResources().getString(
					R.string.error_while_0_file_1);
			msg = MessageFormat.format(msg, act.getResources().getString(R.string.error_importing),
					e.getMessage());
			Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
