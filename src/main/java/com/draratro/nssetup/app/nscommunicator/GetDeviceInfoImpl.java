/*
 * Builds a device-info result from the key/value map of a parsed response: plain fields are copied
 * as they are, the three list values are split on commas, and the AP count is parsed as an int.
 */
package com.draratro.nssetup.app.nscommunicator;

import java.util.HashMap;

/**
 * 端末の持つ情報を取得します.
 * Factoryのように利用できるクラスです。
 */
public class GetDeviceInfoImpl extends GetDeviceInfo {



    public GetDeviceInfoImpl(HashMap<String, String> getDeviceInfoMap) {
        super();

        this.mDeviceId          = getDeviceInfoMap.get(SoapXmlConstants.DEVICE_ID);
        this.mDeviceName        = getDeviceInfoMap.get(SoapXmlConstants.DEVICE_NAME);
        this.mModelName         = getDeviceInfoMap.get(SoapXmlConstants.MODEL_NAME);
        this.mLastTransactionId = getDeviceInfoMap.get(SoapXmlConstants.LAST_TRANSACTION_ID);
        this.mSsidKeyConnect    = getDeviceInfoMap.get(SoapXmlConstants.SSID_KEY_CONNECT);
        this.mSsidKeySet        = getDeviceInfoMap.get(SoapXmlConstants.SSID_KEY_SET);
        this.mConnectionType    = getDeviceInfoMap.get(SoapXmlConstants.CONNECTION_TYPE);
        // The -1 limit keeps trailing empty entries, so "a,,b," yields four entries and "" yields
        // one empty entry; an absent key makes split throw NullPointerException.
        this.mSecurityList      = getDeviceInfoMap.get(SoapXmlConstants.SECURITY_LIST).split(",", -1);
        this.mSsidList          = getDeviceInfoMap.get(SoapXmlConstants.SSID_LIST).split(",", -1);
        this.mBssidList         = getDeviceInfoMap.get(SoapXmlConstants.BSSID_LIST).split(",", -1);
        // A missing or non-numeric count throws NumberFormatException.
        this.mNumberOfAp        = Integer.parseInt(getDeviceInfoMap.get(SoapXmlConstants.NUMBER_OF_AP));
    }

}
