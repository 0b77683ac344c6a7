/*
 * Shows statistics for one rubric of one class: a histogram of student scores, the average of each
 * criterion, and a coloured list of each student's summary, with CSV and PDF export. All data
 * comes from the "UserDB" shared preferences. loadScores fills the parallel per-student and
 * per-criterion arrays, computeHistogram bins them, and the three show methods clear and rebuild
 * their cards from those arrays, so every rubric change repeats that order. The arrays, counts and
 * display flags are fields shared by every method, and -100 marks a missing score throughout.
 * buildCsv and buildHtmlReport read the same fields, and the PDF path renders the HTML in an
 * off-screen WebView before handing it to PdfPrinter.
 */
package com.apps.ips.rubricscorer2;

import app.scoring.GradeReport;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.io.BaseEncoding;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Statistics extends AppCompatActivity {
    int prefsMode = android.content.Context.MODE_PRIVATE;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    TextView rubricTitleView;
    BottomNavigationView bottomNav;
    /**
     * Capacities of the fixed-size arrays below: at most 200 students, 20 criterion rows and 10
     * scoring columns can be held.
     */
    int maxStudents = 200;
    int maxRows = 20;
    int maxScoringColumns = 10;
    String[] rubricNames = new String[100];
    String[] columnHeaders = new String[maxRows];
    double[] columnPoints = new double[maxScoringColumns];
    /**
     * One slot for each scoring column plus slot 0 for students with no percentage, so eleven
     * slots cover the ten-column maximum.
     */
    int[] histogramCounts = new int[maxScoringColumns+1];
    /**
     * Per-student text shown in the list: the enabled parts (grade, score, percent, secondary
     * score) joined by three spaces, or the missing-work string.
     */
    String[] studentSummaries = new String[maxStudents];
    String[] criteriaNames = new String[maxRows];
    /**
     * Mean score of each criterion row over the students who have a score in that row; rows nobody
     * scored stay 0.
     */
    double[] criteriaAverages = new double[maxRows];
    String[] studentFirstNames = new String[maxStudents];
    String[] studentLastNames = new String[maxStudents];
    String[] studentIds = new String[maxStudents];
    /**
     * The arrays from here to criteriaScores are indexed by the student's position in the stored
     * class list, so entry i of each belongs to the same student.
     */
    double[] secondaryMaxScores = new double[maxStudents];
    String[] studentGrades = new String[maxStudents];
    double[] primaryScores = new double[maxStudents];
    double[] secondaryScores = new double[maxStudents];
    double[] percentages = new double[maxStudents];
    /**
     * Indexed by student, then criterion row; -100 marks a row with no score for that student.
     */
    double[][] criteriaScores = new double[maxStudents][maxRows];
    LinearLayout contentLayout, studentListContainer, histogramContainer, criteriaContainer;
    ImageView logoView;
    /**
     * prefKeyIndex is 100 * classIndex + rubricIndex and is part of every per-rubric preference
     * key, so class 2 with rubric 5 gives 205.
     */
    int basePadding, rubricIndex, classIndex, prefKeyIndex, columnCount, rowCount,
            studentCount, screenWidth, screenHeight, screenWidthDp;
    int[] customWeights;
    float density;
    /**
     * decimalSeparator chooses the symbols used by the formatScore methods; only "." is treated
     * specially, and any other value gives a comma decimal mark.
     */
    String deviceType, className, decimalSeparator;
    int[] histogramThresholds;
    /**
     * Which summary columns appear in the list, CSV and HTML; loadScoreFormat overwrites them from
     * preferences at startup.
     */
    boolean showLetterGrade = false;
    boolean showSecondaryScore = true;
    boolean showPrimaryScore = true;
    boolean showPercentage = true;
    GlobalVar globalVar;

    int rubricCount;
    /**
     * Text colours for scores at or above highScoreThreshold, at or above midScoreThreshold, and
     * below it; both thresholds are compared with percentages.
     */
    int highColor;
    int midColor;
    int lowColor;
    int highScoreThreshold;
    int midScoreThreshold;

    /**
     * Set by detectPdfViewers and read only in the PDF success callback.
     */
    boolean hasAdobeReader = false;
    boolean hasGooglePdfViewer = false;
    boolean customWeighting = false;
    /**
     * When set, the HTML report adds one column per criterion; showPdfOptions resets it to false
     * before each export dialog.
     */
    boolean pdfOptionChecked;
    /**
     * Tallest histogram bin in students; it is the divisor when bar heights are scaled.
     */
    int maxBinCount;

    /**
     * Sets the default thresholds (70 and 50) and the three score colours before onCreate; onStart
     * replaces the thresholds with the stored ones.
     */
    public Statistics() {
        customWeights = new int[maxRows];
        histogramThresholds = new int[10];
        highScoreThreshold = 70;
        midScoreThreshold = 50;
        highColor = Color.rgb(71, 176, 69);
        midColor = Color.rgb(225, 211, 46);
        lowColor = Color.rgb(232, 41, 30);
    }

    /**
     * Puts each student into bin 0 (no percentage) or one of columnCount equal-width bands between
     * the lowest and highest column points, then records the largest bin. loadScores must have set
     * columnCount, columnPoints, primaryScores and percentages first.
     */
    public void computeHistogram(){
        // Starting at 1 rather than 0 means a class with no counted students still gives
        // showHistogram a non-zero divisor.
        maxBinCount = 1;
        //set histogram thresholds
        for(int  i = 0; i < 10; i++){
            histogramThresholds[i] = 10*i;
        }

        // count occurrences
        for(int i = 0; i < (maxScoringColumns + 1); i++){
            histogramCounts[i] = 0;
        }
        for(int i = 0; i < studentCount; i++){
            // A percentage of -100 marks a student with no score; that student is counted in bin 0
            // instead of in a band.
            if(percentages[i] != -100){
                // Width of one band is the point span split into columnCount parts: with points 1
                // to 4 it is 3 / 4 = 0.75, giving upper edges 1.75, 2.5 and 3.25.
                double divisionRange = (columnPoints[columnCount - 1] - columnPoints[0]) / columnCount;
                boolean counted = false;
                // Checks the upper edges in ascending order, and the flag stops counting after the
                // first edge the score is below. A score of 2.0 goes to band 2, a score of exactly
                // 1.75 also goes to band 2, and a score under the lowest column's points lands in
                // band 1.
                for(int k = 0; k < (columnCount - 1); k++){
                    if(!counted && primaryScores[i] < columnPoints[0] + (k + 1)*divisionRange){
                        histogramCounts[k + 1]++;
                        counted = true;
                    }
                }
                // The last band has no upper edge and takes everything from the start of the top
                // band. With points 1..4 that is any score of 3.25 or more.
                if(!counted && primaryScores[i] >= columnPoints[0] + divisionRange*(columnCount - 1)){
                    histogramCounts[columnCount]++;
                }
            } else{
                histogramCounts[0]++;
            }
        }

        // Scans only bins 0 to columnCount, the ones this rubric uses.
        for(int i = 0; i < (columnCount + 1);i++){
            if(maxBinCount < histogramCounts[i]){
                maxBinCount = histogramCounts[i];
            }
        }
    }

    /**
     * Sets each flag by asking the package manager for that viewer's package; a
     * NameNotFoundException leaves the flag false. generatePdf's success callback reads both flags
     * right after calling this.
     */
    public void detectPdfViewers(){
        hasAdobeReader = false;
        hasGooglePdfViewer = false;
        try {
            // Flag 0 asks for no extra details; only whether the package exists matters.
            getPackageManager().getApplicationInfo("com.adobe.reader", 0 );
            hasAdobeReader = true;
        } catch(PackageManager.NameNotFoundException ignored) {}
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.pdfviewer", 0 );
            hasGooglePdfViewer = true;
        } catch(PackageManager.NameNotFoundException ignored) {}
    }

    /**
     * Formats with at most one decimal and no forced trailing zeros, rounding half up.
     * decimalSeparator picks '.' or ',' for the decimal mark and the other one for grouping. With
     * '.', 1234.56 gives "1,234.6" and 3.0 gives "3"; with ',', 1234.56 gives "1.234,6".
     */
    public String formatScoreOneDecimal(double value){
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        // decimalSeparator must already be set, which onCreate does, because equals is called on
        // it.
        if(decimalSeparator.equals(".")){
            symbol.setDecimalSeparator('.');
            symbol.setGroupingSeparator(',');
        } else{
            symbol.setDecimalSeparator(',');
            symbol.setGroupingSeparator('.');
        }
        DecimalFormat formatScore = new DecimalFormat("###,###.###", symbol);
        formatScore.setRoundingMode(RoundingMode.HALF_UP);
        formatScore.setMinimumFractionDigits(0);
        formatScore.setMaximumFractionDigits(1);
        return formatScore.format(value);
    }

    /**
     * Same symbols and rounding as formatScoreOneDecimal, but always exactly two decimals: 3 gives
     * "3.00" and 2.125 gives "2.13".
     */
    public String formatScoreTwoDecimals(double value){
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        if(decimalSeparator.equals(".")){
            symbol.setDecimalSeparator('.');
            symbol.setGroupingSeparator(',');
        } else{
            symbol.setDecimalSeparator(',');
            symbol.setGroupingSeparator('.');
        }
        DecimalFormat formatScore = new DecimalFormat("###,###.###", symbol);
        formatScore.setRoundingMode(RoundingMode.HALF_UP);
        formatScore.setMinimumFractionDigits(2);
        formatScore.setMaximumFractionDigits(2);
        return formatScore.format(value);
    }

    /**
     * Up to two decimals with trailing zeros dropped: 4 gives "4", 2.5 gives "2.5" and 2.125 gives
     * "2.13". Used for score/maximum pairs in the HTML report.
     */
    public String formatScoreUpToTwo(double value){
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        if(decimalSeparator.equals(".")){
            symbol.setDecimalSeparator('.');
            symbol.setGroupingSeparator(',');
        } else{
            symbol.setDecimalSeparator(',');
            symbol.setGroupingSeparator('.');
        }
        DecimalFormat formatScore = new DecimalFormat("###,###.###", symbol);
        formatScore.setRoundingMode(RoundingMode.HALF_UP);
        formatScore.setMinimumFractionDigits(0);
        formatScore.setMaximumFractionDigits(2);
        return formatScore.format(value);
    }

    /**
     * Rebuilds the criteria card from criteriaNames and criteriaAverages, with one line per rubric
     * row showing the name and its average to two decimals.
     */
    public void showCriteriaTable() {
        // Clearing first lets this run again after each rubric change without stacking cards.
        criteriaContainer.removeAllViews();
        LinearLayout cTableLayout = new LinearLayout(this);
        cTableLayout.setOrientation(LinearLayout.VERTICAL);
        cTableLayout.setPadding(2*basePadding, 2*basePadding,2*basePadding, 2*basePadding);
        cTableLayout.setClipToPadding(false);
        cTableLayout.setBackgroundResource(R.drawable.round_corner_background);
        // Tints the rounded background with the table colour; the histogram and student cards
        // repeat the same setup.
        cTableLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.tableColor), PorterDuff.Mode.MULTIPLY);
        cTableLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        cTableLayout.setElevation(5);
        LinearLayout[] criteriaLayouts = new LinearLayout[rowCount];
        TextView[] criteriaTextViews = new TextView[rowCount];
        TextView[] averageTextViews = new TextView[rowCount];
        TextView criteriaTitleView = new TextView(this);
        criteriaTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        criteriaTitleView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
        criteriaTitleView.setText(getString(R.string.selectedCriteria));
        criteriaTitleView.setGravity(Gravity.CENTER);
        criteriaTitleView.setPadding(basePadding, basePadding, basePadding, basePadding);
        criteriaTitleView.setTypeface(null, Typeface.BOLD);
        cTableLayout.addView(criteriaTitleView);
        // The name column takes half the screen, or 60% of half on screens wider than 600 dp; a
        // 1600 px wide screen gives 480 px.
        int textWidth = screenWidth/2;
        int averageWidth = (int)(100 * density);
        if(screenWidthDp > 600){
            textWidth = (int)(0.6*screenWidth/2.0);
        }


        for (int i = 0; i < rowCount; i++) {
            criteriaLayouts[i] = new LinearLayout(this);
            criteriaLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            criteriaLayouts[i].setGravity(Gravity.CENTER_HORIZONTAL);
            // Stored names hold commas as "*!" and may carry extra text after "#!". Only the part
            // before the first "#!" is shown, so "Clarity#!details" displays as "Clarity".
            String[] criterionNameParts = criteriaNames[i].replace("*!", ",").split("#!");
            criteriaTextViews[i] = new TextView(this);
            criteriaTextViews[i].setText(criterionNameParts[0]);
            criteriaTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            criteriaTextViews[i].setWidth(textWidth);
            criteriaTextViews[i].setTextColor(ContextCompat.getColor(this, R.color.textColor));
            criteriaTextViews[i].setPadding(basePadding, basePadding, basePadding, basePadding);
            averageTextViews[i] = new TextView(this);
            averageTextViews[i].setText(formatScoreTwoDecimals(criteriaAverages[i]));
            averageTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            averageTextViews[i].setTextColor(ContextCompat.getColor(this, R.color.graphGreen));
            averageTextViews[i].setWidth(averageWidth);
            averageTextViews[i].setPadding(basePadding, basePadding, basePadding, basePadding);
            criteriaLayouts[i].addView(criteriaTextViews[i]);
            criteriaLayouts[i].addView(averageTextViews[i]);
            cTableLayout.addView(criteriaLayouts[i]);
        }
        criteriaContainer.addView(cTableLayout);
    }

    /**
     * Draws one bar per entry of histogramCounts, scaled to maxBinCount, so computeHistogram must
     * run first. When the class has no students nothing is added, and the container stays empty
     * after it is cleared.
     */
    public void showHistogram() {
        histogramContainer.removeAllViews();
        LinearLayout histogramLayout = new LinearLayout(this);
        histogramLayout.setOrientation(LinearLayout.VERTICAL);
        histogramLayout.setPadding(2*basePadding, 2*basePadding,2*basePadding, 2*basePadding);
        histogramLayout.setClipToPadding(false);
        histogramLayout.setBackgroundResource(R.drawable.round_corner_background);
        histogramLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.tableColor), PorterDuff.Mode.MULTIPLY);
        histogramLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        histogramLayout.setElevation(5);
        // 150 dp in pixels is the height of a full bar, the one whose count equals maxBinCount.
        int graphBaseHeight = (int)(150 * density);
        // Colour 0 is for the missing-work bar. Bands 1 upward run from light red to full red,
        // with a ramp chosen for each column count from 2 to 9 and a ten-shade ramp in the final
        // branch.
        int[] graphColors = new int[columnCount+1];
        graphColors[0] = ContextCompat.getColor(this, R.color.lightBlue);
        if(columnCount == 2){
            graphColors[1] = ContextCompat.getColor(this, R.color.lightRed);
            graphColors[2] = ContextCompat.getColor(this, R.color.red);
        } else if(columnCount == 3){
            graphColors[1] = ContextCompat.getColor(this, R.color.lightRed);
            graphColors[2] = ContextCompat.getColor(this, R.color.polishedRed);
            graphColors[3] = ContextCompat.getColor(this, R.color.red);
        } else if(columnCount == 4){
            graphColors[1] = ContextCompat.getColor(this, R.color.lightRed);
            graphColors[2] = ContextCompat.getColor(this, R.color.polishedRed);
            graphColors[3] = ContextCompat.getColor(this, R.color.brightRed);
            graphColors[4] = ContextCompat.getColor(this, R.color.red);
        } else if(columnCount == 5){
            graphColors[1] = ContextCompat.getColor(this, R.color.lightRed);
            graphColors[2] = ContextCompat.getColor(this, R.color.polishedRed);
            graphColors[3] = ContextCompat.getColor(this, R.color.tomato);
            graphColors[4] = ContextCompat.getColor(this, R.color.brightRed);
            graphColors[5] = ContextCompat.getColor(this, R.color.red);
        } else if(columnCount == 6){
            graphColors[1] = ContextCompat.getColor(this, R.color.lightRed);
            graphColors[2] = ContextCompat.getColor(this, R.color.someRed);
            graphColors[3] = ContextCompat.getColor(this, R.color.polishedRed);
            graphColors[4] = ContextCompat.getColor(this, R.color.tomato);
            graphColors[5] = ContextCompat.getColor(this, R.color.brightRed);
            graphColors[6] = ContextCompat.getColor(this, R.color.red);
        } else if(columnCount == 7){
            graphColors[1] = ContextCompat.getColor(this, R.color.lightRed);
            graphColors[2] = ContextCompat.getColor(this, R.color.someRed);
            graphColors[3] = ContextCompat.getColor(this, R.color.polishedRed);
            graphColors[4] = ContextCompat.getColor(this, R.color.tomato);
            graphColors[5] = ContextCompat.getColor(this, R.color.deepRed);
            graphColors[6] = ContextCompat.getColor(this, R.color.brightRed);
            graphColors[7] = ContextCompat.getColor(this, R.color.red);
        } else if(columnCount == 8){
            graphColors[1] = ContextCompat.getColor(this, R.color.lightRed);
            graphColors[2] = ContextCompat.getColor(this, R.color.someRed);
            graphColors[3] = ContextCompat.getColor(this, R.color.polishedRed);
            graphColors[4] = ContextCompat.getColor(this, R.color.tomato);
            graphColors[5] = ContextCompat.getColor(this, R.color.deepRed);
            graphColors[6] = ContextCompat.getColor(this, R.color.darkRed);
            graphColors[7] = ContextCompat.getColor(this, R.color.brightRed);
            graphColors[8] = ContextCompat.getColor(this, R.color.red);
        } else if(columnCount == 9){
            graphColors[1] = ContextCompat.getColor(this, R.color.lightRed);
            graphColors[2] = ContextCompat.getColor(this, R.color.someRed);
            graphColors[3] = ContextCompat.getColor(this, R.color.polishedRed);
            graphColors[4] = ContextCompat.getColor(this, R.color.tomato);
            graphColors[5] = ContextCompat.getColor(this, R.color.deepRed);
            graphColors[6] = ContextCompat.getColor(this, R.color.darkRed);
            graphColors[7] = ContextCompat.getColor(this, R.color.brightRed);
            graphColors[8] = ContextCompat.getColor(this, R.color.wineRed);
            graphColors[9] = ContextCompat.getColor(this, R.color.red);
        } else{
            graphColors[1] = ContextCompat.getColor(this, R.color.lightRed);
            graphColors[2] = ContextCompat.getColor(this, R.color.darkerPink);
            graphColors[3] = ContextCompat.getColor(this, R.color.someRed);
            graphColors[4] = ContextCompat.getColor(this, R.color.polishedRed);
            graphColors[5] = ContextCompat.getColor(this, R.color.tomato);
            graphColors[6] = ContextCompat.getColor(this, R.color.deepRed);
            graphColors[7] = ContextCompat.getColor(this, R.color.darkRed);
            graphColors[8] = ContextCompat.getColor(this, R.color.brightRed);
            graphColors[9] = ContextCompat.getColor(this, R.color.wineRed);
            graphColors[10] = ContextCompat.getColor(this, R.color.red);
        }

        if (studentCount>0) {
            int histogramBarWidthPixels;
            // Shares 80% of the screen among columnCount + 1 bars after taking two basePadding per
            // bar. With 1080 px, basePadding 15 and four columns, that is (864 - 150) / 5 = 142
            // px. Wide screens use 60% and six basePadding per bar.
            histogramBarWidthPixels = (int)((0.8*screenWidth - 2*basePadding*(columnCount + 1))/(columnCount + 1));
            if (screenWidthDp>600){
                histogramBarWidthPixels = (int)((0.6*screenWidth - 6*basePadding*(columnCount + 1))/(columnCount + 1));
            }
            // Each label spans its bar plus the basePadding on either side of it, so the labels
            // line up under their bars.
            int histogramLabelWidthPixels = 2*basePadding + histogramBarWidthPixels;
            LinearLayout histogramBarLayout = new LinearLayout(this);
            histogramBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            histogramBarLayout.setGravity(Gravity.START | Gravity.BOTTOM);
            histogramBarLayout.setPadding(0, basePadding, 0, basePadding);
            histogramBarLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            TextView histogramTitleView = new TextView(this);
            histogramTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            histogramTitleView.setPadding(2*basePadding, basePadding, basePadding, 3*basePadding);
            histogramTitleView.setText(getString(R.string.studentScores));
            histogramTitleView.setGravity(Gravity.CENTER);
            histogramTitleView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
            histogramTitleView.setTypeface(null, Typeface.BOLD);
            histogramLayout.addView(histogramTitleView);

            LinearLayout graphNumbers = new LinearLayout(this);
            graphNumbers.setOrientation(LinearLayout.VERTICAL);

            TextView zeroTextView = new TextView(this);
            zeroTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            zeroTextView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
            zeroTextView.setGravity(Gravity.BOTTOM);
            // After computeHistogram maxBinCount is at least 1, so the bottom tick reads "0".
            if(maxBinCount > 0){
                zeroTextView.setText("0");
            } else{
                zeroTextView.setText("");
            }
            // The three axis labels each take a third of the full bar height, stacked top to
            // bottom as maximum, half, zero.
            zeroTextView.setHeight(graphBaseHeight/3);

            TextView middleTextView = new TextView(this);
            middleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            middleTextView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
            middleTextView.setGravity(Gravity.CENTER);
            // A middle tick appears only for an even maximum, where half is a whole number: a
            // maximum of 6 labels the middle 3, and a maximum of 5 leaves it blank.
            if(maxBinCount%2 == 0 && maxBinCount > 0){
                middleTextView.setText("" + maxBinCount/2);
            } else{
                middleTextView.setText("");
            }
            middleTextView.setHeight(graphBaseHeight/3);

            TextView topTextView = new TextView(this);
            topTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            topTextView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
            topTextView.setGravity(Gravity.TOP);
            if(maxBinCount > 0){
                topTextView.setText("" + maxBinCount);
            } else{
                topTextView.setText("");
            }
            topTextView.setHeight(graphBaseHeight/3 + 5);


            graphNumbers.addView(topTextView);
            graphNumbers.addView(middleTextView);
            graphNumbers.addView(zeroTextView);
            histogramBarLayout.addView(graphNumbers);

            LinearLayout histogramLabelLayout = new LinearLayout(this);
            histogramLabelLayout.setOrientation(LinearLayout.HORIZONTAL);
            histogramLabelLayout.setPadding(2*basePadding, 0, 0, 0);
            if (screenWidthDp>600){
                // On wide screens the label row is fixed to 60% of the screen, the same width as
                // the axis line below.
                histogramLabelLayout.setLayoutParams(new LinearLayout.LayoutParams( screenWidth*6/10, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            LinearLayout[] barLayouts = new LinearLayout[maxScoringColumns + 1];
            TextView[] histogramTextViews = new TextView[maxScoringColumns + 1];
            TextView[] histogramLabelTextViews = new TextView[maxScoringColumns + 1];
            // Uses the same band width as computeHistogram, so the labels show the edges used for
            // counting.
            double range = (columnPoints[columnCount-1]-columnPoints[0])/columnCount;

            for(int i = 0; i < (columnCount + 1); i++){
                barLayouts[i] = new LinearLayout(this);
                barLayouts[i].setOrientation(LinearLayout.VERTICAL);
                barLayouts[i].setPadding(basePadding, 0, basePadding, basePadding);
                barLayouts[i].setClipToPadding(false);

                histogramTextViews[i] = new TextView(this);
                histogramTextViews[i].setWidth(histogramBarWidthPixels);
                histogramTextViews[i].setText(" ");
                histogramTextViews[i].setElevation(5);
                if(i == 0){
                    // Integer scaling: a count of 3 against a maximum of 6 with a 450 px base
                    // gives 225 px. Both branches compute the same height.
                    histogramTextViews[i].setHeight(histogramCounts[0]*graphBaseHeight/maxBinCount);
                } else {
                    histogramTextViews[i].setHeight(histogramCounts[i] * graphBaseHeight / maxBinCount);
                }
                histogramTextViews[i].setBackgroundColor(graphColors[i]);

                histogramLabelTextViews[i] = new TextView(this);
                histogramLabelTextViews[i].setWidth(histogramLabelWidthPixels);
                histogramLabelTextViews[i].setPadding(basePadding, 0, basePadding, 0);

                if(i == 0) {
                    histogramLabelTextViews[i].setText(getString(R.string.missing));
                } else{
                    // Label i spans min + (i - 1) * range to min + i * range. With points 1 to 4
                    // the labels read "1 - 1.8", "1.8 - 2.5", "2.5 - 3.3" and "3.3 - 4", because
                    // 1.75 and 3.25 round half up.
                    histogramLabelTextViews[i].setText(formatScoreOneDecimal(columnPoints[0] + (i-1) * range) + " - "
                            + formatScoreOneDecimal(columnPoints[0] + i * range));
                }

                histogramLabelTextViews[i].setGravity(Gravity.CENTER);
                histogramLabelTextViews[i].setTextColor(ContextCompat.getColor(this, R.color.textColor));
                histogramLabelTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                barLayouts[i].addView(histogramTextViews[i]);
                histogramBarLayout.addView(barLayouts[i]);
                histogramLabelLayout.addView(histogramLabelTextViews[i]);
            }
            histogramLayout.addView(histogramBarLayout);
            LinearLayout horizontalLineLayout = new LinearLayout(this);
            horizontalLineLayout.setOrientation(LinearLayout.HORIZONTAL);
            horizontalLineLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.textColor));
            // A 2 px line under the bars, as wide as the bar area: 80% of the screen, or 60% on
            // wide screens.
            horizontalLineLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth*8/10, 2));
            if (screenWidthDp>600){
                horizontalLineLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth*6/10, 2));
            }
            histogramLayout.addView(horizontalLineLayout);
            histogramLayout.addView(histogramLabelLayout);
            histogramContainer.addView(histogramLayout);
        }
    }

    /**
     * Rebuilds the score card with one line per student: the full name and the studentSummaries
     * text, coloured by percentage. onStart also calls this after reloading the thresholds.
     */
    public void showStudentList() {
        studentListContainer.removeAllViews();
        LinearLayout studentListLayout = new LinearLayout(this);
        studentListLayout.setOrientation(LinearLayout.VERTICAL);
        studentListLayout.setPadding(2*basePadding, 2*basePadding,2*basePadding, 2*basePadding);
        studentListLayout.setClipToPadding(false);
        studentListLayout.setBackgroundResource(R.drawable.round_corner_background);
        studentListLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.tableColor), PorterDuff.Mode.MULTIPLY);
        studentListLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        studentListLayout.setElevation(5);

        TextView studentListTitleView = new TextView(this);
        studentListTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        studentListTitleView.setTextColor(Color.rgb(30, 30, 30));
        studentListTitleView.setText(getString(R.string.scores));
        studentListTitleView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
        studentListTitleView.setGravity(Gravity.CENTER);
        studentListTitleView.setPadding(basePadding, basePadding, basePadding, basePadding);
        studentListTitleView.setTypeface(null, Typeface.BOLD);
        studentListLayout.addView(studentListTitleView);

        LinearLayout[] studentLayouts = new LinearLayout[studentCount];
        TextView[] studentNameTextViews = new TextView[maxStudents];
        TextView[] studentScoreTextViews = new TextView[maxStudents];
        // Names take half the screen, or a third when wider than 600 dp. Scores take the other
        // half less eight basePadding, or a fixed 220 dp on wide screens.
        int studentNameWidth = screenWidth/2;
        if (screenWidthDp>600){
            studentNameWidth = screenWidth/3;
        }
        int studentScoreWidth = screenWidth/2 - 8*basePadding;
        if (screenWidthDp>600){
            studentScoreWidth = (int)(220*density);

        }
        for (int i = 0; i < studentCount; i++) {
            studentLayouts[i] = new LinearLayout(this);
            studentLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            studentLayouts[i].setGravity(Gravity.CENTER_HORIZONTAL);
            studentNameTextViews[i] = new TextView(this);
            studentNameTextViews[i].setText(studentFirstNames[i] + " " + studentLastNames[i]);
            studentNameTextViews[i].setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            studentNameTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            studentNameTextViews[i].setWidth(studentNameWidth);
            studentNameTextViews[i].setTextColor(ContextCompat.getColor(this, R.color.textColor));
            studentNameTextViews[i].setPadding(basePadding, basePadding, basePadding, basePadding);
            studentScoreTextViews[i] = new TextView(this);
            studentScoreTextViews[i].setText(studentSummaries[i]);
            // Missing work is detected by matching the summary text that loadScores writes, and is
            // shown light blue; otherwise the percentage picks the colour. With thresholds 70 and
            // 50, 72% is high, 65% is mid and 40% is low.
            if (studentSummaries[i].equals(getString(R.string.missingWork))) {
                studentScoreTextViews[i].setTextColor(ContextCompat.getColor(this, R.color.lightBlue));
            } else if(percentages[i] >= highScoreThreshold){
                studentScoreTextViews[i].setTextColor(highColor);
            } else if(percentages[i] >= midScoreThreshold){
                studentScoreTextViews[i].setTextColor(midColor);
            } else {
                studentScoreTextViews[i].setTextColor(lowColor);
            }
            studentScoreTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            studentScoreTextViews[i].setWidth(studentScoreWidth);
            studentScoreTextViews[i].setPadding(basePadding, basePadding, basePadding, basePadding);
            studentLayouts[i].addView(studentNameTextViews[i]);
            studentLayouts[i].addView(studentScoreTextViews[i]);
            studentListLayout.addView(studentLayouts[i]);
        }
        studentListContainer.addView(studentListLayout);
    }

    /**
     * Writes buildCsv's text to a file under the app's external files directory and offers it
     * through a send intent with a content URI.
     */
    public void exportCsv() {
        // write user info and table header rows to string for csv file
        String textData = buildCsv();

        // create filename from class name and rubric name
        String fileName = rubricNames[rubricIndex].replace(",", "*!").replaceAll("[\\\\/?:\"*><|]", "-");
        // Commas become "*!" first, and then each character from the set \ / ? : " * > < | becomes
        // '-', including that '*'. A comma therefore ends up as "-!", so "Unit 1, Part A" becomes
        // "Unit 1-! Part A".
        String cName = className.replace(",", "*!").replaceAll("[\\\\/?:\"*><|]", "-");
        // The time stamp goes only into the message body. The file name has none, so each export
        // for the same class and rubric writes the same file.
        SimpleDateFormat date = new SimpleDateFormat("d-MMM-yyyy hh:mm", Locale.getDefault());
        String formattedDate = date.format(new Date(System.currentTimeMillis()));

        // construct full path including filename
        File writeFile = new File(getExternalFilesDir(null) + "/CSVExport/" + cName + "_" + fileName + "_ CSVExport.csv");
        // Creates the CSVExport folder if it is not there yet; FileWriter cannot create missing
        // folders.
        writeFile.getParentFile().mkdirs();
        try (BufferedWriter out = new BufferedWriter(new FileWriter(writeFile))) {
            out.write(textData);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing is shared when the file could not be written.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext()
                .getPackageName() + ".provider", writeFile);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, className + " - " + rubricNames[rubricIndex] + " CSV file");

        String sendText = getString(R.string.provide_file_name) + "\n\n" + formattedDate;
        emailIntent.putExtra(Intent.EXTRA_TEXT, sendText);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        emailIntent.setType("text/csv");
        // Lets the receiving app read the content URI without needing access to the app's storage.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(emailIntent);
    }

    /**
     * CSS for the HTML report: rounded top corners for the outer header cells (roundLeft,
     * roundRight), square white-text headers in between (straight), and a faint rotated watermark
     * layered behind the tables.
     */
    public String getStyleSheet() {
        return "<style>\n" +
                "th.straight {color: #FFFFFF;}\n" +
                "th.roundRight {border-radius: 0 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
                "th.roundLeft {border-radius: 10px 0 0 0;\n" +
                "color: #FFFFFF}\n" +
                "td.roundBottomRight {border-radius: 0 0 10px 0}\n" +
                "td.roundBottomLeft {border-radius: 0 0 0 10px}\n" +
                ".watermark {\n" +
                "    position: absolute;\n" +
                "    color: #929292;\n" +
                "    opacity: 0.25;\n" +
                "    font-size: 130;\n" +
                "    width: 100%;\n" +
                "    transform: rotate(-15deg);\n" +
                "    height: 70%;\n" +
                "    top: 10%;    \n" +
                "    text-align: center;\n" +
                "    z-index: 0;\n" +
                "}" +
                "</style>\n\n";
    }

    /**
     * Builds the CSV text in sections: a title line, the quoted class and rubric names, a criteria
     * table with averages, then a header and one row per student with name, ID, the enabled
     * summary columns and every criterion score. Header and student rows end each field with a
     * comma, so they finish with an empty field.
     */
    public String buildCsv() {
        String textData = getString(R.string.statistics) +"\n";
        textData += "\"" + className + "\",\"" + rubricNames[rubricIndex] + "\"\n\n";
        textData += getString(R.string.selected_criteria) +",";
        textData += getString(R.string.average)+ "\n";

        for(int i = 0; i < rowCount; i++){
            String[] criterionNameParts = criteriaNames[i].replace("*!", ",").split("#!");
            textData += "\"" + criterionNameParts[0] + "\",";
            textData += formatScoreTwoDecimals(criteriaAverages[i]) + "\n";
        }
        textData += "\n";
        textData += getString(R.string.user_info) + ",";
        textData += getString(R.string.lastName) + ",";
        textData += getString(R.string.id) + ",";
        // Optional columns appear in a fixed order (letter grade, average, percent, secondary
        // score). The student rows below test the same flags, so headers and cells stay aligned.
        if(showLetterGrade) {
            textData += getString(R.string.letterGrade) + "," ;
        }
        if(showPrimaryScore) {
            textData += getString(R.string.average) + ",";
        }
        if(showPercentage) {
            textData += getString(R.string.percent) + ",";
        }
        if(showSecondaryScore) {
            textData += getString(R.string.secondaryScore) + ",";
        }
        // Criterion headers use the stored names as they are, without the "*!" and "#!" handling
        // applied in the table above.
        for(int i = 0; i < rowCount; i++) {
            textData += "\"" + criteriaNames[i] +"\",";
        }
        textData += "\n";
        for(int i = 0; i < studentCount; i++){
            textData += studentFirstNames[i] + ",";
            textData += studentLastNames[i] + ",";
            textData += studentIds[i] + ",";

            if(showLetterGrade) {
                // A missing result (-100) still writes an empty field, keeping the row aligned
                // with the header.
                if(primaryScores[i] != -100) {
                    textData += "\"" + studentGrades[i] + "\",";
                } else{
                    textData += ",";
                }
            }
            if(showPrimaryScore) {
                if(primaryScores[i] != -100) {
                    // Values are quoted so that a comma used as the decimal mark stays inside one
                    // field.
                    textData += "\"" + formatScoreTwoDecimals(primaryScores[i]) + "\",";
                } else{
                    textData += ",";
                }
            }
            if(showPercentage) {
                if(percentages[i] != -100) {
                    textData += "\"" + formatScoreOneDecimal(percentages[i]) + "\",";
                } else{
                    textData += ",";
                }
            }
            if(showSecondaryScore) {
                if(secondaryScores[i] != -100) {
                    textData += "\"" + formatScoreTwoDecimals(secondaryScores[i]) + "\",";
                } else{
                    textData += ",";
                }
            }
            // Each criterion cell is empty for -100, otherwise a quoted two-decimal value.
            for(int j = 0; j < rowCount; j++) {
                if (criteriaScores[i][j] == -100) {
                    textData += ",";
                } else {
                    textData += "\"" + formatScoreTwoDecimals(criteriaScores[i][j]) + "\",";
                }
            }
            textData += "\n";
        }
        return textData;
    }

    /**
     * Builds the HTML for the PDF: an optional logo and header text, a criteria table with
     * averages, then a student table. The student table holds the enabled summary columns coloured
     * by percentage and, when pdfOptionChecked is set, one column per criterion.
     */
    public String buildHtmlReport(){
        // Index of the last enabled summary column (1 average, 2 percent, 3 secondary, 0 none).
        // Each later check overwrites the earlier one, so with average and percent on and
        // secondary off it ends at 2. That header gets the rounded right corner unless criterion
        // columns follow.
        int finalScoreColumn = 0;
        if(showPrimaryScore) {
            finalScoreColumn = 1;
        }
        if(showPercentage) {
            finalScoreColumn = 2;
        }
        if(showSecondaryScore) {
            finalScoreColumn = 3;
        }

        // A Logo.png in the app's external files directory turns on the logo header. Its bytes are
        // re-encoded as PNG and embedded as a base64 data URI, so the page needs no file access.
        File imgFile = new File(getExternalFilesDir(null) + "/Logo.png");
        String currentPage = "";
        String headerText = prefs.getString("pdfHeaderText", "");
        if(imgFile.exists()) {
            Bitmap bitmap = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png").getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            String encoded = BaseEncoding.base64().encode(byteArray);

            // Scales the logo to 50 px high and keeps its aspect ratio: a 400 x 200 image becomes
            // 100 x 50.
            int scaledWidth = 50*bitmap.getWidth()/bitmap.getHeight();
            currentPage += "<TABLE BORDER=\"0\">";
            currentPage += "<TR><TD>";
            currentPage += "<img src=\"data:image/png;base64," + encoded + "\" width=\"" +
                    scaledWidth+ "\" height=\"" + 50 + "\"></TD>";
            currentPage += "<TD><I><FONT SIZE=2>";
            // The header text stores lines separated by "#!" and commas as "*!"; each line is
            // printed followed by a <BR>.
            String[] splitHeaderText = headerText.split("#!");
            for(int i = 0; i < splitHeaderText.length; i++){
                currentPage += splitHeaderText[i].replace("*!", ",") + "<BR>";
            }
            currentPage += "</I></TD></TR>";
            currentPage += "</TABLE>";
            currentPage += "<BR><BR>";
        } else if(!headerText.equals("")) {
            String[] splitHeaderText = headerText.split("#!");
            for (int i = 0; i < splitHeaderText.length; i++) {
                currentPage += splitHeaderText[i].replace("*!", ",") + "<BR>";
            }
            currentPage += "<BR><BR>";
        }

        currentPage += "<body style='margin:20;'>";
        currentPage += "<html><head>" + getStyleSheet() + "</head>";
        currentPage += className + " " + getString(R.string.statistics) + " - " + rubricNames[rubricIndex] + "<br><br>";

        currentPage += "<TABLE BORDER=\"0\" cellpadding=\"4\" style=\"border-collapse:collapse;\"><FONT SIZE=2>";
        currentPage += "<TR><th class=\"roundLeft\" bgcolor=\"303AA6\">&nbsp" +
                "<FONT SIZE=2><B>&nbsp" + getString(R.string.selected_criteria) + "&nbsp</B></th>";
        currentPage += "<th class=\"roundRight\" bgcolor=\"303AA6\">&nbsp<FONT SIZE=2><B>&nbsp"
                + getString(R.string.average) + "&nbsp</B></th></tr>";
        for(int i = 0; i < rowCount; i++) {
            String color = "BGCOLOR=\"#F5F5F5\"";
            if (i % 2 != 0) {
                color = "BGCOLOR=\"#EBEBEB\"";
            }
            String[] criterionNameParts = criteriaNames[i].replace("*!", ",").split("#!");
            currentPage += "<TR " + color + "><TD><FONT SIZE=2>" + criterionNameParts[0] + "</TD>";
            currentPage += "<TD><FONT SIZE=2>&nbsp&nbsp&nbsp&nbsp&nbsp" +
                    formatScoreTwoDecimals(criteriaAverages[i]) + "</TD></tr>";
        }
        currentPage += "</TABLE>";
        currentPage += "<BR>";
        currentPage += "<TABLE BORDER=\"0\" cellpadding=\"4\" style=\"border-collapse:collapse;\"><FONT SIZE=2>";
        // Uses the same test that limits rubric selection in onCreate.
        if(!(globalVar.getEnabled() || globalVar.getInProgress())){
            currentPage += "<div class = \"watermark\"><I>" + getString(R.string.freeVersion) + "</I></div>";
        }

        currentPage += "<TR><th class=\"roundLeft\" bgcolor=\"303AA6\">&nbsp" +
                "<FONT SIZE=2><B>&nbsp" + getString(R.string.user_info) + "&nbsp</B></th>";
        currentPage += "<th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2><B>&nbsp"
                + getString(R.string.lastName) + "&nbsp</B></th>";
        currentPage += "<th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2><B>&nbsp"
                + getString(R.string.id) + "&nbsp</B></th>";
        if(showLetterGrade) {
            // With no summary column enabled (finalScoreColumn 0), the letter-grade header is the
            // last one and takes the rounded corner, unless criterion columns follow.
            if(finalScoreColumn == 0 && !pdfOptionChecked){
                currentPage += "<Th class=\"roundRight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\">"
                        + "<B>&nbsp" + getString(R.string.letterGrade) + "&nbsp</B></Th>";
            } else {
                currentPage += "<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\">"
                        + "<B>&nbsp" + getString(R.string.letterGrade) + "&nbsp</B></Th>";
            }
        }
        if (showPrimaryScore) {
            if (finalScoreColumn == 1 && !pdfOptionChecked) {
                currentPage += "<Th class=\"roundRight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\">"
                        + "<B>&nbsp" + getString(R.string.average) + "&nbsp</B></Th>";
            } else {
                currentPage += "<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\">"
                        + "<B>&nbsp" + getString(R.string.average) + "&nbsp</B></Th>";
            }
        }
        if (showPercentage) {
            if (finalScoreColumn == 2 && !pdfOptionChecked) {
                currentPage += "<Th class=\"roundRight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\">"
                        + "<B>&nbsp" + getString(R.string.percent) + "&nbsp</B></Th>";
            } else {
                currentPage += "<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\">"
                        + "<B>&nbsp" + getString(R.string.percent) + "&nbsp</B></Th>";
            }
        }
        if(showSecondaryScore) {
            if (finalScoreColumn == 3 && !pdfOptionChecked) {
                currentPage += "<th class=\"roundRight\" bgcolor=\"303AA6\">" +
                        "<FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp"
                        + getString(R.string.secondaryScore) + "&nbsp</B></TH>";
            } else {
                currentPage += "<th class=\"straight\" bgcolor=\"303AA6\">" +
                        "<FONT SIZE=2 FONT COLOR=\"FFFFFF\"><B>&nbsp"
                        + getString(R.string.secondaryScore) + "&nbsp</B></TH>";
            }
        }
        // Criterion headers are added only with the option on, and the last one takes the rounded
        // corner in place of a summary header.
        if(pdfOptionChecked){
            for(int i = 0; i < rowCount; i++){
                // the last criteria column gets the rounded corner
                if(i == rowCount - 1){
                    currentPage += "<th class=\"roundRight\" bgcolor=\"303AA6\">" +
                            "&nbsp<FONT SIZE=2><B>&nbsp" + criteriaNames[i] + "&nbsp</B></TH>";
                } else {
                    currentPage += "<Th class=\"straight\" BGCOLOR=\"303AA6\"><FONT SIZE=2 FONT COLOR=\"FFFFFF\">"
                            + "<B>&nbsp" + criteriaNames[i] + "&nbsp</B></Th>";
                }
            }
        }
        currentPage += "</TR>";
        for (int i = 0; i < studentCount; i++) {
            // Rows alternate two light greys: even indices #F5F5F5 and odd ones #EBEBEB.
            String color = "BGCOLOR=\"#F5F5F5\"";
            if(i%2 != 0) {
                color = "BGCOLOR=\"#EBEBEB\"";
            }
            currentPage += "<TR " + color + "><TD><FONT SIZE=2>" + studentFirstNames[i] + "</TD>";
            currentPage += "<TD><FONT SIZE=2>" + studentLastNames[i] + "</TD>";
            currentPage += "<TD><FONT SIZE=2>" + studentIds[i] + "</TD>";
            if(showLetterGrade) {
                if(primaryScores[i] != -100) {
                    double comparisonScore = percentages[i];
                    String colorTag;
                    // The colour comes from the percentage for every summary column, including the
                    // letter grade and secondary score. The mask drops the alpha byte, so
                    // highColor, rgb(71, 176, 69), becomes #47B045.
                    if(comparisonScore >= highScoreThreshold){
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & highColor)) + "\">";
                    } else if(comparisonScore >= midScoreThreshold){
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & midColor)) + "\">";
                    } else{
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & lowColor)) + "\">";
                    }

                    currentPage += "<TD align=\"center\">" + colorTag + "<FONT SIZE=2>" + studentGrades[i] + "</TD>";
                } else {
                    // Missing work shows the missing-work text in the low colour.
                    String colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & lowColor)) + "\">";
                    currentPage += "<TD align=\"center\">" + colorTag + "<FONT SIZE=2>" + getString(R.string.missingWork) + "</TD>";
                }
            }
            if(showPrimaryScore) {
                if(primaryScores[i] != -100) {
                    double comparisonScore = percentages[i];
                    String colorTag;
                    if(comparisonScore >= highScoreThreshold){
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & highColor)) + "\">";
                    } else if(comparisonScore >= midScoreThreshold){
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & midColor)) + "\">";
                    } else{
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & lowColor)) + "\">";
                    }

                    // Shows the score out of the last column's points, for example 3.5/4.
                    currentPage += "<TD align=\"center\">" + colorTag + "<FONT SIZE=2>"
                            + formatScoreUpToTwo(primaryScores[i]) + "/" + formatScoreUpToTwo(columnPoints[columnCount - 1]) + "</TD>";
                } else {
                    String colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & lowColor)) + "\">";
                    currentPage += "<TD align=\"center\">" + colorTag + "<FONT SIZE=2>" + getString(R.string.missingWork) + "</TD>";
                }
            }
            if(showPercentage) {
                if(percentages[i] != -100) {
                    double comparisonScore = percentages[i];
                    String colorTag;
                    if(comparisonScore >= highScoreThreshold){
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & highColor)) + "\">";
                    } else if(comparisonScore >= midScoreThreshold){
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & midColor)) + "\">";
                    } else{
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & lowColor)) + "\">";
                    }
                    currentPage += "<TD align=\"center\">" + colorTag + "<FONT SIZE=2>" + formatScoreOneDecimal(percentages[i]) + "%</TD>";
                } else {
                    String colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & lowColor)) + "\">";
                    currentPage += "<TD align=\"center\">" + colorTag + "<FONT SIZE=2>" + getString(R.string.missingWork) + "</TD>";
                }
            }
            if(showSecondaryScore) {
                if(secondaryScores[i] != -100) {
                    double comparisonScore = percentages[i];
                    String colorTag;
                    if(comparisonScore >= highScoreThreshold){
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & highColor)) + "\">";
                    } else if(comparisonScore >= midScoreThreshold){
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & midColor)) + "\">";
                    } else{
                        colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & lowColor)) + "\">";
                    }

                    // The secondary score is shown out of that student's own maximum from
                    // secondaryMaxScores.
                    currentPage += "<TD align=\"center\">" + colorTag + "<FONT SIZE=2>"
                            + formatScoreUpToTwo(secondaryScores[i]) + "/" + formatScoreUpToTwo(secondaryMaxScores[i]) + "</TD>";
                } else {
                    String colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & lowColor)) + "\">";
                    currentPage += "<TD align=\"center\">" + colorTag + "<FONT SIZE=2>" + getString(R.string.missingWork) + "</TD>";
                }
            }
            if(pdfOptionChecked){
                for(int j = 0; j < rowCount; j++){
                    // A -100 row is shown as missing work; other values print with two decimals
                    // and no colour.
                    if (criteriaScores[i][j] == -100) {
                        String colorTag = "<FONT COLOR = \"" + String.format("#%06X", (0xFFFFFF & lowColor)) + "\">";
                        currentPage += "<TD align=\"center\">" + colorTag + "<FONT SIZE=2>" + getString(R.string.missingWork) + "</TD>";
                    } else {
                        currentPage += "<TD align=\"center\"><FONT SIZE=2>"
                                + formatScoreTwoDecimals(criteriaScores[i][j]) + "</TD>";
                    }
                }
            }
            currentPage += "</TR>";
        }
        currentPage += "</TABLE>";
        return currentPage;
    }

    /**
     * Loads the current rubric (chosen by prefKeyIndex) and the class roster from preferences,
     * converts legacy score records, and fills every per-student and per-criterion array plus the
     * summaries. It must run before computeHistogram and the show methods, and it saves its
     * pending edits with commit at the end.
     */
    public void loadScores() {
        boolean[][] studentRubricGrid;
        double[] studentScores = new double[maxRows];
        double[] rowScoreTotals = new double[maxRows];
        int[] rowScoredCounts = new int[maxRows];
        customWeighting = prefs.getBoolean("customRowWeighting" + prefKeyIndex, false);

        // Stored lists are comma-separated with a blank field at each end, so counts are length -
        // 2 and items start at index 1; the trailing blank keeps split from dropping an empty last
        // item. " ,Poor,Fair,Good, " splits into 5 parts, giving 3 columns.
        String[] headerTemp = prefs.getString("columnHeaders" + prefKeyIndex, " ,,, ").split(",");
        String[] pointsTemp = prefs.getString("columnPoints" + prefKeyIndex, " ,1,2,3,4,5,6,7,8,9,10, ").split(",");
        String[] rowTemp = prefs.getString("rowHeaders" + prefKeyIndex, " ,,, ").split(",");
        String[] customWeightingValues = prefs.getString("customWeightingValues" + prefKeyIndex, "").split(",");

        columnCount = headerTemp.length-2;
        rowCount = rowTemp.length-2;
        for (int i = 0; i < columnCount; i++) {
            columnHeaders[i] = headerTemp[i + 1].replace("*!", ",");
        }
        // All ten point values are parsed regardless of columnCount, so the stored points list
        // needs at least ten numbers after the leading blank.
        for (int i = 0; i < maxScoringColumns; i++) {
            columnPoints[i] = Double.parseDouble(pointsTemp[i + 1]);
        }
        for (int i = 0; i < rowCount; i++) {

            criteriaNames[i] = rowTemp[i+1].replace("*!", ",");
            // A weight is read only when the list has at least one more field after it, the
            // trailing blank; otherwise the weight is 0.
            if(customWeightingValues.length > (i + 2)) {
                customWeights[i] = Integer.parseInt(customWeightingValues[i + 1]);
            } else{
                customWeights[i] = 0;
            }
        }
        // The roster stores first name, last name and ID triples. " ,Ann,Lee,7,Bo,Ng,8, " has 8
        // parts, so (8 - 2) / 3 = 2 students; the default " , " gives 0.
        String students = prefs.getString("classStudentNames" + classIndex, " , ");
        String[] splitStudents = students.split(",");
        studentCount = (splitStudents.length - 2) / 3;
        for (int i = 0; i < studentCount; i++) {
            studentFirstNames[i] = splitStudents[3 * i + 1];
            studentLastNames[i] = splitStudents[3 * i + 2];
            studentIds[i] = splitStudents[3 * i + 3];
        }
        // Resets the per-row totals so values from a previously shown rubric do not carry over.
        for (int i = 0; i < rowCount; i++) {
            criteriaAverages[i] = 0;
            rowScoreTotals[i] = 0;
            rowScoredCounts[i] = 0;
        }
        String scores;
        for (int j = 0; j < studentCount; j++) {
            // Each student's record is keyed by the rubric key followed by first name, last name
            // and ID, joined without separators.
            scores = prefs.getString("score" + prefKeyIndex + studentFirstNames[j] + studentLastNames[j] + studentIds[j], " , ");
            // convert the old t/f grid format to the row,column list format
            if (scores.contains("f,f")) {
                String[] splitScores = scores.split(",");
                boolean[][] oldGrid = new boolean[maxRows][maxScoringColumns];
                // Converts only a full grid of 20 x 10 = 200 flags between the two blank ends.
                // Field i + 1 maps to row i / 10 and column i % 10, so i = 23 is row 2, column 3.
                // A record of any other length is replaced with an empty one.
                if (splitScores.length == (2 + maxRows * maxScoringColumns)) {
                    for (int i = 0; i < (maxRows * maxScoringColumns); i++) {
                        if (splitScores[i + 1].equals("t")) {
                            oldGrid[i / maxScoringColumns][i % maxScoringColumns] = true;
                        } else {
                            oldGrid[i / maxScoringColumns][i % maxScoringColumns] = false;
                        }
                    }
                    // Ticked cells within the current rows and columns are written as "row,col,"
                    // pairs in the new format and saved back. The new format cannot contain "f,f",
                    // so each record is converted once.
                    String scoreBuilder = " ,";
                    for (int m = 0; m < rowCount; m++) {
                        for (int k = 0; k < columnCount; k++) {
                            if (oldGrid[m][k]) {
                                scoreBuilder += m + "," + k + ",";
                            }
                        }
                    }
                    scores = scoreBuilder + " ";
                    prefsEditor.putString("score" + prefKeyIndex + studentFirstNames[j] + studentLastNames[j] + studentIds[j], scores);
                } else {
                    prefsEditor.putString("score" + prefKeyIndex + studentFirstNames[j] + studentLastNames[j] + studentIds[j], " , ");
                    scores = " , ";
                }
            }
            studentRubricGrid = new boolean[maxRows][maxScoringColumns];
            String[] splitScores = scores.split(",");
            // Pairs follow the leading blank: " ,0,2,1,3, " gives (6 - 2) / 2 = 2 picks, cells
            // (0,2) and (1,3). Picks outside the current rows or columns are ignored.
            int numScores = (splitScores.length - 2) / 2;
            for (int i = 0; i < numScores; i++) {
                int pickIndex = 2 * i;
                int rowNumber = Integer.parseInt(splitScores[pickIndex + 1]);
                int columnNumber = Integer.parseInt(splitScores[pickIndex + 2]);
                if (rowNumber < rowCount && columnNumber < columnCount) {
                    studentRubricGrid[rowNumber][columnNumber] = true;
                }
            }
            // When stored per-row values exist they replace the grid-derived scores; rows past the
            // end of the list get -100.
            if (prefs.contains("scoreValues" + prefKeyIndex + studentFirstNames[j] + studentLastNames[j] + studentIds[j])) {
                String studentRubricValuesList = prefs.getString("scoreValues" + prefKeyIndex + studentFirstNames[j] + studentLastNames[j] + studentIds[j],
                        " ,-100,-100,-100,-100,-100,-100,-100,-100,-100,-100,100,-100,-100,-100,-100,-100,-100,-100,-100,-100, ");
                String[] studentRubricValues = studentRubricValuesList.split(",");
                for (int i = 0; i < rowCount; i++) {
                    if(studentRubricValues.length > i + 2){
                        studentScores[i] = Double.parseDouble(studentRubricValues[i + 1]);
                    } else{
                        studentScores[i] = -100;
                    }
                }
            } else {
                // Otherwise a row scores the mean points of its picked columns, so picking columns
                // worth 2 and 3 gives 2.5. A row with no pick gets -100.
                for (int i = 0; i < (rowCount); i++) {
                    double studentRubricRowTotal = 0;
                    int howManyInRow = 0;
                    for (int k = 0; k < (columnCount); k++) {
                        if (studentRubricGrid[i][k]) {
                            studentRubricRowTotal += columnPoints[k];
                            howManyInRow++;
                        }
                    }
                    if (howManyInRow>0) {
                        studentScores[i] = studentRubricRowTotal / howManyInRow;
                    } else {
                        studentScores[i] = -100;
                    }
                }
            }
            // Only scored rows add to the criterion totals, so averages ignore students without a
            // score in that row.
            for (int i = 0; i < (rowCount); i++) {
                if (studentScores[i] != -100) {
                    criteriaScores[j][i] = studentScores[i];
                    rowScoreTotals[i] += studentScores[i];
                    rowScoredCounts[i]++;
                } else {
                    criteriaScores[j][i] = -100;
                }
            }
            GradeReport gradeReport = new GradeReport();
            // These two formatters use the default locale's symbols rather than decimalSeparator.
            DecimalFormat scoreFormat = new DecimalFormat("###,###.##");
            scoreFormat.setRoundingMode(RoundingMode.HALF_UP);
            scoreFormat.setMaximumFractionDigits(2);
            scoreFormat.setMinimumFractionDigits(0);
            DecimalFormat percentFormat = new DecimalFormat("#.#");
            percentFormat.setMaximumFractionDigits(1);

            // Five values are used from GradeReport's result: [0] primary score, [1] percentage
            // (also the input for the letter grade), [2] secondary score, [3] the primary maximum
            // shown in the summary and [4] the secondary maximum. A [0] of -100 marks missing
            // work.
            double[] stats = gradeReport.computeStats(this, studentFirstNames[j] + studentLastNames[j] + studentIds[j], classIndex, rubricIndex);
            studentGrades[j] = gradeReport.letterGrade(this, stats[1]);
            primaryScores[j] = stats[0];
            percentages[j] = stats[1];
            secondaryScores[j] = stats[2];
            secondaryMaxScores[j] = stats[4];
            // Cleared first because the enabled parts are appended below.
            studentSummaries[j] = "";

            if(stats[0] != -100){
                if(showLetterGrade){
                    studentSummaries[j] += studentGrades[j] + "   ";
                }
                if (showPrimaryScore) {
                    studentSummaries[j] += scoreFormat.format(stats[0]) + "/"
                            + scoreFormat.format(stats[3]) + "   ";
                }
                if (showPercentage) {
                    // With all four flags on, a summary reads like "<grade>   7.5/10   75%
                    // 15/20".
                    studentSummaries[j] += percentFormat.format(stats[1]) + "%   ";
                }
                if(showSecondaryScore) {
                    studentSummaries[j] += scoreFormat.format(stats[2]) + "/"
                            + scoreFormat.format(stats[4]);
                }
            } else{
                studentSummaries[j] = getString(R.string.missingWork);
            }
        }
        // Saves any converted or reset legacy records in one synchronous write.
        prefsEditor.commit();
        // Rows nobody scored keep the 0 set before the student loop.
        for (int i = 0; i < rowCount; i++) {
            if (rowScoredCounts[i] > 0) {
                criteriaAverages[i] = rowScoreTotals[i] / rowScoredCounts[i];
            }
        }
    }

    /**
     * Reads the class's rubric list in the same blank-ended format: " ,Essay,Lab, " gives 2
     * rubrics at indices 0 and 1, with commas stored as "*!" restored.
     */
    public void loadRubricNames() {
        String[] rubricTemp = prefs.getString("rubricNames" + classIndex, getString(R.string.addRubric)).split(",");
        rubricCount = rubricTemp.length - 2;

        for (int i = 0; i < rubricCount; i++) {
            rubricNames[i] = rubricTemp[i+1].replace("*!", ",");
        }
    }

    /**
     * Shows a cancelable message whose single button only dismisses it.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the display flags from "scoreFormat": fields 1 to 3 turn the average, percent and
     * secondary columns on or off, and field 4, when present, the letter grade. Later fields are
     * not read here, and any value other than "true" turns a column off.
     */
    public void loadScoreFormat() {
        String scoreFormat = prefs.getString("scoreFormat", " ,true,true,true,false,false,50, ");
        String[] splitScoreFormat = scoreFormat.split(",");
        if (splitScoreFormat[1].equals("true")) {
            showPrimaryScore = true;
        } else {
            showPrimaryScore = false;
        }
        if (splitScoreFormat[2].equals("true")) {
            showPercentage = true;
        } else {
            showPercentage = false;
        }
        if (splitScoreFormat[3].equals("true")) {
            showSecondaryScore = true;
        } else {
            showSecondaryScore = false;
        }
        // Shorter stored lists leave showLetterGrade as it was, which is false by default.
        if(splitScoreFormat.length > 4){
            if(splitScoreFormat[4].equals("true")){
                showLetterGrade = true;
            } else{
                showLetterGrade = false;
            }
        }
    }

    /**
     * Renders buildHtmlReport in an off-screen WebView. Once the page has loaded, it asks
     * PdfPrinter to write PDF/<class>_<rubric>_Statistics.pdf under the external files directory,
     * and on success opens the file in a PDF viewer.
     */
    public void generatePdf(){
        // Unlike the CSV name, commas are kept; only the characters \ / ? : " * > < | become '-'.
        String fileName = className.replaceAll("[\\\\/?:\"*><|]", "-") + "_"
                + rubricNames[rubricIndex].replaceAll("[\\\\/?:\"*><|]", "-") + "_Statistics.pdf";
        File pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + fileName);

        // Any earlier export with the same name is removed before the new one is written.
        if(pdfFile.exists()) {
            pdfFile.delete();
        }

        String pdfString = buildHtmlReport();
        WebView webView = new WebView(this);
        // The view is not added to any layout, so it is given an explicit 1000 x 500 size to lay
        // the page out in.
        webView.layout(0,0,1000, 500);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The null base URL is enough because everything, including the logo, is inline in the
        // HTML.
        webView.loadDataWithBaseURL(null, pdfString, "text/HTML", "UTF-8", null);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest url){
                // Returning false lets the WebView load navigated URLs itself.
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Printing starts from onPageFinished so that the content has loaded before it is
                // captured.
                PdfPrinter.printToPdf(Statistics.this,
                        webView,
                        getExternalFilesDir(null),
                        "/PDF/" + fileName,
                        pdfOptionChecked,
                        "A", new PdfPrinter.PdfCallback(){
                            @Override
                            public void onSuccess(String filePath) {
                                // Uses pdfFile, built from the same directory and name passed to
                                // printToPdf, rather than the returned path.
                                Uri fileUri = FileProvider.getUriForFile(Statistics.this, getApplicationContext()
                                        .getPackageName() + ".provider", pdfFile);
                                detectPdfViewers();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(fileUri, "application/pdf");
                                // Prefers the first installed viewer of the two checked; with
                                // neither installed, the intent is left open for any app that
                                // handles application/pdf.
                                if (hasAdobeReader) {
                                    intent.setPackage("com.adobe.reader");
                                } else if (hasGooglePdfViewer) {
                                    intent.setPackage("com.google.android.apps.pdfviewer");
                                }
                                startActivity(intent);
                            }

                            // A failed export does nothing visible.
                            @Override
                            public void onError() {
                            }
                        }
                );
            }
        });
    }

    /**
     * Asks whether to include per-criterion scores before exporting. Accept records the switch in
     * pdfOptionChecked and starts generatePdf, and Cancel only closes the dialog.
     */
    public void showPdfOptions(){
        // Reset each time so a previous export's choice does not carry over.
        pdfOptionChecked = false;
        AlertDialog.Builder scoreDialog = new AlertDialog.Builder(this);

        LinearLayout scoreLayout = new LinearLayout(this);
        scoreLayout.setOrientation(LinearLayout.VERTICAL);
        scoreLayout.setPadding(basePadding, basePadding, basePadding, basePadding);

        LinearLayout scoreLayoutItem = new LinearLayout(this);
        scoreLayoutItem.setOrientation(LinearLayout.HORIZONTAL);

        scoreLayoutItem.setPadding(basePadding, basePadding, basePadding, basePadding);

        TextView scoreTextView = new TextView(this);
        scoreTextView.setPadding(basePadding, basePadding, 3*basePadding, basePadding);
        scoreTextView.setText(getString(R.string.includeScoresAndGrades));
        scoreTextView.setTextSize(16);
        scoreTextView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
        SwitchCompat scoreCheckBox = new SwitchCompat(this);

        scoreLayoutItem.addView(scoreTextView);
        scoreLayoutItem.addView(scoreCheckBox);
        scoreLayout.addView(scoreLayoutItem);

        scoreDialog.setTitle(getString(R.string.exportOptions));
        scoreDialog.setView(scoreLayout);

        scoreDialog.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (scoreCheckBox.isChecked()) {
                    pdfOptionChecked = true;
                }
                generatePdf();
            }
        });

        scoreDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog exportDialog = scoreDialog.create();
        exportDialog.show();
    }

    /**
     * Reads the class details from the intent and sets up sizes, toolbar, bottom navigation and
     * the three containers, then loads and draws the first rubric. The intent must carry extras
     * with "deviceType", "classInt" and "className"; "rubricInt" is read only when the full
     * features are on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to GlobalVar, whose flags decide the feature checks
        // below.
        globalVar = (GlobalVar) getApplicationContext();
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        // Resolves the theme's selectable background, used later for the clickable rubric title.
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        Resources r = getResources();
        density = r.getDisplayMetrics().density;
        // basePadding is 5 dp in pixels, for example 15 px at density 3; most spacing here is a
        // multiple of it.
        basePadding = (int) (5 * density);

        Bundle extras = getIntent().getExtras();
        deviceType = extras.getString("deviceType");
        classIndex = extras.getInt("classInt");
        className = extras.getString("className");

        // With full features the rubric comes from saved state or the intent; otherwise only the
        // first rubric is shown.
        if(globalVar.getEnabled() || globalVar.getInProgress()) {
            if (savedInstanceState != null) {
                rubricIndex = savedInstanceState.getInt("rubricInt");
            } else {
                rubricIndex = extras.getInt("rubricInt");
            }
            loadRubricNames();
        } else {
            rubricIndex = 0;
            loadRubricNames();
        }

        // Phones and the "stablet" type are held in portrait.
        if(deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Must follow the rubric choice, because every per-rubric key depends on it.
        prefKeyIndex = 100 * classIndex + rubricIndex;

        DecimalFormatSymbols dfSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        // A stored "dseparator" overrides the locale's decimal mark.
        decimalSeparator = prefs.getString("dseparator", "" + dfSymbols.getDecimalSeparator());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The width in dp picks the wide layouts: 1080 px at density 3 is 360 dp, below the 600 dp
        // break.
        screenWidthDp = (int)(screenWidth / density);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColor));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setElevation(10f);
        getSupportActionBar().setTitle(className + " " + getString(R.string.statistics));
        // Pushes the toolbar down by the system bars' top inset and consumes the insets so they
        // are not applied again.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> {
            Insets barInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mlp.topMargin = barInsets.top;
            view.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        setContentView(R.layout.activity_main2);
        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColor));
        // The toolbar goes first in contentLayout, above the scroll view added later.
        contentLayout.addView(toolbar);

        bottomNav = findViewById(R.id.navigation);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this, R.color.secondaryColor));
        bottomNav.setElevation(20);
        bottomNav.inflateMenu(R.menu.bottom_navigation_statistics);
        // Making the group non-checkable keeps the arrow items from staying highlighted.
        bottomNav.getMenu().setGroupCheckable(0,false,true);
        bottomNav.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.navigation_forward_statistics:
                    // Moves to the next rubric if there is one, recomputes the key, then reloads
                    // and redraws in the required order: scores, histogram counts, then the three
                    // cards.
                    if (rubricIndex < rubricCount - 1) {
                        rubricIndex++;
                        prefKeyIndex = 100 * classIndex + rubricIndex;

                        rubricTitleView.setText(rubricNames[rubricIndex]);
                        loadScores();
                        computeHistogram();
                        showHistogram();
                        showCriteriaTable();
                        showStudentList();
                    }else {
                        showAlert(getString(R.string.error), getString(R.string.tooFar));
                    }
                    // Returning false leaves the item unselected.
                    return false;
                case R.id.navigation_back_statistics:
                    // Same steps for the previous rubric, stopping at index 0.
                    if (rubricIndex > 0) {
                        rubricIndex--;
                        prefKeyIndex = 100 * classIndex + rubricIndex;

                        rubricTitleView.setText(rubricNames[rubricIndex]);
                        loadScores();
                        computeHistogram();
                        showHistogram();
                        showCriteriaTable();
                        showStudentList();
                    } else {
                        showAlert(getString(R.string.error), getString(R.string.tooFarBack));
                    }
                    return false;
            }
            return true;
        });

        ScrollView scrollView = new ScrollView(this);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Side padding grows with width: a fifth of the screen on each side above 1000 dp, and a
        // tenth above 700 dp.
        if(screenWidthDp>1000) {
            linearLayout.setPadding(screenWidth/5, basePadding, screenWidth/5, basePadding);
        } else if(screenWidthDp>700){
            linearLayout.setPadding(screenWidth/10, basePadding, screenWidth/10, 2*basePadding);
        } else{
            linearLayout.setPadding(2*basePadding, basePadding, 2*basePadding, 2*basePadding);
        }

        LinearLayout topLayout = new LinearLayout(this);
        topLayout.setGravity(Gravity.CENTER);
        // Box holding the home icon, 5 basePadding wide; it is shown only when neither feature
        // flag is on.
        topLayout.setLayoutParams(new LinearLayout.LayoutParams( 5*basePadding, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        logoView = new ImageView(this);
        logoView.setImageResource(R.drawable.ic_home_black_24dp);
        logoView.setColorFilter(ContextCompat.getColor(this, R.color.imageColor), PorterDuff.Mode.MULTIPLY);
        topLayout.addView(logoView);

        rubricTitleView = new TextView(this);
        rubricTitleView.setTextColor(ContextCompat.getColor(this, R.color.primaryTextColor));

        int rubricTitleWidth = (int)(250*density);
        rubricTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        rubricTitleView.setWidth(rubricTitleWidth);
        rubricTitleView.setPadding(basePadding, 2*basePadding, basePadding, 2*basePadding);
        rubricTitleView.setClickable(true);

        // Gives the title the touch feedback resolved from the theme above.
        rubricTitleView.setBackgroundResource(typedValue.resourceId);
        // Switching rubrics from the title needs the full features; otherwise an error explains
        // why nothing opens.
        rubricTitleView.setOnClickListener(view -> {
            if(globalVar.getEnabled() || globalVar.getInProgress()){
                selectRubricPopup(rubricTitleView);
            } else{
                showAlert(getString(R.string.error), getString(R.string.rubricNotSelected));
            }
        });

        if(!(globalVar.getEnabled() || globalVar.getInProgress())) {
            titleLayout.addView(topLayout);
        }
        titleLayout.addView(rubricTitleView);

        histogramContainer = new LinearLayout(this);
        histogramContainer.setOrientation(LinearLayout.VERTICAL);
        histogramContainer.setPadding(basePadding, 2*basePadding, basePadding, 2*basePadding);
        histogramContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        histogramContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        histogramContainer.setClipToPadding(false);

        criteriaContainer = new LinearLayout(this);
        criteriaContainer.setOrientation(LinearLayout.VERTICAL);
        criteriaContainer.setPadding(basePadding, 3*basePadding, basePadding, 2*basePadding);
        criteriaContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        criteriaContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        criteriaContainer.setClipToPadding(false);

        studentListContainer = new LinearLayout(this);
        studentListContainer.setOrientation(LinearLayout.VERTICAL);
        studentListContainer.setPadding(basePadding, 3*basePadding, basePadding, 2*basePadding);
        studentListContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        studentListContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        studentListContainer.setClipToPadding(false);

        // Cards stack in this order: title, histogram, criteria, students.
        linearLayout.addView(titleLayout);
        linearLayout.addView(histogramContainer);
        linearLayout.addView(criteriaContainer);
        linearLayout.addView(studentListContainer);
        scrollView.addView(linearLayout);
        contentLayout.addView(scrollView);

        //get score format options
        loadScoreFormat();

        // The flags are loaded just above so that the summaries built here use them. The histogram
        // needs loadScores's data, and the drawing needs the histogram.
        loadScores();
        computeHistogram();
        showHistogram();
        showCriteriaTable();
        showStudentList();
        // Set last so the title names the rubric just drawn.
        rubricTitleView.setText(rubricNames[rubricIndex]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_statistics, menu);
        return true;
    }

    /**
     * Routes CSV export, the PDF dialog and the up arrow, and returns the superclass result in
     * every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.send_to_csv:
                exportCsv();
                break;
            case R.id.send_to_pdf:
                showPdfOptions();
                break;
            case android.R.id.home:
                // The up arrow closes this screen.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onStart when the activity is recreated. It applies the saved rubric without the
     * feature check used in onCreate, then reloads and redraws in the usual order.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            rubricIndex = savedInstanceState.getInt("rubricInt");
            prefKeyIndex = 100 * classIndex + rubricIndex;

            loadScores();
            computeHistogram();
            showHistogram();
            showCriteriaTable();
            showStudentList();
            rubricTitleView.setText(rubricNames[rubricIndex]);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same "rubricInt" key is read back in onCreate and onRestoreInstanceState.
        outState.putInt("rubricInt", rubricIndex);
    }

    /**
     * Reloads the colour thresholds on each start and recolours the student list with them, so
     * that changes made on other screens apply on return.
     */
    @Override
    public void onStart(){
        super.onStart();
        // Stored as " ,high,mid," with a leading blank, so the two limits are fields 1 and 2; the
        // default gives 70 and 50.
        String scoreLimits = prefs.getString("scoreLimits", " ,70,50,");
        String[] splitScoreLimits = scoreLimits.split(",");
        highScoreThreshold = Integer.parseInt(splitScoreLimits[1]);
        midScoreThreshold = Integer.parseInt(splitScoreLimits[2]);
        showStudentList();
    }

    /**
     * Lists every rubric in a popup and uses each index as the item ID, so the click handler can
     * select that rubric directly and redraw in the usual order.
     */
    public void selectRubricPopup(View v) {
        String[] listRubricTitles;
        PopupMenu popup = new PopupMenu(this, v);
        listRubricTitles = new String[rubricCount];
        for (int i = 0; i < rubricCount; i++) {
            listRubricTitles[i] = rubricNames[i].replace("*!", ",");
        }
        // Items are added from the last rubric to the first, so with equal order values the menu
        // lists them in reverse.
        for (int i = rubricCount - 1; i >= 0; i--) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, listRubricTitles[i]);
        }
        popup.setOnMenuItemClickListener(item -> {
            rubricIndex = item.getItemId();
            prefKeyIndex = 100 * classIndex + rubricIndex;

            rubricTitleView.setText(rubricNames[rubricIndex]);
            loadScores();
            computeHistogram();
            showHistogram();
            showCriteriaTable();
            showStudentList();
            return true;
        });
        popup.show();
    }
}
