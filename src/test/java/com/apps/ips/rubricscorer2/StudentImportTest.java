/*
 * Drives ImportCSVView from two entry points: the Students screen's import row, which passes the
 * current class, and an intent that carries another app's rows. Each test seeds the UserDB
 * preferences, fills the table by pasting or by intent, tags the header columns, then maps and
 * saves. The checks then read the stored lists and the per-student records. The helpers are called
 * in order: fromStudents builds the screen, paste fills it from the clipboard, tag labels the
 * columns, and map saves once a class is picked. Stored class names keep "*!" where the screen
 * shows a comma, so the stored "Math*!1" is picked as "Math,1".
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ImportCSVView: a pasted spreadsheet from ManageStudents' import button, and another app's data. */
@RunWith(RobolectricTestRunner.class)
public class StudentImportTest {
    /**
     * This is the same preferences file the app reads, and every check on the stored lists goes
     * through this handle.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);

    @Before
    public void makeStudents() {
        // Class 0 starts with Ann Lee, ID 7, who also has an email record. Each list begins with "
        // ," and ends with " ", and holds first name, last name and ID in threes. Turning the tips
        // flag off keeps the tips from showing when the screen opens.
        prefs.edit()
                .putBoolean("addStudentsToClassTips", false)
                .putString("classNames", " ,Math*!1,Art, ")
                .putString("allStudentsList", " ,Ann,Lee,7, ")
                .putString("classStudentNames0", " ,Ann,Lee,7, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@x,,,, ")
                .commit();
    }

    /**
     * Taps the add button and then the import row. It checks that the started intent names class 0
     * and a local source, then launches the import screen with that same intent.
     */
    private ActivityController<ImportCSVView> fromStudents() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ManageStudents students = Screens.open(main, main.getString(R.string.students));
        students.addFab.performClick();
        students.importRow.performClick();
        Intent intent = shadowOf(students).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("currentPeriod", -1));
        assertFalse(intent.getBooleanExtra("fromAnotherApp", true));
        return Robolectric.buildActivity(ImportCSVView.class, intent).setup();
    }

    /**
     * The text goes onto the system clipboard first, and then the paste button is found by its
     * upper-cased label with a space on each side.
     */
    private static void paste(ImportCSVView screen, String text) {
        ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        Screens.click(screen, " " + screen.getString(R.string.paste).toUpperCase() + " ");
    }

    /** Taps each column header and picks the tag for it. */
    private static void tag(ImportCSVView screen, int... labels) {
        // Column c gets the tag labels[c], so the arguments must follow the column order.
        for (int c = 0; c < labels.length; c++) {
            screen.headerCells[c].performClick();
            StudentsTest.pick(screen.getString(labels[c]));
        }
    }

    /**
     * Idling lets queued work run, so the class-choice dialog is showing when this returns.
     */
    private static void map(ImportCSVView screen) {
        Screens.click(screen, " " + screen.getString(R.string.mapNames).toUpperCase());
        Screens.idle();
    }

    @Test
    public void pastedSpreadsheetIsMappedAndSavedToTheClass() {
        ActivityController<ImportCSVView> controller = fromStudents();
        ImportCSVView screen = controller.get();
        // The second paste replaces this one, which is why the column count checked below is 5.
        paste(screen, "Eve\tPo");
        paste(screen, "Eve\tPo\t11\teve@x\tmom@x\nAnn\tLee\t7\t\tdad@x\n");
        assertEquals(5, screen.columnCount);
        // Cells are indexed by row and then column, so row 0, column 4 holds Eve's guardian email.
        assertEquals("mom@x", screen.cells[0][4].getText().toString());
        tag(screen, R.string.firstName, R.string.lastName, R.string.student_id_number, R.string.email,
                R.string.primary_guardian_email);

        screen = controller.recreate().get(); // the device turns
        // The tag set on column 4 before the screen was recreated is still on its header.
        assertEquals(screen.getString(R.string.primary_guardian_email), screen.headerCells[4].getText().toString());
        map(screen);
        StudentsTest.pick("Math,1");
        assertTrue(screen.isFinishing());
        // Picking Math,1 makes class 0 the current class.
        assertEquals(0, prefs.getInt("classNumber", -1));
        // Ann Lee 7 matches an existing student, so only Eve Po 11 is appended, to both lists.
        assertEquals(" ,Ann,Lee,7,Eve,Po,11, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,Ann,Lee,7,Eve,Po,11, ", prefs.getString("classStudentNames0", ""));
        // Records as EditStudent reads them: first, last, id, email, guardian 1, guardian 2, status.
        assertTrue(prefs.getString("EvePo11", "").startsWith(" ,Eve,Po,11,eve@x,mom@x,,,"));
        // Ann's email cell was empty, so her stored ann@x is kept while dad@x fills the first
        // guardian email.
        assertEquals(" ,Ann,Lee,7,ann@x,dad@x,,, ", prefs.getString("AnnLee7", ""));
    }

    @Test
    public void pasteBeyondTheTableKeepsWhatFits() {
        ImportCSVView screen = fromStudents().get();
        StringBuilder text = new StringBuilder("Eve");
        // Eve plus 50 more cells makes 51, but the table keeps only 50 columns.
        for (int c = 1; c <= 50; c++) text.append("\tx").append(c);
        paste(screen, text.toString());
        assertEquals(50, screen.columnCount);

        text.setLength(0);
        // Of 400 rows the table keeps 399, ending at S398, and a toast warns about the rest.
        for (int k = 0; k < 400; k++) text.append("S").append(k).append("\tA\n");
        paste(screen, text.toString());
        assertEquals(399, screen.rowCount);
        assertEquals("S398", screen.cells[398][0].getText().toString());
        assertEquals(screen.getString(R.string.cant_add_this_many_students), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pasteFillsAClassOnlyUpToItsSize() {
        StringBuilder list = new StringBuilder(" ,");
        // 199 students leave one free place in class 0, so only Eve fits.
        for (int i = 0; i < 199; i++) list.append("S").append(i).append(",A,").append(i).append(',');
        prefs.edit().putString("classStudentNames0", list + " ").commit();
        ImportCSVView screen = fromStudents().get();
        paste(screen, "Eve\tPo\nFay\tRo");
        tag(screen, R.string.firstName, R.string.lastName);
        map(screen);
        StudentsTest.pick("Math,1");
        // Eve had no ID cell, so she is stored with an empty ID. Fay is not added to the class.
        assertEquals(list + "Eve,Po,, ", prefs.getString("classStudentNames0", ""));
        // Both new students still reach the all-students list.
        assertEquals(" ,Ann,Lee,7,Eve,Po,,Fay,Ro,, ", prefs.getString("allStudentsList", ""));
    }

    @Test
    public void pasteOfNoRowsOrNoTextShowsTheHelp() {
        ImportCSVView screen = fromStudents().get();
        // Blank lines give no rows, so the help message shows.
        paste(screen, "\n\n");
        assertEquals(screen.getString(R.string.copyToClipboard), Screens.dialogMessage());

        // Clears the earlier dialog so the next check sees a new one.
        ShadowDialog.reset();
        ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("", Uri.parse("https://example.com/roster")));
        // A clip holding a URI and no text brings up the same help message.
        Screens.click(screen, " " + screen.getString(R.string.paste).toUpperCase() + " ");
        assertEquals(screen.getString(R.string.copyToClipboard), Screens.dialogMessage());
    }

    @Test
    public void anotherAppsDataIsSavedToAllStudents() {
        // Each line of otherAppData is one student wrapped in " ," and " ". Here each has five
        // fields: first name, last name, ID, email and one more value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportCSVView.class)
                .putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("market", "Google")
                .putExtra("fromAnotherApp", true)
                .putExtra("otherAppData", " ,Fay,Ro,12,fay@x,x, \n ,Ann,Lee,7,,y, ");
        ImportCSVView screen = Robolectric.buildActivity(ImportCSVView.class, intent).setup().get();
        // The title shows that the rows came from another app.
        assertEquals(screen.getString(R.string.dataFound), screen.getSupportActionBar().getTitle().toString());
        assertEquals("Fay", screen.cells[0][0].getText().toString());

        // Mapping while columns are still untagged is refused with a message.
        map(screen);
        assertEquals(screen.getString(R.string.someColumnsNotMapped), Screens.dialogMessage());
        tag(screen, R.string.firstName, R.string.lastName, R.string.student_id_number, R.string.email);
        // A long press on the fifth header leaves that column out, so its x and y values are never
        // saved.
        screen.headerCells[4].performLongClick();
        map(screen);
        // Choosing all students adds new students only to that list. Class 0 stays unchanged and
        // Ann Lee 7 is not added twice.
        StudentsTest.pick(screen.getString(R.string.allStudents));
        assertEquals(" ,Ann,Lee,7,Fay,Ro,12, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,Ann,Lee,7, ", prefs.getString("classStudentNames0", ""));
        assertTrue(prefs.getString("FayRo12", "").startsWith(" ,Fay,Ro,12,fay@x,,,"));
        assertTrue(screen.isFinishing());
        // Once saved, the screen finishes and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpLinksOpenTheVideos() {
        ImportCSVView screen = fromStudents().get();
        // The read-this link opens a video page.
        Screens.click(screen, screen.getString(R.string.readThis));
        assertEquals("http://www.youtube.com/watch?v=5hxUxRIqRrU", shadowOf(screen).getNextStartedActivity().getDataString());

        Screens.click(screen, " " + screen.getString(R.string.paste).toUpperCase() + " "); // nothing copied yet
        // With nothing copied, the paste button shows help, and the positive button of that dialog
        // opens a second video.
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://www.youtube.com/watch?v=MDs_37-CosM&t=1m35s", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
