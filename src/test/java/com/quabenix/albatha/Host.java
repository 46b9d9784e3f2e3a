/*
 * Static helpers shared by the Robolectric tests: the application context, a polling wait that
 * advances the main looper, switching the shadow network off, reading the latest dialog, and short
 * accessors for preferences and string resources. waitUntil underlies every helper that waits;
 * each round moves both looper time and real time, so posted work and work finishing on other
 * threads can both complete.
 */
package com.quabenix.albatha;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.quabenix.albatha.utility.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers for driving the app in Robolectric: waiting on the main looper, network state, dialogs. */
final class Host {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock, for Picasso's batching and animations) until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, not looper time. Each round advances the looper clock
        // 50 ms but sleeps only 10 ms, so the looper clock runs well ahead of the real one.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // fail throws an AssertionError, so a condition that never holds ends the test instead
            // of hanging it.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both Wi-Fi and mobile info leaves the shadow connectivity manager with neither
        // network type.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /** The message of the latest dialog, once one other than a progress dialog shows. */
    static String dialogMessage() {
        // A ProgressDialog may be the latest dialog while a request runs, so the wait skips it and
        // ends at a dialog with a message view. Tests call ShadowDialog.reset first so that an
        // older dialog cannot satisfy the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * This does not wait: call it after dialogMessage has seen the dialog. It reads AppCompat's
     * alert title view.
     */
    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String pref(String key) {
        return Utils.getSharedPrefStringData(app(), key);
    }

    static String string(int id) {
        return app().getString(id);
    }
}
