/*
 * Robolectric tests for the screens that work with Google Classroom, Drive, Gmail and Dropbox.
 * setUp writes a JSON data set of courses, a roster and Drive files, and starts GoogleStubServer
 * on it. It then points the app at that server and at a temporary Dropbox folder through system
 * properties, and tearDown undoes these three steps. Each test seeds the "UserDB" preferences,
 * opens a screen with start, drives it through the Screens helpers, and then checks the
 * preferences, the server's data or the files. Background tasks run inline, so Screens.idle after
 * a click lets their posted results reach the UI.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.apps.ips.stubs.GoogleStubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The Google Classroom, Drive, Gmail and Dropbox jobs, against the local stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    /**
     * The account that acts as the teacher in every test: it owns courses c1 and c2, and it sends
     * the mail that is checked.
     */
    static final String TEACHER = "teacher@example.org";
    /**
     * Media names made of the student key, then Class1 and the rubric name, then a final number;
     * the two renaming tests change the first part or the middle part.
     */
    static final String PHOTO = "AnnLee7_Class1_Essay_1.jpg", AUDIO = "AnnLee7_Class1_Essay_1.3gp";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    GoogleStubServer google;
    SharedPreferences prefs;
    Application app;
    /**
     * Temporary folder that the app treats as the Dropbox root.
     */
    File dropbox;

    @Before
    public void setUp() throws IOException {
        // Background work runs at once; its results wait on the main looper like on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 33 roster entries: one student first, 31 fillers, then the student to be matched last.
        // The fillers push the last entry onto a later roster page, which the linking tests rely
        // on.
        StringBuilder roster = new StringBuilder(student("p2", "Bo", "Kim", "bo@example.org"));
        for (int i = 1; i <= 31; i++) roster.append(',').append(student("x" + i, "Pupil", "No" + i, "x" + i + "@example.org"));
        roster.append(',').append(student("p1", "Ann", "Lee", "ann@example.org"));
        String folder = "\"mimeType\": \"application/vnd.google-apps.folder\"";
        // c2 is archived and c3 belongs to another teacher, so only c1 should be offered. The
        // trashed "old" folder holds a second copy of the photo that renaming must leave alone.
        String data = """
                {"courses": [
                  {"id": "c1", "name": "Biology, Period 2", "courseState": "ACTIVE", "teachers": ["%1$s"],
                   "students": [%2$s], "courseWork": [{"id": "w1", "title": "Lab report", "associatedWithDeveloper": true}]},
                  {"id": "c2", "name": "Old Chemistry", "courseState": "ARCHIVED", "teachers": ["%1$s"]},
                  {"id": "c3", "name": "Art", "courseState": "ACTIVE", "teachers": ["other@example.org"]}],
                 "files": [
                  {"id": "old", "name": "Rubric Scorer", %3$s, "parents": ["root"], "trashed": true},
                  {"id": "top", "name": "Rubric Scorer", %3$s, "parents": ["root"]},
                  {"id": "photos", "name": "RubricPhotos", %3$s, "parents": ["top"]},
                  {"id": "ph1", "name": "%4$s", "parents": ["photos"]},
                  {"id": "ph2", "name": "%4$s", "parents": ["old"]}]}
                """.formatted(TEACHER, roster, folder, PHOTO);
        File file = tmp.newFile("google.json");
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        google = GoogleStubServer.start(file.toPath());
        // The app reads these properties to find where to send Google requests and where the
        // Dropbox files are.
        System.setProperty("google.stub.url", google.url());
        dropbox = tmp.newFolder("dropbox");
        System.setProperty("dropbox.stub.root", dropbox.getPath());
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        google.stop();
        System.clearProperty("google.stub.url");
        System.clearProperty("dropbox.stub.root");
    }

    /**
     * Builds one roster entry in the Classroom JSON shape: profile id, given name, family name and
     * email.
     */
    static String student(String id, String first, String last, String email) {
        return String.format("{\"profile\": {\"id\": \"%s\", \"name\": {\"givenName\": \"%s\", \"familyName\": \"%s\"},"
                + " \"emailAddress\": \"%s\"}}", id, first, last, email);
    }

    <T extends Activity> T start(Class<T> screen, Intent extras) {
        // Every screen gets the scale, device type and market extras it reads on start; the test's
        // own extras are added afterwards and win on a clash.
        Intent intent = new Intent(app, screen).putExtra("scale", 1f).putExtra("deviceType", "phone")
                .putExtra("market", "Google").putExtras(extras);
        // setup takes the activity through create, start, resume and visible; idle then runs the
        // work those callbacks posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Screens.idle();
        return activity;
    }

    /** The items of the list dialog shown last; clicks the one named pick, if any. */
    static List<String> dialogItems(String pick) {
        ListView list = Screens.dialog().getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        // pick must be among the items, because its index is used as the click position.
        if (pick != null) list.performItemClick(null, items.indexOf(pick), 0);
        Screens.idle();
        return items;
    }

    /** Clicks the menu icon beside the row named label, then the item named item in its popup. */
    static void rowMenu(ManageClassroom screen, String label, String item) {
        ((ViewGroup) Screens.withText(screen.listContainer, label).getParent()).getChildAt(1).performClick();
        Screens.popupItem(item);
    }

    JsonObject driveFile(String id) {
        for (JsonElement file : google.data().getAsJsonArray("files")) {
            // Searches the server's current data, so the result reflects any renames the app has
            // made.
            if (file.getAsJsonObject().get("id").getAsString().equals(id)) return file.getAsJsonObject();
        }
        return null;
    }

    /** Media files of Ann Lee (student 7) for the Essay rubric of class 1, on the device and in Dropbox. */
    File[] media() throws IOException {
        File[] files = new File[4];
        int n = 0;
        // Creates the photo and the audio file under both the app's external files folder and the
        // Dropbox root, four files in all, photo before audio in each root.
        for (File root : new File[] {app.getExternalFilesDir(null), dropbox}) {
            for (String name : new String[] {"RubricPhotos/" + PHOTO, "RubricAudio/" + AUDIO}) {
                files[n] = new File(root, name);
                files[n].getParentFile().mkdirs();
                // createNewFile must return true, so a file left over from an earlier step fails
                // here.
                assertTrue(files[n++].createNewFile());
            }
        }
        // Both account keys are set so that a rename covers Drive and Dropbox as well as the
        // device.
        prefs.edit().putString("driveAccountName", TEACHER).putString("dropboxToken", "token").commit();
        return files;
    }

    /** The media files were renamed on the device, in Dropbox and in Drive, where RubricAudio was made. */
    void assertRenamed(File[] media, String from, String to) {
        for (File file : media) {
            assertFalse(file.getPath(), file.exists());
            // Each old file is gone, and a file named with from replaced by to exists in the same
            // folder.
            assertTrue(file.getPath(), new File(file.getParent(), file.getName().replace(from, to)).exists());
        }
        assertEquals(PHOTO.replace(from, to), driveFile("ph1").get("name").getAsString());
        // ph2 sits in the trashed folder, so only ph1 in the live RubricPhotos folder is renamed.
        assertEquals(PHOTO, driveFile("ph2").get("name").getAsString());
        // Index 5 is the first entry added after the five from setUp; it must be a RubricAudio
        // folder created under the top folder.
        JsonObject audioFolder = (JsonObject) google.data().getAsJsonArray("files").get(5);
        assertEquals("RubricAudio", audioFolder.get("name").getAsString());
        assertEquals("[\"top\"]", audioFolder.get("parents").toString());
    }

    @Test
    public void manageStudentsImportsAClassroomRoster() {
        prefs.edit().putString("classRoomAccountName", TEACHER).commit();
        ManageStudents screen = start(ManageStudents.class, new Intent());
        ((View) Screens.withText(screen.getWindow().getDecorView(), "Google Classroom").getParent()).performClick();
        Screens.idle();
        // Only the teacher's own active courses are offered.
        assertEquals(List.of("Biology, Period 2"), dialogItems("Biology, Period 2"));

        // The picked course fills class 0: its id goes into classClassroomIds and its name into
        // classNames, with the comma stored as "*!".
        assertTrue(prefs.getString("classClassroomIds", "").startsWith(" ,c1,,"));
        assertTrue(prefs.getString("classNames", ""), prefs.getString("classNames", "").startsWith(" ,Biology*! Period 2,"));
        String classList = prefs.getString("classStudentNames0", "");
        // The roster order is kept, with three fields per student and the email used as the id.
        assertTrue(classList, classList.startsWith(" ,Bo,Kim,bo@example.org,Pupil,No1,x1@example.org,"));
        assertTrue(classList, classList.endsWith(",Ann,Lee,ann@example.org, "));
        assertTrue(prefs.getString("allStudentsList", "").contains(",Ann,Lee,ann@example.org,"));
        // The student's own record uses the email both as the id and as the email field, and the
        // Classroom profile id comes last.
        assertEquals(" ,Ann,Lee,ann@example.org,ann@example.org,,,p1, ", prefs.getString("AnnLeeann@example.org", null));
    }

    @Test
    public void settingsGoogleClassroomChoosesAndRemovesTheAccount() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        SettingsGoogleClassroom screen = start(SettingsGoogleClassroom.class, new Intent());
        View account = (View) Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.classroom_account)).getParent();
        account.performClick();
        // The click starts the account chooser for a result, and the test answers it with TEACHER.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SettingsGoogleClassroom.REQUEST_ACCOUNT_PICKER, chooser.requestCode);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, TEACHER));
        Screens.idle();
        assertEquals(TEACHER, prefs.getString("classRoomAccountName", null));
        // The row shows the account name after a leading space.
        assertNotNull(Screens.withText(account, " " + TEACHER));
        // The account's courses were read without an error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // When the consent screen that a load opened comes back granted, the courses are read again.
        List<String> requests = new ArrayList<>();
        // Swaps in a service whose initializer keeps the screen's credential on each request and
        // also records the request path.
        screen.classroomService = new com.google.api.services.classroom.Classroom.Builder(screen.httpTransport,
                screen.jsonFactory, request -> {
                    screen.credential.initialize(request);
                    requests.add(request.getUrl().getRawPath());
                }).build();
        // Calling onActivityResult directly acts as the consent screen returning; exactly one
        // courses request must follow.
        screen.onActivityResult(SettingsGoogleClassroom.REQUEST_AUTHORIZATION, Activity.RESULT_OK, null);
        Screens.idle();
        assertEquals(List.of("/v1/courses"), requests);

        // A long click removes the saved account and resets the row's text.
        account.performLongClick();
        assertFalse(prefs.contains("classRoomAccountName"));
        assertNotNull(Screens.withText(account, screen.getString(R.string.no_account)));
    }

    @Test
    public void manageClassroomLinksAndUnlinksClassStudentsAndAssignments() {
        // Class 0 has one rubric and two students: one known only by email, the other only by a
        // Classroom id.
        prefs.edit().putString("classRoomAccountName", TEACHER).putString("rubricNames0", " ,Essay, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Kim,8, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@example.org,,, ")
                .putString("BoKim8", " ,Bo,Kim,8,,,,p2, ").commit();
        ManageClassroom screen = start(ManageClassroom.class, new Intent().putExtra("currentClass", 0));
        View root = screen.getWindow().getDecorView();

        rowMenu(screen, "Class 1", screen.getString(R.string.Connect_Google));
        assertEquals(List.of("Biology, Period 2"), dialogItems("Biology, Period 2"));
        assertTrue(prefs.getString("classClassroomIds", "").startsWith(" ,c1,,"));
        // The course name's comma is stored as "*!", so the class list keeps its 20 entries.
        String[] classNames = prefs.getString("classNames", "").split(",");
        assertEquals(22, classNames.length);
        // Index 1 is class 0, because index 0 is the leading blank.
        assertEquals("Biology*! Period 2", classNames[1]);

        // Ann is linked by her email (on the roster's second page), Bo by his stored id.
        ((BottomNavigationView) screen.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.students);
        Screens.idle();
        // No row shows the not-linked label, so both students were matched.
        assertNull(Screens.withText(root, screen.getString(R.string.not_linked)));
        // Matching by email writes the profile id into the last field of the record.
        assertEquals(" ,Ann,Lee,7,ann@example.org,,,p1, ", prefs.getString("AnnLee7", null));

        ((BottomNavigationView) screen.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.lessons);
        Screens.idle();
        rowMenu(screen, "Essay", screen.getString(R.string.Connect_Google_Assignment));
        assertEquals(List.of("Lab report"), dialogItems("Lab report"));
        // The course work id is stored per rubric of class 0, with one slot between the blanks for
        // each rubric.
        assertEquals(" ,w1, ", prefs.getString("rubricClassroomIds0", null));
        assertNotNull(Screens.withText(root, "Lab report"));
        rowMenu(screen, "Essay", screen.getString(R.string.Disconnect_Google));
        // Disconnecting empties the slot but keeps the shape of the list.
        assertEquals(" ,, ", prefs.getString("rubricClassroomIds0", null));

        ((BottomNavigationView) screen.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.classes);
        Screens.idle();
        // The class row now shows the linked course's name, so that name is the label used to find
        // the row.
        rowMenu(screen, "Biology, Period 2", screen.getString(R.string.Disconnect_Google));
        // Unlinking empties class 0's Classroom id.
        assertTrue(prefs.getString("classClassroomIds", "").startsWith(" ,,,"));
    }

    @Test
    public void manageClassroomWithoutAnAccountListsTheClasses() {
        ManageClassroom screen = start(ManageClassroom.class, new Intent().putExtra("currentClass", 0));
        assertNotNull(Screens.withText(screen.listContainer, "Class 1"));
    }

    @Test
    public void aCourseLoadThatFailsIsShownAndMadeAgainOnTheNextStart() {
        prefs.edit().putString("classRoomAccountName", TEACHER).commit();
        // An unreachable local port makes the first course load fail with a refused connection.
        System.setProperty("google.stub.url", "http://127.0.0.1:1");
        Intent intent = new Intent(app, ManageClassroom.class).putExtra("scale", 1f).putExtra("deviceType", "phone");
        ActivityController<ManageClassroom> controller = Robolectric.buildActivity(ManageClassroom.class, intent).setup();
        // The failure appears as a dialog whose message carries the exception text.
        assertTrue(Screens.dialogMessage(), Screens.dialogMessage().contains("Connection refused"));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);

        System.setProperty("google.stub.url", google.url());
        // Going through restart and resume runs the load again, this time against the working
        // server.
        controller.pause().stop().restart().resume();
        Screens.idle();
        rowMenu(controller.get(), "Class 1", controller.get().getString(R.string.Connect_Google));
        // A null pick only reads the offered items and does not choose one.
        assertEquals(List.of("Biology, Period 2"), dialogItems(null));
    }

    @Test
    public void aRosterPageThatFailsEndsTheLoadWithTheStudentsRead() throws IOException {
        // Class 0 is already linked to c1; both students have an email, but neither has a profile
        // id yet.
        prefs.edit().putString("classRoomAccountName", TEACHER).putString("classClassroomIds", " ,c1,,,,,,,,,,,,,,,,,,,, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Kim,8, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@example.org,,, ")
                .putString("BoKim8", " ,Bo,Kim,8,bo@example.org,,, ").commit();
        ManageClassroom screen = start(ManageClassroom.class, new Intent().putExtra("currentClass", 0));
        // Kept so that the working service can be put back after the failure.
        com.google.api.services.classroom.Classroom working = screen.classroomService;
        // The connection is lost after the roster's first page.
        screen.classroomService = new com.google.api.services.classroom.Classroom.Builder(screen.httpTransport,
                screen.jsonFactory, request -> {
                    screen.credential.initialize(request);
                    // Only requests for later pages carry a pageToken, so the first page succeeds
                    // and the rest fail.
                    if (request.getUrl().get("pageToken") != null) throw new IOException("connection lost");
                }).build();
        ((BottomNavigationView) screen.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.students);
        Screens.idle();
        // The student on the first roster page is linked, while the one on a later page stays
        // unlinked.
        assertEquals(" ,Bo,Kim,8,bo@example.org,,,p2, ", prefs.getString("BoKim8", null));
        assertEquals(" ,Ann,Lee,7,ann@example.org,,, ", prefs.getString("AnnLee7", null));
        assertNotNull(Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.not_linked)));
        // The failure is shown, and the roster is read again the next time the tab is opened.
        assertTrue(Screens.dialogMessage(), Screens.dialogMessage().contains("connection lost"));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Restoring the service and switching tabs away and back makes the roster load again,
        // which now links the remaining student.
        screen.classroomService = working;
        ((BottomNavigationView) screen.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.classes);
        ((BottomNavigationView) screen.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.students);
        Screens.idle();
        assertEquals(" ,Ann,Lee,7,ann@example.org,,,p1, ", prefs.getString("AnnLee7", null));
    }

    @Test
    public void editStudentRenameRenamesMediaOnTheDeviceInDriveAndInDropbox() throws IOException {
        prefs.edit().putString("allStudentsList", " ,Ann,Lee,7, ").putString("classStudentNames0", " ,Ann,Lee,7, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@example.org,,, ").commit();
        File[] media = media();
        // Opens the editor for an existing student, identified by its record key.
        EditStudent screen = start(EditStudent.class, new Intent().putExtra("classInt", 0)
                .putExtra("newStudent", false).putExtra("loadNameString", "AnnLee7"));
        // Changing the first name changes the student key, which begins every media name.
        Screens.withText(screen.getWindow().getDecorView(), "Ann").setText("Anne");
        shadowOf(screen).clickMenuItem(R.id.action_edit_student_save);
        Screens.idle();
        assertRenamed(media, "AnnLee7", "AnneLee7");
    }

    @Test
    public void editRubricRenameRenamesMediaOnTheDeviceInDriveAndInDropbox() throws IOException {
        prefs.edit().putString("classNames", " ,Math,,,,,,,,,,,,,,,,,,,, ").putString("rubricNames0", " ,Essay, ").commit();
        File[] media = media();
        EditRubric screen = start(EditRubric.class, new Intent().putExtra("classInt", 0).putExtra("rubricInt", 0));
        // Opens the rubric's edit dialog from its popup; the next steps rename the rubric there.
        Screens.click(screen, "Essay");
        Screens.popupItem(screen.getString(R.string.edit_rubric_title));
        Screens.withText(Screens.dialog().getWindow().getDecorView(), "Essay").setText("Lab");
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Renaming the rubric changes the class-and-rubric part of the media names.
        assertRenamed(media, "Class1_Essay", "Class1_Lab");
        assertEquals(" ,Lab, ", prefs.getString("rubricNames0", null));
    }

    @Test
    public void bulkEmailConnectsGmailAndSendsTheTestMail() {
        SettingsBulkEmailOptions screen = start(SettingsBulkEmailOptions.class, new Intent());
        TextView title = Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.bulk_email_options_connection_to_gmail_title));
        // The Gmail title starts in the normal text color.
        assertEquals(ContextCompat.getColor(screen, R.color.colorText), title.getCurrentTextColor());
        ((View) title.getParent()).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, TEACHER));
        Screens.idle();
        // Picking the account saves it and at once sends a confirmation mail to the same account.
        assertEquals(TEACHER, prefs.getString("GmailAccountName", null));
        String mail = sentMail().get(0);
        assertTrue(mail, mail.contains("To: " + TEACHER));
        assertTrue(mail, mail.contains("Subject: " + screen.getString(R.string.bulk_email_options_confirmation_email_subject)));

        // The send button's text has a space on each side.
        Screens.click(screen, " " + screen.getString(R.string.bulk_email_options_send_test_email_button) + " ");
        Screens.idle();
        // The confirmation mail and the test mail make two.
        assertEquals(2, sentMail().size());
    }

    @Test
    public void afterTheUserGrantsGmailAccessTheMailIsSent() {
        prefs.edit().putString("GmailAccountName", TEACHER).commit();
        SettingsBulkEmailOptions screen = start(SettingsBulkEmailOptions.class, new Intent());
        // The consent screen that a UserRecoverableAuthIOException opened comes back granted.
        screen.onActivityResult(1001, Activity.RESULT_OK, null);
        Screens.idle();
        // Once consent comes back, the pending mail is sent with the saved account as the sender.
        assertTrue(sentMail().get(0).contains("From: " + TEACHER));
    }

    /** The mail that the teacher's account sent, as the RFC 2822 texts the app made. */
    List<String> sentMail() {
        // The server keeps each account's sent messages under "mail"; each message's raw field
        // holds the message text in URL-safe Base64, which the loop below decodes.
        JsonArray sent = google.data().getAsJsonObject("mail").getAsJsonArray(TEACHER);
        assertNotNull("no mail was sent", sent);
        List<String> mail = new ArrayList<>();
        for (JsonElement message : sent) {
            mail.add(new String(Base64.getUrlDecoder().decode(message.getAsJsonObject().get("raw").getAsString()), StandardCharsets.UTF_8));
        }
        return mail;
    }
}
