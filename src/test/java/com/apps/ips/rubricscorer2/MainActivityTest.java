package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The button whose text is exactly the given text, anywhere under the view. */
    static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the button on the main screen and starts the screen it asks for, as Android would. */
    static AppCompatActivity open(MainActivity main, String text) {
        Button button = button(main.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(text, intent);
        try {
            @SuppressWarnings("unchecked")
            Class<AppCompatActivity> screen = (Class<AppCompatActivity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startsOnTheCurrentClassAndOpensEachScreen() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putInt("classNumber", 1)
                .putString("classNames", " ,Math,Art,,,,,,,,,,,,,,,,,,, ")
                .putString("rubricNames1", " ,Essay,Poster, ")
                .putString("classStudentNames1", " ,Ann,Lee,7, ")
                .putString("allStudentsList", " ,Ann,Lee,7, ")
                .commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("phone", main.deviceType);
        assertEquals("Google", main.market);
        // The purchases stand-in answers unpaid, so the premium check stays off.
        assertFalse(((GlobalVar) main.getApplication()).getEnabled());
        assertNotNull(button(main.getWindow().getDecorView(), "Poster: " + main.getString(R.string.edit)));

        Intent statistics = open(main, "Poster: " + main.getString(R.string.statistics)).getIntent();
        assertEquals(1, statistics.getIntExtra("classInt", -1));
        assertEquals(1, statistics.getIntExtra("rubricInt", -1));
        assertEquals("Art", statistics.getStringExtra("className"));
        assertEquals(Statistics.class.getName(), statistics.getComponent().getClassName());

        assertEquals(EditRubric.class, open(main, "Essay: " + main.getString(R.string.edit)).getClass());
        assertEquals(ManageStudents.class, open(main, main.getString(R.string.students)).getClass());
        assertEquals(FAQ.class, open(main, main.getString(R.string.information)).getClass());
        EditGeneralComments comments = (EditGeneralComments) open(main, "Ann Lee");
        assertEquals("AnnLee7", comments.studentId);
        assertEquals(100, comments.rubricId);
    }
}
