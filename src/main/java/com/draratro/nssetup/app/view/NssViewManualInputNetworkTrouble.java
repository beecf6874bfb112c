/*
 * Shows a single-button screen whose OK goes back to manual SSID entry. It replaces the base
 * transit with a direct pause of itself followed by the target's onResume. transitBack calls
 * onPauseBack only while active and returns false in every case.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.draratro.nssetup.app.R;

public class NssViewManualInputNetworkTrouble extends NssViewBase {
	private static NssViewManualInputNetworkTrouble instance; // Singleton
	private static final String TAG = NssViewManualInputNetworkTrouble.class.getSimpleName();

	private NssViewManualInputNetworkTrouble(Activity activity) {
		super(activity);
	}

	public static NssViewManualInputNetworkTrouble getInstance(Activity activity) {
		if (instance == null) {
			instance = new NssViewManualInputNetworkTrouble(activity);
		}
		return instance;
	}

	/**
	 * Skips the base class's transit: this view pauses itself and then resumes the target
	 * directly.
	 */
	protected void transit(NssViewBase nextController) {
		onPause();
		nextController.onResume();
	}

	@Override
	protected void onResume() {
		// The layout is deferred through mHandler, so mIsActive turns true only when the posted
		// task runs.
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
	}

	@Override
	public void destroy() {
		instance = null;
		mNssModel.removeNssModelListener(this);
		mNssModel.loadInitialWifiSetting();
	}

	@Override
	public boolean transitBack() {
		// onPauseBack runs only while this screen is active; the return value is false either way.
		if (mIsActive) {
			onPauseBack();
		}
		return false;
	}

	@Override
	protected void setLayout() {
		setTitle(R.string.a22_manual_input_trouble_title);
		mActivity.setContentView(R.layout.a22_manual_input_network_trouble);
		Button okButton = (Button) mActivity.findViewById(R.id.manual_trouble_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// NssViewInputManualSsid builds its layout synchronously in its own onResume.
				transit(NssViewInputManualSsid.getInstance(mActivity));
			}
		});
	}
}
