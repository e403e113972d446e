/*
 * Crash hook at the application level that turns an uncaught exception into a report screen on the
 * listed early SDK levels. onCreate creates the report builder and installs this object as the
 * default handler in the same branch. When a thread then dies, uncaughtException captures the
 * stack trace and has DeviceInformations build the report. It then schedules ErrorReporterActivity
 * to receive the report and ends the process.
 */
package com.renmeza.statslibrary.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.renmeza.statslibrary.ui.ErrorReporterActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandler extends Application implements Thread.UncaughtExceptionHandler {
	DeviceInformations infos;

	public void onCreate() {
		super.onCreate();
		// SDK is compared as a string, so only the exact values 3 through 7 install the handler;
		// otherwise infos stays null and the default handler is not replaced.
		if (Build.VERSION.SDK.equals("3") || Build.VERSION.SDK.equals("4") || Build.VERSION.SDK.equals("5") || Build.VERSION.SDK.equals("6") || Build.VERSION.SDK.equals("7")) {
			// Android v1.5 - v2.1
			infos = new DeviceInformations(this);
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void uncaughtException(Thread t, Throwable e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		String stacktrace = result.toString();
		printWriter.close();

		Intent intent = new Intent().setClassName(getPackageName(), ErrorReporterActivity.class.getName())
				.setAction("com.renmeza.stats.ACTION_ERROR_REPORTER")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("com.renmeza.stats.REPORT", infos.createDeviceReport(stacktrace));

		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The alarm hands the launch to the system about two seconds ahead, so it still fires
		// after System.exit ends this process.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK));

		System.exit(-1);

	}
}
