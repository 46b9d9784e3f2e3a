/*
 * Drives MainActivity under Robolectric, with PostRecordingWebView in place of the WebView shadow
 * so the sign-in POST can be read back. Each test opens the activity through open(), which puts a
 * page name in the intent extra. It then plays the renderer by calling the WebViewClient and
 * WebChromeClient the activity installed. It checks the loaded URL, the started intents, the tab
 * colours or the dialog shown. logIn runs before every test and stores the prefs the activity
 * reads for signing in. A test that changes those prefs, or calls Host.offline, does so before
 * opening the activity it checks.
 */
package com.quabenix.albatha;

import static com.quabenix.albatha.Host.app;
import static com.quabenix.albatha.Host.dialogMessage;
import static com.quabenix.albatha.Host.pref;
import static com.quabenix.albatha.Host.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quabenix.albatha.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J15-J18: portal pages in MainActivity's WebView; the test plays the renderer by calling the clients. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class MainActivityTest {

    /**
     * The stored portal address ends in "/", but expected URLs are BASE plus a path starting with
     * "/", so a doubled slash in the app's URLs would fail every comparison.
     */
    private static final String PORTAL = "http://127.0.0.1:8080/";
    private static final String BASE = "http://127.0.0.1:8080";

    @Before
    public void logIn() {
        // The email and client key stored here reappear in the sign-in form checked in j15.
        Utils.setSharedPrefStringData(app(), "KEY_PORTAL_URL", PORTAL);
        Utils.setSharedPrefStringData(app(), "KEY_EMAIL", "ann@example.com");
        Utils.setSharedPrefStringData(app(), "KEY_CLIENT_KEY", "KEY1");
        Utils.setSharedPrefStringData(app(), "KEY_IS_LOGGED_IN", "Y");
    }

    /** MainActivity as DashboardActivity starts it. */
    private static MainActivity open(String action) {
        // setup() runs create, start and resume, so the WebView and its clients exist by the time
        // get() returns.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("ACTION_MAIN_ACTIVITY", action);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView web(MainActivity main) {
        return main.findViewById(R.id.webView);
    }

    private static WebViewClient client(MainActivity main) {
        // Robolectric's shadow keeps the client the activity set, so a test can call it directly
        // as a renderer would.
        return shadowOf(web(main)).getWebViewClient();
    }

    private static WebChromeClient chrome(MainActivity main) {
        return shadowOf(web(main)).getWebChromeClient();
    }

    private static boolean highlighted(MainActivity main, int tab) {
        // A tab counts as highlighted only when its text colour equals btn_color.
        return ((TextView) main.findViewById(tab)).getCurrentTextColor() == main.getResources().getColor(R.color.btn_color);
    }

    private static Intent nextStarted(Activity activity) {
        // Each call removes the intent it returns, so repeated calls walk the started intents in
        // turn and give null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void j15FirstOpenSignsInThenPagesLoadDirectly() {
        MainActivity main = open("catalog");
        // Shadow.extract returns the PostRecordingWebView installed by @Config, whose fields hold
        // the last postUrl call.
        PostRecordingWebView posted = Shadow.extract(web(main));
        assertEquals(BASE + "/navigationcontroller", posted.postedUrl);
        // The form pairs the stored email and client key with the page name taken from the intent
        // extra.
        assertEquals("uniqueIdentifier3=ann@example.com&clientKey=KEY1&uniqueIdentifier4=catalog", posted.postedData);
        assertTrue(highlighted(main, R.id.catelog_tv));

        String[][] pages = {{"catalog", "/lr/lrn_categories.jsp"}, {"learningplan", "/lr/blendedtrainingplan.jsp?from=sso"},
                {"transcriptreport", "/lr/lr_transcript_report.jsp"}, {"dashboard", "/lr/lr_home.jsp"},
                {"announcements", "/lr/m_announcement.jsp?from=line_manager_announcements"},
                {"calendar", "/lr/my_Calender.jsp"}, {"userprofile", "/lr/e_learner.jsp"}};
        // Each open builds a fresh activity and must now load the page with a plain load, e.g.
        // "calendar" gives BASE + "/lr/my_Calender.jsp".
        for (String[] page : pages) {
            assertEquals(BASE + page[1], shadowOf(web(open(page[0]))).getLastLoadedUrl());
        }
        // a portal address stored without its "/" loses no character
        Utils.setSharedPrefStringData(app(), "KEY_PORTAL_URL", BASE);
        assertEquals(BASE + "/lr/my_Calender.jsp", shadowOf(web(open("calendar"))).getLastLoadedUrl());
    }

    @Test
    public void j15BottomBar() {
        MainActivity main = open("learningplan");
        // performClick runs the tab's listener at once, so the load and the colours can be checked
        // on the next line.
        main.findViewById(R.id.dashboard_tv).performClick();
        assertEquals(BASE + "/lr/lr_home.jsp", shadowOf(web(main)).getLastLoadedUrl());
        assertTrue(highlighted(main, R.id.dashboard_tv));
        assertFalse(highlighted(main, R.id.plan_tv));
        main.findViewById(R.id.plan_tv).performClick();
        assertEquals(BASE + "/lr/blendedtrainingplan.jsp?from=sso", shadowOf(web(main)).getLastLoadedUrl());
        assertTrue(highlighted(main, R.id.plan_tv));
        // With ACTION_IS_CATALOG true, the catalogue tab must load lrn_catalog.jsp instead of the
        // lrn_categories.jsp that open("catalog") loads.
        Utils.setSharedPrefBooleanData(app(), "ACTION_IS_CATALOG", true);
        main.findViewById(R.id.catelog_tv).performClick();
        assertEquals(BASE + "/lr/lrn_catalog.jsp", shadowOf(web(main)).getLastLoadedUrl());
        assertTrue(highlighted(main, R.id.catelog_tv));
        main.findViewById(R.id.home_tv).performClick();
        // The home tab finishes the activity instead of loading a page.
        assertTrue(main.isFinishing());
    }

    @Test
    public void j15OfflineShowsNoInternet() {
        // Called before open, so the very first load finds no connection: a no_internet dialog and
        // no URL loaded.
        Host.offline();
        MainActivity main = open("calendar");
        assertEquals(string(R.string.no_internet), dialogMessage());
        assertNull(shadowOf(web(main)).getLastLoadedUrl());
    }

    @Test
    public void j16DocumentsAndBrowserLinksOpenOutside() {
        MainActivity main = open("dashboard");
        for (String url : new String[]{BASE + "/courses/c1/guide.pdf", BASE + "/courses/c1/slides.pptx", BASE + "/lr/page.jsp?open=browser"}) {
            // A .pdf, a .pptx and an open=browser query must each return true and queue an
            // ACTION_VIEW intent carrying the same URL.
            assertTrue("handled, not loaded too", client(main).shouldOverrideUrlLoading(web(main), url));
            Intent outside = nextStarted(main);
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(Uri.parse(url), outside.getData());
        }
        // An ordinary page also returns true, but the activity loads it itself, so no intent is
        // queued and the last load is this page.
        assertTrue(client(main).shouldOverrideUrlLoading(web(main), BASE + "/courses/c1/index.html"));
        assertNull(nextStarted(main));
        assertEquals(BASE + "/courses/c1/index.html", shadowOf(web(main)).getLastLoadedUrl());
    }

    @Test
    public void j16TimeOutOrLoginPageSignsInAgain() {
        MainActivity main = open("transcriptreport");
        PostRecordingWebView posted = Shadow.extract(web(main));
        for (String url : new String[]{BASE + "/lr/x.jsp?errorCode=SessionTimeOut", BASE + "/index.jsp", BASE + "/login/form.jsp"}) {
            // Cleared each round so the assertion proves this URL caused a fresh POST rather than
            // reading the one from opening.
            posted.postedUrl = null;
            client(main).shouldOverrideUrlLoading(web(main), url);
            assertEquals(BASE + "/navigationcontroller", posted.postedUrl);
            // The repeated sign-in asks for the page the activity was opened with, not for the URL
            // that triggered it.
            assertTrue(posted.postedData.endsWith("uniqueIdentifier4=transcriptreport"));
        }
    }

    @Test
    public void j16PortalLogoutClearsDataAndOpensTheScanner() {
        for (String url : new String[]{BASE + "/lr/x.jsp?errorCode=SSOlogout", BASE + "/lr_logout.jsp"}) {
            // Each round needs its own login and activity, because the previous round cleared the
            // logged-in pref and finished its activity.
            logIn();
            MainActivity main = open("dashboard");
            client(main).shouldOverrideUrlLoading(web(main), url);
            // Logging out leaves KEY_IS_LOGGED_IN as an empty string.
            assertEquals("", pref("KEY_IS_LOGGED_IN"));
            Intent scanner = nextStarted(main);
            assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void j16CatalogChoiceAndTabFollowTheUrl() {
        MainActivity main = open("dashboard");
        // lrn_categories clears ACTION_IS_CATALOG and lrn_catalog sets it, which is the flag the
        // catalogue tab reads in j15BottomBar; both pages highlight that tab.
        client(main).shouldOverrideUrlLoading(web(main), BASE + "/lr/lrn_categories.jsp?x=1");
        assertFalse(Utils.getSharedPrefBooleanData(app(), "ACTION_IS_CATALOG"));
        assertTrue(highlighted(main, R.id.catelog_tv));
        client(main).shouldOverrideUrlLoading(web(main), BASE + "/lr/lrn_catalog.jsp");
        assertTrue(Utils.getSharedPrefBooleanData(app(), "ACTION_IS_CATALOG"));
        client(main).shouldOverrideUrlLoading(web(main), BASE + "/lr/blendedtrainingplan.jsp");
        assertTrue(highlighted(main, R.id.plan_tv));
        assertFalse(highlighted(main, R.id.catelog_tv));
        client(main).shouldOverrideUrlLoading(web(main), BASE + "/lr/lr_home.jsp");
        assertTrue(highlighted(main, R.id.dashboard_tv));
        // A page that matches no tab leaves the dashboard tab unhighlighted.
        client(main).shouldOverrideUrlLoading(web(main), BASE + "/lr/other.jsp");
        assertFalse(highlighted(main, R.id.dashboard_tv));

        Host.offline();
        client(main).shouldOverrideUrlLoading(web(main), BASE + "/lr/other2.jsp");
        assertEquals(string(R.string.no_internet), dialogMessage());
        // Offline, the new URL is not loaded, so the last load is still other.jsp from the step
        // before.
        assertEquals(BASE + "/lr/other.jsp", shadowOf(web(main)).getLastLoadedUrl());
    }

    @Test
    public void j16ErrorsReloadOrReportNoInternet() {
        // Set before opening; with both flags stored, a 404 is expected to reload the calendar
        // page and show no dialog.
        Utils.setSharedPrefBooleanData(app(), "ACTION_IS_LMS_LOGGED_IN", true);
        Utils.setSharedPrefBooleanData(app(), "KEY_IS_URL_LOADED", true);
        MainActivity main = open("calendar");
        client(main).onReceivedError(web(main), 404, "Not found", BASE + "/lr/gone.jsp");
        assertEquals(BASE + "/lr/my_Calender.jsp", shadowOf(web(main)).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
        // Only the host-lookup failure is expected to report no internet here.
        client(main).onReceivedError(web(main), WebViewClient.ERROR_HOST_LOOKUP, "No host", BASE + "/lr/x.jsp");
        assertEquals(string(R.string.no_internet), dialogMessage());
    }

    @Test
    public void j17PopUpWindowAlertAndBridge() {
        MainActivity main = open("dashboard");
        // The transport travels as the Message's obj, where WebView's onCreateWindow contract has
        // the app put its new WebView.
        WebView.WebViewTransport transport = web(main).new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome(main).onCreateWindow(web(main), false, true, created));
        WebView popUp = transport.getWebView();
        // The pop-up is attached as the first child of the main WebView.
        assertEquals(popUp, web(main).getChildAt(0));
        WebViewClient popUpClient = shadowOf(popUp).getWebViewClient();
        // A pop-up link loads in the main WebView, while an open=browser link from the pop-up
        // still goes to an outside viewer.
        popUpClient.shouldOverrideUrlLoading(popUp, BASE + "/lr/course.jsp");
        assertEquals(BASE + "/lr/course.jsp", shadowOf(web(main)).getLastLoadedUrl());
        popUpClient.shouldOverrideUrlLoading(popUp, BASE + "/lr/report.jsp?open=browser");
        assertEquals(Uri.parse(BASE + "/lr/report.jsp?open=browser"), nextStarted(main).getData());
        // after a pop-up, a tab opens its page afresh
        main.findViewById(R.id.plan_tv).performClick();
        // Instead of loading in place, the tab starts a new MainActivity carrying its page name in
        // the extra.
        assertEquals("learningplan", nextStarted(main).getStringExtra("ACTION_MAIN_ACTIVITY"));

        main = open("dashboard");
        // Robolectric's shadow records cancel() on this result, so the test can see how the dialog
        // ended.
        JsResult answer = new JsResult(null);
        chrome(main).onJsAlert(web(main), BASE, "Course saved", answer);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Course saved", shadowOf(alert).getMessage().toString());
        // dismissed with Back, the page's script goes on
        alert.onBackPressed();
        // Dialog cancel is delivered as a posted message, so the main looper must run before
        // JsResult.cancel has been called.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(answer).wasCancelled());

        // A call through the "ff" interface from a portal page opens its URL outside with
        // ACTION_VIEW.
        bridge(main).sendToAndroid("https://example.com/cert.pdf");
        assertEquals(Uri.parse("https://example.com/cert.pdf"), nextStarted(main).getData());
        // the next link the portal follows opens outside too
        client(main).shouldOverrideUrlLoading(web(main), BASE + "/lr/next.jsp");
        assertEquals(Uri.parse(BASE + "/lr/next.jsp"), nextStarted(main).getData());

        // a page outside the portal can't use the bridge
        main = open("dashboard");
        // Neither this navigation nor the bridge call may start anything, since nextStarted would
        // return the first queued intent and the assertion needs none.
        client(main).shouldOverrideUrlLoading(web(main), "https://example.com/page");
        bridge(main).sendToAndroid("https://example.com/cert.pdf");
        assertNull(nextStarted(main));
    }

    private static MainActivity.IJavascriptHandler bridge(MainActivity main) {
        // Fetches the object the activity registered under "ff" with addJavascriptInterface, which
        // the shadow keeps by name.
        return (MainActivity.IJavascriptHandler) shadowOf(web(main)).getJavascriptInterface("ff");
    }

    @Test
    public void j18FileUploadHandsTheChosenUriToThePage() {
        MainActivity main = open("userprofile");
        // A one-element array lets the lambda store what the page receives, so a later null shows
        // the callback was answered with null.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> page = value -> received[0] = value;

        chrome(main).onShowFileChooser(web(main), page, null);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri photo = Uri.parse("content://media/external/images/1");
        // receiveResult feeds onActivityResult as if the chooser returned; the chosen Uri must
        // reach the page as a one-element array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, received[0]);

        chrome(main).onShowFileChooser(web(main), page, null);
        // A cancelled pick with no data still answers the pending callback, with null, overwriting
        // the earlier array.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }
}
