/*
 * Shows a screen that names the current device model and offers two email actions through
 * Misc.sendEmail. One sends a blank contact request, and the other sends a device report built by
 * DeviceInformations. The heading image is always set to the supported icon and the report button
 * is always made visible, whatever the device.
 */
package com.renmeza.statslibrary.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeza.statslibrary.R;
import com.renmeza.statslibrary.util.DeviceInformations;
import com.renmeza.statslibrary.util.Misc;

import java.text.MessageFormat;

/**
 * Show message if support need to be improved for the device
 */
public class HelpImproveActivity extends Activity {

    /**
     * Action for Intent to start the activity
     */
    public static final String ACTION_START_HELP_IMPROVE = "com.renmeza.stats.ACTION_START_HELP_IMPROVE";

    /**
     * Title for the email
     */
    private static final String emailGetInContact = "Please contact me";
    /**
     * Subject for the email that carries the device report.
     */
    private static final String emailUnsupportedDevice = "Unsupported device report";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.help_improve);
        
        ImageView headingImage = (ImageView)findViewById(R.id.help_improve_headingimage_supported);
        TextView headingText = (TextView)findViewById(R.id.help_improve_headingtext_supported);
        
		Button contactButton = (Button)findViewById(R.id.help_improve_button_contact);
		contactButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The body is empty, so only the subject identifies the request.
				Misc.sendEmail(HelpImproveActivity.this, emailGetInContact, "");
			}
			
		});
        
        headingImage.setImageResource(R.drawable.device_supported);
        Button notsupportedButton = (Button)findViewById(R.id.help_improve_button_notsupported);

        notsupportedButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// A new report is built on every click, with null passed to createDeviceReport.
				Misc.sendEmail(HelpImproveActivity.this, emailUnsupportedDevice, new DeviceInformations(HelpImproveActivity.this).createDeviceReport(null));
			}
		});
        // The button is made visible unconditionally, so its visibility in the layout has no
        // effect here.
        notsupportedButton.setVisibility(View.VISIBLE);
        String msg = getResources().getString(R.string.help_improve_device_supported_0);
        // The resource text is used as a MessageFormat pattern whose first argument, {0}, receives
        // Build.MODEL; MessageFormat treats single quotes as escapes, so an apostrophe in the
        // resource must be written twice to appear.
        msg = MessageFormat.format(msg, Build.MODEL);
        headingText.setText(msg);
	}

}
