/*
 * Lets the user edit one part of a stored rubric: a column header with its points, a row header
 * with its weight, one cell's text, or one row's five positive or five negative quick comments.
 * The intent extra "type" picks the mode. onCreate reads the matching comma-separated lists from
 * the "UserDB" preferences for rubricId, decodes them into the arrays and builds only that mode's
 * fields. saveValues re-encodes the edited entry, rebuilds the whole list and commits it when the
 * user goes back or taps home. onSaveInstanceState keeps unsaved field text across recreation.
 */
package com.apps.ips.rubricscorer2;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;

public class EditCells extends AppCompatActivity {


    /**
     * Shared text field holding the column header, row header or cell text, depending on type.
     */
    EditText headerField;
    TextInputLayout headerLayout;

    String deviceType;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    float scale;
    int privateMode = MODE_PRIVATE;
    /**
     * Mode selector set from the intent; saveValues, onCreate and onSaveInstanceState all branch
     * on it.
     */
    String type = "";
    /**
     * Appended to every preference key, so each rubric has its own set of lists.
     */
    int rubricId = 0;
    /**
     * Sizes every row-indexed array when the object is built, so rowCount must not exceed it.
     */
    int maxRows = 20;
    /**
     * Both counts come from the stored header lists in onCreate, and only in the modes that read
     * those lists; otherwise they stay 0.
     */
    int rowCount = 0;
    int columnCount = 0;

    /**
     * Column and row being edited, passed in by the caller.
     */
    int columnIndex = 0;

    int rowIndex = 0;


    EditText pointsField;
    TextInputLayout pointsLayout;
    EditText weightField;
    TextInputLayout weightLayout;


    /**
     * Row arrays use maxRows; column arrays are fixed at 10.
     */
    String[] rowHeaders = new String[maxRows];
    String[] columnHeaders = new String[10];

    /**
     * All ten point values are kept and saved, even past columnCount.
     */
    double[] columnPoints = new double[10];

    /**
     * 0 wherever a stored weight is missing or not an int.
     */
    int[] rowWeights = new int[maxRows];
    boolean useRowWeighting = false;

    /**
     * Row-major grid of cell texts in their stored, encoded form.
     */
    String[][] cellTexts = new String[maxRows][10];

    /**
     * Ten slots per row: 0-4 hold positive comments, 5-9 negative ones.
     */
    String[][] quickComments = new String[maxRows][10];

    int screenWidth;
    int screenHeight;
    int dpWidth;

    int padding;

    /**
     * Five fields that edit one half of a row's ten comment slots.
     */
    EditText[] commentFields = new EditText[5];

    TextInputLayout[] commentLayouts = new TextInputLayout[5];

    /**
     * "negative" selects slots 5-9.
     */
    String commentType;


