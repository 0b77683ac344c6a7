/*
 * A settings screen that links a Google account for Classroom access and then fetches that
 * account's course list. onCreate builds the whole view tree in code and creates the OAuth
 * credential from the account name saved in the "UserDB" preferences. Tapping the account row
 * checks Play Services and then runs chooseAccount. chooseAccount gets the GET_ACCOUNTS permission
 * through EasyPermissions and then either applies a saved name or opens the account picker. The
 * picker's result in onActivityResult saves the name, builds classroomService and starts
 * CourseLoadTask, which needs that service. A long press clears the account, and onStart rebuilds
 * the service whenever the credential has an account.
 */
package com.apps.ips.rubricscorer2;

import pub.devrel.easypermissions.EasyPermissions;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.revenuecat.purchases.Purchases;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements EasyPermissions callbacks so that onRequestPermissionsResult can hand permission
 * results to the library, which then reruns the annotated chooseAccount.
 */
public class SettingsGoogleClassroom extends AppCompatActivity implements EasyPermissions.PermissionCallbacks
{
    /**
     * These request codes must stay distinct, because results are told apart by them.
     * onActivityResult handles REQUEST_ACCOUNT_PICKER and REQUEST_AUTHORIZATION.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    /**
     * Passed to the Play Services error dialog as its request code.
     */
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_GET_ACCOUNTS = 1003;

