/*
 * Drives a speaker's Wi-Fi setup flow as a process-wide singleton. Public methods either record
 * choices or start a worker thread through doBackgroundTask, and each task reports its result to
 * every registered NssModelListener. Tasks share three kinds of state: the static fields of
 * SetDeviceInfoData (the selected SSID, BSSID, security, key and last transaction id), the list of
 * APs the speaker can see, and mIsRunning, which every loop and sleep polls so that work stops
 * early once it turns false. The expected order is: save the initial AP, find the speaker, join it
 * and fetch its AP list, choose an AP and key, verify the key by joining that AP, send the
 * settings to the speaker, then look for the speaker on the target network by its device id.
 */
package com.draratro.nssetup.app.model;

import android.app.Activity;
import android.text.format.DateUtils;

import com.draratro.nssetup.app.aesutil.PasswordFormatter;
import com.draratro.nssetup.app.aputil.ApConnectionManager;
import com.draratro.nssetup.app.aputil.ApConstants;
import com.draratro.nssetup.app.aputil.ApData;
import com.draratro.nssetup.app.aputil.WifiConnectException;
import com.draratro.nssetup.app.log.NssLog;
import com.draratro.nssetup.app.nscommunicator.GetDeviceInfo;
import com.draratro.nssetup.app.nscommunicator.NssNSCommunicator;
import com.draratro.nssetup.app.nscommunicator.SoapException;
import com.draratro.nssetup.app.timeutil.NssTimeUtil;
import com.draratro.nssetup.app.upnputil.DeviceSearchInfo;
import com.draratro.nssetup.app.upnputil.NssUpnpUtil;
import com.draratro.nssetup.app.versionutil.AndroidVersionChecker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

public class NssModel implements NssModelInterface {

	private static final String TAG = NssModel.class.getSimpleName();

	/**
	 * The single shared model; destroy sets it to null so that the next getInstance call builds a
	 * fresh one.
	 */
	private static NssModel instance = null;

	/**
	 * Base polling step in milliseconds; every wait in this class is a multiple of it, and
	 * sleepWhileRunning divides by it.
	 */
	private static final int SLEEP_INTERVAL = 500;
	/**
	 * 40 scans, each preceded by a 3-second wait (6 × 500 ms), put a ceiling of about two minutes
	 * on the speaker search.
	 */
	private static final int MAXIMUM_INITIAL_SEARCH_TRY = 40;
	/**
	 * Each try sleeps 2 seconds first, so after the initial 10-second wait the in-network search
	 * runs for up to about 70 seconds.
	 */
	private static final int MAXIMUM_CHECK_TRY = 30;
	/**
	 * 40 tries of 500 ms give the network-state wait a ceiling of about 20 seconds.
	 */
	private static final int MAXIMUM_CHECK_SUPPLICANTSTATE_TRY = 40;
	/**
	 * Flags for DateUtils.formatDateTime: show both date and time, in 24-hour form.
	 */
	private static final int DATE_FORMAT = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_24HOUR;

	/**
	 * Cleared when the setup check succeeds or when the initial state is restored. After that,
	 * doBackgroundTask starts no thread, and running loops exit at their next check. It is
	 * volatile so that worker threads see the change.
	 */
	private volatile boolean mIsRunning = true; // Used in polling task.
	/**
	 * Set by destroy; once it is true, loadInitialWifiSetting does nothing, so teardown and
	 * restore run at most once per instance.
	 */
	private boolean mIsFinalizing = false; // Used in finalizing AP.
	/**
	 * Decides which failure callback CHECK_PASSWORD raises when joining the selected AP fails.
	 */
	private boolean mSsidInputManually = false;
	/**
	 * Recorded by checkWifiState; when false, restoring the initial state turns Wi-Fi off instead
	 * of reconnecting.
	 */
	private boolean mInitialWifiEnabled = false;

	private ApData mInitialApData = null;
	/**
	 * Device id read from the speaker just before SetDeviceInfo; devices on the target network are
	 * matched against it.
	 */
	private String mSpeakerBssid = "\"\"";
	/**
	 * Set when the speaker is found on the target network; checkSound sends to this address.
	 */
	private String mConnectedSpeakerIp;

