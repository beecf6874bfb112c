/*
 * Asks whether to set up with the access point the device started on, whose SSID is shown, or to
 * choose a different one. Choosing the same AP marks it as the one to use and asks the model to
 * check its security. The model answers through onSecurityNoneApSelected or onSecurityApSelected,
 * which go to the setup or password screen. The other button goes to AP selection. Like the other
 * views, the instance is a lazily created singleton that destroy clears.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;

public class NssViewConfirmCurrentAP extends NssViewBase {
    private static final String TAG = NssViewConfirmCurrentAP.class.getSimpleName();
    private static NssViewConfirmCurrentAP instance;

    /*
     * Notification for security None AP
     */
    private AlertDialog mSecurityNoneDialog;

    /**
     * This is constructor of NssViewConfirmCurrentAP.
     */
    private NssViewConfirmCurrentAP(Activity activity) {
        super(activity);
    }

    /**
     * This method returns NssViewConfirmCurrentAP instance.
     * 
     * @return NssViewConfirmCurrentAP instance.
     */
    public static NssViewConfirmCurrentAP getInstance(Activity activity) {
        if (instance == null) {
            instance = new NssViewConfirmCurrentAP(activity);
        }
        return instance;
    }

    @Override
    protected void onResume() {
        // Activation and layout run on the handler, so callbacks that arrive before then see
        // mIsActive still false.
        mHandler.post(new Runnable() {
            public void run() {
                NssLog.d(TAG, "onResume()");
                mIsActive = true;
                setLayout();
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
        mActivity.setContentView(R.layout.a05_confirm_current_ap);
        setTitle(R.string.a05_connect_same_ap_title);
        ((TextView) mActivity.findViewById(R.id.ap_ssid)).setText(mNssModel
                .getInitialApSsid());

        ((Button) mActivity.findViewById(R.id.connect_same_ap_button))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The initial AP must be marked as selected before the security check
                        // runs, so the check applies to it; the result arrives later through the
                        // two callbacks below.
                        mNssModel.setInitialApToUse();
                        mNssModel.checkSelectedApSecurity();
                    }
                });

        ((Button) mActivity.findViewById(R.id.connect_different_ap_button))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        transit(NssViewSelectAp.getInstance(mActivity));
                    }
                });

        // The button listeners read the field when clicked, so they act on whichever dialog the
        // field holds at that time.
        mSecurityNoneDialog = new AlertDialog.Builder(mActivity)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSecurityNoneDialog.dismiss();
                        transit(NssViewSettingup.getInstance(mActivity));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSecurityNoneDialog.dismiss();
                    }
                }).create();

    }

    @Override
    public void destroy() {
        mNssModel.removeNssModelListener(this);
        instance = null;
        // Restores the initial Wi-Fi setting through the model after this view stops listening.
        mNssModel.loadInitialWifiSetting();
    }

    @Override
    /**
     * proceed to setup for an AP without security
     */
    public void onSecurityNoneApSelected() {
        // Model callbacks can arrive while this view is paused; they are ignored unless it is
        // active.
        if (mIsActive) {
            transit(NssViewSettingup.getInstance(mActivity));
        }
    }

    @Override
    public void onSecurityApSelected() {
        if (mIsActive) {
            // A secured AP needs an access key, so setup goes through password input first.
            transit(NssViewInputPassword.getInstance(mActivity));
        }
    }
}
