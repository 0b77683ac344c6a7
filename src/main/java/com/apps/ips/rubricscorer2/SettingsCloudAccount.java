package com.apps.ips.rubricscorer2;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;

import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The cloud account that EditRubric and EditStudent keep photos and audio in step with: Dropbox
 * (its token in UserDB "dropboxToken") or Google Drive (the account in "driveAccountName").
 * "cloudService" names the one in use ("dropbox" or "drive"; unset reads as "none"). Connecting
 * one drops the other; disconnecting removes it.
 */
public class SettingsCloudAccount extends SettingsScreen implements EasyPermissions.PermissionCallbacks {

    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_GET_ACCOUNTS = 1003;
    /** The key the app is registered under with Dropbox (the real sign-in also needs db-<key> in the manifest). */
    static final String DROPBOX_APP_KEY = "rubricscorer2";

    GoogleAccountCredential driveCredential;
    TextView dropboxSummary, driveSummary;
    boolean dropboxSignInStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        driveCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(DriveScopes.DRIVE))
                .setBackOff(new ExponentialBackOff());

        LinearLayout cardLayout = buildPage(getString(R.string.cloudsettings_name_of_activity), getString(R.string.cloud_info));
        dropboxSummary = addRow(cardLayout, getString(R.string.dropbox), "", v -> {
            if (prefs.getString("dropboxToken", null) == null) {
                // The user signs in outside the app; the token is read in onResume on return.
                dropboxSignInStarted = true;
                Auth.startOAuth2Authentication(this, DROPBOX_APP_KEY);
            } else {
                disconnect(getString(R.string.dropbox), "dropboxToken");
            }
        });
        driveSummary = addRow(cardLayout, getString(R.string.google_drive), "", v -> {
            if (prefs.getString("driveAccountName", null) != null) {
                disconnect(getString(R.string.google_drive), "driveAccountName");
            } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                chooseAccount();
            } else {
                Toast.makeText(this, getString(R.string.play_services_required), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dropboxSignInStarted) {
            dropboxSignInStarted = false;
            // No token means the user did not sign in.
            String token = Auth.getOAuth2Token();
            if (token != null) {
                connect("dropbox", "dropboxToken", token, "driveAccountName");
            }
        }
        showAccounts();
    }

    void showAccounts() {
        boolean dropbox = prefs.getString("dropboxToken", null) != null;
        dropboxSummary.setText(getString(dropbox ? R.string.cloud_in_use : R.string.cloud_not_connected));
        String account = prefs.getString("driveAccountName", null);
        driveSummary.setText(account == null ? getString(R.string.cloud_not_connected) : getString(R.string.cloud_in_use) + ": " + account);
    }

    void connect(String service, String key, String value, String otherKey) {
        prefsEditor.putString(key, value);
        prefsEditor.remove(otherKey);
        prefsEditor.putString("cloudService", service);
        prefsEditor.commit();
        showAccounts();
    }

    void disconnect(String name, String key) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.cloud_disconnect_message, name))
                .setPositiveButton(getString(R.string.cloud_disconnect), (dialog, which) -> {
                    prefsEditor.remove(key);
                    prefsEditor.remove("cloudService");
                    prefsEditor.commit();
                    showAccounts();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @AfterPermissionGranted(REQUEST_GET_ACCOUNTS)
    private void chooseAccount() {
        // The chosen account arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            startActivityForResult(driveCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.authorization_needed), REQUEST_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == RESULT_OK && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                driveCredential.setSelectedAccountName(accountName);
                connect("drive", "driveAccountName", accountName, "dropboxToken");
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {}

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
