/*
 * STAND-IN for a device: the phone's Wi-Fi radio and the access points around it. A Robolectric shadow of
 * WifiManager, registered for every run in robolectric.properties. The radio is one device per run, so its state is
 * static; reset() starts a new one, and WifiManagers made before the reset act on a radio that is switched off.
 */
package com.draratro.nssetup.stubs;

import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowWifiRadio extends ShadowWifiManager {

	/** An access point in range of the phone. */
	public static class AccessPoint {
		public final String ssid, bssid, capabilities, key;
		public final int level;
		public boolean hidden;
		public boolean seenBySpeaker = true;

		/** @param key the key as the owner typed it, or null for an open network */
		public AccessPoint(String ssid, String bssid, String capabilities, int level, String key) {
			this.ssid = ssid;
			this.bssid = bssid;
			this.capabilities = capabilities;
			this.level = level;
			this.key = key;
		}
	}

	private static final Object LOCK = new Object();
	private static final List<AccessPoint> sInRange = new ArrayList<AccessPoint>();
	private static final Map<Integer, WifiConfiguration> sSaved = new LinkedHashMap<Integer, WifiConfiguration>();
	private static int sGeneration, sNextNetworkId;
	private static boolean sEnabled, sSwitchFails;
	private static int sLastEnabledId = -1;
	private static WifiInfo sInfo;

	private final int mGeneration = sGeneration;

	static {
		reset();
	}

	/** A new radio: on, no access point in range, no saved network, on no network. */
	public static void reset() {
		synchronized (LOCK) {
			sGeneration++;
			sInRange.clear();
			sSaved.clear();
			sNextNetworkId = 0;
			sLastEnabledId = -1;
			sEnabled = true;
			sSwitchFails = false;
			sInfo = disconnected();
		}
	}

	public static void addAccessPoint(AccessPoint ap) {
		synchronized (LOCK) {
			sInRange.add(ap);
		}
	}

	public static void removeAccessPoint(String ssid) {
		synchronized (LOCK) {
			for (int i = sInRange.size() - 1; i >= 0; i--) {
				if (sInRange.get(i).ssid.equals(ssid)) {
					sInRange.remove(i);
				}
			}
		}
	}

	/** The access points in range that the speaker sees, hidden ones included. */
	public static List<AccessPoint> accessPointsSeenBySpeaker() {
		synchronized (LOCK) {
			List<AccessPoint> seen = new ArrayList<AccessPoint>();
			for (AccessPoint ap : sInRange) {
				if (ap.seenBySpeaker) {
					seen.add(ap);
				}
			}
			return seen;
		}
	}

	/** Saves a network in the phone's settings, as the user would; a WEP access point in range makes it WEP. */
	public static int saveNetwork(String ssid, String key) {
		synchronized (LOCK) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			if (key != null) {
				AccessPoint ap = strongest(ssid, true);
				if (ap != null && ap.capabilities.contains("WEP")) {
					config.wepKeys[0] = "\"" + key + "\"";
				} else {
					config.preSharedKey = "\"" + key + "\"";
				}
			}
			config.networkId = sNextNetworkId++;
			sSaved.put(config.networkId, config);
			return config.networkId;
		}
	}

	/** The phone is on this saved network at start. */
	public static void startOn(int networkId) {
		synchronized (LOCK) {
			join(networkId);
		}
	}

	public static void setWifiOn(boolean on) {
		synchronized (LOCK) {
			sEnabled = on;
			if (!on) {
				sInfo = disconnected();
			}
		}
	}

	/** Makes switching Wi-Fi on or off fail. */
	public static void setSwitchFails(boolean fails) {
		synchronized (LOCK) {
			sSwitchFails = fails;
		}
	}

	/** @return the SSID of the network that the phone is on, or null */
	public static String connectedSsid() {
		synchronized (LOCK) {
			return sInfo.getSupplicantState() == SupplicantState.COMPLETED ? unquote(sInfo.getSSID()) : null;
		}
	}

	private boolean live() {
		return mGeneration == sGeneration;
	}

	@Implementation
	@Override
	protected boolean startScan() {
		synchronized (LOCK) {
			return live() && sEnabled;
		}
	}

	@Implementation
	@Override
	protected List<ScanResult> getScanResults() {
		synchronized (LOCK) {
			ArrayList<ScanResult> results = new ArrayList<ScanResult>();
			if (!live() || !sEnabled) {
				return results;
			}
			for (AccessPoint ap : sInRange) {
				if (!ap.hidden) {
					ScanResult result = new ScanResult();
					result.SSID = ap.ssid;
					result.BSSID = ap.bssid;
					result.capabilities = ap.capabilities;
					result.level = ap.level;
					result.frequency = 2437;
					results.add(result);
				}
			}
			return results;
		}
	}

	@Implementation
	@Override
	protected List<WifiConfiguration> getConfiguredNetworks() {
		synchronized (LOCK) {
			List<WifiConfiguration> configs = new ArrayList<WifiConfiguration>();
			if (live()) {
				for (WifiConfiguration config : sSaved.values()) {
					configs.add(new WifiConfiguration(config));
				}
			}
			return configs;
		}
	}

	@Implementation
	@Override
	protected int addNetwork(WifiConfiguration config) {
		synchronized (LOCK) {
			if (!live()) {
				return -1;
			}
			WifiConfiguration copy = new WifiConfiguration(config);
			copy.networkId = sNextNetworkId++;
			sSaved.put(copy.networkId, copy);
			return copy.networkId;
		}
	}

	@Implementation
	@Override
	protected int updateNetwork(WifiConfiguration config) {
		synchronized (LOCK) {
			if (!live() || !sSaved.containsKey(config.networkId)) {
				return -1;
			}
			sSaved.put(config.networkId, new WifiConfiguration(config));
			return config.networkId;
		}
	}

	@Implementation
	@Override
	protected boolean removeNetwork(int netId) {
		synchronized (LOCK) {
			return live() && sSaved.remove(netId) != null;
		}
	}

	@Implementation
	@Override
	protected boolean disableNetwork(int netId) {
		synchronized (LOCK) {
			return live() && sSaved.containsKey(netId);
		}
	}

	@Implementation
	@Override
	protected boolean enableNetwork(int netId, boolean disableOthers) {
		synchronized (LOCK) {
			if (!live() || !sEnabled || !sSaved.containsKey(netId)) {
				return false;
			}
			sLastEnabledId = netId;
			join(netId);
			return true;
		}
	}

	@Implementation
	protected boolean disconnect() {
		synchronized (LOCK) {
			if (live() && sEnabled) {
				sInfo = disconnected();
			}
			return live();
		}
	}

	@Implementation
	@Override
	protected boolean reconnect() {
		synchronized (LOCK) {
			if (!live() || !sEnabled) {
				return false;
			}
			if (sSaved.containsKey(sLastEnabledId)) {
				join(sLastEnabledId);
			}
			return true;
		}
	}

	@Implementation
	@Override
	protected WifiInfo getConnectionInfo() {
		synchronized (LOCK) {
			return live() ? sInfo : disconnected();
		}
	}

	@Implementation
	@Override
	protected boolean isWifiEnabled() {
		synchronized (LOCK) {
			return live() && sEnabled;
		}
	}

	/** Switching on joins a saved network in range, as a phone does. */
	@Implementation
	@Override
	protected boolean setWifiEnabled(boolean enabled) {
		synchronized (LOCK) {
			if (!live() || sSwitchFails) {
				return false;
			}
			setWifiOn(enabled);
			if (enabled) {
				for (int netId : sSaved.keySet()) {
					if (join(netId)) {
						break;
					}
				}
			}
			return true;
		}
	}

	/** Tries to join a saved network: no access point leaves it DISCONNECTED, a wrong key in FOUR_WAY_HANDSHAKE. */
	private static boolean join(int netId) {
		WifiConfiguration config = sSaved.get(netId);
		AccessPoint ap = strongest(unquote(config.SSID), config.hiddenSSID);
		if (ap == null) {
			sInfo = disconnected();
			return false;
		}
		String key = config.preSharedKey != null ? config.preSharedKey : config.wepKeys[0];
		boolean keyMatches = ap.key == null ? key == null : key != null && keyMatches(key, ap.key);
		sInfo = info(ap, keyMatches ? SupplicantState.COMPLETED : SupplicantState.FOUR_WAY_HANDSHAKE, netId);
		return keyMatches;
	}

	/** A configured key is quoted text, or hex: the key itself or the hex of its bytes. */
	private static boolean keyMatches(String configured, String key) {
		if (isQuoted(configured)) {
			return unquote(configured).equals(key);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : key.getBytes()) {
			hex.append(String.format("%02x", b));
		}
		return configured.equalsIgnoreCase(key) || configured.equalsIgnoreCase(hex.toString());
	}

	private static AccessPoint strongest(String ssid, boolean includeHidden) {
		AccessPoint found = null;
		for (AccessPoint ap : sInRange) {
			if (ap.ssid.equals(ssid) && (includeHidden || !ap.hidden) && (found == null || found.level < ap.level)) {
				found = ap;
			}
		}
		return found;
	}

	private static WifiInfo disconnected() {
		return info(null, SupplicantState.DISCONNECTED, -1);
	}

	private static WifiInfo info(AccessPoint ap, SupplicantState state, int netId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = Shadow.extract(info);
		shadow.setSupplicantState(state);
		shadow.setNetworkId(netId);
		if (ap != null) {
			shadow.setSSID(ap.ssid);
			shadow.setBSSID(ap.bssid);
			shadow.setRssi(ap.level);
			if (state == SupplicantState.COMPLETED) {
				shadow.setInetAddress(InetAddress.getLoopbackAddress());
			}
		}
		return info;
	}

	private static boolean isQuoted(String text) {
		return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"");
	}

	private static String unquote(String text) {
		return isQuoted(text) ? text.substring(1, text.length() - 1) : text;
	}
}
