/*
 * Operations that setup screens call on the model. They cover the phone's Wi-Fi state, finding the
 * speaker, choosing an access point, security and key, sending them to the speaker, and the time
 * of the last completed setup. Views register and remove NssModelListener callbacks through this
 * same interface.
 */
package com.draratro.nssetup.app.model;

import com.draratro.nssetup.app.aputil.ApData;

import java.util.List;

/**
 * Operations of the setup model that the views call.
 */
public interface NssModelInterface {

	boolean checkLastSettingCompletion();

	void waitNetworkStateToBeComplete();

	void saveInitialWifiSetting();

	void loadInitialWifiSetting();

	boolean checkWifiState();

	boolean setWifiState(boolean targetState);

	void searchJBConnectSpeaker();

	boolean initialApIsSeenFromSpeaker();

	List<ApData> getCommonApList();

	void setApDataToUse(ApData apData, boolean ifInputManually);

	void checkSelectedApSecurity();

	boolean checkPasswordLength(String password);

	void setAccessKey(String password);

	void checkSpeakerSetup();

	void checkAccessKey();

	void cancelSpeakerSetup();

	void saveSetupCompletedTime();

	void refreshApList();

	String getLastSetupCompletedTime();

	void setApDataToSpeaker();

	void searchApAvailable();

	void setInitialApToUse();

	void addNssModelListener(NssModelListener l);

	void checkSound();

	void removeNssModelListener(NssModelListener l);
}
