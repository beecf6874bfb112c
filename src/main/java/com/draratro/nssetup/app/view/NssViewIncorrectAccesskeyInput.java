/*
 * Shows an incorrect access key message with one button that returns to password input. Its
 * transit override pauses this view, sets the password input view as parent, then resumes the
 * target directly. setLayout sets the same parent, so the parent is in place whether the user
 * leaves by the button or by back. It shares the lazy singleton and destroy pattern of the other
 * views.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;

public class NssViewIncorrectAccesskeyInput extends NssViewBase {
    private static NssViewIncorrectAccesskeyInput instance;
    private static final String TAG = NssViewIncorrectAccesskeyInput.class
            .getSimpleName();

    /**
     * This is constructor of NssViewIncorrectAccesskeyInput.
     */
    private NssViewIncorrectAccesskeyInput(Activity activity) {
        super(activity);
    }

    /**
     * This method returns NssViewIncorrectAccesskeyInput instance.
     * 
     * @return NssViewIncorrectAccesskeyInput instance.
     */
    public static NssViewIncorrectAccesskeyInput getInstance(Activity activity) {
        if (instance == null) {
            instance = new NssViewIncorrectAccesskeyInput(activity);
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
            }
        });
    }

    @Override
    protected void onPause() {
        mIsActive = false;
        NssLog.d(TAG, "onPause()");
    }

    @Override
    protected void transit(NssViewBase controlAfterTrans) {
        onPause();
        // The parent is always the password input view, whichever target is passed.
        this.setParent(NssViewInputPassword.getInstance(mActivity));
        controlAfterTrans.onResume();
    }

    @Override
    public boolean transitBack() {
        // Back only acts while active and always returns false.
        if (mIsActive) {
            onPauseBack();
        }
        return false;
    }

    @Override
    protected void setLayout() {
        mActivity.setContentView(R.layout.a11_incorrect_accesskey);
        setTitle(R.string.a11_incorrect_accesskey_title);
        ((Button) mActivity.findViewById(R.id.communication_failed_button))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The button is this screen's only forward path, and it always leads back
                        // to password entry.
                        transit(NssViewInputPassword.getInstance(mActivity));
                    }
                });
        // Setting the parent at layout time ensures it is already set if the user leaves by back
        // rather than the button.
        this.setParent(NssViewInputPassword.getInstance(mActivity));
    }

    @Override
    public void destroy() {
        mNssModel.removeNssModelListener(this);
        instance = null;
        mNssModel.loadInitialWifiSetting();
    }
}
