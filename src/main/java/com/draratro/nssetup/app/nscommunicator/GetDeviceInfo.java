package com.draratro.nssetup.app.nscommunicator;

/**
 * 端末の情報を公開するクラスです.
 */
public class GetDeviceInfo {

    protected String   mDeviceId;
    protected String   mDeviceName;
    protected String   mModelName;
    protected String   mLastTransactionId;
    protected String   mSsidKeyConnect;
    protected String   mSsidKeySet;
    protected String   mConnectionType;
    protected String[] mSecurityList;
    protected String[] mSsidList;
    protected String[] mBssidList;
    protected int      mNumberOfAp;

    /**
     * 非公開のコンストラクタです.
     * インスタンスの生成には、本クラスを継承している、<br>
     * GetDeviceInfoImplを使用して、継承しているクラスが、このクラスのフィールド変数に
     * 適切な変数を与えることで、Factoryのように振る舞うようになります。<br>
     * 初期化は、呼び出し出来ない様にしています。
     */
    protected GetDeviceInfo() {
        ;
    }
    
    /**
     * device idを取得します.
     * @return String
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * device nameを取得します.
     * @return String
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * model nameを取得します.
     * @return String
     */
    public String getModelName() {
        return mModelName;
    }

    /**
     * last transaction idを取得します.
     * @return String
     */
    public String getLastTransactionId() {
        return mLastTransactionId;
    }

    /**
     * ssid key for connectを取得します.
     * @return String
     */
    public String getSsidKeyConnect() {
        return mSsidKeyConnect;
    }

    /**
     * ssid key for setを取得します.
     * @return String
     */
    public String getSsidKeySet() {
        return mSsidKeySet;
    }

    /**
     * connection typeを取得します.
     * @return String
     */
    public String getConnectionType() {
        return mConnectionType;
    }

    /**
     * security listを取得します.
     * @return String[]
     */
    public String[] getSecurityList() {
        return mSecurityList;
    }

    /**
     * ssid listを取得します.
     * @return String[]
     */
    public String[] getSsidList() {
        return mSsidList;
    }

    /**
     * bssid listを取得します.
     * @return String[]
     */
    public String[] getBssidList() {
        return mBssidList;
    }

    /**
     * number of APを取得します.
     * @return int
     */
    public int getNumberOfAp() {
        return mNumberOfAp;
    }
}
