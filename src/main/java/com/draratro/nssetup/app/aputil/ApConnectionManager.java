/*
 * Wraps the Android WifiManager to find, join, rejoin and later remove saved Wi-Fi networks, with
 * the speaker network ApConstants.SPEAKER_SSID as the main target. One shared instance comes from
 * getInstance and is dropped by destroy, which also sets mIsRunning to false so that any running
 * sleep or connection-check loop stops early. Joining builds a NONE, WEP or WPA WifiConfiguration,
 * adds and enables it, then polls the supplicant state and IP address in apConnectCheck; on
 * failure the added entry is removed again. The WifiManager_ wrappers turn a SecurityException
 * into false or -1, so callers see a failed result instead of an exception.
 */
package com.draratro.nssetup.app.aputil;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.draratro.nssetup.app.log.NssLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ApConnectionManager controls with Wi-Fi service to connect to AP.
 * It prepares to connect network and disconnect network.
 */
public class ApConnectionManager {

	private static final String TAG = "APUtil";

	/**
	 * Step size in milliseconds for sleepWhileRunning; longer waits are multiples of it, e.g. 3000
	 * ms is six 500 ms naps, each followed by a check of mIsRunning.
	 */
	private static final int SLEEP_INTERVAL = 500;

	/**
	 * Bounds both the outer state-polling loop and the inner IP wait in apConnectCheck; the IP
	 * wait alone can last up to 49 × 500 ms, about 24.5 s.
	 */
	private static final int MAXIMUM_CHECK_TRY = 49;

	private static final int RECONNECT_INTERVAL = 15000;

	/**
	 * Shared manager; destroy clears it, so the next getInstance call builds a fresh one from the
	 * Activity passed at that time.
	 */
	private static ApConnectionManager instance = null;

	/**
	 * Volatile so that a destroy call on another thread is seen by the waiting loops; only destroy
	 * sets it to false, and a new instance starts at true again.
	 */
	private volatile boolean mIsRunning = true;

	private WifiManager mWifiManager = null;

