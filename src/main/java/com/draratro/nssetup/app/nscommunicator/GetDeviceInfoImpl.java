package com.draratro.nssetup.app.nscommunicator;

import java.util.HashMap;

/**
 * 端末の持つ情報を取得します.
 * Factoryのように利用できるクラスです。
 */
public class GetDeviceInfoImpl extends GetDeviceInfo {



    public GetDeviceInfoImpl(HashMap<String, String> getDeviceInfoMap) {
        super();

        this.mDeviceId          = getDeviceInfoMap.get("DeviceID");
        this.mDeviceName        = getDeviceInfoMap.get("DeviceName");
        this.mModelName         = getDeviceInfoMap.get("ModelName");
        this.mLastTransactionId = getDeviceInfoMap.get("LastTransactionID");
        this.mSsidKeyConnect    = getDeviceInfoMap.get("SsidKeyConnect");
        this.mSsidKeySet        = getDeviceInfoMap.get("SsidKeySet");
        this.mConnectionType    = getDeviceInfoMap.get("ConnectionType");
        this.mSecurityList      = getDeviceInfoMap.get("SecurityList").split(",", -1);
        this.mSsidList          = getDeviceInfoMap.get("SsidList").split(",", -1);
        this.mBssidList         = getDeviceInfoMap.get("BSsidList").split(",", -1);
        this.mNumberOfAp        = Integer.parseInt(getDeviceInfoMap.get("NumberOfAP"));
    }

}
