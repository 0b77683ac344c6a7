/*
 * Lets the user paste tab-separated rows from the clipboard, or take comma-separated rows passed
 * in by another app, shows them in a grid with row numbers and tappable column headers, and saves
 * the rows as student records in shared preferences. Input row k is held in data[k + 1] and shown
 * in cells[k]. After each load the counts are updated, createCells builds views for the new rows
 * and columns, refreshTable reattaches and fills them, and syncColumnWidths sizes the headers.
 * Each header is set to a field; the map button then runs mapColumns and showClassPicker, whose
 * choice leads to saveStudents and closes the activity. Counts, header texts and data are kept
 * across recreation.
 */
package com.apps.ips.rubricscorer2;

import app.scoring.ObservableScrollView;
import app.scoring.ScrollViewListener;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

public class ImportCSVView extends AppCompatActivity {

    SharedPreferences prefs;
    /**
     * One editor serves the whole activity; the puts from showClassPicker and saveStudents are
     * written by the commit inside saveStudents.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * classNumber is the chosen class index, or -1 for all students; noClass is set in that case
     * so saveStudents touches only the overall list.
     */
    int classNumber; boolean noClass;
    float scale; double dpMultiplier; int mode = Context.MODE_PRIVATE;
    int screenWidth; int screenWidthDp; int screenHeight; int spacing;
    String deviceType; String market; String cloudService;
    LinearLayout headerContainer; TableLayout rowNumberTable;
    TextView emptyHint; TextView pasteButton;
    boolean active = false; LinearLayout pasteRow;
    TextView mapButton;
    TextView mapHint;
    TextView helpLink;

    GlobalVar app;
    TextView cornerCell; TableRow headerRow; TableLayout dataTable; LinearLayout mapRow;
    /**
     * Input row k goes to data[k + 1], so a load keeps at most maxRowCount - 1 rows and data needs
     * maxStudentCount rows, with row 0 never shown.
     */
    int maxRowCount = 400;
    int maxColumnCount = 50;
    int maxStudentCount = 400;

    String placeholder;
    /**
     * Index i stands for first name, last name, student id, email, primary guardian email and
     * secondary guardian email, in that order; mapColumns sets columnMapped[i] when a header names
     * that field and columnIndex[i] to its column.
     */
    boolean[] columnMapped = new boolean[maxColumnCount]; int[] columnIndex = new int[maxColumnCount];
    /**
     * headersComplete is false when any header has no text; dataLoaded gates the map button. The
     * three email fields hold the current row's values while saveStudents runs.
     */
    boolean headersComplete, dataLoaded; String studentEmail, guardian1Email, guardian2Email;
    TextView[][] cells = new TextView[maxRowCount][maxColumnCount]; TextView[] rowLabels = new TextView[maxRowCount];
    /**
     * previousRowCount and previousColumnCount hold the size before the latest load, so
     * createCells builds views only beyond them and refreshTable empties the rows it attached
     * before.
     */
    TextView[] headerCells = new TextView[maxColumnCount]; int rowCount, columnCount, previousRowCount, previousColumnCount;
    /**
     * The header and data scroll views mirror each other's position; the TableRows are kept and
     * reused across refreshes.
     */
    private ObservableScrollView headerScroll = null, dataScroll = null; TableRow[] rowLabelRows = new TableRow[maxStudentCount]; TableRow[] dataRows = new TableRow[maxStudentCount];
    /**
     * fromAnotherApp and otherAppData come from the launching intent; a true flag skips the paste
     * step.
     */
    String[][] data = new String[maxStudentCount][maxColumnCount]; boolean fromAnotherApp = false; String otherAppData = "";

    /**
     * Both previous counts start at zero, so the first createCells call builds views for every row
     * and column.
     */
    public ImportCSVView() { placeholder = ""; headersComplete = false; dataLoaded = false;

        active = false; previousRowCount = 0; previousColumnCount = 0;
    }


