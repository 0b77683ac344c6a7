package com.apps.ips.rubricscorer2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SettingsGradeScale extends AppCompatActivity {

    // -------------------------------------------------------------------------
    // Menu option handling
    // -------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemid = item.getItemId();

        // Finishes the activity for the home button. All other items go to the default handling.
        if (itemid == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // -------------------------------------------------------------------------
    // Variables and other objects
    // -------------------------------------------------------------------------
    int PRIVATE_MODE = MODE_PRIVATE;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    TextView gradeHeader;
    TextView percentHeader;
    int padUnit;
    int textSizeBase;
    float density;
    LinearLayout rowsContainer;
    LinearLayout[] rowLayouts = new LinearLayout[30];
    LinearLayout[] rowContents = new LinearLayout[30];
    TextView[] rankViews = new TextView[30];
    TextView[] gradeViews = new TextView[30];
    TextView[] percentViews = new TextView[30];
    String[] gradeLabels = new String[30];
    String[] gradeValues = new String[30];
    FloatingActionButton addButton;
    LinearLayout fabContainer;
    int gradeCount;
    ScrollView scrollView;
    LinearLayout gradesContainer;
    LinearLayout gradesInner;
    String decimalSeparator;
    String deviceType;
    int screenWidth;
    int screenHeight;
    int dpWidth;
    TypedValue selectableBackground;

    // -------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------
    public String formatNumber(String in) {
        BigDecimal num;
        // Set up the formatter properly depending on the decimal separator mark
        String pattern = "###,###.###";
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        DecimalFormat df;
        if (decimalSeparator.equals(".")) {
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(',');
            df = new DecimalFormat(pattern, dfs);
        } else {
            dfs.setDecimalSeparator(',');
            dfs.setGroupingSeparator('.');
            df = new DecimalFormat(pattern, dfs);
        }
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setMinimumFractionDigits(0);
        // Up to 8 fraction digits, rounded half up, and none added for whole numbers: "90" stays
        // "90".
        df.setMaximumFractionDigits(8);
        df.setParseBigDecimal(true);
        // Return a formatted String of the number entered
        try {
            // Input must use '.' as its decimal point, which is why values are always stored with
            // '.'. Anything BigDecimal cannot parse yields "". With a ',' separator, "1234.5"
            // shows as "1.234,5".
            num = new BigDecimal(in);
            return df.format(num);
            // If the text is not a number just return an empty string
        } catch (java.lang.NumberFormatException e) {
            return "";
        }
    }

    public void removeGrade(int index) {
        // Builds the same format as saveScale, leaving out the removed grade, before the arrays
        // are shifted.
        String scale = " ,";
        for (int count = 0; count < gradeCount; count++) {
            if (count != index) {
                scale = scale + gradeLabels[count] + ",";
                scale = scale + gradeValues[count] + ",";
            }
        }
        gradeCount--;
        // Shift the remaining grades down over the removed one
        for (int count = index; count < gradeCount; count++) {
            gradeLabels[count] = gradeLabels[count + 1];
            gradeValues[count] = gradeValues[count + 1];
        }
        scale = scale + " ";
        // Store this in the preferences file so it gets loaded next time the
        // app starts
        prefsEditor.putString("gradeScale", scale);
        prefsEditor.commit();
    }

    public void showGradeDialog(final int index) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.text_grade));
        // Set up the (vertical) linear layout with the two edit text views
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padUnit * 3, padUnit, padUnit * 3, padUnit);
        final EditText labelInput = new EditText(this);
        labelInput.setSingleLine(true);
        labelInput.setHint(getString(R.string.text_default_grade));
        labelInput.setText(gradeLabels[index]);
        labelInput.setWidth(100);
        labelInput.setLines(1);
        labelInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        layout.addView(labelInput);
        final EditText valueInput = new EditText(this);
        valueInput.setSingleLine(true);
        valueInput.setHint(getString(R.string.textNumValue));
        valueInput.setText(formatNumber(gradeValues[index]));
        valueInput.setWidth(100);
        valueInput.setLines(1);
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        DecimalFormatSymbols symbols = DecimalFormatSymbols
                .getInstance(Locale.getDefault());
        // Restrict input to certain characters; Samsung keyboards get a
        // text watcher instead of a key listener
        String defaultKeyboard = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // Other keyboards are limited to digits, the minus sign and the locale decimal separator.
        // Keyboards whose input method id contains this string get the watcher below instead.
        if (!defaultKeyboard.contains("com.sec.android.inputmethod")) {
            valueInput
                    .setKeyListener(DigitsKeyListener.getInstance("-0123456789"
                            + symbols.getDecimalSeparator()));
        } else {
            // Replace typed dots with the comma decimal separator
            if (String.valueOf(symbols.getDecimalSeparator()).equals(",")) {
                valueInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        String value = valueInput.getText().toString();
                        // With a comma locale, a dot typed after an existing comma is dropped so
                        // only one separator remains ("1,5." becomes "1,5"). Otherwise every dot
                        // becomes a comma ("1.5" becomes "1,5"). setText() fires this watcher
                        // again, and that pass finds no dot and stops.
                        if (value.endsWith(".") && value.contains(",")) {
                            value = value.replace(".", "");
                            value = value.replace(".", ",");
                            valueInput.setText(value);
                            valueInput.setSelection(value.length());
                        } else if (value.contains(".")) {
                            valueInput.setText(value.replace(".", ","));
                            valueInput.setSelection(value.length());
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }
        // Add the number view only if it's not the minimum grade
        if (index < 29) {
            layout.addView(valueInput);
        }
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Get the input values and save them
                        String label = labelInput.getText().toString()
                                .replace(",", "").replace("\n", "");
                        gradeLabels[index] = label;
                        if (index < 29) {
                            String value = valueInput.getText().toString();
                            // Values are stored with '.' whatever the locale, so formatNumber and
                            // parseDouble can read them.
                            if (decimalSeparator.equals(",")) {
                                value = value.replace(",", ".");
                            }
                            value = value.replace("\n", "");
                            // An empty value, or one that is no number (such as a lone minus
                            // sign), is saved as "0".
                            if (formatNumber(value).equals("")) {
                                gradeValues[index] = "0";
                            } else {
                                gradeValues[index] = value;
                            }
                        } else if (gradeValues[index].equals("")) {
                            gradeValues[index] = "0";
                        }
                        // If the new grade was added, increment the counter
                        if (index == gradeCount) {
                            gradeCount++;
                        }
                        // Sort the grades
                        sortGrades();
                        // Save the grades as a String for the preferences file
                        saveScale();
                        // Update visibility and labels
                        updateRowVisibility();
                        updateLabels();
                        // Hide the keyboard if it's visible
                        InputMethodManager imm = (InputMethodManager) SettingsGradeScale.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(labelInput.getWindowToken(), 0);
                    }
                });
        // Delete is offered only for an existing grade, not for a slot that is being added.
        if (index < gradeCount) {
            builder.setNeutralButton(getString(R.string.label_delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Remove this grade and update visibility and labels
                            removeGrade(index);
                            updateRowVisibility();
                            updateLabels();
                            // Hide the keyboard if it's visible
                            InputMethodManager imm = (InputMethodManager) SettingsGradeScale.this
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(labelInput.getWindowToken(), 0);
                        }
                    });
        }
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hide the keyboard if it's visible
                        InputMethodManager imm = (InputMethodManager) SettingsGradeScale.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(labelInput.getWindowToken(), 0);
                    }
                });
        builder.show();
        // Automatic keyboard popup
        labelInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open, so every button hides it again explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Click listener for rows
    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Rows are tagged with their index plus 400 in buildRows, so this recovers 0 to 29.
            int index = (Integer) view.getTag() - 400;
            showGradeDialog(index);
        }
    };

    /**
     * Requires density, padUnit, selectableBackground, scrollView, gradesContainer and gradesInner
     * to be set first. All 30 rows are built up front, and loadScale and updateRowVisibility only
     * show or hide them.
     */
    public void buildRows() {
        // Build all rows containing a grade bucket
        rowsContainer = new LinearLayout(this);
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        rowsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        int nameWidth = (int) (160 * density);
        int percentWidth = (int) (100 * density);
        int rankWidth = (int) (40 * density);
        percentHeader = new TextView(this);
        percentHeader.setText(getString(R.string.label_percent));
        percentHeader.setTextSize(textSizeBase + 2);
        percentHeader.setTextColor(ContextCompat.getColor(this, R.color.label_text));
        // The header spans the rank and grade columns, plus 2 px.
        percentHeader.setWidth(nameWidth + rankWidth + 2);
        percentHeader.setGravity(Gravity.CENTER);
        percentHeader.setTypeface(null, Typeface.BOLD);
        gradeHeader = new TextView(this);
        gradeHeader.setText(getString(R.string.label_grade));
        gradeHeader.setTextSize(textSizeBase + 2);
        gradeHeader.setTextColor(ContextCompat.getColor(this, R.color.label_text));
        gradeHeader.setWidth(percentWidth);
        gradeHeader.setGravity(Gravity.CENTER);
        gradeHeader.setTypeface(null, Typeface.BOLD);
        // Add the header to the grades container
        LinearLayout headerContainer = new LinearLayout(this);
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.setGravity(Gravity.CENTER);
        headerContainer.addView(percentHeader);
        gradesContainer.addView(headerContainer);
        gradesContainer.addView(scrollView);
        gradesInner.addView(rowsContainer);
        for (int count = 0; count < 30; count++) {
            rowLayouts[count] = new LinearLayout(this);
            rowLayouts[count].setGravity(Gravity.CENTER);
            rowLayouts[count]
                    .setBackgroundResource(R.drawable.selectable_list_item);
            rowContents[count] = new LinearLayout(this);
            rowContents[count].setOrientation(LinearLayout.HORIZONTAL);
            rowContents[count].setGravity(Gravity.CENTER);
            rowContents[count].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            rowContents[count].setClickable(true);
            // Use the selectable background for clickable rows.
            rowContents[count].setBackgroundResource(selectableBackground.resourceId);
            // The 400 offset is removed again in rowClickListener.
            rowContents[count].setTag(count + 400);
            rowContents[count].setOnClickListener(rowClickListener);
            rankViews[count] = new TextView(this);
            rankViews[count].setText(" " + (count + 1) + ".");
            rankViews[count].setTextSize(textSizeBase - 2);
            rankViews[count].setWidth(rankWidth);
            rankViews[count].setGravity(Gravity.CENTER);
            gradeViews[count] = new TextView(this);
            gradeViews[count].setWidth(nameWidth);
            gradeViews[count].setText(gradeLabels[count]);
            gradeViews[count].setTextSize(textSizeBase);
            gradeViews[count].setGravity(Gravity.CENTER_HORIZONTAL);
            gradeViews[count].setPadding(padUnit, padUnit * 2, padUnit,
                    padUnit * 2);
            percentViews[count] = new TextView(this);
            percentViews[count].setPadding(padUnit, padUnit * 2, padUnit,
                    padUnit * 2);
            percentViews[count].setWidth(percentWidth);
            percentViews[count].setTextSize(textSizeBase);
            percentViews[count].setGravity(Gravity.CENTER);
            // Setting all text colors
            rankViews[count].setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            gradeViews[count].setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            percentViews[count].setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            // Adding views to the rowContents linearlayout
            rowContents[count].addView(rankViews[count]);
            rowContents[count].addView(gradeViews[count]);
            // Adding row contents to row itself and adding row to the container
            rowLayouts[count].addView(rowContents[count]);
            rowsContainer.addView(rowLayouts[count]);
        }
    }

    public void saveScale() {
        // Generate a properly formatted line with all the grades to save as a
        // String
        String scale = " ,";
        for (int count = 0; count < gradeCount; count++) {
            scale = scale + gradeLabels[count] + "," + gradeValues[count] + ",";
        }
        scale = scale + " ";
        // Store this in the preferences file so it gets loaded next time the
        // app starts
        prefsEditor.putString("gradeScale", scale);
        // commit() writes synchronously, so the new scale is on disk before the method returns.
        prefsEditor.commit();
    }

    public void loadScale() {
        // Load the preferences file value for the grade scale and split it
        // based on the field separator; the default grade scale depends on
        // the locale: Spanish, Portuguese or English
        String defaultScale = " ,";
        String language = Locale.getDefault().toString();
        // The match is on the exact locale string, so other Spanish or Portuguese locales get the
        // letter scale.
        if (language.equals("es_MX")) {
            defaultScale = defaultScale + "Excelente,90,Muy Bien,80,Bien,70,"
                    + "Regular,60,Suficiente,50,Reprobado,0, ";
        } else if (language.equals("pt_BR")) {
            defaultScale = " ,Excelente,90,Bom,70,Aceptable,50,"
                    + "Suficiente,30,Deficiente,0, ";
        } else {
            defaultScale = " ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,"
                    + "C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ";
        }
        // A saved scale always takes precedence over the locale default.
        String scale = prefs.getString("gradeScale", defaultScale);
        // Split and store as arrays
        String scaleArray[] = scale.split(",");
        // Extract the data
        gradeCount = (scaleArray.length - 2) / 2;
        // Element 0 is the opening space, so the pairs start at 1.
        int elcount = 1;
        for (int count = 0; count < gradeCount; count++) {
            gradeLabels[count] = scaleArray[elcount++];
            gradeValues[count] = scaleArray[elcount++];
        }
        // Update visibility of grade rows
        for (int count = 0; count < 30; count++) {
            if (count < gradeCount) {
                rowLayouts[count].setVisibility(View.VISIBLE);
                gradeViews[count].setText(gradeLabels[count]);
            } else {
                rowLayouts[count].setVisibility(View.GONE);
            }
        }
    }

    public void showMessage(String title, String message) {
        // This method displays a simple message to the user
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(
                this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    public void sortGrades() {
        // Use a simple bubble sort algorithm to sort grades from high to low
        // values and move their labels as well.
        boolean done;
        do {
            done = true;
            for (int count = 0; count < gradeCount - 1; count++) {
                // Swaps only when strictly lower, so grades with equal values keep their order.
                // Passes repeat until one makes no swap, leaving values high to low. Every value
                // must parse as a double here.
                if (Double.parseDouble(gradeValues[count]) < Double
                        .parseDouble(gradeValues[count + 1])) {
                    String value = gradeValues[count];
                    gradeValues[count] = gradeValues[count + 1];
                    gradeValues[count + 1] = value;
                    String label = gradeLabels[count];
                    gradeLabels[count] = gradeLabels[count + 1];
                    gradeLabels[count + 1] = label;
                    done = false;
                }
            }
        } while (!done);
    }

    public void updateLabels() {
        // Iterate all visible grade labels
        gradeViews[0].setText(formatNumber(gradeValues[0]) + "%  ≤  "
                + gradeLabels[0] + "  ≤ 100%");
        for (int count = 1; count < gradeCount; count++) {
            // Special case for when the label is empty
            if (gradeLabels[count].equals("")) {
                percentViews[count].setText("");
            } else {
                gradeViews[count].setText(formatNumber(gradeValues[count])
                        + "%  ≤  " + gradeLabels[count] + "  <  "
                        + formatNumber(gradeValues[count - 1]) + "%");
                // Warn user when value is not less than the previous one
                double value = 0;
                double previousValue = 0;
                try {
                    previousValue = Double.parseDouble(gradeValues[count - 1]);
                } catch (NumberFormatException e) {
                }
                try {
                    value = Double.parseDouble(gradeValues[count]);
                } catch (NumberFormatException e) {
                }
                // The text is shown in red when a value is not lower than the one above it, i.e.
                // two grades share a cut-off.
                if (value >= previousValue) {
                    gradeViews[count].setTextColor(Color.RED);
                } else {
                    gradeViews[count].setTextColor(ContextCompat.getColor(this, R.color.primary_text));
                }
            }
        }
    }

    public void updateRowVisibility() {
        for (int count = 0; count < 30; count++) {
            if (count < gradeCount) {
                // Update visibility and label
                rowLayouts[count].setVisibility(View.VISIBLE);
                gradeViews[count].setText(gradeLabels[count]);
            } else {
                rowLayouts[count].setVisibility(View.GONE);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Activity creation
    // -------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectableBackground, true);

        // Set up and open the preferences file
        prefs = getSharedPreferences("UserDB", PRIVATE_MODE);
        prefsEditor = prefs.edit();

        // Get passed values
        Bundle extras = getIntent().getExtras();
        // Both extras must be passed by the caller. The density scales every dp size below.
        density = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        // Get decimal separator mark based on the user's locale
        decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault())
                .getDecimalSeparator()
                + "";

        // Get the screen width in pixels and convert it to dP
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // For example, 1080 px at density 2.75 gives 392 dp.
        dpWidth = (int) (screenWidth / density);
        // Base text size
        textSizeBase = 16;
        // Lock screen orientation for devices that are not tablets
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // Force portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Define unit for most padding at 5dp
        padUnit = (int) (5 * density);
        // Create and add linear layout for all elements; the main container
        LinearLayout main = new LinearLayout(this);
        main.setBackgroundColor(ContextCompat.getColor(this, R.color.window_background));
        main.setGravity(Gravity.CENTER_HORIZONTAL);
        main.setOrientation(LinearLayout.VERTICAL);

        // Create custom title bar; the toolbar
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.window_background));
        setSupportActionBar(toolbar);
        // Disable the hardcoded title bar
        toolbar.setTitle("");
        // Enable home button
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.label_grades_title));

        // Pushes the toolbar below the status bar by its top inset. Returning CONSUMED stops the
        // insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = statusBars.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
        main.addView(toolbar);

        // We're here so let's continue by creating a scroll view
        scrollView = new ScrollView(this);

        // Create and add linear layout for all grade buckets
        gradesContainer = new LinearLayout(this);
        gradesContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gradesContainer.setOrientation(LinearLayout.VERTICAL);
        // Let the grades container fill the remaining space
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        gradesContainer.setLayoutParams(params);
        // Create the container for the rows
        gradesInner = new LinearLayout(this);
        gradesInner.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gradesInner.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(gradesInner);
        main.addView(gradesContainer);

        // Create add button
        fabContainer = new LinearLayout(this);
        fabContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Keep the floating action button at the bottom end of the screen
        fabContainer.setGravity(Gravity.END | Gravity.BOTTOM);
        fabContainer.setPadding(padUnit, 0, 0, 0);
        // Lifts the button container above the bottom inset.
        ViewCompat.setOnApplyWindowInsetsListener(fabContainer, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            layoutParams.bottomMargin = bars.bottom;
            v.setLayoutParams(layoutParams);
            return WindowInsetsCompat.CONSUMED;
        });

        // Create layout parameters for the FAB
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(padUnit * 2, padUnit * 2, padUnit * 2, padUnit * 3);
        params.gravity = Gravity.BOTTOM;

        // Create the actual FAB
        addButton = new FloatingActionButton(this);
          Drawable dr = getDrawable(R.drawable.image_add);
          addButton.setBackgroundTintList(ColorStateList
                  .valueOf(ContextCompat.getColor(this, R.color.color_accent)));
          dr.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
          addButton.setImageDrawable(dr);
          addButton.setLayoutParams(params);
          addButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  // If there are less than 30 buckets, create a new one
                  if (gradeCount < 30) {
                      gradeLabels[gradeCount] = "";
                      gradeValues[gradeCount] = "";
                      showGradeDialog(gradeCount);

                      // Otherwise show a message
                  } else {
                      showMessage(getString(R.string.text_error),
                              getString(R.string.textMaxGrades));

                  }
              }
          });
          fabContainer.addView(addButton);

        // The FrameLayout stacks the button container over the main layout.
        FrameLayout layout = new FrameLayout(this);
        layout.addView(main);
        layout.addView(fabContainer);

        // Build rows and set values depending on preferences
        buildRows();
        loadScale();
        updateLabels();

        // Set the content view
        setContentView(layout);
    }

}
