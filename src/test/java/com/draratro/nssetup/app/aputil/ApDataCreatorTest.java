/*
 * Checks how ApDataCreator turns Wi-Fi scan results and the current connection into ApData. It
 * covers the security string each capabilities text maps to. It also checks that the current
 * network takes its security from the scan result with the same SSID.
 */
package com.draratro.nssetup.app.aputil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ApDataCreatorTest {

	/**
	 * Only SSID, BSSID and capabilities are filled. Every result shares one BSSID, so the outcome
	 * can turn only on SSID and capabilities.
	 */
	private static ScanResult scan(String ssid, String capabilities) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = "00:11:22:33:44:55";
		result.capabilities = capabilities;
		return result;
	}

	private static String security(String capabilities) {
		return ApDataCreator.createFromScanResult(scan("x", capabilities)).getSecurity();
	}

	@Test
	public void capabilitiesMapToTheSpeakersSecurityNames() {
		assertEquals("WPA2-PSK(AES)", security("[WPA2-PSK-CCMP][ESS]"));
		assertEquals("WPA2-PSK(TKIP)", security("[WPA2-PSK-TKIP][ESS]"));
		// A network that offers both WPA and WPA2 with CCMP is reported as WPA2-PSK(AES).
		assertEquals("WPA2-PSK(AES)", security("[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]"));
		assertEquals("WPA-PSK(TKIP)", security("[WPA-PSK-TKIP][ESS]"));
		assertEquals("WPA-PSK(AES)", security("[WPA-PSK-CCMP][ESS]"));
		assertEquals("WEP", security("[WEP][ESS]"));
		// [ESS] with no key-management tag is an open network and maps to NONE.
		assertEquals("NONE", security("[ESS]"));
	}

	@Test
	public void theCurrentNetworkLosesItsQuotesAndTakesTheSecurityOfItsScanResult() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// WifiInfo reports a UTF-8 SSID wrapped in double quotes. The created ApData must still
		// hold Home without them, to match the scan result's SSID.
		shadowOf(info).setSSID("Home");
		shadowOf(info).setBSSID("00:11:22:33:44:01");
		ApData current = ApDataCreator.createFromWifiInfo(info,
				Arrays.asList(scan("Cafe", "[ESS]"), scan("Home", "[WPA2-PSK-CCMP][ESS]")));

		assertEquals("Home", current.getSsid());
		assertEquals("00:11:22:33:44:01", current.getBssid());
		assertEquals("WPA2-PSK(AES)", current.getSecurity());
	}

	@Test
	public void onNoNetworkTheSsidIsEmpty() {
		// A WifiInfo with nothing set and an empty scan list must still give an empty SSID, not
		// null.
		assertEquals("", ApDataCreator.createFromWifiInfo(ShadowWifiInfo.newInstance(), Arrays.<ScanResult>asList()).getSsid());
	}
}
