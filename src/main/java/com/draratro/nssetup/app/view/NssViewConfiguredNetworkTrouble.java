/*
 * Shows a screen reporting trouble with the selected access point and offers a button that opens
 * the system Wi-Fi settings. A single shared instance is created lazily by getInstance and cleared
 * by destroy. onResume posts activation and layout building to the handler. onPause clears
 * mIsActive, and transitBack only calls onPauseBack while the view is active. destroy stops model
 * callbacks, drops the shared instance and has the model reload the initial Wi-Fi setting.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;

public class NssViewConfiguredNetworkTrouble extends NssViewBase {
    private static final String TAG = NssViewConfiguredNetworkTrouble.class
            .getSimpleName();
    /**
     * Shared instance; it survives until destroy() clears it, after which the next getInstance
     * call builds a new view bound to the activity passed then.
     */
    private static NssViewConfiguredNetworkTrouble instance;

    /**
     * This is constructor of NssViewConfiguredNetworkTrouble.
     */
    private NssViewConfiguredNetworkTrouble(Activity activity) {
        super(activity);
    }

    /**
     * This method returns NssViewConfiguredNetworkTrouble instance.
     * 
     * @return NssViewConfiguredNetworkTrouble instance.
     */
    public static NssViewConfiguredNetworkTrouble getInstance(Activity activity) {
        // The activity argument is only used when no instance exists; later calls return the
        // existing view with its original activity.
        if (instance == null) {
            instance = new NssViewConfiguredNetworkTrouble(activity);
        }
        return instance;
    }

    @Override
    protected void onResume() {
        NssLog.d(TAG, "onResume()");
        // The flag and the layout are set inside the posted runnable, so mIsActive stays false
        // until the handler runs it.
        mHandler.post(new Runnable() {
            public void run() {
                mIsActive = true;
                setLayout();
            }
        });
    }

    @Override
    protected void onPause() {
        NssLog.d(TAG, "onPause()");
        mIsActive = false;
    }

    @Override
    public void destroy() {
        // Removing the listener first stops model callbacks before the shared instance is dropped.
        mNssModel.removeNssModelListener(this);
        instance = null;
        mNssModel.loadInitialWifiSetting();
    }

    @Override
    public boolean transitBack() {
        // Back is only handled while active; the method returns false in every case.
        if (mIsActive) {
            onPauseBack();
        }
        return false;
    }

    @Override
    protected void setLayout() {
        setTitle(R.string.a23_configured_trouble_title);
        mActivity.setContentView(R.layout.a23_configured_network_trouble);
        // The resource string is a format pattern: the selected AP's SSID fills its first argument
        // and the app name its second.
        String notification = String.format(
                mActivity.getText(R.string.a23_configured_trouble).toString(),
                mNssModel.getSelectedApSsid(), mActivity.getText(R.string.app_name));
        ((TextView) mActivity.findViewById(R.id.configured_trouble_notification))
                .setText(notification);

        ((Button) mActivity.findViewById(R.id.configured_trouble_ok_button))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Hands off to the system Wi-Fi settings screen; this view's state is left
                        // unchanged.
                        mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
    }
}