	private ApConnectionManager mApConnectionManager = null;
	private Activity mActivity;
	/**
	 * Callback loops walk this list on worker threads.
	 */
	private ArrayList<NssModelListener> mModelListenerList;
	/**
	 * APs that both the phone's scan and the speaker's report contain; searchAp and
	 * REFRESH_AP_LIST replace it.
	 */
	private ArrayList<ApData> mCommonApList;

	/**
	 * Each value selects one branch of the switch in doBackgroundTask.
	 */
	private enum BackgroundTask {
		WAIT_NETWORK_STATE_COMPLETE,
		SEARCH_JBCONNECT_SPEAKER,
		SEARCH_AP_AVAILABLE,
		REFRESH_AP_LIST,
		CHECK_PASSWORD,
		SET_AP_DATA_TO_SPEAKER,
		CHECK_SPEAKER_SETUP,
		CANCEL_SETUP,
		LOAD_INITIAL_STATE
	}

	/**
	 * Holds the settings that will be sent to the speaker. Because the fields are static, every
	 * NssModel instance shares them and destroy does not reset them.
	 */
	private static class SetDeviceInfoData {
		static String mSsid, mBssid, mSecurity, mKey, mLastTransactionId;
		static boolean mHiddenSSID;
		static {
			// Starting values; mLastTransactionId is replaced only when the speaker returns a
			// non-empty id.
			mSsid = "\"\"";
			mBssid = "\"\"";
			mSecurity = "\"\"";
			mKey = "";
			mLastTransactionId = "\"\"";
			mHiddenSSID = false;
		}
	}

	private NssModel(Activity activity) {
		NssLog.w(TAG, "Create new instance");
		mModelListenerList = new ArrayList<NssModelListener>();
		mCommonApList = new ArrayList<ApData>();
		mActivity = activity;
		mApConnectionManager = ApConnectionManager.getInstance(mActivity);
	}

	/**
	 * Creates the model on the first call. Later calls return the same object and ignore their
	 * activity argument until destroy clears the instance.
	 */
	public static NssModel getInstance(Activity activity) {
		if (instance == null) {
			instance = new NssModel(activity);
		}

		return instance;
	}

