// Stand-in for UserRecoverableAuthIOException (google-api-client-android), because the real
// credential it belongs to needs Google Play services on the device. Only the members the app
// calls: the intent that lets the user grant access.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public final Intent getIntent() {
        return intent;
    }
}
