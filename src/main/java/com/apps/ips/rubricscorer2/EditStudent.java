/*
 * Shows a form for creating or editing one student's first name, last name, id, email and two
 * guardian emails, stored as comma-separated strings in the "UserDB" shared preferences. onCreate
 * builds every view in code, fills the fields through loadStudent when it is given a record key,
 * and then restores any text saved before recreation. Saving goes through saveAndExit, which
 * chooses saveNewStudent, saveExistingStudent or saveStudentOnly; the rename path also moves the
 * class lists and the per-rubric keys to the new key. When a rename changes the file base name,
 * renameStudentFiles renames local photo and audio files and records the old and new names in
 * shared arrays. RenameDropboxTask and RenameDriveTask then read those arrays in the background to
 * rename the remote copies, using the clients that onStart set up.
 */
package com.apps.ips.rubricscorer2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class EditStudent extends AppCompatActivity {

    /**
     * The "UserDB" preferences opened in onCreate; every record, list and score key below is read
     * from here.
     */
    SharedPreferences prefs;
    /**
     * A single editor created in onCreate and shared by all save methods; their puts and removes
     * stay pending until one of their commit calls writes them together.
     */
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;
    /**
     * Number of class slots saveExistingStudent scans, so the keys classStudentNames0 through
     * classStudentNames19 are checked for the renamed student.
     */
    int maxClasses=20;

    /**
     * Preference key of the record being edited; it is empty for a new student, and onCreate uses
     * that to choose between the new-student title and loadStudent.
     */
    String loadKey;
    boolean isNewStudent;

    /**
     * Values as first loaded (all empty for a new student); updateChangedFlag compares the inputs
     * against them, and saveExistingStudent uses them to find the old list entries and old keys.
     */
    String origFirstName;
    String origLastName;
    String origId;
    String origStudentEmail;
    String origGuardian1Email;
    String origGuardian2Email;
    /**
     * Eighth field of the record; a non-empty value shows the inactive warning, and every save
     * writes it back unchanged because the form has no field for it.
     */
    String origStatus;

    /**
     * Holds the theme's borderless selectable background, resolved in onCreate and applied to both
     * contact buttons.
     */
    TypedValue borderlessBackground;
    LinearLayout rootLayout;
    LinearLayout contentLayout;

    /**
     * Comes from the launching intent; "phone" and "stablet" lock the screen to sensor portrait.
     */
    String deviceType;

    int screenWidth;
    int screenHeight;
    /**
     * Screen width in dp, derived from screenWidth and density; onCreate compares it with 600 to
     * pick the wide-screen padding.
     */
    int widthDp;
    float density;
    /**
     * Five dp in pixels, the base unit for all paddings; with density 2 it is 10 px.
     */
    int padding;

    /**
     * Index of the class that saveNewStudent appends a new student to, taken from the intent (0
     * when absent).
     */
    int classInt;

    TextInputEditText firstNameInput;
    TextInputEditText lastNameInput;
    TextInputEditText idInput;
    TextInputEditText emailInput;
    TextInputEditText guardian1EmailInput;
    TextInputEditText guardian2EmailInput;
    /**
     * Red banner, hidden until loadStudent finds a non-empty status.
     */
    TextView warningText;
    /**
     * Result of checkDuplicate, read by saveAndExit right after the call.
     */
    boolean duplicateExists;

    private static final String[] DRIVE_SCOPES = {DriveScopes.DRIVE};
    /**
     * Read in onStart; while it is null no Dropbox client exists and renameStudentFiles starts no
     * Dropbox task.
     */
    String dropboxToken = null;
    DbxClientV2 dropboxClient;
    GoogleAccountCredential driveCredential;
    Drive driveService;

    /**
     * Request codes that onActivityResult uses to tell the student pick from the two guardian
     * picks.
     */
    final int contactPickRequest = 10;
    final int  guardian1PickRequest = 11;
    final int guardian2PickRequest = 12;

    /**
     * Set by updateChangedFlag; true when the first name, last name or id differs from the loaded
     * one, which means the record key and list entries must move.
     */
    boolean changed = false;

    /**
     * Called from saveExistingStudent with the new key, before the editor is committed. It renames
     * only files, never preferences: local photos and audio whose names contain the old base name
     * get the new base name, and the pairs of names are kept in the shared arrays for the remote
     * rename tasks. The counts are reset to 0 on each call, so the tasks see only this rename.
     */
    public void renameStudentFiles(String newLoadKey) {

        // Base names are the record keys with \ / ? : " * > < | each turned into '-', so a first
        // name "Ann", last name "Lee" and id "7/2" give "AnnLee7-2".
        String oldFileBaseName = (origFirstName + origLastName + origId).replaceAll( "[\\\\/?:\"*><|]", "-");
        String newFileBaseName = newLoadKey.replaceAll( "[\\\\/?:\"*><|]", "-");

        // Keys that differ can still map to the same base name (ids "7/2" and "7:2" both give
        // "7-2"); then no file needs renaming and nothing is started.
        if (!newFileBaseName.equals(oldFileBaseName) ) {

            // Change photo names
            File photoDir = new File(getExternalFilesDir(null) + "/RubricPhotos");
            // listFiles returns null when the folder does not exist or cannot be read, and the
            // loop is then skipped with photoCount left at 0.
            File[] photoDirFiles = photoDir.listFiles();
            photoCount = 0;
            if (photoDirFiles != null) {
                for (File photoFile : photoDirFiles) {
                    // The match is a substring test anywhere in the file name, and String.replace
                    // swaps every occurrence of the old base name in it.
                    if (photoFile.getName().contains(oldFileBaseName)) {
                       // The old name is recorded before the local rename so the background tasks
                       // can still find the remote copy under that name.
                       photoNames[photoCount] = photoFile.getName();
                       renamedPhotoNames[photoCount] = photoFile.getName().replace(oldFileBaseName, newFileBaseName);
                       photoCount++;

                        File newPhotoFile = new File(getExternalFilesDir(null) + "/RubricPhotos/" + photoFile.getName().replace(oldFileBaseName, newFileBaseName));
                        if (photoFile.exists()) {
                           photoFile.renameTo(newPhotoFile);
                        }
                    }

                }
            }
            // Change audio names
            File audioDir = new File(getExternalFilesDir(null) + "/RubricAudio");
            File[] audioDirFiles = audioDir.listFiles();
            audioCount = 0;
            if (audioDirFiles != null) {
                for (File audioFile : audioDirFiles) {
                    if (audioFile.getName().contains(oldFileBaseName)) {
                        audioNames[audioCount] = audioFile.getName();
                        renamedAudioNames[audioCount] = audioFile.getName().replace(oldFileBaseName, newFileBaseName);
                        audioCount++;

                        File newAudioFile = new File(getExternalFilesDir(null) + "/RubricAudio/" + audioFile.getName().replace(oldFileBaseName, newFileBaseName));
                        if (audioFile.exists()) {
                            audioFile.renameTo(newAudioFile);
                        }
                    }

                }
            }

            // Dropbox renames run only when onStart found a token and at least one local photo or
            // audio file matched.
            if (dropboxToken != null ) {
                if (photoCount > 0 || audioCount > 0)  {
                    // Rename on Dropbox
                    RenameDropboxTask renameDropboxTask = new RenameDropboxTask();
                    // The "hi" argument reaches doInBackground, but renameDropboxFiles does not
                    // read it; the work comes from the shared name arrays.
                    renameDropboxTask.execute("hi", null, null);
                }
            }
            // The Drive account name is set on driveCredential in onStart; a Drive task starts
            // only when one is set and some local file matched.
            if (driveCredential.getSelectedAccountName() != null) {
                if (photoCount > 0 || audioCount > 0) {
                    // Rename on Drive
                    RenameDriveTask renameDriveTask = new RenameDriveTask();
                    renameDriveTask.execute("hi", null, null);
                }
            }
        }
    }

    /**
     * Resets changed and then sets it only when a key field differs, so email-only edits leave it
     * false and saveAndExit takes the saveStudentOnly path.
     */
    public void updateChangedFlag() {

        changed = false;

        // Inputs are cleaned the same way the save methods clean them (commas and line breaks
        // removed), so "Ann," compares equal to a stored "Ann" and counts as unchanged.
        String newFirst = firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String newLast = lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String newId = idInput.getText().toString().replace(",","").replace("\n","").replace("\r","");

        if (origFirstName.equals(newFirst) && origLastName.equals(newLast) && origId.equals(newId)) {
        } else {
            changed = true;
        }
    }

    /**
     * Sets duplicateExists when the cleaned first, last and id already form an entry in
     * allStudentsList. saveAndExit calls it only for new students or changed key fields, so an
     * unchanged student never finds its own entry.
     */
    public void checkDuplicate() {

        boolean noDupYet = true;

        // The default " , " when no list is stored already starts with a comma, so the search
        // pattern needs no special case for the first entry.
        String allStudentsString = prefs.getString("allStudentsList", " , ");

        String newFirst =firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String newLast = lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
        String newId = idInput.getText().toString().replace(",","").replace("\n","").replace("\r","");

        // This is a substring test against the comma-joined list. The leading comma starts the
        // first name and the trailing comma ends the id, so "Ann" does not match "JoAnn" and id
        // "7" does not match an entry whose id is "71".
        if (allStudentsString.contains("," + newFirst + "," + newLast + "," + newId + ",")) {
            noDupYet = false;
        }

        if (noDupYet) {
            duplicateExists = false;
        } else {
            duplicateExists = true;
        }
    }

    /**
     * Asks before leaving without saving; the dialog cannot be dismissed by tapping outside.
     * Cancel keeps the form open, and Exit hides the keyboard and finishes without writing
     * anything. The back key and the home item both come here.
     */
    public void confirmDiscard() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.save_changes_question))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // cancel
                    }
                })
                .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The keyboard is hidden through the focused view's window token; when
                        // nothing has focus there is nothing to hide.
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        finish();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Entry point of the save menu item. It needs at least one non-blank name after trimming, so
     * an id alone is refused, and "  " with "" counts as blank. A new student is saved only when
     * no duplicate exists. An existing student goes through the full rename when a key field
     * changed, and otherwise only the record is rewritten. Each successful path hides the keyboard
     * and finishes the activity.
     */
    public void saveAndExit() {

        // trim is used only for this emptiness test; the save methods store the untrimmed text,
        // minus commas and line breaks.
        String newFirst =firstNameInput.getText().toString().trim().replace("\n","").replace("\r","");
        String newLast = lastNameInput.getText().toString().trim().replace("\n","").replace("\r","");

        if (newFirst.equals("") && newLast.equals("")) {
            showAlert(getString(R.string.missing_item),getString(R.string.need_name));
        } else {
            if (isNewStudent) {
                checkDuplicate();
                if (!duplicateExists) {
                    saveNewStudent();
                    View view = this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    finish();
                } else {
                    showAlert(getString(R.string.missing_item), getString(R.string.duplicate_name));
                }
            } else {
                updateChangedFlag();
                if (changed) {
                    checkDuplicate();
                    if (!duplicateExists) {
                        saveExistingStudent();
                        View view = this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        finish();
                    } else {
                        showAlert(getString(R.string.missing_item), getString(R.string.duplicate_name));
                    }
                } else {
                    saveStudentOnly();
                    View view = this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    finish();
                }
            }
        }
    }

    /**
     * Parses the record stored under loadKey. A full record " ,Ann,Lee,7,a@x,g1@x,g2@x,S, " splits
     * into 9 pieces: a leading " ", the seven fields at indexes 1 to 7, and a trailing " ". The
     * blank ends keep split from dropping empty fields at either end, so empty values in between
     * keep their positions.
     */
    public void loadStudent() {

        // The default has 8 commas and splits into 9 pieces with every field empty.
        String studentString = prefs.getString(loadKey, " ,,,,,,,, ");
        String[] studentArray = studentString.split(",");
        origFirstName = studentArray[1];
        origLastName = studentArray[2];
        origId = studentArray[3];
        origStudentEmail = studentArray[4];
        // Each optional field needs one piece more than its index, so the trailing " " is never
        // read as a value; a shorter record " ,Ann,Lee,7,a@x, " has 6 pieces and leaves both
        // guardian emails and the status empty.
        if (studentArray.length > 6) {
            origGuardian1Email = studentArray[5];
        } else {
            origGuardian1Email = "";
        }
        if (studentArray.length > 7) {
            origGuardian2Email = studentArray[6];
        } else {
            origGuardian2Email = "";
        }
        if (studentArray.length > 8) {
            origStatus = studentArray[7];
        } else {
            origStatus = "";
        }

        firstNameInput.setText(origFirstName);
        lastNameInput.setText(origLastName);
        idInput.setText(origId);
        emailInput.setText(origStudentEmail);

        // Any non-empty status shows the inactive warning; this method never hides it.
        if (!origStatus.equals("")) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(getString(R.string.inactive_warning));
        }

        guardian1EmailInput.setText(origGuardian1Email);
        guardian2EmailInput.setText(origGuardian2Email);

    }

        /**
         * Runs when the first name, last name or id changed. It moves the student's entry in
         * allStudentsList and in every class list that holds it, moves the record to the new key,
         * and moves each per-rubric score, score-value, comment and general-comment key. It then
         * asks renameStudentFiles to rename media and commits everything at once.
         */
        public void saveExistingStudent() {

            String newFirst = firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newLast = lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newId = idInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newEmail = emailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newGuardian1Email = guardian1EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newGuardian2Email = guardian2EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");

            // Entries in the lists are first,last,id triples, each ending in a comma; the comma
            // added in front when matching pins the start of the triple.
            String newNamesString = newFirst + "," + newLast + "," + newId + ",";
            String origNamesString = origFirstName + "," + origLastName + "," + origId + ",";

            // Record keys join the three fields without separators, so "Ann"+"Lee"+"7" gives
            // "AnnLee7".
            String newLoadKey =   newFirst + newLast + newId;
            String origLoadKey = origFirstName + origLastName + origId;

            // allStudentsList holds comma-terminated first,last,id triples after a leading comma.
            // Replacing the old triple with the comma before it renames the student in place,
            // keeps the list order and leaves "JoAnn" alone when "Ann" is renamed.
            String allNamesListString = prefs.getString("allStudentsList", " , ");
            allNamesListString = allNamesListString.replace("," + origNamesString, "," + newNamesString);
            prefsEditor.putString("allStudentsList",allNamesListString);

            // For one key the Editor keeps the last call, so the old record is removed before the
            // new one is put: when the new key happens to equal the old one (e.g. "Ann"+"Lee" and
            // "An"+"nLee" both give "AnnLee"), the record written below survives.
            prefsEditor.remove(origLoadKey);
            // The record keeps the leading " ," and trailing ", " framing that loadStudent
            // expects, and carries the loaded status over unchanged.
            String studentString = " ," + newFirst + "," + newLast + "," + newId + "," + newEmail + "," + newGuardian1Email + "," + newGuardian2Email + "," + origStatus + ", ";
            prefsEditor.putString(newLoadKey, studentString);

            // Only classes whose list holds the old triple are rewritten; the others and their
            // rubric keys are left alone.
            for (int k = 0; k < maxClasses; k++) {
                String studentNames = prefs.getString("classStudentNames" + k, " , ");
                if (studentNames.contains("," + origNamesString)) {
                    studentNames = studentNames.replace("," + origNamesString, "," + newNamesString);
                    prefsEditor.putString("classStudentNames" + k, studentNames);
                    // Rubric names use the same blank-ended framing, so the default " ,Rubric 1, "
                    // splits into 3 pieces, and subtracting the two blank ends leaves 1 rubric.
                    String[] rubricNameArray = prefs.getString("rubricNames" + k, " ,Rubric 1, ").split(",");
                    int numberOfRubrics = rubricNameArray.length - 2;

                    for (int j = 0; j < numberOfRubrics; j++) {
                        // Per-rubric keys are a prefix, then k*100+j, then the record key; class
                        // 2, rubric 3 of "AnnLee7" gives "score203AnnLee7". The number stays
                        // unique per class and rubric while j is below 100.
                        String oldScoreString = prefs.getString("score" + (k * 100 + j) + origLoadKey, "");
                        // Only non-empty values are moved, so rubrics the student has no data for
                        // create no empty keys under the new name.
                        if (!oldScoreString.equals("")) {
                            prefsEditor.remove("score" + (k * 100 + j) + origLoadKey);
                            prefsEditor.putString("score" + (k * 100 + j) + newLoadKey, oldScoreString);
                        }
                        String oldScoreValuesString = prefs.getString("scoreValues" + (k * 100 + j) + origLoadKey, "");
                        if (!oldScoreValuesString.equals("")) {
                            prefsEditor.remove("scoreValues" + (k * 100 + j) + origLoadKey);
                            prefsEditor.putString("scoreValues" + (k * 100 + j) + newLoadKey, oldScoreValuesString);
                        }
                        String oldCommentString = prefs.getString("comments" + (k * 100 + j) + origLoadKey, "");
                        if (!oldCommentString.equals("")) {
                            prefsEditor.remove("comments" + (k * 100 + j) + origLoadKey);
                            prefsEditor.putString("comments" + (k * 100 + j) + newLoadKey, oldCommentString);
                        }
                        String oldGeneralCommentString = prefs.getString("generalComments" + (k * 100 + j) + origLoadKey, "");
                        if (!oldGeneralCommentString.equals("")) {
                            prefsEditor.remove("generalComments" + (k * 100 + j) + origLoadKey);
                            prefsEditor.putString("generalComments" + (k * 100 + j) + newLoadKey, oldGeneralCommentString);
                        }
                    }
                }
            }
            // This method is reached only for existing students, and media are renamed only when
            // the joined key changed.
            if (!isNewStudent) {
                if (!newLoadKey.equals(origLoadKey)) {
                    renameStudentFiles(newLoadKey);
                }
            }

            // commit writes the list, record and score changes together and synchronously, before
            // saveAndExit calls finish.
            prefsEditor.commit();

        }

        /**
         * Writes a new record and appends the student to allStudentsList and to the list of class
         * classInt. Duplicates must already have been ruled out by checkDuplicate.
         */
        public void saveNewStudent() {

            String savedNames = prefs.getString("allStudentsList", " , ");

            String newFirst = firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newLast = lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newId = idInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newEmail = emailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newGuardian1Email = guardian1EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newGuardian2Email = guardian2EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");

            // For a new student origStatus was set to "" in onCreate, so the stored status is
            // empty.
            String studentString = " ," + newFirst + "," + newLast + "," + newId + "," + newEmail + "," + newGuardian1Email + "," + newGuardian2Email + "," + origStatus + ", ";
            prefsEditor.putString(newFirst + newLast + newId, studentString);

            // Trimming drops the list's trailing blank, so the new triple follows the last comma
            // directly: " , " becomes " ,Ann,Lee,7, ", and adding Bo Ray 8 then gives "
            // ,Ann,Lee,7,Bo,Ray,8, ".
            savedNames = " " + savedNames.trim() + newFirst + "," + newLast + "," + newId + ", ";
            prefsEditor.putString("allStudentsList", savedNames);

            // The class list uses the same framing and the same trim-and-append step, with " , "
            // as the empty list.
            String savedClassNames = prefs.getString("classStudentNames" + classInt, " , ");
            savedClassNames = " " + savedClassNames.trim();
            savedClassNames = savedClassNames + newFirst + ",";
            savedClassNames = savedClassNames + newLast + ",";
            savedClassNames = savedClassNames + newId + ", ";
            prefsEditor.putString("classStudentNames" + classInt, savedClassNames);

            prefsEditor.commit();

        }

        /**
         * Used when the key fields are unchanged, so the key built from the cleaned inputs equals
         * the loaded key and only the record's emails are overwritten; the lists and score keys
         * stay as they are.
         */
        public void saveStudentOnly() {

            String newFirst = firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newLast = lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newId = idInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newEmail = emailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newGuardian1Email = guardian1EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");
            String newGuardian2Email = guardian2EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r","");

            String newLoadKey = newFirst + newLast + newId;

            String studentString = " ," + newFirst + "," + newLast + "," + newId + "," + newEmail + "," + newGuardian1Email + "," + newGuardian2Email + "," + origStatus + ", ";
            prefsEditor.putString(newLoadKey, studentString);

            prefsEditor.commit();

        }

    /**
     * Shows a titled message with one OK button; it can be dismissed by tapping outside, and
     * nothing happens on either close.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder   alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Item 0 starts an email-contact picker whose result goes to the primary guardian field, and
     * item 1 starts the same picker with guardian2PickRequest for the secondary field;
     * onActivityResult routes the two by request code.
     */
    public void guardianContactOptionsPopup (View contactGuardianButton) {

        PopupMenu popup = new PopupMenu(this, contactGuardianButton);

        popup.getMenu().add(0, 0,0,getString(R.string.import_guardian_contact));
        popup.getMenu().add(0, 1,0,getString(R.string.enter_email));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == 0) {  // Primary guardian
                    Intent guardian1PickIntent = new Intent(Intent.ACTION_PICK);
                    guardian1PickIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    startActivityForResult(guardian1PickIntent, guardian1PickRequest);
                }
                if (item.getItemId() == 1) { // Secondary guardian
                    Intent guardian2PickIntent = new Intent(Intent.ACTION_PICK);
                    guardian2PickIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    startActivityForResult(guardian2PickIntent, guardian2PickRequest);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * The lint suppression covers getColumnIndex, which can return -1 for a missing column. Each
     * branch acts only on RESULT_OK, so a cancelled pick leaves the fields as they were, and any
     * exception is printed before a field is set. The student branch splits the display name on
     * spaces: "Mary Ann de Vries" gives the first name "Mary" and the last name "AnndeVries",
     * because the remaining words are joined without spaces, and a one-word name fills only the
     * first name.
     */
    @SuppressLint("Range")
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == contactPickRequest) {
            if(resultCode == RESULT_OK) {
                try {
                    Log.e("TAPRO33","got contact data");

                    // The returned Uri points at the picked email row, and both queries below run
                    // against it: one for the name columns and one for the email column.
                    Uri returnUri = data.getData();

                    // get the contact
                    Cursor nameCursor = getContentResolver().query(returnUri, null, null,null, null);

                    String firstName = "";
                    String lastName = "";
                    String email = "";

                    String contactName ="";

                    // When the cursor has no row, the names stay empty and the fields are cleared
                    // by the setText calls below.
                    if (nameCursor.moveToFirst()) {
                        String contactId = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Contacts._ID));
                        contactName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        Log.e("TAPRO33","name: " +  contactName);
                        String[] names = contactName.split(" ");
                        if (names.length > 1) {
                            firstName = names[0];
                            lastName = names[1];
                            for (int i=2;i<names.length;i++) {
                                lastName = lastName + names[i];
                            }
                        } else {
                            firstName = contactName;
                            lastName = "";
                        }
                    }
                    nameCursor.close();
                    String[] projection = {ContactsContract.CommonDataKinds.Email.DATA};
                    // The email is read through its own projection, and a null cursor or one with
                    // no row leaves the email empty.
                    Cursor emailCursor = getContentResolver().query(returnUri, projection, null, null, null);
                    if (emailCursor != null && emailCursor.moveToFirst()) {
                        email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    if (emailCursor != null) {
                        emailCursor.close();
                    }

                    Log.e("TAPRO33", "name: " +  contactName);
                    Log.e("TAPRO33", "email: " + email);

                    firstNameInput.setText(firstName);
                    lastNameInput.setText(lastName);
                    emailInput.setText(email);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Guardian picks read only the email; the name fields are not touched.
        if (reqCode == guardian1PickRequest) {
            if(resultCode == RESULT_OK) {
                try {
                    Uri returnUri = data.getData();

                    String email = "";

                    String[] projection = {ContactsContract.CommonDataKinds.Email.DATA};
                    Cursor emailCursor = getContentResolver().query(returnUri, projection, null, null, null);
                    if (emailCursor != null && emailCursor.moveToFirst()) {
                        email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    if (emailCursor != null) {
                        emailCursor.close();
                    }
                    guardian1EmailInput.setText(email);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (reqCode == guardian2PickRequest) {
            if(resultCode == RESULT_OK) {
                try {
                    Uri returnUri = data.getData();
                    String email = "";

                    String[] projection = {ContactsContract.CommonDataKinds.Email.DATA};
                    Cursor emailCursor = getContentResolver().query(returnUri, projection, null, null, null);
                    if (emailCursor != null && emailCursor.moveToFirst()) {
                        email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    if (emailCursor != null) {
                        emailCursor.close();
                    }
                    guardian2EmailInput.setText(email);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Back never leaves directly; it always goes through the discard dialog.
     */
    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    /**
     * Builds the form in code. The order matters: prefs and the intent extras are read first; the
     * views must exist before loadStudent fills them; saved state is applied after loadStudent so
     * text typed before a recreation wins over the stored record.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        borderlessBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, borderlessBackground, true);

        Bundle loadData =  getIntent().getExtras();
        // The launching intent must carry extras; newStudent defaults to false and classInt to 0.
        isNewStudent = loadData.getBoolean("newStudent",false);
        classInt = loadData.getInt("classInt",0);

        deviceType = loadData.getString("deviceType");

        // deviceType is compared by calling equals on it, so the intent must supply it.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Set up drive account access

        driveCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(DRIVE_SCOPES))
                .setBackOff(new ExponentialBackOff());

        // A new student starts with every original value empty, so its empty loadKey selects the
        // new-student title below and its origStatus saves as empty.
        if (isNewStudent) {
            loadKey = "";
            origFirstName = "";
            origLastName = "";
            origId = "";
            origStudentEmail = "";
            origGuardian1Email = "";
            origGuardian2Email = "";
            origStatus = "";
        } else {
            loadKey = loadData.getString("loadNameString");
            // Existing students open with the keyboard hidden; new students get it shown at the
            // end of onCreate.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        density = getResources().getDisplayMetrics().density;
        padding = (int) (5*density);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(toolbar);

        toolbar.setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setElevation(10);

        getSupportActionBar().setTitle(getString(R.string.student_data));

        // Pushes the toolbar down by the system bar's top inset and consumes the insets so no
        // other view applies them again.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {

            Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mlp.topMargin = systemBarInsets.top;
            view.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        screenWidth = displaySize.x;
        screenHeight = displaySize.y;
        widthDp = (int)(screenWidth/density);

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        rootLayout.addView(toolbar);

        ScrollView mainScroll = new ScrollView(this);
        mainScroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainScroll.setFillViewport(true);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(padding*2,padding*2,padding*2,padding*2);
        contentLayout.setFocusableInTouchMode(true);

        // On screens wider than 600 dp the form is held to 400 dp in the middle: a 1600 px screen
        // at density 2 is 800 dp wide, so 1600 - 800 = 800 px of border is split into 400 px per
        // side.
        if (widthDp > 600) {
            int sideBorderWidth = (int)(screenWidth - (400 * density));
            contentLayout.setPadding(sideBorderWidth / 2,padding,sideBorderWidth / 2,padding);
        }

        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.setPadding(padding,padding,padding,padding);

        TextView nameLabel =  new TextView(this);
        nameLabel.setText(getString(R.string.name));
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        nameLabel.setPadding(0,0,padding*4,0);
        nameLabel.setTextColor(ContextCompat.getColor(this, R.color.black));

        ImageView namesContactButton = new ImageView(this);
        namesContactButton.setImageResource(R.drawable.ic_contacts);
        namesContactButton.setBackgroundResource(borderlessBackground.resourceId);
        namesContactButton.setColorFilter(ContextCompat.getColor(this, R.color.black2 ), android.graphics.PorterDuff.Mode.MULTIPLY);
        namesContactButton.setPadding(padding,padding,padding,padding);

        namesContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                studentContactOptionsPopup(namesContactButton);
            }
        });

        nameRow.addView(nameLabel);
        nameRow.addView(namesContactButton);

        LinearLayout firstNameLayout = new LinearLayout(this);
        firstNameLayout.setOrientation(LinearLayout.VERTICAL);
        firstNameLayout.setPadding(padding,padding,padding,0);
        firstNameLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextInputLayout firstNameTextField = new TextInputLayout(this);
        firstNameTextField.setHint(getString(R.string.first_name));
        firstNameTextField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        firstNameInput = new TextInputEditText(this);
        firstNameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        firstNameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        firstNameTextField.addView(firstNameInput);
        firstNameLayout.addView(firstNameTextField);

        LinearLayout lastNameLayout = new LinearLayout(this);
        lastNameLayout.setOrientation(LinearLayout.VERTICAL);
        lastNameLayout.setPadding(padding,padding,padding,0);
        lastNameLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextInputLayout lastNameTextField = new TextInputLayout(this);
        lastNameTextField.setHint(getString(R.string.last_name));
        lastNameTextField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        lastNameInput = new TextInputEditText(this);
        lastNameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        lastNameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        lastNameTextField.addView(lastNameInput);
        lastNameLayout.addView(lastNameTextField);

        LinearLayout idLayout = new LinearLayout(this);
        idLayout.setOrientation(LinearLayout.VERTICAL);
        idLayout.setPadding(padding,padding,padding,0);
        idLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextInputLayout idTextField = new TextInputLayout(this);
        idTextField.setHint(getString(R.string.student_id_number));
        idTextField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        idInput = new TextInputEditText(this);
        idInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        // The id field uses the same text input type as the names, so ids may hold letters as well
        // as digits.
        idInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        idTextField.addView(idInput);
        idLayout.addView(idTextField);

        LinearLayout studentEmailLayout = new LinearLayout(this);
        studentEmailLayout.setOrientation(LinearLayout.VERTICAL);
        studentEmailLayout.setPadding(padding,padding,padding,0);
        studentEmailLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextInputLayout studentEmailTextField = new TextInputLayout(this);
        studentEmailTextField.setHint(getString(R.string.student_email));
        studentEmailTextField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        emailInput = new TextInputEditText(this);
        emailInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        studentEmailTextField.addView(emailInput);
        studentEmailLayout.addView(studentEmailTextField);
        
        warningText = new TextView(this);
        warningText.setPadding(padding,padding,padding,padding);
        warningText.setTextColor(Color.WHITE);
        warningText.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
        warningText.setVisibility(View.GONE);

        LinearLayout guardian1Row = new LinearLayout(this);
        guardian1Row.setOrientation(LinearLayout.HORIZONTAL);
        guardian1Row.setGravity(Gravity.CENTER_VERTICAL);
        guardian1Row.setPadding(padding,padding*6,padding,padding);

        TextView guardianLabel =  new TextView(this);
        guardianLabel.setText(getString(R.string.guardian_email));
        guardianLabel.setPadding(0,0,padding*4,0);

        guardianLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        guardianLabel.setPadding(0,0,padding*4,0);
        guardianLabel.setTextColor(ContextCompat.getColor(this, R.color.black));

        ImageView guardiansContactButton = new ImageView(this);
        guardiansContactButton.setImageResource(R.drawable.ic_contacts);
        guardiansContactButton.setBackgroundResource(borderlessBackground.resourceId);
        guardiansContactButton.setColorFilter(ContextCompat.getColor(this, R.color.black2 ), android.graphics.PorterDuff.Mode.MULTIPLY);
        guardiansContactButton.setPadding(padding,padding,padding,padding);
        guardiansContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardianContactOptionsPopup(guardiansContactButton);
            }
        });

        guardian1Row.addView(guardianLabel);
        guardian1Row.addView(guardiansContactButton);

        LinearLayout guardian1emailLayout = new LinearLayout(this);
        guardian1emailLayout.setOrientation(LinearLayout.VERTICAL);
        guardian1emailLayout.setPadding(padding,padding,padding,0);
        guardian1emailLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextInputLayout guardian1emailTextField = new TextInputLayout(this);
        guardian1emailTextField.setHint(getString(R.string.primary_guardian_email));
        guardian1emailTextField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        guardian1EmailInput = new TextInputEditText(this);
        guardian1EmailInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        guardian1EmailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        guardian1emailTextField.addView(guardian1EmailInput);
        guardian1emailLayout.addView(guardian1emailTextField);

        LinearLayout guardian2emailLayout = new LinearLayout(this);
        guardian2emailLayout.setOrientation(LinearLayout.VERTICAL);
        guardian2emailLayout.setPadding(padding,padding,padding,0);
        guardian2emailLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextInputLayout guardian2emailTextField = new TextInputLayout(this);
        guardian2emailTextField.setHint(getString(R.string.secondary_guardian_email));
        guardian2emailTextField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        guardian2EmailInput = new TextInputEditText(this);
        guardian2EmailInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        guardian2EmailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        guardian2emailTextField.addView(guardian2EmailInput);
        guardian2emailLayout.addView(guardian2emailTextField);

        // Autofill is turned off for all six inputs.
        firstNameInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        lastNameInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        idInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        emailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        guardian1EmailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        guardian2EmailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        contentLayout.addView(nameRow);
        contentLayout.addView(firstNameLayout);
        contentLayout.addView(lastNameLayout);
        contentLayout.addView(idLayout);
        contentLayout.addView(studentEmailLayout);
        contentLayout.addView(warningText);
        contentLayout.addView(guardian1Row);
        contentLayout.addView(guardian1emailLayout);
        contentLayout.addView(guardian2emailLayout);

        mainScroll.addView(contentLayout);
        rootLayout.addView(mainScroll);


        // loadStudent also sets the orig values that updateChangedFlag and saveExistingStudent
        // rely on.
        if (loadKey.equals("")) {
            getSupportActionBar().setTitle(getString(R.string.new_student));
        } else {
            loadStudent();
            getSupportActionBar().setTitle(getString(R.string.edit_student));
        }

        // The restored text replaces what loadStudent set, while the orig values still come from
        // prefs, so change detection compares against the stored record.
        if (savedInstanceState != null) {
            firstNameInput.setText(savedInstanceState.getString("firstName"));
            lastNameInput.setText(savedInstanceState.getString("lastName"));
            idInput.setText(savedInstanceState.getString("id"));
            emailInput.setText(savedInstanceState.getString("semail"));
            guardian1EmailInput.setText(savedInstanceState.getString("g1email"));
            guardian2EmailInput.setText(savedInstanceState.getString("g2email"));
        }

        setContentView(rootLayout);

        // Focus is requested before showSoftInput so the keyboard opens on the first name field.
        if (isNewStudent) {
            firstNameInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(firstNameInput, InputMethodManager.SHOW_IMPLICIT);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_editstudent, menu);
        return true;
    }

    //  Action bar listeners
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass call, whose result is returned.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            confirmDiscard();
        }
        
        if (id == R.id.action_edit_student_save) {
            saveAndExit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores each field under the key onCreate reads back, cleaned the same way as for saving, so
     * commas and line breaks do not survive a recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("firstName",firstNameInput.getText().toString().replace(",","").replace("\n","").replace("\r",""));
        outState.putString("lastName",lastNameInput.getText().toString().replace(",","").replace("\n","").replace("\r",""));
        outState.putString("id",idInput.getText().toString().replace(",","").replace("\n","").replace("\r",""));
        outState.putString("semail",emailInput.getText().toString().replace(",","").replace("\n","").replace("\r",""));
        outState.putString("g1email",guardian1EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r",""));
        outState.putString("g2email",guardian2EmailInput.getText().toString().replace(",","").replace("\n","").replace("\r",""));
    }


    /**
     * Runs on every start, so a token or Drive account saved elsewhere while this screen was in
     * the background is picked up. The Dropbox client and Drive service built here are the ones
     * the rename tasks use.
     */
    @Override
    protected void onStart() {
        super.onStart();
        dropboxToken = prefs.getString("dropboxToken",null);
        if (dropboxToken != null) {
            DbxRequestConfig config = new DbxRequestConfig("RubricScorer2");
            dropboxClient = new DbxClientV2(config, dropboxToken);
        }
        String driveAccountName = prefs.getString("driveAccountName",null);
        driveCredential.setSelectedAccountName(driveAccountName);
        if (driveCredential.getSelectedAccountName() != null) {
            // httpTransport and jsonFactory are field initializers, so they exist before onStart
            // runs.
            Drive.Builder driveBuilder = new Drive.Builder(httpTransport, jsonFactory, driveCredential);
            driveService = driveBuilder.setApplicationName(getString(R.string.app_name_full)).build();
        }
    }

    /**
     * Item 0 starts an email-contact picker whose result fills the name and email fields; item 1
     * opens the contacts insert screen filled with "first last" and the email, and its result is
     * not read back.
     */
    public void studentContactOptionsPopup (View contactStudentButton) {

        PopupMenu popup = new PopupMenu(this, contactStudentButton);

        popup.getMenu().add(0, 0,0,getString(R.string.import_contact));
        popup.getMenu().add(0, 1,0,getString(R.string.change_contact));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == 0) {  // Import
                    Intent importIntent = new Intent(Intent.ACTION_PICK);
                    importIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    startActivityForResult(importIntent, contactPickRequest);
                }
                if (item.getItemId() == 1) { // Add
                    Intent editIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    editIntent.putExtra(ContactsContract.Intents.Insert.NAME, firstNameInput.getText().toString() + " " + lastNameInput.getText().toString());
                    editIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailInput.getText().toString());
                    startActivity(editIntent);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Shared by onStart's Drive builder.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Written by renameStudentFiles and read by both rename tasks; each array has 1000 slots, and
     * the counts say how many leading slots belong to the latest rename.
     */
    int photoCount = 0;
    String photoNames[] = new String[1000];
    String renamedPhotoNames[] = new String[1000];
    int audioCount = 0;
    String audioNames[] = new String[1000];
    String renamedAudioNames[] = new String[1000];


    /**
     * Moves each recorded photo and audio file from its old name to its new name inside
     * /RubricPhotos and /RubricAudio on Dropbox, using the client built in onStart. Each move has
     * its own try, so a missing remote file does not stop the rest. The task's parameters are not
     * read, it returns null, and onPostExecute passes that null to an empty onRenamed.
     */
    private class RenameDropboxTask extends AsyncTask<String, Void, String> {

        protected String renameDropboxFiles(String... name) {

                for (int k = 0; k < photoCount; k++) {
                    try {
                        dropboxClient.files().moveV2("/RubricPhotos/" + photoNames[k], "/RubricPhotos/" + renamedPhotoNames[k]);
                    } catch (Exception e) {
                    }
                }

                for (int k = 0; k < audioCount; k++) {
                    try {
                        dropboxClient.files().moveV2("/RubricAudio/" + audioNames[k], "/RubricAudio/" + renamedAudioNames[k]);
                    } catch (Exception e) {
                    }
                }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("RUB33", "renaming dropbox photos");
        }

        @Override
        protected void onPostExecute (String resultCode) {
            onRenamed(resultCode);
        }

        protected void onRenamed(String resultCode) {

        }

        @Override
        protected String doInBackground(String... params) {
            return renameDropboxFiles(params);
        }
    }

    /**
     * Finds, or creates, a "Rubric Scorer" folder in Drive's root and the RubricPhotos and
     * RubricAudio folders inside it. For each recorded old name it then lists the matching files
     * in the right folder and gives each one the new name. Any IOException ends the remaining
     * steps; a recoverable authorization error launches the intent it carries with request code
     * 1001.
     */
    private class RenameDriveTask extends AsyncTask<String, Void, String> {

        /**
         * Found flags and ids are filled in as the folder searches run; errorMessage keeps the
         * text of the last IOException.
         */
        protected boolean foundRubricFolder = false;
        protected boolean foundPhotosFolder = false;
        protected boolean foundAudioFolder = false;
        protected String errorMessage = "";
        protected String rubricFolderId = "";
        protected String photosFolderId = "";
        protected String audioFolderId = "";


        protected String renameDriveFiles(String... name) {

            try {
                // Check for folder

                String rubricFolderPageToken = null;
                // Pages through every match, so when several folders share the name the last one
                // listed becomes rubricFolderId.
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(rubricFolderPageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        rubricFolderId = file.getId();
                        foundRubricFolder = true;
                    }
                    rubricFolderPageToken = result.getNextPageToken();
                } while (rubricFolderPageToken != null);

                // With no folder found, a new one is created under "root" and only its id is
                // requested back.
                if (!foundRubricFolder) {
                    com.google.api.services.drive.model.File folderInfo = new com.google.api.services.drive.model.File();
                    folderInfo.setParents(Collections.singletonList("root"));
                    folderInfo.setName("Rubric Scorer");
                    folderInfo.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File folder = driveService.files().create(folderInfo)
                            .setFields("id")
                            .execute();
                    rubricFolderId = folder.getId();
                }

                // This subfolder search matches the name and the parent id, so it finds only a
                // RubricPhotos folder inside the chosen Rubric Scorer folder.
                String photosFolderPageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='RubricPhotos' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(photosFolderPageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        photosFolderId = file.getId();
                        foundPhotosFolder = true;
                    }
                    photosFolderPageToken = result.getNextPageToken();
                } while (photosFolderPageToken != null);

                if (!foundPhotosFolder) {
                    com.google.api.services.drive.model.File folderInfo = new com.google.api.services.drive.model.File();
                    folderInfo.setParents(Collections.singletonList(rubricFolderId));
                    folderInfo.setName("RubricPhotos");
                    folderInfo.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File folder = driveService.files().create(folderInfo)
                            .setFields("id")
                            .execute();
                    photosFolderId = folder.getId();
                }

                Log.e("RUB33","renaming Drive photos");
                // Every file in the photos folder whose name equals the old one is renamed,
                // including several copies with the same name; names with no remote copy simply
                // match nothing.
                for (int k=0; k < photoCount; k++)  {
                    String pageToken = null;
                    // Escape backslashes and quotes so the file name stays a literal in the query
                    String escapedPhotoName = photoNames[k].replace("\\", "\\\\").replace("'", "\\'");
                    do {
                        FileList result = driveService.files().list()
                                .setQ("name='" + escapedPhotoName + "' and '" +  photosFolderId + "' in parents")
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name, size)")
                                .setPageToken(pageToken)
                                .execute();
                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            Log.e("RUB33","original photos: " + photoNames[k] + " " + file.getId());
                            String photoFileId = file.getId();
                            // The update body carries only the new name, so the file's content and
                            // parent stay as they are.
                            com.google.api.services.drive.model.File googleFile  = new com.google.api.services.drive.model.File();
                            googleFile.setName(renamedPhotoNames[k]);
                            driveService.files().update(photoFileId, googleFile).execute();
                        }
                        pageToken = result.getNextPageToken();
                    } while (pageToken != null);
                }

                // Same find-or-create step for RubricAudio, again under rubricFolderId.
                String audioFolderPageToken = null;
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='RubricAudio' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(audioFolderPageToken)
                            .execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        audioFolderId = file.getId();
                        foundAudioFolder = true;
                    }
                    audioFolderPageToken = result.getNextPageToken();
                } while (audioFolderPageToken != null);

                if (!foundAudioFolder) {
                    com.google.api.services.drive.model.File folderInfo = new com.google.api.services.drive.model.File();
                    folderInfo.setParents(Collections.singletonList(rubricFolderId));
                    folderInfo.setName("RubricAudio");
                    folderInfo.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File folder = driveService.files().create(folderInfo)
                            .setFields("id")
                            .execute();
                    audioFolderId = folder.getId();
                }

                Log.e("RUB33","renaming Drive photos");
                // Same per-name rename as for photos, using the audio names and the audio folder
                // id.
                for (int k=0; k < audioCount; k++)  {
                    String pageToken = null;
                    // Escape backslashes and quotes so the file name stays a literal in the query
                    String escapedAudioName = audioNames[k].replace("\\", "\\\\").replace("'", "\\'");
                    do {
                        FileList result = driveService.files().list()
                                .setQ("name='" + escapedAudioName + "' and '" +  audioFolderId + "' in parents")
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name, size)")
                                .setPageToken(pageToken)
                                .execute();
                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            Log.e("RUB33","original photos: " + audioNames[k] + " " + file.getId());
                            String audioFileId = file.getId();
                            com.google.api.services.drive.model.File googleFile  = new com.google.api.services.drive.model.File();
                            googleFile.setName(renamedAudioNames[k]);
                            driveService.files().update(audioFileId, googleFile).execute();
                        }
                        pageToken = result.getNextPageToken();
                    } while (pageToken != null);
                }

            } catch (IOException e) {
                errorMessage = e.toString();
                Log.e("RUB33",errorMessage);
                // Other IOExceptions are only logged; the recoverable auth case also starts the
                // consent screen it carries.
                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute (String resultCode) {
            onRenamed(resultCode);
        }

        protected void onRenamed(String resultCode) {

        }

        @Override
        protected String doInBackground(String... params) {
                // The parameters are passed on but not read; the work comes from the shared name
                // arrays and counts.
                return renameDriveFiles(params);
        }

    }

}
