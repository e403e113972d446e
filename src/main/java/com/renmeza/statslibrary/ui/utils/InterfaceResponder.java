/*
 * Wires up and refreshes an activity's rows for calls_in, calls_out, sms_in, sms_out, the mobile
 * interface and the Wi-Fi interface. Both methods query the content URI carried by the activity's
 * launching intent and match records by their InterfaceName. The mobile and Wi-Fi names come from
 * Device.getDevice() rather than fixed strings. registerCallbacks makes each row open an edit
 * screen for its matching record. updateUI writes each record's usage total, colour and reset date
 * into that row's views. Neither method keeps state between calls, so updateUI can be rerun
 * whenever the data changes.
 */
package com.renmeza.statslibrary.ui.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Configuration;
import com.renmeza.statslibrary.backend.Device;
import com.renmeza.statslibrary.util.StringUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles changes to the 'Interfaces' list.
 *
 */
public final class InterfaceResponder {

	/**
	 * Picks how updateUI formats a row's total: CALLS through formatTimeNumber, SMS as a plain
	 * count, DATA through formatDataNumber. NONE is only the starting value before a row's name is
	 * matched.
	 */
	private enum Type {
		NONE,
		CALLS,
		SMS,
		DATA,
	}


	/** Register callbacks */
	public static void registerCallbacks(final Activity act) {

		// Only the row id is fetched, since each click handler needs nothing more than that id to
		// build the edit URI.
		final String projection[] = {
				"_id"
		};

		final View callsInLayout = act.findViewById(R.id.layout_calls_in);
		callsInLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lookup runs at click time, so it sees records added after registration; the
				// cursor is handed to the activity to manage, so it is not closed here.
				Cursor tmpCursor = act.managedQuery(act.getIntent().getData(),
						projection,
						"InterfaceName = ?",
						new String[] { "calls_in" },
						null);

				// A null or empty result makes the click do nothing; if several records share the
				// name, the first one is used.
				if(tmpCursor != null && tmpCursor.moveToFirst()) {

					// Targets the base URI with the row id appended, e.g. id 5 gives .../5, and
					// passes the interface name as the type extra for the edit screen.
					Intent intent = new Intent(Intent.ACTION_EDIT,
							ContentUris.withAppendedId(act.getIntent().getData(), tmpCursor.getInt(0)))
								.putExtra("type", "calls_in");

					act.startActivity(intent);
				}
			}
		});

		// Same lookup-and-edit flow as the calls_in row, keyed on calls_out.
		final View callsOutLayout = act.findViewById(R.id.layout_calls_out);
		callsOutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor tmpCursor = act.managedQuery(act.getIntent().getData(),
						projection,
						"InterfaceName = ?",
						new String[] { "calls_out" },
						null);

				if(tmpCursor != null && tmpCursor.moveToFirst()) {

					Intent intent = new Intent(Intent.ACTION_EDIT,
							ContentUris.withAppendedId(act.getIntent().getData(), tmpCursor.getInt(0)))
								.putExtra("type", "calls_out");

					act.startActivity(intent);
				}
			}
		});

		final View smsInLayout = act.findViewById(R.id.layout_sms_in);
		smsInLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor tmpCursor = act.managedQuery(act.getIntent().getData(),
						projection,
						"InterfaceName = ?",
						new String[] { "sms_in" },
						null);

				if(tmpCursor != null && tmpCursor.moveToFirst()) {

					Intent intent = new Intent(Intent.ACTION_EDIT,
							ContentUris.withAppendedId(act.getIntent().getData(), tmpCursor.getInt(0)))
								.putExtra("type", "sms_in");

					act.startActivity(intent);
				}
			}
		});

		final View smsOutLayout = act.findViewById(R.id.layout_sms_out);
		smsOutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor tmpCursor = act.managedQuery(act.getIntent().getData(),
						projection,
						"InterfaceName = ?",
						new String[] { "sms_out" },
						null);

				if(tmpCursor != null && tmpCursor.moveToFirst()) {

					Intent intent = new Intent(Intent.ACTION_EDIT,
							ContentUris.withAppendedId(act.getIntent().getData(), tmpCursor.getInt(0)))
								.putExtra("type", "sms_out");

					act.startActivity(intent);
				}
			}
		});

		final View mobileLayout = act.findViewById(R.id.layout_data_2g3g);
		mobileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mobile row matches whatever name getCell returns at click time, and the same
				// call supplies the type extra, so the lookup and the extra agree.
				Cursor tmpCursor = act.managedQuery(act.getIntent().getData(),
						projection,
						"InterfaceName = ?",
						new String[] { Device.getDevice().getCell(act) },
						null);

				if(tmpCursor != null && tmpCursor.moveToFirst()) {

					Intent intent = new Intent(Intent.ACTION_EDIT,
							ContentUris.withAppendedId(act.getIntent().getData(), tmpCursor.getInt(0)))
								.putExtra("type", Device.getDevice().getCell(act));

					act.startActivity(intent);
				}
			}
		});

		final View wifiLayout = act.findViewById(R.id.layout_data_wifi);
		wifiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the mobile row, keyed on the name getWiFi returns.
				Cursor tmpCursor = act.managedQuery(act.getIntent().getData(),
						projection,
						"InterfaceName = ?",
						new String[] { Device.getDevice().getWiFi(act) },
						null);

				if(tmpCursor != null && tmpCursor.moveToFirst()) {

					Intent intent = new Intent(Intent.ACTION_EDIT,
							ContentUris.withAppendedId(act.getIntent().getData(), tmpCursor.getInt(0)))
								.putExtra("type", Device.getDevice().getWiFi(act));

					act.startActivity(intent);
				}
			}
		});
	}

	/** Updates interface UI */
	public static void updateUI(final Activity act) {

		/** Date formatter **/
		DateFormat mFormat;

		// The column order fixes the indexes read below: 1 is the name, 2 and 3 the received and
		// sent totals, 4 the limit and 6 the reset time.
		final String projection[] = {
				"_id",
				"InterfaceName",
				"BytesReceived",
				"BytesSent",
				"BytesTransmissionLimit",
				"LastUpdate",
				"LastReset"
		};

		// A formatter with the default pattern and locale, used for the reset date.
		mFormat = new SimpleDateFormat();

		// These thresholds are percentages of a row's limit and are compared against mPercent
		// below.
		int usageLevelMedium = Configuration.getUsageThresholdMedium(act);
		int usageLevelHigh = Configuration.getUsageThresholdHigh(act);
		int usageLevelCritical = Configuration.getUsageThresholdCritical(act);

		// Only rows flagged for the list are read; if two records match the same views, the later
		// one in descending name order is written last and wins.
		final Cursor tmpCursor = act.managedQuery(act.getIntent().getData(),
				projection,
				"ShowInList = 1",
				null,
				"InterfaceName DESC");

		TextView mTextValue;
		TextView mTextDescription;

		long mBytes;
		long mLimit;
		long mPercent;
		long mValue;

		Type mType;

		if(tmpCursor != null && tmpCursor.moveToFirst()) {
			do {
				// Inside a do-while, continue jumps to the moveToNext() condition, so skipped rows
				// still advance the cursor instead of looping.
				if(tmpCursor.getString(1) == null)  {
					continue;
				}

				mBytes = tmpCursor.getLong(2);
				// The shown total is received plus sent, e.g. 300 + 450 gives 750; mBytes holds
				// only the received part.
				mValue = mBytes + tmpCursor.getLong(3);
				mLimit = tmpCursor.getLong(4);
				mType = Type.NONE;

				if(tmpCursor.getString(1).equals("calls_out")) {
					mTextValue = (TextView) act.findViewById(R.id.calls_out_value);
					mTextDescription = (TextView) act.findViewById(R.id.calls_out_since);
					mType = Type.CALLS;
				}
				else if(tmpCursor.getString(1).equals("calls_in")) {
					mTextValue = (TextView) act.findViewById(R.id.calls_in_value);
					mTextDescription = (TextView) act.findViewById(R.id.calls_in_since);
					mType = Type.CALLS;
				}
				else if(tmpCursor.getString(1).equals("sms_out")) {
					mTextValue = (TextView) act.findViewById(R.id.sms_out_value);
					mTextDescription = (TextView) act.findViewById(R.id.sms_out_since);
					mType = Type.SMS;
				}
				else if(tmpCursor.getString(1).equals("sms_in")) {
					mTextValue = (TextView) act.findViewById(R.id.sms_in_value);
					mTextDescription = (TextView) act.findViewById(R.id.sms_in_since);
					mType = Type.SMS;
				}
				else if(tmpCursor.getString(1).equals(Device.getDevice().getCell(act))) {
					mTextValue = (TextView) act.findViewById(R.id.data_2g3g_value);
					mTextDescription = (TextView) act.findViewById(R.id.data_2g3g_since);
					mType = Type.DATA;
				}
				else if(tmpCursor.getString(1).equals(Device.getDevice().getWiFi(act))) {
					mTextValue = (TextView) act.findViewById(R.id.data_wifi_value);
					mTextDescription = (TextView) act.findViewById(R.id.data_wifi_since);
					mType = Type.DATA;
				}
				else {
					// Names matching no view are skipped, which also ensures mTextValue and
					// mTextDescription are assigned before use below.
					continue;
				}

				// The since line shows LastReset, read as milliseconds since the epoch, after the
				// localized list_item_since text.
				mTextDescription.setText(new StringBuilder(act.getResources().getString(R.string.list_item_since))
						.append(" ")
						.append(mFormat.format(new Date(tmpCursor.getLong(6))))
						.toString());

				// A limit of zero or less means no limit: the row is shown in white without a
				// percentage, and the division below never sees a zero divisor.
				if(mLimit > 0) {
					// Working in doubles keeps the fraction before scaling: 750 of 1000 gives
					// 75.0, cast to 75, and 1 of 3 gives 33.
					mPercent = (long) (1.0 * mValue / mLimit * 100.0);

					// A critical threshold of zero or less is disabled
					if(mPercent >= usageLevelHigh
							|| (usageLevelCritical > 0 && mPercent >= usageLevelCritical)) {
						// Red applies at or above the high threshold, or the critical one when
						// enabled; with medium 60 and high 80, a 75 percent row falls through to
						// yellow.
						mTextValue.setTextColor(act.getResources().getColor(R.color.solid_red));
					}
					else if(mPercent >= usageLevelMedium) {
						mTextValue.setTextColor(act.getResources().getColor(R.color.solid_yellow));
					}
					else {
						mTextValue.setTextColor(act.getResources().getColor(R.color.solid_white));
					}

					switch(mType) {
						case CALLS:
							mTextValue.setText(new StringBuilder()
									.append(StringUtilities.formatTimeNumber(act, mValue))
									.append(" (")
									.append(mPercent)
									.append("%)")
									.toString());
							break;
						case SMS:
							mTextValue.setText(new StringBuilder()
									.append(mValue)
									.append(" (")
									.append(mPercent)
									.append("%)")
									.toString());
							break;
						case DATA:
							mTextValue.setText(new StringBuilder()
									.append(StringUtilities.formatDataNumber(act, mValue, true))
									.append(" (")
									.append(mPercent)
									.append("%)")
									.toString());
							break;
					}
				}
				else {
					mTextValue.setTextColor(act.getResources().getColor(R.color.solid_white));

					switch(mType) {
						case CALLS:
							mTextValue.setText(StringUtilities.formatTimeNumber(act, mValue));
							break;
						case SMS:
							mTextValue.setText(Long.toString(mValue));
							break;
						case DATA:
							mTextValue.setText(StringUtilities.formatDataNumber(act, mValue, true));
							break;
					}
				}
			} while(tmpCursor.moveToNext());
		}
	}
}
