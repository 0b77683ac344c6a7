// Stand-in for GooglePlayServicesAvailabilityIOException (google-api-client-android), because the
// real credential it belongs to needs Google Play services on the device. Only the members the
// app calls: the Play services status code.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityIOException(int connectionStatusCode, Intent intent) {
        super("Google Play services not available: " + connectionStatusCode, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public final int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
