// Stand-in for ConnectionResult (play-services-basement), because Google Play services is not on
// a JVM test device. Only the status codes the app and the stand-ins use.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    static final int SERVICE_MISSING = 1;
    static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    static final int SERVICE_DISABLED = 3;
    static final int SERVICE_INVALID = 9;

    private ConnectionResult() {
    }
}
