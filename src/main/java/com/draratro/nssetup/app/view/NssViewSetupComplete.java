/*
 * Shows the final setup screen. On resume it sets the completion layout and asks the model to save
 * the completion time. A sound-check button forwards to the model. The OK button pauses this view,
 * starts TutorialActivity and finishes the current activity. One instance is kept in a static
 * field until destroy clears it; destroy also unregisters from the model and reloads the initial
 * Wi-Fi setting.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.TutorialActivity;
import com.draratro.nssetup.app.log.NssLog;

public class NssViewSetupComplete extends NssViewBase {
    private static final String TAG = NssViewSetupComplete.class.getSimpleName();

    private static NssViewSetupComplete instance = null;

    private NssViewSetupComplete(Activity activity) {
        super(activity);
    }

    public static NssViewSetupComplete getInstance(Activity activity) {
        if (null == instance) {
            instance = new NssViewSetupComplete(activity);
        }
        return instance;
    }

    @Override
    protected void onResume() {
        NssLog.d(TAG, "onResume()");
        mHandler.post(new Runnable() {
            public void run() {
                mIsActive = true;
                setLayout();
                // Runs after setLayout, and again on each resume, so the stored time reflects the
                // latest display of this screen.
                mNssModel.saveSetupCompletedTime();
            }
        });
    }

    @Override
    protected void onPause() {
        mIsActive = false;
        NssLog.d(TAG, "onPause()");
    }

    @Override
    protected void setLayout() {
        mActivity.setContentView(R.layout.a09_setup_complete);
        setTitle(R.string.a09_ns_setting_complete_title);

        // Set standard color (from Button)
        TextView text = (TextView)mActivity.findViewById(R.id.check_sound_text);
        Button button = (Button)mActivity.findViewById(R.id.check_sound_button);
        // Copies the button's default text color onto the label so both texts match.
        int standardTextColor = button.getTextColors().getDefaultColor();
        text.setTextColor(standardTextColor);

        Button buttonSound = (Button)mActivity.findViewById(R.id.check_sound_button);
        buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNssModel.checkSound();
            }
        });

        Button buttonOk = (Button)mActivity.findViewById(R.id.complete_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the view inactive before leaving, so a later transitBack skips
                // onPauseBack.
                onPause();
                Intent i = new Intent(mActivity.getApplicationContext(),
                            TutorialActivity.class);
                i.setAction(Intent.ACTION_VIEW);
                mActivity.startActivity(i);
                // Finishing removes this activity, so going back from the tutorial does not return
                // here.
                mActivity.finish();
            }
        });
    }

    @Override
    public void destroy() {
        mNssModel.removeNssModelListener(this);
        instance = null;
        mNssModel.loadInitialWifiSetting();
    }

    @Override
    public boolean transitBack() {
        if (mIsActive) {
            onPauseBack();
        }
        // Always false: the caller handles the rest of any back transition.
        return false;
    }
}
