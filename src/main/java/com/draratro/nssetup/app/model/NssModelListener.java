/*
 * Callbacks that a view implements to hear results from the model. They are registered and removed
 * through NssModelInterface. Most come in success and failure pairs, such as onJBConnectNsFound
 * and onJBConnectNsNotFound, so a listener needs to handle both sides of each step.
 */
package com.draratro.nssetup.app.model;

/**
 * Callbacks from NssModel to the views.
 */
public interface NssModelListener {

	void onJBConncted();

	void onJBConnectFailed();

	void onLoadInitialWifiSetting(boolean Success);

	void onWifiStateSwitch(boolean onWifiStateSwitch);

	void onJBConnectNsFound();

	void onJBConnectNsNotFound();

	void onDlnaAPConnected();

	void onDlnaAPConnectFailed();

	void onNsSetupCheckStart();

	void onNsSetupComplete();

	void onNsSetupFailed();

	void onCorrectPasswordInput();

	void onIncorrectPasswordInput();

	void onNsSetupCanceled();

	void onNsCommunicationFailed();

	void onSecurityNoneApSelected();

	void onSecurityApSelected();

	void onNetworkStateCheckFinish();

	void onApSearchingFinished();

	void onApSearchingFailed();

	void onSetApDataToSpeakerFinished();

	void onSetApDataToSpeakerFailed();

	void onConfiguredNetworkHasTrouble();

	void onManualInputNetworkHasTrouble();

	void onApListRefreshFinished();

	void onApListRefreshFailed();
}
