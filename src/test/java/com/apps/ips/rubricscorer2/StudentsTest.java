/*
 * Exercises ManageStudents and EditStudent against UserDB preferences seeded with three students:
 * Ann and Bo in class 0, Ann alone in class 1, and Cy in no class. Tests act through the screen's
 * icons, popup menus, dialogs and bottom sheets, then check the stored lists. Each list begins
 * with " ," and ends with " ", and holds first name, last name and ID in threes. A student key
 * runs those three together, as AnnLee7. The record under that key holds first name, last name,
 * ID, email, two guardian emails and a status. Scores sit under "score", then a rubric key, then
 * the student key. The Contacts provider and pickContact answer contact picks for the EditStudent
 * tests.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.json.Json;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.classroom.Classroom;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** ManageStudents and EditStudent, reached from the main screen's Students button. */
@RunWith(RobolectricTestRunner.class)
public class StudentsTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);

    /**
     * Ann's record ends in inactive. score0 belongs to class 0's first rubric and score101 to
     * class 1's second.
     */
    @Before
    public void makeStudents() {
        prefs.edit()
                .putBoolean("addStudentsToClassTips", false)
                .putString("classNames", " ,Math*!1,Art, ")
                .putString("rubricNames0", " ,Essay, ")
                .putString("rubricNames1", " ,Poster,Essay, ")
                .putString("allStudentsList", " ,Ann,Lee,7,Bo,Ng,8,Cy,Ash,9, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ng,8, ")
                .putString("classStudentNames1", " ,Ann,Lee,7, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@x,,,inactive, ")
                .putString("BoNg8", " ,Bo,Ng,8,,,,, ")
                .putString("CyAsh9", " ,Cy,Ash,9,,,,, ")
                .putString("score0AnnLee7", "3")
                .putString("score0BoNg8", "2")
                .putString("score101AnnLee7", "5")
                .commit();
    }

    /**
     * Each call builds a fresh main screen and opens Students, with class 0 current.
     */
    private ManageStudents students() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Screens.open(main, main.getString(R.string.students));
    }

    /** Clicks the list item with that text in the dialog shown last. */
    static void pick(String item) {
        // Items are matched by their exact toString text. Idling after the click lets the dialog's
        // handler finish before the caller checks anything.
        ListView list = Screens.dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Screens.idle();
                return;
            }
        }
        fail("no dialog item " + item);
    }

    /**
     * Finds a view, such as the info label or first button, in the sheet or dialog shown last.
     */
    private static TextView sheetView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void searchKeepsTypedTextAfterAddingAListedStudent() {
        ManageStudents screen = students();
        // The all-students list counts all three students.
        assertEquals("3 Students", screen.allCountLabel.getText().toString());
        // Ash, Cy sorts first; members of the class have no add button.
        assertEquals(View.VISIBLE, screen.allAddIcons[0].getVisibility());
        assertEquals(View.INVISIBLE, screen.allAddIcons[1].getVisibility());

        // Typing C keeps Ash, Cy and filters out Lee, Ann.
        screen.searchInput.setText("C");
        View root = screen.allStudentsContainer;
        assertNotNull(Screens.withText(root, "Ash, Cy"));
        assertNull(Screens.withText(root, "Lee, Ann"));

        // Adding Cy appends him to class 0's list and hides his add icon.
        screen.allAddIcons[0].performClick();
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8,Cy,Ash,9, ", prefs.getString("classStudentNames0", ""));
        assertEquals("3 Students", screen.classStudentCountLabel.getText().toString());
        assertNotNull(Screens.withText(screen.classStudentContainer, "Ash, Cy"));
        assertNotNull("the typed search still finds Cy", Screens.withText(root, "Ash, Cy"));
        assertEquals(View.INVISIBLE, screen.allAddIcons[0].getVisibility());
    }

    @Test
    public void lockedClassSwitchOffersTheSubscription() {
        // Without a subscription the class-count bar is hidden. Tapping the current class asks the
        // user to subscribe, and yes opens SettingsSubscription with the market and device extras.
        ManageStudents screen = students();
        assertEquals(View.GONE, screen.classCountContainer.getVisibility());
        Screens.click(screen, "Math,1");
        Screens.idle();
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        SettingsSubscription subscription = Screens.next(screen);
        assertEquals("Google", subscription.getIntent().getStringExtra("market"));
        assertEquals("phone", subscription.getIntent().getStringExtra("deviceType"));
    }

    @Test
    public void subscriberSetsTheClassCountAndSwitchesClass() {
        // The purchases library's premium flag is set before the screen is built, so the
        // class-count bar shows.
        Purchases.setPremiumForTesting(true);
        ManageStudents screen = students();
        assertEquals(View.VISIBLE, screen.classCountContainer.getVisibility());
        assertEquals("10 classes", screen.classCountLabel.getText().toString());
        // The label reads progress plus one, so progress 1 means two classes.
        screen.visibleClassSeekBar.setProgress(1);
        assertEquals("2 classes", screen.classCountLabel.getText().toString());

        Screens.click(screen, "Math,1");
        // The class popup lists only the two visible classes.
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        Screens.popupItem("Art");
        assertEquals(1, prefs.getInt("classNumber", -1));
        assertEquals("Art", screen.currentClassLabel.getText().toString());
        assertEquals("1 Students", screen.classStudentCountLabel.getText().toString());

        // Leaving the screen stores the chosen class count.
        screen.onBackPressed();
        assertEquals(2, prefs.getInt("visibleClasses", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fullClassTakesNoMoreStudents() {
        // 200 students fill class 0, and the all list adds Zed Zu 1 after them.
        StringBuilder list = new StringBuilder(" ,");
        for (int i = 0; i < 200; i++) list.append("S").append(i).append(",A,").append(i).append(',');
        prefs.edit().putString("classStudentNames0", list + " ").putString("allStudentsList", list + "Zed,Zu,1, ")
                .putString("classRoomAccountName", "teacher@x").putString("classClassroomIds", " ,c1, ").commit();
        ManageStudents screen = students();
        assertEquals("200 Students", screen.classStudentCountLabel.getText().toString());

        // The two taps that open EditStudent elsewhere here start nothing and show a toast.
        screen.addFab.performClick();
        screen.addFab.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.cant_add_this_many_students), ShadowToast.getTextOfLatestToast());

        screen.allAddIcons[200].performClick(); // Zu, Zed sorts last
        // The toast names the class size, and the class list is unchanged.
        assertEquals(screen.getString(R.string.is_full) + " 200", ShadowToast.getTextOfLatestToast());
        assertEquals(list + " ", prefs.getString("classStudentNames0", ""));

        String roster = "{\"students\":[{\"profile\":{\"id\":\"g2\",\"name\":{\"givenName\":\"Dee\",\"familyName\":\"Fox\"}}}]}";
        // The Classroom client's HTTP transport returns this one-student roster for every request.
        screen.classroomService = new Classroom.Builder(new MockHttpTransport.Builder().setLowLevelHttpResponse(
                new MockLowLevelHttpResponse().setContentType(Json.MEDIA_TYPE).setContent(roster)).build(),
                GsonFactory.getDefaultInstance(), null).build();
        // Background tasks run on the calling thread, so the import finishes before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.addFab.performClick();
        screen.classroomRow.performClick();
        Screens.idle();
        // The full class stays as it was, but Dee Fox still reaches all students. Her ID is empty
        // because her roster entry has no email.
        assertEquals(list + " ", prefs.getString("classStudentNames0", ""));
        assertTrue(prefs.getString("allStudentsList", "").endsWith("Dee,Fox,, "));
    }

    @Test
    public void moveAndRemoveInTheClass() {
        ManageStudents screen = students();
        // Icon 1 is Bo's menu, and moving him up swaps him with Ann.
        screen.classMenuIcons[1].performClick();
        Screens.popupItem(screen.getString(R.string.move_up));
        assertEquals(" ,Bo,Ng,8,Ann,Lee,7, ", prefs.getString("classStudentNames0", ""));
        // Bo is now at 0, so moving him down restores the order.
        screen.classMenuIcons[0].performClick();
        Screens.popupItem(screen.getString(R.string.move_down));
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8, ", prefs.getString("classStudentNames0", ""));

        screen.classMenuIcons[1].performClick();
        Screens.popupItem(screen.getString(R.string.remove));
        // Removing Bo from the class deletes his class 0 score but keeps him in the all list.
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(" ,Ann,Lee,7, ", prefs.getString("classStudentNames0", ""));
        assertFalse(prefs.contains("score0BoNg8"));
        assertEquals("1 Students", screen.classStudentCountLabel.getText().toString());
        assertTrue(prefs.getString("allStudentsList", "").contains(",Bo,Ng,8,"));
    }

    @Test
    public void copyGoesToAnotherClassWithItsScores() {
        // Class 2 has no name. It is current and holds Bo with a score on its Essay, whose rubric
        // key is 200.
        prefs.edit().putInt("visibleClasses", 3).putInt("classNumber", 2)
                .putString("classStudentNames2", " ,Bo,Ng,8, ").putString("rubricNames2", " ,Essay, ")
                .putString("score200BoNg8", "4").commit();
        ManageStudents screen = students();
        screen.visibleClassSeekBar.setProgress(1); // class 3 is now past the visible ones

        screen.classMenuIcons[0].performClick();
        Screens.popupItem(screen.getString(R.string.copy_to_another_class));
        // Copying to Art appends Bo to class 1 and copies his score. Essay is rubric 1 of class 1,
        // so key 200 becomes 101.
        pick("Art");
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8, ", prefs.getString("classStudentNames1", ""));
        assertEquals("4", prefs.getString("score101BoNg8", ""));
        assertEquals("Bo Ng was copied to Art", Screens.dialogMessage());

        screen.classMenuIcons[0].performClick();
        Screens.popupItem(screen.getString(R.string.copy_to_another_class));
        // Bo is already in class 0, so nothing is copied and a message says so.
        pick("Math,1");
        assertEquals("Bo Ng was already in Math,1", Screens.dialogMessage());
    }

    @Test
    public void deleteRemovesAStudentEverywhere() {
        ManageStudents screen = students();
        screen.allRemoveIcons[1].performClick(); // Lee, Ann is in both classes
        assertTrue(sheetView(R.id.sheet_info_label).getText().toString().contains("\n\nMath,1, Art\n\n"));
        // Confirming removes Ann from every list and deletes her record and her scores in both
        // classes.
        sheetView(R.id.button_one).performClick();
        assertEquals(" ,Bo,Ng,8,Cy,Ash,9, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,Bo,Ng,8, ", prefs.getString("classStudentNames0", ""));
        assertEquals(" , ", prefs.getString("classStudentNames1", ""));
        assertFalse(prefs.contains("AnnLee7") || prefs.contains("score0AnnLee7") || prefs.contains("score101AnnLee7"));

        ShadowDialog.reset();
        screen.allRemoveIcons[0].performClick(); // Ash, Cy is in no class: no question
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(" ,Bo,Ng,8, ", prefs.getString("allStudentsList", ""));
        assertFalse(prefs.contains("CyAsh9"));
        // Only Bo is left in the all list.
        assertEquals("1 Students", screen.allCountLabel.getText().toString());
    }

    @Test
    public void deleteTouchesNoStudentWhoseNameEndsTheSame() {
        // These keys end in another student's key: BillyJoFox5 ends in JoFox5, and JoAnnLee7 ends
        // in AnnLee7. The list sorts as Ash, Fox BillyJo, Fox Jo, Lee Ann, Lee JoAnn, Ng.
        prefs.edit().putString("allStudentsList", " ,Ann,Lee,7,Bo,Ng,8,Cy,Ash,9,BillyJo,Fox,5,Jo,Fox,5,JoAnn,Lee,7, ")
                .putString("classStudentNames1", " ,Ann,Lee,7,BillyJo,Fox,5, ").commit();
        ManageStudents screen = students();
        ShadowDialog.reset();
        screen.allRemoveIcons[2].performClick(); // Fox, Jo is in no class, though Fox, BillyJo is
        assertNull(ShadowDialog.getLatestDialog());
        // Only Jo Fox leaves the list.
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8,Cy,Ash,9,BillyJo,Fox,5,JoAnn,Lee,7, ", prefs.getString("allStudentsList", ""));

        screen.allRemoveIcons[2].performClick(); // Lee, Ann
        sheetView(R.id.button_one).performClick();
        // JoAnn Lee stays in the all list, and BillyJo Fox stays in class 1.
        assertEquals(" ,Bo,Ng,8,Cy,Ash,9,BillyJo,Fox,5,JoAnn,Lee,7, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,BillyJo,Fox,5, ", prefs.getString("classStudentNames1", ""));
    }

    @Test
    public void removeUnassignedKeepsStudentsImportedFromClassroom() throws IOException {
        // A linked account and a Classroom course ID for class 0 enable the Classroom import.
        prefs.edit().putString("classRoomAccountName", "teacher@x").putString("classClassroomIds", " ,c1, ").commit();
        ManageStudents screen = students();
        String roster = "{\"students\":["
                + "{\"profile\":{\"id\":\"g1\",\"name\":{\"givenName\":\"ANN\",\"familyName\":\"Lee\"},\"emailAddress\":\"ann@x\"}},"
                + "{\"profile\":{\"id\":\"g2\",\"name\":{\"givenName\":\"Dee\",\"familyName\":\"Fox\"},\"emailAddress\":\"dee@x\"}}]}";
        // ANN Lee shares Ann's email, while Dee Fox is new.
        MockHttpTransport classroom = new MockHttpTransport.Builder().setLowLevelHttpResponse(
                new MockLowLevelHttpResponse().setContentType(Json.MEDIA_TYPE).setContent(roster)).build();
        screen.classroomService = new Classroom.Builder(classroom, GsonFactory.getDefaultInstance(), null).build();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Opens the add menu and picks the Classroom row.
        screen.addFab.performClick();
        screen.classroomRow.performClick();
        Screens.idle();
        // ANN Lee with Ann Lee's email is Ann Lee, already in the class.
        assertEquals(" ,Cy,Ash,9,Ann,Lee,7,Bo,Ng,8,Dee,Fox,dee@x, ", prefs.getString("allStudentsList", ""));
        // Dee joins class 0 after Ann and Bo, with her email in the ID place. Ann is not added a
        // second time.
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8,Dee,Fox,dee@x, ", prefs.getString("classStudentNames0", ""));

        ((ViewGroup) Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.all_students))
                .getParent()).getChildAt(1).performClick();
        // The all-students header menu can remove students who are in no class. Confirming drops
        // Cy and his record and shows a message.
        Screens.popupItem(screen.getString(R.string.remove_unassigned_students));
        sheetView(R.id.button_one).performClick();
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8,Dee,Fox,dee@x, ", prefs.getString("allStudentsList", ""));
        assertFalse(prefs.contains("CyAsh9"));
        assertEquals("3 Students", screen.allCountLabel.getText().toString());
        assertEquals(screen.getString(R.string.unlisted_students_removed), Screens.dialogMessage());
    }

    @Test
    public void classMenuDisconnectsRenamesClearsAndDeletes() {
        prefs.edit().putString("classClassroomIds", " ,c1, ").putString("rubricNames0", " ,Essay, ")
                .putString("columnHeaders0", "x").commit();
        ManageStudents screen = students();
        // Class 0's Classroom ID is cleared, leaving the first entry empty.
        screen.classMoreIcon.performClick();
        Screens.popupItem(screen.getString(R.string.disconnect_from_google));
        assertTrue(prefs.getString("classClassroomIds", "").startsWith(" ,,"));

        screen.classMoreIcon.performClick();
        // The class menu now holds four items.
        assertEquals(4, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        Screens.popupItem(screen.getString(R.string.change_name));
        ((EditText) Screens.withText(Screens.dialog().getWindow().getDecorView(), "Math,1")).setText("Bio, 2");
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Stored names swap the comma for "*!", so "Bio, 2" is stored as "Bio*! 2".
        assertTrue(prefs.getString("classNames", "").startsWith(" ,Bio*! 2,Art,"));
        assertEquals("Bio, 2", screen.currentClassLabel.getText().toString());

        screen.classMoreIcon.performClick();
        // Clearing scores drops class 0's student list and its scores. Its rubrics and class 1's
        // scores are kept.
        Screens.popupItem(screen.getString(R.string.clear_scores));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("classStudentNames0") || prefs.contains("score0AnnLee7") || prefs.contains("score0BoNg8"));
        assertTrue(prefs.contains("rubricNames0") && prefs.contains("score101AnnLee7"));
        assertEquals("0 Students", screen.classStudentCountLabel.getText().toString());

        screen.classMoreIcon.performClick();
        // Deleting the class also removes its rubric names and column headers.
        Screens.popupItem(screen.getString(R.string.delete_class));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("rubricNames0") || prefs.contains("columnHeaders0"));
    }

    @Test
    public void classMenuSendsTheClassToAnotherApp() {
        // Installing this package makes it the target of the send action.
        PackageInfo teacherAide = new PackageInfo();
        teacherAide.packageName = "com.apps.ips.teacheraidepro3";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(teacherAide);
        ManageStudents screen = students();
        screen.classMoreIcon.performClick();
        Screens.popupItem(screen.getString(R.string.send_students_to_another_app));
        // The sheet's first button starts that package's ImportCSVView with the class's rows.
        sheetView(R.id.button_one).performClick();
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.apps.ips.teacheraidepro3.ImportCSVView", sent.getComponent().getClassName());
        assertTrue(sent.getBooleanExtra("fromAnotherApp", false));
        // There is one line per student in class 0: " ," then first name, last name, ID and email,
        // then " ". Lines are joined by newlines, in the format the import screen's other-app test
        // feeds it.
        assertEquals(" ,Ann,Lee,7,ann@x, \n ,Bo,Ng,8,, ", sent.getStringExtra("otherAppData"));

        screen.classMoreIcon.performClick();
        Screens.popupItem(screen.getString(R.string.send_students_to_another_app));
        // The sheet's other button opens OtherApps with the market extra.
        sheetView(R.id.otherApps).performClick();
        OtherApps otherApps = Screens.next(screen);
        assertEquals("Google", otherApps.getIntent().getStringExtra("market"));
    }

    @Test
    public void helpShowsTipsOnTheFirstVisitAndFromTheMenu() {
        // With the flag gone, tips show on the first visit. Tapping them hides them and stores
        // false.
        prefs.edit().remove("addStudentsToClassTips").commit();
        ManageStudents screen = students();
        assertTrue(screen.tipsShowing);
        screen.tipsLayout.performClick();
        assertFalse(screen.tipsShowing);
        assertFalse(prefs.getBoolean("addStudentsToClassTips", true));

        // The help item toggles the tips: the first press shows them and the second hides them.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.help_menu_item));
        assertEquals(View.VISIBLE, screen.tipsLayout.getVisibility());
        // The video link in the tips starts a view intent.
        Screens.click(screen, screen.getString(R.string.tips_watch_video));
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.help_menu_item));
        assertEquals(View.GONE, screen.tipsLayout.getVisibility());
    }

    /** The device's contacts: every picked row is Mary Ann Lee, mary@x. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[] {5, "Mary Ann Lee", "mary@x"});
            return cursor;
        }

        /**
         * The rest of the provider reports no type and no change.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Clicks the contacts button beside the label, the menu item, and answers with the picked contact. */
    private static void pickContact(Activity screen, int label, int item) {
        ((ViewGroup) Screens.withText(screen.getWindow().getDecorView(), screen.getString(label)).getParent())
                .getChildAt(1).performClick();
        // The popup item starts the picker, which must ask for email contacts.
        Screens.popupItem(screen.getString(item));
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE, request.getType());
        // Answers the pending request with a data URI for contact 5.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "5")));
    }

    @Test
    public void newStudentFromContactsJoinsTheClass() {
        // Registers the provider under the contacts authority so the screen's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ManageStudents screen = students();
        // Two taps on the add button open a blank EditStudent.
        screen.addFab.performClick();
        screen.addFab.performClick();
        EditStudent edit = Screens.next(screen);
        assertTrue(edit.isNewStudent);

        // The display name is split at its first space. Mary becomes the first name, and the rest,
        // with its spaces removed, becomes the last name AnnLee.
        pickContact(edit, R.string.name, R.string.import_contact);
        assertEquals("Mary", edit.firstNameInput.getText().toString());
        assertEquals("AnnLee", edit.lastNameInput.getText().toString());
        assertEquals("mary@x", edit.emailInput.getText().toString());
        // Choosing change_contact starts an insert intent carrying the edited name and the email.
        Screens.popupItem(edit.getString(R.string.change_contact));
        Intent insert = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Mary AnnLee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("mary@x", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        edit.idInput.setText("12");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_student_save));
        assertTrue(edit.isFinishing());
        // The new record is saved under MaryAnnLee12 and appended to all students and to the
        // current class.
        assertEquals(" ,Mary,AnnLee,12,mary@x,,,, ", prefs.getString("MaryAnnLee12", ""));
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8,Cy,Ash,9,Mary,AnnLee,12, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8,Mary,AnnLee,12, ", prefs.getString("classStudentNames0", ""));

        screen.addFab.performClick();
        screen.addFab.performClick();
        EditStudent again = Screens.next(screen);
        // Saving without a name shows need_name. A name and ID matching Ann Lee 7 then shows
        // duplicate_name, and the screen stays open.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_student_save));
        assertEquals(edit.getString(R.string.need_name), Screens.dialogMessage());
        again.firstNameInput.setText("Ann");
        again.lastNameInput.setText("Lee");
        again.idInput.setText("7");
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_student_save));
        assertEquals(edit.getString(R.string.duplicate_name), Screens.dialogMessage());
        assertFalse(again.isFinishing());
    }

    @Test
    public void renameMovesScoresAndMediaAndKeepsTheStatus() throws IOException {
        // Photo and audio files are named by the student key plus a suffix.
        File photos = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "RubricPhotos");
        File audio = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "RubricAudio");
        assertTrue(photos.mkdirs() && audio.mkdirs());
        assertTrue(new File(photos, "AnnLee7_0.jpg").createNewFile() && new File(audio, "AnnLee7_0.m4a").createNewFile());
        // Class 1 holds JoAnn Lee 7 before Ann, and JoAnn's key ends the same as Ann's.
        prefs.edit().putString("allStudentsList", " ,Ann,Lee,7,Bo,Ng,8,Cy,Ash,9,JoAnn,Lee,7, ")
                .putString("classStudentNames1", " ,JoAnn,Lee,7,Ann,Lee,7, ").commit();
        ManageStudents screen = students();
        // Icon 0 is Ann in class 0, and her inactive status shows the warning.
        screen.classMenuIcons[0].performClick();
        Screens.popupItem(screen.getString(R.string.edit));
        EditStudent edit = Screens.next(screen);
        assertEquals("Ann", edit.firstNameInput.getText().toString());
        assertEquals(View.VISIBLE, edit.warningText.getVisibility()); // inactive

        // Renaming to Anne moves everything to AnneLee7: the record with its status, the scores in
        // both classes, both list entries and the media files. JoAnn is left untouched.
        edit.firstNameInput.setText("Anne");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_student_save));
        assertTrue(edit.isFinishing());
        assertEquals(" ,Anne,Lee,7,ann@x,,,inactive, ", prefs.getString("AnneLee7", ""));
        assertFalse(prefs.contains("AnnLee7") || prefs.contains("score0AnnLee7"));
        assertEquals("3", prefs.getString("score0AnneLee7", ""));
        assertEquals("5", prefs.getString("score101AnneLee7", ""));
        assertEquals(" ,Anne,Lee,7,Bo,Ng,8,Cy,Ash,9,JoAnn,Lee,7, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,JoAnn,Lee,7,Anne,Lee,7, ", prefs.getString("classStudentNames1", ""));
        assertTrue(new File(photos, "AnneLee7_0.jpg").exists() && new File(audio, "AnneLee7_0.m4a").exists());
        assertFalse(new File(photos, "AnnLee7_0.jpg").exists());
    }

    @Test
    public void correctionToTheSameLoadKeyKeepsTheRecord() {
        ManageStudents screen = students();
        screen.classMenuIcons[0].performClick();
        Screens.popupItem(screen.getString(R.string.edit));
        EditStudent edit = Screens.next(screen);
        // An plus nLee plus 7 gives the key AnnLee7 again, so the record is rewritten in place and
        // the score stays.
        edit.firstNameInput.setText("An");
        edit.lastNameInput.setText("nLee");                      // AnnLee7 as before
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_student_save));
        assertEquals(" ,An,nLee,7,ann@x,,,inactive, ", prefs.getString("AnnLee7", ""));
        assertEquals("3", prefs.getString("score0AnnLee7", ""));
    }

    @Test
    public void emailsAndGuardiansFromContactsAreSaved() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ManageStudents screen = students();
        // Icon 1 is Bo in class 0.
        screen.classMenuIcons[1].performClick();
        Screens.popupItem(screen.getString(R.string.edit));
        EditStudent edit = Screens.next(screen);
        assertEquals("Bo", edit.firstNameInput.getText().toString());

        // The guardian contact fills the first guardian email.
        pickContact(edit, R.string.guardian_email, R.string.import_guardian_contact);
        assertEquals("mary@x", edit.guardian1EmailInput.getText().toString());
        // A second pick under the same label fills the second guardian email.
        pickContact(edit, R.string.guardian_email, R.string.enter_email);
        assertEquals("mary@x", edit.guardian2EmailInput.getText().toString());
        edit.guardian2EmailInput.setText("dad@x");
        edit.emailInput.setText("bo@x");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_student_save));
        assertTrue(edit.isFinishing());
        // The fields follow the record order: name, ID, email, guardian 1, guardian 2, and an
        // empty status.
        assertEquals(" ,Bo,Ng,8,bo@x,mary@x,dad@x,, ", prefs.getString("BoNg8", ""));
        // Bo's name is unchanged, so the all list is too.
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8,Cy,Ash,9, ", prefs.getString("allStudentsList", ""));
    }
}
