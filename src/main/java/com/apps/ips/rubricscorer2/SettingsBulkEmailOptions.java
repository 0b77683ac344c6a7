/*
 * Lets the user link a Google account and send a test email from that account to itself through
 * the Gmail API, using only the send scope. onCreate builds the whole screen in code, restores the
 * saved account name from the "UserDB" preferences and, when one exists, builds the Gmail client
 * at once. A tap with no account goes through trySend, which checks Play Services, then account
 * selection, then the network, before starting SendEmailTask on a background thread.
 * onActivityResult takes the account picker, auth consent and Play Services results (codes 1000,
 * 1001, 1002) and stores the account or retries the send. createEmail, toGmailMessage and
 * sendMessage form one pipeline: a MIME message becomes a base64url raw Gmail Message that is then
 * sent.
 */
package com.apps.ips.rubricscorer2;

import pub.devrel.easypermissions.EasyPermissions;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.common.io.BaseEncoding;
import com.revenuecat.purchases.Purchases;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SettingsBulkEmailOptions extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Stays null until an account name is known; it is built from credential on start-up, after
     * the picker, and again on each test-send tap, and it is cleared by a long press.
     */
    Gmail gmailService;
    /**
     * Holds the selected account used to get OAuth tokens; a long press replaces it with a fresh
     * instance that has no account.
     */
    GoogleAccountCredential credential;
    /**
     * Mirrors the "GmailAccountName" preference; null means no account is linked, and the account
     * area's click and long-press handlers branch on it.
     */
    String accountName;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    int screenWidth;
    int screenWidthDp;
    int screenHeight;
    Display display;
    /**
     * Pixels per dp, read from the launching intent's extras; padding and screenWidthDp are
     * derived from it.
     */
    float scale;
    /**
     * Base padding in pixels, scale * 5 cast to int, so a scale of 2.625 gives 13.
     */
    int padding;
    int textSize;
    int sharedPrefsMode = Context.MODE_PRIVATE;
    String deviceType;
    LinearLayout accountLayout;
    LinearLayout accountSection;
    TextView accountNameView;
    TextView headerView;

    final HttpTransport httpTransport = new NetHttpTransport();

    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Limits the token to sending mail, so the consent screen asks for nothing beyond sending.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/gmail.send"};

    /**
     * Shows Google's resolution dialog only for user-resolvable statuses; for any other
     * non-success status nothing is shown and the send attempt just stops in trySend.
     */
    private void checkPlayServices(){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(resultCode)) {
            showPlayServicesError(resultCode);
        }
    }

    /**
     * Builds a plain-text message with empty session properties, which is enough because JavaMail
     * only serializes it here and the Gmail API does the delivery. A malformed address makes the
     * InternetAddress constructor throw, and that propagates as a MessagingException.
     */
    public static MimeMessage createEmail(String to, String from, String subject, String bodyText) throws MessagingException {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage email = new MimeMessage(session);
        InternetAddress sendTo = new InternetAddress(to);
        InternetAddress sendFrom = new InternetAddress(from);
        email.setFrom(sendFrom);
        email.addRecipient(javax.mail.Message.RecipientType.TO, sendTo);
        email.setSubject(subject);
        email.setText(bodyText);
        return email;
    }

    /**
     * Writes the full message, headers included, to bytes and stores them base64url-encoded ('-'
     * and '_' in place of '+' and '/') in the raw field, which is the form the Gmail send call
     * accepts.
     */
    public static Message toGmailMessage(MimeMessage email) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        String encodedEmail = BaseEncoding.base64Url().encode(bytes);
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }

    /**
     * Each send creates a new instance, so error starts empty every time and the progress dialog
     * belongs to that send alone.
     */
    public class SendEmailTask extends AsyncTask<String, Void, Long> {

        /**
         * Created when the task is constructed, which happens on the UI thread in every caller
         * here.
         */
        ProgressDialog progressDialog = new ProgressDialog(SettingsBulkEmailOptions.this);
        /**
         * Written on the background thread and read in onPostExecute on the UI thread; an empty
         * value means no toast.
         */
        String error = "";

        /**
         * The result is always 0 on every path. A messaging or network failure leaves its message
         * in error, which onPostExecute shows once the dialog is dismissed.
         */
        protected Long sendEmail(String... strings) {
            long result = 0L;
            // The send-time stamp appended to the body makes each test email distinct.
            String timeStamp = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            try {
                // The account is both sender and recipient, so the test mail arrives in the user's
                // own inbox.
                MimeMessage email = createEmail(accountName, accountName, getString(R.string.bulk_email_options_confirmation_email_subject), getString(R.string.bulk_email_options_confirmation_email_body)+"\n\n"+timeStamp);
                sendMessage(gmailService, accountName, email);
            } catch (MessagingException messagingException) {
                messagingException.printStackTrace();
                error = "The following error occurred:\n" + messagingException.getMessage();
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                // Opens the consent screen for the send scope; its result arrives as request code
                // 1001, which calls trySend to retry, and error stays empty so no toast appears
                // for this case.
                SettingsBulkEmailOptions.this.startActivityForResult(e.getIntent(), 1001);
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                error = "The following error occurred:\n" + e.getMessage();
                return result;
            }
            return result;
        }

        /**
         * Runs on the UI thread before doInBackground, so the spinner is up while the network call
         * blocks.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.bulk_email_options_send_toast));
            // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.hide();
        }

        @Override
        protected Long doInBackground(String... mailsList) {
            return sendEmail(mailsList);
        }

        @Override
        protected void onPostExecute(final Long aLong) {
            dismissProgress(aLong);
            if (!error.equals("")) {
                showToast(error);
            }
        }

        protected void dismissProgress(Long aLong) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Converts the message, then blocks on the Gmail send request; userId is the account's
     * address, and the API errors surface as IOException for the caller to handle.
     */
    public static void sendMessage(Gmail service, String userId, MimeMessage emailContent) throws MessagingException, IOException {
        Message message = toGmailMessage(emailContent);
        Message sentMessage = service.users().messages().send(userId, message).execute();
        System.out.println("Message id: " + sentMessage.getId());
        System.out.println(sentMessage.toPrettyString());
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * With a stored name, it selects that account and re-enters trySend, whose account check then
     * passes; otherwise it opens the system account picker, whose result comes back as request
     * code 1000.
     */
    private void chooseAccount() {
        if (accountName != null){
            credential.setSelectedAccountName(accountName);
            trySend();
        } else {
            startActivityForResult(credential.newChooseAccountIntent(), 1000);
        }
    }

    /**
     * Checks run in a fixed order: Play Services first, since the account picker and token
     * fetching need it, then an account, then connectivity. Each failed check returns early and
     * either shows UI or hands off to a result that calls trySend again.
     */
    private void trySend() {
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
            return;
        }
        if (this.credential.getSelectedAccountName() == null) {
            chooseAccount();
            return;
        }
        if (isNetworkConnected()) {
            new SendEmailTask().execute("hi", null, null);
        } else {
            showToast("No network connection available.");
        }
    }

    private boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no default network, so both null and a
        // not-connected network count as offline.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    private boolean isPlayServicesAvailable() {
        // Any status other than SUCCESS, resolvable or not, counts as unavailable.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS){
            return true;
        }else{
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                // The extras check guards getStringExtra on a picker result that carries no data.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String chosenAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (chosenAccountName != null) {
                        accountLayout.setVisibility(View.VISIBLE);
                        // The account is set on the credential before the client is built, so the
                        // new Gmail client authorizes as the chosen account.
                        credential.setSelectedAccountName(chosenAccountName);
                        gmailService = new Gmail.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(R.string.app_name)).build();
                        prefsEditor.putString("GmailAccountName", chosenAccountName);
                        accountName = chosenAccountName;
                        // commit writes synchronously, so the name survives even if the activity
                        // is closed right after.
                        prefsEditor.commit();
                        accountNameView.setText(chosenAccountName);
                        accountNameView.setTextColor(getResources().getColor(R.color.colorSuccess));
                        // Records the linked address as the RevenueCat "$email" subscriber
                        // attribute.
                        Map<String, String> attributes = new HashMap<>();
                        attributes.put("$email", credential.getSelectedAccountName());
                        Purchases.getSharedInstance().setAttributes(attributes);
                        // Sends the confirmation mail right away, without the Play Services and
                        // network checks of trySend.
                        new SendEmailTask().execute("hi",null,null);
                    }
                    return;
                }
                return;
            case 1001:
                // RESULT_OK here means consent was granted, so the send that threw
                // UserRecoverableAuthIOException is retried.
                if (resultCode == RESULT_OK) {
                    trySend();
                    return;
                }
                return;
            case 1002:
                // The Play Services problem was resolved through the error dialog, so the whole
                // trySend chain starts again.
                if (resultCode == RESULT_OK) {
                    trySend();
                    return;
                }
                return;
            default:
                return;
        }
    }

    void showPlayServicesError(int connectionStatusCode){
        // Request code 1002 routes the dialog's outcome back to onActivityResult.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, 1002);
        dialog.show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List list) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so the account name area shows the standard
        // touch feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", sharedPrefsMode);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        // Requires the launching intent to carry extras with "scale" and "deviceType"; if the
        // extras bundle is absent, these reads throw.
        this.scale = extras.getFloat("scale");
        this.deviceType = extras.getString("deviceType");
        this.padding = (int) (scale * 5);

        // Phones and "stablet" devices are locked to portrait; other device types may rotate.
        if (deviceType.equals("phone") || deviceType.equals("stablet")){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        credential =
                GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                        .setBackOff(new ExponentialBackOff());

        accountName = prefs.getString("GmailAccountName", null);

        final Point screenSize = new Point();
        display = getWindowManager().getDefaultDisplay();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        // Example: 1080 px wide at scale 2.625 gives 411 dp, so the last branch below picks text
        // size 14 and padding * 2 on every side.
        this.screenWidthDp = (int) (screenWidth / scale);

        LinearLayout entireScreen = new LinearLayout(this);
        entireScreen.setOrientation(LinearLayout.VERTICAL);
        entireScreen.setBackgroundColor(ContextCompat.getColor(SettingsBulkEmailOptions.this, R.color.colorAvailGray));

        LinearLayout mainAreaWithPadding = new LinearLayout(this);
        mainAreaWithPadding.setOrientation(LinearLayout.VERTICAL);

        // Wider screens get side padding that is a fraction of the pixel width: 1600 px at scale 2
        // is 800 dp, which falls in the middle branch and gets 1600 / 6 = 266 px on each side.
        if (this.screenWidthDp > 900) {
            this.textSize = 16;
            mainAreaWithPadding.setPadding(screenWidth / 4, padding, screenWidth / 4, padding);
        } else if (this.screenWidthDp > 500) {
            this.textSize = 16;
            mainAreaWithPadding.setPadding(screenWidth / 6, padding, screenWidth / 6, padding);
        } else {
            this.textSize = 14;
            mainAreaWithPadding.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        }
        mainAreaWithPadding.setClipToPadding(false);

        LinearLayout fullContentArea = new LinearLayout(this);
        fullContentArea.setOrientation(LinearLayout.VERTICAL);
        fullContentArea.setBackgroundColor(ContextCompat.getColor(SettingsBulkEmailOptions.this, R.color.colorWhite));
        fullContentArea.setBackgroundResource(R.drawable.roundedtextview);
        // MULTIPLY tints the rounded drawable with the main gray.
        fullContentArea.getBackground().setColorFilter(ContextCompat.getColor(SettingsBulkEmailOptions.this, R.color.colorMainGray), PorterDuff.Mode.MULTIPLY);
        fullContentArea.setElevation(5);

        mainAreaWithPadding.addView(fullContentArea);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(SettingsBulkEmailOptions.this, R.color.colorAvailGray));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.action_bar_settings));
        entireScreen.addView(toolbar);

        // Pushes the toolbar below the status bar with a top margin equal to the system bar inset,
        // and consumes the insets so they are not applied again further down.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = systemBarsInsets.top;
            view.setLayoutParams(layoutParams);
            return WindowInsetsCompat.CONSUMED;
        });

        entireScreen.addView(mainAreaWithPadding);

        LinearLayout bulkEmailSelectionArea = new LinearLayout(SettingsBulkEmailOptions.this);
        bulkEmailSelectionArea.setOrientation(LinearLayout.VERTICAL);

        int overallPadding = (int) (this.scale * 5);

        headerView = new TextView(SettingsBulkEmailOptions.this);
        headerView.setTextSize(this.textSize + 2);
        headerView.setTextColor(ContextCompat.getColor(this, R.color.colorText));
        headerView.setText(getString(R.string.bulk_email_options_title));
        headerView.setPadding(overallPadding * 2, overallPadding * 4, overallPadding, overallPadding);

        LinearLayout connectedAccountInfoArea = new LinearLayout(this);
        connectedAccountInfoArea.setOrientation(LinearLayout.HORIZONTAL);
        connectedAccountInfoArea.setGravity(Gravity.CENTER_VERTICAL);
        connectedAccountInfoArea.setPadding(overallPadding * 3, overallPadding * 2, overallPadding, overallPadding * 3);

        accountSection = new LinearLayout(SettingsBulkEmailOptions.this);
        accountSection.setOrientation(LinearLayout.VERTICAL);

        LinearLayout accountNameArea = new LinearLayout(this);
        accountNameArea.setOrientation(LinearLayout.VERTICAL);
        accountNameArea.setGravity(Gravity.CENTER_VERTICAL);
        accountNameArea.setClickable(true);
        accountNameArea.setBackgroundResource(outValue.resourceId);
        accountNameArea.setPadding(overallPadding * 3, overallPadding * 2, overallPadding, overallPadding * 2);

        accountNameArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no account the tap starts the check chain, which ends at the picker; with
                // one linked it only shows a hint.
                if (accountName == null) {
                    trySend();
                }else{
                    showToast(getString(R.string.bulk_email_options_info_toast));
                }
            }
        });

        // Unlinks the account: the preference, the field, the credential and the client are all
        // reset, so a later tap goes back through the account picker.
        accountNameArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                accountNameView.setText(getString(R.string.bulk_email_options_no_account_found));
                prefsEditor.remove("GmailAccountName");
                accountName = null;
                prefsEditor.commit();
                accountNameView.setTextColor(Color.RED);
                accountLayout.setVisibility(View.GONE);
                // A fresh credential drops the old selected account, which trySend checks.
                credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
                gmailService = null;
                showToast("Account has been removed.");
                return true;
            }
        });

        TextView gmailTitle = new TextView(SettingsBulkEmailOptions.this);
        gmailTitle.setText(getString(R.string.bulk_email_options_connection_to_gmail_title));
        gmailTitle.setTextSize(this.textSize + 3);
        gmailTitle.setTextColor(ContextCompat.getColor(this, R.color.colorText));

        accountNameView = new TextView(SettingsBulkEmailOptions.this);
        accountNameView.setText(getString(R.string.bulk_email_options_no_account_found));
        accountNameView.setTextSize(this.textSize + 2);
        accountNameView.setTextColor(Color.rgb(120,120,120));

        accountNameArea.addView(gmailTitle);
        accountNameArea.addView(accountNameView);

        accountLayout = new LinearLayout(this);
        accountLayout.setOrientation(LinearLayout.HORIZONTAL);
        accountLayout.setGravity(Gravity.CENTER_VERTICAL);
        accountLayout.setPadding(overallPadding * 3, overallPadding * 2, overallPadding, overallPadding * 2);

        Button sendTestEmailButton = new Button(SettingsBulkEmailOptions.this);
        sendTestEmailButton.setText(" " + getString(R.string.bulk_email_options_send_test_email_button) + " ");
        sendTestEmailButton.setTextSize(this.textSize);
        sendTestEmailButton.setPadding(overallPadding, overallPadding, overallPadding, overallPadding);

        // Rebuilds the client from the current credential on every tap; it does not check Play
        // Services, and it does nothing when no account is selected, though the button row is
        // hidden in that state anyway.
        sendTestEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (credential.getSelectedAccountName() != null){
                    if (isNetworkConnected()){
                        gmailService = new Gmail.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(R.string.app_name)).build();
                        new SendEmailTask().execute("hi", null, null);
                    }else{
                        showToast("No network connection available.");
                    }
                }
            }
        });

        accountLayout.addView(sendTestEmailButton);

        // Restores the linked state from preferences: the account is set on the credential before
        // the client is built, and the send row is shown only when an account exists.
        if (accountName != null){
            accountNameView.setText(accountName);
            credential.setSelectedAccountName(accountName);
            accountLayout.setVisibility(View.VISIBLE);
            accountNameView.setTextColor(getResources().getColor(R.color.colorSuccess));
            gmailService = new Gmail.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(R.string.app_name)).build();
        }else{
            accountNameView.setTextColor(Color.RED);
            accountLayout.setVisibility(View.GONE);
        }

        accountSection.addView(accountNameArea);
        accountSection.addView(accountLayout);

        fullContentArea.addView(headerView);
        fullContentArea.addView(accountSection);

        setContentView(entireScreen);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The up arrow closes this screen and returns to whichever activity started it.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to EasyPermissions, which reports back through the listener
        // methods above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
