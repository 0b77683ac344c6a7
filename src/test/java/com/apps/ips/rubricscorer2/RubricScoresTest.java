/*
 * Checks the Statistics screen, the one-time score conversion in MainActivity, GradeReport's HTML
 * report and RubricDataManager's export and clear, all against one set of preferences. data()
 * returns an uncommitted editor that each test may change before it commits. open() starts
 * MainActivity and follows the rubric's statistics row to the Statistics screen. shown() then
 * asserts that a text is on that screen. The FileProvider root cache is cleared around every test.
 */
package com.apps.ips.rubricscorer2;

import static com.apps.ips.rubricscorer2.RubricEditorTest.prefs;
import static com.apps.ips.rubricscorer2.RubricEditorTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.revenuecat.purchases.Purchases;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.scoring.GradeReport;
import app.scoring.RubricDataManager;

/** Statistics from MainActivity, GradeReport's migration and report, RubricDataManager. */
@RunWith(RobolectricTestRunner.class)
public class RubricScoresTest {

    /**
     * Runs both before and after each test, so that no test meets a cached root that points into
     * another test's files folder.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        Screens.forgetFileProviderRoots();
    }

    /** Class 1 "Art": "Essay" (points 1..4, four rows) with two scored students and one missing. */
    static SharedPreferences.Editor data() {
        // List strings are padded with a leading " ," and a trailing ", ". Keys ending in 100 hold
        // Essay's data and keys ending in 101 hold Poster's, as the tests read them. Student keys
        // join first name, last name and number. Essay has four headers, so only points 1 to 4 of
        // its ten column points count. The third student has no score values, which makes them the
        // missing-work entry.
        return prefs().edit()
                .putInt("classNumber", 1)
                .putString("classNames", " ,Math,Art,,,,,,,,,,,,,,,,,,, ")
                .putString("rubricNames1", " ,Essay,Poster, ")
                .putString("columnHeaders100", " ,A,B,C,D, ")
                .putString("columnPoints100", " ,1,2,3,4,5,6,7,8,9,10, ")
                .putString("rowHeaders100", " ,Ideas,Style,Voice,Pace, ")
                .putString("classStudentNames1", " ,Ann,Lee,7,Bob,Ray,8,Cy,Orr,9, ")
                .putString("allStudentsList", " ,Ann,Lee,7,Bob,Ray,8,Cy,Orr,9, ")
                .putString("scoreValues100AnnLee7", " ,4,4,4,1, ")
                .putString("scoreValues100BobRay8", " ,2,3,2,1, ")
                .putString("columnHeaders101", " ,No,Yes, ")
                .putString("rowHeaders101", " ,Color,Layout, ")
                .putString("score101AnnLee7", " ,0,1,1,1, ")
                .putString("scoreValues101AnnLee7", " ,2,2, ")
                .putString("scoreLimits", " ,80,60,")
                .putString("scoreFormat", " ,true,true,true,true,false,50, ");
    }

