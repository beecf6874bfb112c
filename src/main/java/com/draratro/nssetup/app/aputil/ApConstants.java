/*
 * Holds fixed values for joining the speaker's setup access point: network name, address,
 * key-length limits and security capability substrings.
 */
package com.draratro.nssetup.app.aputil;

/**
 * Constant value holder class for applications regarding AP connection to CTP.
 */
public class ApConstants {

	public static final String SPEAKER_SSID = "Sony_Wireless_Audio_Setup";

	/**
	 * Read once at class load from the nssetup.speaker.ip system property, falling back to the
	 * default address when unset.
	 */
	public static final String SPEAKER_IP = System.getProperty("nssetup.speaker.ip", "192.168.100.1");

	public static final int WEP_HEX_LENGTH_10 = 10;
	public static final int WEP_HEX_LENGTH_26 = 26;

	public static final int WPA_KEY_MAX_LENGTH = 64;

	public final static class CapabilitiesList {
		static final String WEP = "WEP";
		static final String WPA = "WPA-";
		static final String WPA2 = "WPA2-";
		static final String TKIP = "TKIP";
	}
}
