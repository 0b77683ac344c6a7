/*
 * Drives the rubric editors through their real screens: each test commits preference data, opens
 * EditRubric from MainActivity's menu, works its views, popups and dialogs, and then checks the
 * stored comma lists and the views. All helpers share one preference store, UserDB, whose lists
 * begin with a blank entry and end with a padded one; commas and line breaks inside an entry are
 * stored as "*!" and "#!". open() returns the controller so that back() can replay EditRubric's
 * return from an editor, which several checks need before they read the views. Resizing, cell
 * editing, row moves, renaming with media files, import, paste, CSV export, clearing, help links
 * and general comments each get a test.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** EditRubric, EditCells and EditGeneralComments, each started from MainActivity on class 0. */
@RunWith(RobolectricTestRunner.class)
public class RubricEditorTest {

    /**
     * Both annotations make this run on either side of each test, so the last test in the class is
     * covered as well.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        Screens.forgetFileProviderRoots();
    }

    /**
     * All checks read the same UserDB store that the app writes.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);
    }

    /** Class 0 holds "Essay" (3 columns, 2 rows) and Ann's scores; class 1 holds a weighted "Poster". */
    static SharedPreferences.Editor data() {
        // Returned uncommitted, so a test can add keys or override one before commit; a later put
        // on the same key wins. Class 0's cells run row by row: a, b, c for "Ideas" and d, e, f
        // for "Style". Class 1's rubric is stored under the key suffix 100 and uses custom row
        // weights 70 and 30.
        return prefs().edit()
                .putString("classNames", " ,Math,Art,,,,,,,,,,,,,,,,,,, ")
                .putString("rubricNames0", " ,Essay, ")
                .putString("columnHeaders0", " ,Weak,Fair,Good, ")
                .putString("columnPoints0", " ,1.0,2.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0, ")
                .putString("rowHeaders0", " ,Ideas,Style, ")
                .putString("cellDescriptions0", " ,a,b,c,d,e,f, ")
                .putString("customWeightingValues0", " ,60,40, ")
                .putString("classStudentNames0", " ,Ann,Lee,7, ")
                .putString("allStudentsList", " ,Ann,Lee,7, ")
                .putString("score0AnnLee7", " ,0,2,1,0, ")
                .putString("scoreValues0AnnLee7", " ,3.0,1.0, ")
                .putString("comments0AnnLee7", " ,nice,short, ")
                .putString("rubricNames1", " ,Poster, ")
                .putString("columnHeaders100", " ,No,Yes, ")
                .putString("rowHeaders100", " ,Color,Layout, ")
                .putBoolean("customRowWeighting100", true)
                .putString("customWeightingValues100", " ,70,30, ");
    }

