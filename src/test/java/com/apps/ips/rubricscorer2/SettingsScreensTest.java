/*
 * Drives four settings screens through the UI in the way a user reaches them: start MainActivity,
 * open settings, click a row and start the screen that the click requested. The tests cover a
 * backup round trip, PDF header text and logo, a passcode lock on the main screen, and cloud
 * account connect and disconnect. Each test then reads the "UserDB" preferences that the app
 * writes. clickRow climbs from a text to its clickable row and lets queued work run. restore
 * answers the file picker with a chosen file. editTexts gathers the inputs of the latest dialog in
 * tree order.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SettingsBackup, SettingsPDFHeader, SettingsSecurity and SettingsCloudAccount, each opened from its SettingsMain row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    /**
     * The same preferences file the screens read and write, so the tests can seed it and inspect
     * it.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);

    @Test
    public void backupSavedClearedAndRestoredGivesTheSameData() throws Exception {
        // There is no @Before in this class, and this test shares a file, so it clears the
        // FileProvider root cache itself first.
        Screens.forgetFileProviderRoots();
        // Text values store a line break as "#!" and a comma as "*!". The header typed as "Room
        // 4\nMs, Lee" in the PDF test is stored as the value used here.
        prefs.edit()
                .putString("classNames", " ,Math,Art,,,,,,,,,,,,,,,,,,, ")
                .putInt("visibleClasses", 3)
                .putString("averageCalc", "median")
                .putString("pdfHeaderText", "Room 4#!Ms*! Lee")
                .putString("allStudentsList", " ,Ann,Lee,7,Bo,Ma,8, ")
                .putString("AnnLee7", " ,Ann,Lee,7,ann@school.org,,,active, ")
                .putString("BoMa8", " ,Bo,Ma,8,,,,active, ")
                .putString("classStudentNames1", " ,Ann,Lee,7,Bo,Ma,8, ")
                .putString("rubricNames1", " ,Essay,Poster, ")
                .putBoolean("reverseOrder101", true)
                .putString("percentPoints101", "20")
                .putString("rowHeaders101", " ,Ideas,Style, ")
                .putString("columnPoints101", " ,1,2,3,4, ")
                .putString("score101AnnLee7", " ,3,4, ")
                .putString("scoreValues101AnnLee7", " ,3,4, ")
                .putString("comments101BoMa8", " ,Clear*! well made, ")
                .putBoolean("scoreStorageMigrated", true)
                .commit();
        // A separate map of every value as it stands before the backup, compared with the whole
        // preferences after each restore.
        Map<String, ?> before = new HashMap<>(prefs.getAll());

        SettingsBackup backup = fromSettings(R.string.data_backup_prefs);
        clickRow(backup, backup.getString(R.string.backup_save));
        File[] saved = new File(backup.getExternalFilesDir(null), "Backups").listFiles();
        // Saving writes exactly one file into the Backups folder.
        assertEquals(1, saved.length);
        // Confirming the follow-up dialog shares the backup. The started intent wraps the send
        // intent in EXTRA_INTENT, and its stream URI must come from the app's provider authority.
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(backup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.apps.ips.rubricscorer2.provider",
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Data made after the backup goes, and the backup's comes back.
        prefs.edit().putString("classNames", " ,Music,,,,,,,,,,,,,,,,,,,, ")
                .putString("allStudentsList", " ,Ann,Lee,7,Bo,Ma,8,Cy,Do,9, ").putString("CyDo9", " ,Cy,Do,9,,,,active, ")
                .putString("classStudentNames1", " ,Ann,Lee,7,Bo,Ma,8,Cy,Do,9, ").putString("score101CyDo9", " ,1,1, ")
                .remove("rowHeaders101").commit();
        // Picks the saved file and confirms the restore.
        restore(backup, saved[0]);
        assertEquals(backup.getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast());
        // Full equality proves that keys added after the backup (the third student and their
        // score) are removed, and that the deleted rowHeaders101 is back.
        assertEquals(before, prefs.getAll());

        // A file that is not a backup leaves the data as it was.
        File other = new File(backup.getExternalFilesDir(null), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write("Shopping list\nmilk\n".getBytes());
        }
        // A plain text file must be refused with the failure toast and no change to any key.
        restore(backup, other);
        assertEquals(backup.getString(R.string.backup_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(before, prefs.getAll());
    }

    @Test
    public void pdfHeaderTextAndLogoAreWhatTheReportsRead() throws IOException {
        SettingsPDFHeader pdfHeader = fromSettings(R.string.settings_pdf);
        clickRow(pdfHeader, pdfHeader.getString(R.string.pdf_header_text));
        // The first input of the dialog takes the header text, here with a line break and a comma
        // that the encoding must turn into "#!" and "*!".
        editTexts().get(0).setText("Room 4\nMs, Lee");
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Room 4#!Ms*! Lee", prefs.getString("pdfHeaderText", ""));

        // A 40 by 20 PNG in the cache folder stands as the image the user picks.
        File picked = new File(pdfHeader.getCacheDir(), "school.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        clickRow(pdfHeader, pdfHeader.getString(R.string.pdf_logo));
        // The logo row asks for any image type and waits for a result.
        ShadowActivity.IntentForResult pick = shadowOf(pdfHeader).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        shadowOf(pdfHeader).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File logo = new File(pdfHeader.getExternalFilesDir(null) + "/Logo.png");
        // The picked image is saved as Logo.png in the external files folder, and the decoded
        // width shows it is the same picture.
        assertEquals(40, BitmapFactory.decodeFile(logo.getPath()).getWidth());

        // The remove row deletes the saved logo file.
        clickRow(pdfHeader, pdfHeader.getString(R.string.pdf_logo_remove));
        assertFalse(logo.exists());
    }

    @Test
    public void aSetPasscodeGuardsTheMainScreen() {
        SettingsSecurity security = fromSettings(R.string.security);
        clickRow(security, security.getString(R.string.passcode_set_title));
        // The new code goes into both inputs, the entry and its confirmation, which must match for
        // it to be stored.
        editTexts().get(0).setText("2468");
        editTexts().get(1).setText("2468");
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2468", prefs.getString("passcode", ""));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // A pause and resume before the code is entered must not stack a second passcode dialog,
        // so exactly one is still showing.
        controller.pause().resume();          // screen off and on before the code is entered
        assertEquals(1, showingDialogs());
        String students = main.getString(R.string.students);
        // While locked, the main screen's students row is not shown.
        assertNull(Screens.withText(main.getWindow().getDecorView(), students));
        editTexts().get(0).setText("1111");
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // A wrong code gives a toast, keeps the screen locked and starts no other screen.
        assertEquals(main.getString(R.string.wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertNull(Screens.withText(main.getWindow().getDecorView(), students));
        assertNull(shadowOf(main).getNextStartedActivity());
        editTexts().get(0).setText("2468");
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The right code reveals the main screen and leaves no dialog showing.
        assertNotNull(Screens.withText(main.getWindow().getDecorView(), students));
        assertEquals(0, showingDialogs());
    }

    @Test
    public void cloudAccountConnectsDropboxOrDriveAndDisconnects() {
        // The cloud screen is reached from SettingsMain and built with a controller so it can be
        // paused and resumed like a real return from sign-in.
        SettingsMain settings = settingsMain();
        clickRow(settings, settings.getString(R.string.cloudsettings_name_of_activity));
        ActivityController<SettingsCloudAccount> controller = Robolectric.buildActivity(
                SettingsCloudAccount.class, shadowOf(settings).getNextStartedActivity()).setup();
        SettingsCloudAccount cloud = controller.get();

        // The user leaves the app to sign in to Dropbox and comes back.
        clickRow(cloud, cloud.getString(R.string.dropbox));
        // On resume the screen stores the token it got. In this build it is the stub form made
        // from the app key, and Dropbox becomes the service in use.
        controller.pause().resume();
        assertEquals("stub:" + SettingsCloudAccount.DROPBOX_APP_KEY, prefs.getString("dropboxToken", null));
        assertEquals("dropbox", prefs.getString("cloudService", "none"));

        // The accounts permission is granted first, and the Drive row then starts an account
        // chooser for a result.
        shadowOf(cloud.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        clickRow(cloud, cloud.getString(R.string.google_drive));
        Intent chooser = shadowOf(cloud).getNextStartedActivityForResult().intent;
        // The chooser returns only an account name. Choosing Drive stores that name, makes Drive
        // the service and drops the Dropbox token.
        shadowOf(cloud).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "teacher@school.org"));
        assertEquals("teacher@school.org", prefs.getString("driveAccountName", null));
        assertEquals("drive", prefs.getString("cloudService", "none"));
        assertNull(prefs.getString("dropboxToken", null));

        // Once connected, the row reads the in-use label followed by the account. Confirming its
        // dialog clears the account and sets the service back to "none".
        clickRow(cloud, cloud.getString(R.string.cloud_in_use) + ": teacher@school.org");
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(prefs.getString("driveAccountName", null));
        assertEquals("none", prefs.getString("cloudService", "none"));
    }

    private static SettingsMain settingsMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Screens.open(main, main.getString(R.string.action_settings));
    }

    /**
     * The caller's variable type picks T, so a wrong screen class fails only at that assignment.
     */
    private static <T extends Activity> T fromSettings(int rowTitle) {
        SettingsMain settings = settingsMain();
        clickRow(settings, settings.getString(rowTitle));
        return Screens.next(settings);
    }

    /** The rows listen on their layout, not on their texts: clicks the text's clickable parent. */
    private static void clickRow(Activity activity, String text) {
        View view = Screens.withText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Lets work that the click posted to the main looper run before the test looks at dialogs
        // or started screens.
        Screens.idle();
    }

    /**
     * Clicks the restore row, answers the file picker with the file's URI, then confirms the
     * warning dialog.
     */
    private static void restore(SettingsBackup backup, File file) {
        clickRow(backup, backup.getString(R.string.backup_restore));
        Intent pick = shadowOf(backup).getNextStartedActivityForResult().intent;
        shadowOf(backup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screens.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static long showingDialogs() {
        // The shadow's list can keep dialogs that have already been dismissed, so only those still
        // showing are counted.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    private static List<EditText> editTexts() {
        List<EditText> found = new ArrayList<>();
        // Inputs are gathered depth-first from the latest dialog. Index 0 is the first input in
        // layout order, index 1 the next.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
