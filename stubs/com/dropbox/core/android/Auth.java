// Stand-in for the Dropbox SDK's Android sign-in (com.dropbox.core.android.Auth in
// com.dropbox.core:dropbox-core-sdk), a sign-in service: the real one sends the user to the Dropbox
// app or a browser to sign in, and the token comes back when the user returns to the app. Only the
// members the app calls. Here every sign-in succeeds at once with the token "stub:<appKey>", which
// getOAuth2Token then returns, as the real one does after the user has signed in.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "stub:" + appKey;
    }

    /** The token of the last sign-in, or null when none was made. */
    public static String getOAuth2Token() {
        return token;
    }
}