    /**
     * Both places that build a credential read this array, the initial one in onCreate and the
     * replacement one on long press, so the requested scopes change in one place.
     */
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me.readonly",
            "https://www.googleapis.com/auth/classroom.guardianlinks.me.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.students"
    };

    /**
     * Backed by the private "UserDB" file, where the chosen account name lives under
     * "classRoomAccountName"; onCreate reads it back into the credential on the next launch.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;

    String deviceType;
    /**
     * dpWidth is the screen width in density-independent pixels and picks the padding tier in
     * onCreate.
     */
    int screenWidth, screenHeight, dpWidth;
    float density;
    /**
     * Base spacing of 5 dp in pixels, for example 10 px at density 2.0; every padding in the
     * layout is a multiple of it.
     */
    int spacingUnit;
    String accountName;
    /**
     * Null until an account is known; set in onStart or after picking, and cleared again on long
     * press.
     */
    Classroom classroomService;
    GoogleAccountCredential credential;
    TextView accountLabel;

    /**
     * One transport and one JSON factory are reused by every Classroom.Builder call.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Returns true only on SUCCESS. A user-recoverable status shows the Play Services dialog and
     * returns false, and any other failure returns false with no dialog.
     */
    private boolean checkPlayServices ()
    {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(status))
        {
            showPlayServicesErrorDialog(status);
            return false;
        }
        return status == ConnectionResult.SUCCESS;
    }

    private void showToast (String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * EasyPermissions calls this method again once the REQUEST_GET_ACCOUNTS permission is granted,
     * so the denied branch only asks and returns.
     */
    @pub.devrel.easypermissions.AfterPermissionGranted(REQUEST_GET_ACCOUNTS)
    private void chooseAccount()
    {
        if (EasyPermissions.hasPermissions(this, android.Manifest.permission.GET_ACCOUNTS))
        {
            // use previously stored name as default
            String accountName = getPreferences(Context.MODE_PRIVATE).getString("classRoomAccountName", null);
            if (accountName != null)
            {
                credential.setSelectedAccountName(accountName);
            }
            else
            {
                // present account chooser dialog
                startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);

            }
        }
        else
        {
            // Shows the authorization_needed rationale with the request code that matches the
            // annotation above.
            EasyPermissions.requestPermissions(this, getString(R.string.authorization_needed), REQUEST_GET_ACCOUNTS, android.Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Simple message dialog whose OK button has an empty handler, so pressing it only closes the
     * dialog.
     */
    public void showInfoDialog (String title, String message)
     {
         AlertDialog.Builder builder = new AlertDialog.Builder(SettingsGoogleClassroom.this);
         builder.setTitle(title);
         builder.setMessage(message)
                 .setCancelable(true)
                 .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) { }
                 });
         AlertDialog dialog = builder.create();
         dialog.show();
     }

    /** Display an error dialog showing that Google Play Services is missing or out of date. */
    void showPlayServicesErrorDialog(final int connectionStatusCode)
    {
        // Posted to the UI thread because loadCourses calls this from the AsyncTask worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, SettingsGoogleClassroom.this, REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    public void showToastOnUiThread (final String message)
    {
        // Lets loadCourses show a toast from the worker thread; the toast itself is shown on the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }

    // permission callbacks
    @Override
    public void onPermissionsGranted (int requestCode, List<String> perms) {}
    @Override
    public void onPermissionsDenied (int requestCode, List<String> perms) {}

    // Hand off the results from permission requests to the permissions helper
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, EasyPermissions never learns the result and chooseAccount is
        // not rerun.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Called when an activity launched with startActivityForResult is finished.
     * Passes on the result.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_ACCOUNT_PICKER:
                // Ignores a cancelled picker or an empty result, leaving the previous state
                // unchanged.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null)
                {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null)
                    {
                        credential.setSelectedAccountName(accountName);
                        prefsEditor.putString("classRoomAccountName", accountName);
                        // commit writes synchronously, so the name is stored before the course
                        // load starts.
                        prefsEditor.commit();
                        // The service must exist before the task below runs, because loadCourses
                        // calls it directly.
                        classroomService = new Classroom.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(R.string.app_name)).build();
                        // The leading space matches the label text set in onStart.
                        accountLabel.setText(" " + accountName);
                        accountLabel.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));

                        // add account attribute for the customer
                        Map<String, String> attributes = new HashMap<>();
                        // Sends the selected account's email as the "$email" attribute to the
                        // shared RevenueCat Purchases instance.
                        attributes.put("$email", credential.getSelectedAccountName());
                        Purchases.getSharedInstance().setAttributes(attributes);
                        // Runs loadCourses on a worker thread behind a spinner.
                        new CourseLoadTask().execute("hi",null, null);

                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Access granted on the consent screen: the load that asked for it runs again.
                if (resultCode == RESULT_OK)
                {
                    // After a successful return from the consent screen, the course load runs
                    // again.
                    new CourseLoadTask().execute("hi",null, null);
                }
                break;
        }
    }



    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Resolves the theme's selectable background so the account row gets touch feedback; it is
        // applied below.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        // The selected account is null when no name is saved, and the account row's click handler
        // checks that.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(prefs.getString("classRoomAccountName", null));

        // Get data passed over from Activity launcher
        Bundle extras = getIntent().getExtras();
        // Expects the launching activity to pass "scale" and "deviceType" extras.
        density = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        spacingUnit = (int) (5 * density);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // For example, 1080 px at density 2.625 gives 411 dp, which falls in the narrow tier
        // below.
        dpWidth = (int) (screenWidth / density);


        // LAYOUTS, STYLES, AND PROPERTIES
        LinearLayout pageLayout = new LinearLayout(this);
        pageLayout.setOrientation(LinearLayout.VERTICAL);
        pageLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray244));

        LinearLayout padderLayout = new LinearLayout(this);
        padderLayout.setOrientation(LinearLayout.VERTICAL);
        // Over 900 dp, each side gets a quarter of the width; from 501 to 900 dp it gets a sixth;
        // narrower screens get 2 spacing units. For example, 1600 px at density 1.5 is 1066 dp, so
        // 400 px goes on each side.
        if (dpWidth > 900) {
            padderLayout.setPadding(screenWidth / 4, spacingUnit, screenWidth / 4, spacingUnit);
        } else if (dpWidth > 500) {
            padderLayout.setPadding(screenWidth / 6, spacingUnit, screenWidth / 6, spacingUnit);
        } else {
            padderLayout.setPadding(spacingUnit * 2, spacingUnit * 2, spacingUnit * 2, spacingUnit * 2);
        }
        // Lets the card's elevation shadow draw into the padding instead of being clipped.
        padderLayout.setClipToPadding(false);

        LinearLayout cardLayout = new LinearLayout(this);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        cardLayout.setPadding(spacingUnit, spacingUnit, spacingUnit, spacingUnit);
        cardLayout.setBackgroundResource(R.drawable.card_bkgrd);
        // MULTIPLY tints the card drawable with lightFill.
        cardLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightFill), PorterDuff.Mode.MULTIPLY);
        cardLayout.setElevation(5);
        padderLayout.addView(cardLayout);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gray244));
        // getSupportActionBar is only non-null after this call, so the lines below depend on this
        // order.
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_settings_name));
        pageLayout.addView(toolbar);

        // Gives the toolbar a top margin equal to the system bar inset, so it sits below the
        // status bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBarsInsets.top;
            v.setLayoutParams(mlp);
            // Return CONSUMED to prevent further propagation
            return WindowInsetsCompat.CONSUMED;
        });

        TextView infoText = new TextView(this);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        infoText.setTextColor(ContextCompat.getColor(this, R.color.dark8b));
        infoText.setText(getString(R.string.classroom_intro_text));
        infoText.setPadding(spacingUnit * 2, spacingUnit * 4, spacingUnit, spacingUnit * 3);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonLayout.setPadding(spacingUnit * 3, spacingUnit * 2, spacingUnit, spacingUnit * 3);
        new LinearLayout(this).setOrientation(LinearLayout.VERTICAL);

        // ACCOUNT LAYOUT
        LinearLayout accountLayout = new LinearLayout(this);
        accountLayout.setOrientation(LinearLayout.VERTICAL);
        accountLayout.setGravity(Gravity.CENTER_VERTICAL);
        accountLayout.setPadding(spacingUnit * 3, spacingUnit * 2, spacingUnit, spacingUnit * 2);
        // Clickable and given the ripple background so that both the tap and the long press on
        // this row work.
        accountLayout.setClickable(true);
        accountLayout.setBackgroundResource(outValue.resourceId);
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                // With no account, the row starts the picker flow; with one, it only shows
                // instructions for choosing a new account.
                if (credential.getSelectedAccountName() == null) {
                    if (checkPlayServices())
                    {
                        chooseAccount();
                    }
                    else
                    {
                        showToast("Google Play Services required: after installing, close and relaunch this app.");
                    }
                }
                else { showInfoDialog(getString(R.string.account), getString(R.string.instructions_for_choosing_new_account)); }
            }
        });
        // Clears the saved account, its label, the service, and the credential. Returning true
        // consumes the long press, so the click handler does not also fire.
        accountLayout.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view) {
                accountLabel.setText(getString(R.string.no_account));
                prefsEditor.remove("classRoomAccountName");
                accountName = null;
                prefsEditor.commit();
                accountLabel.setTextColor(ContextCompat.getColor(SettingsGoogleClassroom.this, R.color.colorRed));
                // Replaced with a fresh credential that has no account, so the next tap sees a
                // null account name and opens the picker flow.
                credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                        Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
                classroomService = null;
                return true;
            }
        });
        TextView accountNameText = new TextView(this);
        accountNameText.setText(getString(R.string.classroom_account));
        accountNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        accountNameText.setTextColor(ContextCompat.getColor(this, R.color.dark8b));

        // Created in onCreate before onStart runs, which sets its text and color from the
        // credential.
        accountLabel = new TextView(this);
        accountLabel.setText(getString(R.string.no_account));
        accountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        accountLabel.setPadding(spacingUnit * 2, 0, 0, 0);
        accountLabel.setTextColor(Color.rgb(120, 120, 120));

        accountLayout.addView(accountNameText);
        accountLayout.addView(accountLabel);

        cardLayout.addView(infoText);
        cardLayout.addView(accountLayout);
        pageLayout.addView(padderLayout);
        setContentView(pageLayout);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.blank_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen.
        if(id == android.R.id.home) { finish(); }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart runs after onCreate and whenever the activity returns to view, so the label and
        // service are refreshed from the stored name each time.
        if (credential.getSelectedAccountName() != null)
        {
            accountLabel.setText(" " + prefs.getString("classRoomAccountName", null));
            accountLabel.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
            classroomService = new Classroom.Builder(httpTransport, jsonFactory, credential)
                .setApplicationName(getString(R.string.app_name))
                .build();
        }
        else
        {
            accountLabel.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
        }
    }

    /**
     * The spinner cannot be cancelled, and it stays up until onPostExecute dismisses it.
     * classroomService must be non-null before execute, which holds because the task is started
     * right after the service is built, or again after consent for a load that used it.
     */
    public class CourseLoadTask extends AsyncTask<String, String, String>
    {
        /**
         * Created when the task is constructed, which happens on the UI thread inside
         * onActivityResult.
         */
        ProgressDialog progressDialog = new ProgressDialog(SettingsGoogleClassroom.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.updating_teacher_courses));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Makes one courses.list call on the worker thread and flattens the result into a count
         * followed by name and id pairs; for example, two courses give ["2", "Math", "101", "Art",
         * "202"]. A Play Services error shows the fix dialog. A recoverable auth error opens the
         * consent screen under REQUEST_AUTHORIZATION, whose OK result reruns the task. Any other
         * error becomes a toast. Every path returns null.
         */
        protected String loadCourses(String... params)
        {
            try
            {
                // Page size 0 leaves the page size to the server, and only the first page of the
                // response is read.
                ListCoursesResponse response = classroomService.courses().list().setPageSize(0).execute();
                List<Course> courses = response.getCourses();
                List<String> resultData = new ArrayList<>();
                // When the response has no course list, resultData stays empty with no count
                // entry.
                if (courses != null) {
                    resultData.add("" + courses.size());
                    for (Course course : courses) {
                        resultData.add(course.getName());
                        resultData.add(course.getId());
                    }
                }
            }
            catch (GooglePlayServicesAvailabilityIOException availabilityException)
            {
                showPlayServicesErrorDialog(availabilityException.getConnectionStatusCode());
            }
            catch (UserRecoverableAuthIOException e)
            {
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            }
            catch (Exception e)
            {
                showToastOnUiThread("The following error occurred:\n" + e.getMessage());
            }
            return null;
        }

        protected void dismissProgress(String result)
        {
            // The null check and reset make dismissal safe to call more than once.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Runs off the UI thread; the dialogs and toasts it triggers are posted back to the
            // main thread.
            return loadCourses(params);
        }

        @Override
        protected void onPostExecute (String response)
        {
            // Always closes the spinner opened in onPreExecute, whatever loadCourses returned.
            dismissProgress(response);
        }
    }

}
