/*
 * Gathers the action codes, response keys, success code and XML fragments used to build SOAP
 * requests and read their replies. Each start fragment has a matching end fragment, so a request
 * is assembled by nesting the declaration, envelope, body and action element, then closing them in
 * reverse order. The response key strings equal element names, so they can look up values in the
 * map that SoapResponseParser returns.
 */
package com.draratro.nssetup.app.nscommunicator;

public class SoapXmlConstants {
    //Soap action
    static final int SOAP_GET_DEVICEINFO    = 0;
    /**
     * Action codes are distinct ints from 0 to 3 and only identify which request to build.
     */
    static final int SOAP_SET_DEVICEINFO    = 1;
    static final int SOAP_SET_WIRELESS_START    = 2;
    static final int SOAP_SET_SOUND_START   = 3;

    //Soap操作する上での定数
    static final String DEVICE_ID           = "DeviceID";
    static final String MODEL_NAME          = "ModelName";
    static final String DEVICE_NAME         = "DeviceName";
    static final String LAST_TRANSACTION_ID = "LastTransactionID";
    static final String SECURITY_LIST       = "SecurityList";
    static final String SSID_KEY_CONNECT    = "SsidKeyConnect";
    static final String SSID_KEY_SET        = "SsidKeySet";
    static final String CONNECTION_TYPE     = "ConnectionType";
    static final String SSID_LIST           = "SsidList";
    static final String BSSID_LIST          = "BSsidList";
    static final String NUMBER_OF_AP        = "NumberOfAP";
    /**
     * The element read under this key holds the numeric status that ERROR_OK represents as
     * success.
     */
    static final String ERROR_CODE          = "ErrorCode";

    //Error code
    static final int ERROR_OK               = 200;

    //XMLでの定数
    static final String XML_BODY_START      = "<s:Body>\n";
    static final String XML_BODY_END        = "</s:Body>\n";
    /**
     * Actions with parameters use a start and end pair around child elements, while the
     * get-device-info and set-sound-start elements are self-closing and carry no parameters.
     */
    static final String XML_SETWIRELESSSTART_START = "<u:X_SetWirelessStart xmlns:u=\"urn:schemas-sony-com:service:X_NTSP:1\">\n";
    static final String XML_SETWIRELESSSTART_END = "</u:X_SetWirelessStart>\n";
    static final String XML_SETDEVICEINFO_START = "<u:X_SetDeviceInfo xmlns:u=\"urn:schemas-sony-com:service:X_NTSP:1\">\n";
    static  final String XML_SETDEVICEINFO_END = "</u:X_SetDeviceInfo>\n";
    static final String XML_ENVELOP_START   = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
    static final String XML_ENVELOP_END     = "</s:Envelope>\n";
    static final String XML_GETDEVICEINFO   = "<u:X_GetDeviceInfo xmlns:u=\"urn:schemas-sony-com:service:X_NTSP:1\"/>\n";
    static final String XML_SETSOUNDSTART   = "<u:X_SetSoundStart xmlns:u=\"urn:schemas-sony-com:service:X_NTSP:1\"/>\n";
    /**
     * The declared utf-8 encoding matches the encoding the response parser reads with.
     */
    static final String XML_START           = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

    //Network構成の設定項目
    public static final String SECURITY_NONE = "NONE";
    /**
     * Unlike the package-private constants, these security names are public, so code outside this
     * package can use them.
     */
    public static final String SECURITY_WEP = "WEP";
    public static final String SECURITY_WPA_TKIP = "WPA-PSK(TKIP)";
    public static final String SECURITY_WPA = "WPA-PSK(AES)";
    public static final String SECURITY_WPA2_TKIP = "WPA2-PSK(TKIP)";
    public static final String SECURITY_WPA2 = "WPA2-PSK(AES)";

    /**
     * Start tags lack a trailing newline and end tags include one, so each value sits inline and
     * each child element ends its own line.
     */
    static final String XML_SECURITY_START  = "<Security>";
    static final String XML_SECURITY_END    = "</Security>\n";
    static final String XML_SSID_START      = "<Ssid>";
    static final String XML_SSID_END        = "</Ssid>\n";
    static final String XML_BSSID_START     = "<BSsid>";
    static final String XML_BSSID_END       = "</BSsid>\n";
    static final String XML_KEY_START       = "<Key>";
    static final String XML_KEY_END         = "</Key>\n";
    static final String XML_TID_START       = "<TransactionID>";
    static final String XML_TID_END         = "</TransactionID>\n";

    //URLの定数
    static final String URLBASE_HEAD        = "http://";
    /**
     * A host placed between URLBASE_HEAD and this suffix forms the control URL on port 8080.
     */
    static final String URLBASE_FOOT        = ":8080/X_NTSP_Control";
}
