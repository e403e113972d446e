package com.renmeza.statslibrary.backend;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.util.NetworkUtils;
import com.renmeza.statslibrary.util.RoundingPolicy;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Updater extends BroadcastReceiver {
	public final static String ACTION_UPDATE_COUNTERS = "com.renmeza.stats.ACTION_UPDATE_COUNTERS";
	
	
	private final static String INTERFACE_FILE = "/proc/self/net/dev";
	/**
	 * Static, so entries and their LastDate outlive one update and persist for the life of the
	 * process; besides /proc interfaces it holds the entries sms_in, sms_out, calls_in, calls_out
	 * and calls_missed.
	 */
	private static final Map<String, InterfaceStats> sInterfacesStatsMap = new ConcurrentHashMap<String, InterfaceStats>();
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Extras are copied so the reset flags reach onHandleIntent.
		Intent serviceIntent = new Intent(context, UpdaterService.class);
		if (intent.getExtras() != null) {
			serviceIntent.putExtras(intent.getExtras());
		}
		context.startService(serviceIntent);
	}

	
	/**
	 * The column order is fixed: getLong(n) and getInt(n) elsewhere read 0 as _id, 1 as name, 2
	 * and 3 as totals, 4 and 5 as system counters, 6 as the limit, 7 as the notification level, 8
	 * as Quantity and 9 as LastDate, so reordering breaks every reader.
	 */
	private final static String[] PROJECTION =  {
		"_id",
		"InterfaceName",
		"BytesReceived",
		"BytesSent",
		"BytesReceivedSystem",
		"BytesSentSystem",
		"BytesTransmissionLimit",
		"NotificationLevel",
		"Quantity",
		"LastDate"
	};
	
	/**
	 * Update byte statistics for the device's interfaces
	 * 
	 * @param ctx
	 *            the context to run the update on
	 * 
	 * @return true if any interface row was updated or inserted.
	 */
	public static boolean updateInterfaceStats(Context ctx) {
		ContentResolver resolver = ctx.getContentResolver();
		boolean sucess = false;
		
		/*
		 * Update map of all device interfaces and their byte
		 * counters
		 */
		updateUsageMaps(ctx);
		updateDataMap();
		
		/*
		 * Iterate through all interfaces and update their traffic and usage
		 */
		for(InterfaceStats stats: sInterfacesStatsMap.values()) {
			long received = stats.getBytesReceived();
			long sent = stats.getBytesSent();
			long quantity = stats.getQuantity();
			// Entries with nothing new are skipped, so no row is inserted or touched for them;
			// getCalls leaves an entry at zero when no call is newer than LastDate.
			if((received<=0) && (sent<=0) && (quantity<=0)) {
				continue;
			}
			
			
			/*
			 * Update existing interface
			 */
			Cursor cursor = resolver.query(InterfaceStatsProvider.CONTENT_URI, PROJECTION,
				"InterfaceName = ?", new String[] {stats.getInterfaceName()}, null);
			if (cursor != null && cursor.moveToFirst()) {
				long oldBytesReceived = cursor.getLong(2);
				long oldBytesTransmitted = cursor.getLong(3);
				long oldQuantity = cursor.getLong(8);
				long oldReceivedSystem = cursor.getLong(4);
				long oldTransmittedSystem = cursor.getLong(5);
				
				
				/*
				 * Calculate traffic; a system counter lower than the stored one
				 * means it was reset, so the whole value counts
				 */
				long receivedDelta = received;
				// Delta against the stored kernel counter: stored 1000 and now 1500 gives 500;
				// stored 1000 and now 300 means the counter restarted, so all 300 counts.
				if(oldReceivedSystem <= received) {
					receivedDelta = received - oldReceivedSystem;
				}

				// Calls and messages only report new usage, so the whole value
				// counts and no system counter is kept for them.
				String interfaceName = stats.getInterfaceName();
				long sentDelta = sent;
				if (interfaceName.equals("sms_in") || 
						interfaceName.equals("sms_out") ||
						interfaceName.equals("calls_in") ||
						interfaceName.equals("calls_out") ||
						interfaceName.equals("calls_missed")) {
					// For call and message entries, sent already holds only what is newer than
					// LastDate, so sentDelta is the whole value and the stored system counter is
					// written as 0.
					sent = 0;
				}
				else if(oldTransmittedSystem <= sent) {
					sentDelta = sent - oldTransmittedSystem;
				}

				
				/*
				 * Update if the counters changed
				 */
				if((receivedDelta + sentDelta)!=0 || interfaceName.equals("calls_missed")) {
					ContentValues values = new ContentValues();
					oldBytesReceived += receivedDelta;
					oldBytesTransmitted += sentDelta;
					
					values.put("BytesReceived", oldBytesReceived); //update counters
					values.put("BytesSent", oldBytesTransmitted); 
					values.put("BytesReceivedSystem", received); 
					values.put("BytesSentSystem", sent);
					values.put("LastUpdate", System.currentTimeMillis()); //update measurement timestamp
					
					if (interfaceName.equals("sms_in") || 
							interfaceName.equals("sms_out") ||
							interfaceName.equals("calls_in") ||
							interfaceName.equals("calls_out") ||
							interfaceName.equals("calls_missed")) {
						values.put("Quantity", quantity+oldQuantity);
						values.put("LastDate", stats.getLastDate());
					} 
					resolver.update(InterfaceStatsProvider.CONTENT_URI, values,
						"_id = ?",new String[] {Long.toString(cursor.getLong(0))});
					sucess = true;
				}
			}
			else {
				/*
				 * Add new interface in database
				 */
				ContentValues values = new ContentValues();				
				values.put("InterfaceName", stats.getInterfaceName());
				values.put("BytesReceived", received);
				values.put("BytesSent", sent);
				values.put("BytesReceivedSystem", received);
				
				String interfaceName = stats.getInterfaceName();
				if (interfaceName.equals("sms_in") || 
						interfaceName.equals("sms_out") ||
						interfaceName.equals("calls_in") ||
						interfaceName.equals("calls_out") ||
						interfaceName.equals("calls_missed")) {
					values.put("LastDate", stats.getLastDate());
					values.put("Quantity", quantity);
					if (interfaceName.equals("calls_missed")) {
						values.put("ShowInList", 0);
					}
				} 
				else {
					// Network interfaces other than the cell and WiFi ones get ShowInList 0.
					if(!stats.getInterfaceName().equals(Device.getDevice().getCell(ctx))&&
							(!stats.getInterfaceName().equals(Device.getDevice().getWiFi(ctx)))) {
						values.put("ShowInList", 0);
					}
					values.put("BytesSentSystem", sent);
				}
				
				resolver.insert(InterfaceStatsProvider.CONTENT_URI, values);
				sucess = true;
			}
			
			if(cursor != null) { cursor.close(); }
		}
		return sucess;
	}
	
	
	/*
	 * Pattern for matching lines of /proc/self/net/dev
	 */
	private static final Pattern LINE_PATTERN = Pattern
		.compile("^(.*?):\\s*([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+" +
			"([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+" +
			"([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+" +
			"([0-9]+)\\s+([0-9]+)$");
	
	
	/**
	 * Update the interface usage map from /proc/self/net/dev
	 */
	private static void updateDataMap() {
		ArrayList<String> lines = new ArrayList<String>();
		
		//Read interface lines
		BufferedReader in = null;
		// If the file cannot be opened or read, the lines gathered so far are still processed, and
		// entries not in them keep their previous values.
		try {
			FileReader fstream = new FileReader(INTERFACE_FILE);
			try {
				in = new BufferedReader(fstream, 512);
				for (String line=in.readLine(); line!=null; line=in.readLine()) {
					lines.add(line);
				}
			} 
			catch (IOException e) {
				Log.e("Stats", "Could not read from file '"+INTERFACE_FILE+"'. ", e);
			}
		} 
		catch (FileNotFoundException e) {
			Log.e("Stats", "Could not open file '"+INTERFACE_FILE+"' for reading. ", e);
		}
		finally {
			if(in != null) {
				try {
					in.close();
				}
				catch (IOException e) {/*ignore*/}
			}
		}
		
		//Process lines
		for (String line: lines) {
			Matcher m = LINE_PATTERN.matcher(line);
			if (!m.matches()) {
				continue;
			}
			
			String interfaceName = m.group(1).trim();
			long receivedBytes = Long.parseLong(m.group(2));
			// Groups 2 to 9 are the receive fields and 10 to 17 the transmit fields, so group 10
			// is transmitted bytes.
			long transmittedBytes = Long.parseLong(m.group(10));
			
			// The entry is reused and its values overwritten, because the file holds running
			// totals rather than increments.
			InterfaceStats stats = sInterfacesStatsMap.get(interfaceName);
			if(stats == null) {
				stats = new InterfaceStats(interfaceName);
				sInterfacesStatsMap.put(interfaceName, stats);
			}
			stats.setBytesReceived(receivedBytes);
			stats.setBytesSent(transmittedBytes);
		}
	}
	
	
	/**
	 * Get all the latest registered calls and messages and update the usage map.
	 * 
	 * @param context
	 *            the context to operate on
	 */
	private static void updateUsageMaps(Context context) {
		getCalls(context, "calls_in", CallLog.Calls.INCOMING_TYPE);
		getCalls(context, "calls_out", CallLog.Calls.OUTGOING_TYPE);
		getCalls(context, "calls_missed", CallLog.Calls.MISSED_TYPE);
		
		getMessages(context, "sms_in", Uri.parse("content://sms/inbox"));
		getMessages(context, "sms_out", Uri.parse("content://sms/sent"));
	}
	
	
	/**
	 * Get calls and update call map of InterfaceStats
	 * 
	 * @param context the context to update the call map for
	 * @param name the name of the interface
	 * @param type the type of the calls to evaluate (outgoing calls, incoming calls, etc)
	 */
	private static void getCalls(Context context, String name, int type) {
		String[] selectionArgs = new String[1];
		String[] projection = {CallLog.Calls.DATE,
			CallLog.Calls.DURATION};
		ContentResolver resolver = context.getContentResolver();
		if(resolver == null) {
			throw new RuntimeException("could not get content resolver for context");
		}
		
		/*
		 * Get calls
		 */
		selectionArgs[0] = String.valueOf(type);
		Cursor cCalls = resolver.query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.TYPE+" = ?",
			selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
		if (cCalls != null) {
			if(cCalls.moveToFirst()) {
				// On the first sight of this entry in the process, LastDate is seeded from the
				// database, so calls counted by an earlier process are not counted again.
				InterfaceStats stats = sInterfacesStatsMap.get(name);
				if(stats==null) {
					/*
					 * Create interface in list
					 */
					stats = new InterfaceStats(name);
					sInterfacesStatsMap.put(name, stats);
					
					/*
					 * Read last call timestamp from db
					 */
					Cursor cursor = resolver.query(InterfaceStatsProvider.CONTENT_URI, PROJECTION,
						"InterfaceName = ?", new String[] {name}, null);
					if (cursor != null){
						if(cursor.moveToFirst()) {
							stats.setLastDate(cursor.getLong(9));
						}
						cursor.close();
					}
				}
				// tempLastDate starts at the old LastDate, so it stays unchanged when no newer
				// call exists.
				long minutes=0, quantity=0, tempLastDate=stats.getLastDate();
				boolean first=true;
				RoundingPolicy policy = new RoundingPolicy(context, type);
		
				// Calls come newest first, so the loop stops at the first call not newer than
				// LastDate.
				while(cCalls.getLong(0) > stats.getLastDate()) {
					/*
					 * Saved last date. Things are ordered by latest call date first
					 */ 
					if(first) {
						tempLastDate = cCalls.getLong(0);
						first=false;
					}
		
					/*
					 * Count calls that lasted, then apply the rounding policy
					 */
					int duration = cCalls.getInt(1);
					// Only calls with a positive duration add to the quantity; every duration,
					// zero included, goes through the rounding policy before being summed.
					if(duration > 0) {
						quantity++;
					}
					duration = policy.round(duration);
		
					/*
					 * Save duration for this call
					 */
					minutes += duration;
					
					/*
					 * Next call
					 */
					if(!cCalls.moveToNext()) {
						break;
					}
				}
		
				/*
				 * Save last date to ensure 100% correct and consequent logging 
				 * even in weird circumstances.
				 */
				stats.setLastDate(tempLastDate);
				
				/*
				 * Update present InterfaceStats
				 */
				stats.setBytesSent(minutes);
				stats.setQuantity(quantity);
			}
			else if(sInterfacesStatsMap.containsKey(name)) {
				// An emptied call log holds no new calls, so the last update's count is not added again.
				sInterfacesStatsMap.get(name).setBytesSent(0);
				sInterfacesStatsMap.get(name).setQuantity(0);
			}
			
			cCalls.close();
		}
	}
	
	
	/**
	 * Get messages and add to message list of InterfaceStats
	 * @param context the context
	 * @param name either "sms_in" or "sms_out"
	 * @param uri the uri to query messages from (inbox, sent, etc)
	 */
	private static void getMessages(Context context, String name, Uri uri) {
		ContentResolver resolver = context.getContentResolver();
		if(resolver == null) {
			throw new RuntimeException("could not get content resolver for context");
		}
		
		/*
		 * Get text messages
		 */
		Cursor cMessage = resolver.query(uri, null, null, null, "date DESC");
		if (cMessage != null) {
			if(cMessage.moveToFirst()) {
				InterfaceStats stats = sInterfacesStatsMap.get(name);
				if(stats == null) {
					/*
					 * Create interface in list
					 */
					stats = new InterfaceStats(name);
					sInterfacesStatsMap.put(name, stats);
					
					/*
					 * Read last message timestamp from db
					 */
					Cursor cursor = resolver.query(InterfaceStatsProvider.CONTENT_URI, PROJECTION,
						"InterfaceName = ?", new String[] {name}, null);
					if (cursor != null){
						if(cursor.moveToFirst()) {
							stats.setLastDate(cursor.getLong(9));
						}
						cursor.close();
					}
				}
				int messageCount = 0;
				long tempLastDate = stats.getLastDate();
				boolean first=true;
				
				// Inside this do-while, continue still runs moveToNext, so a message without a
				// date or body is skipped, and break stops at the first message not newer than
				// LastDate.
				do {
					/*
					 * Get body of message
					 */
					Cursor cursor = resolver.query(Uri.parse(uri+"/"+cMessage.getInt(0)), null,
						null, null, null);
					if (cursor != null) {
						if(!cursor.moveToFirst()) {
							cursor.close();
							continue;
						}
						int index = cursor.getColumnIndex("date");
						if(index == -1) {
							cursor.close();
							continue;
						}
						long date = cursor.getLong(index);
						if(date <= stats.getLastDate()) {
							cursor.close();
							break;
						}
						
						/*
						 * Saved last date. Things are ordered by latest message first
						 */ 
						if(first) {
							tempLastDate = date;
							first=false;
						}
						
						/*
						 * Count the parts of this message
						 */
						index = cursor.getColumnIndex("body");
						if(index == -1) {
							cursor.close();
							continue;
						}
						String msg = cursor.getString(index);
						if(msg == null) {
							cursor.close();
							continue;
						}
						int len = msg.length();
						// Up to 160 characters counts as one part; longer text counts in
						// 153-character parts, so 161 gives 2, 306 gives 2 and 307 gives 3.
						if(len<=160) {
							messageCount += 1;
						}
						else {
							messageCount += len/153;
							if(len%153>0) {
								++messageCount;
							}
						}
						
						cursor.close();
					}
				}
				while (cMessage.moveToNext());
		
				/*
				 * Save last date ensures 100% correct and consequent logging
				 * even in weird circumstances.
				 * 
				 * Rows are returned with first item being the latest message,
				 * second item second last, and so on.
				 */
				stats.setLastDate(tempLastDate);
		
				/*
				 * Update present InterfaceStats
				 */
				stats.setBytesSent(messageCount);
			}
			else if(sInterfacesStatsMap.containsKey(name)) {
				// An emptied folder holds no new messages, so the last update's count is not added again.
				sInterfacesStatsMap.get(name).setBytesSent(0);
			}
			cMessage.close();
		}
	}
	
	
	/*
	 * IntentService that updates interface stats and (re)sets counters.
	 */
	public static class UpdaterService extends IntentService {
		public UpdaterService() {
			super("StatsUpdateService");
		}
	
		@Override
		protected void onHandleIntent(Intent intent) {
			ContentResolver resolver = getContentResolver();
			
			/*
			 * Threshold levels for notifications
			 */
			int mediumBytesWarning = Configuration.getUsageThresholdMedium(this);
			int highBytesWarning = Configuration.getUsageThresholdHigh(this);
			int criticalBytesWarning = Configuration.getUsageThresholdCritical(this);
			
			
			/*
			 * Reset counters if needed
			 */
			Bundle extras = intent.getExtras();
			if(extras != null) {
				// When reset_calls is set, the type extra must be present, since equals is called
				// on it; it selects calls_in, calls_out or both.
				if(extras.getBoolean("reset_calls")) {
					if(extras.getString("type").equals("both") ||
							extras.getString("type").equals("calls_in")) {
						long in = Configuration.getCallsInLastReset(this);
						
						ContentValues values = new ContentValues();
						// Moving LastDate to the reset time excludes earlier calls; the in-memory
						// entry is changed too, because once loaded its LastDate is used instead
						// of the database value.
						values.put("LastDate", in);
						values.put("BytesSent", 0);
						getContentResolver().update(InterfaceStatsProvider.CONTENT_URI, values,
							"InterfaceName = ?",
							new String[]{"calls_in"});
						InterfaceStats stats = sInterfacesStatsMap.get("calls_in");
						if(stats != null) {
							stats.setLastDate(in);
						}
					}
					if(extras.getString("type").equals("both") ||
							extras.getString("type").equals("calls_out")) {
						long out = Configuration.getCallsOutLastReset(this);
						
						ContentValues values = new ContentValues();
						values.put("LastDate", out);
						values.put("BytesSent", 0);
						getContentResolver().update(InterfaceStatsProvider.CONTENT_URI, values,
							"InterfaceName = ?",
							new String[]{"calls_out"});
						InterfaceStats stats = sInterfacesStatsMap.get("calls_out");
						if(stats != null) {
							stats.setLastDate(out);
						}
					}
				}
				else if(extras.getBoolean("reset_quantities")) {					
					long in = Configuration.getCallsInLastReset(this);
					ContentValues values = new ContentValues();
					values.put("LastDate", in);
					values.put("BytesSent", 0);
					values.put("Quantity", 0);
					getContentResolver().update(InterfaceStatsProvider.CONTENT_URI, values,
						"InterfaceName = ?",
						new String[]{"calls_in"});
					InterfaceStats stats = sInterfacesStatsMap.get("calls_in");
					if(stats != null) {
						stats.setLastDate(in);
					}
					
					long out = Configuration.getCallsOutLastReset(this);
					values = new ContentValues();
					values.put("LastDate", out);
					values.put("BytesSent", 0);
					values.put("Quantity", 0);
					getContentResolver().update(InterfaceStatsProvider.CONTENT_URI, values,
						"InterfaceName = ?",
						new String[]{"calls_out"});
					stats = sInterfacesStatsMap.get("calls_out");
					if(stats != null) {
						stats.setLastDate(out);
					}
				}
			}
			
			
			/*
			 * Update counters
			 */
			if(updateInterfaceStats(this)) {
				/*
				 * Check for notifications
				 */
				Cursor cursor = resolver.query(InterfaceStatsProvider.CONTENT_URI, PROJECTION,
					null, null, null);
				if(cursor != null && cursor.moveToFirst()) {
					int level = 0;
					Notification notification = null;
					do {
						long limit = cursor.getLong(6);
		
						// Rows with a limit of 0 or less are skipped, which also avoids dividing
						// by zero.
						if(limit > 0) {
							int oldNotificationLevel = cursor.getInt(7);
							int notificationLevel = oldNotificationLevel;
							
							/*
							 * Calculate usage percentage
							 */
							long usageInPercent = (long) (1.0 *(cursor.getLong(2) +
									cursor.getLong(3))/limit * 100.0);
							String interfaceName = cursor.getString(1);
							
							/*
							 * Raise the stored notification warning level when a threshold
							 * is crossed. The critical check only applies to the cell
							 * interface and is skipped for thresholds of 0 or 105.
							 */
							if(interfaceName.equals(Device.getDevice().getCell(this)) &&
									usageInPercent>=criticalBytesWarning&&
									criticalBytesWarning!=0 &&
									criticalBytesWarning!=105 &&
									oldNotificationLevel < 3) {
								notificationLevel = 3;
								// level tracks the highest level reached by any row, so a single
								// notification reports the worst one.
								if(level < 3) {
									notification = new Notification(R.drawable.icon_notification, null,
										System.currentTimeMillis());
									level = 3;
								}
							}
							else if(usageInPercent>=highBytesWarning && oldNotificationLevel < 2) {
								notificationLevel = 2;
								if(level < 2) {
									notification = new Notification(R.drawable.icon_notification, null,
										System.currentTimeMillis());
									level = 2;
								}
							}
							else if(usageInPercent>=mediumBytesWarning && oldNotificationLevel < 1) {
								notificationLevel = 1;
								if(level < 1) {
									notification = new Notification(R.drawable.icon_notification, null,
										System.currentTimeMillis());
									level = 1;
								}
							}
							if(notificationLevel > oldNotificationLevel) {
								ContentValues values = new ContentValues();
								values.put("NotificationLevel", notificationLevel);
								
								resolver.update(InterfaceStatsProvider.CONTENT_URI, values,
									"_id="+cursor.getLong(0), null);
							}
						}
					}
					while(cursor.moveToNext());
					
					if(level > 0) {
						NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						Intent viewIntent = new Intent("android.intent.action.VIEW");
						viewIntent.setType("vnd.android.cursor.dir/stats.interfacestats");
						PendingIntent contentIntent = PendingIntent.getActivity(this, 0, viewIntent, 0);
						if(level == 3) {
							notification.setLatestEventInfo(this,
									getText(R.string.notification_usage_level_critical_title),
									getText(R.string.notification_usage_level_critical), contentIntent);
							// Reaching the critical level also disables wireless and records that
							// it was disabled.
							NetworkUtils.disableWirelessNetwork(this);
							Configuration.setWirelessDisabled(this, true);
						}
						else if(level == 2) {
							notification.setLatestEventInfo(this,
									getText(R.string.notification_usage_level_high_title),
									getText(R.string.notification_usage_level_high), contentIntent);
						}
						else if(level == 1) {
							notification.setLatestEventInfo(this,
									getText(R.string.notification_usage_level_medium_title),
									getText(R.string.notification_usage_level_medium), contentIntent);
						}
						// A fixed id makes each notification replace the previous one.
						mgr.cancel(Configuration.NOTIFICATION_ID_USAGE);
						mgr.notify(Configuration.NOTIFICATION_ID_USAGE, notification);
					}
				}
				if(cursor!=null) {
					cursor.close();
				}
			}
		}
	}
}
