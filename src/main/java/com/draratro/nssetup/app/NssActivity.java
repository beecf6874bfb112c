/*
 * Hosts the setup screens by building a fresh NssViewManager on each resume and starting it, then
 * telling it when the activity pauses. A pause always ends the activity, so each visit begins with
 * a new manager. Back key releases go to the manager first, and the activity closes only when the
 * manager reports it had nothing to step back to.
 */
package com.draratro.nssetup.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.draratro.nssetup.app.log.NssLog;
import com.draratro.nssetup.app.view.NssViewManager;

public class NssActivity extends Activity {
    private static final String TAG = "NssActivity";

    private NssViewManager mNssViewManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NssLog.d(TAG, "onCreate()");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The custom title must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new manager each time is sound because onPause below finishes the activity, so no
        // earlier instance is resumed.
        mNssViewManager = new NssViewManager(this);
        mNssViewManager.start();
        NssLog.i(TAG, "onResume");
    }

    @Override
	public void onPause() {
		NssLog.i(TAG, "onPause()");
		mNssViewManager.onActivityPause();
		// Finishing here means leaving the screen ends the activity instead of keeping it on the
		// back stack.
		if (!isFinishing()) {
			finish();
		}
		super.onPause();
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	      NssLog.d(TAG, "onKeyUp");
	      // A canceled back release falls through to the default handling.
	      if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
	        // A false result means the manager had no earlier screen to return to, so the activity
	        // closes.
	        if (mNssViewManager.back() == false) {
	        	finish();
	        }
	      } else {
	    	  NssLog.i(TAG, "super.onKeyUp()");
	    	  NssLog.i(TAG, "Canceled = " + event.isCanceled());
	    	  return super.onKeyUp(keyCode, event);
	      }
	      return true;
    }

}
