// Stand-in for Google Play services' ConnectionResult (not rebuilt here): the status code the app compares.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
