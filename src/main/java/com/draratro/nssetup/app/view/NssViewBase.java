package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;
import com.draratro.nssetup.app.model.NssModel;
import com.draratro.nssetup.app.model.NssModelListener;

public abstract class NssViewBase implements NssModelListener {

    private static final String TAG = "NssViewBase";
    protected String className;
    protected boolean mIsActive = false;
    protected Activity mActivity;
    protected Handler mHandler;
    protected NssViewBase mParentControl;
    protected NssModel mNssModel;
    protected View mContentView;

    /**
     * Constructor
     */
    protected NssViewBase(Activity activity) {
        NssLog.i(TAG, getClass().getSimpleName() + " : create new instance");
        this.mActivity = activity;
        this.mHandler = new Handler();
        this.mNssModel = NssModel.getInstance(activity);
        this.mNssModel.addNssModelListener(this);
    }

    /**
     * This function sets this view as parent of the next view and calls onResume
     * function of next transition
     */
    protected void transit(NssViewBase controlAfterTrans) {
        if (mIsActive) {
            onPause();
            controlAfterTrans.setParent(this);
            controlAfterTrans.onResume();
        }
    }

    /**
     * This function does backward transition to the parent view
     * 
     * @return true if a back destination exists
     */
    protected boolean transitBack() {
        boolean retVal = false;
        if (mIsActive) {
            onPauseBack();
            if (mParentControl != null) {
                retVal = mParentControl.onResumeBack();
            }
        }
        return retVal;
    }

    /**
     * Marks this view as inactive
     */
    public void init() {
        mIsActive = false;
    }

    /**
     * This method resume class on back press
     */
    protected boolean onResumeBack() {
        onResume();
        return true;
    }

    /**
     * This method pause class on back press
     */
    protected void onPauseBack() {
        onPause();
    }

    /**
     * This function store parentControl information to memory to use it during
     * back transition
     */
    protected void setParent(NssViewBase parentControl) {
        this.mParentControl = parentControl;
    }

    protected abstract void onPause();

    protected abstract void onResume();

    protected abstract void setLayout();

    /**
     * This method pass back transition to transitBack method
     */
    protected boolean onBack() {
        return transitBack();
    }

    /*
     * Setting NssViewBase activity title
     */
    protected void setTitle(int titleRes) {
        mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title);
        ((TextView) mActivity.findViewById(R.id.custom_title)).setText(titleRes);
    }

    /**
     * This function is called, when home key is pressed.
     */
    public void onHome() {
        if (mIsActive) {
            mNssModel.cancelSpeakerSetup();
        }
    }

    /*
     * This method is overridden by subclasses to destroy the view
     */
    public abstract void destroy();

    @Override
    public void onJBConncted() {
    }

    @Override
    public void onJBConnectFailed() {
    }

    @Override
    public void onLoadInitialWifiSetting(boolean Success) {
    }

    @Override
    public void onWifiStateSwitch(boolean onWifiStateSwitch) {
    }

    @Override
    public void onJBConnectNsFound() {
    }

    @Override
    public void onJBConnectNsNotFound() {
    }

    @Override
    public void onDlnaAPConnected() {
    }

    @Override
    public void onDlnaAPConnectFailed() {
    }

    @Override
    public void onNsSetupCheckStart() {
    }

    @Override
    public void onNsSetupComplete() {
    }

    @Override
    public void onNsSetupFailed() {
    }

    @Override
    public void onCorrectPasswordInput() {
    }

    @Override
    public void onIncorrectPasswordInput() {
    }

    @Override
    public void onNsSetupCanceled() {
    }

    @Override
    public void onNsCommunicationFailed() {
    }

    @Override
    public void onSecurityNoneApSelected() {
    }

    @Override
    public void onSecurityApSelected() {
    }

    @Override
    public void onNetworkStateCheckFinish() {
    }

    @Override
    public void onApSearchingFinished() {
    }

    @Override
    public void onApSearchingFailed() {
    }

    @Override
    public void onSetApDataToSpeakerFinished() {
    }

    @Override
    public void onSetApDataToSpeakerFailed() {
    }

    @Override
    public void onConfiguredNetworkHasTrouble() {
    }

    @Override
    public void onManualInputNetworkHasTrouble() {
    }

    @Override
    public void onApListRefreshFinished() {
    }

    @Override
    public void onApListRefreshFailed() {
    }
}
