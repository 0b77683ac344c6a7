/*
 * Lets the user edit one free-text general comment tied to a rubric and a student. onCreate reads
 * the ids and names from the intent, shows the student and rubric names above a multi-line field,
 * and fills the field with restored text or the decoded stored comment. saveComment encodes and
 * commits the text when the user goes back or taps home.
 */
package com.apps.ips.rubricscorer2;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputLayout;

public class EditGeneralComments extends AppCompatActivity {




    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    int privateMode = MODE_PRIVATE;

    String deviceType;
    /**
     * Display density, used for padding and to work out the width in dp.
     */
    float density;
    int padding;

    int screenWidth;
    int screenHeight;
    int dpWidth;
    int dpHeight;

    /**
     * Names are only displayed; the two ids form the storage key.
     */
    String studentName;
    String rubricName;
    String studentId;
    int rubricId;

    TextInputLayout commentLayout;
    EditText commentField;
    /**
     * Stored, encoded comment, "" if none exists yet.
     */
    String savedComment;


    /**
     * Replaces commas with "*!" and "\n" with "#!", the reverse of what onCreate decodes, then
     * commits synchronously so the text is stored before finish.
     */
    public void saveComment(){

        String encodedComment = commentField.getText().toString().replace(",","*!");
        encodedComment = encodedComment.replace("\n","#!");

        // Key joins both ids with no separator: rubric 3 and student "12" give
        // "generalComments312".
        editor.putString("generalComments" + rubricId + studentId, encodedComment);
        editor.commit();

    }

    /**
     * Going back saves the comment before closing.
     */
    @Override
    public void onBackPressed() {

       saveComment();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("UserDB", privateMode);
        editor = prefs.edit();

        Bundle intentBundle = getIntent().getExtras();
        deviceType = intentBundle.getString("deviceType");
        studentName = intentBundle.getString("studentName");
        rubricName = intentBundle.getString("rubricName");
        // Decodes stored commas so the name displays correctly.
        rubricName = rubricName.replace("*!",",");
        studentId = intentBundle.getString("studentIdString");
        rubricId = intentBundle.getInt("rubricIdInt");


        density = getResources().getDisplayMetrics().density;
        padding = (int) (5 * density);

        // Phones and "stablet" devices are locked to portrait.
        if (deviceType.equals("phone") || deviceType.equals("stablet")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        dpWidth = (int) (screenWidth/density);
        dpHeight = (int) (screenHeight/density);

        // Set the action bar/ tool bar:
        Toolbar myToolbar = new Toolbar(this);
        myToolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.white));

        setSupportActionBar(myToolbar);
        myToolbar.setTitle(""); // Sets title

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        myToolbar.setElevation(10);


        // Sets the toolbar's top margin to the system-bar inset so it sits below the status bar,
        // then consumes the insets.
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (view, windowInsets) -> {

            androidx.core.graphics.Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());


            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mlp.topMargin = inset.top;
            view.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout MainLinearLayout = new LinearLayout(this);
        MainLinearLayout.setOrientation(LinearLayout.VERTICAL);
        MainLinearLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
        MainLinearLayout.addView(myToolbar);


        ScrollView MainScrollView = new ScrollView(this);
        MainLinearLayout.addView(MainScrollView);

        LinearLayout ScrollViewLinearLayout = new LinearLayout(this);
        ScrollViewLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ScrollViewLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);



        // Create a LinearLayout to hold the texts:


        LinearLayout editLayout = new LinearLayout(this);
        editLayout.setOrientation(LinearLayout.VERTICAL);
        editLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        editLayout.setPadding(padding * 2, padding, padding * 2, padding);

        // Wider than 700dp: a 600dp centred column; otherwise full screen width.
        if (dpWidth > 700) {
            editLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * density), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            editLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollViewLinearLayout.addView(editLayout);
        MainScrollView.addView(ScrollViewLinearLayout);


        // Add views: (student name, rubric name, then a multi-line EditText)
        TextView studentNameTextView = new TextView(this);
        studentNameTextView.setGravity(Gravity.CENTER);
        studentNameTextView.setTextSize(18);
        studentNameTextView.setText(studentName);


        TextView rubricNameTextView = new TextView(this);
        rubricNameTextView.setGravity(Gravity.CENTER);
        rubricNameTextView.setTextSize(16);
        rubricNameTextView.setText(rubricName);
        rubricNameTextView.setPadding(0,0,0,padding*3);

        studentNameTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
        rubricNameTextView.setTextColor(ContextCompat.getColor(this, R.color.black));

        commentLayout = new TextInputLayout(this);
        commentLayout.setHint(getString(R.string.tallyStudents_generalCommentsHint));
        commentLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        commentField = new EditText(this);
        commentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        commentField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentField.setSingleLine(false);
        commentField.requestFocus();

        commentLayout.addView(commentField);

        editLayout.addView(studentNameTextView);
        editLayout.addView(rubricNameTextView);
        editLayout.addView(commentLayout);

        // Defaults to "" so a first edit starts empty.
        savedComment = prefs.getString("generalComments" + rubricId + studentId, "");

        // Restored text takes precedence over stored text, so unsaved edits survive recreation.
        if (savedInstanceState != null) {
            commentField.setText(savedInstanceState.getString("comments"));
        } else {
            commentField.setText(savedComment.replace("*!",",").replace("#!","\n"));
        }



        setContentView(MainLinearLayout);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tallying_students, menu);
        return true;
    }

    /**
     * Home hides the keyboard, saves and finishes, like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: // User clicked home button

                View v = getCurrentFocus();

                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                saveComment();

                finish();
                break;

        }



        return super.onOptionsItemSelected(item);

    }
    /**
     * Saves the field's current, unencoded text under the key onCreate restores from.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("comments", commentField.getText().toString());

    }

}
