// Stand-in for the GDT ad SDK's error value: the reason handed to a listener's error callback.
// Every request in this build ends with NO_AD.
package com.qq.e.comm.util;

public class AdError {

    /** The only error the stand-ins report: no ad to serve. */
    public static final int NO_AD = 1;

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /** The error every stand-in request answers with. */
    public static AdError noAd() {
        return new AdError(NO_AD, "no ad: this build carries no ad SDK");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