    /**
     * Builds MainActivity through setup, clicks the row titled "<rubric>: <statistics>" and starts
     * the screen that the click asked for.
     */
    static Statistics open(String rubric) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Screens.open(main, rubric + ": " + main.getString(R.string.statistics));
    }

    /**
     * Fails with the searched text as its message, so a missing label is named in the report.
     */
    static TextView shown(Statistics stats, String text) {
        TextView view = Screens.withText(stats.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        return view;
    }

    @Test
    public void statisticsShowBandsAveragesAndScores() {
        data().commit();
        // Without Premium the screen stays on the first rubric.
        Statistics stats = open("Poster");
        // Poster was clicked, but the title still reads Essay.
        assertEquals("Essay", stats.rubricTitleView.getText().toString());
        // Missing work, then the bands 1-1.75, 1.75-2.5, 2.5-3.25 and from 3.25 (Ann's 3.25).
        assertArrayEquals(new int[]{1, 0, 1, 0, 1}, Arrays.copyOf(stats.histogramCounts, 5));
        // Essay's row averages: Ideas (4+2)/2 = 3.00, Style (4+3)/2 = 3.50, Voice 3.00, Pace
        // (1+1)/2 = 1.00.
        shown(stats, "3.3 - 4");
        shown(stats, "3.50");
        shown(stats, "1.00");
        // Colours follow the user's limits (80 and 60): Bob's 50% is low, not middling.
        assertEquals(stats.highColor, shown(stats, "B-   3.25/4   81.2%   13/16").getCurrentTextColor());
        // The first student has 13/16 = 81.25%, shown here as 81.2%. The second has 8/16 = 50%,
        // average 2, which falls below the lower limit of 60.
        assertEquals(stats.lowColor, shown(stats, "F   2/4   50%   8/16").getCurrentTextColor());
        shown(stats, text(R.string.missingWork));

        // Without Premium, tapping the title shows the rubricNotSelected dialog instead of a
        // rubric list.
        stats.rubricTitleView.performClick();
        assertNotNull(Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                text(R.string.rubricNotSelected)));
    }

    @Test
    public void premiumSwitchesRubrics() {
        // Premium is switched on before any screen is built, so the Poster click really opens
        // Poster.
        Purchases.setPremiumForTesting(true);
        data().commit();
        Statistics stats = open("Poster");
        assertEquals("Poster", stats.rubricTitleView.getText().toString());
        // Both Poster rows are scored 2, so the average is 2/2, the total 4/4 and the percent 100,
        // which gives A+.
        shown(stats, "A+   2/2   100%   4/4");

        stats.rubricTitleView.performClick();
        Screens.popupItem("Essay");
        assertEquals("Essay", stats.rubricTitleView.getText().toString());
        shown(stats, "B-   3.25/4   81.2%   13/16");

        // The first forward press moves from Essay to Poster. The second finds no later rubric,
        // keeps Poster and shows the tooFar dialog.
        stats.bottomNav.findViewById(R.id.navigation_forward_statistics).performClick();
        assertEquals("Poster", stats.rubricTitleView.getText().toString());
        stats.bottomNav.findViewById(R.id.navigation_forward_statistics).performClick();
        assertEquals("Poster", stats.rubricTitleView.getText().toString());
        assertNotNull(Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(R.string.tooFar)));
    }

    @Test
    public void statisticsCsvIsWrittenAndShared() throws Exception {
        data().commit();
        Statistics stats = open("Essay");
        // The menu action writes the CSV and then starts a share intent for it.
        stats.onOptionsItemSelected(new RoboMenuItem(R.id.send_to_csv));

        // The file sits under CSVExport in the external files folder and is named from the class
        // and rubric.
        List<String> lines = Files.readAllLines(new File(stats.getExternalFilesDir(null), "CSVExport/Art_Essay_ CSVExport.csv").toPath());
        assertEquals("\"Art\",\"Essay\"", lines.get(1));
        assertEquals("\"Pace\",1.00", lines.get(7));
        // For the same 81.25, the CSV writes 81.3 while the screen showed 81.2. The total and each
        // row score follow.
        assertEquals("Ann,Lee,7,\"B-\",\"3.25\",\"81.3\",\"13.00\",\"4.00\",\"4.00\",\"4.00\",\"1.00\",", lines.get(10));
        // A student with no scores keeps the name cells and leaves every score cell empty.
        assertEquals("Cy,Orr,9,,,,,,,,,", lines.get(12));
        Intent share = shadowOf(stats).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void mainActivityConvertsOldScoresOnceOnly() {
        // The old format is 200 "t"/"f" cells, and these indices follow the row-then-column
        // pattern given beside them. Essay is cut to three rows so that the "t" at index 45 falls
        // outside it.
        String[] cells = new String[200];
        Arrays.fill(cells, "f");
        cells[2] = "t";  // row 0, column 2
        cells[23] = "t"; // row 2, column 3
        cells[45] = "t"; // row 4: outside the rubric's three rows
        String oldScore = " ," + String.join(",", cells) + ", ";
        data().remove("score101AnnLee7").putString("rowHeaders100", " ,Ideas,Style,Voice, ")
                .putString("score100AnnLee7", oldScore).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch rewrites the old cells and sets the flag that marks the storage as
        // converted.
        assertEquals(" ,0,2,2,3, ", prefs().getString("score100AnnLee7", ""));
        assertTrue(prefs().getBoolean("scoreStorageMigrated", false));

        // With the flag set, a second launch leaves old-format data untouched.
        prefs().edit().putString("score100AnnLee7", oldScore).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(oldScore, prefs().getString("score100AnnLee7", ""));
    }

    @Test
    public void reportHonoursTheColourSetting() {
        // Only the pdfColor preference differs between the two calls. It defaults to colour, and
        // false switches the header cells to grey.
        data().putString("score100AnnLee7", " ,0,3, ").commit();
        Application app = RuntimeEnvironment.getApplication();
        String colour = new GradeReport().buildReportHtml(app, 1, "Essay", 0, "Art", "Ann", "Lee", "7", true, false);
        assertTrue(colour.contains("BGCOLOR=\"#3F6CAE\""));

        prefs().edit().putBoolean("pdfColor", false).commit();
        String grey = new GradeReport().buildReportHtml(app, 1, "Essay", 0, "Art", "Ann", "Lee", "7", true, false);
        assertFalse(grey.contains("BGCOLOR=\"#3F6CAE\""));
        assertTrue(grey.contains("BGCOLOR=\"#C0C0C0\""));
    }

    @Test
    public void dataManagerExportsGradeScaleAndClearsComments() throws Exception {
        // A custom grade scale and both kinds of comment are added, so the export and the clear
        // must cover them as well.
        data().putString("gradeScale", " ,A,90,B,80,F,0, ")
                .putString("comments100AnnLee7", " ,good,,,, ")
                .putString("generalComments100AnnLee7", "Well done").commit();
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "backup.csv");
        new RubricDataManager().exportToFile(app, file.getPath());
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(" ,A,90,B,80,F,0, ", lines.get(7));
        assertTrue(lines.contains(" ,good,,,, "));

        // After the clear, each of these keys, from settings, scores, comments, rubrics and class
        // lists, must be gone.
        new RubricDataManager().clearAllData(app);
        for (String key : new String[]{"gradeScale", "scoreValues100AnnLee7", "comments100AnnLee7",
                "generalComments100AnnLee7", "rowHeaders100", "classStudentNames1"}) {
            assertFalse(key, prefs().contains(key));
        }
    }
}
