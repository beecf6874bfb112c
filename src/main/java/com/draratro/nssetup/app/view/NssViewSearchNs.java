/*
 * Shows the speaker search screen and drives the search until it leads to another view. onResume
 * lays out the screen, starts a one-second tick that fills a 120-step progress bar, and asks the
 * model to wait for the network state. The model then calls back in a chain: network check
 * finished, then speaker search, then AP search, and each result moves to a matching view through
 * transit. mIsActive is shared by the tick, the callbacks and transit, so once the view is paused
 * the tick stops and later results do nothing. A single lazily built instance is kept until
 * destroy clears it.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;

/*
 * Search for initial JBConnect NS
 */
public class NssViewSearchNs extends NssViewBase {
    private static final String TAG = NssViewSearchNs.class.getSimpleName();

    /**
     * Shared instance returned by getInstance; it is null again after destroy, so the next call
     * builds a fresh view.
     */
    private static NssViewSearchNs instance = null;

    private ProgressBar mProgressBar;
    private TextView mWhichProgress;

    private static final int PROGRESSBAR_MAX = 120; // seconds
    private static final int SEEKBAR_INTERVAL = 1; // second
    private static final int SEEKBAR_INTERVAL_IN_MILLIS = SEEKBAR_INTERVAL * 1000;

    /**
     * Runs once per second while active; onResume posts the first run with no delay, so progress
     * reaches 120 after about 119 seconds and the run one second later moves to the not-found
     * view.
     */
    private Runnable runnableForSeekBar = new Runnable() {
        public void run() {
            if (mIsActive) {
                if (PROGRESSBAR_MAX <= mProgressBar.getProgress()) {
                    transit(NssViewNsNotFound.getInstance(mActivity));
                } else {
                    mProgressBar.setProgress(mProgressBar.getProgress() + 1);
                    mHandler.postDelayed(runnableForSeekBar, SEEKBAR_INTERVAL_IN_MILLIS);
                }
            } else {
                // When inactive, progress is reset to zero and the runnable does not post itself
                // again, which ends the tick chain.
                mProgressBar.setProgress(0);
            }
        }
    };

    private NssViewSearchNs(Activity activity) {
        super(activity);
        NssLog.i(TAG, "Create new instance.");
    }

    public static NssViewSearchNs getInstance(Activity activity) {
        if (null == instance) {
            instance = new NssViewSearchNs(activity);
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
                // Drops any tick still queued so that a second onResume does not start a second
                // chain that counts twice as fast.
                mHandler.removeCallbacks(runnableForSeekBar);
                mHandler.post(runnableForSeekBar);
                // Starts the model side of the search; its result comes back through
                // onNetworkStateCheckFinish.
                mNssModel.waitNetworkStateToBeComplete();
            }
        });
    }

    @Override
    protected void onPause() {
        mIsActive = false;
        NssLog.d(TAG, "onPause()");
    }

    @Override
    protected void transit(NssViewBase nextControl) {
        // Ignored while inactive. onPause runs first, so a tick that is already queued sees
        // mIsActive false and stops.
        if (mIsActive) {
            onPause();
            mProgressBar.setProgress(0);
            nextControl.onResume();
        }
    }

    @Override
    protected boolean transitBack() {
        if (mIsActive) {
            NssLog.d(TAG, "transitBack()");
            onPause();
        }
        // Returns false in every case, after pausing the view if it was active.
        return false;
    }

    @Override
    public void onNetworkStateCheckFinish() {
        // The current Wi-Fi setting is saved before the speaker search; destroy loads it back.
        mNssModel.saveInitialWifiSetting();
        mNssModel.searchJBConnectSpeaker();
    }

    @Override
    public void onJBConnectNsFound() {
        mHandler.post(new Runnable() {
            public void run() {
                mWhichProgress.setText(mActivity.getText(R.string.a03_in_which_search_information));
            }
        });
        // The label is changed on the handler, while the AP search starts at once; its result
        // arrives in onApSearchingFinished or onApSearchingFailed.
        mNssModel.searchApAvailable();
    }

    @Override
    public void onJBConnectNsNotFound() {
        NssLog.i(TAG, "JBConnectSpeakerNotFound");
        transit(NssViewNsNotFound.getInstance(mActivity));
    }

    @Override
    public void onApSearchingFinished() {
        if (mIsActive) {
            mHandler.post(new Runnable() {
                public void run() {
                    // If the speaker can see the AP that was in use at the start, the user is
                    // asked to confirm it; otherwise the user picks an AP.
                    if (mNssModel.initialApIsSeenFromSpeaker()) {
                        NssLog.d(TAG, "Current AP is seen from speaker.");
                        transit(NssViewConfirmCurrentAP.getInstance(mActivity));
                    } else {
                        NssLog.d(TAG, "Current AP is not seen from speaker.");
                        transit(NssViewSelectAp.getInstance(mActivity));
                    }
                }
            });
        }
    }

    @Override
    public void onApSearchingFailed() {
        NssLog.d(TAG, "No AP found.");
        transit(NssViewSelectAp.getInstance(mActivity));
    }

    @Override
    protected void setLayout() {

        mActivity.setContentView(R.layout.a03_searching_progress);

        setTitle(R.string.a03_ns_searching_title);

        mWhichProgress = (TextView)mActivity.findViewById(R.id.in_which_searching_progress);
        mWhichProgress.setText(mActivity.getText(R.string.a03_in_which_search_speaker));

        mProgressBar = (ProgressBar)mActivity.findViewById(R.id.searching_seek_bar);
        mProgressBar.setMax(PROGRESSBAR_MAX);
        // The bar only shows elapsed time, so it is disabled to keep the user from changing it.
        mProgressBar.setEnabled(false);

        NssLog.i(TAG, "setLayout() finished.");
    }

    @Override
    public void destroy() {
        mNssModel.removeNssModelListener(this);
        instance = null;
        mNssModel.loadInitialWifiSetting();
    }
}
