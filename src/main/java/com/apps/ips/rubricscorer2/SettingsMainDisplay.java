/*
 * Shows a settings screen, built entirely in code, where the user chooses how grades are
 * calculated and shown, whether PDF output uses color and includes a photo, and the two percentage
 * limits that split scores into three bands. All values live in the "UserDB" shared preferences.
 * The grade switches and the minimum percent are packed into one comma-separated scoreFormat
 * string, the limits into a scoreLimits string, and the average method and PDF flags sit under
 * their own keys. onCreate reads these values, builds the views, and then fills them through
 * loadScoreFormat and updateLimitLabels, which both need the views to exist first. Limit edits and
 * the average method are committed as soon as they are chosen, while switches, PDF flags and the
 * percent are written by saveScoreFormat only when the user leaves through back or the toolbar's
 * up arrow.
 */
package com.apps.ips.rubricscorer2;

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
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class SettingsMainDisplay extends AppCompatActivity {

    /**
     * Mode passed to getSharedPreferences in onCreate; MODE_PRIVATE keeps the "UserDB" file
     * readable only by this app.
     */
    int prefsMode = MODE_PRIVATE;
    /**
     * unit is 5 dp converted to pixels in onCreate and is the base step for every padding and
     * swatch size on the screen. screenWidthDp decides whether the content becomes a fixed-width
     * card.
     */
    int unit, screenWidth, screenHeight, screenWidthDp;
    /**
     * Mirrors field 6 of the scoreFormat string. editPercent changes it at once, but it reaches
     * storage only through saveScoreFormat.
     */
    int percent = 50;
    float scale;
    /**
     * averageCalc holds "mean" or "power". selectAveragePopup writes it, and onCreate shows any
     * value other than "mean" with the power-average label.
     */
    String scoreFormat, deviceType, averageCalc = "mean";
    SwitchCompat averageSwitch, percentSwitch, pointsSwitch, letterGradeSwitch, minimumPercentSwitch, pdfColorSwitch, pdfPhotoSwitch;
    TextView averageView, percentView, upperLabel, middleLabel, lowerLabel;
    /**
     * Percent bounds for the three score bands. editLimit accepts a new value only if lowerLimit
     * stays strictly below upperLimit.
     */
    int upperLimit = 70, lowerLimit = 50;
    /**
     * These values only seed the PDF switches in onCreate. saveScoreFormat stores the switch
     * states, not these fields.
     */
    boolean pdfColor = true, pdfIncludePhoto =  true;
    SharedPreferences prefs;
    /**
     * One editor is shared by every save path here. Each path calls commit, so its writes reach
     * storage before it returns.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Builds a three-button help dialog about grade calculation. The positive and neutral buttons
     * each open a web page through an ACTION_VIEW intent, so the system chooses the app that
     * displays it.
     */
    public void showGradingHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.grade_specs_title))
                .setMessage(getString(R.string.grade_specs))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.learn_more),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Uri webpage = Uri.parse("https://help.powerschool.com/t5/Learning-Standards-Based-Grading/What-is-the-Power-Law/ta-p/455");
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                                startActivity(webIntent);
                            }
                        })
                        .setNeutralButton(getString(R.string.video_hint),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Uri webpage = Uri.parse("https://www.youtube.com/watch?v=9eb1u6U7LKc");
                                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                                        startActivity(webIntent);
                                    }
                                })
                .setNegativeButton(getString(R.string.dismiss),
                        new DialogInterface.OnClickListener() {
                            // AlertDialog buttons close the dialog on their own, so this dismiss
                            // button needs no work.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Same pattern as showGradingHelp, but with one button that opens a page and one that just
     * closes the dialog.
     */
    public void showLearnDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.learn_more_title))
                .setMessage(getString(R.string.learn_more_text))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.learn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Uri webpage = Uri.parse("https://app.example/learn.html");
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                                startActivity(webIntent);
                            }
                        })
                .setNegativeButton(getString(R.string.dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Asks for a new minimum percent in a numeric field prefilled with the current value. On
     * confirm it updates percent and percentView only; the value is saved later by saveScoreFormat
     * on back or up.
     */
    public void editPercent() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(unit * 3, unit, unit, unit * 3);
        // The field is half of 230 dp. For example, at scale 2.0 maxWidth is 460 px and the field
        // is 230 px wide.
        int maxWidth = (int) (230 * scale);
        final EditText input = new EditText(this);
        input.setHint(getString(R.string.percent_sign));
        input.setText(""+percent);
        input.setWidth(maxWidth / 2);
        // TYPE_CLASS_NUMBER limits the keyboard to digits. An empty field still reaches parseInt
        // and ends in the error message below.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        builder.setTitle(getString(R.string.new_percent));
        layout.addView(input);
        final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open before the dialog appears. Each button handler hides it again
        // with the field's window token, otherwise the keyboard would stay up after the dialog
        // closes.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,1);
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    // The value is not range-checked, so any integer that parses is accepted. A
                    // digit string too long for an int throws NumberFormatException and is
                    // reported like empty input.
                    int limit = Integer.parseInt(input.getText().toString());
                    percent = limit;
                    percentView.setText(percent + "%");
                } catch (NumberFormatException nfe) {
                    // Not an integer - notify
                    showMessage(getString(R.string.error),getString(R.string.save_error));
                }
                // Runs whether or not parsing succeeded, so the keyboard goes away after the error
                // dialog is shown too.
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Focus is requested after show(), when the field is attached to the dialog window and can
        // receive typed input.
        input.requestFocus();
    }
    /**
     * kind "upper" edits upperLimit, and any other string edits lowerLimit. A valid value is saved
     * at once through saveScoreLimits and the three band labels are redrawn.
     */
    public void editLimit(final String kind) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(unit * 3, unit, unit, unit * 3);
        int maxWidth = (int) (230 * scale);
        final EditText input = new EditText(this);
        input.setHint(getString(R.string.percent_sign));
        if (kind.equals("upper")) {
            input.setText("" + upperLimit);
        } else {
            input.setText("" + lowerLimit);
        }
        input.setWidth(maxWidth / 2);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        builder.setTitle(getString(R.string.new_limit));
        layout.addView(input);
        final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,1);
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -100 marks "nothing parsed": if parseInt throws, limit keeps this value and the
                // check below shows the save error instead of changing a limit.
                int limit = -100;
                try{
                    limit = Integer.parseInt(input.getText().toString());
                } catch (NumberFormatException nfe) {}
                if (limit != -100) {//number successfully input
                    if (kind.equals("upper")) {
                        // The bounds must stay strictly ordered. With lowerLimit 50, entering 50
                        // is rejected and 51 is accepted. The lower branch mirrors this against
                        // upperLimit.
                        if (limit > lowerLimit) {
                            upperLimit = limit;
                            saveScoreLimits();
                            updateLimitLabels();
                        } else {
                            showMessage(getString(R.string.error), getString(R.string.upper_greater_than_lower));
                        }
                    } else {//lower limit being edited
                        if (limit < upperLimit) {
                            lowerLimit = limit;
                            saveScoreLimits();
                            updateLimitLabels();
                        } else {
                            showMessage(getString(R.string.error), getString(R.string.lower_less_than_upper));
                        }
                    }
                } else {
                    // Not an integer - notify
                    showMessage(getString(R.string.error), getString(R.string.save_error));
                }
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        input.requestFocus();
    }
    /**
     * Draws the three bands from the limits. With upper 70 and lower 50 the labels read ">= 70%",
     * "50% - 70%" and "< 50%", so a score of exactly 70 falls in the top band and exactly 50 in
     * the middle band.
     */
    public void updateLimitLabels() {
        upperLabel.setText(">= " + upperLimit + "%");
        middleLabel.setText(lowerLimit + "% - " + upperLimit + "%");
        lowerLabel.setText("< " + lowerLimit + "%");
    }
    /**
     * Generic one-button dialog used for the validation and parse errors in the edit dialogs.
     */
    public void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Fills the grade switches and percentView from scoreFormat. Field 0 is a placeholder, fields
     * 1 to 3 are average, percent and points, 4 is letter grade, 5 is minimum percent and 6 is the
     * percent value. It must run after those views are created. The default "
     * ,true,true,true,false,false,50, " splits into 8 fields, so every check below passes and
     * percent becomes 50.
     */
    public void loadScoreFormat() {
        String[] formatFields = scoreFormat.split(",");
        if (formatFields[1].equals("true")) {
            averageSwitch.setChecked(true);
        } else {
            averageSwitch.setChecked(false);
        }
        if (formatFields[2].equals("true")) {
            percentSwitch.setChecked(true);
        } else {
            percentSwitch.setChecked(false);
        }
        if (formatFields[3].equals("true")) {
            pointsSwitch.setChecked(true);
        } else {
            pointsSwitch.setChecked(false);
        }
        // Index 4 is read only when more than five fields exist. With fewer fields the
        // letter-grade switch is turned off.
        if (formatFields.length > 5) {
            if (formatFields[4].equals("true")) {
                letterGradeSwitch.setChecked(true);
            } else {
                letterGradeSwitch.setChecked(false);
            }
        } else {
            letterGradeSwitch.setChecked(false);
        }
        // Index 5 is read only when there are more than six fields. Otherwise the minimum-percent
        // switch is turned off.
        if (formatFields.length > 6) {
            if (formatFields[5].equals("true")) {
                minimumPercentSwitch.setChecked(true);
            } else {
                minimumPercentSwitch.setChecked(false);
            }
        } else {
            minimumPercentSwitch.setChecked(false);
        }
        // The percent field is parsed only when there are more than seven fields, and shorter
        // strings fall back to 50. Any text in that position that is not an integer makes parseInt
        // throw.
        if (formatFields.length > 7) {
            percent = Integer.parseInt(formatFields[6]);
        } else {
            percent = 50;
        }
        percentView.setText(percent + "%");
    }

    /**
     * Packs the five grade switches and percent into the layout that loadScoreFormat reads, and
     * commits it together with the two PDF switch states. For example, all switches on and percent
     * 60 gives " ,true,true,true,true,true,60, ".
     */
    public void saveScoreFormat() {
        String format = " ,";
        // Positions follow the stored order, not the order of the rows on screen. The first row
        // shows letterGradeSwitch and the second shows averageSwitch, so the positions must not be
        // reordered to match the layout.
        if (averageSwitch.isChecked()) {
            format = format + "true,";
        }
        else {
            format = format + "false,";
        }
        if (percentSwitch.isChecked()) {
            format = format + "true,";
        }
        else {
            format = format + "false,";
        }
        if (pointsSwitch.isChecked()) {
            format = format + "true,";
        }
        else {
            format = format + "false,";
        }
        if (letterGradeSwitch.isChecked()) {
            format = format + "true,";
        }
        else {
            format = format + "false,";
        }
        if (minimumPercentSwitch.isChecked()) {
            format = format + "true,";
        }
        else {
            format = format + "false,";
        }
        // The trailing ", " leaves a non-empty last field. split drops only trailing empty
        // strings, so reading this string back gives 8 fields and loadScoreFormat's "> 7" check
        // reaches the percent.
        format = format + percent + ", ";

        prefsEditor.putString("scoreFormat", format);
        prefsEditor.putBoolean("pdfColor", pdfColorSwitch.isChecked());
        prefsEditor.putBoolean("pdfIncludePhoto", pdfPhotoSwitch.isChecked());
        prefsEditor.commit();
    }

    /**
     * Stores both bounds as " ,upper,lower, ". For example, 80 and 40 give " ,80,40, ", and
     * onCreate reads index 1 as the upper bound and index 2 as the lower bound.
     */
    public void saveScoreLimits() {
        String limits = " ,";
        limits = limits + upperLimit + ",";

        limits = limits + lowerLimit + ", ";

        prefsEditor.putString("scoreLimits", limits);
        prefsEditor.commit();

    }


    /**
     * Switch states and the percent are saved before the screen closes, so leaving with back keeps
     * them. The up arrow in onOptionsItemSelected does the same.
     */
    @Override
    public void onBackPressed() {
        saveScoreFormat();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the theme's selectable-item background once. Its resourceId is reused as the
        // touch-feedback background for every clickable label and icon below.
        final TypedValue value = new TypedValue ();
        getTheme ().resolveAttribute (android.R.attr.selectableItemBackground, value, true);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        // The launching intent must carry "deviceType" and "scale". Both are read without
        // defaults, and the grade-scale screen opened below is given the same two extras.
        Bundle extras = getIntent().getExtras();
        deviceType = extras.getString("deviceType");
        scale = extras.getFloat("scale");

        // Phones and the "stablet" device type are locked to sensor portrait; other device types
        // may rotate.
        if (deviceType.equals("phone") || deviceType.equals("stablet")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // scale converts dp to pixels. For example, scale 2.0 makes unit 10 px, so unit*3 padding
        // is 30 px.
        unit = (int) (5 * scale);

        // The default has the same 8-field shape saveScoreFormat writes: average, percent and
        // points on, letter grade and minimum percent off, percent 50.
        scoreFormat = prefs.getString("scoreFormat", " ,true,true,true,false,false,50, ");
        averageCalc = prefs.getString("averageCalc", "mean");

        final Point size = new Point();
        // Reads the display size in pixels. Dividing by scale gives dp; for example, 1080 px at
        // scale 2.625 is about 411 dp, below the 480 dp card threshold.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        screenWidthDp = (int)((screenWidth) / scale);

        // View tree: rootLayout stacks the toolbar above layout; layout holds the ScrollView; the
        // ScrollView holds centeringColumn, which centers the card holding all settings sections.
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.windowBackground));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClipToPadding(false);

        ScrollView sc = new ScrollView(this);
        sc.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sc.setFillViewport(true);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setClipToPadding(false);
        card.setElevation(5);
        // On screens wider than 480 dp the card is fixed at 450 dp wide and gets a surface
        // background. Narrower screens keep the card's default width and no background, with the
        // same padding.
        if (screenWidthDp > 480) {
            LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams((int) (450 * scale), ViewGroup.LayoutParams.WRAP_CONTENT);
            card.setLayoutParams(pm);
            card.setBackgroundColor(ContextCompat.getColor(this, R.color.surface));
            card.setPadding(unit*2, unit*2, unit*2, unit);
        } else {
            card.setPadding(unit*2, unit*2, unit*2, unit);
        }

        LinearLayout centeringColumn = new LinearLayout(this);
        centeringColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        centeringColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        centeringColumn.addView(card);

        sc.addView(centeringColumn);
        layout.addView(sc);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.windowBackground));
        // setSupportActionBar must come before getSupportActionBar, which would otherwise return
        // null here.
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Shows the up arrow. Its click arrives in onOptionsItemSelected as android.R.id.home,
        // where the settings are saved.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rootLayout.addView(toolbar);
        // Push the toolbar below the system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = statusBarInsets.top;
            v.setLayoutParams(mlp);

            // Consuming the insets stops them from also being applied to the toolbar's children.
            return WindowInsetsCompat.CONSUMED;
        });

        // padding equals unit. width is 180 dp, the shared width of the left-hand labels, so the
        // switches line up in one column.
        int padding = (int) (5*scale);
        int width = (int)(60*3*scale);

        LinearLayout gradeSection = new LinearLayout(this);
        gradeSection.setOrientation(LinearLayout.VERTICAL);
        card.addView(gradeSection);

        TextView calculateLabel = new TextView(this);
        calculateLabel.setWidth((int)(180*scale));
        calculateLabel.setText(getString(R.string.calculate_grade));
        calculateLabel.setTypeface(null, Typeface.BOLD);
        calculateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        calculateLabel.setPadding(padding, padding, padding, padding);
        calculateLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));
        gradeSection.addView(calculateLabel);

        LinearLayout letterGradeRow = new LinearLayout(this);
        letterGradeRow.setOrientation(LinearLayout.HORIZONTAL);
        letterGradeRow.setPadding(unit,0,unit,0);

        TextView orderLabel = new TextView(this);
        orderLabel.setWidth(width);
        orderLabel.setText(getString(R.string.grade_order));
        orderLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        orderLabel.setPadding(unit*3, unit, unit, 0);
        orderLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));

        letterGradeSwitch = new SwitchCompat(this);

        TextView editCriteria = new TextView(this);
        editCriteria.setText(getString(R.string.edit));
        editCriteria.setBackgroundResource(value.resourceId);
        editCriteria.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        editCriteria.setTextColor(ContextCompat.getColor(this, R.color.theme_orange));
        editCriteria.setPadding(unit*3, 0, unit*3, 0);
        editCriteria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the grade-scale editor and passes along the same scale and deviceType
                // extras this screen received.
                Intent intent = new Intent(SettingsMainDisplay.this, SettingsGradeScale.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });

        letterGradeRow.addView(orderLabel);
        letterGradeRow.addView(letterGradeSwitch);
        letterGradeRow.addView(editCriteria);

        LinearLayout averageRow = new LinearLayout(this);
        averageRow.setOrientation(LinearLayout.HORIZONTAL);
        averageRow.setPadding(unit,0,unit,0);

        TextView averageLabel = new TextView(this);
        averageLabel.setWidth(width);
        averageLabel.setText(getString(R.string.use_average));
        averageLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        averageLabel.setPadding(unit*3,0,unit,0);
        averageLabel.setTextColor(Color.rgb(30,30,30));
        averageLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));

        averageSwitch = new SwitchCompat(this);

        // The text reflects the stored averageCalc. Tapping it opens selectAveragePopup, which
        // changes both the text and the stored value.
        averageView = new TextView(this);
        averageView.setWidth((int)(90*scale));
        if (averageCalc.equals("mean")) {
            averageView.setText(getString(R.string.mean));
        } else {
            averageView.setText(getString(R.string.power_avg));
        }
        averageView.setPadding(0,unit,0,0);
        averageView.setBackgroundResource(value.resourceId);
        averageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        averageView.setTextColor(ContextCompat.getColor(this, R.color.theme_orange));
        averageView.setPadding(unit*3,0,unit*3,0);
        averageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAveragePopup(averageView);
            }
        });

        ImageView calcInfo = new ImageView(this);
        calcInfo.setImageResource(R.drawable.info);
        calcInfo.setBackgroundResource(value.resourceId);
        calcInfo.setColorFilter(ContextCompat.getColor(this, R.color.theme_orange), PorterDuff.Mode.MULTIPLY);
        calcInfo.setPadding(unit, unit*2, unit, unit*2);
        calcInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGradingHelp();
            }
        });

        averageRow.addView(averageLabel);
        averageRow.addView(averageSwitch);
        averageRow.addView(averageView);
        averageRow.addView(calcInfo);

        LinearLayout percentRow = new LinearLayout(this);
        percentRow.setOrientation(LinearLayout.HORIZONTAL);
        percentRow.setPadding(unit,0,unit,0);

        TextView percentLabel = new TextView(this);
        percentLabel.setWidth(width);
        percentLabel.setText(getString(R.string.percent_sign));
        percentLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        percentLabel.setPadding(unit*3,0,unit,0);
        percentLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));

        percentSwitch = new SwitchCompat(this);

        percentRow.addView(percentLabel);
        percentRow.addView(percentSwitch);

        LinearLayout pointsRow = new LinearLayout(this);
        pointsRow.setOrientation(LinearLayout.HORIZONTAL);
        pointsRow.setPadding(unit,0,unit,0);

        TextView pointsLabel = new TextView(this);
        pointsLabel.setWidth(width);
        pointsLabel.setText(getString(R.string.power_law));
        pointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        pointsLabel.setPadding(unit*3,0,unit,0);
        pointsLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));


        pointsSwitch = new SwitchCompat(this);

        pointsRow.addView(pointsLabel);
        pointsRow.addView(pointsSwitch);

        gradeSection.addView(letterGradeRow);
        gradeSection.addView(averageRow);
        gradeSection.addView(percentRow);
        gradeSection.addView(pointsRow);

        LinearLayout minimumPercentSection = new LinearLayout(this);
        minimumPercentSection.setOrientation(LinearLayout.VERTICAL);
        card.addView(minimumPercentSection);

        TextView percentageViewLabel = new TextView(this);
        percentageViewLabel.setWidth((int)(180*scale));
        percentageViewLabel.setText(getString(R.string.percentage_view));
        percentageViewLabel.setTypeface(null, Typeface.BOLD);
        percentageViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        percentageViewLabel.setPadding(padding,padding,padding,padding);
        percentageViewLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));
        minimumPercentSection.addView(percentageViewLabel);

        LinearLayout percentPrefRow = new LinearLayout(this);
        percentPrefRow.setGravity(Gravity.CENTER_VERTICAL);
        percentPrefRow.setOrientation(LinearLayout.HORIZONTAL);
        percentPrefRow.setPadding(unit, unit, unit, unit);

        percentView = new TextView(this);
        percentView.setWidth(width);
        percentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        percentView.setPadding(unit*3,unit,unit,unit);
        percentView.setTextColor(ContextCompat.getColor(this, R.color.theme_orange));
        percentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPercent();
            }
        });

        minimumPercentSwitch = new SwitchCompat(this);

        ImageView percentInfo = new ImageView(this);
        percentInfo.setImageResource(R.drawable.info);
        percentInfo.setBackgroundResource(value.resourceId);
        percentInfo.setColorFilter(ContextCompat.getColor(this, R.color.theme_orange), PorterDuff.Mode.MULTIPLY);
        percentInfo.setPadding(unit, unit*3 , unit, unit*3);
        percentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLearnDialog();
            }
        });

        percentPrefRow.addView(percentView);
        percentPrefRow.addView(minimumPercentSwitch);
        percentPrefRow.addView(percentInfo);

        minimumPercentSection.addView(percentPrefRow);

        // Called here because all five grade switches and percentView now exist. The PDF switches
        // created below are not touched by loadScoreFormat.
        loadScoreFormat();

        // Stored PDF color choice, true when the key is missing. It only sets the switch's
        // starting state.
        pdfColor = prefs.getBoolean("pdfColor", true);

        LinearLayout pdfSection = new LinearLayout(this);
        pdfSection.setOrientation(LinearLayout.VERTICAL);
        pdfSection.setPadding(0,unit*2,0,0);

        TextView pdfLabel = new TextView(this);
        pdfLabel.setWidth(width);
        pdfLabel.setTypeface(null, Typeface.BOLD);
        pdfLabel.setText(getString(R.string.pdf_color));
        pdfLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        pdfLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));
        pdfLabel.setPadding(padding,padding,padding,padding);

        LinearLayout pdfColorLayout = new LinearLayout(this);
        pdfColorLayout.setOrientation(LinearLayout.HORIZONTAL);
        pdfColorLayout.setPadding(unit,unit,unit,unit);

        TextView colorLabel = new TextView(this);
        colorLabel.setWidth(width);
        colorLabel.setText(getString(R.string.color));
        colorLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        colorLabel.setPadding(unit*3,unit,unit,unit);
        colorLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));

        pdfColorSwitch = new SwitchCompat(this);
        pdfColorSwitch.setChecked(pdfColor);

        pdfColorLayout.addView(colorLabel);
        pdfColorLayout.addView(pdfColorSwitch);

        pdfSection.addView(pdfLabel);
        pdfSection.addView(pdfColorLayout);

        // Stored photo choice, false when the key is missing. It sets the starting state of
        // pdfPhotoSwitch.
        pdfIncludePhoto = prefs.getBoolean("pdfIncludePhoto", false);

        LinearLayout photoSection = new LinearLayout(this);
        photoSection.setOrientation(LinearLayout.VERTICAL);
        photoSection.setPadding(0,unit*2,0,0);

        LinearLayout pdfPhotoLayout = new LinearLayout(this);
        pdfPhotoLayout.setOrientation(LinearLayout.HORIZONTAL);
        pdfPhotoLayout.setPadding(unit,unit,unit,unit);

        TextView includePhotoLabel = new TextView(this);
        includePhotoLabel.setWidth(width);
        includePhotoLabel.setText(getString(R.string.include_photo));
        includePhotoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        includePhotoLabel.setPadding(unit*3,unit,unit,unit);
        includePhotoLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));

        pdfPhotoSwitch = new SwitchCompat(this);
        pdfPhotoSwitch.setChecked(pdfIncludePhoto);

        pdfPhotoLayout.addView(includePhotoLabel);
        pdfPhotoLayout.addView(pdfPhotoSwitch);

        pdfSection.addView(pdfPhotoLayout);

        card.addView(pdfSection);

        // The default " ,70,50," splits into three fields (split drops the trailing empty one),
        // giving upperLimit 70 and lowerLimit 50. A saved " ,80,40, " gives 80 and 40.
        String scoreLimitsString = prefs.getString("scoreLimits", " ,70,50,");
        String[] limitFields = scoreLimitsString.split(",");
        upperLimit = Integer.parseInt(limitFields[1]);
        lowerLimit = Integer.parseInt(limitFields[2]);

        LinearLayout limitsSection = new LinearLayout(this);
        limitsSection.setOrientation(LinearLayout.VERTICAL);
        limitsSection.setPadding(0,unit*2,0,0);

        TextView scoreLimitsLabel = new TextView(this);
        scoreLimitsLabel.setWidth(width);
        scoreLimitsLabel.setText(getString(R.string.score_limits));
        scoreLimitsLabel.setTypeface(null, Typeface.BOLD);
        scoreLimitsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        scoreLimitsLabel.setPadding(padding,padding,padding,padding);
        scoreLimitsLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));

        LinearLayout upperLimitLayout = new LinearLayout(this);
        upperLimitLayout.setOrientation(LinearLayout.HORIZONTAL);
        upperLimitLayout.setPadding(unit*3,unit,unit,unit);

        TextView upperLimitBox = new TextView(this);
        // Each band row starts with a square colored swatch six units wide, so scale 2.0 gives 60
        // px.
        upperLimitBox.setWidth(unit*6);
        upperLimitBox.setHeight(unit*6);
        upperLimitBox.setBackgroundColor(Color.rgb(71,176,69));
        upperLimitBox.setPadding(unit,unit,unit,unit);

        upperLabel = new TextView(this);
        upperLabel.setPadding(unit*3, unit, unit*2, unit);
        upperLabel.setWidth(width);

        upperLabel.setBackgroundResource(value.resourceId);
        upperLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        upperLabel.setTextColor(ContextCompat.getColor(this, R.color.theme_orange));
        // Tapping the top band's label edits the upper bound.
        upperLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLimit("upper");
            }
        });

        upperLimitLayout.addView(upperLimitBox);
        upperLimitLayout.addView(upperLabel);

        LinearLayout middleLimitLayout = new LinearLayout(this);
        middleLimitLayout.setOrientation(LinearLayout.HORIZONTAL);
        middleLimitLayout.setPadding(unit*3,unit,unit,unit);

        TextView middleLimitBox = new TextView(this);
        middleLimitBox.setWidth(unit*6);
        middleLimitBox.setHeight(unit*6);
        middleLimitBox.setBackgroundColor(Color.rgb(225,211,46));
        middleLimitBox.setPadding(unit,unit,unit,unit);

        middleLabel = new TextView(this);
        middleLabel.setPadding(unit*3, unit, unit*2, unit);
        middleLabel.setWidth(width);

        middleLabel.setBackgroundResource(value.resourceId);
        middleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        middleLabel.setTextColor(ContextCompat.getColor(this, R.color.theme_orange));
        // The middle band runs from lowerLimit up to upperLimit, and its label edits the lower
        // bound.
        middleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLimit("lower");
            }
        });

        middleLimitLayout.addView(middleLimitBox);
        middleLimitLayout.addView(middleLabel);

        LinearLayout lowerLimitLayout = new LinearLayout(this);
        lowerLimitLayout.setOrientation(LinearLayout.HORIZONTAL);
        lowerLimitLayout.setPadding(unit*3,unit,unit,unit);

        TextView lowerLimitBox = new TextView(this);
        lowerLimitBox.setWidth(unit*6);
        lowerLimitBox.setHeight(unit*6);
        lowerLimitBox.setBackgroundColor(Color.rgb(232,41,30));
        lowerLimitBox.setPadding(unit,unit,unit,unit);

        lowerLabel = new TextView(this);
        lowerLabel.setPadding(unit*3, unit, unit*2, unit);
        lowerLabel.setWidth(width);

        lowerLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        lowerLabel.setTextColor(ContextCompat.getColor(this, R.color.standard_text));

        lowerLimitLayout.addView(lowerLimitBox);
        lowerLimitLayout.addView(lowerLabel);

        limitsSection.addView(scoreLimitsLabel);
        limitsSection.addView(upperLimitLayout);
        limitsSection.addView(middleLimitLayout);
        limitsSection.addView(lowerLimitLayout);

        // Runs only after the limits are parsed and all three labels exist, because it reads both
        // limits and writes all three labels.
        updateLimitLabels();

        card.addView(limitsSection);

        Button appInfoBtn = new Button(this);
        appInfoBtn.setText("App Settings");
        appInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "package:" URI names this app, so the intent opens the system's app-details
                // settings page for it.
                Uri mUri = Uri.parse("package:com.apps.ips.rubricscorer2");
                Intent mInt = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, mUri);
                startActivity(mInt);
            }
        });
        card.addView(appInfoBtn);

        rootLayout.addView(layout);

        // The whole tree is set once, after every section is added to the card.
        setContentView(rootLayout);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_main_display, menu);
        return true;
    }

    /**
     * The up arrow saves and finishes like back does. The item is still passed to super, which
     * returns its default handling result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            saveScoreFormat();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers the two average methods as popup items with ids 0 and 1. Choosing one sets
     * averageCalc to "mean" or "power", updates averageView, and commits the choice at once,
     * without waiting for saveScoreFormat.
     */
    public void selectAveragePopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] calculations = {getString(R.string.mean),getString(R.string.power_avg)};
        popup.getMenu().add(0, 0, 0, calculations[0]);
        popup.getMenu().add(0, 1, 0, calculations[1]);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    averageCalc = "mean";
                    averageView.setText(getString(R.string.mean));
                }
                if (item.getItemId() == 1) {
                    averageCalc = "power";
                    averageView.setText(getString(R.string.power_avg));
                }
                // Runs for any clicked item. With only ids 0 and 1 in the menu, one of the
                // branches above has always set averageCalc first.
                prefsEditor.putString("averageCalc", averageCalc);
                prefsEditor.commit();
                return true;
            }
        });

        popup.show(); //showing popup menu
    }
}
