/*
 * Edits one rubric: a grid of up to 20 criteria rows and 10 point columns, plus optional
 * quick-comment columns. The rubric is stored in the "UserDB" preferences under keys ending in
 * rubricId (classInt × 100 + rubricInt). onCreate builds the toolbar, the settings card and,
 * through buildViews, a pool of views for every possible row and column. onStart then loads names
 * and settings, and refreshLayout attaches only the first rowCount rows and columnCount columns.
 * Stored lists are comma-joined strings framed by " ," and " ", with "*!" for a comma and "#!" for
 * a line break. Each edit updates the arrays, saves, commits and reloads.
 */
package com.apps.ips.rubricscorer2;

import app.scoring.ObservableScrollView;
import app.scoring.ScrollViewListener;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditRubric extends AppCompatActivity {
    /**
     * Transport and JSON factory for the Drive client that onStart builds once an account name is
     * stored in the preferences.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Full Drive scope: the rename task searches for files, renames them and can create folders.
     */
    private static final String[] driveScopes = {DriveScopes.DRIVE};
    GoogleAccountCredential driveCredential;
    /**
     * Stays null until onStart finds a stored Drive account name. RenameDriveMediaTask calls it,
     * and renameMediaForTitle starts that task only when the credential has an account selected.
     */
    Drive driveService;

    LinearLayout rootLayout, headerRow, headerColumn, contentLayout, columnHeaderRow, bodyColumn;
    TextView cornerView;
    TextView [] columnHeaderTexts, columnDescriptionTexts, columnPointsTexts;
    TextView [][] cellTexts;
    TextView [] rowHeaderTexts, rowDescriptionTexts, rowWeightTexts, rowCommentTexts;
    LinearLayout[] rowLayouts, rowHeaderLayouts, columnHeaderLayouts, positiveCommentLayouts, negativeCommentLayouts;
    LinearLayout [][] cellLayouts;
    TextView [] positiveCommentTexts, negativeCommentTexts;
    TextView titleText, rowCountText, columnCountText;
    TextView percentTextView;
    LinearLayout positiveCommentHeaderLayout, negativeCommentHeaderLayout, commentHeaderLayout;
    TypedValue selectableBackground;
    int screenWidth, screenHeight, screenWidthDp;

    SharedPreferences prefs;
    /**
     * rubricId is set in onCreate as classInt × 100 + rubricInt and is the suffix of every
     * per-rubric preference key; class 2, rubric 3 gives 203.
     */
    int prefsMode = Activity.MODE_PRIVATE, classInt = 0, rubricInt = 0, rubricId = 0;
    SharedPreferences.Editor prefsEditor;
    ScrollView scrollView;
    TextView commentHeaderText, positiveCommentHeaderText, negativeCommentHeaderText;
    SwitchCompat includeCommentsSwitch, reverseOrderSwitch, customWeightSwitch;
    float scale;
    /**
     * maxRows sizes every row-indexed array, while the column dimension is the literal 10
     * throughout. columnCount and rowCount say how many of those slots are live, and they decide
     * how much the save methods write.
     */
    int columnCount, rowCount, maxRows = 20, padding;
    /**
     * firstWeighting lets the first user toggle of the weighting switch keep the weights that were
     * loaded, instead of resetting them to defaults.
     */
    boolean firstWeighting = true, includeComments = true, reverseOrder = false, initialized = false;
    boolean customRowWeighting = false, isTrial, isDemoMode;
    String dropboxToken, market;
    DbxClientV2 dropboxClient;
    /**
     * Titles of every rubric in the current class, kept comma-escaped as stored; only the first
     * rubricNameCount slots are written back by saveRubricNames.
     */
    String[] rubricTitles = new String[100];
    int rubricNameCount;
    /**
     * Empty means the percent field shows the computed total, the last live column's points ×
     * rowCount. Otherwise it holds the whole-number text the user entered.
     */
    String percentPoints;
    /**
     * Created in onCreate before buildViews puts the column header row and the cell body into
     * them, so buildViews must run after they exist.
     */
    private ObservableScrollView headerScroll = null, bodyScroll = null;

    /**
     * In-memory rubric model. The strings keep the stored escapes, "*!" for a comma and "#!" for a
     * line break, and are unescaped only for display and export.
     */
    String[] rowHeaders = new String[maxRows], columnHeaders = new String[10];
    double[] columnPoints = new double[10];
    int[] rowWeights = new int[maxRows];
    String[][] cellDescriptions = new String[maxRows][10];
    /**
     * Ten quick comments per row. refreshLayout puts slots 0 to 4 in the positive comment column
     * and slots 5 to 9 in the negative one.
     */
    String[][] quickComments = new String[maxRows][10];
    String rubricName, deviceType;
    boolean viewsReady = false;
    int photoCount = 0;
    /**
     * Old and new file names of the media renamed by renameMediaForTitle, up to maxRows × 50 =
     * 1000 of each. photoCount and audioCount say how many entries are live. The rename tasks read
     * these fields directly when they run.
     */
    String[] photoOldNames = new String[maxRows*50], photoNewNames = new String[maxRows*50];
    int audioCount = 0;
    String[] audioOldNames = new String[maxRows*50], audioNewNames = new String[maxRows*50];
    /**
     * showInitialWarning makes onStart check the point order once for a fresh instance.
     * showNewWarning asks for the same check after the column header editor returns. Both are
     * carried through recreation by the saved instance state.
     */
    boolean showInitialWarning = true, showNewWarning = false;

    /**
     * Only allocates the view arrays. Field initializers have already run, so maxRows is 20 here.
     * The views themselves are created in buildViews.
     */
    public EditRubric() {
        rowLayouts = new LinearLayout[maxRows];
        rowHeaderLayouts = new LinearLayout[maxRows];
        columnHeaderLayouts = new LinearLayout[10];
        cellLayouts = new LinearLayout[maxRows][10];
        columnHeaderTexts = new TextView[10];
        columnDescriptionTexts = new TextView[10];
        columnPointsTexts = new TextView[10];
        rowHeaderTexts = new TextView[maxRows];
        rowDescriptionTexts = new TextView[maxRows];
        rowWeightTexts = new TextView[maxRows];
        cellTexts = new TextView[maxRows][10];
        rowCommentTexts = new TextView[maxRows];
        positiveCommentLayouts = new LinearLayout[maxRows];
        negativeCommentLayouts = new LinearLayout[maxRows];
        positiveCommentTexts = new TextView[maxRows];
        negativeCommentTexts = new TextView[maxRows];
    }

    private void showToast(String text) {Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    /**
     * Renames local photo and audio files whose names contain "Class<n>_<rubric name>_" from the
     * old rubric name to the new one. It also records each old and new name for the cloud rename
     * tasks. Must run before rubricTitles[rubricInt] is updated, because the old name is read from
     * it.
     */
    public void renameMediaForTitle(String newName) {
        //make sure the photo and audio folder names have only dashes
        String oldTitle = rubricTitles[rubricInt].replace("*!", ",");
        String newTitle = newName;
        // Both names get the same substitution of \ / ? : " * > < | with "-" so they match the
        // file names on disk. For example, "Essay: Final" becomes "Essay- Final". The "_" that
        // follows the name in a file name is part of the match, so "Essay" leaves "Essay 2"'s
        // files alone.
        newTitle = newTitle.replaceAll("[\\\\/?:\"*><|]", "-") + "_";
        oldTitle = oldTitle.replaceAll("[\\\\/?:\"*><|]", "-") + "_";
        //rename photos in local photos folder
        File photoFolder = new File(getExternalFilesDir(null) + "/RubricPhotos");
        // listFiles returns null when the folder does not exist or cannot be read. In that case no
        // photo is renamed and photoCount stays 0.
        File [] photoFileList = photoFolder.listFiles();
        photoCount = 0;
        if (photoFileList != null) {
            int photoFileNum = photoFileList.length;
            for (int i = 0; i < photoFileNum; i++) {
                // When the two sanitized names are equal, nothing is recorded, both counts stay 0
                // and neither cloud task starts.
                if (!newTitle.equals(oldTitle)) {
                    // File names carry the 1-based class number, so classInt 0 and title "Essay"
                    // match any name containing "Class1_Essay_". String.replace swaps every
                    // occurrence of that prefix for the new one.
                    if (photoFileList[i].getName().contains("Class" + (classInt + 1) + "_" + oldTitle)) {
                        // The pair is recorded for the cloud tasks before the local rename is
                        // tried, so the cloud lists hold every matching name.
                        photoOldNames[photoCount] = photoFileList[i].getName();
                        photoNewNames[photoCount] = photoFileList[i].getName().replace("Class" + (classInt + 1) + "_" + oldTitle, "Class" + (classInt + 1) + "_" + newTitle);
                        photoCount++;
                        File newFile = new File(getExternalFilesDir(null) + "/RubricPhotos/" + photoFileList[i].getName().replace("Class" + (classInt + 1) + "_" + oldTitle, "Class" + (classInt + 1) + "_" + newTitle));
                        if (photoFileList [i].exists()) photoFileList[i].renameTo(newFile); //rename file
                    }
                }
            }
        }

        //rename audio in local audio folder
        File audioFolder = new File(getExternalFilesDir(null) + "/RubricAudio");
        File [] audioFileList = audioFolder.listFiles();
        audioCount = 0;
        if (audioFileList != null) {
            int audioFileNum = audioFileList.length;
            for (int i = 0; i < audioFileNum; i++) {
                if (!newTitle.equals(oldTitle)) {
                    if (audioFileList[i].getName().contains("Class" + (classInt + 1) + "_" + oldTitle)) {
                        audioOldNames[audioCount] = audioFileList[i].getName();
                        audioNewNames[audioCount] = audioFileList[i].getName().replace("Class" + (classInt + 1) + "_" + oldTitle, "Class" + (classInt + 1) + "_" + newTitle);
                        audioCount++;
                        File newFile = new File(getExternalFilesDir(null) + "/RubricAudio/" + audioFileList[i].getName().replace("Class" + (classInt + 1) + "_" + oldTitle, "Class" + (classInt + 1) + "_" + newTitle));
                        if (audioFileList [i].exists()) audioFileList [i].renameTo(newFile); //rename file
                    }
                }
            }
        }

        // Dropbox renames run only when a token was stored, which is also the only case in which
        // onCreate creates dropboxClient.
        if (dropboxToken != null  && (photoCount > 0 || audioCount > 0)) {
            new RenameDropboxMediaTask().execute(new String[]{"hi", null, null});
        }

        // Needs driveCredential, created in onCreate. Its account name is read from the
        // preferences in onStart, and driveService is built exactly when that name is non-null.
        if(driveCredential.getSelectedAccountName() != null
                && (photoCount > 0 || audioCount > 0)) {
            new RenameDriveMediaTask().execute(new String[]{"hi", null, null});
        }
    }
    /**
     * Warns, without changing anything, when a live column has fewer points than the one before
     * it. Only the first columnCount values are compared and equal neighbours pass. For example,
     * points 1, 3, 2 across three columns trigger the warning at the pair 3, 2.
     */
    public void checkPointsAscending() {
        boolean ascending = true;
        for (int i = 0; i < columnCount - 1; i++) {
            if (columnPoints [i + 1] < columnPoints [i]) {
                ascending = false;
            }
        }
        if (!ascending) {
            showMessage(getString(R.string.warning), getString(R.string.points_warning));
        }
    }
    /**
     * Asks before blanking all the text of the rubric. Column points, quick comments, weights and
     * the row and column counts are kept.
     */
    public void confirmReset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditRubric.this);
        builder.setTitle(getString(R.string.clear_rubric)).setMessage(getString(R.string.clear_rubric_warning)).setCancelable(true)
                .setPositiveButton(getString(R.string.proceed),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                //reset
                                int i, j;
                                // Clears every slot, not just the live ones, so slots that appear
                                // when a count is raised later are empty too.
                                for (j = 0; j < 10; j++) columnHeaders[j] = "";
                                for (i = 0; i < maxRows; i++) {
                                    rowHeaders[i] = "";
                                    for (j = 0; j < 10; j++) {
                                        cellDescriptions[i][j] = "";
                                    }
                                }
                                // The save methods write only the live rowCount × columnCount
                                // entries, now all empty. Nothing reaches storage until the commit
                                // that follows.
                                saveColumnHeaders();
                                saveRowHeaders();
                                saveCellDescriptions();
                                prefsEditor.commit();
                                refreshLayout();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel the dialog box
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }
    /**
     * Redraws the grid from the in-memory arrays, reusing the views made in buildViews, without
     * reading the preferences. It must run after buildViews, once rowCount, columnCount and the
     * arrays agree. loadSettings and every edit path call it last.
     */
    public void refreshLayout() {

        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(2);

        // A view can have only one parent, so each pooled view is detached before it is added
        // again; addView would otherwise throw IllegalStateException. Rows beyond rowCount keep
        // their cells but are no longer in bodyColumn. Their cells are cleared here when the count
        // grows again.
        columnHeaderRow.removeAllViews();
        headerColumn.removeAllViews();
        bodyColumn.removeAllViews();
        for (int r = 0; r < rowCount; r++) {
            rowLayouts [r].removeAllViews();
        }

        int rowLabelWidth, rowCellHeight, rowHeaderHeight, rowWeightHeight, colCellWidth, colHeaderHeight, colDescriptionHeight, colPointsHeight, headerCellHeight;
        // Large tablets ("ltablet") get every text size one step larger.
        int smallText = 9, normalText = 10, i, j;
        if (deviceType.equals("ltablet")) {
            smallText++; normalText++;
        }
        // All sizes are in units multiplied by scale and truncated to whole pixels.
        rowLabelWidth = (int)(100 * scale);
        rowCellHeight = (int)(100 * scale);
        rowHeaderHeight = (int)(35 * scale);
        rowWeightHeight = (int)(20 * scale);
        colCellWidth = (int)(140 * scale);
        colHeaderHeight = (int)(35 * scale); //for title only
        colPointsHeight = (int)(20 * scale);
        headerCellHeight = (int)(95 * scale);
        // The 95-unit header cell is split among title, description and points. With scale 2.625
        // the parts truncate separately to 249, 91 and 52, leaving 249 − 91 − 52 = 106 pixels for
        // the description.
        colDescriptionHeight = headerCellHeight - colHeaderHeight - colPointsHeight;

        // The corner cell is as tall as a column header cell and 8 scaled units wider than the row
        // label width.
        cornerView.setWidth(rowLabelWidth + (int)(8 * scale));
        cornerView.setHeight(headerCellHeight);
        cornerView.setPadding(padding, padding, padding, padding);

        for (i = 0; i < rowCount; i++) {
            //row headers
            rowHeaderTexts [i].setText(rowHeaders [i].replace("*!", ",").replace("#!", "\n"));
            rowHeaderTexts [i].setHint(getString(R.string.enter_row_header));
            rowHeaderTexts [i].setHintTextColor(Color.rgb(120, 120, 120));
            rowHeaderTexts [i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, normalText + 2);
            rowHeaderTexts [i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            rowHeaderTexts [i].setHeight(rowHeaderHeight);
            rowHeaderTexts [i].setWidth(rowLabelWidth);
            rowDescriptionTexts [i].setWidth(rowLabelWidth);

            rowDescriptionTexts [i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallText);

            // A stored header splits on "#!" into a bold title and a description made of the
            // remaining parts, one per line. For example, "Grammar#!Spelling*!style#!Tense" shows
            // "Grammar" over "Spelling,style" and "Tense".
            String[] splitText = rowHeaders [i].replace("*!", ",").split("#!");
            if (splitText.length > 1) {
                rowHeaderTexts [i].setText(splitText [0]);
                String textToDisplay = "";
                for (j = 1; j < splitText.length; j++) {
                    textToDisplay += splitText [j];
                    if (j < splitText.length - 1) textToDisplay += "\n";
                }
                rowDescriptionTexts [i].setText(textToDisplay);
            } else {
                rowHeaderTexts [i].setText(splitText [0]);
                rowDescriptionTexts [i].setText("");
            }

            // With weighting on, the description gives up rowWeightHeight so the label stack still
            // totals rowCellHeight, and the weight shows as, say, "25%". With weighting off, the
            // weight view collapses to zero height.
            if (customRowWeighting) {
                rowDescriptionTexts [i].setHeight(rowCellHeight - rowHeaderHeight - rowWeightHeight);
                rowWeightTexts [i].setHeight(rowWeightHeight);
                rowWeightTexts [i].setText(rowWeights [i] + "%");
            } else {
                rowDescriptionTexts [i].setHeight(rowCellHeight - rowHeaderHeight);
                rowWeightTexts [i].setHeight(0);
                rowWeightTexts [i].setText("");
            }

            headerColumn.addView(rowHeaderLayouts [i]);
        }

        // Column headers use the same title and description split as the row headers. An empty
        // header shows only the hint.
        for (j = 0; j < columnCount; j++) {

            // description headers
            if (!columnHeaders [j].equals("")) {
                String[] splitText = columnHeaders[j].replace("*!", ",").split("#!");

                if (splitText.length > 1) {
                    columnHeaderTexts[j].setText(splitText[0]);
                    String textToDisplay = "";
                    for (int k = 1; k < splitText.length; k++) {
                        textToDisplay += splitText[k];
                        if (k < splitText.length - 1) textToDisplay += "\n";
                    }
                    columnDescriptionTexts[j].setText(textToDisplay);
                } else {
                    columnHeaderTexts[j].setText(splitText[0]);
                    columnDescriptionTexts[j].setText("");
                }
            } else {
                columnHeaderTexts[j].setText("");
                columnDescriptionTexts[j].setText("");
            }

            // point headers
            if (columnPoints [j] == 1) {
                // Exactly 1 takes the singular label. The format drops trailing zeros and keeps at
                // most two decimals, so 1.0 shows "1 point", 2.5 shows "2.5 points" and 3.0 shows
                // "3 points".
                columnPointsTexts [j].setText(decimalFormat.format(columnPoints[j]) + " " + getString(R.string.point));
            }
            else {
                columnPointsTexts [j].setText(decimalFormat.format(columnPoints[j]) + " " + getString(R.string.points));
            }

            columnHeaderTexts [j].setHint(getString(R.string.enter_point_header));
            columnHeaderTexts [j].setHintTextColor(Color.rgb(120, 120, 120));
            columnHeaderTexts [j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, normalText + 2);
            columnHeaderTexts [j].setPadding(padding, padding, padding, 0);
            columnHeaderTexts [j].setGravity(Gravity.START | Gravity.CENTER_HORIZONTAL);
            columnHeaderTexts [j].setWidth(colCellWidth);
            columnHeaderTexts [j].setHeight(colHeaderHeight);

            columnDescriptionTexts [j].setWidth(colCellWidth);
            columnDescriptionTexts [j].setHeight(colDescriptionHeight);
            columnDescriptionTexts [j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallText);

            columnPointsTexts [j].setWidth(colCellWidth);
            columnPointsTexts [j].setHeight(colPointsHeight);
            columnPointsTexts [j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, normalText + 1);

            columnHeaderRow.addView(columnHeaderLayouts [j]);
        }
        // The comment header cells are added after the live columns in the same header row, so
        // they scroll sideways with the column headers.
        if (includeComments) {
            // Class index 0, or either flag read from GlobalVar, shows the stored quick comments
            // in two columns. Any other class shows a single hidden-comments column.
            if (classInt == 0 || isTrial || isDemoMode) {
                positiveCommentHeaderText.setText(getString(R.string.demo_comments));
                positiveCommentHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, normalText + 2);
                positiveCommentHeaderText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                positiveCommentHeaderText.setWidth(colCellWidth + (int) (8 * scale));
                positiveCommentHeaderText.setHeight(headerCellHeight);
                negativeCommentHeaderText.setText(getString(R.string.demo_comments2));
                negativeCommentHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, normalText + 2);
                negativeCommentHeaderText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                negativeCommentHeaderText.setWidth(colCellWidth + (int) (8 * scale));
                negativeCommentHeaderText.setHeight(headerCellHeight);
                columnHeaderRow.addView(positiveCommentHeaderLayout);
                columnHeaderRow.addView(negativeCommentHeaderLayout);
            } else {
                commentHeaderText.setText(getString(R.string.comments_hidden));
                commentHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, normalText + 2);
                commentHeaderText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                commentHeaderText.setWidth(colCellWidth + (int) (8 * scale));
                commentHeaderText.setHeight(headerCellHeight);
                columnHeaderRow.addView(commentHeaderLayout);
            }
        }
        for (i = 0; i < rowCount; i++) {
            for (j = 0; j < columnCount; j++) {
                //cell descriptions
                cellTexts [i][j].setHeight(rowCellHeight);
                cellTexts [i][j].setWidth(colCellWidth);

                // Each stored line gets a bullet: "Uses sources#!Cites all" shows "• Uses sources"
                // over "• Cites all". An empty cell shows the hint instead.
                if (!cellDescriptions [i][j].equals("")) {
                    cellTexts [i][j].setText("\u2022 " + cellDescriptions[i][j].replace("*!", ",").replace("#!", "\n\u2022 "));
                }
                else {
                    cellTexts [i][j].setText("");
                    cellTexts [i][j].setHint(getString(R.string.enter_cell_description));
                    cellTexts[i][j].setHintTextColor(Color.rgb(120, 120, 120));
                }
                cellTexts [i][j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallText + 1);
                rowLayouts [i].addView(cellLayouts [i][j]);
            }
            // Each live row gets the comment cell or cells that match the header chosen above, so
            // the comment columns line up with their headers.
            if (includeComments) {
                rowCommentTexts [i].setWidth(colCellWidth);
                rowCommentTexts [i].setHeight(rowCellHeight);
                rowCommentTexts [i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallText + 1);

                //size the positive and negative comment halves
                positiveCommentTexts [i].setWidth(colCellWidth);
                positiveCommentTexts [i].setHeight(rowCellHeight);

                negativeCommentTexts [i].setWidth(colCellWidth);
                negativeCommentTexts [i].setHeight(rowCellHeight);

                // Each comment is followed by a line break. Empty slots still add one, so every
                // comment keeps its line position.
                if (classInt == 0 || isTrial || isDemoMode) {
                    String commentText = "";
                    for (j = 0; j < 5; j++) {
                        commentText += quickComments[i][j].replace("*!", ",") + "\n";
                    }
                    positiveCommentTexts [i].setText(commentText);
                    commentText = "";
                    for (j = 5; j < 10; j++) {
                        commentText += quickComments[i][j].replace("*!", ",") + "\n";
                    }
                    negativeCommentTexts [i].setText(commentText);
                    rowLayouts[i].addView(positiveCommentLayouts[i]);
                    rowLayouts[i].addView(negativeCommentLayouts[i]);
                } else {
                    rowLayouts[i].addView(rowCommentTexts [i]);
                }
            }
            bodyColumn.addView(rowLayouts [i]);
        }
    }
    /**
     * Row and column go to EditCells as "rowInt" and "columnInt" with type "cells", and rubricID
     * names the stored strings. The grid is reloaded from the preferences in onStart when this
     * activity comes back.
     */
    public void openCellEditor(int row, int col) {
        Intent intent = new Intent(this, EditCells.class);
        intent.putExtra("scale", scale);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("rubricID", rubricId);
        intent.putExtra("type", "cells");
        intent.putExtra("rowInt", row);
        intent.putExtra("columnInt", col);
        startActivity(intent);
    }
    public void openColumnHeaderEditor(int col) {
        Intent intent = new Intent (this, EditCells.class);
        intent.putExtra("scale", scale);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("rubricID", rubricId);
        intent.putExtra("type", "columnHeader");
        intent.putExtra("columnInt", col);
        // Column headers are where point values change, so onStart checks their order again once
        // this editor returns.
        showNewWarning = true;
        startActivity(intent);
    }
    /**
     * commentType is "positive" or "negative", as passed by the two comment click listeners.
     */
    public void openCommentEditor(String commentType, int row) {
        Intent intent = new Intent (this, EditCells.class);
        intent.putExtra("scale", scale);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("rubricID", rubricId);
        intent.putExtra("type", "comments");
        intent.putExtra("rowInt", row);
        intent.putExtra("commentType", commentType);
        startActivity(intent);
    }
    /**
     * Shows the current title with commas restored and the cursor at the end. The soft keyboard is
     * forced open before the dialog is shown, and either button toggles it closed again.
     */
    public void showTitleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_rubric_title));
        int dialogWidth = (int) (180 * scale);
        EditText titleField = new EditText(this);
        titleField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        titleField.setWidth(dialogWidth);
        titleField.setSingleLine(true);
        titleField.setHint(getString(R.string.enter_rubric_title));
        titleField.setText(rubricTitles [rubricInt].replace("*!", ","));
        titleField.setSelection(titleField.getText().length());

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding * 2, 0, padding * 2, 0);
        container.addView(titleField);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(container);
        builder.setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {

                Editable value = titleField.getText();
                // Commas become "*!" because the names list is comma-separated, and line breaks
                // are dropped; "Essay, Final" is stored as "Essay*! Final".
                String fixedRubricName = value.toString().replace(",", "*!").replace("\n", "").replace("\r", "");
                // Receives the raw text. The old name is still in rubricTitles, and
                // renameMediaForTitle reads it from there.
                renameMediaForTitle(value.toString());
                rubricTitles [rubricInt] = fixedRubricName;
                titleText.setText(value.toString().replace("\n", "").replace("\r", ""));
                // Writes the whole names list for the class, with the new title in slot rubricInt.
                saveRubricNames();
                prefsEditor.commit();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        AlertDialog alertDialog = builder.create();
        // Resizes the window for the keyboard so the field stays in view. The dialog's window
        // exists only after create.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.show();
        titleField.requestFocus();
    }
    /**
     * Lets the user set the total shown in the percent field, or clear it to go back to the
     * computed total.
     */
    public void showPercentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.percent_possible_points));
        builder.setMessage(getString(R.string.percent_possible_input_help));
        int dialogWidth = (int) (180 * scale);
        EditText percentField = new EditText(this);
        percentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Number input limits the entry to digits, so the parse below fails only for values beyond
        // int range.
        percentField.setInputType(InputType.TYPE_CLASS_NUMBER);
        percentField.setWidth(dialogWidth);
        percentField.setSingleLine(true);
        percentField.setHint(getString(R.string.percent_possible_points));
        percentField.setText(percentPoints);
        percentField.setSelection(percentField.getText().length());

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding * 2, 0, padding * 2, 0);
        container.addView(percentField);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(container);
        builder.setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {

                Editable value = percentField.getText();
                String entry = value.toString().trim();
                // An empty entry returns to the computed value, the last live column's points ×
                // rowCount. 4.0 points and 5 rows show "20.0" here, while loadSettings formats the
                // same total as "20".
                if (entry.equals("")) {
                    percentTextView.setText(columnPoints [columnCount - 1] * rowCount + "");
                    percentPoints = "";
                } else {
                    // Only text that Integer.parseInt accepts is stored. Digits beyond int range
                    // are shown but stored as empty, so the next loadSettings shows the computed
                    // total again.
                    try {
                        Integer.parseInt(entry);
                        percentTextView.setText(entry);
                        percentPoints = entry;
                    } catch (NumberFormatException e) {
                        percentTextView.setText(entry);
                        percentPoints = "";
                    }
                }
                // Stored per rubric even when empty; the empty value marks the total as computed.
                prefsEditor.putString("percentPoints" + rubricId, percentPoints);
                prefsEditor.commit();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.show();
        percentField.requestFocus();
    }
    /**
     * Replaces the rubric with a tab-separated grid from the clipboard, as copied from a
     * spreadsheet. The first line holds the title and then the column headers; each later line
     * holds a row header and then its cells. Quoted fields may contain line breaks. A grid of the
     * wrong size shows paste help, and one with uneven rows shows a warning and changes nothing.
     */
    public void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // A clip without text, such as a link to a file, gets the same help as an empty clipboard.
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
            android.content.ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            // Line endings are unified so that "\n" alone marks the lines below.
            String pastedText = item.getText().toString().replace("\r\n", "\n").replace("\r", "\n");
            // Limits exclude the header line and the header column, so 2 to 20 rows and 2 to 10
            // columns pass. This local maxRows hides the field of the same name.
            int i, j, start = 0, maxColumns = 11, maxRows = 21;
            boolean insideQuotes = false;
            List<String> lineList = new ArrayList<String>();

            // split into lines, keeping line breaks inside quoted cells
            for (int k = 0; k < pastedText.length(); k++) {
                // Each quote flips the state, so a newline between a pair of quotes stays inside
                // its cell. Blank lines are skipped.
                if (pastedText.charAt(k) == '\"') insideQuotes = !insideQuotes;
                else if (pastedText.charAt(k) == '\n' && !insideQuotes) {
                    if (!pastedText.substring(start, k).equals("")) lineList.add(pastedText.substring(start, k));
                    start = k + 1;
                }
            }
            if (!pastedText.substring (start).equals(""))  lineList.add(pastedText.substring (start));
            String[] splitRows = lineList.toArray(new String[0]);
            // Both counts exclude the header row and header column: "Title\tA\tB\tC" over five
            // lines gives 4 rows and 3 columns.
            int excelRowCount = splitRows.length - 1;

            // Text of blank lines only gives no rows, so the counts below fail and the help shows.
            String[] firstLineFields = (splitRows.length > 0 ? splitRows[0] : "").split("\t", -1);
            int excelColCount = firstLineFields.length - 1;

            Log.e("RUB2", "row: " + excelRowCount + "  col: " + excelColCount);

            if (excelRowCount > 1 && excelRowCount < maxRows && excelColCount > 1 && excelColCount < maxColumns) {
                //check if each row has same number of columns
                int k;
                boolean sameColumns = true;
                for (k = 0; k < excelRowCount; k++) {
                    // Every data line must have the same tab-field count as the first line. The -1
                    // limit keeps empty trailing fields, so a row ending in blank cells still
                    // counts them.
                    if (!splitRows [k + 1].equals("") && splitRows [k + 1].split("\t", -1).length != excelColCount + 1) sameColumns = false;
                }
                if (sameColumns) {
                    String[] firstRow = splitRows [0].split("\t", -1);
                    titleText.setText(firstRow [0]);
                    // Must run while rubricTitles still holds the old name, which
                    // renameMediaForTitle reads.
                    renameMediaForTitle(firstRow [0]);
                    rubricTitles[rubricInt] = firstRow [0].replace(",", "*!");
                    rowCount = excelRowCount;
                    columnCount = excelColCount;
                    //columnHeaders
                    for (i = 0; i < columnCount; i++) {
                        // A multi-line header becomes its first line, "#!", and then the other
                        // lines joined by "#!". Quotes and carriage returns are dropped and commas
                        // escaped, so "\"Good\nMost met\"" becomes "Good#!Most met".
                        String[] splitText = splitRows [0].split("\t", -1)[i + 1].split("\n");
                        if (splitText.length == 1) {
                            columnHeaders [i] = splitRows [0].split("\t", -1)[i + 1].replace("\"", "").replace(",", "*!").replace("\r", "");
                        } else {
                            columnHeaders [i] = splitText [0].replace("\"", "").replace(",", "*!").replace("\r", "") + "#!";
                            for (j = 1; j < splitText.length; j++) {
                                if (j > 1) columnHeaders [i] = columnHeaders[i] + "#!";

                                columnHeaders[i] = columnHeaders[i] + splitText [j].replace("\"", "").replace(",", "*!").replace("\r", "");
                            }
                        }
                    }

                    for (i = 0; i < rowCount; i++) {
                        // Multi-line row headers get the same conversion. A single-line row header
                        // only has its commas escaped.
                        String[] splitText = splitRows [i + 1].split("\t", -1)[0].split("\n");
                        if (splitText.length == 1) {
                            rowHeaders [i] = splitRows [i + 1].split("\t", -1)[0].replace(",", "*!");
                        } else {
                            rowHeaders [i] = splitText [0].replace("\"", "").replace(",", "*!").replace("\r", "") + "#!";
                            for (j = 1; j < splitText.length; j++) {
                                if (j > 1) rowHeaders[i] = rowHeaders[i] + "#!";

                                rowHeaders[i] = rowHeaders[i] + splitText [j].replace("\"", "").replace(",", "*!").replace("\r", "");
                            }
                        }

                        for (j = 0; j < columnCount; j++) {
                            // Each cell is trimmed and unquoted, and its non-blank lines are
                            // joined with "#!" and comma-escaped.
                            String cellPrep = splitRows [i + 1].split("\t", -1)[j + 1].trim().replace("\"", "");
                            String[] cellLines = cellPrep.split("\n");
                            String cell = "";
                            int k2;
                            for (k2 = 0; k2 < cellLines.length; k2++) {
                                if (!cellLines [k2].replace("\r", "").equals("")) {
                                    if (k2 != 0) {
                                        cell += "#!";
                                    }
                                    cell += cellLines [k2].replace("\r", "");
                                }
                            }
                            cellDescriptions [i][j] = cell.replace(",", "*!");
                        }
                    }
                    // After the commit, loadSettings derives the counts again from the saved
                    // strings and refreshLayout redraws. Column points are not part of a paste and
                    // stay as they were.
                    saveRubricNames();
                    saveColumnHeaders();
                    saveRowHeaders();
                    saveCellDescriptions();
                    prefsEditor.commit();
                    loadSettings();
                    refreshLayout();
                } else {
                    showMessage(getString(R.string.warning), getString(R.string.equal_rows_warning));
                }

            } else {
                // Reached for too few or too many rows or columns, including a clip that holds
                // only blank lines.
                showPasteHelp();
            }
        } else {
            //show paste format help
            showPasteFormatHelp();
        }
    }
    /**
     * Explains importing and offers to paste, to watch a help video, or to close.
     */
    public void showImportHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.import_help))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.paste_rubric),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pasteFromClipboard();
                            }
                        })
                .setNeutralButton(getString(R.string.watch_video),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Which video opens depends on whether the device reports this
                                // system feature.
                                if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                                    // The device is running Chrome OS.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=pn1sBU1ndAs"));
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM&t=1m35s"));
                                    startActivity(intent);
                                }

                            }
                        })
                .setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel the dialog box
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }
    /**
     * Turns this rubric into a copy of the stored rubric oldRubricId. It keeps this rubric's slot
     * and id but takes rubricName, set by showRubricChooser, as its title. This rubric's stored
     * student scores and percent setting are not touched.
     */
    public void copyRubricSettings(int oldRubricId) {
        rubricTitles[rubricInt] = rubricName.replace(",", "*!");

        // The defaults match those in loadSettings, so a source that was never saved copies as the
        // default rubric of two rows and two columns.
        String oldColumnHeaders = prefs.getString("columnHeaders" + oldRubricId, " ,,, ");
        String oldRowHeaders = prefs.getString("rowHeaders" + oldRubricId, " ,,, ");
        String oldColumnPoints = prefs.getString("columnPoints" + oldRubricId, " ,1,2,3,4,5,6,7,8,9,10, ");
        String oldCellDescriptions = prefs.getString("cellDescriptions" + oldRubricId, " ,,,,, ");
        String oldQuickComments = prefs.getString("quickComments" + oldRubricId, " , ");

        boolean oldIncludeCommentsPref = prefs.getBoolean("includeComments" + oldRubricId, true);
        boolean oldReverseOrderPref = prefs.getBoolean("reverseOrder" + oldRubricId, false);
        boolean oldCustomWeightingPref = prefs.getBoolean("customRowWeighting" + oldRubricId, false);

        prefsEditor.putBoolean("includeComments" + rubricId, oldIncludeCommentsPref);
        prefsEditor.putBoolean("reverseOrder" + rubricId, oldReverseOrderPref);
        prefsEditor.putBoolean("customRowWeighting" + rubricId, oldCustomWeightingPref);

        prefsEditor.putString("columnHeaders" + rubricId, oldColumnHeaders);
        prefsEditor.putString("rowHeaders" + rubricId, oldRowHeaders);
        // Weights are copied only when the source uses weighting. Otherwise this rubric's stored
        // weights stay.
        if (oldCustomWeightingPref) {
            String oldCustomWeightingValues = prefs.getString("customWeightingValues" + oldRubricId, " , ");
            prefsEditor.putString("customWeightingValues" + rubricId, oldCustomWeightingValues);
        }
        prefsEditor.putString("columnPoints" + rubricId, oldColumnPoints);
        prefsEditor.putString("cellDescriptions" + rubricId, oldCellDescriptions);
        prefsEditor.putString("quickComments" + rubricId, oldQuickComments);

        // The commit must come before loadSettings, which reads the copied strings back from the
        // preferences.
        saveRubricNames();
        prefsEditor.commit();

        loadSettings();

        refreshLayout();
    }
    /**
     * Creates views for all 20 rows and 10 columns once per instance, wires their click listeners
     * and assembles the grid. The top is a header row of the corner cell and the scrolling column
     * headers. Below it, a vertical scroll holds the row header column beside the scrolling body.
     * Reads padding, selectableBackground, the scroll views and rootLayout, so onCreate must set
     * those first.
     */
    public void buildViews() {
        int i, j;
        // Clears the model so refreshLayout never meets null before loadSettings fills it.
        for (j = 0; j < 10; j++) columnHeaders[j] = "";
        for (i = 0; i < maxRows; i++) {
            rowHeaders[i] = "";
            for (j = 0; j < 10; j++) {
                cellDescriptions[i][j] = "";
            }
        }

        /* CORNER VIEW  */
        contentLayout = new LinearLayout(this);
        // Holds the row header column and the body side by side inside the vertical scroll view.
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        headerColumn = new LinearLayout(this);
        headerColumn.setOrientation(LinearLayout.VERTICAL);
        headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_HORIZONTAL);
        headerRow.setPadding(0, padding * 2, 0, 0);
        cornerView = new TextView(this);
        headerRow.addView(cornerView);

        columnHeaderRow = new LinearLayout(this);
        columnHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
        bodyColumn = new LinearLayout(this);
        bodyColumn.setOrientation(LinearLayout.VERTICAL);

        commentHeaderLayout = new LinearLayout (this);
        commentHeaderText = new TextView(this);
        commentHeaderText.setTypeface(null, Typeface.BOLD);
        commentHeaderText.setPadding(padding, padding, padding, padding);
        commentHeaderText.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        commentHeaderLayout.addView(commentHeaderText);

        //demo text
        positiveCommentHeaderLayout = new LinearLayout (this);
        positiveCommentHeaderText = new TextView(this);
        positiveCommentHeaderText.setTypeface(null, Typeface.BOLD);
        positiveCommentHeaderText.setPadding(padding, padding, padding, padding);
        positiveCommentHeaderText.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        positiveCommentHeaderLayout.addView(positiveCommentHeaderText);
        negativeCommentHeaderLayout = new LinearLayout(this);
        negativeCommentHeaderText = new TextView(this);
        negativeCommentHeaderText.setTypeface(null, Typeface.BOLD);
        negativeCommentHeaderText.setPadding(padding, padding, padding, padding);
        negativeCommentHeaderText.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        negativeCommentHeaderLayout.addView(negativeCommentHeaderText);


        // A single params object makes each clickable text fill its bordered layout, so the touch
        // feedback covers the whole cell.
        LinearLayout.LayoutParams clickableParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        for (j = 0; j < 10; j++) {
            columnHeaderLayouts [j] = new LinearLayout(this);
            columnHeaderLayouts [j].setOrientation(LinearLayout.VERTICAL);
            // Tags encode positions for the shared listeners. Column headers use 100 to 109, row
            // headers 110 to 129, positive comments 130 to 149, negative comments 150 to 169, and
            // cells 200 + row × 10 + column. Each listener subtracts its own base.
            columnHeaderLayouts[j].setTag(100 + j);
            columnHeaderLayouts[j].setClickable(true);
            columnHeaderLayouts[j].setBackgroundResource(R.drawable.cell_border);
            columnHeaderLayouts[j].setOnClickListener(columnHeaderClickListener);
            columnHeaderTexts[j] = new TextView(this);
            columnHeaderTexts[j].setTypeface(null, Typeface.BOLD);
            columnHeaderTexts[j].setPadding(padding, padding, padding, 0);

            columnHeaderTexts[j].setTextColor(ContextCompat.getColor(this, R.color.dark_text));
            //cell border
            columnHeaderLayouts[j].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.very_light_gray), PorterDuff.Mode.MULTIPLY);

            columnDescriptionTexts[j] = new TextView(this);
            columnDescriptionTexts[j].setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
            columnDescriptionTexts[j].setGravity(Gravity.START| Gravity.CENTER_VERTICAL);
            columnDescriptionTexts[j].setPadding(padding, 0, padding, padding);
            columnPointsTexts[j] = new TextView(this);
            columnPointsTexts[j].setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
            columnPointsTexts[j].setGravity(Gravity.CENTER);
            columnPointsTexts[j].setPadding(padding, 0, padding, padding);

            columnHeaderLayouts [j].addView(columnHeaderTexts [j]);
            columnHeaderLayouts [j].addView(columnDescriptionTexts [j]);
            columnHeaderLayouts [j].addView(columnPointsTexts [j]);
        }

        /* BODY VIEW  */
        for (i = 0; i < maxRows; i++) {
            //row layouts
            rowLayouts [i] = new LinearLayout(this);
            rowLayouts [i].setOrientation(LinearLayout.HORIZONTAL);
            rowHeaderLayouts [i] = new LinearLayout(this);
            rowHeaderLayouts [i].setOrientation(LinearLayout.VERTICAL);
            rowHeaderLayouts[i].setTag(110 + i);
            rowHeaderLayouts[i].setClickable(true);
            rowHeaderLayouts[i].setBackgroundResource(R.drawable.cell_border);
            rowHeaderLayouts[i].setOnClickListener(rowHeaderClickListener);

            //row headers
            rowHeaderTexts [i] = new TextView(this);
            rowHeaderTexts [i].setTypeface(null, Typeface.BOLD);
            rowHeaderTexts [i].setPadding(padding, 0, padding, padding);
            rowHeaderTexts [i].setTextColor(ContextCompat.getColor(this, R.color.dark_text));
            rowHeaderLayouts[i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.very_light_gray), PorterDuff.Mode.MULTIPLY);

            rowDescriptionTexts [i] = new TextView(this);
            rowDescriptionTexts [i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rowDescriptionTexts [i].setPadding(padding, 0, padding, padding);

            rowWeightTexts [i] = new TextView(this);
            rowWeightTexts [i].setPadding(padding, 0, padding * 3, 0);
            rowWeightTexts [i].setGravity(Gravity.END);
            rowWeightTexts [i].setTextColor(ContextCompat.getColor(this, R.color.dark_red));
            rowWeightTexts [i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            rowHeaderLayouts [i].addView(rowHeaderTexts [i]);
            rowHeaderLayouts [i].addView(rowDescriptionTexts [i]);
            rowHeaderLayouts [i].addView(rowWeightTexts [i]);

            //comment add cell
            rowCommentTexts [i] = new TextView(this);
            //cell border
            rowCommentTexts [i].setBackgroundResource(R.drawable.cell_border);
            rowCommentTexts [i].setPadding(padding, padding, padding, padding);
            rowCommentTexts [i].setGravity(Gravity.CENTER);
            rowCommentTexts [i].setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
            // A fixed label; refreshLayout only sizes this cell and adds it to the row when
            // comments are hidden.
            rowCommentTexts [i].setText(getString(R.string.add_comments));

            rowCommentTexts [i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.very_light_gray), PorterDuff.Mode.MULTIPLY);

            //comment cell split into two clickable halves
            positiveCommentLayouts[i] = new LinearLayout(this);
            positiveCommentLayouts[i].setBackgroundResource(R.drawable.cell_border);
            positiveCommentTexts [i] = new TextView(this);
            positiveCommentTexts[i].setTag(130 + i);
            positiveCommentTexts[i].setLayoutParams(clickableParams);
            positiveCommentTexts [i].setPadding(padding, padding * 2, padding, padding * 2);
            positiveCommentTexts [i].setClickable(true);
            // The theme's selectable item background, resolved in onCreate before this runs, gives
            // the touch feedback.
            positiveCommentTexts[i].setBackgroundResource(selectableBackground.resourceId);
            positiveCommentTexts[i].setOnClickListener(positiveCommentClickListener);
            positiveCommentLayouts[i].addView(positiveCommentTexts [i]);
            negativeCommentLayouts[i] = new LinearLayout(this);
            negativeCommentLayouts[i].setBackgroundResource(R.drawable.cell_border);
            positiveCommentLayouts [i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.very_light_gray), PorterDuff.Mode.MULTIPLY);
            negativeCommentLayouts [i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.very_light_gray), PorterDuff.Mode.MULTIPLY);

            negativeCommentTexts [i] = new TextView(this);
            negativeCommentTexts[i].setTag(150 + i);
            negativeCommentTexts[i].setLayoutParams(clickableParams);
            negativeCommentTexts [i].setPadding(padding, padding * 2, padding, padding * 2);
            negativeCommentTexts [i].setClickable(true);
            negativeCommentTexts[i].setBackgroundResource(selectableBackground.resourceId);
            negativeCommentTexts[i].setOnClickListener(negativeCommentClickListener);
            negativeCommentLayouts[i].addView(negativeCommentTexts [i]);

            for (j = 0; j < 10; j++) {
                //cell layouts and texts
                cellLayouts [i][j] = new LinearLayout(this);
                cellLayouts [i][j].setBackgroundResource(R.drawable.cell_border);
                cellTexts [i][j] = new TextView(this);
                cellTexts [i][j].setPadding(padding, padding * 2, padding, padding * 2);
                // Row 3, column 4 gets tag 234, which cellClickListener splits back into 3 and 4.
                cellTexts[i][j].setTag(i * 10 + 200 + j);
                cellTexts [i][j].setTextColor(ContextCompat.getColor(this, R.color.dark_text));

                cellLayouts [i][j].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.very_light_gray), PorterDuff.Mode.MULTIPLY);

                cellTexts [i][j].setClickable(true);
                cellTexts [i][j].setLayoutParams(clickableParams);
                cellTexts[i][j].setBackgroundResource(selectableBackground.resourceId);
                cellTexts[i][j].setOnClickListener(cellClickListener);
                cellLayouts [i][j].addView(cellTexts [i][j]);
            }
        }
        // The column headers (columnHeaderRow) sit in headerScroll and the cells in bodyScroll. The
        // listeners in onCreate keep those two at the same offset. The row headers and the body
        // share the outer scrollView, so they move together vertically.
        bodyScroll.addView(bodyColumn);
        headerScroll.addView(columnHeaderRow);
        headerRow.addView(headerScroll);
        rootLayout.addView(headerRow);

        contentLayout.addView(headerColumn);
        contentLayout.addView(bodyScroll);
        scrollView.addView(contentLayout);
        rootLayout.addView(scrollView);
    }
    /**
     * Reads the current rubric from the preferences into the fields and the settings card. It runs
     * in onStart and after every stored change, so the arrays always reflect what was committed.
     */
    public void loadSettings() {

        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(2);
        // setChecked fires the switch listeners when the state changes. The comments listener
        // writes the same value back to prefs and calls refreshLayout, so the views must already
        // exist when this runs; the other two ignore the state loaded here.
        includeComments = prefs.getBoolean("includeComments" + rubricId, true);
        includeCommentsSwitch.setChecked(includeComments);

        reverseOrder = prefs.getBoolean("reverseOrder" + rubricId, false);
        reverseOrderSwitch.setChecked(reverseOrder);

        customRowWeighting = prefs.getBoolean("customRowWeighting" + rubricId, false);
        customWeightSwitch.setChecked(customRowWeighting);
        percentPoints = prefs.getString("percentPoints" + rubricId, "");

        String savedColumnHeadersString = prefs.getString("columnHeaders" + rubricId, " ,,, ");
        String savedColumnPointsString = prefs.getString("columnPoints" + rubricId, " ,1,2,3,4,5,6,7,8,9,10, ");
        String savedRowHeadersString = prefs.getString("rowHeaders" + rubricId, " ,,, ");
        String savedCustomWeightingValuesString = prefs.getString("customWeightingValues" + rubricId, "");
        String [] splitColumns = savedColumnHeadersString.split(",");
        String [] splitPoints = savedColumnPointsString.split(",");
        String [] splitRowHeaders = savedRowHeadersString.split(",");
        String [] splitCustomWeightingValues = savedCustomWeightingValuesString.split(",");

        // Counts come from the framed strings: " ,A,B,C, " splits into five parts, giving 3. The
        // default " ,,, " gives 2.
        columnCount = splitColumns.length - 2;
        rowCount = splitRowHeaders.length - 2;
        columnCountText.setText(columnCount + "");
        rowCountText.setText(rowCount + "");

        int i, j;
        for (i = 0; i < columnCount; i++) {
            columnHeaders [i] = splitColumns [i + 1];
        }
        for (i = 0; i < 10; i++) {
            // All ten point values are parsed whatever columnCount is. saveColumnHeaders always
            // writes ten, and the default lists 1 to 10.
            columnPoints[i] = Double.parseDouble(splitPoints [i + 1]);
        }
        // The computed total uses the last live column's points; 4.0 points and 5 rows show "20".
        if (percentPoints.equals("")) percentTextView.setText(decimalFormat.format((columnPoints [columnCount - 1]) * rowCount));
        else percentTextView.setText(percentPoints);

        // An empty string means the weights were never saved, so the defaults are applied and
        // saved.
        if (savedCustomWeightingValuesString.equals("")) {
            applyDefaultWeights();
        } else {
            for (i = 0; i < rowCount; i++) {
                int intWeight;
                // An entry exists only before the trailing " " part. " ,30,70, " splits into four
                // parts, so row 0 gets 30, row 1 gets 70 and row 2 gets 0. Text that is not a
                // whole number also becomes 0.
                if (splitCustomWeightingValues.length > i + 2) {
                    try {
                        intWeight = Integer.parseInt(splitCustomWeightingValues[i + 1]);
                    } catch (NumberFormatException e) {
                        intWeight = 0;
                    }
                    rowWeights[i] = intWeight;
                } else {
                    rowWeights[i] = 0;
                }

            }
        }
        for (i = 0; i < rowCount; i++) {
            // Row headers are read one past the leading placeholder, as with every other list.
            rowHeaders [i] = splitRowHeaders [i + 1];
        }

        String savedCellDescriptionsString = prefs.getString("cellDescriptions" + rubricId, " ,,,,, ");
        String [] splitCellDescriptions = savedCellDescriptionsString.split(",");
        // A saved list that is shorter than rowCount × columnCount, for example after a count was
        // raised, yields empty cells instead of an index error for the missing tail; the trailing
        // " " placeholder is not read as a cell.
        for (i = 0; i < rowCount; i++) {
            for (j = 0; j < columnCount; j++) {
                if (splitCellDescriptions.length <= i * columnCount + j + 2) cellDescriptions[i][j] = "";
                else cellDescriptions[i][j] = splitCellDescriptions[i * columnCount + j + 1];
            }
        }

        int savedCommentRows;
        for (i = 0; i < maxRows; i++) {
            for (j = 0; j < 10; j++) {
                quickComments[i][j] = "";
            }
        }
        String savedQuickCommentsString = prefs.getString("quickComments" + rubricId, " , ");
        String [] splitQuickComments = savedQuickCommentsString.split(",");
        // Comments are stored ten per row, so a save made with rowCount 3 gives (32 − 2) / 10 = 3
        // rows. Rows not stored keep the empty strings set just above.
        savedCommentRows = (splitQuickComments.length - 2) / 10;
        for (i = 0; i < savedCommentRows; i++) {
            for (j = 0; j < 10; j++) {
                quickComments[i][j] = splitQuickComments[i * 10 + j + 1];
            }
        }
    }
    /**
     * Loads every rubric title of the class into rubricTitles and shows the current one with
     * commas restored.
     */
    public void loadRubricNames() {
        String savedRubricNamesString = prefs.getString("rubricNames" + classInt, getString(R.string.rubric_1));
        String [] splitRubricNames = savedRubricNamesString.split(",");
        // Uses the same framing as the other lists: " ,Essay,Lab, " gives 2 titles.
        rubricNameCount = splitRubricNames.length - 2;
        for (int i = 0; i < rubricNameCount; i++) {
            rubricTitles [i] = splitRubricNames [i + 1];
        }
        titleText.setText(rubricTitles [rubricInt].replace("*!", ","));
    }
    /**
     * Swaps selectedRow with the row below it: headers, weights, live cells and all ten quick
     * comments. It then moves stored student data to match, saves and reloads. showRowPopup hides
     * this option on the last row, which keeps selectedRow + 1 in range.
     */
    public void moveRowDown(int selectedRow) {
        String savedTitle = rowHeaders [selectedRow];
        int savedWeight = rowWeights [selectedRow];

        String [] savedDescriptions = new String[columnCount];
        String [] savedQuickComments = new String[10];
        int i;
        // Only live columns are swapped, since only they are saved.
        for (i = 0; i < columnCount; i++) {
            savedDescriptions [i] = cellDescriptions [selectedRow][i];
        }
        for (i = 0; i < 10; i++) {
            savedQuickComments [i] = quickComments [selectedRow][i];
        }

        rowHeaders [selectedRow] = rowHeaders [selectedRow + 1];
        rowWeights [selectedRow] = rowWeights [selectedRow + 1];
        for (i = 0; i < columnCount; i++) {
            cellDescriptions [selectedRow][i] = cellDescriptions [selectedRow + 1][i];
        }
        for (i = 0; i < 10; i++) {
            quickComments [selectedRow][i] = quickComments [selectedRow + 1][i];
        }

        rowHeaders [selectedRow + 1] = savedTitle;
        rowWeights [selectedRow + 1] = savedWeight;
        for (i = 0; i < columnCount; i++) {
            cellDescriptions [selectedRow + 1][i] = savedDescriptions [i];
        }
        for (i = 0; i < 10; i++) {
            quickComments [selectedRow + 1][i] = savedQuickComments [i];
        }

        // Student data goes into the same editor before the commit, so it is stored together with
        // the swapped rubric.
        shiftStudentScores(selectedRow, "down");
        saveQuickComments();
        saveCustomWeights();
        saveRowHeaders();
        saveCellDescriptions();
        prefsEditor.commit();
        loadSettings();
        refreshLayout();
    }
    /**
     * Mirror of moveRowDown, using the row above. The popup hides this option on row 0, which
     * keeps selectedRow − 1 in range.
     */
    public void moveRowUp(int selectedRow) {
        String savedTitle = rowHeaders [selectedRow];
        int savedWeight = rowWeights [selectedRow];

        String [] savedDescriptions = new String[columnCount];
        String [] savedQuickComments = new String[10];
        int i;
        for (i = 0; i < columnCount; i++) {
            savedDescriptions [i] = cellDescriptions [selectedRow][i];
        }
        for (i = 0; i < 10; i++) {
            savedQuickComments [i] = quickComments [selectedRow][i];
        }

        rowHeaders [selectedRow] = rowHeaders [selectedRow - 1];
        rowWeights [selectedRow] = rowWeights [selectedRow - 1];
        for (i = 0; i < columnCount; i++) {
            cellDescriptions [selectedRow][i] = cellDescriptions [selectedRow - 1][i];
        }
        for (i = 0; i < 10; i++) {
            quickComments [selectedRow][i] = quickComments [selectedRow - 1][i];
        }

        rowHeaders [selectedRow - 1] = savedTitle;
        rowWeights [selectedRow - 1] = savedWeight;
        for (i = 0; i < columnCount; i++) {
            cellDescriptions [selectedRow - 1][i] = savedDescriptions [i];
        }
        for (i = 0; i < 10; i++) {
            quickComments [selectedRow - 1][i] = savedQuickComments [i];
        }

        shiftStudentScores(selectedRow, "up");
        saveQuickComments();
        saveCustomWeights();
        saveRowHeaders();
        saveCellDescriptions();
        prefsEditor.commit();
        loadSettings();
        refreshLayout();
    }
    /**
     * Sets whole-number weights that sum to 100 for 2 to 20 rows, giving the extra points to the
     * last rows. For example, 3 rows get 33, 33, 34 and 7 rows get five 14s and two 15s. Any other
     * rowCount leaves the weights as they are. The weights are saved and committed either way.
     */
    public void applyDefaultWeights() {
        if (rowCount == 2) {
            rowWeights[0] = 50;
            rowWeights[1] = 50;
        } else if (rowCount == 3) {
            rowWeights[0] = 33;
            rowWeights[1] = 33;
            rowWeights[2] = 34;
        } else if (rowCount == 4) {
            rowWeights[0] = 25;
            rowWeights[1] = 25;
            rowWeights[2] = 25;
            rowWeights[3] = 25;
        } else if (rowCount == 5) {
            rowWeights[0] = 20;
            rowWeights[1] = 20;
            rowWeights[2] = 20;
            rowWeights[3] = 20;
            rowWeights[4] = 20;
        } else if (rowCount == 6) {
            rowWeights[0] = 16;
            rowWeights[1] = 16;
            rowWeights[2] = 17;
            rowWeights[3] = 17;
            rowWeights[4] = 17;
            rowWeights[5] = 17;
        } else if (rowCount == 7) {
            rowWeights[0] = 14;
            rowWeights[1] = 14;
            rowWeights[2] = 14;
            rowWeights[3] = 14;
            rowWeights[4] = 14;
            rowWeights[5] = 15;
            rowWeights[6] = 15;
        } else if (rowCount == 8) {
            rowWeights[0] = 12;
            rowWeights[1] = 12;
            rowWeights[2] = 12;
            rowWeights[3] = 12;
            rowWeights[4] = 13;
            rowWeights[5] = 13;
            rowWeights[6] = 13;
            rowWeights[7] = 13;
        } else if (rowCount == 9) {
            rowWeights[0] = 11;
            rowWeights[1] = 11;
            rowWeights[2] = 11;
            rowWeights[3] = 11;
            rowWeights[4] = 11;
            rowWeights[5] = 11;
            rowWeights[6] = 11;
            rowWeights[7] = 11;
            rowWeights[8] = 12;
        } else if (rowCount == 10) {
            rowWeights[0] = 10;
            rowWeights[1] = 10;
            rowWeights[2] = 10;
            rowWeights[3] = 10;
            rowWeights[4] = 10;
            rowWeights[5] = 10;
            rowWeights[6] = 10;
            rowWeights[7] = 10;
            rowWeights[8] = 10;
            rowWeights[9] = 10;
        } else if (rowCount == 11) {
            rowWeights[0] = 9;
            rowWeights[1] = 9;
            rowWeights[2] = 9;
            rowWeights[3] = 9;
            rowWeights[4] = 9;
            rowWeights[5] = 9;
            rowWeights[6] = 9;
            rowWeights[7] = 9;
            rowWeights[8] = 9;
            rowWeights[9] = 9;
            rowWeights[10] = 10;
        } else if (rowCount == 12) {
            rowWeights[0] = 8;
            rowWeights[1] = 8;
            rowWeights[2] = 8;
            rowWeights[3] = 8;
            rowWeights[4] = 8;
            rowWeights[5] = 8;
            rowWeights[6] = 8;
            rowWeights[7] = 8;
            rowWeights[8] = 9;
            rowWeights[9] = 9;
            rowWeights[10] = 9;
            rowWeights[11] = 9;
        } else if (rowCount == 13) {
            rowWeights[0] = 7;
            rowWeights[1] = 7;
            rowWeights[2] = 7;
            rowWeights[3] = 7;
            rowWeights[4] = 8;
            rowWeights[5] = 8;
            rowWeights[6] = 8;
            rowWeights[7] = 8;
            rowWeights[8] = 8;
            rowWeights[9] = 8;
            rowWeights[10] = 8;
            rowWeights[11] = 8;
            rowWeights[12] = 8;
        } else if (rowCount == 14) {
            rowWeights[0] = 7;
            rowWeights[1] = 7;
            rowWeights[2] = 7;
            rowWeights[3] = 7;
            rowWeights[4] = 7;
            rowWeights[5] = 7;
            rowWeights[6] = 7;
            rowWeights[7] = 7;
            rowWeights[8] = 7;
            rowWeights[9] = 7;
            rowWeights[10] = 7;
            rowWeights[11] = 7;
            rowWeights[12] = 8;
            rowWeights[13] = 8;
        } else if (rowCount == 15) {
            rowWeights[0] = 6;
            rowWeights[1] = 6;
            rowWeights[2] = 6;
            rowWeights[3] = 6;
            rowWeights[4] = 6;
            rowWeights[5] = 7;
            rowWeights[6] = 7;
            rowWeights[7] = 7;
            rowWeights[8] = 7;
            rowWeights[9] = 7;
            rowWeights[10] = 7;
            rowWeights[11] = 7;
            rowWeights[12] = 7;
            rowWeights[13] = 7;
            rowWeights[14] = 7;
        } else if (rowCount == 16) {
            rowWeights[0] = 6;
            rowWeights[1] = 6;
            rowWeights[2] = 6;
            rowWeights[3] = 6;
            rowWeights[4] = 6;
            rowWeights[5] = 6;
            rowWeights[6] = 6;
            rowWeights[7] = 6;
            rowWeights[8] = 6;
            rowWeights[9] = 6;
            rowWeights[10] = 6;
            rowWeights[11] = 6;
            rowWeights[12] = 7;
            rowWeights[13] = 7;
            rowWeights[14] = 7;
            rowWeights[15] = 7;
        } else if (rowCount == 17) {
            rowWeights[0] = 5;
            rowWeights[1] = 5;
            rowWeights[2] = 6;
            rowWeights[3] = 6;
            rowWeights[4] = 6;
            rowWeights[5] = 6;
            rowWeights[6] = 6;
            rowWeights[7] = 6;
            rowWeights[8] = 6;
            rowWeights[9] = 6;
            rowWeights[10] = 6;
            rowWeights[11] = 6;
            rowWeights[12] = 6;
            rowWeights[13] = 6;
            rowWeights[14] = 6;
            rowWeights[15] = 6;
            rowWeights[16] = 6;
        } else if (rowCount == 18) {
            rowWeights[0] = 5;
            rowWeights[1] = 5;
            rowWeights[2] = 5;
            rowWeights[3] = 5;
            rowWeights[4] = 5;
            rowWeights[5] = 5;
            rowWeights[6] = 5;
            rowWeights[7] = 5;
            rowWeights[8] = 6;
            rowWeights[9] = 6;
            rowWeights[10] = 6;
            rowWeights[11] = 6;
            rowWeights[12] = 6;
            rowWeights[13] = 6;
            rowWeights[14] = 6;
            rowWeights[15] = 6;
            rowWeights[16] = 6;
            rowWeights[17] = 6;
        } else if (rowCount == 19) {
            rowWeights[0] = 5;
            rowWeights[1] = 5;
            rowWeights[2] = 5;
            rowWeights[3] = 5;
            rowWeights[4] = 5;
            rowWeights[5] = 5;
            rowWeights[6] = 5;
            rowWeights[7] = 5;
            rowWeights[8] = 5;
            rowWeights[9] = 5;
            rowWeights[10] = 5;
            rowWeights[11] = 5;
            rowWeights[12] = 5;
            rowWeights[13] = 5;
            rowWeights[14] = 6;
            rowWeights[15] = 6;
            rowWeights[16] = 6;
            rowWeights[17] = 6;
            rowWeights[18] = 6;
        } else if (rowCount == 20) {
            rowWeights[0] = 5;
            rowWeights[1] = 5;
            rowWeights[2] = 5;
            rowWeights[3] = 5;
            rowWeights[4] = 5;
            rowWeights[5] = 5;
            rowWeights[6] = 5;
            rowWeights[7] = 5;
            rowWeights[8] = 5;
            rowWeights[9] = 5;
            rowWeights[10] = 5;
            rowWeights[11] = 5;
            rowWeights[12] = 5;
            rowWeights[13] = 5;
            rowWeights[14] = 5;
            rowWeights[15] = 5;
            rowWeights[16] = 5;
            rowWeights[17] = 5;
            rowWeights[18] = 5;
            rowWeights[19] = 5;
        }
        // Only the live rowCount weights are written, so the stored list matches the current row
        // count.
        saveCustomWeights();
        prefsEditor.commit();

    }
    /**
     * Item ids are fixed (0 edit, 1 move up, 2 move down), so removing an item does not shift the
     * others.
     */
    public void showRowPopup(View view, final int selectedRow) {
        PopupMenu popup = new PopupMenu(this, view);
        String [] popupItems = {getString(R.string.edit), getString(R.string.move_up), getString(R.string.move_down)};
        int i;
        for (i = 0; i < popupItems.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, popupItems[i]);
        }
        // Edge rows lose the move that would go out of range.
        if (selectedRow == 0) popup.getMenu().removeItem(1);
        if (selectedRow == rowCount - 1) popup.getMenu().removeItem(2);

        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    Intent intent = new Intent (EditRubric.this, EditCells.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("rubricID", rubricId);
                    // EditCells is told whether weighting is on from the switch's current state.
                    if (customWeightSwitch.isChecked()) intent.putExtra("useRowWeighting", true);
                    else intent.putExtra("useRowWeighting", false);
                    intent.putExtra("type", "rowHeader");
                    intent.putExtra("rowInt", selectedRow);
                    startActivity(intent);
                }
                if (item.getItemId() == 1) {
                    moveRowUp(selectedRow);
                }
                if (item.getItemId() == 2) {
                    moveRowDown(selectedRow);
                }
                return true;
            }
        });

        popup.show();
    }
    /**
     * Writes the live cells row by row as " ,c00,c01,...," and then " ". String.split drops empty
     * trailing parts, so the leading " ," and trailing " " keep empty cells countable, which is
     * why every reader subtracts 2. Nothing is stored until the caller commits.
     */
    public void saveCellDescriptions() {
        int i, j;
        String newCellDescriptions = " ,";
        for (i = 0; i < rowCount; i++) {
            for (j = 0; j < columnCount; j++) {
                newCellDescriptions += cellDescriptions [i][j] + ",";
            }
        }
        newCellDescriptions += " ";
        prefsEditor.putString("cellDescriptions" + rubricId, newCellDescriptions);
    }
    /**
     * Headers follow the live column count, but all ten point values are always written, as Double
     * text such as "1.0" that loadSettings parses back.
     */
    public void saveColumnHeaders() {
        int i;
        String newColumnHeaders = " ,";
        for (i = 0; i < columnCount; i++) {
            newColumnHeaders += columnHeaders [i] + ",";
        }
        newColumnHeaders += " ";
        prefsEditor.putString("columnHeaders" + rubricId, newColumnHeaders);

        String newColumnPoints = " ,";
        for (i = 0; i < 10; i++) {
            newColumnPoints += columnPoints [i] + ",";
        }
        newColumnPoints += " ";
        prefsEditor.putString("columnPoints" + rubricId, newColumnPoints);
    }
    /**
     * Writes ten comments for each live row. Rows beyond rowCount are dropped from storage.
     */
    public void saveQuickComments() {
        int i, j;
        String newQuickComments = " ,";
        for (i = 0; i < rowCount; i++) {
            for (j = 0; j < 10; j++) {
                newQuickComments += quickComments [i][j] + ",";
            }
        }
        newQuickComments += " ";
        prefsEditor.putString("quickComments" + rubricId, newQuickComments);
    }
    /**
     * Values must already be comma-escaped, since a raw comma would split into an extra row on
     * load.
     */
    public void saveRowHeaders() {
        int i;
        String newRowHeaders = " ,";
        for (i = 0; i < rowCount; i++) {
            newRowHeaders += rowHeaders [i] + ",";
        }
        newRowHeaders += " ";
        prefsEditor.putString("rowHeaders" + rubricId, newRowHeaders);
    }
    /**
     * Written even when weighting is off. Any value written here is non-empty, which stops
     * loadSettings from applying defaults.
     */
    public void saveCustomWeights() {
        String newCustomWeights = " ,";
        int i;
        for (i = 0; i < rowCount; i++) {
            newCustomWeights += rowWeights [i] + ",";
        }
        newCustomWeights += " ";
        prefsEditor.putString("customWeightingValues" + rubricId, newCustomWeights);
    }
    /**
     * Stored per class, not per rubric, and covers the first rubricNameCount titles.
     */
    public void saveRubricNames() {
        String newRubricNames = " ,";
        int i;
        for (i = 0; i < rubricNameCount; i++) {
            newRubricNames += rubricTitles [i] + ",";
        }
        newRubricNames += " ";
        prefsEditor.putString("rubricNames" + classInt, newRubricNames);
    }
    /**
     * Writes the shown title, the column headers, the row headers and the cells as a quoted CSV in
     * the app's external Templates folder. It then hands the file to other apps through a send
     * intent. A write failure is shown in a toast.
     */
    public void exportCsv(String csvFileName){

        String pathToCsv = getExternalFilesDir( null ) + "/Templates/";
        File file = new File(pathToCsv, csvFileName);
        // Creates Templates if it is missing. FileWriter without append overwrites a file of the
        // same name.
        file.getParentFile().mkdirs();
        // The writer is closed on a failed write too.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write("\"" + titleText.getText().toString() + "\"");
            int i, j;
            for (i = 0; i < columnCount; i++) {
                // Every field is quoted, so commas restored from "*!" stay inside their field.
                // "#!" line markers are written as they are.
                writer.write(",\"" + columnHeaders [i].replace("*!", ",") + "\"");
            }
            for (i = 0; i < rowCount; i++) {
                writer.newLine();
                writer.write("\"" + rowHeaders [i].replace("*!", ",") + "\"");
                for (j = 0; j < columnCount; j++) {
                    writer.write("," + "\"" + cellDescriptions [i][j].replace("*!", ",") + "\"");
                }
            }
            writer.flush();
            writer.close();
            String currentTimeFormat = "d-MMM-yyyy hh:mm";
            // Formatted in the device's default locale and appended to the shared text.
            SimpleDateFormat sdf = new SimpleDateFormat(currentTimeFormat, Locale.getDefault());
            Date curTime = new Date(System.currentTimeMillis());
            String curTimeString = sdf.format(curTime);

            // The file is shared as a content URI from the app's FileProvider, with read
            // permission granted to the receiving app.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, titleText.getText().toString() + " " + getString(R.string.rubric));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_rubric_text) + "\n\n" + curTimeString);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("text/plain");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
            showToast(e.toString());
        }
    }

    /* LOAD RUBRIC */
    public void showLoadRubricDialog() {
        // Lists the visible classes, 10 by default, so a rubric can be copied from any of them.
        int maxClasses = 10, i;
        int numberVisible;
        String[] classArray;

        numberVisible = prefs.getInt("visibleClasses", maxClasses);
        classArray = new String[numberVisible];

        String savedClassNamesString = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ");
        String [] classNameSplit = savedClassNamesString.split(",");

        // A missing or empty class name shows the class_1 string and the 1-based number, so index
        // 2 shows 3.
        for (i = 0; i < numberVisible; i++) {
            if (classNameSplit.length > i + 1) {
                if (classNameSplit [i + 1].equals("")) classArray[i] = getString(R.string.class_1) + " " + (i + 1);
                else classArray [i] = classNameSplit [i + 1].replace("*!", ",");
            } else {
                classArray [i] = getString(R.string.class_1) + " " + (i + 1);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_class));
        builder
                .setItems(classArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        showRubricChooser(which);
                    }
                });
        AlertDialog loadDialog = builder.create();
        loadDialog.show();
    }
    /**
     * Lists the rubrics stored for the chosen class. Picking one copies it into this rubric.
     */
    public void showRubricChooser(int loadClassInt) {
        int i;
        String savedRubricNamesString = prefs.getString("rubricNames" + loadClassInt, getString(R.string.rubric_1));
        String [] rubricNamesSplit = savedRubricNamesString.split(",");
        int numberOfRubrics = rubricNamesSplit.length - 2;
        final String[] rubricNames = new String[numberOfRubrics];
        for (i = 0; i < numberOfRubrics; i++) {
            rubricNames[i] = rubricNamesSplit[i + 1].replace("*!", ",");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rubrics));
        builder
                .setItems(rubricNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        rubricName = rubricNames[which].replace(",", "*!");
                        titleText.setText(rubricNames[which]);
                        // Uses the same id formula as onCreate, so class 2, rubric 4 is read from
                        // keys ending in 204.
                        copyRubricSettings(loadClassInt * 100 + which);
                    }
                });
        AlertDialog loadDialog = builder.create();
        loadDialog.show();
    }

    /**
     * A plain message dialog with a close button, used for the warnings in this activity.
     */
    public void showMessage(String title, String desc){
        AlertDialog.Builder builder = new AlertDialog.Builder(EditRubric.this);
        builder.setTitle(title)
                .setMessage(desc)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel the dialog box
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }
    /**
     * Shown when a pasted grid has too few or too many rows or columns. The video choice follows
     * the same feature check as showImportHelp.
     */
    public void showPasteHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditRubric.this);
        builder.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.paste_help))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.view_video),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // watch video
                                if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                                    // The device is running Chrome OS.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=5hxUxRIqRrU"));
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM&t=1m35s"));
                                    startActivity(intent);
                                }

                            }
                        })
                .setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel the dialog box
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }
    /**
     * Shown when the clipboard holds no text.
     */
    public void showPasteFormatHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditRubric.this);
        builder.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.paste_format_help))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.view_video),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // watch video
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM&t=1m35s"));
                                startActivity(intent);

                            }
                        })
                .setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel the dialog box
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }
    /**
     * Opened by the help icon beside the title; offers a video on writing descriptions.
     */
    public void showDescriptionVideo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditRubric.this);
        builder.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.description_video_warning))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.view_video),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // watch video
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM"));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel the dialog box
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Keeps each student's stored data for this rubric in line with a row swap, rewriting up to
     * three per-student lists when they exist. It only puts values into prefsEditor; moveRowDown
     * and moveRowUp commit them.
     */
    public void shiftStudentScores(int rowInt, String moveDirection) {
        int numberOfStudents, i, j;
        String newCommentString;

        String savedStudentNamesString = prefs.getString("classStudentNames" + classInt, " , ");
        String[] splitStudentNames = savedStudentNamesString.split(",");
        // Students are stored as triples of first name, last name and id. For example, "
        // ,Jane,Doe,7, " gives (5 - 2) / 3 = 1 student.
        numberOfStudents = (splitStudentNames.length - 2) / 3;

        String[] studentFirstNames = new String[numberOfStudents];
        String[] studentLastNames = new String[numberOfStudents];
        String[] studentIds = new String[numberOfStudents];
        String studentName;

        //change scores
        for (i = 0; i < numberOfStudents; i++) {
            studentFirstNames[i] = splitStudentNames[i * 3 + 1];
            studentLastNames[i] = splitStudentNames[i * 3 + 2];
            studentIds[i] = splitStudentNames[i * 3 + 3];
            // The per-student key suffix is the three parts joined with nothing between them, e.g.
            // rubric 203 gives "score203JaneDoe7".
            studentName = studentFirstNames[i] + studentLastNames[i] + studentIds[i];

            // The score list is read as pairs. The first value of each pair is treated as a row
            // index and the second is left as is. Every value must parse as an int. Moving row 2
            // down turns " ,2,3,4,1, " into " ,3,3,4,1, ".
            if (prefs.contains("score" + rubricId + studentName)) {
                String savedScoresString = prefs.getString("score" + rubricId + studentName, " , ");
                String[] splitScores = savedScoresString.split(",");
                int[] scoreArray = new int[splitScores.length - 2];
                for (j = 0; j < splitScores.length - 2; j++) {
                    scoreArray[j] = Integer.parseInt(splitScores[j + 1]);
                }
                if (moveDirection.equals("down")) { //move row down
                    // Moving down, index rowInt becomes rowInt + 1 and rowInt + 1 becomes rowInt.
                    // The else keeps a value from being changed twice.
                    for (j = 0; j < (splitScores.length - 2) / 2; j++) {
                        if (scoreArray[j * 2] == rowInt) scoreArray[j * 2]++;
                        else if (scoreArray[j * 2] == rowInt + 1) scoreArray[j * 2]--;
                    }
                } else {
                    for (j = 0; j < (splitScores.length - 2) / 2; j++) {
                        if (scoreArray[j * 2] == rowInt) scoreArray[j * 2]--;
                        else if (scoreArray[j * 2] == rowInt - 1) scoreArray[j * 2]++;
                    }
                }

                String newScoreString = " ,";
                for (j = 0; j < scoreArray.length; j++) {
                    newScoreString += scoreArray[j] + ",";
                }
                newScoreString += " ";
                prefsEditor.putString("score" + rubricId + studentName, newScoreString);
            }
            if (prefs.contains("scoreValues" + rubricId + studentName)) {
                String savedScoreValuesString = prefs.getString("scoreValues" + rubricId + studentName, " , ");
                String[] splitScoreValues = savedScoreValuesString.split(",");
                // One value per live row, padded with "-100" where the stored list is short: "
                // ,5,3, " with 3 rows gives 5, 3 and -100. The two rows' values are then swapped
                // and rowCount values are written back.
                String[] scoreValueArray = new String[rowCount];
                for (j = 0; j < rowCount; j++) {
                    if (splitScoreValues.length > j + 2) scoreValueArray[j] = splitScoreValues[j + 1];
                    else scoreValueArray[j] = "-100";
                }

                String swapHolder = scoreValueArray[rowInt];
                if (moveDirection.equals("down")) {
                    scoreValueArray[rowInt] = scoreValueArray[rowInt + 1];
                    scoreValueArray[rowInt + 1] = swapHolder;
                } else {
                    scoreValueArray[rowInt] = scoreValueArray[rowInt - 1];
                    scoreValueArray[rowInt - 1] = swapHolder;
                }
                String newScoreValueString = " ,";
                for (j = 0; j < rowCount; j++) {
                    newScoreValueString += scoreValueArray[j] + ",";
                }
                prefsEditor.putString("scoreValues" + rubricId + studentName, newScoreValueString + " ");
            }

            // The same swap for per-row comments, padded with empty strings.
            if (prefs.contains("comments" + rubricId + studentName)) {
                String savedCommentsString = prefs.getString("comments" + rubricId + studentName, " , ");
                String[] splitComments = savedCommentsString.split(",");
                String[] commentArray = new String[rowCount];
                for (j = 0; j < rowCount; j++) {
                    if (splitComments.length > j + 2) commentArray[j] = splitComments[j + 1];
                    else commentArray[j] = "";
                }

                String swapHolder = commentArray[rowInt];
                if (moveDirection.equals("down")) {
                    commentArray[rowInt] = commentArray[rowInt + 1];
                    commentArray[rowInt + 1] = swapHolder;
                } else {
                    commentArray[rowInt] = commentArray[rowInt - 1];
                    commentArray[rowInt - 1] = swapHolder;
                }

                newCommentString = " ,";
                for (j = 0; j < rowCount; j++) {
                    newCommentString += commentArray[j] + ",";
                }
                prefsEditor.putString("comments" + rubricId + studentName, newCommentString + " ");
            }
        }
    }

    /* ACTIVITY MANAGEMENT */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the launch extras, sets up both cloud clients, builds the settings card and its
        // controls, then calls buildViews. Rubric data is loaded in onStart, not here.
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        final GlobalVar globalVariable = (GlobalVar) getApplicationContext();
        // Both flags come from GlobalVar and are read again in each onStart. refreshLayout uses
        // them to choose how comments show.
        isTrial = ((GlobalVar) getApplicationContext()).getEnabled();
        isDemoMode = globalVariable.getInProgress();

        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        dropboxToken = prefs.getString("dropboxToken", null);
        // A Dropbox client exists only when a token was stored, matching the check in
        // renameMediaForTitle.
        if (dropboxToken != null) {
            // Create Dropbox client
            DbxRequestConfig config = new DbxRequestConfig("RubricScorer2");
            dropboxClient = new DbxClientV2(config, dropboxToken);
        }

        Bundle extras = getIntent().getExtras();
        // The launching activity must supply scale, classInt, rubricInt and deviceType. Every size
        // in this activity is multiplied by scale.
        scale = extras.getFloat("scale");
        classInt = extras.getInt("classInt");
        rubricInt = extras.getInt("rubricInt");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");

        // Only a recreated activity restores the flags. onSaveInstanceState always stores
        // showInitialWarning as false.
        if (savedInstanceState != null) {
            showInitialWarning = savedInstanceState.getBoolean("showInitialWarning");
            showNewWarning = savedInstanceState.getBoolean("showNewWarning");
        }

        // Class 2, rubric 3 gives 203; ids stay distinct while rubricInt is below 100.
        rubricId = classInt * 100 + rubricInt;

        // Padding is 5 units, so scale 3 gives 15 pixels.
        padding = (int) (scale * 5);

        // Only "phone" and "stablet" devices are held in portrait.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Created here; onStart picks the account from the preferences.
        driveCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(driveScopes)).setBackOff( new ExponentialBackOff());
        final Point size = new Point();
        final Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Screen width in units of scale, used for the title width below; 1080 pixels at scale
        // 2.625 gives 411.
        screenWidthDp = (int) (size.x / scale);

        /* SET ACTIVITY LAYOUT */
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setElevation(5);
        // keep the toolbar below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(toolbar,  (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBarsInsets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        scrollView = new ScrollView(this);
        headerScroll = new ObservableScrollView(this);
        headerScroll.setScrollbarFadingEnabled(true);
        bodyScroll = new ObservableScrollView(this);
        bodyScroll.setScrollbarFadingEnabled(false);
        // Each scroll listener copies the new offset to the other view, so column headers stay
        // over their cells.
        headerScroll.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView,
                                        int x, int y, int oldx, int oldy) {
                getBodyScroll(EditRubric.this).scrollTo(x,y);
            }
        });
        bodyScroll.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView,
                                        int x, int y, int oldx, int oldy) {
                getHeaderScroll(EditRubric.this).scrollTo(x,y);
            }
        });
        /* BUILD ACTIVITY LAYOUT */
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));

        // add toolbar to rootLayout
        rootLayout.addView(toolbar);

        LinearLayout topButtonLayout = new LinearLayout(this);
        topButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        topButtonLayout.setGravity(Gravity.CENTER);

        ImageView menuIcon;
        menuIcon = new ImageView(this);
        menuIcon.setPadding(padding, padding, padding, padding);
        menuIcon.setImageResource(R.drawable.ic_dots);
        menuIcon.setColorFilter(ContextCompat.getColor(this, R.color.tint), PorterDuff.Mode.MULTIPLY);
        menuIcon.setPadding(padding, padding, padding, padding);

        LinearLayout menuIconLayout = new LinearLayout(this);
        menuIconLayout.setGravity(Gravity.CENTER);
        menuIconLayout.setPadding(padding * 2, 0, padding * 2, 0);
        menuIconLayout.setClickable(true);
        menuIconLayout.setBackgroundResource(selectableBackground.resourceId);
        menuIconLayout.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View view)
            {
                rubricOptionsPopup(menuIcon);
            }
        });
        menuIconLayout.addView(menuIcon);

        ImageView helpIcon;
        helpIcon = new ImageView(this);
        helpIcon.setPadding(padding, padding, padding, padding);
        helpIcon.setImageResource(R.drawable.ic_help_circle_outline);
        helpIcon.setColorFilter(ContextCompat.getColor(this, R.color.tint), PorterDuff.Mode.MULTIPLY);
        helpIcon.setPadding(padding, padding, padding, padding);

        LinearLayout helpIconLayout = new LinearLayout(this);
        helpIconLayout.setGravity(Gravity.CENTER);
        helpIconLayout.setPadding(padding * 2, 0, padding * 2, 0);
        helpIconLayout.setClickable(true);
        helpIconLayout.setBackgroundResource(selectableBackground.resourceId);
        helpIconLayout.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View view)
            {
                showDescriptionVideo();
            }
        });
        helpIconLayout.addView(helpIcon);

        int textWidth;
        // The title takes a third of the screen above 1000 units, half above 550, and otherwise 70
        // percent; 1080 pixels at 411 units gives 756.
        if (screenWidthDp > 1000) textWidth = screenWidth / 3;
        else if (screenWidthDp > 550) textWidth = screenWidth / 2;
        else textWidth = screenWidth * 7 / 10;

        titleText = new TextView(this);
        titleText.setBackgroundResource(selectableBackground.resourceId);
        titleText.setWidth(textWidth);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleText.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        titleText.setPadding(padding, padding, padding, padding);
        // Tapping the title opens the same options popup as the menu icon, anchored to the icon.
        titleText.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View view)
            {
                rubricOptionsPopup(menuIcon);
            }
        });

        topButtonLayout.addView(helpIconLayout);
        topButtonLayout.addView(titleText);
        topButtonLayout.addView(menuIconLayout);

        LinearLayout cardTopLayout = new LinearLayout(this);
        cardTopLayout.setOrientation(LinearLayout.VERTICAL);
        cardTopLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        cardTopLayout.setGravity(Gravity.CENTER);
        cardTopLayout.setElevation(5);

        LinearLayout cardlistLayout = new LinearLayout(this);
        cardlistLayout.setOrientation(LinearLayout.HORIZONTAL);
        cardlistLayout.setGravity(Gravity.CENTER);

        LinearLayout valuesLayout = new LinearLayout(this);
        valuesLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rowCountLayout = new LinearLayout(this);
        rowCountLayout.setOrientation(LinearLayout.HORIZONTAL);
        int valueLayoutWidth = (int)(150 * scale);

        TextView rowCountLabel = new TextView(this);
        rowCountLabel.setText(getString(R.string.number_rows));
        rowCountLabel.setWidth(valueLayoutWidth);
        rowCountLabel.setPadding(padding, padding, padding, padding);
        rowCountLabel.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        rowCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        rowCountText = new TextView(this);
        rowCountText.setPadding(padding * 3, padding, padding * 3, padding);
        rowCountText.setTextColor(ContextCompat.getColor(this, R.color.tint));
        rowCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        rowCountText.setClickable(true);
        rowCountText.setBackgroundResource(selectableBackground.resourceId);
        rowCountText.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View view)
            {
                selectRowPopup(rowCountText);
            }
        });
        rowCountLayout.addView(rowCountLabel);
        rowCountLayout.addView(rowCountText);

        LinearLayout columnCountLayout = new LinearLayout(this);
        columnCountLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView columnCountLabel = new TextView(this);
        columnCountLabel.setPadding(padding, padding, padding, padding);
        columnCountLabel.setText(getString(R.string.number_columns));
        columnCountLabel.setWidth(valueLayoutWidth);
        columnCountLabel.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        columnCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        columnCountText = new TextView(this);
        columnCountText.setPadding(padding * 3, padding, padding * 3, padding);
        columnCountText.setTextColor(ContextCompat.getColor(this, R.color.tint));
        columnCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        columnCountText.setClickable(true);
        columnCountText.setBackgroundResource(selectableBackground.resourceId);
        columnCountText.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View view)
            {
                selectColumnPopup(columnCountText);
            }
        });

        columnCountLayout.addView(columnCountLabel);
        columnCountLayout.addView(columnCountText);

        LinearLayout percentLayout = new LinearLayout(this);
        percentLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView percentPossibleLabel = new TextView(this);
        percentPossibleLabel.setText(getString(R.string.percent_possible_points));
        percentPossibleLabel.setPadding(padding, padding, padding, padding);
        percentPossibleLabel.setWidth(valueLayoutWidth);
        percentPossibleLabel.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        percentPossibleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        percentTextView = new TextView(this);
        percentTextView.setPadding(padding, padding, padding, padding);
        percentTextView.setTextColor(ContextCompat.getColor(this, R.color.tint));
        percentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        percentTextView.setClickable(true);
        percentTextView.setBackgroundResource(selectableBackground.resourceId);
        percentTextView.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View view)
            {
                showPercentDialog();
            }
        });

        percentLayout.addView(percentPossibleLabel);
        percentLayout.addView(percentTextView);

        valuesLayout.addView(rowCountLayout);
        valuesLayout.addView(columnCountLayout);
        valuesLayout.addView(percentLayout);

        LinearLayout includeCommentsLayout = new LinearLayout(this);
        includeCommentsLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView includeCommentsLabel = new TextView(this);
        includeCommentsLabel.setPadding(padding, padding, padding, padding);
        includeCommentsLabel.setText(getString(R.string.comments_hidden));
        includeCommentsLabel.setWidth(valueLayoutWidth);
        includeCommentsLabel.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        includeCommentsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        includeCommentsSwitch = new SwitchCompat(this);
        // Unlike the other two switches, this one has no same-state guard. setChecked calls it
        // only on a real change, and each call stores the value and redraws.
        includeCommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) includeComments = true;
                else includeComments = false;
                prefsEditor.putBoolean("includeComments" + rubricId, includeComments);
                prefsEditor.commit();
                refreshLayout();
            }
        });

        includeCommentsLayout.addView(includeCommentsLabel);
        includeCommentsLayout.addView(includeCommentsSwitch);

        LinearLayout reverseOrderLayout = new LinearLayout(this);
        reverseOrderLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView reverseOrderLabel = new TextView(this);
        reverseOrderLabel.setPadding(padding, padding, padding, padding);
        reverseOrderLabel.setText(getString(R.string.reverse_order));
        reverseOrderLabel.setWidth(valueLayoutWidth);
        reverseOrderLabel.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        reverseOrderLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        reverseOrderSwitch = new SwitchCompat(this);
        reverseOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The warning appears only when the user turns the switch on.
                if (isChecked == reverseOrder) return;
                if (isChecked){
                    reverseOrder = true;
                    showMessage(getString(R.string.warning), getString(R.string.reverse_order_warning));
                }
                else reverseOrder = false;
                prefsEditor.putBoolean("reverseOrder" + rubricId, reverseOrder);
                prefsEditor.commit();
            }
        });

        reverseOrderLayout.addView(reverseOrderLabel);
        reverseOrderLayout.addView(reverseOrderSwitch);

        LinearLayout rowWeightingLayout = new LinearLayout(this);
        rowWeightingLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView rowWeightingLabel = new TextView(this);
        rowWeightingLabel.setPadding(padding, padding, padding, padding);
        rowWeightingLabel.setText(getString(R.string.row_weighting));
        rowWeightingLabel.setWidth(valueLayoutWidth);
        rowWeightingLabel.setTextColor(ContextCompat.getColor(this, R.color.dark_text));
        rowWeightingLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        customWeightSwitch = new SwitchCompat(this);
        customWeightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == customRowWeighting) return; // state set by loadSettings
                if (isChecked) {
                    customRowWeighting = true;
                    // Keeps the loaded weights the first time the user changes the switch in this
                    // instance; any later turn-on overwrites them with defaults. If the rubric
                    // opens with weighting off, turning it on keeps the stored weights, while
                    // turning it off and on again resets them.
                    if (!firstWeighting) applyDefaultWeights();
                }
                else customRowWeighting = false;
                prefsEditor.putBoolean("customRowWeighting" + rubricId, customRowWeighting);
                prefsEditor.commit();
                firstWeighting = false;
                refreshLayout();
            }
        });

        rowWeightingLayout.addView(rowWeightingLabel);
        rowWeightingLayout.addView(customWeightSwitch);

        LinearLayout switchLayout = new LinearLayout(this);
        switchLayout.setOrientation(LinearLayout.VERTICAL);
        switchLayout.addView(includeCommentsLayout);
        switchLayout.addView(reverseOrderLayout);
        switchLayout.addView(rowWeightingLayout);

        cardlistLayout.addView(valuesLayout);
        cardlistLayout.addView(switchLayout);

        //card top layout
        cardTopLayout.addView(topButtonLayout);
        cardTopLayout.addView(cardlistLayout);
        rootLayout.addView(cardTopLayout);

        setContentView(rootLayout);

        // buildViews runs after setContentView and appends the grid below the card in rootLayout.
        // The scroll views and selectableBackground it needs are set above.
        buildViews();

        initialized = true;
        viewsReady = true;
    }

    android.view.View.OnClickListener columnHeaderClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Column header tags are 100 + column, so tag 103 opens column 3.
            int selectedItem = (int)(v.getTag()) - 100;
            openColumnHeaderEditor(selectedItem);
        }
    };
    android.view.View.OnClickListener rowHeaderClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Row header tags are 110 + row, and the popup is anchored to that row header.
            int selectedItem = (int)(v.getTag()) - 110;
            showRowPopup(rowHeaderLayouts[selectedItem], selectedItem);
        }
    };
    android.view.View.OnClickListener cellClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tag 234 gives 34, which splits into row 3 and column 4.
            int selectedItem = (int)(v.getTag()) - 200;
            int rowInt = selectedItem / 10;
            int columnInt = selectedItem % 10;
            openCellEditor(rowInt, columnInt);
        }
    };
    android.view.View.OnClickListener positiveCommentClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Positive comment tags start at 130 and negative ones at 150, so row 19's tags 149
            // and 169 stay in separate ranges.
            int rowInt = (int)(v.getTag()) - 130;
            openCommentEditor("positive", rowInt);
        }
    };
    android.view.View.OnClickListener negativeCommentClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int rowInt = (int)(v.getTag()) - 150;
            openCommentEditor("negative", rowInt);
        }
    };

    /**
     * Static accessors let the scroll listeners reach the two scroll views of a given instance.
     */
    static ObservableScrollView getHeaderScroll(EditRubric as) {
        return as.headerScroll;
    }

    static ObservableScrollView getBodyScroll(EditRubric as) {
        return as.bodyScroll;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //get id of selected item
        if (id == android.R.id.home) //this is the back arrow
        {
            // Hides the keyboard before closing so it does not stay open over the previous screen.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Always false, so a recreated instance skips the initial point-order check.
        savedInstanceState.putBoolean("showInitialWarning", false);
        savedInstanceState.putBoolean("showNewWarning", showNewWarning);
    }

    @Override
    public void onStart() {
        // Runs on first show and on every return, for example from EditCells, so edits stored
        // elsewhere are reloaded and redrawn each time.
        super.onStart();

        final GlobalVar globalVariable = (GlobalVar) getApplicationContext();
        isTrial = globalVariable.getEnabled();
        isDemoMode = globalVariable.getInProgress();
        // driveService is built only when an account name is stored; otherwise it keeps its
        // earlier value.
        driveCredential.setSelectedAccountName(prefs.getString("driveAccountName", null));
        if (driveCredential.getSelectedAccountName() != null) {
            driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential)
                    .setApplicationName(getString(R.string.app_name)).build();
        }

        //pull save rubric names data and put it in array
        loadRubricNames();

        //pull settings from prefs
        loadSettings();

        // Redraws after both loads. loadSettings has already set the counts and arrays that
        // refreshLayout reads.
        refreshLayout();

        // Checked once, on the first start of an instance created without saved state.
        if (showInitialWarning) {
            showInitialWarning = false;
            checkPointsAscending();
        }
        if (showNewWarning) {
            //after returning from the column header editor
            showNewWarning = false;
            checkPointsAscending();
        }

    }

    /* POPUP MENUS */
    public void rubricOptionsPopup(final View view) {

        // Item ids follow the list order: 0 title, 1 copy from another rubric, 2 paste, 3 export,
        // 4 clear.
        PopupMenu popup = new PopupMenu(this, view);
        String [] popupItems = {getString(R.string.edit_rubric_title), getString(R.string.import_rubric), getString(R.string.paste_rubric), getString(R.string.export_rubric), getString(R.string.clear_rubric)};
        int i;
        for (i = 0; i < popupItems.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, popupItems[i]);
        }

        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {

                    showTitleDialog();
                }
                if (item.getItemId() == 1) {
                    showLoadRubricDialog();
                }
                if (item.getItemId() == 2) {
                    showImportHelp();
                }
                if (item.getItemId() == 3) {
                    // The file name is the title with path characters replaced by "-", so "Essay:
                    // Final" exports as "Essay- Final.csv".
                    String defaultFileName = titleText.getText().toString().replaceAll("[\\\\/?:\"*><|]", "-") + ".csv";
                    exportCsv(defaultFileName);
                }
                // Clear is matched by its title, which belongs to item 4.
                if (item.getTitle().toString().equals(getString(R.string.clear_rubric))) {
                    confirmReset();
                }

                return true;
            }
        });
        popup.show();
    }
    public void selectColumnPopup(final View view) {

        PopupMenu popup = new PopupMenu(this, view);
        String[] popupItems = new String[]{"2", "3", "4", "5", "6", "7", "8", "9", "10"};
        int i;
        for (i = 0; i < popupItems.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, popupItems[i]);

        }

        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Ids 0 to 8 map to counts 2 to 10.
                columnCount = item.getItemId() + 2;
                columnCountText.setText(columnCount + "");
                if (percentPoints.equals("")) percentTextView.setText(columnPoints [columnCount - 1] * rowCount + "");
                refreshLayout();
                // The live data is saved under the new count. A smaller count drops trailing
                // columns from storage, and a larger one stores whatever the arrays hold for the
                // added columns. Cells are flattened again with the new count, so loadSettings
                // indexes them correctly.
                saveColumnHeaders();
                saveRowHeaders();
                saveCellDescriptions();
                saveQuickComments();
                prefsEditor.commit();
                return true;
            }
        });
        popup.show();
    }
    public void selectRowPopup(final View view) {

        PopupMenu popup = new PopupMenu(this, view);
        String[] popupItems = new String[]{"2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};
        int i;
        for (i = 0; i < popupItems.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, popupItems[i]);

        }

        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Ids 0 to 18 map to counts 2 to 20.
                rowCount = item.getItemId() + 2;
                rowCountText.setText(rowCount + "");
                if (percentPoints.equals("")) percentTextView.setText(columnPoints [columnCount - 1] * rowCount + "");

                // Any change of row count resets the weights to the default table for the new
                // count, whether or not weighting is on.
                applyDefaultWeights();
                refreshLayout();
                saveColumnHeaders();
                saveRowHeaders();
                saveCellDescriptions();
                saveQuickComments();
                prefsEditor.commit();
                return true;
            }
        });
        popup.show();
    }

    /* RENAME PHOTOS AND AUDIO */
    private class RenameDropboxMediaTask extends AsyncTask {
        /**
         * execute receives the String[] itself as its varargs array, so the cast in doInBackground
         * holds.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return renameInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onMovesDone((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("RUB33", "renaming dropbox photos");
        }

        /**
         * Moves each recorded file in the Dropbox RubricPhotos and RubricAudio folders from its
         * old name to its new one. A failure on one file is swallowed, so the rest still run.
         */
        protected String renameInBackground(String... strings) {
            // run through photoNames and rename each file
            int i;
            for (i = 0; i < photoCount; i++) {
                try {
                    dropboxClient.files().moveV2("/RubricPhotos/" + photoOldNames[i], "/RubricPhotos/" + photoNewNames[i]);
                } catch (Exception e) {
                }
            }
            for (i = 0; i < audioCount; i++) {
                try {
                    dropboxClient.files().moveV2("/RubricAudio/" + audioOldNames[i], "/RubricAudio/" + audioNewNames[i]);
                } catch (Exception e) {
                }
            }
            return null;
        }

        protected void onMovesDone(String output) {
        }
    }

    /**
     * Renames the recorded media in Google Drive. It finds or creates a "Rubric Scorer" folder at
     * the root, then its RubricPhotos and RubricAudio subfolders, and renames every file there
     * that has an old name. Any IOException ends the whole run.
     */
    private class RenameDriveMediaTask extends AsyncTask {
        /**
         * Search state for one run; each execution uses a new task instance.
         */
        boolean foundRubricFolder = false, foundPhotosFolder = false, foundAudioFolder = false;
        String errorMessage = "";
        String rubricFolderId = "", photosFolderId = "", audioFolderId = "";

        @Override
        protected Object doInBackground(Object[] objects) {
            return syncInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSyncDone((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String syncInBackground(String... strings) {
            try {
                //check if Rubric Scorer folder exists
                String pageToken = null;
                do {
                    // Pages through every match. If several folders share the name, the last id
                    // seen is used.
                    FileList result = driveService.files().list().setQ("name='Rubric Scorer' and mimeType='application/vnd.google-apps.folder' and trashed = false").setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();
                    for (com.google.api.services.drive.model.File file: result.getFiles()) {
                        rubricFolderId = file.getId();
                        foundRubricFolder = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                // Without a match the folder is created in the root, so the subfolder searches
                // have a parent.
                if (!foundRubricFolder) {
                    //create the folder if not found
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setName("Rubric Scorer");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    rubricFolderId = file.getId();
                }

                //check if RubricPhotos folder exists
                pageToken = null;
                do {
                    // Subfolders are matched by name inside the rubric folder and created there
                    // when missing.
                    FileList result = driveService.files().list().setQ("name='RubricPhotos' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'").setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();
                    for (com.google.api.services.drive.model.File file: result.getFiles()) {
                        photosFolderId = file.getId();
                        foundPhotosFolder = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                if (!foundPhotosFolder) {
                    //create the folder if not found
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricFolderId));
                    fileMetadata.setName("RubricPhotos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    photosFolderId = file.getId();
                }

                //rename the photo files
                Log.e("RUB33", "renaming Drive photos");
                int j;
                // For each recorded photo, every file with the old name in the photos folder is
                // renamed to the new name.
                for (j = 0; j < photoCount; j++) {
                    pageToken = null;
                    do {
                        // escape quotes and backslashes for the Drive query
                        FileList result = driveService.files().list().setQ("name='" + photoOldNames[j].replace("\\", "\\\\").replace("'", "\\'") + "' and '" + photosFolderId + "' in parents")
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name, size)")
                                .setPageToken(pageToken)
                                .execute();

                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            Log.e("RUB33", "original photos: " + photoOldNames[j] + " " + file.getId());

                            String fileId = file.getId();
                            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                            fileMetadata.setName(photoNewNames [j]);
                            // The update sets only the name, so the file keeps its folder and
                            // content.
                            driveService.files().update(fileId, fileMetadata).execute();
                        }
                        pageToken = result.getNextPageToken();
                    } while (pageToken != null);
                }


                //check if RubricAudio folder exists
                pageToken = null;
                do {
                    // Audio follows the same find-or-create and rename steps as the photos, inside
                    // the same rubric folder.
                    FileList result = driveService.files().list().setQ("name='RubricAudio' and '" + rubricFolderId + "' in parents and mimeType='application/vnd.google-apps.folder'").setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();
                    for (com.google.api.services.drive.model.File file: result.getFiles()) {
                        audioFolderId = file.getId();
                        foundAudioFolder = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                if (!foundAudioFolder) {
                    //create the folder if not found
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(rubricFolderId));
                    fileMetadata.setName("RubricAudio");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                    audioFolderId = file.getId();
                }

                //rename the audio files
                Log.e("RUB33", "renaming Drive photos");
                for (j = 0; j < audioCount; j++) {
                    pageToken = null;
                    do {
                        // escape quotes and backslashes for the Drive query
                        FileList result = driveService.files().list().setQ("name='" + audioOldNames[j].replace("\\", "\\\\").replace("'", "\\'") + "' and '" + audioFolderId + "' in parents")
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name, size)")
                                .setPageToken(pageToken)
                                .execute();

                        for (com.google.api.services.drive.model.File file : result.getFiles()) {
                            Log.e("RUB33", "original audio: " + audioOldNames[j] + " " + file.getId());

                            String fileId = file.getId();
                            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                            fileMetadata.setName(audioNewNames [j]);
                            driveService.files().update(fileId, fileMetadata).execute();
                        }
                        pageToken = result.getNextPageToken();
                    } while (pageToken != null);
                }


            } catch (IOException e) {
                errorMessage = e.toString();
                Log.e("RUB33", errorMessage);
                // When the error needs the user's consent, the intent it carries is started with
                // request code 1001.
                if (e instanceof UserRecoverableAuthIOException) {
                    Intent intent = ((UserRecoverableAuthIOException) e).getIntent();
                    startActivityForResult(intent, 1001);
                }
                return null;
            }
            return null;
        }

        protected void onSyncDone(String output) {
        }
    }

}
