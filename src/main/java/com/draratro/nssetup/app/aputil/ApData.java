package com.draratro.nssetup.app.aputil;

/**
 * An access point: its SSID, BSSID and security (one of the SoapXmlConstants.SECURITY_* strings).
 */
public class ApData {

	private final String mSsid;
	private final String mBssid;
	private final String mSecurity;

	public ApData(String ssid, String bssid, String security) {
		mSsid = ssid;
		mBssid = bssid;
		mSecurity = security;
	}

	public String getSsid() {
		return mSsid;
	}

	public String getBssid() {
		return mBssid;
	}

	public String getSecurity() {
		return mSecurity;
	}
}