    /**
     * Writes only the current mode's data. It updates one array entry, rebuilds the entire list
     * for that key and commits synchronously. Commas become "*!" and line breaks "#!", so user
     * text cannot add list separators.
     */
    public void saveValues(){

        if (type.equals("columnHeader")) {


            // Whitespace-only headers are stored as ""; other headers are stored untrimmed.
            if (headerField.getText().toString().trim().equals("")) {
                columnHeaders[columnIndex] = "";
            } else {
                columnHeaders[columnIndex] = headerField.getText().toString().replace(",", "*!").replace("\r\n","#!").replace("\n","#!").replace("\r","#!");
            }


            // Empty or unparsable points default to the column position: index 2 gives 3.0. A
            // comma is read as a decimal point, so "2,5" gives 2.5.
            if (pointsField.getText().toString().equals("")) {
                columnPoints[columnIndex] = columnIndex + 1;
            } else {
                try {
                    columnPoints[columnIndex] = Double.parseDouble(pointsField.getText().toString().trim().replace(",","."));

                } catch (NumberFormatException e) {
                    columnPoints[columnIndex] = columnIndex + 1;
                }
            }

            // Lists are wrapped as " ," + items + " ", so splitting on "," gives placeholder
            // entries at both ends and item count = length - 2.
            String newList = " ,";
            for (int c = 0; c<columnCount; c++){
                newList = newList + columnHeaders[c] + ",";
            }
            newList = newList + " ";

            editor.putString("columnHeaders" + rubricId, newList);


            newList = " ,";
            // Writes all ten points as doubles, such as "3.0", which onCreate parses back.
            for (int c = 0; c<10; c++){
                newList = newList + columnPoints[c] + ",";
            }
            newList = newList + " ";

            editor.putString("columnPoints" + rubricId, newList);

            // commit runs synchronously, so the data is stored before finish.
            editor.commit();

        }

        if (type.equals("rowHeader")) {



            if (headerField.getText().toString().trim().equals("")) {
                rowHeaders[rowIndex] = "";
            } else {
                rowHeaders[rowIndex] = headerField.getText().toString().replace(",", "*!").replace("\r\n","#!").replace("\n","#!").replace("\r","#!");
            }

            // An empty weight, or one too long for an int, means 0.
            if (!weightField.getText().toString().equals("")) {
                try {
                    rowWeights[rowIndex] = Integer.parseInt(weightField.getText().toString());
                } catch (NumberFormatException e) {
                    rowWeights[rowIndex] = 0;
                }
            } else {
                rowWeights[rowIndex] = 0;
            }

            // Rebuilds all rowCount headers, not only the edited one.
            String newList = " ,";
            for (int c = 0; c<rowCount; c++){
                newList = newList + rowHeaders[c] + ",";
            }
            newList = newList + " ";

            editor.putString("rowHeaders" + rubricId, newList);

            // With weighting off, the stored weight list is left unchanged.
            if (useRowWeighting){
                newList = " ,";
                for (int c = 0; c<rowCount; c++){
                    newList = newList + rowWeights[c] + ",";
                }
                newList = newList + " ";

                editor.putString("customWeightingValues" + rubricId, newList);
            }

            editor.commit();


        }
        if (type.equals("cells")) {

            // Cell text is not trimmed; an empty field is stored as "".
            cellTexts[rowIndex][columnIndex] = headerField.getText().toString().replace(",", "*!").replace("\r\n","#!").replace("\n","#!").replace("\r","#!");

            // Row-major order, matching the index 1 + r*columnCount + c used to read it back.
            String newList = " ,";
            for (int r = 0; r<rowCount; r++){
                for (int c = 0; c<columnCount; c++){
                    newList = newList + cellTexts[r][c] + ",";
                }
            }
            newList = newList + " ";

            editor.putString("cellDescriptions" + rubricId, newList);

            editor.commit();

        }

        if (type.equals("comments")) {


            // Positive comments go to slots 0-4; "negative" shifts them to 5-9.
            int startPoint = 0;

            if (commentType.equals("negative")){
                startPoint = 5;
            }

            for (int i = 0; i<5; i++) {
                // Line breaks become spaces here rather than "#!": "\r\n" gives two spaces and
                // "\n" four.
                quickComments[rowIndex][i + startPoint] = commentFields[i].getText().toString().replace(",", "*!").replace("\r\n","  ").replace("\n","    ").replace("\r","  ");
            }

            String newList = " ,";
            // Writes ten slots for every row up to rowCount. Rows without stored comments come out
            // as "" because onCreate cleared the array.
            for (int r = 0; r<rowCount; r++){
                for (int c = 0; c<10; c++) {
                    newList = newList + quickComments[r][c] + ",";
                }
            }
            newList = newList + " ";
            editor.putString("quickComments" + rubricId, newList);




            editor.commit();

        }


    }

    /**
     * Going back saves first, so edits are kept without an explicit save.
     */
    @Override
    public void onBackPressed() {

        saveValues();
        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same preference file and keys as the rest of the rubric data.
        prefs = getSharedPreferences("UserDB", privateMode);
        editor = prefs.edit();

        Bundle intentBundle = getIntent().getExtras();

        // scale comes from the caller and serves as the dp-to-pixel factor below.
        scale = intentBundle.getFloat("scale");
        rubricId = intentBundle.getInt("rubricID");
        deviceType = intentBundle.getString("deviceType");
        type = intentBundle.getString("type");
        columnIndex = intentBundle.getInt("columnInt");
        rowIndex = intentBundle.getInt("rowInt");
        useRowWeighting = intentBundle.getBoolean("useRowWeighting");
        commentType = intentBundle.getString("commentType");


        // Phones and "stablet" devices are locked to portrait.
        if (deviceType.equals("phone") || deviceType.equals("stablet")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        dpWidth = (int) (screenWidth/ scale);

        // padding around the edit fields:
        padding = (int) (5 * scale);




        // Set the action bar:
        Toolbar myToolbar = new Toolbar(this);
        myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(myToolbar);


        myToolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);





        // Pushes the toolbar below the status bar by setting its top margin to the system-bar
        // inset.
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (view, windowInsets) -> {

            androidx.core.graphics.Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());


                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    mlp.topMargin = inset.top;
                    view.setLayoutParams(mlp);

            // Returning CONSUMED stops the insets from reaching other views.
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout MainLinearLayout = new LinearLayout(this);
        MainLinearLayout.setOrientation(LinearLayout.VERTICAL);
        MainLinearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        MainLinearLayout.addView(myToolbar);


        ScrollView MainScrollView = new ScrollView(this);
        MainLinearLayout.addView(MainScrollView);

        LinearLayout ScrollViewLinearLayout = new LinearLayout(this);
        ScrollViewLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ScrollViewLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);