    /** Opens "Essay: Edit" on MainActivity and keeps the controller, to come back from editors. */
    static ActivityController<EditRubric> open() {
        // data() stores no classNumber; the label clicked next names class 0's first rubric.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(main, "Essay: " + main.getString(R.string.edit));
        // Robolectric does not start the activity that MainActivity asked for, so the recorded
        // intent is used to build EditRubric by hand.
        return Robolectric.buildActivity(EditRubric.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static void back(ActivityController<EditRubric> rubric) {
        // Replays the lifecycle of coming back to the front after a started screen finishes, so
        // EditRubric's restart and resume code runs as it would on a device.
        rubric.pause().stop().restart().start().resume();
    }

    /**
     * Depth-first over the view tree; returns the first EditText in child order, or null when
     * there is none. The loop condition stops at once for a view that is not a group.
     */
    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void gridCountsPercentAndSwitches() {
        // The stored cells stop short of the 2 by 3 grid.
        data().putBoolean("reverseOrder0", true).putString("cellDescriptions0", " ,a,b,c,d, ").commit();
        // Four descriptions for six cells, so the last two cells of row 1 have none stored.
        EditRubric rubric = open().get();
        // A reversed rubric opens without the warning that turning the switch on gives.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Essay", rubric.titleText.getText().toString());
        assertEquals("2", rubric.rowCountText.getText().toString());
        assertEquals("3", rubric.columnCountText.getText().toString());
        // "6" here and "12.0" after resizing match rows times columns: 2 by 3, then 3 by 4.
        assertEquals("6", rubric.percentTextView.getText().toString());
        // Cell [1][0] is the fourth entry (row 1 times 3 columns, plus column 0), shown with a
        // bullet.
        assertEquals("\u2022 d", rubric.cellTexts[1][0].getText().toString());
        assertEquals("", rubric.cellTexts[1][1].getText().toString());
        assertEquals("", rubric.cellTexts[1][2].getText().toString());
        rubric.cellTexts[1][2].performClick();
        // Screens.next returns the editor the click started; an empty cell opens with an empty
        // header.
        assertEquals("", ((EditCells) Screens.next(rubric)).headerField.getText().toString());
        assertTrue(rubric.reverseOrderSwitch.isChecked());

        // Picks 3 rows, then 4 columns, from the popups.
        rubric.rowCountText.performClick();
        Screens.popupItem("3");
        rubric.columnCountText.performClick();
        Screens.popupItem("4");
        // Each header list gains one empty entry, for the new row and the new column.
        assertEquals(" ,Ideas,Style,, ", prefs().getString("rowHeaders0", ""));
        assertEquals(" ,Weak,Fair,Good,, ", prefs().getString("columnHeaders0", ""));
        // The grid is rebuilt row by row at 4 columns: a, b, c plus one empty cell, then d and
        // three empty cells, then four empty cells for the new row.
        assertEquals(" ,a,b,c,,d,,,,,,,, ", prefs().getString("cellDescriptions0", ""));
        // The weights become equal for three rows: 33, 33 and 34, which sum to 100.
        assertEquals(" ,33,33,34, ", prefs().getString("customWeightingValues0", ""));
        assertEquals("12.0", rubric.percentTextView.getText().toString());

        rubric.percentTextView.performClick();
        field(Screens.dialog().getWindow().getDecorView()).setText("20");
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The typed text is stored as it stands.
        assertEquals("20", prefs().getString("percentPoints0", ""));

        rubric.includeCommentsSwitch.performClick();
        // With true as the default in this read, false can only come from a stored value.
        assertFalse(prefs().getBoolean("includeComments0", true));
        rubric.reverseOrderSwitch.performClick();
        assertFalse(prefs().getBoolean("reverseOrder0", true));
        // Turning it back on shows the warning that opening a reversed rubric did not show.
        rubric.reverseOrderSwitch.performClick();
        assertNotNull(Screens.withText(Screens.dialog().getWindow().getDecorView(), text(R.string.reverse_order_warning)));
        rubric.customWeightSwitch.performClick();
        assertTrue(prefs().getBoolean("customRowWeighting0", false));
        // The third row's label shows the weight 34 that the resize set.
        assertEquals("34%", rubric.rowWeightTexts[2].getText().toString());
    }

    @Test
    public void editCellsSavesCellHeaderPointsWeightAndComments() {
        data().putBoolean("customRowWeighting0", true).commit();
        // The controller is kept so back() can bring EditRubric forward again after each editor.
        ActivityController<EditRubric> controller = open();
        EditRubric rubric = controller.get();

        rubric.cellTexts[1][2].performClick();
        EditCells cells = Screens.next(rubric);
        // The comma becomes "*!" and the line break "#!" in the stored list; on screen each line
        // gets its own bullet.
        cells.headerField.setText("Clear, neat\nwork");
        cells.onBackPressed();
        back(controller);
        // Cell [1][2] is the sixth entry, which held "f" before.
        assertEquals(" ,a,b,c,d,e,Clear*! neat#!work, ", prefs().getString("cellDescriptions0", ""));
        assertEquals("\u2022 Clear, neat\n\u2022 work", rubric.cellTexts[1][2].getText().toString());

        // Points falling from column to column are warned about once on return, then no more.
        rubric.columnHeaderLayouts[0].performClick();
        cells = Screens.next(rubric);
        cells.headerField.setText("Poor");
        // A comma decimal: "2,5" is stored as 2.5.
        cells.pointsField.setText("2,5");
        cells.onBackPressed();
        // Counts the dialogs shown so far, so the next checks count only new ones.
        int shown = ShadowDialog.getShownDialogs().size();
        back(controller);
        assertEquals(" ,Poor,Fair,Good, ", prefs().getString("columnHeaders0", ""));
        // Only the start is checked, as columnPoints0 holds ten values for three columns.
        assertTrue(prefs().getString("columnPoints0", "").startsWith(" ,2.5,2.0,3.0,"));
        // 2.5 in column 0 is above 2.0 in column 1, so one warning appears on the first return;
        // the second return adds none.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        back(controller);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        rubric.rowHeaderLayouts[0].performClick();
        Screens.popupItem(text(R.string.edit));
        cells = Screens.next(rubric);
        cells.headerField.setText("Ideas, voice");
        cells.weightField.setText("70");
        cells.onBackPressed();
        // The row header and its weight are stored on leaving EditCells, without a return to
        // EditRubric first.
        assertEquals(" ,Ideas*! voice,Style, ", prefs().getString("rowHeaders0", ""));
        // Only the edited row's weight changes; the other row keeps 40.
        assertEquals(" ,70,40, ", prefs().getString("customWeightingValues0", ""));

        rubric.negativeCommentTexts[1].performClick();
        cells = Screens.next(rubric);
        cells.commentFields[0].setText("Late, again");
        cells.onBackPressed();
        back(controller);
        // split keeps the blank first entry and the " " last entry, so the 22 pieces include both.
        String[] comments = prefs().getString("quickComments0", "").split(",");
        assertEquals(22, comments.length);
        assertEquals("Late*! again", comments[16]);
        // Stored encoded, the comment is shown decoded, with a line break after it.
        assertTrue(rubric.negativeCommentTexts[1].getText().toString().startsWith("Late, again\n"));
    }

    @Test
    public void moveRowDownCarriesScoresAlong() {
        data().commit();
        EditRubric rubric = open().get();
        // The row header popup offers the move.
        rubric.rowHeaderLayouts[0].performClick();
        Screens.popupItem(text(R.string.move_down));
        assertEquals(" ,Style,Ideas, ", prefs().getString("rowHeaders0", ""));
        // Whole rows of three cells trade places, and so do the two row weights.
        assertEquals(" ,d,e,f,a,b,c, ", prefs().getString("cellDescriptions0", ""));
        assertEquals(" ,40,60, ", prefs().getString("customWeightingValues0", ""));
        // The student's scores, values and comments move with the rows; in the score list the
        // first and third values trade places while the second and fourth stay.
        assertEquals(" ,1,2,0,0, ", prefs().getString("score0AnnLee7", ""));
        assertEquals(" ,1.0,3.0, ", prefs().getString("scoreValues0AnnLee7", ""));
        assertEquals(" ,short,nice, ", prefs().getString("comments0AnnLee7", ""));
        assertEquals("Style", rubric.rowHeaderTexts[0].getText().toString());
    }

    @Test
    public void renameTakesLocalMediaFilesAlong() throws Exception {
        // A second rubric whose name starts with "Essay" shows that only files of the renamed
        // rubric change.
        data().putString("rubricNames0", " ,Essay,Essay 2, ").commit();
        EditRubric rubric = open().get();
        File photos = new File(rubric.getExternalFilesDir(null), "RubricPhotos");
        File audio = new File(rubric.getExternalFilesDir(null), "RubricAudio");
        photos.mkdirs();
        audio.mkdirs();
        // Files of class 0 start with Class1; the Class2 file and the "Essay 2" file must keep
        // their names.
        new File(photos, "Class1_Essay_AnnLee7_1.jpg").createNewFile();
        new File(photos, "Class2_Essay_AnnLee7_1.jpg").createNewFile();
        new File(photos, "Class1_Essay 2_AnnLee7_1.jpg").createNewFile();
        new File(audio, "Class1_Essay_AnnLee7_1.3gp").createNewFile();

        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.edit_rubric_title));
        // The new title holds a comma and a question mark.
        field(Screens.dialog().getWindow().getDecorView()).setText("Essay, final?");
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);

