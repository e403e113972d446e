/*
 * Builds one of three dialogs on one inflated layout, selected by an integer type. Type 1 shows an
 * about text with the app version, type 2 shows the localized what's-new HTML in a WebView, and
 * type 3 shows an unsupported-device notice. Any other type leaves a dialog with only the icon
 * set. For type 2, closing stores current as the seen version in prefs and then calls
 * checkDeviceSupport, so the context must be an InterfaceStatsList and current must not be null.
 */
package com.renmeza.statslibrary.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.backend.Configuration;
import com.renmeza.statslibrary.util.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class InformationDialog extends AlertDialog {

    /**
     * Create a new information dialog.
     * 
     * @param context
     *            The context.
     */
    public InformationDialog(final int type, final Context context, final String current, final SharedPreferences prefs) {
        super(context);
        // The view is inflated with no parent; each of the three branches attaches it with
        // setView.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.information_dialog, null);
        setIcon(R.drawable.icon);
        if (type == 1) {
            // about
            setTitle(R.string.about_dialog_title);
            setView(view);
            // set disclaimer text
            TextView disclaimer = (TextView) view.findViewById(R.id.information_dialog_disclaimer);
            // The version from Misc.getApplicationVersion fills the format argument of the
            // disclaimer string.
            disclaimer.setText(context.getString(R.string.about_dialog_disclaimer, Misc.getApplicationVersion(context)));
            ((TextView) view.findViewById(R.id.information_dialog_text)).setText(R.string.about_dialog_text);
            // add close button
            setButton(BUTTON_NEGATIVE, context.getText(R.string.button_close), (DialogInterface.OnClickListener) null);
        }
        else if (type == 2) {
            // update info
            setInverseBackgroundForced(true);
            setView(view);
            WebView webView = (WebView) view.findViewById(R.id.information_dialog_webview);
            // The HTML string is loaded directly, with no base URL and no history URL.
            webView.loadDataWithBaseURL(null, getInfoText(context), "text/html", "utf-8", null);
            // disable some views
            view.findViewById(R.id.information_dialog_disclaimer).setVisibility(View.GONE);
            view.findViewById(R.id.information_dialog_text).setVisibility(View.GONE);
            // add close button
            setButton(BUTTON_NEUTRAL, context.getText(R.string.button_close), new DialogInterface.OnClickListener() {

                // The version is written synchronously with commit before checkDeviceSupport runs;
                // the cast throws ClassCastException if the context is not an InterfaceStatsList.
                public void onClick(DialogInterface dialog, int which) {
                    // update saved version, we have seen the info!
                    prefs.edit().putString("version", current).commit();

                    // check if we need to show the unsupported message
                    ((InterfaceStatsList) context).checkDeviceSupport();
                }
            });
            // This one-time migration runs while the dialog is built, not when it is closed. When
            // current is exactly this version string and the stored mobile interface is svnet0,
            // the interface is reset to an empty string.
            if (current.equals("1.6.3")) {
                // update mobile interface if needed
                String cell = Configuration.getMobileInterface(context);
                if (!TextUtils.isEmpty(cell) && cell.equals("svnet0")) {
                    Configuration.setMobileInterface(context, "");
                }
            }

        }
        else if (type == 3) {
            // unsupported device info
            setTitle(R.string.unsupported_device_dialog_title);
            setView(view);
            // disable some views
            view.findViewById(R.id.information_dialog_disclaimer).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.information_dialog_text)).setText(R.string.unsupported_device_dialog_text);
            setButton(BUTTON_NEUTRAL, context.getText(R.string.button_ok), (DialogInterface.OnClickListener) null);
        }
    }

    /**
     * Reads whatsnew_de.html from the assets when the default locale's language is German,
     * otherwise whatsnew.html, and returns the whole file as one string. Lines are joined with no
     * separator because readLine strips the line endings. On IOException a fixed English message
     * is returned instead, so the WebView always receives a non-null string.
     */
    private String getInfoText(Context context) {
        BufferedReader bufferedReader = null;
        String whatsnew = null;
        StringBuffer buf = new StringBuffer();
        try {
            String language = Locale.getDefault().getLanguage();
            String readFile;
            if (language.equals(Locale.GERMAN.getLanguage())) {
                readFile = "whatsnew_de.html";
            } else {
                readFile = "whatsnew.html";
            }
            InputStream input = context.getResources().getAssets().open(readFile);
            // InputStreamReader is created without a charset, so the file is decoded with the
            // platform default.
            bufferedReader = new BufferedReader(new InputStreamReader(input));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                buf.append(line);
            }
            whatsnew = buf.toString();
        } catch (IOException e) {
            whatsnew = "An error occured while reading whatsnew html file";
        } finally {
            // Closing the reader also closes the asset stream; a failure on close is ignored, so
            // text already read is still returned.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        return whatsnew;
    }
    
}
