package com.draratro.nssetup.app.upnputil;

/**
 * Holds one SSDP responder's IP address and whether its reply carried the X_NTSP service type
 * header.
 */
public class DeviceSearchInfo {

	private boolean mIsNtsp;
	private String mIpAddress;
	
	/**
	 * It holds IP and speaker setup information
	 * 
	 * @param ipAddress : IP address
	 * @param isNtsp : Speaker setup is done or not
	 */
	DeviceSearchInfo(String ipAddress, boolean isNtsp) {
		mIsNtsp = isNtsp;
		mIpAddress = ipAddress;
	}

	/**
	 * This function return true if NTSP is set in DeviceSearchInfo class object 
	 * 
	 * @return true/false
	 */
	public boolean isNtsp() {
		return mIsNtsp;
	}

	/**
	 * This function return IP address from DeviceSearchInfo class object 
	 */
	public String getIpAddress() {
		return mIpAddress;
	}
}
