// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), written for
// this project from its callers: the outcome of connecting the location stand-in.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Names every nonzero code SERVICE_MISSING, while Play services names each code.
        return "ConnectionResult{errorCode=" + (errorCode == SUCCESS ? "SUCCESS" : "SERVICE_MISSING") + "}";
    }
}
