/*
 * Shows a blank screen with a yes/no dialog after a communication failure. Resume marks the view
 * active, sets the layout and shows the dialog; yes moves to the setting-up view, while no or a
 * cancel finishes the activity. One shared instance lives until destroy, which unregisters it from
 * the model and reloads the initial Wi-Fi setting.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;

public class NssViewNsCommunicationFailed extends NssViewBase {

	private static NssViewNsCommunicationFailed instance;
	private static final String TAG = NssViewNsCommunicationFailed.class.getSimpleName();
	private AlertDialog mCommunicationFailedDialog;

	private NssViewNsCommunicationFailed(Activity activity) {
		super(activity);
	}

	/**
	 * The activity is used only when no instance exists, so later callers get the view bound to
	 * the first activity.
	 */
	public static NssViewNsCommunicationFailed getInstance(Activity activity) {
		if (instance == null) {
			instance = new NssViewNsCommunicationFailed(activity);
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
				showCommunicationFailedDialog();
			}
		});
	}

	@Override
	protected void onPause() {
		mIsActive = false;
		if (mCommunicationFailedDialog != null && mCommunicationFailedDialog.isShowing()) {
			mCommunicationFailedDialog.dismiss();
		}
		NssLog.d(TAG, "onPause()");
	}

	@Override
	public void destroy() {
		mNssModel.removeNssModelListener(this);
		// Clearing the field makes the next getInstance build a fresh view.
		instance = null;
		mNssModel.loadInitialWifiSetting();
	}

	@Override
	public boolean transitBack() {
		// Pausing first dismisses any open dialog; false is returned either way.
		if (mIsActive) {
			onPause();
		}
		return false;
	}

	@Override
	protected void setLayout() {
		mActivity.setContentView(R.layout.blank);
	}

	private void showCommunicationFailedDialog() {
		// Built once and reused on every resume; onPause dismisses rather than cancels, so the
		// cancel listener does not finish the activity.
		if (mCommunicationFailedDialog == null) {
			mCommunicationFailedDialog = new AlertDialog.Builder(mActivity)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mCommunicationFailedDialog.dismiss();
					transit(NssViewSettingup.getInstance(mActivity));
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// cancel() also runs the cancel listener below.
					mCommunicationFailedDialog.cancel();
					mActivity.finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mActivity.finish();
				}
			})
			.setMessage(R.string.a18_ns_communication_failed)
			.create();
		}
		mCommunicationFailedDialog.show();
	}
}
