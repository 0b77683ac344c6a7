/*
 * Tests the subscription settings screen under Robolectric for an unpaid customer, when payments
 * or the network are unavailable, and after a premium purchase. Each test builds a fresh screen
 * through subscription(). It then presses the subscribe box or the restore button and reads the
 * resulting alert through alert(). The second test builds another screen to check that premium
 * status is shown from the start.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * SettingsSubscription against the purchases stand-in, which answers unpaid. The screen is started
 * with the extras SettingsMain sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private static SettingsSubscription subscription() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SettingsSubscription.class)
                .putExtra("scale", app.getResources().getDisplayMetrics().density)
                .putExtra("deviceType", "phone")
                .putExtra("market", "Google");
        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        return Robolectric.buildActivity(SettingsSubscription.class, intent).setup().get();
    }

    private static String alert() {
        String text = Screens.dialogMessage();
        // The dialog is dismissed after its message is read, so each call handles exactly one
        // alert.
        Screens.dialog().dismiss();
        return text;
    }

    private static void restore(SettingsSubscription screen) {
        // Finds the restore button by its label text, upper-cased under the default locale.
        Screens.click(screen, screen.getString(R.string.restore_subscription).toUpperCase(Locale.getDefault()));
    }

    @Test
    public void unpaidCustomerSeesThePriceAndGetsNothing() {
        SettingsSubscription screen = subscription();
        GlobalVar globals = (GlobalVar) screen.getApplication();
        assertEquals("$2.99", screen.priceView.getText().toString());

        screen.subscribeBox.performClick();                 // the store sheet is closed unpaid
        assertEquals(View.VISIBLE, screen.subscribeBox.getVisibility());
        assertEquals(View.GONE, screen.premiumLabel.getVisibility());
        restore(screen);
        assertEquals(screen.getString(R.string.purchases_not_found), alert());

        // From here, payments are reported unavailable, so subscribe and restore both answer with
        // the same alert.
        Purchases.setCanMakePaymentsForTesting(false);
        screen.subscribeBox.performClick();
        assertEquals(screen.getString(R.string.purchases_not_available), alert());
        restore(screen);
        assertEquals(screen.getString(R.string.purchases_not_available), alert());

        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Payments are still unavailable here, yet the network alert is expected, so the screen
        // checks the network first.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.subscribeBox.performClick();
        assertEquals(screen.getString(R.string.network_available), alert());
        // None of the failed attempts above left the in-progress flag set.
        assertFalse(globals.getInProgress());
    }

    @Test
    public void subscribingShowsPremiumAndSetsInProgress() {
        SettingsSubscription screen = subscription();
        GlobalVar globals = (GlobalVar) screen.getApplication();
        // Purchases now report premium, so the next click completes a subscription.
        Purchases.setPremiumForTesting(true);
        screen.subscribeBox.performClick();
        assertEquals(View.VISIBLE, screen.premiumLabel.getVisibility());
        assertEquals(View.GONE, screen.subscribeBox.getVisibility());
        assertEquals(View.INVISIBLE, screen.restoreButton.getVisibility());
        assertTrue(globals.getInProgress());

        // Coming back later, the screen shows the subscription at once.
        SettingsSubscription again = subscription();
        // This second screen gets no click, so premium must be read when the screen starts.
        assertEquals(View.VISIBLE, again.premiumLabel.getVisibility());
        assertEquals(View.GONE, again.subscribeBox.getVisibility());
    }
}