        // Create a LinearLayout to hold the texts:
        LinearLayout editLayout = new LinearLayout(this);
        editLayout.setOrientation(LinearLayout.VERTICAL);

        editLayout.setPadding(padding * 2, padding, padding * 2, padding);

        // Wider than 700dp: a 600dp column centred by the parent's gravity; otherwise full screen
        // width.
        if (dpWidth > 700) {
            editLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * scale), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            editLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollViewLinearLayout.addView(editLayout);
        MainScrollView.addView(ScrollViewLinearLayout);


        if (type.equals("columnHeader")) {
            // The default " ,,, " splits into [" ", "", "", " "], which gives two empty columns.
            String savedHeaders = prefs.getString("columnHeaders" + rubricId, " ,,, ");
            // The default gives points 1 to 10 at indices 1-10.
            String savedPoints = prefs.getString("columnPoints" + rubricId, " ,1,2,3,4,5,6,7,8,9,10, ");
            String[] headerStrings = savedHeaders.split(",");
            String[] pointStrings = savedPoints.split(",");

            columnCount = headerStrings.length - 2;
            Log.e("RUBBB",savedHeaders);

            for (int c = 0; c < columnCount; c++) {
                columnHeaders[c] = headerStrings[c + 1];
            }

            for (int c = 0; c < 10; c++) {
                // Assumes ten numeric entries after the leading placeholder, which saveValues
                // always writes.
                columnPoints[c] = Double.parseDouble(pointStrings[c + 1]);
            }

            // Places column points in correct format:
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            decimalFormat.setMinimumFractionDigits(0);
            decimalFormat.setMaximumFractionDigits(2);

            headerLayout = new TextInputLayout(this);
            headerLayout.setHint(getString(R.string.createRubric_columnHeadersActivity_columnTextHint));
            headerLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            headerField = new EditText(this);
            headerField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            headerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            headerField.setSingleLine(false);
            // Restored text takes precedence over stored text, so rotation keeps unsaved edits.
            if (savedInstanceState != null) {
                headerField.setText(savedInstanceState.getString("columnHeader"));
            } else {
                // Reverses saveValues' encoding so the user sees real commas and line breaks.
                headerField.setText(columnHeaders[columnIndex].replace("*!",",").replace("#!","\n"));
            }


            pointsLayout = new TextInputLayout(this);
            pointsLayout.setHint(getString(R.string.editCells_colPointsText));
            pointsLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            pointsField = new EditText(this);
            pointsField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            pointsField.setSingleLine(true);
            if (savedInstanceState != null) {
                pointsField.setText(savedInstanceState.getString("columnPoints"));
            } else {
                pointsField.setText(decimalFormat.format(columnPoints[columnIndex]));
            }
            pointsField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);


            headerLayout.addView(headerField);
            pointsLayout.addView(pointsField);


            editLayout.addView(headerLayout);
            editLayout.addView(pointsLayout);