    @Override public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_simple, menu); return true; }

    /**
     * The up arrow closes the activity; every item still goes on to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId(); if (id == android.R.id.home) { this.finish(); }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the launch extras, builds the whole view tree in code, then fills the table from saved
     * state or from another app's data.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        app = ((GlobalVar) getApplicationContext());
        prefs = getSharedPreferences("UserDB", mode);
        prefsEditor = prefs.edit(); Bundle bundle = getIntent().getExtras();

        // scale is the pixels-per-dp factor used for every size below; deviceType chooses
        // orientation and text sizes.
        scale = bundle.getFloat("scale"); deviceType = bundle.getString("deviceType");
        market = bundle.getString("market"); fromAnotherApp = bundle.getBoolean("fromAnotherApp");
        otherAppData = bundle.getString("otherAppData");
        // spacing is 5 dp in pixels; dpMultiplier enlarges cell sizes by a fifth, so the 80 dp
        // cell width becomes 96 dp.
        cloudService = prefs.getString("cloudService", "none"); spacing = (int) (5 * scale); dpMultiplier = 1.20;
        Point size = new Point(); getWindowManager().getDefaultDisplay().getSize(size);
        // Example: a 1600 px wide display at scale 2.0 is 800 dp wide, which selects the stacked
        // layout below.
        screenWidth = size.x; screenHeight = size.y; screenWidthDp = (int) (screenWidth / scale);

        // Phones and the stablet type are locked to portrait.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
        rowNumberTable = new TableLayout(this); rowNumberTable.setBackgroundColor(Color.BLACK);
        dataTable = new TableLayout(this); dataTable.setBackgroundColor(Color.BLACK);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundColor));

        androidx.appcompat.widget.Toolbar toolbar = new androidx.appcompat.widget.Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.appBackgroundColor));

        setSupportActionBar(toolbar); toolbar.setTitle(""); getSupportActionBar().setDisplayShowHomeEnabled(false); getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up elevation (shadow) for the toolbar
        toolbar.setElevation(10);

        if (fromAnotherApp) { getSupportActionBar().setTitle(getString(R.string.dataFound)); }
        else { getSupportActionBar().setTitle(getString(R.string.pasteData)); }
        layout.addView(toolbar);
        // The toolbar gets a top margin equal to the system bar inset so it sits below the status
        // bar; the insets are consumed so they are not applied again further down.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        headerContainer = new LinearLayout(this); headerContainer.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout headerLinearLayout = new LinearLayout(this); headerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout dataLayout = new LinearLayout(this); dataLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tableLayout = new LinearLayout(this); tableLayout.setOrientation(LinearLayout.HORIZONTAL);
        ScrollView allScroll = new ScrollView(this); allScroll.setScrollbarFadingEnabled(false); allScroll.setHorizontalFadingEdgeEnabled(false);
        headerScroll = new ObservableScrollView(this); headerScroll.setScrollbarFadingEnabled(false);
        dataScroll = new ObservableScrollView(this); dataScroll.setScrollbarFadingEnabled(false);

        // Each listener scrolls the other view to the same position, so headers stay above their
        // columns whichever part the user scrolls.
        headerScroll.setScrollViewListener(new ScrollViewListener () {
            @Override public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) { dataScroll.scrollTo(x, y); }
        });
        dataScroll.setScrollViewListener(new ScrollViewListener () {
            @Override public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) { headerScroll.scrollTo(x, y); }
        });

        cornerCell = new TextView(this);
        // The corner cell fills the space above the row number column; at scale 2.0 it is (int)(21
        // × 2 × 1.2 + 0.5) = 50 px wide and 72 px high, the + 0.5 rounding to the nearest pixel.
        cornerCell.setWidth((int) (21.0f * scale * dpMultiplier + 0.5)); cornerCell.setHeight((int) (30.0f * scale * dpMultiplier + 0.5));
        cornerCell.setBackgroundColor(ContextCompat.getColor(this, androidx.appcompat.R.color.secondary_text_default_material_dark));
        headerRow = new TableRow(this);

        // Header line: corner cell then the header scroll. Below it one vertical scroll holds the
        // row numbers beside the data scroll, so both move together vertically.
        headerLinearLayout.addView(cornerCell); headerLinearLayout.addView(headerScroll);
        headerScroll.addView(headerContainer); dataScroll.addView(dataTable);
        dataLayout.addView(dataScroll); tableLayout.addView(rowNumberTable);
        tableLayout.addView(dataLayout); allScroll.addView(tableLayout);

        helpLink = new TextView(this); helpLink.setText(getString(R.string.readThis)); helpLink.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
        helpLink.setPadding(2 * spacing, 0, 2 * spacing, 0); helpLink.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        helpLink.setGravity(Gravity.CENTER_HORIZONTAL); helpLink.setPadding(0, 3 * spacing, 0, 0);
        // Opens a help video through a view intent; the feature check picks a separate video for
        // those devices.
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) { // is ChromeOS

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=5s2pSKSh878")));
                } else { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=5hxUxRIqRrU"))); }
            }
        });

        emptyHint = new TextView(this); emptyHint.setPadding(2 * spacing, 2 * spacing, 2 * spacing, spacing);
        emptyHint.setTextColor(ContextCompat.getColor(this, R.color.primary_text_default_material_dark));
        // The same feature check chooses whether the paste hint or the copy hint is shown.
        if (this.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
            emptyHint.setText(getString(R.string.importCSVhintPaste));
        } else { emptyHint.setText(getString(R.string.importCSVhintCopy)); }

        if (deviceType.equals("phone") || deviceType.equals("stablet")) { emptyHint.setTextSize(15f); } else { emptyHint.setTextSize(16f); }
        // Step 1 row, whose button reads the clipboard.
        int stepRowPadding = (int) (5 * scale); pasteRow = new LinearLayout(this); pasteRow.setOrientation(LinearLayout.HORIZONTAL);
        pasteRow.setPadding(stepRowPadding, stepRowPadding, stepRowPadding, stepRowPadding); TextView pasteStep = new TextView(this);
        pasteStep.setText(getString(R.string.step) + " 1: "); pasteStep.setTextSize(15f);
        pasteButton = new TextView(this); pasteButton.setTextSize(15f); pasteButton.setTextColor(Color.WHITE); pasteButton.setTypeface(null, Typeface.BOLD);
        pasteButton.setText(" " + getString(R.string.paste).toUpperCase() + " "); pasteButton.setBackgroundColor(Color.rgb(150, 150, 150));
        pasteButton.setPadding(stepRowPadding, stepRowPadding, stepRowPadding, stepRowPadding);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pasteFromClipboard(); }
        });

        mapHint = new TextView(this); mapHint.setText(getString(R.string.importCSVhint2));
        mapHint.setTextColor(ContextCompat.getColor(this, R.color.primary_text_default_material_dark));
        if (deviceType.equals("phone") || deviceType.equals("stablet")) { mapHint.setTextSize(15F); } else { mapHint.setTextSize(16f); }

        pasteRow.addView(pasteStep);
        pasteRow.addView(pasteButton);

        mapRow = new LinearLayout(this); mapRow.setOrientation(LinearLayout.HORIZONTAL);
        mapRow.setPadding(stepRowPadding, stepRowPadding, stepRowPadding, stepRowPadding); TextView mapStep = new TextView(this);
        mapStep.setText(getString(R.string.step) + " 2: "); mapStep.setTextSize(15f);
        mapButton = new TextView(this); mapButton.setTextSize(15f); mapButton.setTextColor(Color.WHITE); mapButton.setTypeface(null, Typeface.BOLD);
        mapButton.setText(" " + getString(R.string.mapNames).toUpperCase()); mapButton.setBackgroundColor(Color.rgb(150, 150, 150));
        mapButton.setPadding(stepRowPadding, stepRowPadding, stepRowPadding, stepRowPadding);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // mapColumns runs first so the mapping reflects the current headers. Saving needs
                // loaded data, every header labelled, and at least one of first name, last name or
                // student id mapped, since those three make the student key; the alerts tell which
                // condition failed.
                mapColumns(); if (!dataLoaded) { showToast(getString(R.string.noDataFound)); return; }
                if (headersComplete && (columnMapped[0] || columnMapped[1] || columnMapped[2]) ) { showClassPicker(); }
                else { if (headersComplete) { showAlert(getString(R.string.instructions), getString(R.string.noColumnsMapped)); } else { showAlert(getString(R.string.instructions), getString(R.string.someColumnsNotMapped)); } }
            }
        }); mapRow.addView(mapStep);
        mapRow.addView(mapButton);
        // Step 2 stays hidden until data is loaded.
        mapRow.setVisibility(View.GONE); mapHint.setVisibility(View.GONE);

        int padSpacing = (int) (4 * scale);

        ScrollView leftScroll = new ScrollView(this); leftScroll.setScrollbarFadingEnabled(false);
        LinearLayout leftLayout = new LinearLayout(this); leftLayout.setOrientation(LinearLayout.VERTICAL);
        // In the wide layout the controls take two fifths of the screen width, e.g. 2 × 2400 / 5 =
        // 960 px.
        LinearLayout.LayoutParams leftLP = new LinearLayout.LayoutParams((2 * screenWidth / 5), ViewGroup.LayoutParams.WRAP_CONTENT);
        leftLayout.setLayoutParams(leftLP); leftLayout.setPadding(padSpacing, padSpacing, padSpacing, padSpacing);

        LinearLayout rightLayout = new LinearLayout(this); rightLayout.setOrientation(LinearLayout.VERTICAL);
        rightLayout.setPadding(padSpacing, padSpacing, padSpacing, padSpacing);

        LinearLayout tabletLayout = new LinearLayout(this); tabletLayout.setOrientation(LinearLayout.HORIZONTAL);

        leftScroll.addView(leftLayout); tabletLayout.addView(leftScroll);
        tabletLayout.addView(rightLayout);
        // Under 900 dp the controls are stacked above the table; wider screens put them in the
        // left pane and the table in the right.
        if (screenWidthDp < 900) {
            layout.addView(helpLink);

            layout.addView(emptyHint);
            layout.addView(pasteRow);

            layout.addView(mapHint);
            layout.addView(mapRow); layout.addView(headerLinearLayout); layout.addView(allScroll);
        } else {
            leftLayout.addView(helpLink);
            leftLayout.addView(emptyHint);
            leftLayout.addView(pasteRow);
            leftLayout.addView(mapHint);
            leftLayout.addView(mapRow); rightLayout.addView(headerLinearLayout); rightLayout.addView(allScroll);
            layout.addView(tabletLayout);
        }

        // A recreated activity gets its data back with the keys written by onSaveInstanceState,
        // into the same data[k + 1] rows. With neither saved state nor another app's data,
        // createCells runs with both counts zero and builds no views until a paste.
        if (savedInstanceState != null) {

            rowCount = savedInstanceState.getInt("studentNumber"); columnCount = savedInstanceState.getInt("columnNumber");
            for (int k = 0; k < rowCount; k++) { for (int c = 0; c < columnCount; c++) {

                // The multiplication binds before the concatenation, so k = 2, c = 3 gives the key
                // data20003.
                data[k + 1][c] = savedInstanceState.getString("data" + k * 1000 + c); }
            }
            // Data from another app keeps the paste controls and help hidden; a pasted table
            // counts as loaded only if it had rows.
            if (fromAnotherApp) { dataLoaded = true; helpLink.setVisibility(View.GONE); pasteRow.setVisibility(View.GONE); emptyHint.setVisibility(View.GONE);
                mapHint.setVisibility(View.VISIBLE); mapRow.setVisibility(View.VISIBLE); }
            else { dataLoaded = rowCount > 0; emptyHint.setVisibility(View.GONE); mapHint.setVisibility(View.VISIBLE); mapRow.setVisibility(View.VISIBLE); }

            // With previous counts still zero, createCells builds every view. The headers then get
            // their saved text and turn green unless that text is empty or equals the hint.
            createCells(); refreshTable(); String columnHeader; for (int x = 0; x < columnCount; x++) {

                columnHeader = savedInstanceState.getString("columnHeader" + x);
                headerCells[x].setText(columnHeader);

                if (!columnHeader.equals("") && !columnHeader.equals(getString(R.string.columnHeaderHint))) {

                    headerCells[x].setBackgroundColor(Color.rgb(197, 226, 109));
                }
            }
            syncColumnWidths();
        } else if (fromAnotherApp) {

            // First launch with another app's data: parse it, then go straight to the mapping
            // step.
            loadExtraData(); dataLoaded = true; helpLink.setVisibility(View.GONE); pasteRow.setVisibility(View.GONE); emptyHint.setVisibility(View.GONE);
            mapHint.setVisibility(View.VISIBLE); mapRow.setVisibility(View.VISIBLE); createCells(); refreshTable();
            syncColumnWidths();
        } else { createCells(); }
        setContentView(layout);
    }

    /**
     * Saves the counts, each header's text and each data cell, using the same keys the restore in
     * onCreate reads.
     */
    @Override protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState); savedInstanceState.putInt("studentNumber", rowCount);
        savedInstanceState.putInt("columnNumber", columnCount);
        for (int k = 0; k < columnCount; k++) {

            savedInstanceState.putString("columnHeader" + k, headerCells[k].getText().toString());
        }
        for (int k = 0; k < rowCount; k++) { for (int c = 0; c < columnCount; c++) {

            savedInstanceState.putString("data" + k * 1000 + c, data[1 + k][c]); }
        }
    }

    /**
     * Re-syncs header widths whenever focus changes, such as on first display or after a dialog
     * closes, once the cells have been laid out.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { syncColumnWidths(); }

    /**
     * Builds views only for indices beyond previousRowCount and previousColumnCount, keeping the
     * views already made. At scale 2.0 a cell is 108 px high and at least 192 px wide, and a row
     * label is 48 px wide.
     */
    public void createCells() {

        int height = (int) (45.0f * scale * dpMultiplier + 0.5);
        int width = (int) (80.0f * scale * dpMultiplier + 0.5);
        int labelWidth = (int) (20.0f * scale * dpMultiplier + 0.5);

        if (columnCount > previousColumnCount) { for (int c = previousColumnCount; c < columnCount; c++) {

            // Each header's id is its column index, which the click listeners use to find the
            // column. Red marks a column with no field chosen yet, and the hint shows while its
            // text is empty.
            headerCells[c] = new TextView(this);
            headerCells[c].setHeight(height); headerCells[c].setGravity(Gravity.CENTER);
            headerCells[c].setHint(getString(R.string.columnHeaderHint)); headerCells[c].setTypeface(null, Typeface.BOLD);
            headerCells[c].setBackgroundColor(Color.rgb(248, 120, 120)); headerCells[c].setTextColor(Color.BLACK);
            headerCells[c].setHintTextColor(Color.BLACK); headerCells[c].setId(c); headerCells[c].setOnClickListener(headerClickListener);
            headerCells[c].setOnLongClickListener(headerLongClickListener);
        }}
        if (rowCount > previousRowCount) { for (int k = previousRowCount; k < rowCount; k++) {

            // Labels show 1-based numbers, so row k reads k + 1.
            rowLabels[k] = new TextView(this); rowLabels[k].setTextColor(Color.BLACK);
            rowLabels[k].setBackgroundColor(Color.WHITE); rowLabels[k].setWidth(labelWidth);
            rowLabels[k].setText("" + (k + 1)); rowLabels[k].setTypeface(null, Typeface.BOLD);
            rowLabels[k].setGravity(Gravity.CENTER);
            rowLabelRows[k] = new TableRow(this);
        }}
        if (rowCount > previousRowCount) { for (int k = previousRowCount; k < rowCount; k++) {

            // A new row gets a cell for every current column.
            dataRows[k] = new TableRow(this);
            for (int c = 0; c < columnCount; c++) {

                cells[k][c] = new TextView(this); cells[k][c].setTextColor(Color.BLACK);
                cells[k][c].setBackgroundColor(Color.rgb(153, 204, 255));
                cells[k][c].setMinWidth(width);
                cells[k][c].setGravity(Gravity.CENTER);
            }
        }}
        // When columns grow, every existing row keeps its TableRow and gets views only for the new
        // columns; the old cells are re-added by refreshTable.
        if (columnCount > previousColumnCount) { for (int k = 0; k < rowCount; k++) {

            for (int c = previousColumnCount; c < columnCount; c++) {

                cells[k][c] = new TextView(this); cells[k][c].setTextColor(Color.BLACK);
                cells[k][c].setBackgroundColor(Color.rgb(153, 204, 255));
                cells[k][c].setMinWidth(width);
                cells[k][c].setGravity(Gravity.CENTER);
            }
        }}
    }

    public void loadExtraData() {

        // otherAppData holds one record per line, with fields separated by commas; the first and
        // last fields of each line are dropped.
        String[] newRows = otherAppData.split("\n"); previousRowCount = rowCount; previousColumnCount = columnCount;
        // The column count comes from the first line only; as with a paste, the table keeps at
        // most maxRowCount - 1 rows of maxColumnCount columns.
        rowCount = Math.min(newRows.length, maxRowCount - 1); columnCount = Math.min(newRows[0].split(",").length - 2, maxColumnCount);
        // The toast reports that lines past the limit were left out.
        if (rowCount < newRows.length) { showToast(getString(R.string.cant_add_this_many_students)); }
        String[] newColumns;
        for (int k = 0; k < rowCount; k++) {

            newColumns = newRows[k].split(",");
            // Fields 1 to length - 2 go to columns 0 onward: " ,Ann,Lee,42, " splits into 5
            // fields, giving the columns Ann, Lee and 42 and a column count of 3.
            for (int c = 1; c < newColumns.length - 1 && c <= maxColumnCount; c++) {

                data[k + 1][c - 1] = newColumns[c];
            }
        }
    }

    /**
     * Parses the clipboard text into rows split on line breaks and columns split on tabs, then
     * rebuilds the table and shows step 2.
     */
    public void pasteFromClipboard() {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // An item without text, such as an image or a link, or text of line breaks alone gives no
        // row, and the help is shown instead.
        CharSequence clipText = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : null;
        if (clipText != null && !clipText.toString().replace("\n", "").equals("")) {

            // Clears every cell, row 0 included, so a smaller paste shows no values from an
            // earlier, larger one.
            for (int k = 0; k < maxStudentCount; k++) { for (int c = 0; c < maxColumnCount; c++) { data[k][c] = ""; }}
            String dataString = clipText.toString();
            // These locals shadow the fields until the new counts are stored.
            List<String> rowList = new ArrayList<String>(); int rowCount = 0; int columnCount = 0; boolean quote = false;
            int lastBreak = 0;

            // a line break inside quotes does not end the row
            for (int k = 0; k < dataString.length(); k++) {

                // Example: the text Ann, tab, "Lee, line break, Jr", line break, line break, Bob,
                // tab, Ray gives two rows. The quoted break stays in the first row and the empty
                // line is dropped.
                if (dataString.charAt(k) == '\"') { quote = !quote; }
                else if (dataString.charAt(k) == '\n' && !quote) { if (!dataString.substring(lastBreak, k).equals("")) { rowList.add(dataString.substring(lastBreak, k)); } lastBreak = k + 1; }
            }
            // The text after the last break forms the final row if it is not empty.
            if (!dataString.substring(lastBreak).equals("")) { rowList.add(dataString.substring(lastBreak)); }
            // Pasted row k is kept in data[k + 1], so the table holds maxRowCount - 1 rows of
            // maxColumnCount columns; the rest is left out and the toast says so.
            rowCount = Math.min(rowList.size(), maxRowCount - 1);
            if (rowCount < rowList.size()) { showToast(getString(R.string.cant_add_this_many_students)); }
            // The column count comes from the tabs in the first row; later rows with more fields
            // store them in data, but only the first columnCount are shown.
            columnCount = Math.min(rowList.get(0).split("\t").length, maxColumnCount);
            // The old sizes become the previous counts before the new ones are stored, so
            // createCells and refreshTable know which views already exist.
            previousRowCount = this.rowCount; previousColumnCount = this.columnCount; this.columnCount = columnCount;
            this.rowCount = rowCount;

            String[] columnList;
            for (int k = 0; k < rowCount; k++) {

                if (!rowList.get(k).equals("")) {

                    columnList = rowList.get(k).split("\t");

                    for (int i = 0; i < columnList.length && i < maxColumnCount; i++) {

                        // Line breaks inside a cell become spaces and quote marks are removed, so
                        // the quoted example above yields Lee Jr.
                        data[k + 1][i] = columnList[i].replace("\n", " ").replace("\"", "");
                    }
                }
            }
            // Hides the hint, shows step 2 and rebuilds the grid for the new size.
            dataLoaded = true;
            emptyHint.setVisibility(View.GONE); mapHint.setVisibility(View.VISIBLE);
            mapRow.setVisibility(View.VISIBLE); createCells(); refreshTable(); syncColumnWidths();
        } else {

            // With no usable text, the instructions are shown instead.
            showHelpDialog();
        }
    }

    /**
     * Detaches every view, then attaches the first rowCount rows and columnCount columns again and
     * fills the cells from data. A view can belong to only one parent, so the rows built before
     * must be emptied before their cells are added again.
     */
    public void refreshTable() {

        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // The 2 px side and 1 px top and bottom margins let the tables' black background show as
        // grid lines.
        params.setMargins(2, 1, 2, 1);

        // You must remove the row from whatever container it's already in.
        rowNumberTable.removeAllViews(); headerRow.removeAllViews(); dataTable.removeAllViews(); headerContainer.removeAllViews();

        // The TableRows from the previous size are emptied, including any beyond the new rowCount,
        // which are then left out.
        for (int k = 0; k < previousRowCount; k++) {

            rowLabelRows[k].removeAllViews(); dataRows[k].removeAllViews(); }
        for (int k = 0; k < rowCount; k++) {

            rowLabelRows[k].addView(rowLabels[k], params); rowNumberTable.addView(rowLabelRows[k],
                    new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
        for (int k = 0; k < columnCount; k++) {

            headerRow.addView(headerCells[k], params);
        }
        headerContainer.addView(headerRow);

        for (int k = 0; k < rowCount; k++) {

            for (int c = 0; c < columnCount; c++) {

                // Cells never written hold null, for example columns past the end of a short line
                // from another app, and are shown as empty.
                if (data[1 + k][c] == null) { data[1 + k][c] = ""; }
                cells[k][c].setText(data[1 + k][c]); dataRows[k].addView(cells[k][c], params);
            }
            dataTable.addView(dataRows[k], new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Opens the field picker for the tapped header; the view id is the column index set in
     * createCells.
     */
    View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) { int index = view.getId();
            showHeaderPicker(index);
        }
    };

    /**
     * A long press sets the header to the no-field choice and marks it green; mapColumns then
     * counts the column as labelled but maps no field to it.
     */
    View.OnLongClickListener headerLongClickListener = new View.OnLongClickListener() {
        @Override public boolean onLongClick(View view) { int index = view.getId();
            headerCells[index].setText(getString(R.string.enterRecordHeader));
            headerCells[index].setBackgroundColor(Color.rgb(197, 226, 109));
            return true;
        }
    };

    /**
     * Offers the no-field choice first, then each of the six fields that no header currently
     * shows, so through this picker a field can sit on only one column. The choice becomes the
     * header's text and turns it green.
     */
    public void showHeaderPicker(int columnNumber) {

        String[] dialogChoices = new String[]{

                getString(R.string.firstName), getString(R.string.lastName), getString(R.string.student_id_number), getString(R.string.email),
                getString(R.string.primary_guardian_email), getString(R.string.secondary_guardian_email) };
        boolean used = false; String choiceList = getString(R.string.enterRecordHeader) + ",";
        for (int i = 0; i < 6; i++) {

            used = false; for (int k = 0; k < columnCount; k++) { if (headerCells[k].getText().toString().equals(dialogChoices[i])) { used = true; } }
            if (!used) { choiceList += dialogChoices[i] + ","; }
        }
        // The labels are joined with commas and then split again into the dialog items.
        String[] choices = choiceList.split(",");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.chooseHeaderName));
                dialog.setItems(choices, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

                headerCells[columnNumber].setText(choices[which]);
                headerCells[columnNumber].setBackgroundColor(Color.rgb(197, 226, 109));
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds columnMapped and columnIndex from the header texts. An empty header sets
     * headersComplete to false; an unassigned header is empty because the hint is not its text.
     * The no-field choice is skipped, and a field label maps that field to the column, with the
     * later column winning if two show the same label.
     */
    public void mapColumns() {

        String[] headers = new String[]{

                getString(R.string.enterRecordHeader), getString(R.string.firstName), getString(R.string.lastName), getString(R.string.student_id_number),
                getString(R.string.email), getString(R.string.primary_guardian_email), getString(R.string.secondary_guardian_email)};

        // Clears the first 29 flags, which covers the six fields in use.
        for (int i = 0; i < 29; i++) { columnMapped[i] = false; }
        headersComplete = true;

        for (int c = 0; c < columnCount; c++) {

            if (!headerCells[c].getText().toString().equals("")) {

                if (!headerCells[c].getText().toString().equals(headers[0])) { for (int i = 0; i < 6; i++) {

                    if (headerCells[c].getText().toString().equals(headers[1 + i])) {

                        columnMapped[i] = true;
                        columnIndex[i] = c;
                    }}}
            } else { headersComplete = false; }
        }
    }

    /**
     * Lists All students followed by one entry per visible class; choosing one saves the students
     * and closes the activity.
     */
    public void showClassPicker() {

        int visibleClasses = prefs.getInt("visibleClasses", 10);
        if (!app.getEnabled() && !app.getInProgress()) { visibleClasses = 1; }
        String[] dialogChoices;
        // Over 200 rows only All students is offered, matching the 200-student limit that
        // saveStudents keeps on a class list.
        if (rowCount > 200) {

            dialogChoices = new String[1];
            dialogChoices[0] = getString(R.string.allStudents);
        } else {

            dialogChoices = new String[1 + visibleClasses];
            dialogChoices[0] = getString(R.string.allStudents);
            // classNames keeps class k in field k + 1; an empty name is shown as Class k + 1, and
            // *! in a name is turned back into a comma.
            String[] classList = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");

            for (int k = 0; k < visibleClasses; k++) {

                if (classList[k + 1].equals("")) { dialogChoices[k + 1] = getString(R.string.class_) + " " + (1 + k); }
                else { dialogChoices[k + 1] = classList[k + 1].replace("*!", ","); }
            }
        }
        // Reset before each choice; item 0, All students, gives classNumber -1 and sets noClass.
        noClass = false;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.selectAnOption));
        dialog.setItems(dialogChoices, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int option) {

                classNumber = option - 1;
                // The class number put here is written by the commit in saveStudents.
                if (classNumber >= 0) {  prefsEditor.putInt("classNumber", classNumber); }
                else { noClass = true; }

                saveStudents();
                // When another app started the activity, it closes and this app's launch intent is
                // started so the user lands in the app.
                if (fromAnotherApp) {

                    finish();
                    Intent launch = getPackageManager().getLaunchIntentForPackage("com.apps.ips.rubricscorer2");
                    startActivity(launch);
                } else {

                    finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * Waits 250 ms so the cells have been laid out, then sets each header to the width of the
     * first row's cell in its column; the header and data tables are separate, so nothing else
     * links their widths.
     */
    public void syncColumnWidths() {

        new Handler().postDelayed(new Runnable() {
            @Override public void run() {

                for (int c = 0; c < columnCount; c++) {

                    headerCells[c].setWidth(cells[0][c].getWidth());
                }

            }
        }, 250);
    }

    /**
     * Message dialog whose OK button only closes it.
     */
    public void showAlert(String title, String message) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(ImportCSVView.this);
        dialog.setTitle(title); dialog.setMessage(message); dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { }}); dialog.show();
    }

    /**
     * Shows the instructions, with one button that opens a help video and one that closes the
     * dialog.
     */
    public void showHelpDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle(getString(R.string.instructions))
                .setMessage(getString(R.string.copyToClipboard))
                .setCancelable(true)

                .setPositiveButton(getString(R.string.seeYouTube), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM&t=1m35s")));
                    }
                })

                .setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                    } });

        AlertDialog alert = builder.create(); alert.show();
    }

    /**
     * Writes each row with a non-empty name or id into the overall student list and into a record
     * keyed by first name + last name + id. Unless All students was chosen, the row also goes into
     * the chosen class list.
     */
    public void saveStudents() {

        // The list is " ," followed by a first, last, id triple per student and a trailing "
        // ". " ,Ann,Lee,,Bob,Ray,, " splits into 8 fields, so (8 - 2) / 3 = 2 students; the
        // default " , " gives 0.
        String storedStudents = prefs.getString("allStudentsList", " , ");
        int numStored = (storedStudents.split(",").length - 2) / 3;
        // Trimming drops the leading and trailing spaces so entries can be appended, and the
        // spaces are added back on store. " ,Ann,Lee,, " becomes ",Ann,Lee,,"; appending Bob, Ray
        // and an empty id gives ",Ann,Lee,,Bob,Ray,,", which is stored as " ,Ann,Lee,,Bob,Ray,, ".
        storedStudents = storedStudents.trim();
        String classStudents = prefs.getString("classStudentNames" + classNumber, " , ");
        int classStudentNumber = (classStudents.split(",").length - 2) / 3;
        classStudents = classStudents.trim();

        String recordKey = "", listEntry = "", firstName = "", lastName = "", studentId = "";
        boolean match;

        for (int k = 0; k < rowCount; k++) {

            // Commas are removed from each value because they separate fields in the stored lists
            // and records.
            if (columnMapped[0]) { firstName = data[1 + k][columnIndex[0]].replace(",", "").trim(); } else { firstName = ""; }
            if (columnMapped[1]) { lastName = data[1 + k][columnIndex[1]].replace(",", "").trim(); } else { lastName = ""; }
            if (columnMapped[2]) { studentId = data[1 + k][columnIndex[2]].replace(",", "").trim(); } else { studentId = ""; }
            // The key joins the three values with no separator, so Ann, Lee, 42 gives AnnLee42; a
            // row with all three empty is skipped.
            recordKey = firstName + lastName + studentId;

            if (!recordKey.equals("")) {

                // Because the entry carries its commas, a match covers whole fields: ,Ann,Lee,42,
                // is found in ",Ann,Lee,42," but ,Ann,Lee,4, is not.
                listEntry = "," + firstName + "," + lastName + "," + studentId + ",";
                match = storedStudents.contains(listEntry);

                if (columnMapped[3]) { studentEmail = data[1 + k][columnIndex[3]].replace(",", "").trim(); } else { studentEmail = ""; }
                if (columnMapped[4]) { guardian1Email = data[1 + k][columnIndex[4]].replace(",", "").trim(); } else { guardian1Email = ""; }
                if (columnMapped[5]) { guardian2Email = data[1 + k][columnIndex[5]].replace(",", "").trim(); } else { guardian2Email = ""; }

                // A known student keeps the emails already on record unless the row has a
                // non-empty new one; fields 4 to 6 of the old record are the three emails.
                if (match) {

                    String previousStudentValues = prefs.getString(recordKey, " ,,,,,,,, ");
                    String[] values = previousStudentValues.split(",");
                    String record = " " + ",";
                    record += firstName + ",";
                    record += lastName + ",";
                    record += studentId + ",";

                    if (!studentEmail.equals("")) { record += studentEmail + ","; } else { record += values[4] + ","; }
                    if (!guardian1Email.equals("")) { record += guardian1Email + ","; } else { record += values[5] + ","; }
                    if (!guardian2Email.equals("")) { record += guardian2Email + ","; } else { record += values[6] + ","; }

                    record += ", "; prefsEditor.putString(recordKey, record);
                } else if (numStored < 1999) {

                    // Reached only while fewer than 1999 students are stored. The student gets a
                    // full record and is appended to the overall list; past that limit the student
                    // is left out of both, though the class list below can still take them.
                    String record = " " + ",";
                    record += firstName + ",";
                    record += lastName + ",";
                    record += studentId + ",";
                    record += studentEmail + ",";
                    record += guardian1Email + ",";
                    record += guardian2Email + ",";
                    record += ",, ";

                    storedStudents += firstName + ",";
                    storedStudents += lastName + ",";
                    storedStudents += studentId + ",";

                    prefsEditor.putString(recordKey, record); numStored++;
                }
                // The class list holds at most 200 students, as many as the class screens show,
                // and a student already in it is not added again.
                if (!noClass && !classStudents.contains(listEntry) && classStudentNumber < 200) {

                    classStudents += firstName + ",";
                    classStudents += lastName + ",";
                    classStudents += studentId + ",";

                    classStudentNumber++;
                }
            }

            // The lists are stored and committed for each row inside the loop, so with no rows
            // nothing is committed.
            prefsEditor.putString("allStudentsList", " " + storedStudents + " ");
            if (!noClass) { prefsEditor.putString("classStudentNames" + classNumber, " " + classStudents + " "); }
            prefsEditor.commit();

        }
    }

    private void showToast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
}
