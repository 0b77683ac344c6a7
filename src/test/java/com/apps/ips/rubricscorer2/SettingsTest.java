/*
 * Starts SettingsMainDisplay, SettingsGradeScale, OtherApps, Statistics and FAQ with the extras
 * their callers send. It changes settings through their dialogs and popups, then checks the stored
 * preferences and how GradeReport and Statistics read them back. setUp names a default keyboard,
 * because the grade dialog asks for one. answer and grade type into the latest dialog and press a
 * button. started lets queued work run before it takes the next started intent.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import app.scoring.GradeReport;

/**
 * SettingsMainDisplay, SettingsGradeScale, OtherApps and FAQ. Their screens are started here with the
 * extras SettingsMain sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both are set in setUp, before each test, and point at the preferences file the screens use.
     */
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Stores the app context and its "UserDB" preferences for the test to seed and read.
        prefs = app.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        // A device always has a keyboard; the grade dialog asks which one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.android.inputmethod.latin/.LatinIME");
    }

    /** What SettingsMain sends to SettingsMainDisplay. */
    private SettingsMainDisplay display() {
        // The scale extra is the device's display density, and deviceType is fixed to phone.
        Intent intent = new Intent(app, SettingsMainDisplay.class)
                .putExtra("scale", app.getResources().getDisplayMetrics().density)
                .putExtra("deviceType", "phone");
        return Robolectric.buildActivity(SettingsMainDisplay.class, intent).setup().get();
    }

    /** Types text into the dialog's focused input and presses the button. */
    private static void answer(String text, int button) {
        ((EditText) Screens.dialog().getCurrentFocus()).setText(text);
        // The press is handed on through the main looper, which dialogButton idles.
        Screens.dialogButton(button);
    }

    @Test
    public void displaySettingsReachGradeReportAndStatistics() {
        SettingsMainDisplay display = display();
        // Each switch click flips its stored value. Both of these start off, as the stored "true"
        // values show.
        display.letterGradeSwitch.performClick();
        display.minimumPercentSwitch.performClick();
        display.percentView.performClick();
        answer("60", DialogInterface.BUTTON_POSITIVE);
        display.averageView.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 1 of the average popup is the power average, as the label check below confirms.
        popup.getMenu().performIdentifierAction(1, 0);
        assertEquals(display.getString(R.string.power_avg), display.averageView.getText().toString());
        display.upperLabel.performClick();
        // The upper limit is set to 80 first, so that 60 can then be accepted as the lower one.
        answer("80", DialogInterface.BUTTON_POSITIVE);
        display.middleLabel.performClick();
        answer("60", DialogInterface.BUTTON_POSITIVE);
        assertEquals("60% - 80%", display.middleLabel.getText().toString());
        display.pdfColorSwitch.performClick();
        display.pdfPhotoSwitch.performClick();
        // The home button finishes the screen, and the settings are expected in preferences once
        // it has.
        display.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(display.isFinishing());

        assertEquals(" ,true,true,true,true,true,60, ", prefs.getString("scoreFormat", ""));
        // The limits are stored upper first, then lower.
        assertEquals(" ,80,60, ", prefs.getString("scoreLimits", ""));
        assertFalse(prefs.getBoolean("pdfColor", true));
        assertTrue(prefs.getBoolean("pdfIncludePhoto", false));

        // Two rows of points 1..4 scored 4 then 2: the power average is the fitted last score, 2,
        // and the grade runs from the 60% minimum: 60 + (2*2 - 2) / (8 - 2) * 40.
        prefs.edit().putInt("classNumber", 1)
                .putString("classNames", " ,Math,Art,,,,,,,,,,,,,,,,,,, ")
                .putString("rubricNames1", " ,Essay, ")
                .putString("columnHeaders100", " ,a,b,c,d, ")
                .putString("rowHeaders100", " ,r1,r2, ")
                .putString("classStudentNames1", " ,Ann,Lee,7, ")
                .putString("scoreValues100AnnLee7", " ,4,2, ")
                .commit();
        // The arguments are the student key, class 1 and rubric index 0. Index 0 of the result is
        // the average and index 1 the percent, which works out to about 73.33.
        double[] stats = new GradeReport().computeStats(app, "AnnLee7", 1, 0);
        assertEquals(2.0, stats[0], 1e-6);
        assertEquals(60 + 2 / 6.0 * 40, stats[1], 1e-6);

        // Statistics takes its letter-grade flag and colour thresholds from the stored settings,
        // not from these extras.
        Intent intent = new Intent(app, Statistics.class).putExtra("classInt", 1).putExtra("rubricInt", 0)
                .putExtra("className", "Art").putExtra("scale", 1f).putExtra("deviceType", "phone")
                .putExtra("market", "Google");
        Statistics statistics = Robolectric.buildActivity(Statistics.class, intent).setup().get();
        assertTrue(statistics.showLetterGrade);
        assertEquals(80, statistics.highScoreThreshold);
        assertEquals(60, statistics.midScoreThreshold);
    }

    @Test
    public void displayRefusesBadLimitsAndOpensItsHelpAndLinks() {
        SettingsMainDisplay display = display();
        display.upperLabel.performClick();
        // With the starting limits of 70 and 50, an upper of 50 is not above the lower and is
        // refused.
        answer("50", DialogInterface.BUTTON_POSITIVE);
        assertEquals(display.getString(R.string.upper_greater_than_lower), Screens.dialogMessage());
        display.middleLabel.performClick();
        // A lower of 70 is not below the upper of 70, so it is refused as well.
        answer("70", DialogInterface.BUTTON_POSITIVE);
        assertEquals(display.getString(R.string.lower_less_than_upper), Screens.dialogMessage());
        display.middleLabel.performClick();
        // Empty input in either the limit or the percent dialog gives save_error and keeps the old
        // value.
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(display.getString(R.string.save_error), Screens.dialogMessage());
        display.percentView.performClick();
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(display.getString(R.string.save_error), Screens.dialogMessage());
        assertEquals("50% - 70%", display.middleLabel.getText().toString());
        assertEquals("50%", display.percentView.getText().toString());
        // All four attempts were refused, so no limits were ever written.
        assertNull(prefs.getString("scoreLimits", null));

        // The two info buttons sit beside the average choice and the percent.
        ((ViewGroup) display.averageView.getParent()).getChildAt(3).performClick();
        Screens.dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://www.youtube.com/watch?v=9eb1u6U7LKc", started(display).getDataString());
        ((ViewGroup) display.percentView.getParent()).getChildAt(2).performClick();
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://app.example/learn.html", started(display).getDataString());

        // This text starts the system's app details screen for this package.
        Screens.click(display, "App Settings");
        Intent settings = started(display);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.apps.ips.rubricscorer2", settings.getDataString());
    }

    /**
     * The click is handed on through the main looper, so queued work must run before the started
     * intent is read.
     */
    private static Intent started(Activity activity) {
        Screens.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Fills in the grade dialog's label and value and presses OK. */
    private static void grade(String label, String value) {
        // The label input holds the focus, and the value input is the second child of the same
        // parent.
        EditText labelInput = (EditText) Screens.dialog().getCurrentFocus();
        labelInput.setText(label);
        ((EditText) ((ViewGroup) labelInput.getParent()).getChildAt(1)).setText(value);
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void gradeScaleAddsEditsAndDeletesInOrder() {
        SettingsMainDisplay display = display();
        SettingsGradeScale scale = Screens.open(display, display.getString(R.string.edit));
        // The default scale has 13 grades.
        assertEquals(13, scale.gradeCount);

        scale.addButton.performClick();
        grade("E", "65");
        assertEquals("E", scale.gradeLabels[10]);                 // between D+ 67 and D 63
        scale.rowContents[10].performClick();
        // Editing row 10 to E+ 95 moves it up to index 1 after A+ 97, which pushes A to index 2.
        grade("E+", "95");

        scale.rowContents[2].performClick();                      // delete A
        // The neutral button of the row's dialog deletes that grade.
        Screens.dialogButton(DialogInterface.BUTTON_NEUTRAL);

        assertEquals(" ,A+,97,E+,95,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ",
                prefs.getString("gradeScale", ""));
        // With the count back at 13, the row at index 13 is hidden again.
        assertEquals(View.GONE, scale.rowLayouts[13].getVisibility());
        GradeReport report = new GradeReport();
        // A percent takes the first grade whose value it reaches: 96 reaches E+ 95. A is gone, so
        // 93 falls to A- 90, and 12 reaches only F 0.
        assertEquals("E+", report.letterGrade(app, 96.0));
        assertEquals("A-", report.letterGrade(app, 93.0));
        assertEquals("F", report.letterGrade(app, 12.0));

        // A value that is no number, such as a lone minus sign, is kept at 0 like an empty one.
        scale.addButton.performClick();
        // A grade kept at 0 sorts after F's 0 and goes to the end of the list.
        grade("G", "-");
        assertTrue(prefs.getString("gradeScale", ""), prefs.getString("gradeScale", "").endsWith(",F,0,G,0, "));
    }

    @Test
    public void gradeScaleTakesAThirtiethGradeAtZeroAndNoMore() {
        StringBuilder grades = new StringBuilder(" ,");
        // Builds 29 grades, G29 worth 29 down to G1 worth 1, in descending order.
        for (int g = 29; g >= 1; g--) grades.append("G").append(g).append(",").append(g).append(",");
        prefs.edit().putString("gradeScale", grades + " ").commit();
        SettingsMainDisplay display = display();
        SettingsGradeScale scale = Screens.open(display, display.getString(R.string.edit));

        // The 30th grade is the lowest and has no value input; it is kept at 0.
        scale.addButton.performClick();
        // The 30th grade's dialog has only the label input, so answer types into the focused
        // field.
        answer("Z", DialogInterface.BUTTON_POSITIVE);
        assertEquals(grades + "Z,0, ", prefs.getString("gradeScale", ""));
        // A percent of 0.5 is below G1's 1, so the new zero-valued grade is the one that matches.
        assertEquals("Z", new GradeReport().letterGrade(app, 0.5));

        // A 31st add is refused with the textMaxGrades message.
        scale.addButton.performClick();
        assertEquals(scale.getString(R.string.textMaxGrades), Screens.dialogMessage());
    }

    @Test
    public void otherAppsOpenTheirListingInTheMarketAndNothingElsewhere() {
        int[] names = {R.string.app_name_teacher_aide_pro, R.string.app_name_classplanner_lite,
                R.string.app_name_random_student_pro, R.string.app_name_teacher_notes_pro,
                R.string.app_name_daily_task_tracker_pro};
        String[] ids = {"productone", "producttwo", "productthree", "productfour", "productfive"};
        // Each market is run in turn. For "SS", Robolectric checks that a started activity can be
        // resolved, so the clicks must start nothing.
        for (String market : new String[] {"SS", "Google", "Amazon"}) {
            // As ManageStudents and SettingsMain send it; a listing nobody can open would crash.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(market.equals("SS"));
            Intent intent = new Intent(app, OtherApps.class).putExtra("market", market).putExtra("deviceType", "phone");
            OtherApps other = Robolectric.buildActivity(OtherApps.class, intent).setup().get();
            for (int i = 0; i < 5; i++) {
                String title = "  " + other.getString(names[i]);
                ((View) Screens.withText(other.getWindow().getDecorView(), title).getParent().getParent()).performClick();
                Intent store = shadowOf(other).getNextStartedActivity();
                if (market.equals("SS")) {
                    assertNull(store);
                } else {
                    assertEquals(Intent.ACTION_VIEW, store.getAction());
                    // The Google market gets a market scheme details link. The other market gets
                    // its own scheme with the same package ids.
                    assertEquals(market.equals("Google") ? "market://details?id=com.example." + ids[i]
                            : "amzn://apps/android?p=com.example." + ids[i], store.getDataString());
                }
            }
            // The home button finishes the screen in each market.
            other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(other.isFinishing());
        }
    }

    @Test
    public void faqShowsSixQuestionsWithAnswersAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FAQ opens from the main screen's information row.
        FAQ faq = Screens.open(main, main.getString(R.string.information));
        View root = faq.getWindow().getDecorView();
        int[] questions = {R.string.faq_1, R.string.faq_2, R.string.faq_3, R.string.faq_4, R.string.faq_5, R.string.faq_6};
        int[] answers = {R.string.faq_1_info, R.string.faq_2_info, R.string.faq_3_info, R.string.faq_4_info,
                R.string.faq_5_info, R.string.faq_6_info};
        for (int i = 0; i < 6; i++) {
            // Each question is shown as its 1-based number, a dot and a space, then the text. Its
            // answer is the second child of the same parent.
            TextView question = Screens.withText(root, (i + 1) + ". " + faq.getString(questions[i]));
            TextView answer = (TextView) ((ViewGroup) question.getParent()).getChildAt(1);
            assertEquals(faq.getString(answers[i]), answer.getText().toString());
        }
        // Back closes the screen.
        faq.onBackPressed();
        assertTrue(faq.isFinishing());
    }
}
