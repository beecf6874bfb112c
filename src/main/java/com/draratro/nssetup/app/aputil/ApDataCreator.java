/*
 * Turns Android Wi-Fi data into ApData and maps a capabilities string to one security constant.
 * createFromWifiInfo strips the quotes Android puts around a connected SSID. It then takes the
 * security from the first scan result with that SSID, so it needs a scan list taken while that
 * network is in range. Manual entry takes its security from a SecurityInterface.
 */
package com.draratro.nssetup.app.aputil;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.draratro.nssetup.app.nscommunicator.SoapXmlConstants;

import java.util.List;

/**
 * Creates ApData from scan results, the current connection or values typed by the user.
 */
public class ApDataCreator {

	public static ApData createFromScanResult(ScanResult scanResult) {
		return new ApData(scanResult.SSID, scanResult.BSSID, getSecurity(scanResult.capabilities));
	}

	/**
	 * The SSID is "" when the phone is on no network. The security comes from the scan result with the same SSID.
	 */
	public static ApData createFromWifiInfo(WifiInfo wifiInfo, List<ScanResult> scanResults) {
		// A null WifiInfo or a null SSID is treated the same as being on no network.
		String ssid = (wifiInfo == null || wifiInfo.getSSID() == null) ? "" : wifiInfo.getSSID();
		// A quoted SSID such as "Home" becomes Home. The length check keeps a lone quote character
		// from being cut.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		} else if (ssid.compareTo(WifiManager.UNKNOWN_SSID) == 0) {
			ssid = "";
		}
		if (ssid.length() == 0) {
			// All three fields are empty rather than null, so callers can compare the strings
			// safely.
			return new ApData("", "", "");
		}

		String security = "";
		if (scanResults != null) {
			for (ScanResult scanResult : scanResults) {
				// The first SSID match wins. If no result matches, the security stays "".
				if (scanResult.SSID.compareTo(ssid) == 0) {
					security = getSecurity(scanResult.capabilities);
					break;
				}
			}
		}
		return new ApData(ssid, wifiInfo.getBSSID(), security);
	}

	public static ApData createFromRawData(String ssid, String bssid, SecurityInterface security) {
		return new ApData(ssid, bssid, security.getSecurity());
	}

	/**
	 * WPA2 is tested before WPA, so capabilities matching both map to a WPA2 constant. TKIP
	 * anywhere picks the TKIP variant, and WEP counts only when neither WPA form is present.
	 */
	private static String getSecurity(String capabilities) {
		boolean tkip = capabilities.contains(ApConstants.CapabilitiesList.TKIP);
		if (capabilities.contains(ApConstants.CapabilitiesList.WPA2)) {
			return tkip ? SoapXmlConstants.SECURITY_WPA2_TKIP : SoapXmlConstants.SECURITY_WPA2;
		} else if (capabilities.contains(ApConstants.CapabilitiesList.WPA)) {
			return tkip ? SoapXmlConstants.SECURITY_WPA_TKIP : SoapXmlConstants.SECURITY_WPA;
		} else if (capabilities.contains(ApConstants.CapabilitiesList.WEP)) {
			return SoapXmlConstants.SECURITY_WEP;
		}
		return SoapXmlConstants.SECURITY_NONE;
	}
}
