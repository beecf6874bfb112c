/*
 * Shows the progress screen while the chosen network is set up on the speaker, and moves to a
 * result view when the model reports back. onResume lays out the screen, asks the model to check
 * the access key, and starts a one-second tick that times out into the setup-failed view. Each
 * successful model callback updates the progress label and starts the next step: access key, then
 * sending AP data to the speaker, then checking the speaker setup. Each failure callback moves to
 * its own error view. A cancel dialog, rebuilt on each layout, lets the user stop setup with Back,
 * and onPause closes it.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;

/*
 * Setting up network.
 */
public class NssViewSettingup extends NssViewBase {
    private static final String TAG = NssViewSettingup.class.getSimpleName();

    private static NssViewSettingup instance = null;

    private TextView mWhichProgress;

    private ProgressBar mProgressBar;
    private static final int SEEKBAR_INTERVAL = 1; // second
    private static final int SEEKBAR_INTERVAL_IN_MILLIS = SEEKBAR_INTERVAL * 1000;

    /**
     * Timeout in ticks of SEEKBAR_INTERVAL seconds; the bar uses it as its maximum.
     */
    private static int PROGRESSBAR_MAX = 180; // seconds

    private AlertDialog mCancelDialog;

    /**
     * Each tick adds one step while active. The first tick comes one second after onResume, so
     * progress reaches 180 at about 180 seconds, and the tick at about 181 seconds moves to the
     * setup-failed view.
     */
    private Runnable runnableForSeekBar = new Runnable() {
        public void run() {
            if (mIsActive) {

                if (PROGRESSBAR_MAX <= mProgressBar.getProgress()) {
                    NssLog.d(TAG, "ProgressBar reached MAX.");
                    transit(NssViewSetupFailed.getInstance(mActivity));
                } else {
                    mProgressBar.setProgress(mProgressBar.getProgress() + 1);
                    // Reposts this same runnable, which is the object that removeCallbacks in
                    // onResume looks for.
                    mHandler.postDelayed(this, SEEKBAR_INTERVAL_IN_MILLIS);
                }
            } else {
                // When inactive, the bar is reset and nothing is reposted, so the chain stops.
                mProgressBar.setProgress(0);
                NssLog.d(TAG, "ProgressBar set to zero.");
            }
        }
    };

    private NssViewSettingup(Activity activity) {
        super(activity);
    }

    public static NssViewSettingup getInstance(Activity activity) {
        if (null == instance) {
            instance = new NssViewSettingup(activity);
        }
        return instance;
    }

    @Override
    protected void onResume() {
        // Both runnables go to mHandler: this one now, the tick one second later. The handler runs
        // them in time order, so setLayout has set mProgressBar before the first tick reads it.
        mHandler.post(new Runnable() {
            public void run() {
                NssLog.d(TAG, "onResume()");
                setLayout();
                mIsActive = true;
                // Starts the first setup step; the result arrives in onCorrectPasswordInput or
                // onIncorrectPasswordInput.
                mNssModel.checkAccessKey();
            }
        });
        mHandler.removeCallbacks(runnableForSeekBar);
        mHandler.postDelayed(runnableForSeekBar, SEEKBAR_INTERVAL_IN_MILLIS);
    }

    @Override
    protected void onPause() {
        // Closes the cancel dialog if it is open, so it does not stay over the next view.
        if ((mCancelDialog != null) && (mCancelDialog.isShowing())) {
            mCancelDialog.cancel();
        }
        mIsActive = false;
        NssLog.d(TAG, "onPause()");
    }

    @Override
    protected void setLayout() {
        mActivity.setContentView(R.layout.a08_setting_progress);

        setTitle(R.string.a08_ns_setting_title);

        mWhichProgress = (TextView)mActivity.findViewById(R.id.in_which_setting_progress);
        mWhichProgress.setText(mActivity.getText(R.string.a08_in_which_setting_password));
        mProgressBar = (ProgressBar)mActivity.findViewById(R.id.setting_seek_bar);
        mProgressBar.setMax(PROGRESSBAR_MAX);
        mProgressBar.setEnabled(false);

        // A new cancel dialog is built on each layout, for the content that has just been set.
        createCancelDialog();
    }

    @Override
    public void destroy() {
        mNssModel.removeNssModelListener(this);
        instance = null;
        mNssModel.loadInitialWifiSetting();
    }

    /**
     * While active, Back shows the cancel dialog and returns true; once inactive, it returns false
     * and shows nothing.
     */
    @Override
    public boolean transitBack() {
        if (mIsActive) {
            showCancelDialog();
        }
        return mIsActive;
    }

    @Override
    public void onConfiguredNetworkHasTrouble() {
        transit(NssViewConfiguredNetworkTrouble.getInstance(mActivity));
    }

    @Override
    public void onCorrectPasswordInput() {
        mHandler.post(new Runnable() {
            public void run() {
                mWhichProgress.setText(mActivity.getText(R.string.a08_in_which_setting_information));
            }
        });
        // Second step: the AP data goes to the speaker, ending in onSetApDataToSpeakerFinished or
        // onSetApDataToSpeakerFailed.
        mNssModel.setApDataToSpeaker();
    }

    @Override
    public void onIncorrectPasswordInput() {
        transit(NssViewIncorrectAccesskeyInput.getInstance(mActivity));
    }

    @Override
    public void onManualInputNetworkHasTrouble() {
        transit(NssViewManualInputNetworkTrouble.getInstance(mActivity));
    }

    @Override
    public void onSetApDataToSpeakerFinished() {
        NssLog.d(TAG, "onSetApDataToSpeakerFinished()");
        mHandler.post(new Runnable() {
            public void run() {
                mWhichProgress.setText(mActivity.getText(R.string.a08_in_which_setting_connection));
            }
        });
        // Last step: the result arrives in onNsSetupComplete or onNsSetupFailed.
        mNssModel.checkSpeakerSetup();
    }

    @Override
    public void onSetApDataToSpeakerFailed() {
        NssLog.d(TAG, "onSetApDataToSpeakerFailed()");
        transit(NssViewNsCommunicationFailed.getInstance(mActivity));
    }

    @Override
    public void onNsSetupComplete() {
        transit(NssViewSetupComplete.getInstance(mActivity));
    }

    @Override
    public void onNsSetupFailed() {
        transit(NssViewSetupFailed.getInstance(mActivity));
    }

    private void createCancelDialog() {
        AlertDialog.Builder cancelDialogBuilder = new AlertDialog.Builder(mActivity);
        // Yes closes the dialog and finishes the activity, ending setup. No only closes the dialog
        // and leaves the progress running.
        mCancelDialog = cancelDialogBuilder
                .setPositiveButton(mActivity.getText(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mCancelDialog.cancel();
                                mActivity.finish();
                            }
                        })
                .setNegativeButton(mActivity.getText(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mCancelDialog.cancel();
                            }
                        })
                .setMessage(R.string.a13_if_setting_cancel)
                .create();
    }

    private void showCancelDialog() {
        mCancelDialog.show();
    }
}
