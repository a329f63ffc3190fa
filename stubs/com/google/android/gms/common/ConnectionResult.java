// Stand-in for Google Play Services' ConnectionResult: not the real library. Only the result code
// that activities/BaseActivity.checkPlayServices compares with.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
