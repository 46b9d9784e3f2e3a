/*
 * Robolectric tests that run DashboardActivity against a PortalStandIn holding one learner, with
 * the preferences of a finished login written before each test. Most tests go through synced(),
 * which clears KEY_SYNC_DATE, starts the activity and waits until the sync writes a new date, then
 * runs five seconds of main-looper time. Offline cases call Host.offline() and offline(), so the
 * screen shows cached preference values instead. Assertions check view text, visibility, drawable
 * resource ids, stored preferences and the intents the dashboard starts.
 */
package com.quabenix.albatha;

import static com.quabenix.albatha.Host.app;
import static com.quabenix.albatha.Host.dialogMessage;
import static com.quabenix.albatha.Host.pref;
import static com.quabenix.albatha.Host.string;
import static com.quabenix.albatha.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quabenix.albatha.utility.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import portal.PortalStandIn;

/** J10-J14: the dashboard of a logged-in learner, synced with the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Created fresh in logIn and stopped in stopPortal, so no test sees learners or state left by
     * another.
     */
    private PortalStandIn portal;
    /**
     * The learner the preferences point at. Tests change its fields (courses, photoPath,
     * languageId, deviceToken) to shape what the portal answers, or read them to see what the app
     * sent.
     */
    private PortalStandIn.Learner learner;

    @Before
    public void logIn() throws Exception {
        portal = new PortalStandIn();
        learner = portal.add(new PortalStandIn.Learner("C1", "KEY1", "L1", "ann@example.com", "Ann", "1", "/photos/l1.png"));
        // as after a login in a new process
        DashboardActivity.isPushNotificationCalled = false;
        // The values a completed login leaves behind: portal base URL, client id and key, learner
        // id, e-mail, language, and the logged-in flag "Y" the dashboard starts from.
        String[][] prefs = {{"KEY_PORTAL_URL", portal.baseUrl()}, {"KEY_CLIENT_ID", "C1"}, {"KEY_CLIENT_KEY", "KEY1"},
                {"KEY_LEARNER_ID", "L1"}, {"KEY_EMAIL", "ann@example.com"}, {"languageId", "1"}, {"KEY_IS_LOGGED_IN", "Y"}};
        for (String[] pref : prefs) Utils.setSharedPrefStringData(app(), pref[0], pref[1]);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private static String text(DashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(DashboardActivity dashboard, int id) {
        return dashboard.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Robolectric records the resource a drawable was created from, so assertions compare resource
     * ids rather than images.
     */
    private static int drawableRes(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** A dashboard that has finished its own sync with the portal (and its progress animation). */
    private DashboardActivity synced() {
        // Emptying the date makes the wait below end only when a sync writes a new date, or when
        // the activity is finishing, which the language-change test relies on.
        Utils.setSharedPrefStringData(app(), "KEY_SYNC_DATE", "");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitUntil(() -> !pref("KEY_SYNC_DATE").equals("") || dashboard.isFinishing());
        // The extra five seconds of looper time let work posted after the sync run, such as the
        // progress animation, before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return dashboard;
    }

    @Test
    public void j10SyncShowsProgressCountersDateAndPhoto() {
        // Two of four courses completed gives 50, which is both shown and stored; one started and
        // one not started fill the other two counters.
        learner.courses.addAll(Arrays.asList("completed", "completed", "started", "not started"));
        DashboardActivity dashboard = synced();
        // After a successful sync the online indicator uses the green background resource.
        assertEquals(R.drawable.home_image_green, drawableRes(dashboard.findViewById(R.id.dashboard_online_tv).getBackground()));
        assertEquals("50%", text(dashboard, R.id.progress_tv));
        assertTrue(shown(dashboard, R.id.progress_layout));
        assertEquals("1", text(dashboard, R.id.started_tv));
        assertEquals("1", text(dashboard, R.id.not_started_tv));
        assertEquals("2", text(dashboard, R.id.completed_tv));
        // A sync stamps today's date in KEY_SYNC_DATE, which is why when_tv reads today.
        assertEquals(Utils.getCurrentDate(), pref("KEY_SYNC_DATE"));
        assertEquals("50", pref("KEY_PROGRESS"));
        assertEquals("/photos/l1.png", pref("KEY_PHOTO_URL"));
        assertEquals(string(R.string.today), text(dashboard, R.id.when_tv));
        ImageView photo = dashboard.findViewById(R.id.profile_iv);
        // The photo loads asynchronously, so the test polls until a drawable is set before
        // checking that it is not the default one.
        waitUntil(() -> photo.getDrawable() != null);
        assertNotEquals(R.drawable.default_user_photo, drawableRes(photo.getDrawable()));
    }

    @Test
    public void j10NoPhotoShowsTheDefault() {
        // An empty photo path makes the dashboard fall back to default_user_photo.
        learner.photoPath = "";
        DashboardActivity dashboard = synced();
        ImageView photo = dashboard.findViewById(R.id.profile_iv);
        waitUntil(() -> photo.getDrawable() != null);
        assertEquals(R.drawable.default_user_photo, drawableRes(photo.getDrawable()));
    }

    @Test
    public void j10ProgressLayouts() {
        // With courses but none completed, progress_layout_new replaces progress_layout and the
        // counters stay visible.
        learner.courses.addAll(Arrays.asList("started", "not started"));
        DashboardActivity dashboard = synced();
        assertTrue(shown(dashboard, R.id.progress_layout_new));
        assertFalse(shown(dashboard, R.id.progress_layout));
        assertTrue(shown(dashboard, R.id.start_notstart_completed_layout));
        assertFalse(shown(dashboard, R.id.dashboard_browse_catalog_btn_layout));

        // With no courses at all, the counters hide and the browse-catalog button shows. synced()
        // starts a fresh activity for this second case.
        learner.courses.clear();
        dashboard = synced();
        assertTrue(shown(dashboard, R.id.progress_layout_new));
        assertTrue(shown(dashboard, R.id.dashboard_browse_catalog_btn_layout));
        assertFalse(shown(dashboard, R.id.start_notstart_completed_layout));
    }

    @Test
    public void j10OfflineShowsCachedValuesAndWhenTheyWereSynced() {
        // With no network the dashboard does not sync, so it shows the cached values written next.
        Host.offline();
        String[][] cache = {{"KEY_PROGRESS", "25"}, {"KEY_C_STARTED", "3"}, {"KEY_C_NOT_STARTED", "0"},
                {"KEY_C_COMPLETED", "1"}, {"KEY_SYNC_DATE", "01-06-2026"}};
        for (String[] pref : cache) Utils.setSharedPrefStringData(app(), pref[0], pref[1]);
        DashboardActivity dashboard = offline();
        assertEquals(R.drawable.home_image_red, drawableRes(dashboard.findViewById(R.id.dashboard_online_tv).getBackground()));
        assertEquals("25%", text(dashboard, R.id.progress_tv));
        assertEquals("3", text(dashboard, R.id.started_tv));
        // The stored sync date is shown with weekday and month names; setting languageId to 3
        // below changes those names to the language of that id.
        assertEquals("Monday, June 01", text(dashboard, R.id.date_tv));
        // A sync date that is neither today nor yesterday is labelled while_ago.
        assertEquals(string(R.string.while_ago), text(dashboard, R.id.when_tv));
        assertEquals(R.drawable.default_user_photo, drawableRes(((ImageView) dashboard.findViewById(R.id.profile_iv)).getDrawable()));
        Utils.setSharedPrefStringData(app(), "languageId", "3");
        assertEquals("Senin, Juni 01", text(offline(), R.id.date_tv));

        // Writes the date one day back in the dd-MM-yyyy form the preference uses, so when_tv must
        // switch to yesterday.
        long day = 24L * 60 * 60 * 1000;
        Utils.setSharedPrefStringData(app(), "KEY_SYNC_DATE",
                new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date(System.currentTimeMillis() - day)));
        assertEquals(string(R.string.yesterday), text(offline(), R.id.when_tv));

        // a sync answer without learningProgress leaves it empty: 0%, the counters still show
        Utils.setSharedPrefStringData(app(), "KEY_PROGRESS", "");
        // Unlike the synced case with no courses, an empty progress still shows the progress
        // layout and the counter layout together.
        dashboard = offline();
        assertTrue(shown(dashboard, R.id.progress_layout_new));
        assertTrue(shown(dashboard, R.id.start_notstart_completed_layout));
        assertEquals("3", text(dashboard, R.id.started_tv));
        assertEquals("1", text(dashboard, R.id.completed_tv));
    }

    /**
     * Starts the dashboard without waiting for a sync date, since offline tests never get one;
     * five seconds of looper time let the screen settle.
     */
    private static DashboardActivity offline() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return dashboard;
    }

    @Test
    public void j10FailedSyncShowsTheConnectionError() {
        // An unknown learner id and, below, a stopped portal both end in the same error_connection
        // dialog.
        Utils.setSharedPrefStringData(app(), "KEY_LEARNER_ID", "nobody");
        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertEquals(string(R.string.error_connection), dialogMessage());

        portal.stop();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertEquals(string(R.string.error_connection), dialogMessage());
    }

    @Test
    public void j10ChangedLanguageRestartsTheScreen() {
        // The portal reports a different language than the stored one. After the sync the
        // dashboard stores the new id, finishes, and starts a new DashboardActivity.
        learner.languageId = "3";
        DashboardActivity dashboard = synced();
        assertTrue(dashboard.isFinishing());
        assertEquals(DashboardActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals("3", pref("languageId"));
    }

    @Test
    public void j11FirstSyncSendsTheMessagingTokenOnce() {
        // The controller is kept instead of using synced(), so pause and resume can trigger a
        // second sync on the same activity.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        waitUntil(() -> learner.deviceToken != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), learner.deviceToken);

        // Clearing the recorded token and the sync date before the second sync shows whether the
        // token is sent again. The one-second idle gives a late upload time to arrive before
        // asserting none did.
        learner.deviceToken = null;
        Utils.setSharedPrefStringData(app(), "KEY_SYNC_DATE", "");
        controller.pause().resume();
        waitUntil(() -> !pref("KEY_SYNC_DATE").equals(""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(learner.deviceToken);
    }

    @Test
    public void j12TilesOpenPortalPages() {
        DashboardActivity dashboard = synced();
        // Tiles and expected ACTION_MAIN_ACTIVITY extras pair by index. "catalog" appears twice
        // because the catalog tile and the browse-catalog button both open it.
        int[] tiles = {R.id.catalog_layout, R.id.plan_layout, R.id.transcript_layout, R.id.dashboard_layout,
                R.id.whatsnew_layout, R.id.events_layout, R.id.profile_layout, R.id.dashboard_browse_catalog_btn};
        String[] actions = {"catalog", "learningplan", "transcriptreport", "dashboard", "announcements", "calendar", "userprofile", "catalog"};
        for (int i = 0; i < tiles.length; i++) {
            dashboard.findViewById(tiles[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // page its own click started.
            Intent page = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(actions[i], page.getStringExtra("ACTION_MAIN_ACTIVITY"));
        }

        // Only create() runs here: an activity started with the Notification action already opens
        // the learning plan at that point.
        DashboardActivity fromNotification = Robolectric.buildActivity(DashboardActivity.class, new Intent().setAction("Notification")).create().get();
        assertEquals("learningplan", shadowOf(fromNotification).getNextStartedActivity().getStringExtra("ACTION_MAIN_ACTIVITY"));

        // Offline, a tile click shows the no_internet toast and starts nothing.
        Host.offline();
        dashboard.findViewById(R.id.plan_layout).performClick();
        assertEquals(string(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void j13LogoutLoadsThePortalLogoutThenClearsEverything() throws Exception {
        DashboardActivity dashboard = synced();
        // A file in the app's files directory shows that logout removes stored data as well as
        // preferences.
        File data = new File(dashboard.getFilesDir(), "kept.txt");
        assertTrue(data.createNewFile());
        dashboard.findViewById(R.id.logout_layout).performClick();
        WebView web = dashboard.findViewById(R.id.dashboard_temp_webview);
        String logout = portal.baseUrl() + "lr_logout.jsp";
        assertEquals(logout, shadowOf(web).getLastLoadedUrl());
        // The session stays marked logged in until the portal's logout page finishes loading.
        assertEquals("Y", pref("KEY_IS_LOGGED_IN"));

        // Calling onPageFinished by hand plays the page finishing. That step clears preferences
        // and files, then opens ScannerActivity in a new, cleared task.
        shadowOf(web).getWebViewClient().onPageFinished(web, logout);
        assertEquals("", pref("KEY_IS_LOGGED_IN"));
        assertFalse(data.exists());
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void j13PortalStoredWithoutItsSlashKeepsItsLastCharacter() {
        // With the stored URL lacking its final slash, the logout URL must still equal the slashed
        // base plus lr_logout.jsp. The last character is therefore kept and a slash added.
        Utils.setSharedPrefStringData(app(), "KEY_PORTAL_URL", portal.baseUrl().replaceAll("/$", ""));
        DashboardActivity dashboard = synced();
        dashboard.findViewById(R.id.logout_layout).performClick();
        WebView web = dashboard.findViewById(R.id.dashboard_temp_webview);
        assertEquals(portal.baseUrl() + "lr_logout.jsp", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void j13OfflineLogoutClearsAtOnce() {
        // With no network there is no page to load, so logout clears the session at once and
        // returns to the scanner.
        Host.offline();
        DashboardActivity dashboard = offline();
        dashboard.findViewById(R.id.logout_layout).performClick();
        assertEquals("", pref("KEY_IS_LOGGED_IN"));
        assertEquals(ScannerActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j14BackTwiceWithinThreeSecondsCloses() {
        DashboardActivity dashboard = synced();
        // The first press only arms the exit. After 3.1 s of looper time that window has passed,
        // so the second press arms it again, and only the third press, within three seconds,
        // finishes.
        dashboard.onBackPressed();
        assertFalse(dashboard.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        dashboard.onBackPressed();
        assertFalse(dashboard.isFinishing());
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }
}
