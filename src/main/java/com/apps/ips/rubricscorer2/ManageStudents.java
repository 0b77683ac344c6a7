/*
 * Keeps a master roster of students and the roster of one of twenty class slots, shown side by
 * side and filtered by a search box. onStart parses stored comma lists into parallel name and id
 * arrays and builds one reusable row view per index. Each edit writes a rebuilt list, commits,
 * reparses it and calls refreshStudentLists to re-fill and re-attach those rows. rebuildRows only
 * adds views past createdAllStudents and createdClassStudents. Background tasks list the teacher's
 * active Google Classroom courses and page through a chosen course's students, merging each
 * through addGoogleStudent.
 */
package com.apps.ips.rubricscorer2;

import pub.devrel.easypermissions.EasyPermissions;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import com.google.api.services.classroom.model.ListStudentsResponse;
import com.google.api.services.classroom.model.Student;

import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Screen for the all-students list and the current class's list, side by side. Everything is kept
 * in SharedPreferences "UserDB" as comma lists, padded as " ,...,", plus one record per student
 * under first+last+id.
 */
public class ManageStudents extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    //<editor-fold desc="Google stuff">
    private static final String[] CLASSROOM_SCOPES = {
            "https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me.readonly",
            "https://www.googleapis.com/auth/classroom.guardianlinks.me.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.students"
    };
    /**
     * Stays null until an account name is known. onStart and onActivityResult build it from
     * credential, and CheckClassroomTask, LoadCoursesTask and LoadStudentsTask all call through
     * it. The click handlers that start those tasks first test
     * credential.getSelectedAccountName(), which is set on the same paths that build this service.
     */
    Classroom classroomService = null;
    /**
     * Created in onCreate with the Classroom scopes above and an exponential back-off. Its
     * selected account name is what the header and the Classroom row test before calling the API;
     * onStart and the account picker result set it.
     */
    GoogleAccountCredential credential;
    /**
     * Shared by every Classroom.Builder call in this activity, so each rebuilt classroomService
     * uses the same HTTP transport and Gson JSON parser.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Request codes that route results back. onActivityResult acts only on REQUEST_ACCOUNT_PICKER;
     * the Play Services error dialog and the authorization intents carry the others;
     * REQUEST_PERMISSION_GET_ACCOUNTS ties the permission request to chooseAccount.
     */
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    //</editor-fold>

    GlobalVar globals;
    /**
     * Both come from the launching intent's extras in onCreate and are forwarded to each screen
     * this one starts. market also picks the import label text and decides whether the install
     * prompt can appear.
     */
    String deviceType, market;
    /**
     * currentClass is the slot 0 to 19 used as an index into classNames and classClassroomIds and
     * as the suffix of the "classStudentNames" and rubric keys. selectedCourseIndex picks the
     * entry of courseIds that LoadStudentsTask reads.
     */
    int currentClass, selectedCourseIndex;
    /**
     * Pixels per dp from the display metrics; every dp size below is multiplied by it, e.g.
     * density 2 turns the 50 dp row height into 100 px.
     */
    float density;
    /**
     * gap is 5 dp in pixels and is the unit of almost all padding. widthDp is the screen width in
     * dp and picks narrow or wide layouts at several thresholds. nameTextSize is 14 sp below 450
     * dp, else 16 sp.
     */
    int gap, widthDp, nameTextSize;
    /**
     * One editor is reused for every write. Each change path ends in commit() so that the
     * prefs.getString calls that follow read the new values back.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    int prefsMode = Context.MODE_PRIVATE;
    /**
     * Resolved from the theme's selectableItemBackground in onCreate. Its resourceId is set as the
     * background of clickable icons and labels to give them the theme's touch feedback.
     */
    TypedValue selectableBackground;
    /**
     * Loaded in onCreate and played by showFabMenu and hideFabMenu on the add label, the import
     * row and the Classroom row.
     */
    private Animation addLabelShowAnim, addLabelHideAnim, addButtonShowAnim, addButtonHideAnim, classroomShowAnim, classroomHideAnim;

    /**
     * Display size in pixels from onCreate, used to size columns relative to half the screen.
     */
    int screenWidth, screenHeight;

    /**
     * MAX_STUDENTS and MAX_CLASS_STUDENTS size the parallel arrays below, and MAX_CLASS_STUDENTS
     * also gates each add to the class. MAX_CLASSES is the number of class slots that every class
     * loop walks and every saved class-title or course-id list holds.
     */
    int MAX_STUDENTS = 3000, MAX_CLASS_STUDENTS = 200, MAX_CLASSES = 20;

    /**
     * Parallel arrays: index i of allFirstNames, allLastNames and allIds is one master-roster
     * student, and only indices below totalStudents are valid. refreshAllStudentsList reorders all
     * three together.
     */
    String[] allFirstNames = new String[MAX_STUDENTS];
    String[] allLastNames = new String[MAX_STUDENTS];
    String[] allIds = new String[MAX_STUDENTS];
    /**
     * Rebuilt for each index by refreshStudentLists as "first,last,id,", the exact form an entry
     * takes inside a stored list, so addStudentToClass can append it directly.
     */
    String[] allKeys = new String [MAX_STUDENTS];
    /**
     * In-memory copy of the stored master list, e.g. " ,Ann,Lee,42,Bo,Ray,7, " for two students: a
     * leading " ," then three fields per student, then a trailing " ".
     */
    String allStudentsList;

    /**
     * Class-roster parallel arrays, valid below classStudentCount. The first+last+id concatenation
     * of an entry is the key of its student record and the suffix of its score keys.
     */
    String[] classFirstNames = new String[MAX_CLASS_STUDENTS];
    String[] classLastNames = new String[MAX_CLASS_STUDENTS];
    String[] classIds = new String[MAX_CLASS_STUDENTS];
    /**
     * In-memory copy of "classStudentNames"+currentClass, in the same layout as allStudentsList.
     * It is trimmed before appends and padded again before saving.
     */
    String classStudentNames;

    /**
     * Row views for the master column, indexed like the name arrays. They are built once per index
     * and reused; refreshStudentLists only resets their text and colors and re-adds them.
     */
    LinearLayout[] allRows = new LinearLayout[MAX_STUDENTS], allTextContainers = new LinearLayout[MAX_STUDENTS];
    TextView[] allNameViews = new TextView[MAX_STUDENTS], allIdViews = new TextView[MAX_STUDENTS];
    ImageView[] allRemoveIcons = new ImageView[MAX_STUDENTS], allAddIcons = new ImageView[MAX_STUDENTS];

    /**
     * Row views for the class column, built per index by onStart and rebuildRows. Each menu icon's
     * listener captures its row index, not a particular student.
     */
    LinearLayout[] classTextContainers = new LinearLayout[MAX_CLASS_STUDENTS];
    TextView[] classNameViews = new TextView[MAX_CLASS_STUDENTS], classIdViews = new TextView[MAX_CLASS_STUDENTS];
    ImageView[] classMenuIcons = new ImageView[MAX_CLASS_STUDENTS];
    LinearLayout[] classRows = new LinearLayout[MAX_CLASS_STUDENTS];

    /**
     * totalStudents and classStudentCount count valid array entries. createdAllStudents and
     * createdClassStudents count how many row views exist, so rebuildRows knows where to start
     * building. matchCount counts master rows shown by the last search.
     */
    int totalStudents, classStudentCount, addedStudentCount, createdAllStudents, createdClassStudents, matchCount;

    /**
     * Views created in onCreate and kept as fields because later methods fill, clear, resize or
     * animate them.
     */
    LinearLayout leftLayout, fabOverlay, classStudentContainer, allStudentsContainer, classCountContainer;
    LinearLayout importButtonRow, importRow, addStudentRow, classroomButtonRow, classroomRow;
    EditText searchInput;
    TextView classStudentCountLabel, currentClassLabel, allCountLabel, classCountLabel;
    TextView allEmptyHint, addStudentLabel, importLabel, classroomLabel;
    LinearLayout tipsLayout;
    FloatingActionButton addFab;
    private FloatingActionButton importFab, classroomFab;
    /**
     * Decides what a tap on the add button means: false opens the floating menu, true closes it
     * and starts adding a student.
     */
    boolean fabMenuOpen = false;
    /**
     * Number of class slots offered, 1 to 20 from the seek bar (progress + 1). It bounds the class
     * picker and the copy-to-class list and is saved under "visibleClasses" only when
     * visibleClassesChanged is set.
     */
    int visibleClasses = 10;
    /**
     * classNames holds class titles with each comma stored as "*!". classClassroomIds holds the
     * linked course id per slot, or "" when the slot has no course. Both are filled by
     * loadClassData.
     */
    String[] classNames = new String[MAX_CLASSES], classClassroomIds = new String[MAX_CLASSES];
    ImageView classMoreIcon;
    SeekBar visibleClassSeekBar;
    /**
     * True while the help overlay is up; the help menu item uses it to toggle the overlay on or
     * off.
     */
    boolean tipsShowing = false;

    /**
     * Filled by LoadCoursesTask with active courses only, courseCount entries deep. The Classroom
     * row resets courseCount to 0 before each load, so the lists do not accumulate across taps.
     */
    String[] courseNames = new String[50], courseIds = new String[50];
    int courseCount;

    /**
     * Set by the seek bar. onBackPressed, the home button and onSaveInstanceState write
     * visibleClasses and clear it, so an untouched bar never creates the "visibleClasses" key,
     * whose presence onStart and the class label click also test.
     */
    boolean visibleClassesChanged=false;
    
    /**
     * Posts the Play Services error dialog to the UI thread because the Classroom tasks reach it
     * from doInBackground, where dialogs cannot be shown. REQUEST_GOOGLE_PLAY_SERVICES tags the
     * dialog's result.
     */
    void showPlayServicesError(final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, ManageStudents.this, REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    /**
     * True only when an active network exists and reports connected. A null NetworkInfo, returned
     * when there is no default network, counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS: user-recoverable errors and any other status
     * both return false. onCreate and the two FAB menu methods call it, so the Classroom row and
     * header are added and animated under the same condition.
     */
    private boolean checkPlayServices() {
        int googleAPIStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(googleAPIStatus)) {
            return false;
        }
        if (googleAPIStatus != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Uses an account name saved under "classRoomAccountName" in this activity's own
     * getPreferences file, which is separate from "UserDB". With none saved it opens the
     * credential's account picker, whose result lands in onActivityResult. Without GET_ACCOUNTS it
     * asks for the permission; the annotation ties this method to that request code so
     * EasyPermissions can rerun it after the grant.
     */
    @pub.devrel.easypermissions.AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(this, android.Manifest.permission.GET_ACCOUNTS)) {
            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            String accountName = activityPrefs.getString("classRoomAccountName", null);
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        credential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.needs_account_access),
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    android.Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Long toast; it must run on the UI thread, so background code goes through
     * showToastOnUiThread instead.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Merges one Classroom student into the master list and the current class in memory only;
     * LoadStudentsTask.onPostExecute persists both lists afterwards. A student counts as already
     * known when first and last names match ignoring case and the email in field 4 of the stored
     * record equals the new email. In that case the stored spelling and id are reused. A new
     * student gets the email as id, so the record key is first+last+email.
     */
    public void addGoogleStudent(String newStudentFirstName, String newStudentLastName, String newStudentEmail, String newStudentGoogleID) {
        boolean duplicate = false;
        String firstName = "", lastName = "", id = "";

        // Scans every known student. Once a duplicate is found, the !duplicate test skips further
        // record reads, so the first matching entry wins.
        for (int i = 0; i < totalStudents; i++) {
            if (!duplicate && newStudentFirstName.toLowerCase().equals(allFirstNames[i].toLowerCase()) && newStudentLastName.toLowerCase().equals(allLastNames[i].toLowerCase())) {
                //the name is already in allStudentsList, so compare the stored email
                String studentLoadData = prefs.getString(allFirstNames[i] + allLastNames[i] + allIds[i], " ,,,,,,,, ");
                String[] studentFields = studentLoadData.split(",");
                if (studentFields[4].equals(newStudentEmail)) {
                    //if the names match and the emails match, this is the dupe.
                    firstName = allFirstNames[i];
                    lastName = allLastNames[i];
                    id = allIds[i];
                    duplicate = true;
                }
            }
        }

        if (!duplicate) {
            // Trim, append, re-pad: " ,Ann,Lee,42, " becomes ",Ann,Lee,42," plus "Bo,Ray,b@x, ",
            // and then " ,Ann,Lee,42,Bo,Ray,b@x, ", keeping the leading " ," the parsers expect.
            allStudentsList = " " + allStudentsList.trim() + newStudentFirstName + "," + newStudentLastName + "," + newStudentEmail + ", ";

            // Record fields after the leading space: 1 first, 2 last, 3 id, 4 email, 5 and 6
            // empty, 7 the Classroom profile id, then the closing space. The email fills both the
            // id and the email field.
            prefsEditor.putString(newStudentFirstName + newStudentLastName + newStudentEmail, " ," + newStudentFirstName + "," + newStudentLastName + "," + newStudentEmail + "," + newStudentEmail + ",,," + newStudentGoogleID + ", ");

            // The arrays grow in arrival order and are not re-sorted here, so new students stay at
            // the end until refreshAllStudentsList next runs.
            allFirstNames[totalStudents] = newStudentFirstName;
            allLastNames[totalStudents] = newStudentLastName;
            allIds[totalStudents] = newStudentEmail;
            totalStudents++;
        } else {
            //Duplicate student entry.  Use previous name.
            newStudentFirstName = firstName;
            newStudentLastName = lastName;
            newStudentEmail = id;
        }

        // The class list gets the student only if the exact signature is not already in it and
        // the class has room. Re-importing the same course therefore adds no second entry to the
        // class.
        if (!classStudentNames.contains("," + newStudentFirstName + "," + newStudentLastName + "," + newStudentEmail + ",") && classStudentCount < MAX_CLASS_STUDENTS) {
            // classStudentNames is trimmed before the task starts, so it ends in a comma and this
            // plain append keeps the layout; e.g. "," becomes ",Bo,Ray,b@x,".
            classStudentNames += newStudentFirstName + "," + newStudentLastName + "," + newStudentEmail + ",";
            classFirstNames[classStudentCount] = newStudentFirstName;
            classLastNames[classStudentCount] = newStudentLastName;
            classIds[classStudentCount] = newStudentEmail;
            classStudentCount++;
        }
    }

    //### Method to add a new student to all students ###
    public void onAddStudent() {
        if (fabMenuOpen == false) {
            fabMenuOpen = true;

            fabOverlay.setClickable(true);
            fabOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundTranslucent));
            this.showFabMenu();
        } else {
            //FAB Menu is already open, so this must have been a second click of the Add Student fab
            //so close fab menu and add new student!
            this.closeFabMenu();
            if (classStudentCount < MAX_CLASS_STUDENTS) {
                Intent addNewStudentScreen = new Intent(ManageStudents.this, EditStudent.class);
                addNewStudentScreen.putExtra("scale", density);
                addNewStudentScreen.putExtra("deviceType", deviceType);
                addNewStudentScreen.putExtra("classInt", currentClass);
                addNewStudentScreen.putExtra("newStudent", true);
                addNewStudentScreen.putExtra("loadNameString", "");

                startActivity(addNewStudentScreen);
            } else {
                showToast(getString(R.string.cant_add_this_many_students));
            }
        }
    }

    /**
     * Fetches the selected course's students in up to two pages of 50 and merges each through
     * addGoogleStudent, then saves both lists and redraws on the UI thread. Callers set
     * selectedCourseIndex, courseIds and a trimmed classStudentNames before execute().
     */
    public class LoadStudentsTask extends AsyncTask<String, Void, Long> {
        /**
         * Non-cancelable spinner shown from onPreExecute, so the user cannot edit the lists while
         * the background merge runs; onPostExecute dismisses it.
         */
        ProgressDialog dialog = new ProgressDialog(ManageStudents.this);
        /**
         * status keeps the first page's error text, and success turns true once any page returns a
         * student list. onPostExecute uses both to choose between saving, a "no students" note and
         * the error text.
         */
        String status = "";
        boolean success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog.setMessage(getString(R.string.loading_students_from_google));
            this.dialog.setCancelable(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialog.show();
        }

        @Override
        protected Long doInBackground(String... nothing) {
            ListStudentsResponse studentResponse = null;

            try {
                // First page of the course roster. A failure leaves studentResponse null, which
                // skips all merging and the second-page request.
                studentResponse = classroomService.
                        courses().
                        students().
                        list(courseIds[selectedCourseIndex]).           //filter by course
                        setPageSize(50).                                //50 results per page
                        execute();
            } catch (IOException e) {
                Log.e("RUB33", e.toString());
                status = "The following error occurred:\n" + e.getMessage();
                e.printStackTrace();
            }

            if (studentResponse != null) {
                //Might be more students to add to existing list, so use "addGoogleStudent" method
                List<Student> students = studentResponse.getStudents();
                if (students != null) {
                    success = true;
                    for (Student student : students) {

                        // Students without a profile are skipped. Missing name parts, email and id
                        // become "" rather than null, so the string building in addGoogleStudent
                        // gets no null values from these fields.
                        if (student.getProfile() != null) {
                            String googleFirstName = "";
                            if (student.getProfile().getName().getGivenName() != null) {
                                googleFirstName = student.getProfile().getName().getGivenName();
                            }

                            String googleLastName = "";
                            if (student.getProfile().getName().getFamilyName() != null) {
                                googleLastName = student.getProfile().getName().getFamilyName();
                            }

                            String googleEmail = "";
                            if (student.getProfile().getEmailAddress() != null) {
                                googleEmail = student.getProfile().getEmailAddress();
                            }

                            String googleID = "";
                            if (student.getProfile().getId() != null) {
                                googleID = student.getProfile().getId();
                            }

                            // Only a student with at least one name part is merged; one with
                            // neither would give an empty name in both lists.
                            if (!googleFirstName.equals("") || !googleLastName.equals("")) {
                                addGoogleStudent(googleFirstName, googleLastName, googleEmail, googleID);
                            }
                        }
                    }
                }

                //Get the second page of students
                if (studentResponse.getNextPageToken() != null) {
                    // Second page only, requested with the first page's token. No loop follows, so
                    // a course roster is read from at most two pages. A failure here is only
                    // printed, and whatever the first page merged stays in place.
                    ListStudentsResponse nextPageResponse = null;
                    try {
                        nextPageResponse = classroomService.
                                courses().
                                students().
                                list(courseIds[selectedCourseIndex]).   //filter by course
                                setPageSize(50).                        //50 results per page
                                setPageToken(studentResponse.getNextPageToken()).
                                execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (nextPageResponse != null) {
                        List<Student> nextPageStudents = nextPageResponse.getStudents();
                        if (nextPageStudents != null) {
                            success = true;
                            for (Student student : nextPageStudents) {

                                if (student.getProfile() != null) {
                                    String googleFirstName = "";
                                    if (student.getProfile().getName().getGivenName() != null) {
                                        googleFirstName = student.getProfile().getName().getGivenName();
                                    }

                                    String googleLastName = "";
                                    if (student.getProfile().getName().getFamilyName() != null) {
                                        googleLastName = student.getProfile().getName().getFamilyName();
                                    }

                                    String googleEmail = "";
                                    if (student.getProfile().getEmailAddress() != null) {
                                        googleEmail = student.getProfile().getEmailAddress();
                                    }

                                    String googleID = "";
                                    if (student.getProfile().getId() != null) {
                                        googleID = student.getProfile().getId();
                                    }

                                    if (!googleFirstName.equals("") || !googleLastName.equals("")) {
                                        addGoogleStudent(googleFirstName, googleLastName, googleEmail, googleID);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result value is unused; onPostExecute reads success and status instead.
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {

            dialog.dismiss();
            if (success) {
                // Rebuilds the master list from the arrays rather than from allStudentsList, e.g.
                // two students give " ,Ann,Lee,42,Bo,Ray,b@x,", which the next lines close with "
                // ".
                String newStudentList = " ,";
                for (int i = 0; i < totalStudents; i++) {
                    newStudentList += allFirstNames[i] + ",";
                    newStudentList += allLastNames[i] + ",";
                    newStudentList += allIds[i] + ",";
                }
                // The closing " " keeps split(",") from dropping trailing empty fields. Without
                // it, a last student with an empty id would lose that field and the count
                // (length - 2) / 3 would come out one short.
                newStudentList += " ";

                prefsEditor.putString("allStudentsList", newStudentList);

                // Re-pads the trimmed class list, turning ",Bo,Ray,b@x," into " ,Bo,Ray,b@x, "
                // before saving it under this class's key.
                String paddedClassStudentNames = " " + classStudentNames + " ";
                prefsEditor.putString("classStudentNames" + currentClass, paddedClassStudentNames);

                // Commits before redrawing so the saved lists and the arrays agree. rebuildRows
                // then creates views only for the new indices, and the refresh shows them with the
                // current search applied.
                prefsEditor.commit();
                rebuildRows();
                refreshStudentLists(searchInput.getText().toString());

            } else if (status.equals("")) {
                showInfoDialog(getString(R.string.information), getString(R.string.class_had_no_students));
            } else {
                showInfoDialog(getString(R.string.information), status);
            }
        }
    }

    /**
     * Appends the master entry at index i to the current class and saves it, e.g. " ,Ann,Lee,42, "
     * becomes " ,Ann,Lee,42,Bo,Ray,7, ". It relies on allKeys[i] from the last
     * refreshStudentLists; the size limit is checked by the caller. The class arrays are then
     * reparsed from the new string, so the new student is last.
     */
    public void addStudentToClass(int i) {
        classStudentNames = classStudentNames.trim();
        classStudentNames += allKeys[i];
        classStudentNames = " " + classStudentNames + " ";
        prefsEditor.putString("classStudentNames" + currentClass, classStudentNames);
        String[] loadData = classStudentNames.split(",");
        // Three fields per student plus the two padding pieces: " ,Ann,Lee,42,Bo,Ray,7, " splits
        // into 8 parts, (8 - 2) / 3 = 2.
        classStudentCount = (loadData.length - 2) / 3;
        for (int j = 0; j < classStudentCount; j++) {
            classFirstNames[j] = loadData[(j * 3) + 1];
            classLastNames[j] = loadData[(j * 3) + 2];
            classIds[j] = loadData[(j * 3) + 3];
        }
        prefsEditor.commit();
        // rebuildRows adds a row view for the new last index before the refresh tries to show it.
        rebuildRows();
        this.refreshStudentLists(searchInput.getText().toString());
    }

    /**
     * Popup for class row i with fixed item ids 0 to 4, so the listener can dispatch by id even
     * when items are left out. Move up appears only when a row exists above, move down only when
     * one exists below, so the swap methods always have a neighbor.
     */
    public void showStudentMenu(View view, final int i) {
        PopupMenu studentPopup = new PopupMenu(this, view);
        String[] popupData = {
                getString(R.string.edit),
                getString(R.string.move_up),
                getString(R.string.move_down),
                getString(R.string.copy_to_another_class),
                getString(R.string.remove)

        };


        studentPopup.getMenu().add(0, 0, 0, popupData[0]);

        if (i > 0 && classStudentCount > 1) {
            studentPopup.getMenu().add(0, 1, 0, popupData[1]);
        }

        if (i < classStudentCount - 1 && classStudentCount > 1) {
            studentPopup.getMenu().add(0, 2, 0, popupData[2]);
        }

        studentPopup.getMenu().add(0, 3, 0, popupData[3]);
        studentPopup.getMenu().add(0, 4, 0, popupData[4]);

        studentPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    // Edit passes the record key first+last+id so EditStudent can load that
                    // student; newStudent false marks an edit rather than an add.
                    Intent editStudentScreen = new Intent(ManageStudents.this, EditStudent.class);
                    editStudentScreen.putExtra("scale", density);
                    editStudentScreen.putExtra("deviceType", deviceType);
                    editStudentScreen.putExtra("classInt", currentClass);
                    editStudentScreen.putExtra("newStudent", false);
                    editStudentScreen.putExtra("loadNameString", classFirstNames[i] + classLastNames[i] + classIds[i]);
                    startActivity(editStudentScreen);
                }

                if (item.getItemId() == 1) {
                    moveStudentUp(i);
                }

                if (item.getItemId() == 2) {
                    moveStudentDown(i);
                }

                if (item.getItemId() == 3) {
                    showCopyStudentDialog(i);
                }

                if (item.getItemId() == 4) {
                    confirmRemoveFromClass(i);
                }
                return true;
            }
        });
        studentPopup.show();//showing popup menu
    }

    /**
     * Lists every visible class except the current one and maps each dialog position back to its
     * slot through classIntList. With visibleClasses 10 and currentClass 3, the list has 9 names
     * and position 3 maps to slot 4. When the current class lies beyond the visible ones, all
     * visibleClasses names are listed.
     */
    public void showCopyStudentDialog(final int i) {
        String[] classList = new String[currentClass < visibleClasses ? visibleClasses - 1 : visibleClasses];
        final int[] classIntList = new int[classList.length];
        int classCount = 0;

        for (int j = 0; j < visibleClasses; j++) {
            if (j != currentClass) {
                // Titles are stored with "*!" in place of commas, so they are decoded for display.
                classList[classCount] = classNames[j].replace("*!", ",");
                classIntList[classCount] = j;
                classCount++;
            }
        }

        AlertDialog.Builder classListDialog = new AlertDialog.Builder(ManageStudents.this);
        classListDialog.setTitle(getString(R.string.copy) + " " + classFirstNames[i] + " " + classLastNames[i] + " " + getString(R.string.to_class));

        classListDialog.setItems(classList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                copyStudentToClass(i, classIntList[which]);

            }
        });

        classListDialog.show();
    }

    /**
     * Adds the class student at studentIndex to class toClass and copies their per-rubric data,
     * pairing rubrics by name. If the target list already holds the student, nothing is written
     * and the user is told so.
     */
    public void copyStudentToClass(int studentIndex, int toClass) {
        //Copy all student info from this class to another

        //First make sure the student isn't already in the class
        String otherClassStudents = prefs.getString("classStudentNames" + toClass, " , ");
        // The signature is the in-list form; the key is the record key and the score-key suffix.
        // Both come from the current class arrays.
        String studentSignature = classFirstNames[studentIndex] + "," + classLastNames[studentIndex] + "," + classIds[studentIndex] + ",";
        String studentKey = classFirstNames[studentIndex] + classLastNames[studentIndex] + classIds[studentIndex];
        // Rubric names are a padded comma list, so the count is parts minus two: " ,Essay,Lab, "
        // splits into 4 parts, giving 2 rubrics at positions 1 and 2.
        String sourceRubricNames = prefs.getString("rubricNames" + currentClass, getString(R.string.default_rubric_name));
        String[] loadData = sourceRubricNames.split(",");
        int sourceRubricNumber = loadData.length - 2;
        String[] sourceRubricList = new String[sourceRubricNumber];
        for (int i = 0; i < sourceRubricNumber; i++) {
            sourceRubricList[i] = loadData[i + 1];
        }

        // The leading comma anchors the match at a field boundary, so the signature "nn,Lee,42,"
        // cannot match inside "Ann,Lee,42,".
        if (!otherClassStudents.contains("," + studentSignature)) {
            //Student is not already in the other class, so copy all info

            //add to list of students in other class
            otherClassStudents = " " + otherClassStudents.trim() + studentSignature + " ";
            prefsEditor.putString("classStudentNames" + toClass, otherClassStudents);

            //Next try and copy all previous score data
            String targetRubricNames = prefs.getString("rubricNames" + toClass, getString(R.string.default_rubric_name));
            String[] targetLoadData = targetRubricNames.split(",");
            int otherRubrics = targetLoadData.length - 2;

            // Score keys are "score" + (class * 100 + rubric index) + student key. For each target
            // rubric i the first source rubric j with the same name is copied: with source [Essay,
            // Lab] in class 0 and target [Lab, Quiz] in class 2, "score1AnnLee42" goes to
            // "score200AnnLee42", and Quiz gets nothing.
            for (int i = 0; i < otherRubrics; i++) {
                boolean rubricFound = false;
                for (int j = 0; j < sourceRubricNumber; j++) {
                    if (targetLoadData[i + 1].equals(sourceRubricList[j]) && !rubricFound) {
                        //found a rubric in the other class that has the same name as the rubric in this class
                        //check if a score is saved for this rubric
                        if (prefs.contains("score" + (currentClass * 100 + j) + studentKey)) {
                            //copy score
                            String score = prefs.getString("score" + (currentClass * 100 + j) + studentKey, "");
                            prefsEditor.putString("score" + (toClass * 100 + i) + studentKey, score);
                        }
                        if (prefs.contains("scoreValues" + (currentClass * 100 + j) + studentKey)) {
                            //copy score values
                            String values = prefs.getString("scoreValues" + (currentClass * 100 + j) + studentKey, "");
                            prefsEditor.putString("scoreValues" + (toClass * 100 + i) + studentKey, values);
                        }
                        if (prefs.contains("comments" + (currentClass * 100 + j) + studentKey)) {
                            //copy comments
                            String comments = prefs.getString("comments" + (currentClass * 100 + j) + studentKey, "");
                            prefsEditor.putString("comments" + (toClass * 100 + i) + studentKey, comments);
                        }
                        if (prefs.contains("generalComments" + (currentClass * 100 + j) + studentKey)) {
                            //copy general comments
                            String generalComments = prefs.getString("generalComments" + (currentClass * 100 + j) + studentKey, "");
                            prefsEditor.putString("generalComments" + (toClass * 100 + i) + studentKey, generalComments);
                        }

                        // Stops later source rubrics with the same name from overwriting the first
                        // match.
                        rubricFound = true;
                    }
                }
            }

            // One commit writes the list and all copied keys together.
            prefsEditor.commit();

            //Tell the user the student was copied
            showInfoDialog(getString(R.string.information),
                    classFirstNames[studentIndex] + " " + classLastNames[studentIndex] + " " + getString(R.string.was_copied_to) + " " + classNames[toClass].replace("*!", ",")
            );

        } else {
            //Student is already in the other class, so can't copy over
            showInfoDialog(getString(R.string.information),
                    classFirstNames[studentIndex] + " " + classLastNames[studentIndex] + " " + getString(R.string.was_already_in) + " " + classNames[toClass].replace("*!", ",")
            );
        }
    }

    //### Method to delete a student from the list of all students ###
    public void removeStudentFromAll(int i) {
        // Deletes a master student outright only when none of the twenty class lists contains
        // them. Otherwise it collects the titles of the classes holding them and hands over to
        // showDeleteStudentSheet for confirmation.
        String studentSignature = allFirstNames[i] + "," + allLastNames[i] + "," + allIds[i] + ",";
        boolean isNowhere = true;
        String classText = "";

        for (int j = 0; j < MAX_CLASSES; j++) {
            String classKey = "classStudentNames" + j;
            String otherClassStudents = prefs.getString(classKey, " , ");
            if (otherClassStudents.contains("," + studentSignature)) {
                isNowhere = false;
                // Builds a readable list such as "Math, Art" for the confirmation text.
                if (classText.equals("")) {
                    classText += classNames[j].replace("*!", ",");
                } else {
                    classText += ", " + classNames[j].replace("*!", ",");
                }
            }
        }

        if (isNowhere == false) {
            //Student is in at least one class, so ask first
            showDeleteStudentSheet(classText, i);

        } else {
            //Remove from All Students
            allStudentsList = allStudentsList.replace("," + allKeys[i], ",");
            // Remove single key
            prefsEditor.remove(allFirstNames[i] + allLastNames[i] + allIds[i]);

            // The replace above removed every ",first,last,id," occurrence, e.g. "
            // ,Ann,Lee,42,Bo,Ray,7, " loses Bo and becomes " ,Ann,Lee,42, ". The list is then read
            // back and reparsed, which closes the gap in the arrays.
            prefsEditor.putString("allStudentsList", allStudentsList);
            prefsEditor.commit();
            allStudentsList = prefs.getString("allStudentsList", " , ");
            String[] loadData = allStudentsList.split(",");
            // Parts minus the two padding pieces, divided by three; an emptied list " , " gives 0.
            totalStudents = (loadData.length - 2) / 3;
            for (int j = 0; j < totalStudents; j++) {
                allFirstNames[j] = loadData[(j * 3) + 1];
                allLastNames[j] = loadData[(j * 3) + 2];
                allIds[j] = loadData[(j * 3) + 3];
            }

            // Re-sorts the shrunk arrays before the refresh reassigns row texts by index.
            refreshAllStudentsList();
            refreshStudentLists(searchInput.getText().toString());
        }
    }

    /**
     * Redraws both columns from the arrays: class rows are re-added in order, master rows only
     * when the first or last name contains the search text. Master rows whose first, last and id
     * all equal a class entry get a green background and a hidden add icon. Row views are reused
     * by index, so after a sort each row's text, and its listeners' index, point at whoever now
     * holds that index.
     */
    public void refreshStudentLists(String searchText) {
        searchText = searchText.toLowerCase(Locale.getDefault());
        // Clearing first is needed because a view can have only one parent; adding a row that is
        // still attached would throw.
        classStudentContainer.removeAllViews();

        for (int i = 0; i < classStudentCount; i++) {
            classNameViews[i].setText(classLastNames[i] + ", " + classFirstNames[i]);
            // An empty id hides its line, so the row shows only the name.
            if (classIds[i].equals("")) {
                classIdViews[i].setText(classIds[i]);
                classIdViews[i].setVisibility(View.GONE);
            } else {
                classIdViews[i].setText(classIds[i]);
                classIdViews[i].setVisibility(View.VISIBLE);
            }


            classStudentContainer.addView(classRows[i]);
        }

        classStudentCountLabel.setText(classStudentCount + " " + getString(R.string.students));
        allStudentsContainer.removeAllViews();
        matchCount = 0;

        // One rounded green drawable is shared by every matching row in this pass.
        GradientDrawable studentRowBackground = new GradientDrawable();
        studentRowBackground.setCornerRadius(10);
        studentRowBackground.setColor(ContextCompat.getColor(this, R.color.green_selected_row));

        for (int i = 0; i < totalStudents; i++) {
            boolean found = false;
            // Built for every index, including rows hidden by the search, so allKeys stays in step
            // with the arrays after each sort.
            allKeys[i] = allFirstNames[i]+","+allLastNames[i]+","+allIds[i]+",";

            // The search text is lower-cased at the top, whoever passes it. An empty search
            // matches every student.
            if (allFirstNames[i].toLowerCase(Locale.getDefault()).contains(searchText) || allLastNames[i].toLowerCase(Locale.getDefault()).contains(searchText)) {
                //Mark students that are already in the current class
                for (int j = 0; j < classStudentCount; j++) {
                    // Exact, case-sensitive match on all three fields marks the student as already
                    // in this class.
                    if (allFirstNames[i].equals(classFirstNames[j]) && allLastNames[i].equals(classLastNames[j]) && allIds[i].equals(classIds[j])) {
                        found = true;
                    }
                }
                //Update All Student rows as needed
                allNameViews[i].setText(allLastNames[i] + ", " + allFirstNames[i]);
                if (allIds[i].equals("")) {
                    allIdViews[i].setVisibility(View.GONE);
                } else {
                    allIdViews[i].setText(allIds[i]);
                    allIdViews[i].setVisibility(View.VISIBLE);
                }

                allStudentsContainer.addView(allRows[i]);
                allNameViews[i].setTextColor(ContextCompat.getColor(this, R.color.backgroundOpaque));
                allIdViews[i].setTextColor(ContextCompat.getColor(this, R.color.darkGrey));
                if (found == true) {
                    allTextContainers[i].setBackground(studentRowBackground);
                    allAddIcons[i].setVisibility(View.INVISIBLE);
                } else {
                    allTextContainers[i].setBackgroundColor(Color.TRANSPARENT);
                    allAddIcons[i].setVisibility(View.VISIBLE);
                }

                matchCount++;
            }
        }


        // Shows the full total even while a search hides rows; when nothing matches, the hint text
        // is added instead of rows.
        allCountLabel.setText(totalStudents + " " + getString(R.string.students));
        if (matchCount == 0) {
            allStudentsContainer.addView(allEmptyHint);
        }
    }

    /**
     * Edits the current class title in a dialog and rewrites the whole "classNames" list of
     * MAX_CLASSES entries on OK. The hint shows the default title for this slot, numbered from 1.
     */
    public void showRenameClassDialog() {
        final AlertDialog.Builder renameClassDialog = new AlertDialog.Builder(this);
        renameClassDialog.setTitle(getString(R.string.change_name));

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(gap * 2, gap, gap * 2, gap);

        int nameInputWidth = (int) (180 * density);
        final EditText nameInput = new EditText(this);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setWidth(nameInputWidth);
        nameInput.setText(classNames[currentClass].replace("*!", ","));
        nameInput.setHint(getString(R.string.classNameDefault) + " " + (currentClass + 1));

        // Puts the cursor at the end of the existing name so typing appends to it.
        nameInput.setSelection(nameInput.getText().length());

        dialogLayout.addView(nameInput);

        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard up for the dialog; both buttons hide it again through the input's
        // window token.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        renameClassDialog
                .setView(dialogLayout)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Commas are stored as *! because the class list is comma separated
                        classNames[currentClass] = nameInput.getText().toString().replace(",", "*!");
                        currentClassLabel.setText(classNames[currentClass].replace("*!", ","));
                        // All twenty titles are written each time, e.g. " ,Math,Art,..., ", with
                        // the "*!" encoding kept, which is the layout loadClassData parses back.
                        String newClassList = " ,";
                        for (int j = 0; j < MAX_CLASSES; j++) {
                            newClassList += classNames[j] + ",";
                        }
                        newClassList += " ";

                        prefsEditor.putString("classNames", newClassList);
                        prefsEditor.commit();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                    }
                });

        AlertDialog renameDialog = renameClassDialog.create();
        // Resize mode keeps the dialog visible above the forced keyboard.
        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        renameDialog.show();
        nameInput.requestFocus();
    }

    /**
     * Bottom sheet that sends the current class to companion apps that are installed. Each is
     * detected by asking the package manager for its package; NameNotFoundException leaves its
     * flag false and its button hidden. Each button builds one line per class student from their
     * stored record and passes the text as the "otherAppData" extra of an explicit ACTION_SEND
     * intent aimed at that app's import activity.
     */
    public void showOtherAppsSheet() {
        //Check if other apps are installed
        boolean teacherAidInstalled = false, randomStudentInstalled = false, teacherNotesInstalled = false;

        try {
            getPackageManager().getApplicationInfo("com.apps.ips.teacheraidepro3", 0);
            teacherAidInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            getPackageManager().getApplicationInfo("com.apps.ips.randomstudent3", 0);
            randomStudentInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            getPackageManager().getApplicationInfo("com.apps.ips.teachernotes3", 0);
            teacherNotesInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The same layout also serves the delete-student and remove-unassigned sheets, each
        // revealing the parts it uses.
        View sheetView = this.getLayoutInflater().inflate(R.layout.custom_otherapps_sheet, null);

        LinearLayout sheetLayout = sheetView.findViewById(R.id.otherAppsSheetLayout);
        sheetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundAlternate));

        final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(sheetView);
        sheetDialog.setCanceledOnTouchOutside(true);
        sheetDialog.setCancelable(true);

        TextView titleLabel = sheetView.findViewById(R.id.sheet_title_label);
        titleLabel.setText(getString(R.string.send_students_to_another_app_top));
        titleLabel.setTextColor(Color.rgb(130, 130, 130));

        TextView informationLabel = sheetView.findViewById(R.id.sheet_info_label);
        informationLabel.setVisibility(View.VISIBLE);

        //The container for each app is invisible by default and shown here as necessary
        informationLabel.setText(getString(R.string.move_students_information));
        informationLabel.setTextColor(Color.rgb(130, 130, 130));

        if (teacherAidInstalled) {
            LinearLayout teacherAideContainer = sheetView.findViewById(R.id.buttonContainer);
            teacherAideContainer.setVisibility(View.VISIBLE);
            final TextView teacherAideButton = sheetView.findViewById(R.id.button_one);
            teacherAideButton.setText(getString(R.string.teacher_aid));
            teacherAideButton.setTextColor(ContextCompat.getColor(this, R.color.darkish_accent));
            teacherAideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetDialog.dismiss();

                    int i;
                    boolean includeId = false, includeEmail = false;
                    boolean includeGuardian1Email = false, includeGuardian2Email = false;

                    // First pass decides which optional columns to send: a column is included when
                    // any class student has a non-empty value in record field 3 (id), 4 (email), 5
                    // or 6. The guard stops reading records once all four are known to be present.
                    for (i = 0; i < classStudentCount; i++) {
                        if (!includeId || !includeEmail || !includeGuardian1Email || !includeGuardian2Email) {
                            String studentKey = classFirstNames[i] + classLastNames[i] + classIds[i];
                            String studentRecord = prefs.getString(studentKey, " ,,,,,,,, ");
                            String[] studentFields = studentRecord.split(",");

                            if (!studentFields[3].equals("")) {
                                includeId = true;
                            }

                            if (!studentFields[4].equals("")) {
                                includeEmail = true;
                            }

                            if (!studentFields[5].equals("")) {
                                includeGuardian1Email = true;
                            }

                            if (!studentFields[6].equals("")) {
                                includeGuardian2Email = true;
                            }
                        }
                    }

                    //This identifies which of the header fields are present
                    //Would normally pass this data to a csv file
                    //But will pass it to the otherAppData string
                    String fileData = "";

                    // Second pass writes one line per student: " ," then first and last, then only
                    // the chosen columns, then " ". With only ids chosen, a student without one
                    // gives " ,Bo,Ray,, ", so every line has the same column count.
                    for (i = 0; i < classStudentCount; i++) {
                        String studentKey = classFirstNames[i] + classLastNames[i] + classIds[i];
                        String studentRecord = prefs.getString(studentKey, " ,,,,,,,, ");
                        String[] studentFields = studentRecord.split(",");

                        // Lines are joined with newlines, so the text has no trailing newline.
                        if (i > 0) {
                            fileData += "\n";
                        }

                        fileData += " ,";
                        fileData += studentFields[1] + ",";
                        fileData += studentFields[2] + ",";

                        if (includeId) {
                            fileData += studentFields[3] + ",";
                        }

                        if (includeEmail) {
                            fileData += studentFields[4] + ",";
                        }

                        if (includeGuardian1Email) {
                            fileData += studentFields[5] + ",";
                        }

                        if (includeGuardian2Email) {
                            fileData += studentFields[6] + ",";
                        }

                        fileData += " ";
                    }

                    //Create an explicit intent for an Activity in the other app
                    ComponentName name = new ComponentName("com.apps.ips.teacheraidepro3", "com.apps.ips.teacheraidepro3.ImportCSVView");
                    // An explicit component sends the intent only to that import activity; it gets
                    // the same scale, deviceType and market extras as this app's own screens plus
                    // fromAnotherApp true.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    intent.putExtra("fromAnotherApp", true);
                    intent.putExtra("otherAppData", fileData);
                    intent.setComponent(name);

                    startActivity(intent);
                }
            });
        }

        // Same export as the first button with only the id column optional.
        if (randomStudentInstalled) {
            LinearLayout randomStudentContainer = sheetView.findViewById(R.id.randomStudentContainer);
            randomStudentContainer.setVisibility(View.VISIBLE);
            final TextView randomstudentButton = sheetView.findViewById(R.id.randomStudent);
            randomstudentButton.setText(getString(R.string.random_student));
            randomstudentButton.setTextColor(ContextCompat.getColor(this, R.color.darkish_accent));
            randomstudentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetDialog.dismiss();

                    int i;
                    boolean includeId = false;
                    // The id column is sent only when some class student has a non-empty id in
                    // record field 3.
                    for (i = 0; i < classStudentCount; i++) {
                        if (!includeId) {
                            String studentKey = classFirstNames[i] + classLastNames[i] + classIds[i];
                            String studentRecord = prefs.getString(studentKey, " ,,,,,,,, ");
                            String[] studentFields = studentRecord.split(",");

                            if (!studentFields[3].equals("")) {
                                includeId = true;
                            }
                        }
                    }

                    //This identifies which of the header fields are present
                    //Would normally pass this data to a csv file
                    //But will pass it to the otherAppData string
                    String fileData = "";

                    for (i = 0; i < classStudentCount; i++) {
                        String studentKey = classFirstNames[i] + classLastNames[i] + classIds[i];
                        String studentRecord = prefs.getString(studentKey, " ,,,,,,,, ");
                        String[] studentFields = studentRecord.split(",");

                        if (i > 0) {
                            fileData += "\n";
                        }

                        fileData += " ,";
                        fileData += studentFields[1] + ",";
                        fileData += studentFields[2] + ",";

                        if (includeId) {
                            fileData += studentFields[3] + ",";
                        }

                        fileData += " ";

                    }

                    //Create an explicit intent for an Activity in the other app
                    ComponentName name = new ComponentName("com.apps.ips.randomstudent3", "com.apps.ips.randomstudent3.ImportCSVView");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    intent.putExtra("fromAnotherApp", true);
                    intent.putExtra("otherAppData", fileData);
                    intent.setComponent(name);

                    startActivity(intent);
                }
            });

        }

        // Same four-column export as the first button, aimed at the third package.
        if (teacherNotesInstalled) {
            LinearLayout teacherNotesContainer = sheetView.findViewById(R.id.teacherNotesContainer);
            teacherNotesContainer.setVisibility(View.VISIBLE);
            final TextView teacherNotesButton = sheetView.findViewById(R.id.teacherNotes);
            teacherNotesButton.setText(getString(R.string.teacher_notes));
            teacherNotesButton.setTextColor(ContextCompat.getColor(this, R.color.darkish_accent));
            teacherNotesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetDialog.dismiss();

                    int i;
                    boolean includeId = false, includeEmail = false;
                    boolean includeGuardian1Email = false, includeGuardian2Email = false;

                    for (i = 0; i < classStudentCount; i++) {
                        if (!includeId || !includeEmail || !includeGuardian1Email || !includeGuardian2Email) {
                            String studentKey = classFirstNames[i] + classLastNames[i] + classIds[i];
                            String studentRecord = prefs.getString(studentKey, " ,,,,,,,, ");
                            String[] studentFields = studentRecord.split(",");

                            if (!studentFields[3].equals("")) {
                                includeId = true;
                            }

                            if (!studentFields[4].equals("")) {
                                includeEmail = true;
                            }

                            if (!studentFields[5].equals("")) {
                                includeGuardian1Email = true;
                            }

                            if (!studentFields[6].equals("")) {
                                includeGuardian2Email = true;
                            }
                        }
                    }

                    //This identifies which of the header fields are present
                    //Would normally pass this data to a csv file
                    //But will pass it to the otherAppData string
                    String fileData = "";

                    for (i = 0; i < classStudentCount; i++) {
                        String studentKey = classFirstNames[i] + classLastNames[i] + classIds[i];
                        String studentRecord = prefs.getString(studentKey, " ,,,,,,,, ");
                        String[] studentFields = studentRecord.split(",");

                        if (i > 0) {
                            fileData += "\n";
                        }

                        fileData += " ,";
                        fileData += studentFields[1] + ",";
                        fileData += studentFields[2] + ",";

                        if (includeId) {
                            fileData += studentFields[3] + ",";
                        }

                        if (includeEmail) {
                            fileData += studentFields[4] + ",";
                        }

                        if (includeGuardian1Email) {
                            fileData += studentFields[5] + ",";
                        }

                        if (includeGuardian2Email) {
                            fileData += studentFields[6] + ",";
                        }

                        fileData += " ";
                    }

                    //Create an explicit intent for an Activity in the other app
                    ComponentName name = new ComponentName("com.apps.ips.teachernotes3", "com.apps.ips.teachernotes3.ImportCSVView");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    intent.putExtra("fromAnotherApp", true);
                    intent.putExtra("otherAppData", fileData);
                    intent.setComponent(name);

                    startActivity(intent);
                }
            });

        }

        //Always show the link to more apps
        LinearLayout otherAppsContainer = sheetView.findViewById(R.id.otherAppsContainer);
        // Shown whatever was detected, so the sheet always has an entry even with no companion app
        // installed.
        otherAppsContainer.setVisibility(View.VISIBLE);
        TextView showMoreLabel = sheetView.findViewById(R.id.otherApps);

        showMoreLabel.setTextColor(ContextCompat.getColor(this, R.color.darkish_accent));
        showMoreLabel.setText(getString(R.string.other_apps));
        showMoreLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();

                // Opens the in-app list of other apps with the market and deviceType extras.
                Intent otherAppsScreen = new Intent(ManageStudents.this, OtherApps.class);
                otherAppsScreen.putExtra("market", market);
                otherAppsScreen.putExtra("deviceType", deviceType);
                startActivity(otherAppsScreen);
            }
        });

        TextView cancelButton = sheetView.findViewById(R.id.ghost_button);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
            }
        });

        sheetDialog.show();

        // On screens wider than 500 dp the sheet is capped at 500 dp wide, e.g. 1000 px at density
        // 2.
        if (widthDp > 500) {
            int newWidth = (int) (500 * density);
            sheetDialog.getWindow().setLayout(newWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Creates row views only for indices from createdClassStudents up to classStudentCount and
     * from createdAllStudents up to totalStudents, then moves each counter up. Existing views are
     * never rebuilt, and shrinking lists just leave spare views unused. Call it after any change
     * that can raise a count and before refreshStudentLists, which indexes these arrays.
     */
    public void rebuildRows() {

        int widthPx;
        // Class name width: half the screen minus 80 dp on narrow screens, else a fixed 240 dp;
        // e.g. 720 px wide at density 2 gives 360 - 160 = 200 px.
        if (widthDp < 650) {
            widthPx = (screenWidth / 2) - (int) (80 * density);
        } else {
            widthPx = (int) (240 * density);
        }

        int heightPx = (int) (50 * density);

        if (classStudentCount > createdClassStudents) {
            for (int i = createdClassStudents; i < classStudentCount; i++) {
                classTextContainers[i] = new LinearLayout(this);
                classTextContainers[i].setOrientation(LinearLayout.VERTICAL);
                classTextContainers[i].setGravity(Gravity.CENTER_VERTICAL);
                classTextContainers[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, heightPx));

                classMenuIcons[i] = new ImageView(this);
                classMenuIcons[i].setImageResource(R.drawable.ic_more_vertical_three_dots);
                classMenuIcons[i].setPadding(gap, gap, gap, gap);
                classMenuIcons[i].setBackgroundResource(selectableBackground.resourceId);
                classMenuIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);
                // Each listener captures its own index, so a tap acts on whatever student holds
                // that index when tapped.
                final int studentNumber = i;
                classMenuIcons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStudentMenu(classMenuIcons[studentNumber], studentNumber);
                    }
                });

                classNameViews[i] = new TextView(this);
                classNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize);
                classNameViews[i].setWidth(widthPx);
                classNameViews[i].setPadding(gap * 2, 0, gap, 0);
                classNameViews[i].setSingleLine(true);

                classIdViews[i] = new TextView(this);
                classIdViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize - 4);
                classIdViews[i].setWidth(widthPx);
                classIdViews[i].setPadding(gap * 4, 0, gap, gap);

                classNameViews[i].setTextColor(ContextCompat.getColor(this, R.color.backgroundOpaque));
                classIdViews[i].setTextColor(ContextCompat.getColor(this, R.color.darkGrey));

                classTextContainers[i].addView(classNameViews[i]);
                classTextContainers[i].addView(classIdViews[i]);

                classRows[i] = new LinearLayout(this);
                classRows[i].setOrientation(LinearLayout.HORIZONTAL);
                classRows[i].setGravity(Gravity.CENTER_VERTICAL);
                classRows[i].setPadding(0, 0, 0, gap);
                classRows[i].addView(classTextContainers[i]);
                classRows[i].addView(classMenuIcons[i]);
            }

            createdClassStudents = classStudentCount;
        }

        // Master rows are 10 dp wider than class rows on narrow screens (minus 70 dp) and 10 dp
        // narrower on wide ones (230 dp).
        if (widthDp < 650) {
            widthPx = (screenWidth / 2) - (int) (70 * density);
        } else {
            widthPx = (int) (230 * density);
        }

        if (totalStudents > createdAllStudents) {
            for (int i = createdAllStudents; i < totalStudents; i++) {
                allTextContainers[i] = new LinearLayout(this);
                allTextContainers[i].setOrientation(LinearLayout.VERTICAL);
                allTextContainers[i].setGravity(Gravity.CENTER_VERTICAL);
                allTextContainers[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, heightPx));

                allNameViews[i] = new TextView(this);
                allNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize);
                allNameViews[i].setPadding(gap * 2, 0, gap, 0);
                allNameViews[i].setWidth(widthPx);
                allNameViews[i].setSingleLine(true);

                allIdViews[i] = new TextView(this);
                allIdViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize - 4);
                allIdViews[i].setPadding(gap * 4, 0, gap, 0);
                allIdViews[i].setWidth(widthPx);
                allIdViews[i].setSingleLine(true);

                allTextContainers[i].addView(allNameViews[i]);
                allTextContainers[i].addView(allIdViews[i]);

                allRows[i] = new LinearLayout(this);
                allRows[i].setOrientation(LinearLayout.HORIZONTAL);
                allRows[i].setGravity(Gravity.CENTER_VERTICAL);
                allRows[i].setPadding(0, 0, 0, gap);

                allRemoveIcons[i] = new ImageView(this);
                allRemoveIcons[i].setImageResource(R.drawable.ic_edit_pencil);
                allRemoveIcons[i].setPadding(gap, gap, gap, gap);
                allRemoveIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);
                // Shared by both icon listeners of this row.
                final int studentNumber = i;
                allRemoveIcons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeStudentFromAll(studentNumber);
                    }
                });

                allAddIcons[i] = new ImageView(this);
                allAddIcons[i].setPadding(gap, gap, gap, gap);
                allAddIcons[i].setImageResource(R.drawable.ic_person_add);
                allAddIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);
                // The size limit is checked at tap time, so a full class shows a toast with the
                // limit instead of growing past MAX_CLASS_STUDENTS.
                allAddIcons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (classStudentCount < MAX_CLASS_STUDENTS) {
                            addStudentToClass(studentNumber);
                        } else {
                            showToast(getString(R.string.is_full) + " " + MAX_CLASS_STUDENTS);
                        }
                    }
                });

                allRows[i].addView(allRemoveIcons[i]);
                allRows[i].addView(allTextContainers[i]);

                allRows[i].addView(allAddIcons[i]);
            }

            createdAllStudents = totalStudents;
        }

    }

    /**
     * Lets background tasks report errors, since toasts must be shown from the UI thread.
     */
    public void showToastOnUiThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }

    /**
     * Checks Classroom access after an account is picked by making one course-list call. Failures
     * are routed by type: a Play Services problem shows its error dialog, a user-recoverable auth
     * error opens the consent screen carried by the exception, and anything else becomes a toast.
     * onPostExecute then dismisses the spinner and shows the access message.
     */
    public class CheckClassroomTask extends AsyncTask<String, Void, String> {

        ProgressDialog dialog = new ProgressDialog(ManageStudents.this);

        @Override
        protected void onPreExecute() {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.checking_google_access));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The returned courses are not used; the call only exercises the credential.
                ListCoursesResponse response = classroomService.courses().list()
                        .setPageSize(0)
                        .execute();
                response.getCourses();
            } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
                // doInBackground runs off the UI thread, so each error path reports through a
                // helper that posts to runOnUiThread.
                showPlayServicesError(availabilityException.getConnectionStatusCode());
            } catch (UserRecoverableAuthIOException userRecoverableException) {
                startActivityForResult(
                        userRecoverableException.getIntent(),
                        REQUEST_AUTHORIZATION);
            } catch (Exception e) {
                showToastOnUiThread("The following error occurred:\n" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String nothing) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            showInfoDialog(getString(R.string.information), getString(R.string.you_have_access_to_google));


        }
    }

    /**
     * Lists the loaded courses. Picking one links it to the current class, renames a class still
     * carrying its default title to the course name, and starts LoadStudentsTask for it. With no
     * courses loaded it only shows an information dialog.
     */
    public void showCoursePicker() {
        if (courseCount > 0) {
            final String[] coursePickerItems = new String[courseCount];

            for (int i = 0; i < courseCount; i++) {
                coursePickerItems[i] = courseNames[i];
            }

            AlertDialog.Builder coursePickerDialog = new AlertDialog.Builder(ManageStudents.this);
            coursePickerDialog
                    .setTitle(getString(R.string.select_a_course))
                    .setItems(coursePickerItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The link is stored at once through saveClassClassroomIds, so later
                            // Classroom taps reload this course directly without the picker.
                            selectedCourseIndex = which;

                            classClassroomIds[currentClass] = courseIds[which];

                            saveClassClassroomIds();


                            // Only the default title for this slot is replaced; a user-chosen name
                            // is kept.
                            if (classNames[currentClass].equals(getString(R.string.classNameDefault) + " " + (currentClass + 1))) {
                                classNames[currentClass] = coursePickerItems[which].replace(",", "*!");
                                currentClassLabel.setText(coursePickerItems[which]);
                                String newClassList = " ,";
                                for (int j = 0; j < MAX_CLASSES; j++) {
                                    newClassList += classNames[j] + ",";
                                }
                                newClassList += " ";

                                prefsEditor.putString("classNames", newClassList);
                                prefsEditor.commit();
                            }

                            // Trimmed so addGoogleStudent can append entries directly after the
                            // final comma; onPostExecute pads it again before saving.
                            classStudentNames = classStudentNames.trim();

                            // The string arguments are ignored by doInBackground.
                            new LoadStudentsTask().execute("hi", null, null);

                        }
                    });
            coursePickerDialog.show();
        } else {
            showInfoDialog(getString(R.string.information), getString(R.string.classroom_needs_at_least_one_student));
        }
    }

    /**
     * A single OK button that only closes the dialog; back or an outside tap also cancels it.
     */
    public void showInfoDialog(String title, String message) {
        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(ManageStudents.this);
        infoDialogBuilder.setTitle(title).setMessage(message).setCancelable(true)
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        infoDialogBuilder.create().show();
    }

    /**
     * Same dialog shape as showInfoDialog; used for the offline message from the Classroom row.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ManageStudents.this);
        alertBuilder.setTitle(title).setMessage(message).setCancelable(true)
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertBuilder.create().show();
    }

    /**
     * Makes the add label and the import row clickable and starts their show animations; the add
     * button's icon and tint are set to the same values as in hideFabMenu.
     */
    public void showFabMenu() {
        Drawable addIcon = getDrawable(R.drawable.ic_add_sign);
        addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.fabBackground)));

        addIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
        addFab.setImageDrawable(addIcon);
        addStudentLabel.setClickable(true);
        importRow.setClickable(true);

        addStudentLabel.startAnimation(addLabelShowAnim);

        importButtonRow.startAnimation(addButtonShowAnim);

        // The Classroom row is only in the overlay when Play Services was available in onCreate,
        // so its animation and clickability follow the same check.
        if (checkPlayServices()) {
            classroomButtonRow.startAnimation(classroomShowAnim);
            classroomRow.setClickable(true);
        }
    }

    /**
     * Mirror of showFabMenu: hide animations, with clickability turned off so the hidden rows no
     * longer take taps.
     */
    public void hideFabMenu() {
        addStudentLabel.startAnimation(addLabelHideAnim);
        addStudentLabel.setClickable(false);

        Drawable addIcon = getDrawable(R.drawable.ic_add_sign);
        addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.fabBackground)));
        addIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
        addFab.setImageDrawable(addIcon);

        importButtonRow.startAnimation(addButtonHideAnim);
        importRow.setClickable(false);

        if (checkPlayServices()) {
            classroomButtonRow.startAnimation(classroomHideAnim);
            classroomRow.setClickable(false);
        }
    }

    /**
     * Loads the signed-in teacher's courses in the background behind a spinner, then opens the
     * course picker on the UI thread. courseCount must be 0 before execute(), as the Classroom row
     * sets it, because loadCourses appends from that index.
     */
    public class LoadCoursesTask extends AsyncTask<String, Void, String> {
        ProgressDialog loadClassesProgressDialog = new ProgressDialog(ManageStudents.this);

        @Override
        protected void onPostExecute(String result) {
            finishLoadCourses(result);
        }

        @Override
        protected void onPreExecute() {
            loadClassesProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadClassesProgressDialog.setMessage(getString(R.string.loading_courses_from_google));
            loadClassesProgressDialog.setCancelable(false);
            loadClassesProgressDialog.show();
        }

        /**
         * Runs on the UI thread. The dialog field is nulled after dismissal, and the picker step
         * runs even when loading failed, where courseCount 0 leads to the information message.
         */
        protected void finishLoadCourses(String nothing) {
            if (loadClassesProgressDialog != null) {
                loadClassesProgressDialog.dismiss();
                loadClassesProgressDialog = null;
            }
            showCoursePicker();
        }

        /**
         * Lists courses where the account ("me") is a teacher and copies name and id for each
         * ACTIVE one. Errors are routed as in CheckClassroomTask and leave the lists as filled so
         * far.
         */
        protected String loadCourses(String... nothing) {
            try {
                ListCoursesResponse response = classroomService.courses().list()
                        .setPageSize(0)
                        .setTeacherId("me")
                        .execute();

                //Only active courses are offered
                List<Course> courses = response.getCourses();
                if (courses != null) {
                    for (Course course : courses) {
                        if (course.getCourseState().equals("ACTIVE")) {
                            courseNames[courseCount] = course.getName();
                            courseIds[courseCount] = course.getId();
                            courseCount++;
                        }
                    }
                }

            } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
                showPlayServicesError(availabilityException.getConnectionStatusCode());
            } catch (UserRecoverableAuthIOException userRecoverableException) {
                startActivityForResult(
                        userRecoverableException.getIntent(),
                        REQUEST_AUTHORIZATION);
            } catch (Exception e) {
                showToastOnUiThread("The following error occurred:\n" + e.getMessage());
            }

            return null;
        }

        /*
         * Background task to call Google Classroom API.
        */
        @Override
        protected String doInBackground(String... nothing) {
            return loadCourses(nothing);
        }
    }

    /**
     * Builds the class menu: four items for an unlinked class, five with the disconnect item for a
     * linked one. Item ids are positions, so only rename (0) and export (1) are dispatched by id;
     * the other actions shift position with the disconnect item and are matched by title. The last
     * two items are drawn in the accent color.
     */
    public void classMorePopup(View view) {
        PopupMenu morePopupMenu = new PopupMenu(this, view);

        String[] itemList;
        if (classClassroomIds[currentClass].equals("")) {
            itemList = new String[4];
            itemList[0] = getString(R.string.change_name);
            itemList[1] = getString(R.string.send_students_to_another_app);
            itemList[2] = getString(R.string.clear_scores);
            itemList[3] = getString(R.string.delete_class);
        } else {
            itemList = new String[5];
            itemList[0] = getString(R.string.change_name);
            itemList[1] = getString(R.string.send_students_to_another_app);
            itemList[2] = getString(R.string.disconnect_from_google);
            itemList[3] = getString(R.string.clear_scores);
            itemList[4] = getString(R.string.delete_class);
        }


        for (int i = 0; i < itemList.length; i++) {
            morePopupMenu.getMenu().add(0, i, 0, itemList[i]);
        }


        // Delete is always last and clear scores second to last, whichever list was built.
        MenuItem deleteItem = morePopupMenu.getMenu().getItem(morePopupMenu.getMenu().size() - 1);
        SpannableString deleteString = new SpannableString(itemList[morePopupMenu.getMenu().size() - 1]);
        deleteString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 0, deleteString.length(), 0);
        deleteItem.setTitle(deleteString);

        MenuItem clearItem = morePopupMenu.getMenu().getItem(morePopupMenu.getMenu().size() - 2);
        SpannableString clearString = new SpannableString(itemList[morePopupMenu.getMenu().size() - 2]);
        clearString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 0, clearString.length(), 0);
        clearItem.setTitle(clearString);

        morePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == 0) {
                    showRenameClassDialog();
                }

                if (item.getItemId() == 1) {
                    showOtherAppsSheet();
                }

                // Disconnecting only clears the stored course id; the students stay in the class.
                if (item.getTitle().equals(getString(R.string.disconnect_from_google))) {
                    classClassroomIds[currentClass] = "";
                    saveClassClassroomIds();
                    showInfoDialog(getString(R.string.information), getString(R.string.this_class_is_no_longer_synced_to));
                }

                if (item.getTitle().toString().equals(getString(R.string.clear_scores))) {
                    confirmClearClass();
                }

                if (item.getTitle().toString().equals(getString(R.string.delete_class))) {
                    confirmDeleteClass();
                }

                return true;
            }
        });

        morePopupMenu.show();
    }

    /**
     * Resets the flag and makes the overlay transparent and non-clickable, so it no longer catches
     * taps meant for the lists.
     */
    public void closeFabMenu() {
        fabMenuOpen = false;
        fabOverlay.setClickable(false);
        fabOverlay.setBackgroundColor(Color.TRANSPARENT);
        this.hideFabMenu();

    }

    /**
     * Writes all twenty course ids as a padded list, "" for unlinked slots, e.g. " ,,abc,,..., "
     * when only slot 1 is linked; loadClassData reads it back by position.
     */
    public void saveClassClassroomIds() {
        String newClassList = " ,";
        for (int j = 0; j < MAX_CLASSES; j++) {
            newClassList += classClassroomIds[j] + ",";
        }
        newClassList += " ";

        prefsEditor.putString("classClassroomIds", newClassList);
        prefsEditor.commit();
    }

    /**
     * Offers to open the store page of the spreadsheet app the import screen works with; the
     * import row shows this only for one market value when that package is missing.
     */
    public void showZohoInstallPrompt() {
        AlertDialog.Builder optionsDialogBuilder = new AlertDialog.Builder(ManageStudents.this);
        optionsDialogBuilder.setTitle(getString(R.string.information))
                .setMessage(getString(R.string.zoho_please_install))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.install_zoho), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri devURI = Uri.parse("amzn://apps/android?p=com.zoho.sheet.android");
                        Intent zohoInstall = new Intent(Intent.ACTION_VIEW, devURI);
                        startActivity(zohoInstall);
                    }
                }).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        optionsDialogBuilder.create().show();
    }

    /**
     * Adds a full-screen translucent overlay on top of the content; tapping it hides it. Each call
     * adds a new layout with addContentView, and the field keeps only the latest, which the help
     * menu hides when toggling.
     */
    public void showTipsOverlay() {
        tipsShowing = true;
        LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        tipsLayout = new LinearLayout(this);
        tipsLayout.setOrientation(LinearLayout.VERTICAL);
        tipsLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.tipsBackgroundTranslucent));
        tipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsLayout.setVisibility(View.GONE);
                tipsShowing = false;
            }
        });

        // Side padding grows with width: above 800 dp each side gets a fifth of the screen, e.g.
        // 256 px on a 1280 px screen; above 480 dp the left gets an eighth; smaller screens keep
        // 20 dp.
        tipsLayout.setPadding(gap * 4, gap * 12, gap * 4, gap * 2);

        if (widthDp > 800) {
            tipsLayout.setPadding(screenWidth / 5, gap * 12, screenWidth / 5, gap * 2);
        } else if (widthDp > 480) {
            tipsLayout.setPadding(screenWidth / 8, gap * 12, screenWidth / 5, gap * 2);
        }

        TextView tipsLabel = new TextView(this);
        tipsLabel.setText(getString(R.string.add_students_to_class_tips));
        tipsLabel.setTextColor(Color.WHITE);
        tipsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        TextView tipsVideoLabel = new TextView(this);
        tipsVideoLabel.setText(getString(R.string.tips_watch_video));
        tipsVideoLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tipsVideoLabel.setTextColor(Color.WHITE);
        tipsVideoLabel.setTypeface(null, Typeface.BOLD);
        tipsVideoLabel.setPadding(gap * 4, gap * 3, gap, gap);

        tipsVideoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the tips video in whatever app handles the link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=7DrTOO855rg")));
            }
        });

        tipsLayout.addView(tipsLabel);
        tipsLayout.addView(tipsVideoLabel);

        this.addContentView(tipsLayout, overlayParams);
    }

    /**
     * Shown when classes are locked; the positive button opens the subscription settings screen
     * with the usual extras.
     */
    public void showSubscriptionPrompt(String title, String content) {
        AlertDialog.Builder optionsDialogBuilder = new AlertDialog.Builder(ManageStudents.this);
        optionsDialogBuilder.setTitle(title)
                .setMessage(content)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.view_options), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int selection) {
                        Intent otherAppsScreen = new Intent(ManageStudents.this, SettingsSubscription.class);
                        otherAppsScreen.putExtra("scale", density);
                        otherAppsScreen.putExtra("deviceType", deviceType);
                        otherAppsScreen.putExtra("market", market);
                        startActivity(otherAppsScreen);
                    }
                }).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        optionsDialogBuilder.create().show();
    }

    /**
     * Fills classNames and classClassroomIds for all twenty slots from their padded lists.
     * Positions missing from a shorter saved list, and empty titles, fall back to the default name
     * plus the slot number counted from 1; missing course ids become "".
     */
    public void loadClassData() {
        String prefNameList;
        String[] loadData;

        prefNameList = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ");
        loadData = prefNameList.split(",");

        for (int i = 0; i < MAX_CLASSES; i++) {
            // Part i + 1 holds slot i because part 0 is the leading padding space.
            if (loadData.length > (i + 1)) {
                if (loadData[i + 1].equals("")) {
                    classNames[i] = getString(R.string.classNameDefault) + " " + (i + 1);
                } else {
                    classNames[i] = loadData[i + 1];
                }
            } else {
                classNames[i] = getString(R.string.classNameDefault) + " " + (i + 1);
            }
        }

        prefNameList = prefs.getString("classClassroomIds", " ,,,,,,,,,,,,,,,,,,,,, ");
        loadData = prefNameList.split(",");

        for (int i = 0; i < MAX_CLASSES; i++) {
            if (loadData.length > (i + 1)) {
                classClassroomIds[i] = loadData[i + 1];
            } else {
                classClassroomIds[i] = "";
            }
        }
    }

    /**
     * Confirms deleting a master student who is still in some classes. On confirm it removes the
     * student from each class list that holds them, with that class's score, score-value and
     * comment keys for each of its rubrics. It then deletes the student record and master entry
     * and reparses both the master and the current class arrays.
     */
    public void showDeleteStudentSheet(String classText, final int i) {
        View sheetView = this.getLayoutInflater().inflate(R.layout.custom_otherapps_sheet, null);

        LinearLayout sheetLayout = sheetView.findViewById(R.id.otherAppsSheetLayout);
        sheetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundAlternate));

        final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(sheetView);
        sheetDialog.setCanceledOnTouchOutside(true);
        sheetDialog.setCancelable(true);

        TextView titleLabel = sheetView.findViewById(R.id.sheet_title_label);

        titleLabel.setText(getString(R.string.confirm_student_remove_top));
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setTextSize(17);
        titleLabel.setTextColor(Color.rgb(130, 130, 130));

        TextView informationLabel = sheetView.findViewById(R.id.sheet_info_label);
        informationLabel.setVisibility(View.VISIBLE);
        informationLabel.setGravity(Gravity.CENTER);
        // classText is the comma-joined list of class titles built by removeStudentFromAll.
        informationLabel.setText(allFirstNames[i] + " " + allLastNames[i] + " " + getString(R.string.confirm_student_remove_prefix) + "\n\n" + classText + "\n\n" + getString(R.string.confirm_removal_description));
        informationLabel.setTextColor(Color.rgb(130, 130, 130));

        LinearLayout buttonContainer = sheetView.findViewById(R.id.buttonContainer);
        buttonContainer.setVisibility(View.VISIBLE);

        final TextView removeButton = sheetView.findViewById(R.id.button_one);
        removeButton.setBackgroundResource(selectableBackground.resourceId);
        removeButton.setText(getString(R.string.confirm_student_remove_button));
        removeButton.setGravity(Gravity.CENTER);
        removeButton.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();

                String studentSignature = allFirstNames[i] + "," + allLastNames[i] + "," + allIds[i] + ",";
                String studentKey = allFirstNames[i] + allLastNames[i] + allIds[i];

                for (int j = 0; j < MAX_CLASSES; j++) {
                    String classKey = "classStudentNames" + j;
                    String otherClassStudents = prefs.getString(classKey, " , ");
                    if (otherClassStudents.contains("," + studentSignature)) {
                        otherClassStudents = otherClassStudents.replace("," + studentSignature, ",");
                        prefsEditor.putString(classKey, otherClassStudents);

                        // Rubric count of class j is parts minus two; a class with no saved names
                        // uses the default resource string.
                        int numberOfRubrics = prefs.getString("rubricNames" + j, getString(R.string.default_rubric_name)).split(",").length - 2;
                        for (int k = 0; k < numberOfRubrics; k++) {
                            // Class j's rubric k is keyed j * 100 + k, e.g. class 3 rubric 2 is
                            // 302.
                            int rubricKey = (j * 100) + k;
                            prefsEditor.remove("score" + rubricKey + studentKey);
                            prefsEditor.remove("scoreValues" + rubricKey + studentKey);
                            prefsEditor.remove("comments" + rubricKey + studentKey);
                            prefsEditor.remove("generalComments" + rubricKey + studentKey);
                        }
                    }
                }

                //Remove from All Students
                allStudentsList = allStudentsList.replace("," + studentSignature, ",");

                // Remove single key
                prefsEditor.remove(studentKey);

                // Both lists may have changed, so each is read back and reparsed; the current
                // class can be one of the classes edited above.
                prefsEditor.putString("allStudentsList", allStudentsList);
                prefsEditor.commit();
                allStudentsList = prefs.getString("allStudentsList", " , ");
                String[] loadData = allStudentsList.split(",");
                totalStudents = (loadData.length - 2) / 3;
                for (int j = 0; j < totalStudents; j++) {
                    allFirstNames[j] = loadData[(j * 3) + 1];
                    allLastNames[j] = loadData[(j * 3) + 2];
                    allIds[j] = loadData[(j * 3) + 3];
                }

                classStudentNames = prefs.getString("classStudentNames" + currentClass, " , ");
                String[] classLoadData = classStudentNames.split(",");
                classStudentCount = (classLoadData.length - 2) / 3;
                for (int j = 0; j < classStudentCount; j++) {
                    classFirstNames[j] = classLoadData[(j * 3) + 1];
                    classLastNames[j] = classLoadData[(j * 3) + 2];
                    classIds[j] = classLoadData[(j * 3) + 3];
                }

                // Sorting before the refresh keeps allKeys and row texts in the new order; the
                // counts can only shrink here, so no new views are needed.
                refreshAllStudentsList();
                refreshStudentLists(searchInput.getText().toString());
            }
        });

        final TextView cancelButton = sheetView.findViewById(R.id.ghost_button);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setBackgroundResource(selectableBackground.resourceId);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setTextColor(ContextCompat.getColor(this, R.color.darkish_accent));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
            }
        });

        sheetDialog.show();

        // Same 500 dp cap as the export sheet.
        if (widthDp > 500) {
            int newWidth = (int) (500 * density);
            sheetDialog.getWindow().setLayout(newWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Swaps class entry i with i + 1 in the arrays and saves the whole list in the new order. The
     * popup only offers this when i + 1 exists. The count does not change, so existing rows are
     * reused and only their texts move.
     */
    public void moveStudentDown(int i){
        String firstName = classFirstNames[i];
        String lastName = classLastNames[i];
        String id = classIds[i];

        classFirstNames[i] = classFirstNames[i+1];
        classLastNames[i] = classLastNames[i+1];
        classIds[i] = classIds[i+1];

        classFirstNames[i+1] = firstName;
        classLastNames[i+1] = lastName;
        classIds[i+1] = id;

        // Rebuilt from the arrays in the padded layout, e.g. " ,Bo,Ray,7,Ann,Lee,42, ".
        String newClassList = " ,";
        for (int j = 0; j<classStudentCount; j++){
            newClassList += classFirstNames[j] + ",";
            newClassList += classLastNames[j] + ",";
            newClassList += classIds[j] + ",";
        }
        newClassList += " ";

        prefsEditor.putString("classStudentNames"+ currentClass, newClassList);
        prefsEditor.commit();

        // Reloaded so the in-memory string matches what was saved, since later appends and
        // duplicate checks read it.
        classStudentNames = prefs.getString("classStudentNames" + currentClass, " , ");
        refreshStudentLists(searchInput.getText().toString());
    }

    /**
     * Mirror of moveStudentDown using the entry above; offered only when i > 0.
     */
    public void moveStudentUp(int i){
        String firstName = classFirstNames[i];
        String lastName = classLastNames[i];
        String id = classIds[i];

        classFirstNames[i] = classFirstNames[i-1];
        classLastNames[i] = classLastNames[i-1];
        classIds[i] = classIds[i-1];

        classFirstNames[i-1] = firstName;
        classLastNames[i-1] = lastName;
        classIds[i-1] = id;

        String newClassList = " ,";
        for (int j = 0; j<classStudentCount; j++){
            newClassList += classFirstNames[j] + ",";
            newClassList += classLastNames[j] + ",";
            newClassList += classIds[j] + ",";
        }
        newClassList += " ";

        prefsEditor.putString("classStudentNames"+ currentClass, newClassList);
        prefsEditor.commit();

        classStudentNames = prefs.getString("classStudentNames" + currentClass, " , ");

        refreshStudentLists(searchInput.getText().toString());
    }

    /**
     * Drops class entry i and deletes that student's per-rubric data for this class only; the
     * master list and the student record are kept.
     */
    public void removeStudentFromClass(int i) {
        //First generate list of student who should remain
        String newClassList = " ,";
        // The key is taken before the arrays are reparsed, which moves the next student into index
        // i.
        String studentKey = classFirstNames[i] + classLastNames[i] + classIds[i];

        // Copies every other entry in order, so the list closes up.
        for (int j = 0; j<classStudentCount; j++){
            if (j!=i){
                newClassList += classFirstNames[j] + ",";
                newClassList += classLastNames[j] + ",";
                newClassList += classIds[j] + ",";
            }
        }
        newClassList += " ";

        prefsEditor.putString("classStudentNames"+ currentClass, newClassList);

        //Then delete all of their score data
        int numberOfRubrics = prefs.getString("rubricNames"+ currentClass, " ,Rubric 1, ").split(",").length-2;
        // With no saved rubric names the default " ,Rubric 1, " gives one rubric, index 0.
        for (int k = 0; k < numberOfRubrics; k++){
            int rubricKey = (currentClass*100)+k;
            prefsEditor.remove("score"+rubricKey+studentKey);
            prefsEditor.remove("scoreValues"+rubricKey+studentKey);
            prefsEditor.remove("comments"+rubricKey+studentKey);
            prefsEditor.remove("generalComments"+rubricKey+studentKey);
        }
        prefsEditor.commit();

        classStudentNames = prefs.getString("classStudentNames" + currentClass, " , ");
        String[] loadData = classStudentNames.split(",");
        classStudentCount = (loadData.length-2)/3;
        for (int j = 0; j<classStudentCount; j++){
                classFirstNames[j] = loadData[(j*3)+1];
                classLastNames[j] = loadData[(j*3)+2];
                classIds[j] = loadData[(j*3)+3];
        }

        // rebuildRows creates nothing when the count shrinks; the refresh shows only the first
        // classStudentCount rows and leaves the spare view detached.
        rebuildRows();
        refreshStudentLists(searchInput.getText().toString());
    }

    /**
     * Asks before removing; the negative button only closes the dialog.
     */
    public void confirmRemoveFromClass(final int i) {
        AlertDialog.Builder confirmRemoveDialog = new AlertDialog.Builder(ManageStudents.this);
        confirmRemoveDialog.setTitle(getString(R.string.remove) + " " + classFirstNames[i] + " " + classLastNames[i]).setMessage(getString(R.string.are_you_sure))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeStudentFromClass(i);
                    }
                })
                .setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        confirmRemoveDialog.create().show();
    }

    /**
     * Required by PermissionCallbacks and left empty; any follow-up after a grant rests on the
     * annotated chooseAccount.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List perms) {
    }

    /**
     * Removes from the master list, and deletes the record of, every student found in none of the
     * twenty class lists, using the same comma-anchored signature test as removeStudentFromAll.
     * The arrays are read in the loop but not changed, so indices stay stable; they are reparsed
     * from the saved list only after the loop.
     */
    public void removeUnassignedStudents() {
        //Collapse the allStudentsList to remove any students who aren't in a class
        for (int i = 0; i < totalStudents; i++) {
            //Check to see if they are in another class
            String studentSignature = allFirstNames[i] + "," + allLastNames[i] + "," + allIds[i] + ",";
            boolean isNowhere = true;

            for (int j = 0; j < MAX_CLASSES; j++) {
                String classKey = "classStudentNames" + j;
                String otherClassStudents = prefs.getString(classKey, " , ");
                if (otherClassStudents.contains("," + studentSignature)) {
                    isNowhere = false;
                }
            }

            // Each replace edits allStudentsList only, so later iterations still see the original
            // array entries.
            if (isNowhere == true) {
                //Student is nowhere in the class files.. so it is safe to remove them
                allStudentsList = allStudentsList.replace("," + studentSignature, ",");

                // Remove single key
                prefsEditor.remove(allFirstNames[i] + allLastNames[i] + allIds[i]);
            }
        }

        // One commit for the list and all removed records.
        prefsEditor.putString("allStudentsList", allStudentsList);
        prefsEditor.commit();
        allStudentsList = prefs.getString("allStudentsList", " , ");
        String[] loadData = allStudentsList.split(",");
        totalStudents = (loadData.length - 2) / 3;
        for (int j = 0; j < totalStudents; j++) {
            allFirstNames[j] = loadData[(j * 3) + 1];
            allLastNames[j] = loadData[(j * 3) + 2];
            allIds[j] = loadData[(j * 3) + 3];
        }

        refreshAllStudentsList();
        refreshStudentLists(searchInput.getText().toString());

        showInfoDialog(getString(R.string.information), getString(R.string.unlisted_students_removed));
    }

    /**
     * Confirmation sheet for removeUnassignedStudents, capped in width like the other sheets.
     */
    public void showRemoveUnassignedSheet() {
        View sheetView = this.getLayoutInflater().inflate(R.layout.custom_otherapps_sheet, null);

        LinearLayout sheetLayout = sheetView.findViewById(R.id.otherAppsSheetLayout);
        sheetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundAlternate));

        final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(sheetView);
        sheetDialog.setCanceledOnTouchOutside(true);
        sheetDialog.setCancelable(true);

        TextView titleLabel = sheetView.findViewById(R.id.sheet_title_label);
        titleLabel.setText(getString(R.string.confirm_class_remove_top));
        titleLabel.setTextColor(Color.rgb(130, 130, 130));


        TextView informationLabel = sheetView.findViewById(R.id.sheet_info_label);
        informationLabel.setVisibility(View.VISIBLE);
        informationLabel.setText(getString(R.string.confirm_class_remove_description));
        informationLabel.setTextColor(Color.rgb(130, 130, 130));

        LinearLayout buttonContainer = sheetView.findViewById(R.id.buttonContainer);
        buttonContainer.setVisibility(View.VISIBLE);

        final TextView removeButton = sheetView.findViewById(R.id.button_one);
        removeButton.setTextColor(ContextCompat.getColor(this, R.color.darkish_accent));
        removeButton.setText(getString(R.string.confirm_class_remove_button));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeUnassignedStudents();
                sheetDialog.dismiss();
            }
        });

        final TextView cancelButton = sheetView.findViewById(R.id.ghost_button);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
            }
        });

        sheetDialog.show();

        if (widthDp > 500) {
            int newWidth = (int) (500 * density);
            sheetDialog.getWindow().setLayout(newWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * On confirm, deletes every score, score-value and comment key of each class student for each
     * of the class's rubrics, then removes the class list key, so the class ends up empty. The
     * master list and rubric definitions stay. The dialog cannot be cancelled by back or an
     * outside tap; only its buttons close it.
     */
    public void confirmClearClass() {
        AlertDialog.Builder confirmClearDialogBuilder = new AlertDialog.Builder(ManageStudents.this);
        confirmClearDialogBuilder.setCancelable(false);
        confirmClearDialogBuilder.setTitle(getString(R.string.clear_class) + " " + classNames[currentClass].replace("*!", ",")).setMessage(getString(R.string.confirm_clear_class));
        confirmClearDialogBuilder.setPositiveButton(getString(R.string.clear_scores), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String rubricNames;
                String[] loadData;
                int numberOfRubrics;

                // Without saved rubric names the default gives one rubric, so keys for index 0 are
                // still cleared.
                rubricNames = prefs.getString("rubricNames" + currentClass, " ,Rubric 1, ");
                loadData = rubricNames.split(",");
                numberOfRubrics = (loadData.length - 2);

                for (int i = 0; i < numberOfRubrics; i++) {
                    int rubricKey = (currentClass * 100) + i;

                    for (int j = 0; j < classStudentCount; j++) {
                        String studentKey = classFirstNames[j] + classLastNames[j] + classIds[j];

                        if (prefs.contains("score" + rubricKey + studentKey)) {
                            prefsEditor.remove("score" + rubricKey + studentKey);
                        }

                        if (prefs.contains("scoreValues" + rubricKey + studentKey)) {
                            prefsEditor.remove("scoreValues" + rubricKey + studentKey);
                        }

                        if (prefs.contains("comments" + rubricKey + studentKey)) {
                            prefsEditor.remove("comments" + rubricKey + studentKey);
                        }

                        if (prefs.contains("generalComments" + rubricKey + studentKey)) {
                            prefsEditor.remove("generalComments" + rubricKey + studentKey);
                        }
                    }
                }

                //Clear entire students in class prefs file
                prefsEditor.remove("classStudentNames" + currentClass);
                // With the key removed, the read-back default " , " parses to zero students.
                prefsEditor.commit();
                classStudentNames = prefs.getString("classStudentNames" + currentClass, " , ");
                String[] classLoadData = classStudentNames.split(",");
                classStudentCount = (classLoadData.length - 2) / 3;
                for (int j = 0; j < classStudentCount; j++) {
                    classFirstNames[j] = classLoadData[(j * 3) + 1];
                    classLastNames[j] = classLoadData[(j * 3) + 2];
                    classIds[j] = classLoadData[(j * 3) + 3];
                }

                rebuildRows();
                refreshStudentLists(searchInput.getText().toString());
            }
        });

        confirmClearDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        confirmClearDialogBuilder.create().show();

    }

    /**
     * Like clearing, but also deletes each rubric's settings keys and the class's rubric name
     * list. The class title and course link in classNames and classClassroomIds are left as they
     * are, and the master list is untouched.
     */
    public void confirmDeleteClass() {
        AlertDialog.Builder confirmDeleteDialogBuilder = new AlertDialog.Builder(ManageStudents.this);
        confirmDeleteDialogBuilder.setCancelable(false);
        confirmDeleteDialogBuilder.setTitle(getString(R.string.delete) + " " + classNames[currentClass].replace("*!", ",")).setMessage(getString(R.string.confirm_delete_class));
        confirmDeleteDialogBuilder.setPositiveButton(getString(R.string.delete_class), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String rubricNames;
                String[] loadData;
                int numberOfRubrics;

                rubricNames = prefs.getString("rubricNames" + currentClass, " ,Rubric 1, ");
                loadData = rubricNames.split(",");
                numberOfRubrics = (loadData.length - 2);

                // Settings keys use the same class * 100 + rubric number as score keys, e.g.
                // "columnPoints" + 203 for class 2 rubric 3.
                for (int i = 0; i < numberOfRubrics; i++) {
                    int rubricKey = (currentClass * 100) + i;

                    if (prefs.contains("includeComments" + rubricKey)) {
                        prefsEditor.remove("includeComments" + rubricKey);
                    }

                    if (prefs.contains("reverseOrder" + rubricKey)) {
                        prefsEditor.remove("reverseOrder" + rubricKey);
                    }

                    if (prefs.contains("customRowWeighting" + rubricKey)) {
                        prefsEditor.remove("customRowWeighting" + rubricKey);
                    }

                    if (prefs.contains("percentPoints" + rubricKey)) {
                        prefsEditor.remove("percentPoints" + rubricKey);
                    }

                    if (prefs.contains("columnHeaders" + rubricKey)) {
                        prefsEditor.remove("columnHeaders" + rubricKey);
                    }

                    if (prefs.contains("columnPoints" + rubricKey)) {
                        prefsEditor.remove("columnPoints" + rubricKey);
                    }

                    if (prefs.contains("rowHeaders" + rubricKey)) {
                        prefsEditor.remove("rowHeaders" + rubricKey);
                    }

                    if (prefs.contains("customWeightingValues" + rubricKey)) {
                        prefsEditor.remove("customWeightingValues" + rubricKey);
                    }

                    if (prefs.contains("cellDescriptions" + rubricKey)) {
                        prefsEditor.remove("cellDescriptions" + rubricKey);
                    }

                    if (prefs.contains("quickComments" + rubricKey)) {
                        prefsEditor.remove("quickComments" + rubricKey);
                    }

                    // Student keys come from the class arrays, which still hold this class's
                    // roster here; they are reparsed only after the commit.
                    for (int j = 0; j < classStudentCount; j++) {
                        String studentKey = classFirstNames[j] + classLastNames[j] + classIds[j];

                        if (prefs.contains("score" + rubricKey + studentKey)) {
                            prefsEditor.remove("score" + rubricKey + studentKey);
                        }
                        if (prefs.contains("scoreValues" + rubricKey + studentKey)) {
                            prefsEditor.remove("scoreValues" + rubricKey + studentKey);
                        }
                        if (prefs.contains("comments" + rubricKey + studentKey)) {
                            prefsEditor.remove("comments" + rubricKey + studentKey);
                        }
                        if (prefs.contains("generalComments" + rubricKey + studentKey)) {
                            prefsEditor.remove("generalComments" + rubricKey + studentKey);
                        }
                    }
                }

                //Clear rubric names in prefs file
                prefsEditor.remove("rubricNames" + currentClass);
                //Clear entire students in class prefs file
                prefsEditor.remove("classStudentNames" + currentClass);
                // The rubric list and roster keys go in the same commit as all per-rubric keys.
                prefsEditor.commit();
                classStudentNames = prefs.getString("classStudentNames" + currentClass, " , ");
                String[] classLoadData = classStudentNames.split(",");
                classStudentCount = (classLoadData.length - 2) / 3;
                for (int j = 0; j < classStudentCount; j++) {
                    classFirstNames[j] = classLoadData[(j * 3) + 1];
                    classLastNames[j] = classLoadData[(j * 3) + 2];
                    classIds[j] = classLoadData[(j * 3) + 3];
                }

                rebuildRows();
                refreshStudentLists(searchInput.getText().toString());

            }
        });

        confirmDeleteDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        confirmDeleteDialogBuilder.create().show();

    }

    /**
     * Orders the three master arrays by last name, ties by first name, with the default locale's
     * Collator. It runs two bubble sorts, first by first name and then by last name. Swaps happen
     * only on a strict greater-than, so equal last names keep their first-name order: "Lee, Bo",
     * "Ray, Ann", "Lee, Ann" ends as "Lee, Ann", "Lee, Bo", "Ray, Ann". allKeys and row views are
     * left for refreshStudentLists to bring in line.
     */
    public void refreshAllStudentsList(){
        Collator collator = Collator.getInstance();
        boolean allNotSorted;

        //Order all students by first name
        do {
            // Repeats full passes until one pass makes no swap.
            allNotSorted = false;

            // For an empty or one-student list the bound is -1 or 0, so the body never runs and
            // the sort ends after one pass.
            for (int j = 0; j < totalStudents - 1; j++) {
                if (collator.compare(allFirstNames[j], allFirstNames[j + 1]) > 0) {
                    String tempFirstName = allFirstNames[j + 1];
                    allFirstNames[j + 1] = allFirstNames[j];
                    allFirstNames[j] = tempFirstName;

                    String tempLastName = allLastNames[j + 1];
                    allLastNames[j + 1] = allLastNames[j];
                    allLastNames[j] = tempLastName;

                    String tempId = allIds[j + 1];
                    allIds[j + 1] = allIds[j];
                    allIds[j] = tempId;

                    allNotSorted = true;
                }

            }

        } while (allNotSorted == true);

        //Order all students by last name
        do {
            // Second sort by last name runs over the first-name order built above, which it keeps
            // among equal last names.
            allNotSorted = false;

            for (int j = 0; j < totalStudents - 1; j++) {
                if (collator.compare(allLastNames[j], allLastNames[j + 1]) > 0) {
                    String tempFirstName = allFirstNames[j + 1];
                    allFirstNames[j + 1] = allFirstNames[j];
                    allFirstNames[j] = tempFirstName;

                    String tempLastName = allLastNames[j + 1];
                    allLastNames[j + 1] = allLastNames[j];
                    allLastNames[j] = tempLastName;

                    String tempId = allIds[j + 1];
                    allIds[j + 1] = allIds[j];
                    allIds[j] = tempId;

                    allNotSorted = true;
                }

            }
        } while (allNotSorted == true);
    }

    /**
     * Master column menu with one item, id 0, which opens the remove-unassigned confirmation.
     */
    public void masterListOptionsPopup(View view) {
        PopupMenu morePopupMenu = new PopupMenu(this, view);

        String[] itemList = {
                getString(R.string.remove_unassigned_students),
        };


        morePopupMenu.getMenu().add(0, 0, 0, itemList[0]);

        morePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == 0) {
                    showRemoveUnassignedSheet();
                }

                return true;
            }
        });

        morePopupMenu.show();
    }

    /**
     * Handles the account picker result. A chosen name is set on the credential, saved to "UserDB"
     * under "classRoomAccountName" for onStart to restore, and used to build classroomService
     * before CheckClassroomTask checks access. A cancelled picker or missing extras leave
     * everything unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCOUNT_PICKER) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    credential.setSelectedAccountName(accountName);
                    prefsEditor.putString("classRoomAccountName", accountName);
                    prefsEditor.commit();
                    classroomService = new com.google.api.services.classroom.Classroom.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(R.string.app_name)).build();
                    new CheckClassroomTask().execute("hi", null, null);
                }
            }
        }
    }

    /**
     * Saves the visible class count only when the seek bar moved, then finishes; the same save
     * runs for the toolbar home button and in onSaveInstanceState.
     */
    @Override
    public void onBackPressed() {
        if (visibleClassesChanged){
            visibleClassesChanged = false;
            prefsEditor.putInt("visibleClasses", visibleClasses);
            prefsEditor.commit();
        }

        this.finish();
    }

    /**
     * Builds the whole screen in code: a FrameLayout holds the content column and, above it, the
     * FAB overlay. Lists are not filled here; onStart loads them each time the screen becomes
     * visible, which also picks up changes made in the edit and import screens. The intent must
     * carry "deviceType" and "market" extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is this app's GlobalVar; its getEnabled and getInProgress results
        // decide the default class count and whether classes are locked.
        globals = (GlobalVar) getApplicationContext();
        // All lists, records and scores live in this private preferences file; the editor is kept
        // for every later write.
        prefs = this.getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        selectableBackground = new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        addLabelShowAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.labeltext_show);
        addLabelHideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.labeltext_hide);
        addButtonShowAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.recyclerblock_show);
        addButtonHideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.recyclerblock_hide);

        classroomShowAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shortrecyclerblock_show);
        classroomHideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shortrecyclerblock_hide);

        // Scopes are fixed at creation; an account is attached later in onStart or after the
        // picker.
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(CLASSROOM_SCOPES))
                .setBackOff(new ExponentialBackOff());

        Bundle extras = getIntent().getExtras();
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        // onStart later replaces this value with the one stored under "classNumber", the key
        // selectClassPopup writes.
        currentClass = prefs.getInt("classInt", 0);

        // The "phone" and "stablet" device types are held in portrait, following the sensor.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Layout units: e.g. a 720 px wide display at density 2 gives gap 10 px and widthDp 360.
        density = getResources().getDisplayMetrics().density;
        gap = (int) (5 * density);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        screenWidth = width;
        screenHeight = size.y;

        widthDp = (int) (width / density);

        if (widthDp < 450) {
            nameTextSize = 14;
        } else {
            nameTextSize = 16;
        }

        // Without either flag from globals the default is one class; a saved "visibleClasses"
        // value always takes precedence.
        int visibleClassesInt = (globals.getEnabled() || globals.getInProgress()) ? 10 : 1;

        visibleClasses = prefs.getInt("visibleClasses", visibleClassesInt);

        FrameLayout rootLayout = new FrameLayout(this);

        leftLayout = new LinearLayout(this);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        leftLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundAlternate_10));
        leftLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        leftLayout.setPadding(0, 0, 0, gap);
        leftLayout.setClipToPadding(false);

        LinearLayout contentViewLayout = new LinearLayout(this);
        contentViewLayout.setOrientation(LinearLayout.VERTICAL);
        contentViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentViewLayout.setPadding(gap, gap * 2, gap, gap);
        contentViewLayout.setClipToPadding(false);

        //### Customize Header ###//
        LinearLayout googleClassroomHeader = new LinearLayout(this);
        googleClassroomHeader.setOrientation(LinearLayout.VERTICAL);
        googleClassroomHeader.setPadding(0, 0, 0, gap * 3);
        googleClassroomHeader.setGravity(Gravity.CENTER);

        LinearLayout googleClassroomTextContainer = new LinearLayout(this);
        googleClassroomTextContainer.setGravity(Gravity.CENTER_VERTICAL);
        googleClassroomTextContainer.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams googleContainerParams = new LinearLayout.LayoutParams((int) (250 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
        googleClassroomTextContainer.setLayoutParams(googleContainerParams);
        // Opens the Classroom management screen when online with an account, the Classroom
        // settings screen when online without one, and a toast when offline.
        googleClassroomTextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    if (credential.getSelectedAccountName() != null) {
                        Intent googleClassroomScreen = new Intent(ManageStudents.this, ManageClassroom.class);
                        googleClassroomScreen.putExtra("scale", density);
                        googleClassroomScreen.putExtra("deviceType", deviceType);
                        googleClassroomScreen.putExtra("currentClass", currentClass);
                        startActivity(googleClassroomScreen);
                    } else {
                        Intent accountScreen = new Intent(ManageStudents.this, SettingsGoogleClassroom.class);
                        accountScreen.putExtra("scale", density);
                        accountScreen.putExtra("deviceType", deviceType);
                        startActivity(accountScreen);
                    }
                } else {
                    showToast("No network connection available.");
                }

            }
        });

        ImageView googleClassroomIconImage = new ImageView(this);
        googleClassroomIconImage.setPadding(gap, gap, gap, gap);
        googleClassroomIconImage.setImageDrawable(getDrawable(R.drawable.manage_users_handshake));

        TextView googleClassroomIntroLabel = new TextView(this);
        googleClassroomIntroLabel.setText(getString(R.string.manage_classroom_tips));
        googleClassroomIntroLabel.setPadding(gap, gap, gap, gap);
        googleClassroomIntroLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        googleClassroomIntroLabel.setTextColor(ContextCompat.getColor(this, R.color.darkish_accent));

        googleClassroomTextContainer.addView(googleClassroomIconImage);
        googleClassroomTextContainer.addView(googleClassroomIntroLabel);
        googleClassroomHeader.addView(googleClassroomTextContainer);

        classCountContainer = new LinearLayout(this);
        classCountContainer.setOrientation(LinearLayout.VERTICAL);
        classCountContainer.setPadding(gap, gap, gap, gap * 3);
        classCountContainer.setGravity(Gravity.CENTER);

        classCountLabel = new TextView(this);
        classCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        classCountLabel.setTextColor(Color.rgb(30, 30, 30));
        classCountLabel.setText(visibleClasses + " "+getString(R.string.classes));
        classCountLabel.setGravity(Gravity.CENTER);
        classCountLabel.setTextColor(ContextCompat.getColor(this, R.color.backgroundOpaque));

        LinearLayout seekBarContainer = new LinearLayout(this);
        seekBarContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBarContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        visibleClassSeekBar = new SeekBar(this);
        // Progress 0 to 19 maps to 1 to 20 visible classes, so the initial progress is
        // visibleClasses - 1.
        visibleClassSeekBar.setMax(19);
        visibleClassSeekBar.setLayoutParams(new LinearLayout.LayoutParams((int) (300 * density), ViewGroup.LayoutParams.MATCH_PARENT));
        visibleClassSeekBar.setProgress(visibleClasses - 1);
        visibleClassSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only memory changes while dragging; the value is saved on leaving through
                // visibleClassesChanged.
                visibleClasses = progress + 1;
                classCountLabel.setText(visibleClasses + " "+getString(R.string.classes));


                visibleClassesChanged = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        classCountContainer.addView(classCountLabel);
        seekBarContainer.addView(visibleClassSeekBar);
        classCountContainer.addView(seekBarContainer);

        int searchWidthPx;
        // The search box is two thirds of the screen below 600 dp, else 300 dp; the text field
        // inside is 90 dp narrower to leave room for the two icons.
        if (widthDp < 600) {
            searchWidthPx = width * 2 / 3;
        } else {
            searchWidthPx = (int) (300 * density);
        }

        //Search Field
        LinearLayout searchLinearLayout = new LinearLayout(this);
        searchLinearLayout.setPadding(gap * 2, 0, gap * 2, 0);
        searchLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        searchLinearLayout.setBackgroundResource(R.drawable.searchviewbackground);
        searchLinearLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.backgroundAlternate), PorterDuff.Mode.MULTIPLY);
        searchLinearLayout.setElevation(5);
        searchLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(searchWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView searchIcon = new ImageView(this);
        searchIcon.setPadding(gap, gap, gap * 2, gap);
        searchIcon.setImageDrawable(getDrawable(R.drawable.search_magnifying_glass));
        searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);

        ImageView clearIcon = new ImageView(this);
        clearIcon.setPadding(gap, gap, gap, gap);
        clearIcon.setImageDrawable(getDrawable(R.drawable.ic_clear_x));
        clearIcon.setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        searchInput = new EditText(this);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        searchInput.setBackgroundResource(android.R.color.transparent);
        searchInput.setHint(getString(R.string.search_hint));
        searchInput.setWidth(searchWidthPx - (gap * 18));
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit redraws both columns; the clear icon shows only while there is text
                // to clear.
                refreshStudentLists(searchInput.getText().toString().toLowerCase(Locale.getDefault()));

                if (s.length() > 0) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // method is left intentionally blank.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // method is left intentionally blank.
            }

        });

        searchLinearLayout.addView(searchIcon);
        searchLinearLayout.addView(searchInput);
        searchLinearLayout.addView(clearIcon);

        clearIcon.setVisibility(View.INVISIBLE);

        int classLayoutWidthPx;
        // Width shared by the column titles: half the screen minus 70 dp below 650 dp, else 270
        // dp.
        if (widthDp < 650) {
            classLayoutWidthPx = (width / 2) - (int) (70 * density);
        } else {
            classLayoutWidthPx = (int) (270 * density);
        }

        //### Customize Content View Below Bar ###//

        LinearLayout columnsContainer = new LinearLayout(this);

        columnsContainer.setOrientation(LinearLayout.HORIZONTAL);
        columnsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        columnsContainer.setPadding(0, gap * 2, 0, gap * 2);
        columnsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        columnsContainer.setBackgroundResource(R.drawable.searchviewbackground);
        columnsContainer.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.backgroundAlternate), PorterDuff.Mode.MULTIPLY);
        columnsContainer.setElevation(5);

        //All Students Column
        LinearLayout allLayout = new LinearLayout(this);
        LinearLayout.LayoutParams allLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        allLayout.setLayoutParams(allLayoutParams);
        allLayout.setPadding(gap * 2, 0, gap * 2, 0);

        LinearLayout allTopBar = new LinearLayout(this);
        allTopBar.setOrientation(LinearLayout.HORIZONTAL);
        allTopBar.setGravity(Gravity.CENTER_VERTICAL);

        TextView allTitleLabel = new TextView(this);
        allTitleLabel.setGravity(Gravity.CENTER);
        allTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        allTitleLabel.setText(getString(R.string.all_students));

        allTitleLabel.setSingleLine(true);
        if (widthDp < 650) {
            allTitleLabel.setWidth(classLayoutWidthPx + (4 * gap));
        } else {
            allTitleLabel.setWidth(classLayoutWidthPx);
        }
        allTitleLabel.setPadding(gap, gap, gap, 0);
        allTitleLabel.setTextColor(ContextCompat.getColor(this, R.color.backgroundOpaque));

        final ImageView allMoreIcon = new ImageView(this);

        allMoreIcon.setPadding(gap * 2, gap * 2, gap * 2, gap * 2);
        allMoreIcon.setClickable(true);
        allMoreIcon.setBackgroundResource(selectableBackground.resourceId);
        allMoreIcon.setImageDrawable(getDrawable(R.drawable.ic_more_vertical_three_dots));

        allMoreIcon.setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);
        allMoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                masterListOptionsPopup(allMoreIcon);
            }
        });

        allTopBar.addView(allTitleLabel);
        allTopBar.addView(allMoreIcon);

        //Create the total Students label
        allCountLabel = new TextView(this);
        allCountLabel.setGravity(Gravity.CENTER);
        allCountLabel.setPadding(gap, 0, gap, gap * 3);
        allCountLabel.setTextColor(ContextCompat.getColor(this, R.color.darkGrey));
        allCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        LinearLayout allTitleContainer = new LinearLayout(this);
        allTitleContainer.setOrientation(LinearLayout.VERTICAL);
        allTitleContainer.setBackgroundResource(R.drawable.rounded_corners_top);
        allTitleContainer.addView(allTopBar);
        allTitleContainer.addView(allCountLabel);

        allLayout.addView(allTitleContainer);

        ScrollView allScrollView = new ScrollView(this);
        // When the device reports this system feature, the vertical scroll bars of both columns
        // are turned off.
        boolean isChromeBook = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        if (isChromeBook){
            allScrollView.setVerticalScrollBarEnabled(false);
        }

        allStudentsContainer = new LinearLayout(this);
        allStudentsContainer.setOrientation(LinearLayout.VERTICAL);
        allStudentsContainer.setPadding(0, gap, 0, 0);

        allScrollView.addView(allStudentsContainer);

        allLayout.addView(allScrollView);

        //Class Students Column
        LinearLayout classLayout = new LinearLayout(this);
        LinearLayout.LayoutParams classLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        classLayout.setOrientation(LinearLayout.VERTICAL);
        classLayout.setLayoutParams(classLayoutParams);
        classLayout.setPadding(gap * 2, 0, gap * 2, 0);

        LinearLayout classTopBar = new LinearLayout(this);
        classTopBar.setOrientation(LinearLayout.HORIZONTAL);
        classTopBar.setGravity(Gravity.CENTER_VERTICAL);

        currentClassLabel = new TextView(this);
        currentClassLabel.setWidth(classLayoutWidthPx - (gap * 9));
        currentClassLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        currentClassLabel.setPadding(gap, gap, gap, 0);
        currentClassLabel.setTextColor(ContextCompat.getColor(this, R.color.darkish_accent));
        currentClassLabel.setClickable(true);
        currentClassLabel.setSingleLine(true);
        currentClassLabel.setBackgroundResource(selectableBackground.resourceId);
        currentClassLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without either flag from globals and without a saved "visibleClasses" key, the
                // class picker is replaced by the subscription prompt.
                if (!globals.getEnabled() && !globals.getInProgress() && !prefs.contains("visibleClasses")){
                    showSubscriptionPrompt(getString(R.string.information), getString(R.string.locked_classes));
                }
                else{
                    selectClassPopup(currentClassLabel);
                }
            }
        });

        // Fixes the title width so long class names stay on one line beside the menu icon.
        if (widthDp < 650) {
            currentClassLabel.setMinWidth((int) (width / 2 - (90 * density)));
            currentClassLabel.setMaxWidth((int) (width / 2 - (90 * density)));
        } else {
            currentClassLabel.setMinWidth((int) (230 * density));
            currentClassLabel.setMaxWidth((int) (230 * density));
        }

        classMoreIcon = new ImageView(this);
        classMoreIcon.setPadding(gap * 2, gap * 2, gap * 2, gap * 2);
        classMoreIcon.setClickable(true);
        classMoreIcon.setBackgroundResource(selectableBackground.resourceId);
        classMoreIcon.setImageDrawable(getDrawable(R.drawable.ic_more_vertical_three_dots));

        classMoreIcon.setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);
        classMoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                classMorePopup(classMoreIcon);
            }
        });

        classTopBar.addView(currentClassLabel);
        classTopBar.addView(classMoreIcon);

        //Create the class Students count label
        classStudentCountLabel = new TextView(this);
        classStudentCountLabel.setGravity(Gravity.CENTER);
        classStudentCountLabel.setPadding(gap, 0, gap, gap * 3);
        classStudentCountLabel.setTextColor(ContextCompat.getColor(this, R.color.darkGrey));
        classStudentCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        LinearLayout classTitleContainer = new LinearLayout(this);
        classTitleContainer.setOrientation(LinearLayout.VERTICAL);
        classTitleContainer.setBackgroundResource(R.drawable.rounded_corners_top);
        classTitleContainer.addView(classTopBar);
        classTitleContainer.addView(classStudentCountLabel);

        classLayout.addView(classTitleContainer);

        ScrollView classScrollView = new ScrollView(this);
        if (isChromeBook){
            classScrollView.setVerticalScrollBarEnabled(false);
        }
        
        classStudentContainer = new LinearLayout(this);
        classStudentContainer.setOrientation(LinearLayout.VERTICAL);

        classStudentContainer.setPadding(0, gap, 0, gap * 12);
        classStudentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        classScrollView.addView(classStudentContainer);

        classLayout.addView(classScrollView);

        LinearLayout divider = new LinearLayout(this);
        divider.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundAlternate_30));
        divider.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));

        //Add to Container
        columnsContainer.addView(allLayout);
        columnsContainer.addView(divider);
        columnsContainer.addView(classLayout);

        // Added to the master column by refreshStudentLists whenever no student matches the
        // search.
        allEmptyHint = new TextView(this);
        allEmptyHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        allEmptyHint.setText(getString(R.string.students_you_add_here_will_also_appear));
        allEmptyHint.setPadding(gap, gap, gap, gap);

        //Set up the tool bar
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundAlternate_10));

        // The toolbar supplies the home arrow handled in onOptionsItemSelected and hosts the help
        // menu.
        this.setSupportActionBar(toolbar);
        toolbar.setTitle("");
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setElevation(10);
        leftLayout.addView(toolbar);

        //Keep the toolbar below the top system inset
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(toolbar, (insetView, windowInsets) -> {
            // Uses the system bar top inset as the toolbar's top margin and consumes the insets,
            // so the toolbar sits below the status bar.
            androidx.core.graphics.Insets topInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) insetView.getLayoutParams();
            layoutParams.topMargin = topInsets.top;
            insetView.setLayoutParams(layoutParams);
            return WindowInsetsCompat.CONSUMED;
        });

        addStudentRow = new LinearLayout(this);
        addStudentRow.setOrientation(LinearLayout.HORIZONTAL);
        addStudentRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (widthDp > 720) {
            addStudentRow.setPadding(gap, gap, gap * 5, gap * 6);
        } else {
            addStudentRow.setPadding(gap, gap, gap * 3, gap * 3);
        }

        addStudentRow.setClipChildren(false);
        addStudentRow.setClipToPadding(false);
        addStudentRow.setClickable(false);

        addFab = new FloatingActionButton(this);
        Drawable addIcon = getDrawable(R.drawable.ic_add_sign);
        addIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
        addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.fabBackground)));

        addFab.setImageDrawable(addIcon);
        // The button and its label both route to onAddStudent, which opens the menu on the first
        // tap and adds on the second.
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageStudents.this.onAddStudent();

            }
        });

        addStudentLabel = new TextView(this);
        addStudentLabel.setText(getString(R.string.add_student_fab_label));
        addStudentLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        addStudentLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addStudentLabel.setTextColor(ContextCompat.getColor(this, R.color.backgroundOpaque));
        addStudentLabel.setPadding(gap, gap, gap, gap);
        addStudentLabel.setClickable(false);
        addStudentLabel.setElevation(3);
        addStudentLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageStudents.this.onAddStudent();
            }
        });

        TextView addSpacer = new TextView(this);
        addSpacer.setText("");
        addSpacer.setPadding(0, 0, gap * 5, 0);

        addStudentRow.addView(addStudentLabel);
        addStudentRow.addView(addSpacer);
        addStudentRow.addView(addFab);

        //Keep the add button above the bottom system inset
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(addStudentRow, (insetView, windowInsets) -> {
            // A bottom margin from the navigation bar inset keeps the button above the system
            // navigation.
            androidx.core.graphics.Insets navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) insetView.getLayoutParams();
            layoutParams.bottomMargin = navigationBarInsets.bottom;
            insetView.setLayoutParams(layoutParams);
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout addRowWrapper = new LinearLayout(ManageStudents.this);
        addRowWrapper.setOrientation(LinearLayout.HORIZONTAL);
        addRowWrapper.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        addRowWrapper.addView(addStudentRow);

        importRow = new LinearLayout(this);
        importRow.setOrientation(LinearLayout.HORIZONTAL);
        importRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        if (widthDp > 720) {
            importRow.setPadding(gap, gap, gap * 6, gap * 4);
        } else {
            importRow.setPadding(gap, 0, gap * 4, gap * 4);
        }

        importRow.setClipToPadding(false);
        importRow.setClipChildren(false);
        importRow.setClickable(false);
        // Closes the menu, then opens the CSV import screen for the current class. For one market
        // value, when the spreadsheet app package is missing, the install prompt is shown instead.
        importRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Close FAB Menu
                ManageStudents.this.closeFabMenu();

                String packageName = "com.zoho.sheet.android";

                PackageManager packageManager = getPackageManager();
                boolean installed;
                try {
                    packageManager.getApplicationInfo(packageName, 0);
                    installed = true;
                } catch (PackageManager.NameNotFoundException ex) {
                    installed = false;
                }

                if (market.equals("Amazon") && !installed) {
                    showZohoInstallPrompt();
                } else {
                    Intent importScreen = new Intent(ManageStudents.this, ImportCSVView.class);
                    importScreen.putExtra("scale", density);
                    importScreen.putExtra("deviceType", deviceType);
                    importScreen.putExtra("currentPeriod", currentClass);
                    importScreen.putExtra("market", market);
                    importScreen.putExtra("fromAnotherApp", false);
                    importScreen.putExtra("otherAppData", "");
                    startActivity(importScreen);
                }

            }
        });

        importButtonRow = new LinearLayout(this);
        importButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        importButtonRow.setGravity(Gravity.BOTTOM | Gravity.END);
        importButtonRow.addView(importRow);
        importFab = new FloatingActionButton(this);

        Drawable importIcon = getDrawable(R.drawable.ic_import_students);
        importIcon.setColorFilter(ContextCompat.getColor(this, R.color.backgroundOpaque), PorterDuff.Mode.MULTIPLY);
        importFab.setImageDrawable(importIcon);
        importFab.setSize(FloatingActionButton.SIZE_MINI);
        importFab.setClickable(false);

        importLabel = new TextView(this);
        importLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        importLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        // The import label wording depends on the market extra.
        if (market.equals("Google") || market.equals("SS")) {
            importLabel.setText(getString(R.string.import_from_google));
        } else {
            importLabel.setText(getString(R.string.import_zoho));
        }

        importLabel.setTextColor(ContextCompat.getColor(this, R.color.backgroundOpaque));
        importFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.background)));
        importLabel.setPadding(gap, gap, gap, gap);
        importLabel.setElevation(3);

        TextView importSpacer = new TextView(this);
        importSpacer.setText("");
        importSpacer.setPadding(0, 0, gap * 6, 0);

        importRow.addView(importLabel);
        importRow.addView(importSpacer);
        importRow.addView(importFab);

        classroomRow = new LinearLayout(this);
        classroomRow.setOrientation(LinearLayout.HORIZONTAL);
        classroomRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        if (widthDp > 720) {
            classroomRow.setPadding(gap, gap, gap * 6, gap * 4);
        } else {
            classroomRow.setPadding(gap, 0, gap * 4, gap * 4);
        }

        classroomRow.setClipToPadding(false);
        classroomRow.setClipChildren(false);
        classroomRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Close FAB Menu
                ManageStudents.this.closeFabMenu();
                // Offline shows an alert, and no account opens the settings screen. A class
                // without a course link loads the course list first. A linked class skips the
                // picker and reloads its course directly by putting the stored id in courseIds[0]
                // and pointing selectedCourseIndex at it.
                if(isNetworkAvailable()) {
                    if (credential.getSelectedAccountName() != null) {
                        if(classClassroomIds[currentClass].equals("")){
                            courseCount = 0;
                            new LoadCoursesTask().execute("hi",null, null);
                        }else{
                            //Class is already linked, so reload from its course
                            selectedCourseIndex = 0;
                            courseIds[0] = classClassroomIds[currentClass];
                            classStudentNames = classStudentNames.trim();
                            new LoadStudentsTask().execute("hi", null, null);
                        }
                    } else {
                        Intent accountScreen = new Intent(ManageStudents.this, SettingsGoogleClassroom.class);
                        accountScreen.putExtra("scale", density);
                        accountScreen.putExtra("deviceType", deviceType);
                        startActivity(accountScreen);
                    }
                }else{
                    showAlert(getString(R.string.information), "No network connection available.");
                }
            }
        });

        classroomButtonRow = new LinearLayout(this);
        classroomButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        classroomButtonRow.setGravity(Gravity.BOTTOM | Gravity.END);
        classroomButtonRow.addView(classroomRow);

        classroomFab = new FloatingActionButton(this);
        // Reuses the same import icon drawable object as the import button.
        classroomFab.setImageDrawable(importIcon);
        classroomFab.setSize(FloatingActionButton.SIZE_MINI);
        classroomFab.setClickable(false);
        classroomFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.background)));

        classroomLabel = new TextView(this);
        classroomLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        classroomLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        classroomLabel.setText("Google Classroom");
        classroomLabel.setMaxWidth(width * 2 / 3);
        classroomLabel.setTextColor(ContextCompat.getColor(this, R.color.backgroundOpaque));
        classroomLabel.setPadding(gap, gap, gap, gap);
        classroomLabel.setElevation(3);

        TextView classroomSpacer = new TextView(this);
        classroomSpacer.setText("");
        classroomSpacer.setPadding(0, 0, gap * 6, 0);

        classroomRow.addView(classroomLabel);
        classroomRow.addView(classroomSpacer);
        classroomRow.addView(classroomFab);

        //Create FAB Overlay
        fabOverlay = new LinearLayout(this);
        fabOverlay.setOrientation(LinearLayout.VERTICAL);
        fabOverlay.setGravity(Gravity.BOTTOM | Gravity.END);
        fabOverlay.setClipToPadding(false);
        fabOverlay.setClipChildren(false);
        // A tap on the dimmed overlay while the menu is open closes it.
        fabOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fabMenuOpen == true) {
                    fabMenuOpen = false;
                    ManageStudents.this.closeFabMenu();
                }
            }
        });
        fabOverlay.setClickable(false);

        //Classroom option only when Play Services are available
        if (checkPlayServices()) {
            // The Classroom row is added on top only when Play Services is available, matching the
            // checks in showFabMenu and hideFabMenu.
            fabOverlay.addView(classroomButtonRow);
        }

        fabOverlay.addView(importButtonRow);
        fabOverlay.addView(addRowWrapper);

        // The menu rows start hidden; only the add button shows until the menu is opened.
        importButtonRow.setVisibility(View.INVISIBLE);
        classroomButtonRow.setVisibility(View.INVISIBLE);
        addStudentLabel.setVisibility(View.INVISIBLE);

        // The Classroom header is likewise shown only with Play Services.
        if (checkPlayServices()) {
            contentViewLayout.addView(googleClassroomHeader);

        }

        contentViewLayout.addView(classCountContainer);
        contentViewLayout.addView(searchLinearLayout);

        TextView dividerLabel = new TextView(this);
        dividerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        dividerLabel.setText(" ");
        contentViewLayout.addView(dividerLabel);

        contentViewLayout.addView(columnsContainer);

        leftLayout.addView(contentViewLayout);

        rootLayout.addView(leftLayout);
        rootLayout.addView(fabOverlay);

        setContentView(rootLayout);

        // Keeps the keyboard closed when the screen opens, even though the search field can take
        // focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rubricstodo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home saves the class count if changed and finishes; help toggles the tips overlay. Both
        // then fall through to the superclass.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (visibleClassesChanged){
                    visibleClassesChanged = false;
                    prefsEditor.putInt("visibleClasses", visibleClasses);
                    prefsEditor.commit();
                }

                ManageStudents.this.finish();
                break;
            case R.id.help_menu_item:

                if (!tipsShowing) {
                    showTipsOverlay();
                } else {
                    tipsLayout.setVisibility(View.GONE);
                    tipsShowing = false;
                }

                break;
        } // switch

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tints the help icon to the foreground color each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.help_menu_item);
        item.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.backgroundOpaque), PorterDuff.Mode.MULTIPLY);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves a changed class count here as well, so the change is kept when the activity goes to
     * the background without a back press.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (visibleClassesChanged){
            visibleClassesChanged = false;
            prefsEditor.putInt("visibleClasses", visibleClasses);
            prefsEditor.commit();
        }

    }

    /**
     * Reloads everything from storage each time the screen becomes visible: class titles and
     * links, the account, the current class roster and the master list. Row views are created
     * fresh for every index and the created counters set to the counts; then the master arrays are
     * sorted and both columns drawn. The first visit also shows the tips overlay once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The class count bar is hidden under the same condition that locks the class picker.
        if (!globals.getEnabled() && !globals.getInProgress() && !prefs.contains("visibleClasses")){
            classCountContainer.setVisibility(View.GONE);
        }
        else{
            classCountContainer.setVisibility(View.VISIBLE);
        }

        // The class last chosen in selectClassPopup, slot 0 when none was chosen.
        currentClass = prefs.getInt("classNumber", 0);
        // Titles must be loaded before the label is set below.
        loadClassData();

        currentClassLabel.setText(classNames[currentClass].replace("*!", ","));

        // A saved account rebuilds classroomService on each start, so the Classroom tasks can run
        // without picking an account again.
        String accountName = prefs.getString("classRoomAccountName", null);

        if (accountName != null) {
            credential.setSelectedAccountName(accountName);
            classroomService = new com.google.api.services.classroom.Classroom.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(R.string.app_name)).build();

        }

        // First visit only: the flag is written false right after the overlay is shown.
        if (prefs.getBoolean("addStudentsToClassTips", true) == true) {
            showTipsOverlay();
            prefsEditor.putBoolean("addStudentsToClassTips", false);
            prefsEditor.commit();
        }

        // Parsing example: " ,Ann,Lee,42, " splits into 5 parts, (5 - 2) / 3 = 1 student.
        classStudentNames = prefs.getString("classStudentNames" + currentClass, " , ");
        String[] loadData = classStudentNames.split(",");
        classStudentCount = (loadData.length - 2) / 3;
        createdClassStudents = classStudentCount;

        int widthPx;
        if (widthDp < 650) {
            widthPx = (screenWidth / 2) - (int) (80 * density);
        } else {
            widthPx = (int) (240 * density);
        }

        int heightPx = (int) (50 * density);

        // Row i and array entry i are filled in the same pass; the names reach the rows later in
        // refreshStudentLists.
        for (int i = 0; i<classStudentCount; i++){
            classTextContainers[i] = new LinearLayout(this);
            classTextContainers[i].setOrientation(LinearLayout.VERTICAL);
            classTextContainers[i].setGravity(Gravity.CENTER_VERTICAL);
            classTextContainers[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, heightPx));

            classMenuIcons[i] = new ImageView(this);
            classMenuIcons[i].setImageResource(R.drawable.ic_more_vertical_three_dots);
            classMenuIcons[i].setPadding(gap, gap, gap, gap);
            classMenuIcons[i].setBackgroundResource(selectableBackground.resourceId);
            classMenuIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);
            final int studentNumber = i;
            classMenuIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStudentMenu(classMenuIcons[studentNumber], studentNumber);
                }
            });

            classNameViews[i] = new TextView(this);
            classNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize);
            classNameViews[i].setWidth(widthPx);
            classNameViews[i].setPadding(gap*2, 0, gap, 0);
            classNameViews[i].setSingleLine(true);

            classIdViews[i] = new TextView(this);
            classIdViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize-4);
            classIdViews[i].setWidth(widthPx);
            classIdViews[i].setPadding(gap*4, 0, gap, gap);
            classIdViews[i].setSingleLine(true);

            classNameViews[i].setTextColor(ContextCompat.getColor(this, R.color.backgroundOpaque));
            classIdViews[i].setTextColor(ContextCompat.getColor(this, R.color.darkGrey));

            classTextContainers[i].addView(classNameViews[i]);
            classTextContainers[i].addView(classIdViews[i]);

            classRows[i] = new LinearLayout(this);
            classRows[i].setOrientation(LinearLayout.HORIZONTAL);
            classRows[i].setGravity(Gravity.CENTER_VERTICAL);
            classRows[i].setPadding(0,0,0,gap);
            classRows[i].addView(classTextContainers[i]);
            classRows[i].addView(classMenuIcons[i]);

            classFirstNames[i] = loadData[(i*3)+1];
            classLastNames[i] = loadData[(i*3)+2];
            classIds[i] = loadData[(i*3)+3];
        }

        // The master list is read the same way; a missing key gives " , " and 0 students.
        allStudentsList = prefs.getString("allStudentsList", " , ");
        String[] allLoadData = allStudentsList.split(",");
        totalStudents = (allLoadData.length - 2) / 3;
        createdAllStudents = totalStudents;

        int allWidthPx;
        if (widthDp < 650) {
            allWidthPx = (screenWidth / 2) - (int) (70 * density);
        } else {
            allWidthPx = (int) (230 * density);
        }

        // Builds each master row; the pencil icon runs removeStudentFromAll and the add icon adds
        // to the class, each with the row's index.
        for (int i = 0; i<totalStudents; i++){
            allFirstNames[i] = allLoadData[(i*3)+1];
            allLastNames[i] = allLoadData[(i*3)+2];
            allIds[i] = allLoadData[(i*3)+3];

            allTextContainers[i] = new LinearLayout(this);
            allTextContainers[i].setOrientation(LinearLayout.VERTICAL);
            allTextContainers[i].setGravity(Gravity.CENTER_VERTICAL);
            allTextContainers[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, heightPx));

            allNameViews[i] = new TextView(this);
            allNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize);
            allNameViews[i].setPadding(gap*2, 0, gap, 0);
            allNameViews[i].setWidth(allWidthPx);
            allNameViews[i].setSingleLine(true);

            allIdViews[i] = new TextView(this);
            allIdViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize-4);
            allIdViews[i].setPadding(gap*4, 0, gap, gap);
            allIdViews[i].setWidth(allWidthPx);
            allIdViews[i].setSingleLine(true);

            allTextContainers[i].addView(allNameViews[i]);
            allTextContainers[i].addView(allIdViews[i]);

            allRemoveIcons[i] = new ImageView(this);
            allRemoveIcons[i].setImageResource(R.drawable.ic_edit_pencil);
            allRemoveIcons[i].setBackgroundResource(selectableBackground.resourceId);
            allRemoveIcons[i].setPadding(gap, gap, gap, gap);
            allRemoveIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);
            final int studentNumber = i;
            allRemoveIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeStudentFromAll(studentNumber);
                }
            });

            allAddIcons[i] = new ImageView(this);
            allAddIcons[i].setPadding(gap, gap, gap, gap);
            allAddIcons[i].setImageResource(R.drawable.ic_person_add);
            allAddIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.darkish_accent), PorterDuff.Mode.MULTIPLY);
            allAddIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (classStudentCount < MAX_CLASS_STUDENTS) {
                        addStudentToClass(studentNumber);
                    } else {
                        showToast(getString(R.string.is_full) + " " + MAX_CLASS_STUDENTS);
                    }
                }
            });

            allRows[i] = new LinearLayout(this);
            allRows[i].setOrientation(LinearLayout.HORIZONTAL);
            allRows[i].setGravity(Gravity.CENTER_VERTICAL);
            allRows[i].setPadding(0,0,0,gap);

            allRows[i].addView(allRemoveIcons[i]);
            allRows[i].addView(allTextContainers[i]);

            allRows[i].addView(allAddIcons[i]);
        }

        // Sorting first makes allKeys and the row texts, set during the refresh, follow the sorted
        // order.
        refreshAllStudentsList();
        refreshStudentLists(searchInput.getText().toString());

    }

    /**
     * Lets the user switch to one of the first visibleClasses slots; each item id is the slot
     * number. Choosing one saves it under "classNumber", reloads that class's roster from storage
     * and redraws; rebuildRows adds views when the new class has more students than rows exist.
     */
    public void selectClassPopup(View view) {
        //Generate list of class names as items for popup dialog

        PopupMenu morePopupMenu = new PopupMenu(this, view);
        String[] popupMenuData = new String[visibleClasses];

        for (int i = 0; i < visibleClasses; i++) {
            popupMenuData[i] = classNames[i].replace("*!", ",");
        }

        //Create popup menu list
        for (int i = 0; i < popupMenuData.length; i++) {
            morePopupMenu.getMenu().add(0, i, 0, popupMenuData[i]);
        }

        //Set popup menu listener
        morePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //Set the current class
                currentClass = item.getItemId();
                // Saved at once so onStart restores this class the next time the screen becomes
                // visible.
                prefsEditor.putInt("classNumber", currentClass);
                prefsEditor.commit();

                //Update current class label
                currentClassLabel.setText(classNames[currentClass].replace("*!", ","));

                //Now load in the new class
                classStudentNames = prefs.getString("classStudentNames" + currentClass, " , ");
                // Same parse as onStart; entries beyond the new count keep old values but are
                // never shown.
                String[] loadData = classStudentNames.split(",");
                classStudentCount = (loadData.length - 2) / 3;

                for (int i = 0; i < classStudentCount; i++) {
                    classFirstNames[i] = loadData[(i * 3) + 1];
                    classLastNames[i] = loadData[(i * 3) + 2];
                    classIds[i] = loadData[(i * 3) + 3];
                }

                rebuildRows();
                refreshStudentLists(searchInput.getText().toString());

                return true;
            }
        });

        //Show the menu
        morePopupMenu.show();
    }

}
