/*
 * Checks StudentSummary against one stored class. The screen is reached either from a name search
 * in BrowseStudents or from an intent carrying the same extras. Setup writes class 3 with two
 * students and two rubrics, plus a second Ann Lee in class 0. The tests read the summary's class
 * and student indexes, its result line for each rubric, and the HTML report in its web view.
 * Tapping a rubric's row reloads the report for that rubric.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudentSummaryTest {

    /**
     * Student keys run first name, last name and ID together, so score keys such as
     * score300AnnLee7 join the rubric key and the student key. The score values 4, 3 and 2 sum to
     * 9, and three rows of four points give 12.
     */
    @Before
    public void storeClassWithScores() {
        // Class 3 "Art": Ann Lee (ID 7) is its second student; on "Essay" (key 300) she scored 4, 3
        // and 2 of 4 points on three rows, and "Poster" (301) is not scored. Class 0 has another
        // Ann Lee, ID 70.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putInt("classNumber", 3)
                .putString("classNames", " ,Math,,,Art,,,,,,,,,,,,,,,,, ")
                .putString("classStudentNames3", " ,Bo,Ray,3,Ann,Lee,7, ")
                .putString("classStudentNames0", " ,Ann,Lee,70, ")
                .putString("allStudentsList", " ,Bo,Ray,3,Ann,Lee,70,Ann,Lee,7, ")
                .putString("rubricNames3", " ,Essay,Poster, ")
                .putString("columnHeaders300", " ,Poor,Fair,Good,Best, ")
                .putString("rowHeaders300", " ,Ideas,Style,Grammar, ")
                .putString("scoreValues300AnnLee7", " ,4,3,2, ")
                .putString("score300AnnLee7", " ,0,3,1,2,2,1, ")
                .commit();
    }

    @Test
    public void searchInBrowseStudentsOpensTheStudentsSummary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrowseStudents browse = Screens.open(main, main.getString(R.string.findStudentByName));

        browse.searchBox.setText("lee");
        // Bo Ray does not match "lee", leaving the rows for the two Ann Lees.
        assertEquals(2, browse.listContainer.getChildCount());
        // The row of ID 7: ID 70 holds "Ann,Lee,7" as text, but Ann Lee 7 is not in class 0.
        ViewGroup row = (ViewGroup) Screens.withText(browse.listContainer, "7").getParent().getParent();
        assertNotNull(Screens.withText(row, "Lee, Ann"));
        row.getChildAt(1).performClick();   // the row's info icon

        // studentInt 1 is Ann's place in class 3's list, after Bo Ray at 0.
        StudentSummary summary = Screens.next(browse);
        assertEquals(3, summary.classInt);
        assertEquals(1, summary.studentInt);
        assertEquals("Ann Lee", summary.getSupportActionBar().getTitle());
    }

    @Test
    public void showsTheGradeOnEachRubricAndItsReport() {
        // The extras BrowseStudents sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentSummary.class)
                .putExtra("scale", 1f).putExtra("deviceType", "phone").putExtra("currentClassInt", 3)
                .putExtra("selectedStudentInt", 1).putExtra("className", "Class").putExtra("mode", "search");
        // Builds the summary directly, skipping BrowseStudents.
        StudentSummary summary = Robolectric.buildActivity(StudentSummary.class, intent).setup().get();
        View screen = summary.getWindow().getDecorView();

        // The header joins the class name and the ID with three spaces.
        assertNotNull(Screens.withText(screen, "Art   ID: 7"));
        // 9 of 12 points is 75%, a C on the default grade scale.
        assertEquals("C   9/12   75%", summary.resultViews[0].getText().toString());
        // Poster has no scores, so its line shows the blank text instead of a grade.
        assertEquals(summary.getString(R.string.blank), summary.resultViews[1].getText().toString());
        // The report is the last HTML loaded into the web view.
        String report = shadowOf(summary.reportView).getLastLoadDataWithBaseURL().data;
        assertTrue(report, report.contains("Ann Lee") && report.contains("Essay") && report.contains("9/12"));

        ((View) Screens.withText(screen, "Poster").getParent()).performClick();
        // After the Poster row is tapped, the report is rebuilt for that rubric and shows the
        // blank text.
        report = shadowOf(summary.reportView).getLastLoadDataWithBaseURL().data;
        assertTrue(report, report.contains("Poster") && report.contains(summary.getString(R.string.blank)));
    }
}
