/*
 * Shows a blank layout and a chain of dialogs that make sure Wi-Fi is on before moving to the
 * NssViewSearchNs screen. On each resume it records whether Wi-Fi was already on. If the model
 * reports an earlier completed setup, it first asks the user to confirm before running the Wi-Fi
 * check. Cancel, back or a failed switch-on finishes the activity, and onPause dismisses whichever
 * dialogs are showing. destroy drops the singleton and calls loadInitialWifiSetting on the model.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;

public class NssViewWifiSwitchOn extends NssViewBase {
	private static final String TAG = NssViewWifiSwitchOn.class.getSimpleName();

	/**
	 * Single shared view; destroy sets it back to null so the next getInstance builds a fresh one
	 * bound to the activity passed then.
	 */
	private static NssViewWifiSwitchOn instance;

	private AlertDialog mWifiSwitchOnDialog, mSetupCompletedPreviouslyDialog, mWifiSwitchOnFailedDialog;
	// A flag to specify whether Wifi is initially ON or not
	private boolean mInitialWifiState;

	/**
	 * A later call with a different activity still returns the instance holding the first
	 * activity, until destroy clears it.
	 */
	public static NssViewWifiSwitchOn getInstance(Activity activity) {
		if (instance == null) {
			instance = new NssViewWifiSwitchOn(activity);
		}
		return instance;
	}

	private NssViewWifiSwitchOn(Activity activity) {
		super(activity);
		NssLog.i(TAG, "Create new instance.");
	}

	@Override
	protected void onResume() {
		NssLog.d(TAG, "onResume()");
		mIsActive = true;

		// Captured before any dialog opens so doInitialTask can skip the prompt when Wi-Fi was
		// already on.
		mInitialWifiState = mNssModel.checkWifiState();
		setLayout();

		if (mNssModel.checkLastSettingCompletion()) {// Is there any past
														// setting completion?
			showSetupCompletedPreviouslyDialog();
		} else {
			doInitialTask();
		}
	}

	@Override
	protected void onPause() {
		mIsActive = false;
		// Each dialog field stays null until its dialog is first built, hence the null checks
		// before isShowing.
		if (mWifiSwitchOnDialog != null && mWifiSwitchOnDialog.isShowing()) {
			mWifiSwitchOnDialog.dismiss();
		}
		if (mSetupCompletedPreviouslyDialog != null && mSetupCompletedPreviouslyDialog.isShowing()) {
			mSetupCompletedPreviouslyDialog.dismiss();
		}
		if (mWifiSwitchOnFailedDialog != null && mWifiSwitchOnFailedDialog.isShowing()) {
			mWifiSwitchOnFailedDialog.dismiss();
		}
		NssLog.d(TAG, "onPause()");
	}

	@Override
	public void destroy() {
		mNssModel.removeNssModelListener(this);
		// Clearing the singleton after unregistering means a later getInstance does not reuse this
		// listener-less view.
		instance = null;
		mNssModel.loadInitialWifiSetting();
	}

	@Override
	protected boolean transitBack() {
		// onPauseBack runs only while the view is active, so back after onPause does nothing here;
		// false is returned either way.
		if (mIsActive) {
			onPauseBack();
		}
		return false;
	}

	@Override
	protected void setLayout() {
		mActivity.setContentView(R.layout.blank);
	}

	private void showSetupCompletedPreviouslyDialog() {
		String time = mNssModel.getLastSetupCompletedTime();
		String msg = String.format(mActivity.getText(R.string.a17_setup_completed_before).toString(), time,
				mActivity.getText(R.string.ok));
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		mSetupCompletedPreviouslyDialog = builder
				.setPositiveButton(mActivity.getText(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the stored time means the next onResume skips this dialog and
						// goes straight to the Wi-Fi check.
						mNssModel.clearPastSettingTime();
						doInitialTask();
						mSetupCompletedPreviouslyDialog.dismiss();
					}
				}).setNegativeButton(mActivity.getText(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// onPause is called directly so the flag is cleared and the dialogs are
						// dismissed before finishing; the back-key path below only finishes.
						NssViewWifiSwitchOn.this.onPause();
						mActivity.finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {	// handle back key
					@Override
					public void onCancel(DialogInterface dialog) {
						mActivity.finish();
					}
				}).setTitle(R.string.a17_setup_completed_before_title).setMessage(msg).create();
		mSetupCompletedPreviouslyDialog.show();
	}

	private void doInitialTask() {
		if (mInitialWifiState) {
			transit(NssViewSearchNs.getInstance(mActivity));
		} else {
			showWifiSwitchOnDialog();
		}
	}

	private void showWifiSwitchOnDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		mWifiSwitchOnDialog = builder
				.setPositiveButton(mActivity.getText(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If setWifiState reports false, the failure dialog follows, and its only
						// button ends the activity.
						if (mNssModel.setWifiState(true)) {
							transit(NssViewSearchNs.getInstance(mActivity));
						} else {
							showWifiSwitchOnFailedDialog();
						}
					}
				}).setNegativeButton(mActivity.getText(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NssViewWifiSwitchOn.this.onPause();
						mActivity.finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {	// handle back key
					@Override
					public void onCancel(DialogInterface dialog) {
						mActivity.finish();
					}
				}).setMessage(R.string.a02_wifi_on).setTitle(R.string.a02_wifi_on_title).create();
		mWifiSwitchOnDialog.show();
	}

	private void showWifiSwitchOnFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// The app name is formatted into the failure text.
		String message = String.format(mActivity.getText(R.string.a15_wifi_on_failed).toString(), mActivity.getText(R.string.app_name));
		mWifiSwitchOnFailedDialog = builder
				.setPositiveButton(mActivity.getText(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This dialog has no cancel listener, so cancel just closes it before the
						// activity finishes.
						mWifiSwitchOnFailedDialog.cancel();
						mActivity.finish();
					}
				}).setTitle(R.string.a15_wifi_on_failed_title).setMessage(message).create();
		mWifiSwitchOnFailedDialog.show();
	}

}
