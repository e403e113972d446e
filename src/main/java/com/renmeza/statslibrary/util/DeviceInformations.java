/*
 * Builds a plain-text diagnostic report about the running app and device. The constructor
 * snapshots package and Build fields once. createDeviceReport joins that snapshot with storage
 * sizes measured at call time, an optional stack trace, per-interface byte counters parsed from
 * the process's network device table, and the mobile and Wi-Fi interface names stored in
 * Configuration. The Context given to the constructor is kept for that last lookup.
 */
package com.renmeza.statslibrary.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.renmeza.statslibrary.backend.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInformations {

	/**
	 * Matches one interface line: a name up to the first colon, then sixteen whitespace-separated
	 * counters. Header lines do not carry sixteen numbers, so they fail to match and are skipped.
	 */
	private static final Pattern LINE_PATTERN = Pattern.compile("^(.*?):\\s*([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)$");
	private static final String INTERFACE_FILE = "/proc/self/net/dev";

	private String VersionName;
	private String PackageName;
	private String AndroidVersion;
	private String Brand;
	private String Device;
	private String Model;
	private String Product;
	private String ID;
	private String Type;
	private String Tags;
	private Context context = null;

	public DeviceInformations(Context ctx) {
		context = ctx;
		// Runs eagerly, so every later report uses this same snapshot.
		CollectInformations(ctx);
	}

	public String createDeviceReport(String stacktrace){
		String report = "";
		Date CurDate = new Date();
		report += "Report informations collected on : " + CurDate.toString();
		report += "\n";
		report += "\n";
		report += "Informations :";
		report += "\n";
		report += "==============";
		report += "\n";
		report += "\n";
		report += CreateInformationString();
		// A null or empty stack trace omits the whole Stack section.
		if (stacktrace != null && !stacktrace.equals("")) {
			report += "\n\nStack : \n";
			report += "======= \n\n";
			report += stacktrace;
		}

		report += "\n\n";
		report += "Interfaces: \n";
		report += "============ \n\n";
		report += getInterfaces();

		report += "\n";
		report += "Stored interfaces: \n";
		report += "================== \n\n";

		report += "Mobile: " + Configuration.getMobileInterface(context) + "\n";
		report += "Wifi: " + Configuration.getWifiInterface(context) + "\n";

		return report;
	}

	/**
	 * If the package lookup throws, every field stays null, because the Build values are assigned
	 * only after getPackageInfo; the report then prints null for each.
	 */
	private void CollectInformations(Context CurContext) {
		PackageInfo pi;
		try {
			PackageManager pm = CurContext.getPackageManager();
			pi = pm.getPackageInfo(CurContext.getPackageName(), 0);
			VersionName = pi.versionName;
			PackageName = pi.packageName;
			AndroidVersion = Build.VERSION.RELEASE;
			Brand = Build.BRAND;
			Device = Build.DEVICE;
			ID = Build.ID;
			Model = Build.MODEL;
			Product = Build.PRODUCT;
			Tags = Build.TAGS;
			Type = Build.TYPE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private String CreateInformationString() {
		String ReturnVal = "";
		ReturnVal += "App Version : " + VersionName;
		ReturnVal += "\n";
		ReturnVal += "Package : " + PackageName;
		ReturnVal += "\n";
		ReturnVal += "Android Version : " + AndroidVersion;
		ReturnVal += "\n";
		ReturnVal += "Brand : " + Brand;
		ReturnVal += "\n";
		ReturnVal += "Device : " + Device;
		ReturnVal += "\n";
		ReturnVal += "ID : " + ID;
		ReturnVal += "\n";
		ReturnVal += "Model : " + Model;
		ReturnVal += "\n";
		ReturnVal += "Product : " + Product;
		ReturnVal += "\n";
		ReturnVal += "Tags : " + Tags;
		ReturnVal += "\n";
		ReturnVal += "Type : " + Type;
		ReturnVal += "\n";
		ReturnVal += "Total Internal memory : " + getTotalInternalMemorySize();
		ReturnVal += "\n";
		ReturnVal += "Available Internal memory : " + getAvailableInternalMemorySize();
		return ReturnVal + "\n";
	}

	/**
	 * Block size and count are held as long, so the product is computed in long: 1000 blocks of
	 * 4096 bytes gives 4096000 with no int overflow.
	 */
	private long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	private long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/** Get interfaces */
	private String getInterfaces() {

		String returnValue = "";

		BufferedReader in = null;
		Matcher line = null;
		ArrayList<String> lines = new ArrayList<String>();

		try {
			// All lines are read before any parsing; if the file cannot be opened, the error is
			// logged and the section comes out empty, and a read error keeps only the lines read
			// so far.
			FileReader fstream = new FileReader(INTERFACE_FILE);

			try {
				in = new BufferedReader(fstream, 512);
				String read;

				while ((read = in.readLine()) != null) {
					lines.add(read);
				}
			} catch (IOException e) {
				Log.e("Stats",
						"Could not read from file '" + INTERFACE_FILE + "'. ", e);
			}
		} catch (FileNotFoundException e) {
			Log.e("Stats", "Could not open file '" + INTERFACE_FILE
					+ "' for reading. ", e);
		} finally {
			// Closing is best effort: a close failure is ignored, since the lines are already in
			// memory.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		for (String i : lines) {
			line = LINE_PATTERN.matcher(i);
			if (line.matches()) {
				// The name is trimmed because the captured text includes the padding in front of
				// it.
				String interfaceName = line.group(1).trim();

				long bytesReceived = Long.parseLong(line.group(2));
				// Group 10 is the ninth counter, the first transmit column in that table's layout,
				// just as group 2 is the first receive column; the regex admits only digits, so
				// parsing fails only on values beyond the long range.
				long bytesSent = Long.parseLong(line.group(10));

				returnValue += "Interface name: " + interfaceName + "\n";
				returnValue += "Bytes in: " + bytesReceived + "\n";
				returnValue += "Bytes out: " + bytesSent + "\n\n";
			}
		}

		return returnValue;
	}

}
