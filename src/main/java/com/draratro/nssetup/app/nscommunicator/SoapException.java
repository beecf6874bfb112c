/*
 * Checked exception carrying an integer error code, set once at construction and read back through
 * getErrorCode.
 */
package com.draratro.nssetup.app.nscommunicator;

/**
 * Soapの処理で発生するExceptionのクラスです.
 */
public class SoapException extends Exception {
    private static final long serialVersionUID = 1L;

    private int mErrorCode;

    public SoapException(int errorCode) {
        super();
        this.mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return this.mErrorCode;
    }
}
