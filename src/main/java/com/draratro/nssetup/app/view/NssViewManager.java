/*
 * Holds the setup screens in a fixed list and drives their lifecycle together. start pauses every
 * view, initialises every view, then resumes NssViewWifiSwitchOn. back offers the event to each
 * view in list order and stops at the first one that accepts it. onActivityPause pauses and then
 * destroys every view in the list. The list keeps the objects captured in the constructor.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;

import com.draratro.nssetup.app.log.NssLog;

import java.util.ArrayList;

public class NssViewManager {

	private Activity mActivity;
	// all setup process views
	// the order of view set in list determine the priority of back.
	private ArrayList<NssViewBase> mNssViewList = new ArrayList<NssViewBase>();

	private static final String TAG = "NssViewManager";
	
	public NssViewManager(Activity activity) {
		mActivity = activity;
		NssLog.w(TAG, "Add views into list.");
		// The order of additions decides which view is asked first in back().
		mNssViewList.add(NssViewWifiSwitchOn.getInstance(activity));
		mNssViewList.add(NssViewSearchNs.getInstance(activity));
		mNssViewList.add(NssViewNsNotFound.getInstance(activity));
		mNssViewList.add(NssViewConfirmCurrentAP.getInstance(activity));
		mNssViewList.add(NssViewSelectAp.getInstance(activity));
		mNssViewList.add(NssViewInputManualSsid.getInstance(activity));
		mNssViewList.add(NssViewInputPassword.getInstance(activity));
		mNssViewList.add(NssViewSettingup.getInstance(activity));
		mNssViewList.add(NssViewIncorrectAccesskeyInput.getInstance(activity));
		mNssViewList.add(NssViewConfiguredNetworkTrouble.getInstance(activity));
		mNssViewList.add(NssViewManualInputNetworkTrouble.getInstance(activity));
		mNssViewList.add(NssViewNsCommunicationFailed.getInstance(activity));
		mNssViewList.add(NssViewSetupComplete.getInstance(activity));
		mNssViewList.add(NssViewSetupFailed.getInstance(activity));
	}

	public void start() {
		// Pauses any view left active by an earlier run before init runs.
		stop();
		// init all views, then resume the first one
		init();
		// getInstance returns the same object held in the list, provided no destroy has happened
		// in between.
		NssViewWifiSwitchOn.getInstance(mActivity).onResume();
	}	
	
	public void stop() {
		onPause();
	}
	
	private void init() {
		for (NssViewBase view : mNssViewList) {
			view.init();
		}
	}
	private void onPause() {
		for (NssViewBase view : mNssViewList) {
			view.onPause();
		}
	}	
	/**
	 * Returns true as soon as one view's onBack returns true, and later views are not asked.
	 * Returns false when no view accepts.
	 */
	public boolean back() {
		NssLog.w(TAG, "Manager -- back()");
		for (NssViewBase view : mNssViewList) {
			NssLog.i(TAG, "back() " + view.getClass().getSimpleName());
			if (view.onBack()) {
				NssLog.i(TAG, "back() -- " + view.getClass().getSimpleName());
				return true;
			}
		}
		NssLog.w(TAG, "Back -- return false");
		return false;
	}

	public void onActivityPause() {
		NssLog.w(TAG, "onActivityPause()");
		destroy();
	}

	private void destroy() {
		// Every view is paused before any of them is destroyed.
		onPause();
		for (NssViewBase view : mNssViewList) {
			view.destroy();
			NssLog.d(TAG, "" + view.getClass().getSimpleName() + " : destroy()");
		}
	}
}
