// Stand-in for GoogleAccountCredential (google-api-client-android), because the real one gets its
// OAuth token from Google Play services on the device, which a JVM test has not got. Only the
// members the app calls.
//
// It authorizes each request with "Authorization: Bearer stub:<selected account name>". If the
// system property "google.stub.url" is set (e.g. http://127.0.0.1:PORT), each request's scheme,
// host and port are replaced by that address (path and query kept), so the real Classroom, Drive
// and Gmail clients talk to the local stand-in server.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer, HttpExecuteInterceptor {
    static final String ACCOUNT_TYPE = "com.google";
    static final String TOKEN_PREFIX = "stub:";
    static final String URL_PROPERTY = "google.stub.url";

    private String selectedAccountName;

    /** The account's token is the stand-in's own, so neither the context nor the scopes are needed. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    /** Kept for the caller's chaining; the stand-in does not retry. */
    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    /** Any name is taken as an account on the device; null clears the selection. */
    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.selectedAccountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return selectedAccountName;
    }

    /** The system account picker for Google accounts; its result carries AccountManager.KEY_ACCOUNT_NAME. */
    public Intent newChooseAccountIntent() {
        Account selected = selectedAccountName == null ? null : new Account(selectedAccountName, ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[] {ACCOUNT_TYPE},
                null, null, null, null);
    }

    @Override
    public void initialize(HttpRequest request) {
        HttpExecuteInterceptor previous = request.getInterceptor();
        request.setInterceptor(r -> {
            if (previous != null) {
                previous.intercept(r);
            }
            intercept(r);
        });
    }

    /** Runs just before each send (also on retries and redirects). */
    @Override
    public void intercept(HttpRequest request) throws IOException {
        if (selectedAccountName == null) {
            throw new IOException("No Google account selected");
        }
        request.getHeaders().setAuthorization("Bearer " + TOKEN_PREFIX + selectedAccountName);
        String stubUrl = System.getProperty(URL_PROPERTY);
        if (stubUrl != null && !stubUrl.isEmpty() && request.getUrl() != null) {
            GenericUrl target = new GenericUrl(stubUrl);
            GenericUrl url = request.getUrl().clone();
            url.setScheme(target.getScheme());
            url.setHost(target.getHost());
            url.setPort(target.getPort());
            request.setUrl(url);
        }
    }
}
