package com.draratro.nssetup.app.versionutil;

import android.os.Build;

public class AndroidVersionChecker {

    private static final String TAG = AndroidVersionChecker.class.getSimpleName();
    private static final int ICS_INT = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * This function check for the Android OS version. If Android version is
     * ICS (API 14) or higher return true, else return false.
     */
    public static boolean isIcsOrLater() {
        return ICS_INT <= Build.VERSION.SDK_INT;
    }

    /**
     * This function check for the Android OS version. If Android version is
     * Eclair (API 7) or lower return true, else return false.
     */
    public static boolean isEclairOrBefore() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1;
    }

}