            headerField.requestFocus();


        }

        if (type.equals("rowHeader")){ // Adding a row header:

            String savedHeaders = prefs.getString("rowHeaders" + rubricId, " ,,, ");
            String savedWeights = prefs.getString("customWeightingValues" + rubricId, "");
            String[] headerStrings = savedHeaders.split(",");
            String[] weightingStrings = savedWeights.split(",");
            // With the default list, rowCount is 2.
            rowCount = headerStrings.length - 2;


            for (int r = 0; r<rowCount; r++){
                rowHeaders[r] = headerStrings[r+1];

                // Requires entry r+1 to exist and not be the trailing " ". The default "" splits
                // to length 1, so every weight becomes 0.
                if (weightingStrings.length>r+2) {

                    try {
                        rowWeights[r] = Integer.parseInt(weightingStrings[r + 1]);
                    } catch (NumberFormatException e){
                        rowWeights[r] = 0;
                    }
                } else {
                    rowWeights[r] = 0;
                }

            }


            headerLayout = new TextInputLayout(this);
            headerLayout.setHint(getString(R.string.createRubric_columnHeadersActivity_columnTextHint));
            headerLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            headerField = new EditText(this);
            headerField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            headerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            headerField.setSingleLine(false);
            if (savedInstanceState != null) {
                headerField.setText(savedInstanceState.getString("rowHeader"));
            } else {
                headerField.setText(rowHeaders[rowIndex].replace("*!",",").replace("#!","\n"));
            }
            headerField.requestFocus();

            weightLayout = new TextInputLayout(this);
            weightLayout.setHint(getString(R.string.createRubric_rowHeadersActivity_rowWeightingHint));
            weightLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            weightField = new EditText(this);
            weightField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            weightField.setInputType(InputType.TYPE_CLASS_NUMBER);
            weightField.setSingleLine(true);
            if (savedInstanceState != null) {
                weightField.setText(savedInstanceState.getString("rowWeighting"));
            } else {
                // Shows "0" when no weight is stored.
                weightField.setText(rowWeights[rowIndex] + "");
            }

            headerLayout.addView(headerField);
            weightLayout.addView(weightField);

            editLayout.addView(headerLayout);

            // Weight field only appears with weighting on; saveValues and onSaveInstanceState
            // check the same flag.
            if (useRowWeighting) {
                editLayout.addView(weightLayout);
            }

        }

        if (type.equals("cells")) {

            // The header lists are read here only to get the grid size.
            String savedList = prefs.getString("columnHeaders" + rubricId, " ,,, ");
            String[] splitList = savedList.split(",");

            columnCount = splitList.length - 2;


            savedList = prefs.getString("rowHeaders" + rubricId, " ,,, ");
            splitList = savedList.split(",");

            rowCount = splitList.length - 2;


            // Cells not present in the stored list become "" in the loop below.
            savedList = prefs.getString("cellDescriptions" + rubricId, " ,,,,, ");
            splitList = savedList.split(",");

            for (int r = 0; r<rowCount; r++){
                for (int c = 0; c<columnCount; c++){
                    // Row-major lookup, offset by 1 for the leading " ". A list shorter than the
                    // grid gives empty cells, and the trailing " " is not read as one.
                    if (splitList.length <= 2+(r*columnCount)+c) cellTexts[r][c] = "";
                    else cellTexts[r][c] = splitList[1+(r*columnCount)+c];
                }
            }

            headerLayout = new TextInputLayout(this);
            headerLayout.setHint(getString(R.string.rubricDesignerActivity_initialDescription_cells_hint));
            headerLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            headerField = new EditText(this);
            headerField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            headerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            headerField.setSingleLine(false);
            headerField.requestFocus();
            if (savedInstanceState != null) {
                headerField.setText(savedInstanceState.getString("cells"));
            } else {
                headerField.setText(cellTexts[rowIndex][columnIndex].replace("*!",",").replace("#!","\n"));
            }

            headerLayout.addView(headerField);

            editLayout.addView(headerLayout);
        }

        if (type.equals("comments")) {

            // Clears every slot so rows with no stored comments read "" instead of null.
            for (int r = 0; r < maxRows; r++) {
                for (int c = 0; c < 10; c++) {
                    quickComments[r][c] = "";
                }
            }

            String savedList = prefs.getString("rowHeaders" + rubricId, " ,,, ");
            String[] splitList = savedList.split(",");
            rowCount = splitList.length - 2;


            savedList = prefs.getString("quickComments" + rubricId, " , ");
            splitList = savedList.split(",");
            // Ten entries per row: a list of 3 rows splits into 32 parts, (32 - 2) / 10 = 3. The
            // default " , " gives 0 rows.
            int savedCommentRows = splitList.length - 2;

            savedCommentRows = savedCommentRows / 10;


            // Only stored rows are read; rows added since keep "".
            for (int r = 0; r < savedCommentRows; r++) {
                for (int c = 0; c < 10; c++) {
                    quickComments[r][c] = splitList[1 + (r * 10) + c];
                }
            }


            // Listeners are attached before setText below, so filling the fields also triggers
            // them.
            for (int i = 0; i < 5; i++) {
                commentLayouts[i] = new TextInputLayout(this);
                commentLayouts[i].setHint(getString(R.string.rubricDesignerActivity_quickComments_hint) + " " + (i + 1));
                commentLayouts[i].setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
                commentFields[i] = new EditText(this);
                commentFields[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                commentFields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                commentFields[i].setSingleLine(false);



                // Keeps one empty field visible after the last filled one, so a new comment can be
                // added without showing all five. Whole layouts are hidden.
                commentFields[i].addTextChangedListener(new TextWatcher() {

                    // Walks backwards so removing a character does not shift positions still to be
                    // checked.
                    public void afterTextChanged(Editable s) {

                        // Removes any new line breaks:
                        for (int i = s.length();i>0;i--) {
                            if(s.subSequence(i-1, i).toString().equals("\n"))
                                s.replace(i-1, i, "");
                        }

                        // One past the last non-empty field: fields 0 and 2 filled gives limit 3,
                        // so fields 0-3 show and 4 hides.
                        int limit = 0;

                        // Determines which field IS NOT EMPTY - we will display the NEXT FIELD after this one too.
                        for (int i = 0; i<5; i++) {
                            if (!commentFields[i].getText().toString().equals("")){

                                limit = i+1;
                            }

                        }

                        // Displays the fields we want the user to see:
                        if (limit == 5){
                            // Capped so the shown range stays within the five fields; with all
                            // five filled, all are shown.
                            limit = 4;
                        }
                        for (int i = 0; i<limit+1; i++) {
                            commentLayouts[i].setVisibility(View.VISIBLE);

                        }

                        // Hides the others:
                        for (int i = limit+1; i<5; i++) {
                            commentLayouts[i].setVisibility(View.GONE);

                        }

                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {


                    }
                });

                commentLayouts[i].addView(commentFields[i]);
                editLayout.addView(commentLayouts[i]);

            }


            // Same "one past last non-empty" rule as the watcher, applied once after all fields
            // are filled.
            int limit;

            if (savedInstanceState != null) {

                limit = 0;
                for (int i = 0; i<5; i++) {
                    commentFields[i].setText(savedInstanceState.getString("comments"+i));

                    if (!commentFields[i].getText().toString().equals("")){
                        limit = i+1;
                    }

                }

            } else {
                limit = 0;

                for (int i = 0; i< 5; i++) {
                    // Anything other than "positive" reads slots 5-9, matching saveValues' offset
                    // for "negative".
                    if (commentType.equals("positive")) {
                        commentFields[i].setText(quickComments[rowIndex][i].replace("*!",","));
                    } else {
                        commentFields[i].setText(quickComments[rowIndex][i+5].replace("*!",","));
                    }

                    if (!commentFields[i].getText().toString().equals("")) {
                        limit = i + 1;
                    }
                }
            }

            // Hides all five, then shows fields 0 to limit, so a new comment can go in the first
            // empty slot.
            for (int i = 0; i<5; i++) {
                commentLayouts[i].setVisibility(View.GONE);

            }

            if (limit == 5){
                limit = 4;
            }
            for (int i = 0; i<limit+1; i++) {
                commentLayouts[i].setVisibility(View.VISIBLE);

            }

            commentFields[0].requestFocus();

        }


        // Set only after the mode's views are added to editLayout.
        setContentView(MainLinearLayout);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tallying_students, menu);
        return true;
    }

    /**
     * Home behaves like back: hide the keyboard, save, finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: // User clicked home button

                View v = getCurrentFocus();

                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Hides the keyboard before the activity closes.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                saveValues();

                finish();
                break;

        }



        // Runs for every item, including home after finish.
        return super.onOptionsItemSelected(item);

    }
    /**
     * Keys match those onCreate reads when savedInstanceState is not null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (type.equals("columnHeader")) {

            outState.putString("columnHeader", headerField.getText().toString());
            outState.putString("columnPoints", pointsField.getText().toString());

        } else if (type.equals("rowHeader")){

            outState.putString("rowHeader", headerField.getText().toString());
            // Saved only when the weight field was shown.
            if (useRowWeighting) {
                outState.putString("rowWeighting", weightField.getText().toString());
            }
        } else if (type.equals("cells")){

            outState.putString("cells", headerField.getText().toString());

        } else {
            // Covers "comments" and any other type.
            for (int i = 0; i < 5; i++) {
                outState.putString("comments" + i, commentFields[i].getText().toString());
            }
        }
    }

}