        // In preferences the comma is encoded; in file names the comma stays and "?" becomes "-".
        assertEquals(" ,Essay*! final?,Essay 2, ", prefs().getString("rubricNames0", ""));
        assertEquals("Essay, final?", rubric.titleText.getText().toString());
        String[] photoNames = photos.list();
        Arrays.sort(photoNames);
        assertEquals("[Class1_Essay 2_AnnLee7_1.jpg, Class1_Essay, final-_AnnLee7_1.jpg, Class2_Essay_AnnLee7_1.jpg]",
                Arrays.toString(photoNames));
        // Audio files are renamed the same way as photos.
        assertEquals("[Class1_Essay, final-_AnnLee7_1.3gp]", Arrays.toString(audio.list()));
    }

    @Test
    public void importFromAnotherClassKeepsItsWeights() {
        data().putBoolean("customRowWeighting0", true).commit();
        EditRubric rubric = open().get();
        // Turns row weighting off first, so weighting found on after the import must come from the
        // imported rubric.
        rubric.customWeightSwitch.performClick();

        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.import_rubric));
        // Item 1 of the first list and then item 0 of the second bring in class 1's "Poster".
        shadowOf(Screens.dialog().getListView()).performItemClick(1);
        shadowOf(Screens.dialog().getListView()).performItemClick(0);

        // The import replaces class 0's rubric in place, its name included.
        assertEquals(" ,Poster, ", prefs().getString("rubricNames0", ""));
        assertEquals(" ,No,Yes, ", prefs().getString("columnHeaders0", ""));
        assertEquals(" ,Color,Layout, ", prefs().getString("rowHeaders0", ""));
        assertTrue(prefs().getBoolean("customRowWeighting0", false));
        assertEquals(" ,70,30, ", prefs().getString("customWeightingValues0", ""));
        // The imported weights and headers show at once, without a return from another screen.
        assertEquals("70%", rubric.rowWeightTexts[0].getText().toString());
        assertEquals("Color", rubric.rowHeaderTexts[0].getText().toString());
    }

    @Test
    public void pasteFromSpreadsheetWithAnEmptyLastCell() {
        data().commit();
        EditRubric rubric = open().get();
        ((ClipboardManager) rubric.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(
                "rubric", "Speech\tLow\t\"High,\nclear\"\r\nVoice\tquiet\t\nPace\t\"too\nfast\"\tsteady\r\n"));
        // The clip is tab-separated, with quoted fields holding a comma and line breaks; it mixes
        // \r\n and \n line ends and leaves the last cell of the "Voice" row empty.
        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.paste_rubric));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(" ,Speech, ", prefs().getString("rubricNames0", ""));
        // The first row gives the title, then the column headers; "High,\nclear" is stored as
        // High*!#!clear.
        assertEquals(" ,Low,High*!#!clear, ", prefs().getString("columnHeaders0", ""));
        assertEquals(" ,Voice,Pace, ", prefs().getString("rowHeaders0", ""));
        // The empty cell stays as an empty entry, so "Pace" still lines up: quiet, empty,
        // too#!fast, steady.
        assertEquals(" ,quiet,,too#!fast,steady, ", prefs().getString("cellDescriptions0", ""));
        // Two columns, taken from the header row.
        assertEquals("2", rubric.columnCountText.getText().toString());
        assertEquals("\u2022 too\n\u2022 fast", rubric.cellTexts[1][0].getText().toString());
    }

    @Test
    public void pasteWithoutTextShowsHelp() {
        data().commit();
        EditRubric rubric = open().get();
        ClipboardManager clipboard = (ClipboardManager) rubric.getSystemService(Context.CLIPBOARD_SERVICE);
        // A URI clip holds no text and gets the format help.
        clipboard.setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/external/images/1")));
        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.paste_rubric));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.paste_format_help), Screens.dialogMessage());

        // An empty text clip gets the other help, and the rubric keeps its name.
        clipboard.setPrimaryClip(ClipData.newPlainText("rubric", ""));
        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.paste_rubric));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.paste_help), Screens.dialogMessage());
        assertEquals(" ,Essay, ", prefs().getString("rubricNames0", ""));
    }

    @Test
    public void exportCsvAndShare() throws Exception {
        // The stored header holds an encoded comma, which the CSV must write decoded.
        data().putString("rowHeaders0", " ,Ideas*! voice,Style, ").commit();
        EditRubric rubric = open().get();
        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.export_rubric));

        // The file is named after the rubric, in a Templates folder of the external files
        // directory.
        File csv = new File(rubric.getExternalFilesDir(null), "Templates/Essay.csv");
        // Every field is quoted; the first line holds the title, then the column headers.
        assertEquals(Arrays.asList("\"Essay\",\"Weak\",\"Fair\",\"Good\"", "\"Ideas, voice\",\"a\",\"b\",\"c\"",
                "\"Style\",\"d\",\"e\",\"f\""), Files.readAllLines(csv.toPath()));
        // The share intent carries the file as a stream, and the rubric name plus a resource
        // string as its subject.
        Intent share = shadowOf(rubric).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Essay " + text(R.string.rubric), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void clearRubricEmptiesItsTexts() {
        data().commit();
        EditRubric rubric = open().get();
        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.clear_rubric));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);

        // Clearing keeps the grid size (three empty column headers, two row headers, six cells),
        // and the student's scores stay.
        assertEquals(" ,,,, ", prefs().getString("columnHeaders0", ""));
        assertEquals(" ,,, ", prefs().getString("rowHeaders0", ""));
        assertEquals(" ,,,,,,, ", prefs().getString("cellDescriptions0", ""));
        assertEquals("", rubric.cellTexts[0][0].getText().toString());
        assertEquals(" ,0,2,1,0, ", prefs().getString("score0AnnLee7", ""));
    }

    @Test
    public void helpVideosOpenTheirLinks() {
        data().commit();
        EditRubric rubric = open().get();
        ((ViewGroup) rubric.titleText.getParent()).getChildAt(0).performClick();
        // The first view beside the title opens a dialog whose positive button opens a video.
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("MDs_37-CosM", video(rubric).getQueryParameter("v"));

        // The import help, then the format help (no clip) and the paste help (a one-line clip).
        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.paste_rubric));
        // The neutral button of the paste dialog opens the same video with a start time.
        Screens.dialogButton(DialogInterface.BUTTON_NEUTRAL);
        Uri link = video(rubric);
        assertEquals("MDs_37-CosM", link.getQueryParameter("v"));
        assertEquals("1m35s", link.getQueryParameter("t"));
        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.paste_rubric));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Screens.withText(Screens.dialog().getWindow().getDecorView(), text(R.string.paste_format_help)));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1m35s", video(rubric).getQueryParameter("t"));
        ((ClipboardManager) rubric.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("rubric", "Speech\tLow\tHigh"));
        rubric.titleText.performClick();
        Screens.popupItem(text(R.string.paste_rubric));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Screens.withText(Screens.dialog().getWindow().getDecorView(), text(R.string.paste_help)));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1m35s", video(rubric).getQueryParameter("t"));
    }

    /**
     * Each call takes the next started intent, so calls must follow the clicks in order; it fails
     * unless that intent is a view intent.
     */
    static Uri video(EditRubric rubric) {
        Intent intent = shadowOf(rubric).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void generalCommentIsSavedAndShownAgain() {
        data().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the student's name on MainActivity opens the general comment editor, which names
        // the rubric.
        EditGeneralComments comments = Screens.open(main, "Ann Lee");
        assertNotNull(Screens.withText(comments.getWindow().getDecorView(), "Essay"));
        comments.commentField.setText("Well done, Ann\nKeep going");
        // Going back saves the comment and finishes the screen.
        comments.onBackPressed();
        assertTrue(comments.isFinishing());
        // Saved under a key made of rubric number 0 and the student id, with the comma and the
        // line break encoded.
        assertEquals("Well done*! Ann#!Keep going", prefs().getString("generalComments0AnnLee7", ""));

        comments = Screens.open(main, "Ann Lee");
        // A new editor for the same student reads the comment back decoded.
        assertEquals("Well done, Ann\nKeep going", comments.commentField.getText().toString());
    }
}