	private ApConnectionManager(Activity activity) {
		NssLog.w(TAG, "Create new instance");
		mWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Once an instance exists, the activity argument is ignored and the existing manager is
	 * returned.
	 */
	public static ApConnectionManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new ApConnectionManager(activity);
		}
		return instance;
	}

	/**
	 * Reports whether a saved network has this SSID and a key of the matching kind: NONE needs no
	 * PSK and no WEP key, WEP needs at least one WEP key, and any other value is treated as WPA
	 * and needs a PSK. The inner checks run only while the result is still false, so one matching
	 * entry is enough, e.g. a saved "\"Home\"" with a PSK and capabilities "WPA" gives true. A
	 * null list gives false.
	 */
	public boolean isAlreadyConfigured(String ssid, String capabilities) {
		
		boolean isAlreadyConfigured = false;
		
		final List<WifiConfiguration> registeredNetworkList = mWifiManager.getConfiguredNetworks();
		
		if (registeredNetworkList != null) {
			for (final WifiConfiguration configurationInList : registeredNetworkList) {
				// Saved configurations keep the SSID in double quotes, so the plain ssid is
				// wrapped before comparing.
				if (configurationInList.SSID.compareTo("\"" + ssid + "\"") == 0) {
					if (capabilities.compareTo("NONE") == 0) {
						NssLog.i(TAG, ssid + " : security is NONE");
						if (!isAlreadyConfigured) {
							if (configurationInList.preSharedKey != null ||
									configurationInList.wepKeys[0] != null ||
									configurationInList.wepKeys[1] != null ||
									configurationInList.wepKeys[2] != null ||
									configurationInList.wepKeys[3] != null) {
								isAlreadyConfigured = false;
							} else {
								isAlreadyConfigured = true;
							}
						}
					} else if (capabilities.compareTo("WEP") == 0) {
						NssLog.i(TAG, ssid + " : security is WEP");
						if (!isAlreadyConfigured) {
							if (configurationInList.wepKeys[0] == null &&
									configurationInList.wepKeys[1] == null &&
									configurationInList.wepKeys[2] == null &&
									configurationInList.wepKeys[3] == null) {
								isAlreadyConfigured = false;
							} else {
								isAlreadyConfigured = true;
							}
						}
					} else {
						NssLog.i(TAG, ssid + " : security is WPA");
						if (!isAlreadyConfigured) {
							if (configurationInList.preSharedKey == null) {
								isAlreadyConfigured = false;
							} else {
								isAlreadyConfigured = true;
							}
						}
					}
				}
			}
		}
		
		return isAlreadyConfigured;
	}

	/**
	 * Reads whatever scan results are available right after a scan request is accepted; if
	 * startScan fails or is refused, false is returned without reading any results.
	 */
	public boolean nsExistsAround() {
		boolean isExist = false;
		if (WifiManager_startScan()) {
			List<ScanResult> listAps = mWifiManager.getScanResults();
			if (listAps != null) {
				for (ScanResult ap : listAps) {
					// ScanResult SSIDs are unquoted, so they are compared directly with the
					// speaker SSID.
					if (ap.SSID.compareTo(ApConstants.SPEAKER_SSID) == 0) {
						NssLog.d(TAG, ap.SSID);
						NssLog.d(TAG, "JBConnectSpeakerFound");
						isExist = true;
						break;
					}
				}
			}
		}
		return isExist;
	}
	
	/**
	 * Joins the speaker as an open, non-hidden network with no key.
	 */
	public boolean connectToNs() {
		return joinToApNetwork(ApConstants.SPEAKER_SSID, null, "NONE", false);
	}
	
	/**
	 * Re-enables an already saved open speaker entry and disables all other networks, instead of
	 * adding a new configuration.
	 */
	public boolean reconnectToNs() {
		return reconnectTo(ApConstants.SPEAKER_SSID, "NONE", true);
	}
	
	/**
	 * Adds a new configuration and connects to it, unless this SSID is already connected with
	 * state COMPLETED. Returns true once apConnectCheck sees an IP address; every failure path
	 * after addNetwork removes the entry it added.
	 */
	public boolean joinToApNetwork(	String ssid,
									String password,
									String capabilities,
									boolean bHidden) {
		boolean joinSuccess = false;

		if (isAlreadyConnectedTo(ssid)) {
			NssLog.d(TAG, "Already connected to " + ssid);
			joinSuccess = true;
		} else {
			// Disconnect current network.
			WifiManager_disconnect();

			NssLog.d(TAG, "Disconnected");
			// Disabling the current network id keeps the system from associating with it again
			// while the new entry is added and enabled.
			if (mWifiManager.getConnectionInfo() != null) {
				WifiManager_disableNetwork(mWifiManager.getConnectionInfo().getNetworkId());
				NssLog.d(TAG, "Disabled");
			}

			WifiConfiguration connectConfig = null;

			// Quote the key unless it is given as a hex key.
			if (password != null) {
				// For example "secret" with WPA becomes "\"secret\"", while a WEP key with one of
				// the hex lengths stays unquoted.
				password = formatKey(password, capabilities);
			}

			if (capabilities.compareTo("NONE") == 0) {
				NssLog.d(TAG, ssid + " : security NONE");
				connectConfig = createSecurityNoneConfiguration(ssid);
			} else if (capabilities.compareTo("WEP") == 0) {
				NssLog.d(TAG, ssid + " : security WEP");
				connectConfig = createSecurityWepConfiguration(ssid, password);
			} else {
				NssLog.d(TAG, ssid + " : security WPA");
				connectConfig = createSecurityWpaConfiguration(ssid, password);
			}
			// Set after the configuration is built, so it applies the same way to all three
			// security types.
			connectConfig.hiddenSSID = bHidden;

			// Add Wifi network configuration to Android system settings.
			int networkID = WifiManager_addNetwork(connectConfig);
			NssLog.d(TAG, "Added networkId = " + networkID);

			// A value of -1 comes either from addNetwork itself or from the wrapper after a
			// SecurityException.
			if (networkID == -1) {
				NssLog.d(TAG, "Returned -1 from WifiManager.addNetwork()");
				joinSuccess = false;
			} else {
				// The 3 s wait is cut short by destroy; in that case mIsRunning is false and the
				// added entry is removed without being enabled.
				sleepWhileRunning(3000);
				// Enable the added network.
				if (!mIsRunning || !WifiManager_enableNetwork(networkID, true)) {
					WifiManager_removeNetwork(networkID);
					NssLog.d(TAG, "Failed in enableNetwork()");

					joinSuccess = false;
				} else {
					// join progress
					NssLog.d(TAG, "Succeeded in enableNetwork(), networkId = " + networkID);

					// Check if connection has established successfully.
					if (apConnectCheck(networkID)) {
						// SUCCESS
						NssLog.w(TAG, "SSID added : " + mWifiManager.getConnectionInfo().getSSID());
						// apConnectCheck returned true only after a nonzero IP address, so the
						// connection info here belongs to the joined network.
						NssLog.w(TAG, "networkId added : " + mWifiManager.getConnectionInfo().getNetworkId());
						joinSuccess = true;

						// Check if the SSID and authentication is already initially registered.
						// In case if it is already registered, the added WifiConfiguration is removed again.
						int configuredCount = checkConfiguredCount(connectConfig);

						// The count includes the entry just added, so 2 or more means a matching
						// entry was saved before. For example, a saved WPA "\"Home\"" plus the new
						// one gives 2: the new entry is removed and the saved one takes the key
						// that just worked.
						if (1 < configuredCount) {
							if (capabilities.compareTo("NONE") != 0) {
								NssLog.d(TAG, "This AP is included more than 1 in configured networks, so remove.");

								// Remove 
								WifiManager_removeNetwork(networkID);

								NssLog.d(TAG, "Password is correct, so overwrite it.");

								// The password was formatted above, so the saved entry gets the
								// same quoted or hex form that was used to connect.
								overwritePassword(connectConfig, password);
							} else {
								NssLog.d(TAG, "This AP is included in initially configured networks.");

								WifiManager_removeNetwork(networkID);
							}
						}

					} else {
						// FAIL
						NssLog.d(TAG, "Failed in establishing connection.");
						// Removing the failed entry keeps repeated failed attempts from piling up
						// in the saved network list.
						WifiManager_removeNetwork(networkID);
						NssLog.d(TAG, "networkId removing : " + networkID);

						joinSuccess = false;
					}
				}
			}
		}

		return joinSuccess;
	}

	/**
	 * Enables the first saved configuration whose SSID and security kind match, then polls with
	 * apConnectCheck. Returns true without any change when already connected; returns false when
	 * no saved entry matches or enableNetwork fails.
	 */
	public boolean reconnectTo(String ssid, String security, boolean disableOthers) {
		boolean res = true;

		NssLog.d(TAG, "reConnect to " + ssid);
		
		if (!isAlreadyConnectedTo(ssid)) {

			boolean enableRst = false;
			int networkId = 0;
			
			List<WifiConfiguration> wifiCnfs = mWifiManager.getConfiguredNetworks();
			// A null list is treated as empty, which leaves enableRst false and makes the method
			// return false.
			for (WifiConfiguration config : wifiCnfs != null ? wifiCnfs : Collections.<WifiConfiguration>emptyList()) {
				// The condition below negates a wrong-security test with the same rules as
				// isAlreadyConfigured: WEP needs some WEP key, NONE needs no PSK and no WEP key,
				// and anything else needs a PSK.
				NssLog.d(TAG, "SSID = " + config.SSID);
				// Pick the configuration whose SSID and security type match.
				if (config.SSID.compareTo("\"" + ssid + "\"") == 0
						&& !(security.compareTo("WEP") == 0
								? (config.wepKeys[0] == null && config.wepKeys[1] == null
										&& config.wepKeys[2] == null && config.wepKeys[3] == null)
								: security.compareTo("NONE") == 0
										? (config.preSharedKey != null || config.wepKeys[0] != null
												|| config.wepKeys[1] != null || config.wepKeys[2] != null
												|| config.wepKeys[3] != null)
										: config.preSharedKey == null)) {
					NssLog.d(TAG, "reconnect SSID = " + config.SSID);
					NssLog.d(TAG, "reconnect networkId = " + config.networkId);

					// Disconnect current network.
					WifiManager_disconnect();
					if (mWifiManager.getConnectionInfo() != null) {
						WifiManager_disableNetwork(mWifiManager.getConnectionInfo().getNetworkId());
					}
					// try to connect with delay
					sleepWhileRunning(3000);
					NssLog.d(TAG, "Try to enableNetwork() : " + ssid);
					enableRst = WifiManager_enableNetwork(config.networkId, disableOthers); // if disableOthers is true, only this network stays enabled
					networkId = config.networkId;
					// Only the first match is tried; later entries with the same SSID are ignored.
					break;
				}
			}

			if (enableRst == false) {
				NssLog.d(TAG, "Reconnect failed");
				res = false;
			} else {
				NssLog.d(TAG, "enableNetwork() result = " + enableRst);
				res = apConnectCheck(networkId);
			}

		} else {
			NssLog.d(TAG, "Already connected to " + ssid);
		}

		return res;
	}

	/**
	 * With Wi-Fi on, the data is built from the current connection info together with the latest
	 * scan results.
	 */
	public ApData getCurrentApData() {
		if (mWifiManager.isWifiEnabled()) {
			return ApDataCreator.createFromWifiInfo(mWifiManager.getConnectionInfo(), mWifiManager
					.getScanResults());
		}
		// Wi-Fi is off, so the values are empty strings.
		return new ApData("", "", "");
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	/**
	 * Returns true without calling the platform when Wi-Fi is already in the requested state;
	 * otherwise it returns the platform result, or false on a SecurityException.
	 */
	public boolean setWifiEnabled(boolean enabled) {
		if (isWifiEnabled() == enabled) {
			// Already in the requested state.
			return true;
		}
		return WifiManager_setWifiEnabled(enabled);
	}

	/**
	 * Each scan result becomes one ApData, strongest signal first, as ordered by
	 * getOrderedNetworkList.
	 */
	public ArrayList<ApData> createApDataList() {
		ArrayList<ScanResult> networkList = getOrderedNetworkList();
		ArrayList<ApData> apList = new ArrayList<ApData>();

		for (ScanResult scanResult : networkList) {
			apList.add(ApDataCreator.createFromScanResult(scanResult));
		}

		return apList;
	}

	/**
	 * Clears the shared instance and stops all waits first, then deletes saved speaker entries
	 * other than the connected one, so loops in progress end instead of acting on networks being
	 * removed.
	 */
	public void destroy(boolean deleteOtherThanSpeaker) {
		instance = null;
		mIsRunning = false;

		deleteAddedWifiConfiguration(deleteOtherThanSpeaker);
	}

	/**
	 * True only for the COMPLETED supplicant state; association or handshake states return false.
	 */
	public boolean checkIfNetworkStateComplete() {
		SupplicantState state = mWifiManager.getConnectionInfo().getSupplicantState(); 
		NssLog.d(TAG, "Check SupplicantState : "+ state);
		
		return state == SupplicantState.COMPLETED;
	}

	/**
	 * Counts a network as hidden when its SSID is missing from the current scan results, so a
	 * broadcasting network that is out of range also gives true.
	 */
	public boolean isHidden(ApData apData) {
		final List<ScanResult> networkList = mWifiManager.getScanResults();
		for (final ScanResult scanResult : networkList) {
			if (scanResult.SSID.compareTo(apData.getSsid()) == 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * An open network needs only the quoted SSID and key management NONE.
	 */
	private WifiConfiguration createSecurityNoneConfiguration(String ssid) {
		WifiConfiguration connectConfig = new WifiConfiguration();
		connectConfig.SSID = "\"" + ssid + "\"";
		connectConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		return connectConfig;
	}

	/**
	 * The key goes into slot 0; open and shared authentication and both WEP40 and WEP104 group
	 * ciphers are allowed, so either key size can connect.
	 */
	private WifiConfiguration createSecurityWepConfiguration(String ssid, String password) {
		WifiConfiguration connectConfig = new WifiConfiguration();
		connectConfig.SSID = "\"" + ssid + "\"";
		connectConfig.wepKeys[0] = password;
		connectConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		connectConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		connectConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		connectConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		connectConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

		return connectConfig;
	}

	/**
	 * Allows both WPA and RSN with TKIP and CCMP, so the same configuration fits WPA and WPA2
	 * access points.
	 */
	private WifiConfiguration createSecurityWpaConfiguration(String ssid, String password) {
		WifiConfiguration connectConfig = new WifiConfiguration();
		connectConfig.SSID = "\"" + ssid + "\"";
		connectConfig.preSharedKey = password;
		connectConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		connectConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		connectConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		connectConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		connectConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		connectConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		connectConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

		return connectConfig;
	}

	/**
	 * Checks how many times the WifiConfiguration registered in Android system exists. This checks if there's over 1
	 * registration.
	 * 
	 * @param connectConfig WifiConfiguration to check
	 * @return Number of times the WifiConfiguration found
	 */
	private int checkConfiguredCount(WifiConfiguration connectConfig) {
		// Called after the new entry was added, so a result of 1 means only that new entry
		// matches.
		int wifiConfigCount = 0;
		List<WifiConfiguration> wifiCnfs = mWifiManager.getConfiguredNetworks();
		for (WifiConfiguration cnf_tmp : wifiCnfs) {
			if (compareWifiConfiguration(cnf_tmp, connectConfig)) {
				wifiConfigCount++;
				NssLog.d(TAG, "Configured count = " + wifiConfigCount);
			}
		}
		NssLog.d(TAG, "Configured count = " + wifiConfigCount);

		return wifiConfigCount;
	}

	/**
	 * Both SSIDs are in quoted form here, so an exact comparison is enough before comparing the
	 * security kind.
	 */
	private boolean compareWifiConfiguration(WifiConfiguration registeredConfig, WifiConfiguration connectConfig) {
		boolean isComformed = false;

		if (registeredConfig.SSID.compareTo(connectConfig.SSID) == 0) {
			isComformed = compareSecurity(registeredConfig, connectConfig);
		}

		return isComformed;
	}

	/**
	 * Compares only the kind of key, never its value: both with a PSK match, a saved WEP entry
	 * matches any new entry with a WEP key in any slot, and otherwise both must have no PSK and no
	 * WEP key. For example, a saved WEP key in slot 2 and a new key in slot 0 still match.
	 */
	private boolean compareSecurity(WifiConfiguration registeredConfig, WifiConfiguration connectConfig) {
		boolean isComformed = false;

		if ((registeredConfig.preSharedKey != null) && (connectConfig.preSharedKey != null)) {
			// ---- WPA both security
			NssLog.i(TAG, "SSID1 = " + registeredConfig.SSID);
			NssLog.i(TAG, "SSID2 = " + connectConfig.SSID);
			NssLog.i(TAG, "Both security is WPA");

			isComformed = true;
		} else if ((registeredConfig.wepKeys[0] != null)
				|| (registeredConfig.wepKeys[1] != null)
				|| (registeredConfig.wepKeys[2] != null)
				|| (registeredConfig.wepKeys[3] != null)) {
			// ---- WEP 40/108 both security
			if ((connectConfig.wepKeys[0] != null)
					|| (connectConfig.wepKeys[1] != null)
					|| (connectConfig.wepKeys[2] != null)
					|| (connectConfig.wepKeys[3] != null)) {
				NssLog.i(TAG, "SSID1 = " + registeredConfig.SSID);
				NssLog.i(TAG, "SSID2 = " + connectConfig.SSID);
				NssLog.i(TAG, "Both security is WEP");

				isComformed = true;
			} else {
				NssLog.i(TAG, "SSID1 = " + registeredConfig.SSID);
				NssLog.i(TAG, "SSID2 = " + connectConfig.SSID);
				NssLog.i(TAG, "Security is different from each other.");

				isComformed = false;
			}
		} else {
			// ---- NONE both security
			if (registeredConfig.preSharedKey == null && connectConfig.preSharedKey == null) {
				// A key in any of the four slots on either side makes the pair differ from an open
				// network.
				for (int i = 0; i < 4; i++) {
					if (registeredConfig.wepKeys[i] != null || connectConfig.wepKeys[i] != null) {
						NssLog.i(TAG, "SSID1 = " + registeredConfig.SSID);
						NssLog.i(TAG, "SSID2 = " + connectConfig.SSID);
						NssLog.i(TAG, "Security is different from each other.");

						return false;
					}
				}

				NssLog.i(TAG, "SSID1 = " + registeredConfig.SSID);
				NssLog.i(TAG, "SSID2 = " + connectConfig.SSID);
				NssLog.i(TAG, "Both security is NONE.");

				isComformed = true;
			} else {
				NssLog.i(TAG, "SSID1 = " + registeredConfig.SSID);
				NssLog.i(TAG, "SSID2 = " + connectConfig.SSID);
				NssLog.i(TAG, "Security is different from each other.");

				isComformed = false;
			}
		}

		return isComformed;
	}

	/**
	 * Updates the saved password in Android WifiManager so that it will reflect the latest password
	 * associated with the SSID
	 * 
	 * @param config
	 * @param password
	 */
	private void overwritePassword(WifiConfiguration config, String password) {
		// Open networks pass a null password, so there is no key to write.
		if (password == null) {
			return;
		}

		List<WifiConfiguration> registeredNetworkList = mWifiManager.getConfiguredNetworks();

		for (WifiConfiguration configurationInList : registeredNetworkList) {
			if (compareWifiConfiguration(configurationInList, config)) {
				// Matching entries with a PSK are treated as WPA and have the PSK replaced; all
				// others get the key in WEP slot 0. The updateNetwork result is only logged.
				if (configurationInList.preSharedKey != null) {
					// WPA
					configurationInList.preSharedKey = password;

					int networkID = WifiManager_updateNetwork(configurationInList);
					NssLog.d(TAG, "networkId = " + networkID);
				} else {
					// WEP
					configurationInList.wepKeys[0] = password;

					int networkID = WifiManager_updateNetwork(configurationInList);
					NssLog.d(TAG, "networkId = " + networkID);
				}
			}
		}

		NssLog.i(TAG, "Overwriting password done.");
	}

	/**
	 * Checks if the CTP has connected to selected AP.
	 * 
	 * @return True if CTP has connected to AP. False otherwise.
	 */
	synchronized private boolean apConnectCheck(int networkId) {
		// Rounds with state COMPLETED wait for an IP address and then always end the loop.
		// FOUR_WAY_HANDSHAKE rounds wait 1.5 s each, and the eleventh one fails. Other states
		// sleep 1.5 s, except every tenth round, which asks for a reconnect.
		int checkCount = 0;
		int checkFourWayCount = 0;
		boolean isConnected = false;

		NssLog.d(TAG, "Connect check. networkId = " + networkId);

		while (checkCount < MAXIMUM_CHECK_TRY) {
			if (mWifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {

				int waitIp = 0;
				// If destroy has already run, this loop is skipped and isConnected stays false
				// even though the state is COMPLETED.
				while (mIsRunning) {
					if (mWifiManager.getConnectionInfo().getIpAddress() != 0) {
						isConnected = true;
					} else {
						isConnected = false;
					}

					// Stops at the first nonzero IP address, or after 49 failed tries.
					if (isConnected == true || waitIp >= MAXIMUM_CHECK_TRY) {
						break;
					}

					NssLog.d(TAG, "IP = " + mWifiManager.getConnectionInfo().getIpAddress());
					sleepWhileRunning(SLEEP_INTERVAL);
					waitIp++;
				}

				NssLog.d(TAG, "IP = " + mWifiManager.getConnectionInfo().getIpAddress());
				NssLog.d(TAG, "Connected SSID = " + mWifiManager.getConnectionInfo().getSSID());

				break;
			} else if (mIsRunning && 
						mWifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.FOUR_WAY_HANDSHAKE) {
				// The handshake count is separate from checkCount, so ten handshake waits of 1.5 s
				// end the check early with false.
				if (10 <= checkFourWayCount) {
					isConnected = false;
					break;
				} else {
					checkFourWayCount++;
					if (!sleepWhileRunning(SLEEP_INTERVAL * 3)) {
						break;
					}
				}
			} else {
				// checkCount values 9, 19, 29 and 39 trigger a disconnect and reconnect instead of
				// a sleep, so those rounds take no time.
				if (((checkCount + 1) % 10) == 0) {
					NssLog.d(TAG, "Try to reconnect.");

					boolean ret = WifiManager_disconnect();
					NssLog.d(TAG, "WifiManager.disconnect(): ret: " + ret);

					ret = WifiManager_reconnect(); // reconnect()
					NssLog.d(TAG, "WifiManager.reconnect(): ret: " + ret);
				} else {
					if (mIsRunning) {
						if (!sleepWhileRunning(SLEEP_INTERVAL * 3)) {
							break;
						}
					} else {
						// After destroy this branch still sleeps 1.5 s per round, so the loop
						// keeps polling until the state completes or the count runs out.
						try {
							Thread.sleep(SLEEP_INTERVAL * 3);
						} catch (InterruptedException e) {
						}
					}
				}
			}

			checkCount++;
		}

		NssLog.d(TAG, "Connect check : " + isConnected);

		return isConnected;
	}

	/**
	 * Sorts scanned AP list by signal strength.
	 * 
	 * @return Sorted AP list.
	 */
	private ArrayList<ScanResult> getOrderedNetworkList() {
		// The list returned by getScanResults is sorted in place after a cast to ArrayList.
		ArrayList<ScanResult> resultTmpList = (ArrayList<ScanResult>) mWifiManager.getScanResults();
		Collections.sort(resultTmpList, new Comparator<ScanResult>() {

			@Override
			public int compare(ScanResult lhs, ScanResult rhs) {
				// Descending by level: with levels -40 and -70, rhs - lhs puts -40 first.
				return rhs.level - lhs.level;
			}
		});

		return resultTmpList;
	}
 
	/**
	 * getSSID may return the name with or without quotes, so both forms are accepted; the
	 * supplicant state must also be COMPLETED.
	 */
	private boolean isAlreadyConnectedTo(String targetSsid) {
		return mWifiManager.getConnectionInfo() != null &&
				mWifiManager.getConnectionInfo().getSSID() != null &&
					(mWifiManager.getConnectionInfo().getSSID().compareTo(targetSsid) == 0 ||
						mWifiManager.getConnectionInfo().getSSID().compareTo("\"" + targetSsid + "\"") == 0) &&
						mWifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
	}

	/**
	 * Delete the speaker's WifiConfiguration unless it is the one currently connected. ApConnecitonManager should
	 * be initialized again after calling this method.
	 */
	private void deleteAddedWifiConfiguration(boolean deleteOtherThanSpeaker) {

		// With Wi-Fi off, nothing is removed.
		if (!isWifiEnabled()) {
			NssLog.d(TAG, "deleteAddedWifiConfiguration() Wifi: OFF");
			return;
		}

		List<WifiConfiguration> wifiConfigurationList = mWifiManager.getConfiguredNetworks();

		if (wifiConfigurationList == null) {
			NssLog.d(TAG, "mWifiManager.getConfiguredNetworks() returns null.");
			return;
		}
		String connectedSSID = mWifiManager.getConnectionInfo().getSSID();
		if (connectedSSID == null) {
			return;
		}
		// Saved SSIDs are quoted, so the connected SSID is brought into the same form, e.g.
		// Speaker becomes "\"Speaker\"".
		if (!connectedSSID.startsWith("\"") || !connectedSSID.endsWith("\"")) {
			connectedSSID = "\"" + connectedSSID + "\"";
		}

		for (WifiConfiguration configuration : wifiConfigurationList) {
			// Keep the network that is currently in use.
			if (configuration.SSID.compareTo("\"" + ApConstants.SPEAKER_SSID + "\"") == 0
					&& !configuration.SSID.equals(connectedSSID)) {
				// Every saved speaker entry is removed except the one in use, so an active speaker
				// connection is kept.
				WifiManager_removeNetwork(configuration.networkId);
			}
		}

	}

	/**
	 * Sleeps ms / 500 steps, truncated, so 1500 gives three steps and any value under 500 gives
	 * none and returns true. Returns false as soon as mIsRunning is seen false; an interrupt is
	 * swallowed and the loop goes on.
	 */
	private boolean sleepWhileRunning(int ms) {
		boolean rc = true;
		for (int i = 0; i < ms / SLEEP_INTERVAL; i++) {
			try {
				Thread.sleep(SLEEP_INTERVAL);
			} catch (InterruptedException e) {

			}
			if (false == mIsRunning) {
				rc = false;
				break;
			}
		}
		NssLog.d(TAG, "sleep : return " + rc);
		return rc;
	}

	/**
	 * Formats the key for WifiConfiguration: hex keys are kept as they are, other keys are put in quotes.
	 * 
	 * @param password
	 * @param capabilities
	 * @return The formatted key.
	 */
	private String formatKey(String password, String capabilities) {
		// WEP keys whose length equals ApConstants.WEP_HEX_LENGTH_10 or WEP_HEX_LENGTH_26, and
		// other keys whose length equals ApConstants.WPA_KEY_MAX_LENGTH, are passed unquoted as
		// hex; any other length is wrapped in quotes.
		if (capabilities.compareTo("WEP") == 0) {
			if ((password.length() == ApConstants.WEP_HEX_LENGTH_10)
					|| (password.length() == ApConstants.WEP_HEX_LENGTH_26)) {
				// This is hex decimal, so return it as is.
			} else {
				password = "\"" + password + "\"";
			}
		} else {
			if (password.length() == ApConstants.WPA_KEY_MAX_LENGTH) {
				// This is hex decimal, so return it as is.
			} else {
				password = "\"" + password + "\"";
			}
		}

		return password;
	}

	//
	// These wrappers catch SecurityException instead of crashing.
	//
	private boolean WifiManager_startScan() {
		try {
			return mWifiManager.startScan();
		} catch (SecurityException e) {
			NssLog.e(TAG, "WifiManager_startScan() throws SecurityException.");
			return false;
		}
	}

	private boolean WifiManager_disconnect() {
		try {
			return mWifiManager.disconnect();
		} catch (SecurityException e) {
			NssLog.e(TAG, "WifiManager_disconnect() throws SecurityException.");
			return false;
		}
	}

	private boolean WifiManager_reconnect() {
		try {
			return mWifiManager.reconnect();
		} catch (SecurityException e) {
			NssLog.e(TAG, "WifiManager_reconnect() throws SecurityException.");
			return false;
		}
	}

	/**
	 * Returning -1 matches addNetwork's own failure value, so the check in joinToApNetwork covers
	 * both cases.
	 */
	private int WifiManager_addNetwork(WifiConfiguration config) {
		try {
			return mWifiManager.addNetwork(config);
		} catch (SecurityException e) {
			NssLog.e(TAG, "WifiManager_addNetwork() throws SecurityException.");
			return -1;
		}
	}

	private boolean WifiManager_disableNetwork(int netId) {
		try {
			return mWifiManager.disableNetwork(netId);
		} catch (SecurityException e) {
			NssLog.e(TAG, "WifiManager_disableNetwork() throws SecurityException.");
			return false;
		}
	}

	private boolean WifiManager_enableNetwork(int netId, boolean disableOthers) {
		try {
			return mWifiManager.enableNetwork(netId, disableOthers);
		} catch (SecurityException e) {
			NssLog.e(TAG, "WifiManager_enableNetwork() throws SecurityException.");
			return false;
		}
	}

	private boolean WifiManager_removeNetwork(int netId) {
		try {
			return mWifiManager.removeNetwork(netId);
		} catch (SecurityException e) {
			NssLog.e(TAG, "WifiManager_removeNetwork() throws SecurityException.");
			return false;
		}
	}

	/**
	 * Returns -1 on a SecurityException, the same value updateNetwork uses for failure.
	 */
	private int WifiManager_updateNetwork(WifiConfiguration config) {
		try {
			return mWifiManager.updateNetwork(config);
		} catch (SecurityException e) {
			NssLog.e(TAG, "WifiManager_updateNetwork() throws SecurityException.");
			return -1;
		}
	}

	/**
	 * The platform result is logged before it is returned, so refused state changes show up in the
	 * log.
	 */
	private boolean WifiManager_setWifiEnabled(boolean enabled) {
		try {
			boolean ret;
			
			ret = mWifiManager.setWifiEnabled(enabled);
			NssLog.d(TAG, "WifiManager_setWifiEnabled(" + enabled + "): ret " + ret);

			return ret;
		} catch (SecurityException e)  {
			NssLog.e(TAG, "WifiManager_setWifiEnabled() throws SecurityException.");
			return false;
		}
	}
}
