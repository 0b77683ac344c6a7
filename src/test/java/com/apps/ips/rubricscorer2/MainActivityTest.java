/*
 * Starts a stub server from sample JSON once for the class, publishes its URL in the
 * google.stub.url system property, and removes both after the last test. The single test seeds the
 * UserDB preferences, builds MainActivity through its whole start-up, and checks the device type,
 * the market and the enabled flag. It then opens each screen from its label and checks which
 * activity, intent or editor state comes back.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.apps.ips.stubs.GoogleStubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Shared by every test in the class: created in startGoogleStandIn and stopped in
     * stopGoogleStandIn.
     */
    private static GoogleStubServer google;

    /** The stand-in for Google's Classroom, Drive and Gmail servers, on the sample data in stubs/. */
    @BeforeClass
    public static void startGoogleStandIn() throws IOException {
        google = GoogleStubServer.start(Paths.get("stubs/google-stub-data.json"));
        // @BeforeClass runs before any test builds an activity, so the property is already set
        // when the app starts.
        System.setProperty("google.stub.url", google.url());
        System.out.println("Google stand-in at " + google.url());
    }

    @AfterClass
    public static void stopGoogleStandIn() {
        google.stop();
        // A system property is visible to the whole JVM, so it is cleared here to keep it out of
        // later test classes.
        System.clearProperty("google.stub.url");
    }

    @Test
    public void startsOnTheCurrentClassAndOpensEachScreen() throws IOException {
        // commit writes at once, so the values are in place before MainActivity is built below.
        // Each list starts with a blank entry, so with classNumber 1 the class is "Art", the third
        // comma-separated item, and rubric 1 is "Poster".
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putInt("classNumber", 1)
                .putString("classNames", " ,Math,Art,,,,,,,,,,,,,,,,,,, ")
                .putString("rubricNames1", " ,Essay,Poster, ")
                .putString("classStudentNames1", " ,Ann,Lee,7, ")
                .putString("allStudentsList", " ,Ann,Lee,7, ")
                .commit();

        // setup runs create, start, resume and visible, so the screen is built from the seeded
        // preferences.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("phone", main.deviceType);
        assertEquals("Google", main.market);
        // The purchases stand-in answers unpaid, so the premium check stays off.
        assertFalse(((GlobalVar) main.getApplication()).getEnabled());
        // The NATIVE graphics mode set on the class lets views draw with real graphics under
        // Robolectric, for the image path given here.
        Screens.show(main, "target/main-screen.png");

        Intent statistics = Screens.open(main, "Poster: " + main.getString(R.string.statistics)).getIntent();
        assertEquals(Statistics.class.getName(), statistics.getComponent().getClassName());
        // The extras carry indices for class and rubric: class 1 and "Poster" at index 1, beside
        // the class name "Art".
        assertEquals(1, statistics.getIntExtra("classInt", -1));
        assertEquals(1, statistics.getIntExtra("rubricInt", -1));
        assertEquals("Art", statistics.getStringExtra("className"));

        assertEquals(EditRubric.class, Screens.open(main, "Essay: " + main.getString(R.string.edit)).getClass());
        assertEquals(ManageStudents.class, Screens.open(main, main.getString(R.string.students)).getClass());
        assertEquals(FAQ.class, Screens.open(main, main.getString(R.string.information)).getClass());
        assertEquals(BrowseStudents.class, Screens.open(main, main.getString(R.string.findStudentByName)).getClass());
        assertEquals(SettingsMain.class, Screens.open(main, main.getString(R.string.action_settings)).getClass());
        // Tapping the student's name opens the general comments editor, whose id joins the three
        // stored student fields.
        EditGeneralComments comments = Screens.open(main, "Ann Lee");
        assertEquals("AnnLee7", comments.studentId);
        // This is class 1's first rubric; its preference keys carry the same suffix 100 in these
        // tests.
        assertEquals(100, comments.rubricId);
    }
}