	/**
	 * Check if there is completed setup history.
	 *
	 * @return true : there is completed setup historys before.
	 *         false : there is no completed setup historys before.
	 */
	@Override
	public boolean checkLastSettingCompletion() {
		// Delegates to NssTimeUtil with a one-day window.
		return new NssTimeUtil(mActivity).setupCompletedPreviously(DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * Wait until device's state is complete.
	 */
	@Override
	public void waitNetworkStateToBeComplete() {
		doBackgroundTask(BackgroundTask.WAIT_NETWORK_STATE_COMPLETE);
	}

	/**
	 * Save the current AP data as the initial one.
	 */
	@Override
	public void saveInitialWifiSetting() {
		// Only the first capture is kept, so calling this again after joining the speaker does not
		// overwrite the user's original network.
		if (mInitialApData == null) {
			mInitialApData = mApConnectionManager.getCurrentApData();
		}

		NssLog.d(TAG, "Initial SSID = " + mInitialApData.getSsid());
		NssLog.d(TAG, "Initial Security = " + mInitialApData.getSecurity());
	}


	/**
	 * Set Wi-Fi state and SSID to the initial state.
	 */
	@Override
	public synchronized void loadInitialWifiSetting() {
		NssLog.d(TAG, "loadInitialWifiSetting()");
		NssLog.d(TAG, "mIsFinalizing = " + mIsFinalizing);
		if (!mIsFinalizing) {
			// Tears down first, which clears the singleton and asks ApConnectionManager to delete
			// added networks. LOAD_INITIAL_STATE can still start because mIsRunning is true at
			// this point.
			destroy(true);
			doBackgroundTask(BackgroundTask.LOAD_INITIAL_STATE);
		}
	}

	/**
	 * The setup-complete path passes false here and the restore path passes true.
	 */
	private void destroy(boolean deleteAddedNetworks) {
		mIsFinalizing = true;
		instance = null;
		NssLog.w(TAG, "NssModel = null");
		mApConnectionManager.destroy(deleteAddedNetworks);
		NssLog.w(TAG, "ApConnectionManager = null");
	}

	/**
	 * Check Wi-Fi state.
	 *
	 * @return true if Wi-Fi is enabled. false otherwise.
	 */
	@Override
	public boolean checkWifiState() {
		NssLog.d(TAG, "mInitialWifiEnabled = " + mApConnectionManager.isWifiEnabled());
		// The assignment both stores the current Wi-Fi state for the later restore and returns it.
		return mInitialWifiEnabled = mApConnectionManager.isWifiEnabled();
	}

	/**
	 * Change Wi-Fi state.
	 *
	 * @param targetState true: ON, false:OFF.
	 * @return true when success. false otherwise.
	 */
	@Override
	public boolean setWifiState(boolean targetState) {
		// Skips the manager call when Wi-Fi is already in the requested state and reports success.
		if (mApConnectionManager.isWifiEnabled() == targetState) {
			return true;
		} else {
			return mApConnectionManager.setWifiEnabled(targetState);
		}
	}

	@Override
	public void searchJBConnectSpeaker() {
		doBackgroundTask(BackgroundTask.SEARCH_JBCONNECT_SPEAKER);
	}

	@Override
	public boolean initialApIsSeenFromSpeaker() {
		// An empty initial SSID counts as not visible; otherwise the SSIDs must match exactly.
		if (mInitialApData.getSsid().length() == 0) {return false;}

		for (ApData apData : mCommonApList) {
			if (apData.getSsid().compareTo(mInitialApData.getSsid()) == 0) {
				return true;
			}
		}

		return false;
	}

	@Override
	public List<ApData> getCommonApList() {
		return mCommonApList;
	}

	@Override
	public void setApDataToUse(ApData apData, boolean ifInputManually) {
		// A null argument is ignored and the previous selection stays in place.
		if (apData == null) {return;}

		SetDeviceInfoData.mSsid = apData.getSsid();
		SetDeviceInfoData.mBssid = apData.getBssid();
		SetDeviceInfoData.mSecurity = apData.getSecurity();
		SetDeviceInfoData.mHiddenSSID = mApConnectionManager.isHidden(apData);
		mSsidInputManually = ifInputManually;
	}

	@Override
	public void checkSelectedApSecurity() {
		// Only the literal "NONE" counts as open; the key is cleared so that no earlier password
		// is sent.
		if (SetDeviceInfoData.mSecurity.compareTo("NONE") == 0) {
			SetDeviceInfoData.mKey = "";
			for (NssModelListener listener : getListenerList()) {
				listener.onSecurityNoneApSelected();
			}
			NssLog.d(TAG, "onSecurityNoneApSelected()");
		} else {
			for (NssModelListener listener : getListenerList()) {
				listener.onSecurityApSelected();
			}
			NssLog.d(TAG, "onSecurityApSelected()");
		}
	}

	@Override
	public boolean  checkPasswordLength(String password) {
		boolean ret;
		// Only "WEP" uses the WEP lengths (5 or 13 characters, or the two hex lengths in
		// ApConstants). Any other security value uses the WPA range, so a 7-character key fails
		// because the minimum is 8.
		if (SetDeviceInfoData.mSecurity.compareTo("WEP") == 0) {
			ret = (password.length() == 5 || password.length() == ApConstants.WEP_HEX_LENGTH_10
					|| password.length() == 13 || password.length() == ApConstants.WEP_HEX_LENGTH_26) ? true : false;
		} else { // WPA or WPA2
			ret = (8 <= password.length())
					&& (password.length() <= ApConstants.WPA_KEY_MAX_LENGTH) ? true : false;
		}

		return ret;
	}


	@Override
	public void setAccessKey(String password) {
		// Stored as entered; it is encoded only when setApDataToNs sends it.
		SetDeviceInfoData.mKey = password;
	}

	@Override
	public void checkSpeakerSetup() {
		doBackgroundTask(BackgroundTask.CHECK_SPEAKER_SETUP);
	}

	@Override
	public void checkAccessKey() {
		doBackgroundTask(BackgroundTask.CHECK_PASSWORD);
	}

	@Override
	public void cancelSpeakerSetup() {
		doBackgroundTask(BackgroundTask.CANCEL_SETUP);
	}

	@Override
	public void saveSetupCompletedTime() {
		new NssTimeUtil(mActivity).saveCurrentTimeInMillis();
	}

	@Override
	public void refreshApList() {
		doBackgroundTask(BackgroundTask.REFRESH_AP_LIST);
	}

	public void clearPastSettingTime() {
		new NssTimeUtil(mActivity).clearPastSettingTime();
	}

	public String getInitialApSsid() {
		return mInitialApData.getSsid();
	}

	public String getSelectedApSsid() {
		return SetDeviceInfoData.mSsid;
	}

	@Override
	public String getLastSetupCompletedTime() {
		long timeAsLong = new NssTimeUtil(mActivity).getSavedTimeInMillis();
		// Formats the saved millisecond timestamp with DATE_FORMAT for display.
		return DateUtils.formatDateTime(mActivity, timeAsLong, DATE_FORMAT);
	}

	@Override
	public void setApDataToSpeaker() {
		doBackgroundTask(BackgroundTask.SET_AP_DATA_TO_SPEAKER);
	}

	@Override
	public void searchApAvailable() {
		doBackgroundTask(BackgroundTask.SEARCH_AP_AVAILABLE);
	}

	@Override
	public void setInitialApToUse() {
		// Selects the initial AP as though it had been picked from the list rather than typed.
		setApDataToUse(mInitialApData, false);
	}

	@Override
	public void addNssModelListener(NssModelListener l) {
		mModelListenerList.add(l);
	}

	@Override
	public void checkSound() {
		NssLog.d(TAG, "checkSound()");

		// Runs on its own thread without checking mIsRunning; HTTP and SOAP failures are dropped
		// and no listener is told.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NssNSCommunicator nsc = new NssNSCommunicator(mConnectedSpeakerIp);
				NssLog.d(TAG, "postSetSoundStart()");
				NssLog.d(TAG, "Targe devive IP is : " + mConnectedSpeakerIp);
				try {
					nsc.postSetSoundStart();
				} catch (HttpException e) {
					return;
				} catch (SoapException e) {
					return;
				}
			}
		}).start();
	}

	@Override
	public void removeNssModelListener(NssModelListener l) {
		mModelListenerList.remove(l);
	}

	/* private methods */
	private boolean connectToSelectedAp() {
		return mApConnectionManager.joinToApNetwork(SetDeviceInfoData.mSsid, SetDeviceInfoData.mKey,
				SetDeviceInfoData.mSecurity, SetDeviceInfoData.mHiddenSSID);
	}

	private boolean searchForSpeakerInNetwork() {
		boolean result = false;
		// Rejoins the target AP first; if that fails or the model has stopped, returns false
		// without searching.
		if (!mApConnectionManager.reconnectTo(SetDeviceInfoData.mSsid, SetDeviceInfoData.mSecurity, true) || !mIsRunning) {
			return result;
		}
		// Waits 10 seconds before the first scan so the speaker has time to join the network.
		if (!sleepWhileRunning(SLEEP_INTERVAL * 20)) {
			return result;
		}

		// The loop ends when mIsRunning falls, a sleep is cut short, a match is found, or 30 tries
		// pass.
		for (int i = 0; mIsRunning && i < MAXIMUM_CHECK_TRY && sleepWhileRunning(SLEEP_INTERVAL * 4); i++) {
			NssLog.d(TAG, "Get IP list try : " + i);
			if (!mIsRunning) {break;}
			result = searchSpeakerInNetwork();
			if (result) {break;}
		}

		return result;
	}

	private boolean searchSpeakerInNetwork() {
		// Splits discovered devices by isNtsp so those devices are queried first and the rest only
		// if none of them matches.
		ArrayList<DeviceSearchInfo> deviceSearchInfoList = NssUpnpUtil.getConnectedDeviceIpList();
		ArrayList<DeviceSearchInfo> ntspDeviceSearchInfoList = new ArrayList<DeviceSearchInfo>();
		ArrayList<DeviceSearchInfo> notNtspDeviceSearchInfoList = new ArrayList<DeviceSearchInfo>();

		for (DeviceSearchInfo info : deviceSearchInfoList) {
			if (info.isNtsp()) {
				ntspDeviceSearchInfoList.add(info);
			} else {
				notNtspDeviceSearchInfoList.add(info);
			}
		}

		// Prior to compare BSSID, check if the device is NTSP or not.
		if (searchSpeakerInDeviceInfoList(ntspDeviceSearchInfoList)
				|| searchSpeakerInDeviceInfoList(notNtspDeviceSearchInfoList)) {
			return true;
		}

		return false;
	}

	/**
	 * Sends GetDeviceInfo to each address in order and stops at the first device whose id equals
	 * mSpeakerBssid, saving its IP. Devices that fail with HTTP or SOAP errors are skipped.
	 */
	private boolean searchSpeakerInDeviceInfoList(List<DeviceSearchInfo> deviceSearchInfoList) {
		for (DeviceSearchInfo info : deviceSearchInfoList) {
			try {
				NssLog.d(TAG, "Post GetDeviceInfo for checking");
				NssNSCommunicator nsc = new NssNSCommunicator(info.getIpAddress());
				GetDeviceInfo gdi = nsc.postGetDeviceInfo();
				NssLog.d(TAG, gdi.getDeviceId() + " -- " + mSpeakerBssid);

				if (gdi.getDeviceId().compareTo(mSpeakerBssid) == 0) {
					mConnectedSpeakerIp = info.getIpAddress();
					return true;
				}
			} catch (HttpException e) {
				// Do nothing and go next.
				continue;
			} catch (SoapException e) {
				// Do nothing and go next.
				continue;
			}
		}

		return false;
	}

	/**
	 * Keeps phone-scanned APs whose non-empty SSID equals a name in ssidList, blanking that name
	 * in the caller's array so it matches only once. For example, speaker names {"A","B"} and
	 * phone APs A, C, B, A give A, B.
	 */
	private ArrayList<ApData> createCommonApList(String[] ssidList) {
		ArrayList<ApData> nsApList = mApConnectionManager.createApDataList();
		NssLog.d(TAG, "ApData list size = " + nsApList.size());
		NssLog.d(TAG, "Ssid list size = " + ssidList.length);

		ArrayList<ApData> apList = new ArrayList<ApData>();

		for (int i = 0; i < nsApList.size(); i++) {
			ApData apData = nsApList.get(i);
			for (int ii = 0; ii < ssidList.length; ii++) {
				if (apData.getSsid().length() != 0 && apData.getSsid().compareTo(ssidList[ii]) == 0) {
					apList.add(apData);
					ssidList[ii] ="";
				}
			}
		}

		NssLog.d(TAG,"commonApList size = " + apList.size());
		return apList;
	}

	private ArrayList<NssModelListener> getListenerList() {
		NssLog.d(TAG, "Running? : " + mIsRunning);

		return mModelListenerList;
	}

	/**
	 * If Wi-Fi was off at the start, it is turned off again; otherwise, if an initial AP was
	 * captured, the phone rejoins it.
	 */
	private void doLoadingInitialWifiStateTask() {
		NssLog.d(TAG, "mInitialApData = " + mInitialApData);
		if (!mInitialWifiEnabled) {
			// Initial WifiEnabled is false.
			NssLog.d(TAG, "Wi-FI state set to OFF");
			mApConnectionManager.setWifiEnabled(mInitialWifiEnabled);
		} else if (mInitialApData != null) {
			// Initial WifiEnabled is true and initial SSID is retrieved.
			NssLog.w(TAG, "Load initial SSID : " + mInitialApData.getSsid());
			mApConnectionManager.reconnectTo(mInitialApData.getSsid(), mInitialApData.getSecurity(), false);
		}
	}

	/**
	 * Sleeps in 500 ms steps, checking mIsRunning after each, and returns false when stopped or
	 * interrupted. Integer division rounds down: 1200 gives two steps (1000 ms), and anything
	 * under 500 returns true at once.
	 */
	private boolean sleepWhileRunning(int sleepTime) {
		try {
			final int sleepIterations = sleepTime/SLEEP_INTERVAL;

			for (int i = 0; i < sleepIterations; i++) {
				Thread.sleep(SLEEP_INTERVAL);
				if (!mIsRunning) {
					return false;
				}
			}
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	private void doBackgroundTask(BackgroundTask task) {
		// When the model is not running, the request is dropped and no listener hears about it.
		if (mIsRunning) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					switch(task) {
					case WAIT_NETWORK_STATE_COMPLETE: {
						int i;
						// Polls until the network state is complete, the model stops, or 40 tries
						// pass; onNetworkStateCheckFinish fires in every case.
						for (i = 0; mIsRunning && !mApConnectionManager.checkIfNetworkStateComplete()
								&& i < MAXIMUM_CHECK_SUPPLICANTSTATE_TRY; i++) {
							sleepWhileRunning(SLEEP_INTERVAL);
						}

						ArrayList<NssModelListener> modelListenerList = getListenerList();
						for (NssModelListener listener : modelListenerList) {
							listener.onNetworkStateCheckFinish();
						}
						NssLog.d(TAG, "onNetworkStateCheckFinish()");

						break;
					}
					case SEARCH_JBCONNECT_SPEAKER:
						NssLog.d(TAG, "Search JBConnect Speaker.");
						for (int i = 0; mIsRunning && i < MAXIMUM_INITIAL_SEARCH_TRY; i++) {
							// An interrupted or stopped sleep ends the task with no callback.
							if (sleepWhileRunning(6 * SLEEP_INTERVAL)) {
								NssLog.d(TAG, "Search Try : " + i);

								if (mApConnectionManager.nsExistsAround()) {
									ArrayList<NssModelListener> listenerList = getListenerList();
									for (NssModelListener listener : listenerList) {
										listener.onJBConnectNsFound();
									}
									NssLog.d(TAG, "onJBConnectNsFound()");

									// Returning here skips the not-found callbacks below.
									return;
								}
							} else {
								return;
							}
						}
						ArrayList<NssModelListener> listenerList = getListenerList();
						for (NssModelListener listener : listenerList) {
							listener.onJBConnectNsNotFound();
						}
						NssLog.d(TAG, "onJBConnectNsNotFound()");
						break;
					case SEARCH_AP_AVAILABLE:
						// Waits 7.5 seconds after joining the speaker before asking it for APs. An
						// HTTP failure triggers one rejoin, a 5-second wait and a second attempt.
						// A SOAP failure, a failed join or a cut-short sleep ends in
						// onApSearchingFailed.
						if (mApConnectionManager.connectToNs()) {
							NssLog.d(TAG, "Connected to speaker");
							try {
								if (sleepWhileRunning(15 * SLEEP_INTERVAL)) {
									searchAp();

									return;
								}
							} catch (SoapException e) {
								// Do nothing.
							} catch (HttpException e) {
								try {
									if (mApConnectionManager.reconnectToNs() && sleepWhileRunning(SLEEP_INTERVAL * 10)) {
										searchAp();

										return;
									}
								} catch (HttpException e1) {
									// Do nothing.
								} catch (SoapException e1) {
									// Do nothing.
								}
							}
						}

						for (NssModelListener listener : getListenerList()) {
							listener.onApSearchingFailed();
						}

						NssLog.d(TAG, "onApSearchingFailed()");
						break;
					case REFRESH_AP_LIST:
						// Tries reconnectToNs first and falls back to connectToNs. The 1-second
						// sleep result is ignored, and any exception turns into
						// onApListRefreshFailed. Unlike searchAp, an empty list still reports
						// success.
						if (mApConnectionManager.reconnectToNs() || (mApConnectionManager.connectToNs() && mIsRunning)) {
							try {
								sleepWhileRunning(2 * SLEEP_INTERVAL);
								NssNSCommunicator nsc = new NssNSCommunicator(ApConstants.SPEAKER_IP);
								nsc.postSetWirelessStart(SetDeviceInfoData.mLastTransactionId);
								GetDeviceInfo getDeviceInfo = nsc.postGetDeviceInfo();
								// An empty id from the speaker keeps the previous transaction id.
								if (getDeviceInfo.getLastTransactionId().length() > 0) {
									SetDeviceInfoData.mLastTransactionId = getDeviceInfo.getLastTransactionId();
								}
								mCommonApList = createCommonApList(getDeviceInfo.getSsidList());
								NssLog.d(TAG, "onApListRefreshFinished()");
								for (NssModelListener listener : getListenerList()) {
									listener.onApListRefreshFinished();
								}

								return;
							} catch (HttpException e) {
								// Do nothing.
							} catch (SoapException e) {
								// Do nothing.
							} catch (Exception e) {
								// Do nothing.
							}
						}

						// Failed in reconnecting or refreshing the AP list.
						NssLog.d(TAG, "onApListRefreshFailed()");
						for (NssModelListener listener : getListenerList()) {
							listener.onApListRefreshFailed();
						}
						break;
					case CHECK_PASSWORD:
						// mInitialApData must already be set by saveInitialWifiSetting before this
						// task runs.
						NssLog.d(TAG, "Initial SSID = " + mInitialApData.getSsid());
						NssLog.d(TAG, "Selected SSID = " + SetDeviceInfoData.mSsid);

						// On ICS or later, an AP already saved on the phone skips the key check.
						// If it is the initial SSID, the key counts as correct at once. Otherwise
						// the outcome of a reconnect decides between success and
						// onConfiguredNetworkHasTrouble.
						if (AndroidVersionChecker.isIcsOrLater()) {
							NssLog.d(TAG, "This OS is ICS or later.");

							// Check if this AP is already configured.
							if (mApConnectionManager.isAlreadyConfigured(SetDeviceInfoData.mSsid, SetDeviceInfoData.mSecurity)) {
								NssLog.d(TAG, "This AP is already configured.");
								if (SetDeviceInfoData.mSsid.compareTo(mInitialApData.getSsid()) == 0) {
									// Selected SSID is same as the initial SSID.
									NssLog.d(TAG, SetDeviceInfoData.mSsid + "is initially configured.");
									for (NssModelListener listener : getListenerList()) {
										listener.onCorrectPasswordInput();
									}
								} else if (mApConnectionManager.reconnectTo(SetDeviceInfoData.mSsid, SetDeviceInfoData.mSecurity, true)
										&& mIsRunning) {
									NssLog.d(TAG, "Succeeded in connecting to " + SetDeviceInfoData.mSsid);
									for (NssModelListener listener : getListenerList()) {
										listener.onCorrectPasswordInput();
									}
								} else {
									NssLog.d(TAG, "Failed in connecting to " + SetDeviceInfoData.mSsid);

									// Something wrong happened.
									for (NssModelListener listener : getListenerList()) {
										listener.onConfiguredNetworkHasTrouble();
									}
								}

								return;
							}
						}

						// Joins using the entered key. On failure, a list-picked AP reports an
						// incorrect password and a typed SSID reports manual-input trouble;
						// nothing fires once the model has stopped.
						if (!mSsidInputManually) {
							if (connectToSelectedAp() && mIsRunning) {
								NssLog.d(TAG, "Security Ap selected");

								// Password was correct.
								for (NssModelListener listener : getListenerList()) {
									listener.onCorrectPasswordInput();
								}
								NssLog.d(TAG, "onCorrectPasswordInput()");
							} else if (mIsRunning){
								// Password was incorrect.
								for (NssModelListener listener : getListenerList()) {
									listener.onIncorrectPasswordInput();
								}
								NssLog.d(TAG, "onIncorrectPasswordInput()");
								NssLog.d(TAG, "Incorrect Password was input.");
							}
						} else { // Input manually
							NssLog.d(TAG, "Ssid input manually");

							if (connectToSelectedAp() && mIsRunning) {
								NssLog.d(TAG, "Security Ap selected");

								// Password was correct.
								for (NssModelListener listener : getListenerList()) {
									listener.onCorrectPasswordInput();
								}
								NssLog.d(TAG, "onCorrectPasswordInput()");
								NssLog.d(TAG, "Correct password was input.");
							} else if (mIsRunning) {
								// Password was incorrect or SSID does not exist.
								NssLog.d(TAG, "onManualInputNetworkHasTrouble()");
								for (NssModelListener listener : getListenerList()) {
									listener.onManualInputNetworkHasTrouble();
								}
							}
						}

						break;
					case SET_AP_DATA_TO_SPEAKER: {
						NssLog.d(TAG, "Try to invoke SetDeviceInfo");
						try {
							// Retried once only after an HttpException; a WifiConnectException or
							// SoapException goes straight to onSetApDataToSpeakerFailed.
							setApDataToNs();
							for (NssModelListener listener : getListenerList()) {
								listener.onSetApDataToSpeakerFinished();
							}
							NssLog.d(TAG, "onSetApDataToSpeakerFinished()");

							return;
						} catch (HttpException e) {
							try {
								setApDataToNs();
								for (NssModelListener listener : getListenerList()) {
									listener.onSetApDataToSpeakerFinished();
								}
								NssLog.d(TAG, "onSetApDataToSpeakerFinished()");

								return;
							} catch (HttpException e1) {
								// do nothing.
							} catch (SoapException e1) {
								// do nothing.
							} catch (WifiConnectException e1) {
								// do nothing.
							}
						} catch (WifiConnectException e) {
							// do nothing.
						} catch (SoapException e) {
							// do nothing.
						}

						// Failed in SetDeviceInfo here.
						for (NssModelListener listener : getListenerList()) {
							listener.onSetApDataToSpeakerFailed();
						}

						NssLog.d(TAG, "onSetApDataToSpeakerFailed()");
						break;
					}
					case CHECK_SPEAKER_SETUP: {
						NssLog.d(TAG, "checkSpeakerSetup");

						// On a match, listeners are told, the model is torn down without deleting
						// added networks, and mIsRunning is cleared so no later task starts.
						if (searchForSpeakerInNetwork() && mIsRunning) {
							NssLog.d(TAG, "onNsSetupComplete()");

							// Succeeded in the match and NS is connected to the network.
							for (NssModelListener listener : getListenerList()) {
								listener.onNsSetupComplete();
								NssLog.d(TAG, listener.getClass().getSimpleName());
							}

							destroy(false);
							mIsRunning = false;
						} else if (mIsRunning) {
							// Failed in the match.
							for (NssModelListener listener : getListenerList()) {
								listener.onNsSetupFailed();
							}

							NssLog.d(TAG, "onNsSetupFailed()");
						}

						break;
					}
					case CANCEL_SETUP: {
						for (NssModelListener listener : getListenerList()) {
							listener.onNsSetupCanceled();
						}

						NssLog.d(TAG, "onNsSetupCanceled()");
						break;
					}
					case LOAD_INITIAL_STATE: {
						// Cleared first so that loops in other running tasks end at their next
						// check and no new task starts; this task still restores the initial
						// network.
						mIsRunning = false;
						NssLog.w(TAG, "LOAD_INITIAL_STATE");
						doLoadingInitialWifiStateTask();
						break;
					}
					}
				}
			}).start();
		}
	}

	/**
	 * Requires rejoining the speaker, then waits 5 seconds. It reads the device id before sending,
	 * so the speaker can be recognised once it moves to the new network. Any failed step throws,
	 * either WifiConnectException or an exception from the communicator.
	 */
	private void setApDataToNs() throws HttpException, SoapException, WifiConnectException {
		if (!mApConnectionManager.reconnectToNs()) {
			throw new WifiConnectException();
		}

		NssLog.d(TAG, "Connected to speaker");
		// sleep and SetDeviceInfo
		if (sleepWhileRunning(10 * SLEEP_INTERVAL) && mIsRunning) {
			NssLog.d(TAG, "Invoke GetDeviceInfo to save BSSID");

			GetDeviceInfo gdi = new NssNSCommunicator(ApConstants.SPEAKER_IP).postGetDeviceInfo();
			mSpeakerBssid = gdi.getDeviceId();

			// Only the key is passed through PasswordFormatter; SSID, BSSID, security and
			// transaction id are sent as stored.
			String encoded = PasswordFormatter.format(SetDeviceInfoData.mKey);
			NssLog.d(TAG, "Password encoded");
			new NssNSCommunicator(ApConstants.SPEAKER_IP).postSetDeviceInfo(
					SetDeviceInfoData.mSecurity, SetDeviceInfoData.mSsid, SetDeviceInfoData.mBssid, encoded, SetDeviceInfoData.mLastTransactionId);
		} else {
			throw new WifiConnectException();
		}
	}

	/**
	 * Starts the speaker's wireless scan with the last transaction id, reads its device info, and
	 * rebuilds mCommonApList. An empty list reports onApSearchingFailed and a non-empty one
	 * onApSearchingFinished. HTTP and SOAP exceptions propagate to SEARCH_AP_AVAILABLE for its
	 * retry.
	 */
	private void searchAp() throws HttpException, SoapException {
		NssNSCommunicator nsc = new NssNSCommunicator(ApConstants.SPEAKER_IP);

		NssLog.d(TAG, "postSetWirelessStart()");
		nsc.postSetWirelessStart(SetDeviceInfoData.mLastTransactionId);

		NssLog.d(TAG, "postGetDeviceInfo()");
		GetDeviceInfo getDeviceInfo = nsc.postGetDeviceInfo();
		if (getDeviceInfo.getLastTransactionId().length() > 0) {
			SetDeviceInfoData.mLastTransactionId = getDeviceInfo.getLastTransactionId();
		}

		mCommonApList = createCommonApList(getDeviceInfo.getSsidList());

		if (mCommonApList.size() == 0) {
			// No AP found.
			for (NssModelListener listener : getListenerList()) {
				listener.onApSearchingFailed();
			}

			NssLog.d(TAG, "onApSearchingFailed() -- No ap found.");
		} else {
			// Succeeded in connecting to speaker and ApList is retrieved.
			for (NssModelListener listener : getListenerList()) {
				listener.onApSearchingFinished();
			}

			NssLog.d(TAG, "onApSearchingFinished()");
		}
	}
}
