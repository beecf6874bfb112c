package com.draratro.nssetup.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.nssetup.app.dialog.CopyrightDialogCreator;
import com.draratro.nssetup.app.log.NssLog;

public class WelcomeActivity extends Activity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();
    private static final String NAVIGATION_URL = "http://vendor.example/help";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, or Android throws;
		// setFeatureInt then installs the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a01_welcome);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.custom_title);
		title.setText(R.string.a01_welcome_string);
        
		/*
		 * Set On Click Listener for Setup Button
		 */
        Button button = (Button) findViewById(R.id.setup_button);
        button.setOnClickListener(new OnClickListener() {        	        	        	
            @Override
            public void onClick(View v) {     
            	
            	NssLog.w(TAG, "Tapped");            	
            	// Disabling the button stops a quick second tap from starting NssActivity twice
            	// while the first launch is in progress.
            	v.setEnabled(false);
            	
				Intent intent = new Intent(getApplicationContext(), 
						NssActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
            }
        });
        
        /*
         * Set On Click Listener for Users Guide Button
         */
        TextView usersGuideButton = (TextView) findViewById(R.id.users_guide_button);
        usersGuideButton.setOnClickListener(new OnClickListener() {
        	        	
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(NAVIGATION_URL);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
        
        /*
         * Set On Click Listener for Information Button
         */
        Button infoButton = (Button) findViewById(R.id.information_button);
        // The dialog is built once here and reused on every tap; its OK button only cancels it.
        final AlertDialog dialog = (new CopyrightDialogCreator(this){

			@Override
			public void onOkButtonClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
        }).create();
        
        infoButton.setOnClickListener(new OnClickListener(){
        	
			@Override
			public void onClick(View v) {
				// Skips show while the dialog is already visible, so repeated taps do nothing.
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
        Button button = (Button) findViewById(R.id.setup_button);
        // Undoes the disable done in the setup click handler, so the button works again after
        // returning from NssActivity.
        button.setEnabled(true);
	}
	
}
