/*
 * Builds SplashActivity with a chosen intent action and steps the main looper in two slices, 1,900
 * ms and then 100 ms, so the delayed start is caught just after the 2 s mark and not before. The
 * logged-out case checks that the scanner intent carries the zxing SCAN action. The logged-in case
 * checks that the launch action is copied onto the dashboard intent.
 */
package com.quabenix.albatha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quabenix.albatha.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J1: the launcher waits 2 s, then opens the QR scanner or, once logged in, the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent launch(String action) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent().setAction(action)).setup().get();
        // At 1.9 s nothing may have started, which proves the start waits at least that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void loggedOutOpensScannerThroughIntentIntegrator() {
        Intent next = launch(null);
        assertEquals(ScannerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.google.zxing.client.android.SCAN", next.getAction());
    }

    @Test
    public void loggedInOpensDashboardKeepingNotificationAction() {
        Utils.setSharedPrefStringData(RuntimeEnvironment.getApplication(), "KEY_IS_LOGGED_IN", "Y");
        Intent next = launch("Notification");
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Notification", next.getAction());
    }
}
