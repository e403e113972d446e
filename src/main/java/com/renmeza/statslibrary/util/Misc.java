/*
 * Two static helpers: one hands a plain-text email to whichever app the user picks, the other
 * reads the installed package's version name.
 */
package com.renmeza.statslibrary.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.renmeza.statslibrary.R;

/**
 * Small helpers shared by the screens: sending an email and reading the app's version.
 */
public final class Misc {

	/**
	 * Holds only static methods; no instances.
	 */
	private Misc() {
	}

	/**
	 * Opens an email with the given subject and body through a chooser of the installed mail apps.
	 * @param context the context to start the chooser from
	 * @param subject the email's subject
	 * @param body the email's text
	 */
	public static void sendEmail(Context context, String subject, String body) {
		// The chooser is shown every time, even when only one app can send text/plain.
		Intent intent = new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(intent, context.getText(R.string.email_send_with)));
	}

	/**
	 * Returns the app's version name.
	 * @param context the context
	 * @return the package's versionName, or an empty string if it can't be read
	 */
	public static String getApplicationVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A null versionName and a missing package both come back as an empty string, so
			// callers can compare without a null check.
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
