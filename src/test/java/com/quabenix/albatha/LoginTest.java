/*
 * Robolectric tests of the login flows against a PortalStandIn with one learner. The first flow
 * scans a QR code in ScannerActivity; the second takes an e-mail in WelcomeActivity and then a
 * four-digit code in OtpActivity. Scans are injected by calling the BarcodeView's registered
 * callback through reflection. Each screen is reached as the app reaches it, by building the next
 * activity from the intent the previous one started. Results are read from preferences, started
 * intents, dialog messages and titles, and toasts.
 */
package com.quabenix.albatha;

import static com.quabenix.albatha.Host.app;
import static com.quabenix.albatha.Host.dialogMessage;
import static com.quabenix.albatha.Host.pref;
import static com.quabenix.albatha.Host.dialogTitle;
import static com.quabenix.albatha.Host.string;
import static com.quabenix.albatha.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.quabenix.albatha.utility.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import portal.PortalStandIn;

/** J2-J9: logging in by QR code, or by e-mail and a one-time code, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private PortalStandIn portal;
    private PortalStandIn.Learner learner;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalStandIn();
        // The learner's language id is 2 here, so assertions can see that login copies the
        // portal's language into languageId.
        learner = portal.add(new PortalStandIn.Learner("C1", "KEY1", "L1", "ann@example.com", "Ann", "2", "/photos/l1.png"));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** The scanner as SplashActivity starts it, through IntentIntegrator. */
    private ScannerActivity scanner() {
        // The camera permission and one camera entry let the scanner open a camera under
        // Robolectric; later checks use getCameraInstance to see that scanning still runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // SplashActivity is only built, not created, to serve as the IntentIntegrator's activity;
        // the resulting scan intent targets ScannerActivity.
        Intent scan = new IntentIntegrator(Robolectric.buildActivity(SplashActivity.class).get())
                .setCaptureActivity(ScannerActivity.class).createScanIntent();
        return Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
    }

    private static BarcodeView barcodeView(ScannerActivity scanner) {
        return ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
    }

    /** Hands a QR text to the callback that the scanner registered, as the camera would. */
    private static void scan(ScannerActivity scanner, String text) throws Exception {
        BarcodeView barcodeView = barcodeView(scanner);
        // BarcodeView keeps the callback in a private field, so it is read by reflection; renaming
        // that field breaks every scan in these tests.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(barcodeView)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    /**
     * Builds the QR JSON by plain concatenation, with no escaping. A null learnerId leaves out the
     * learnerID key, which produces the QR that leads to the e-mail step.
     */
    private static String qr(String contextPath, String clientKey, String learnerId) {
        return "{\"contextPath\":\"" + contextPath + "\",\"clientKey\":\"" + clientKey + "\""
                + (learnerId == null ? "" : ",\"learnerID\":\"" + learnerId + "\"") + "}";
    }

    private static Intent nextStarted(android.app.Activity activity) {
        // Polls with peek so the intent is not consumed while waiting, then takes it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private WelcomeActivity welcome() {
        // These two preferences are what a QR scan without a learner leaves behind, so
        // WelcomeActivity starts as it would after that scan.
        Utils.setSharedPrefStringData(app(), "KEY_PORTAL_URL", portal.baseUrl());
        Utils.setSharedPrefStringData(app(), "KEY_CLIENT_KEY", "KEY1");
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    private static void next(WelcomeActivity welcome, String email) {
        ((EditText) welcome.findViewById(R.id.email_et)).setText(email);
        welcome.findViewById(R.id.next_btn).performClick();
    }

    /** The code screen, reached as a learner reaches it: through the e-mail step. */
    private OtpActivity otpScreen() {
        WelcomeActivity welcome = welcome();
        next(welcome, learner.login);
        Intent otp = nextStarted(welcome);
        return Robolectric.buildActivity(OtpActivity.class, otp).setup().get();
    }

    private static void typeCode(OtpActivity otp, String code) {
        // Each box gets one character, and trim turns a space into an empty box, which
        // j7CodeErrors uses to leave the last box blank. The code passed must have at least four
        // characters.
        int[] boxes = {R.id.otp_et_1, R.id.otp_et_2, R.id.otp_et_3, R.id.otp_et_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) otp.findViewById(boxes[i])).setText(code.substring(i, i + 1).trim());
        }
    }

    @Test
    public void j2QrLoginStoresTheLearnerAndOpensTheDashboard() throws Exception {
        ScannerActivity scanner = scanner();
        scan(scanner, qr(portal.baseUrl(), "KEY1", "L1"));
        Intent next = nextStarted(scanner);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The QR holds only the portal, key and learner, so the client id, e-mail and language
        // checked here come from the portal's answer.
        assertEquals("C1", pref("KEY_CLIENT_ID"));
        assertEquals("L1", pref("KEY_LEARNER_ID"));
        assertEquals("ann@example.com", pref("KEY_EMAIL"));
        assertEquals("2", pref("languageId"));
        assertEquals("Y", pref("KEY_IS_LOGGED_IN"));
        assertEquals(portal.baseUrl(), pref("KEY_PORTAL_URL"));
    }

    @Test
    public void j2QrLoginErrors() throws Exception {
        ScannerActivity scanner = scanner();
        // An unknown learner gives error_connection titled "Error 1", while the stopped portal
        // below gives the same message titled "Error". Only the title tells the two cases apart.
        scan(scanner, qr(portal.baseUrl(), "KEY1", "nobody"));
        assertEquals(string(R.string.error_connection), dialogMessage());
        assertEquals("Error 1", dialogTitle());
        assertEquals("", pref("KEY_IS_LOGGED_IN"));
        assertNotNull("scanning goes on", barcodeView(scanner).getCameraInstance());

        // an answer without the learner's login
        portal.add(new PortalStandIn.Learner("C1", "KEY1", "L2", null, "Bo", "1", null));
        // The reset keeps the previous alert from satisfying the next dialogMessage wait.
        ShadowDialog.reset();
        scan(scanner, qr(portal.baseUrl(), "KEY1", "L2"));
        assertEquals(string(R.string.incorrect_data), dialogMessage());
        assertEquals("", pref("KEY_IS_LOGGED_IN"));
        assertNotNull(barcodeView(scanner).getCameraInstance());

        portal.stop();
        ShadowDialog.reset();
        scan(scanner, qr(portal.baseUrl(), "KEY1", "L1"));
        assertEquals(string(R.string.error_connection), dialogMessage());
        assertEquals("Error", dialogTitle());
        assertNotNull(barcodeView(scanner).getCameraInstance());
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void j3QrWithoutLearnerOpensTheEmailStep() throws Exception {
        ScannerActivity scanner = scanner();
        scan(scanner, qr(portal.baseUrl(), "KEY1", null));
        Intent next = nextStarted(scanner);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("KEY1", pref("KEY_CLIENT_KEY"));
        assertEquals(portal.baseUrl(), pref("KEY_PORTAL_URL"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void j4WrongQrShowsTheErrorAndScanningGoesOn() throws Exception {
        ScannerActivity scanner = scanner();
        // Plain text, JSON without contextPath, and a JSON array all get the same message. The
        // valid scan afterwards shows that a wrong code does not stop scanning.
        for (String text : new String[]{"not a QR code of the portal", "{\"clientKey\":\"KEY1\"}", "[1,2]"}) {
            ShadowDialog.reset();
            scan(scanner, text);
            assertTrue(dialogMessage().contains("Make sure you have the right QR code"));
        }
        scan(scanner, qr(portal.baseUrl(), "KEY1", null));
        assertEquals(WelcomeActivity.class.getName(), nextStarted(scanner).getComponent().getClassName());
    }

    @Test
    public void j5HelpShowsLoginOptions() {
        ScannerActivity scanner = scanner();
        scanner.findViewById(R.id.textviewButtonHelp).performClick();
        assertTrue(dialogMessage().contains("scan the QR Code"));
        assertEquals("Login options", dialogTitle());
    }

    @Test
    public void j6EmailStepStoresTheAnswerAndOpensTheCodeScreen() {
        WelcomeActivity welcome = welcome();
        next(welcome, "ann@example.com");
        Intent next = nextStarted(welcome);
        assertEquals(OtpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("C1", pref("KEY_CLIENT_ID"));
        assertEquals("Ann", pref("KEY_FIRST_NAME"));
        // The e-mail step's answer carries the one-time code, kept in KEY_OTP. The portal URL goes
        // to KEY_PORTAL_URL_TEMP at this stage.
        assertEquals(learner.otp(), pref("KEY_OTP"));
        assertEquals("2", pref("languageId"));
        assertEquals(portal.baseUrl(), pref("KEY_PORTAL_URL_TEMP"));
    }

    @Test
    public void j6EmailStepErrors() {
        WelcomeActivity welcome = welcome();
        next(welcome, "bob@example.com");
        // For an unknown address, the portal's own message is shown as is.
        assertEquals("The email entered is not registered.", dialogMessage());

        // An empty address and one without an @ both get the same enter_email message.
        for (String email : new String[]{"", "ann.example.com"}) {
            ShadowDialog.reset();
            next(welcome, email);
            assertEquals(string(R.string.enter_email), dialogMessage());
        }

        ShadowDialog.reset();
        // A base URL with a wrong path still gets an answer, but the app reads it as
        // incorrect_data; a stopped portal below gives error_connection instead.
        Utils.setSharedPrefStringData(app(), "KEY_PORTAL_URL", portal.baseUrl() + "wrong/");
        next(welcome, "ann@example.com");
        assertEquals(string(R.string.incorrect_data), dialogMessage());

        ShadowDialog.reset();
        portal.stop();
        Utils.setSharedPrefStringData(app(), "KEY_PORTAL_URL", portal.baseUrl());
        next(welcome, "ann@example.com");
        assertEquals(string(R.string.error_connection), dialogMessage());
    }

    @Test
    public void j6ApostropheInLocalPartIsAllowed() {
        // An apostrophe before the @ passes the address check and is stored unchanged.
        portal.add(new PortalStandIn.Learner("C1", "KEY1", "L2", "o'neil@example.com", "Pat", "1", "/photos/l2.png"));
        WelcomeActivity welcome = welcome();
        next(welcome, "o'neil@example.com");
        assertEquals(OtpActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        assertEquals("o'neil@example.com", pref("KEY_EMAIL"));
    }

    @Test
    public void j6NoPortalOrOfflineShowsAToast() {
        WelcomeActivity welcome = welcome();
        // An empty portal URL gives the enter_portal_url toast. Offline, with a URL set, the toast
        // is no_internet and no screen starts.
        Utils.setSharedPrefStringData(app(), "KEY_PORTAL_URL", "");
        next(welcome, "ann@example.com");
        assertEquals(string(R.string.enter_portal_url), ShadowToast.getTextOfLatestToast());

        Host.offline();
        next(welcome, "ann@example.com");
        assertEquals(string(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void j7RightCodeLogsInAndOpensTheDashboard() {
        OtpActivity otp = otpScreen();
        typeCode(otp, learner.otp());
        otp.findViewById(R.id.otp_verify_btn).performClick();
        Intent next = nextStarted(otp);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("L1", pref("KEY_LEARNER_ID"));
        assertEquals("C1", pref("KEY_CLIENT_ID"));
        assertEquals("Y", pref("KEY_IS_LOGGED_IN"));
    }

    @Test
    public void j7FocusFollowsTheDigits() {
        OtpActivity otp = otpScreen();
        // Typing a digit moves focus to the next box, and clearing a box moves focus back to the
        // previous one.
        EditText first = otp.findViewById(R.id.otp_et_1), second = otp.findViewById(R.id.otp_et_2);
        first.setText("4");
        assertTrue(second.hasFocus());
        second.setText("7");
        second.setText("");
        assertTrue(first.hasFocus());
    }

    @Test
    public void j7CodeErrors() {
        OtpActivity otp = otpScreen();
        String code = learner.otp();
        // Three digits and a blank fourth box fail the code check with valid_otp.
        typeCode(otp, code.substring(0, 3) + " ");
        otp.findViewById(R.id.otp_verify_btn).performClick();
        assertEquals(string(R.string.valid_otp), dialogMessage());

        ShadowDialog.reset();
        // Chooses four digits that always differ from the real code.
        typeCode(otp, code.equals("0000") ? "1111" : "0000");
        otp.findViewById(R.id.otp_verify_btn).performClick();
        assertEquals("The verification code is incorrect or has expired.", dialogMessage());
        assertEquals("", pref("KEY_IS_LOGGED_IN"));

        Host.offline();
        // Offline, the boxes still hold the wrong code, and the verify click now shows no_internet
        // as a toast.
        otp.findViewById(R.id.otp_verify_btn).performClick();
        assertEquals(string(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j7ConfirmedCodeWithoutTheLearnerIdIsNoLogin() {
        // A learner with a null id still receives a code, but the confirming answer lacks a
        // learner id, so login is refused with incorrect_data.
        learner = portal.add(new PortalStandIn.Learner("C1", "KEY1", null, "eve@example.com", "Eve", "1", null));
        OtpActivity otp = otpScreen();
        typeCode(otp, learner.otp());
        otp.findViewById(R.id.otp_verify_btn).performClick();
        assertEquals(string(R.string.incorrect_data), dialogMessage());
        assertEquals("", pref("KEY_IS_LOGGED_IN"));
        assertNull(shadowOf(otp).getNextStartedActivity());
    }

    @Test
    public void j8ResendClearsTheBoxesAndSendsANewCode() {
        OtpActivity otp = otpScreen();
        typeCode(otp, "1234");
        otp.findViewById(R.id.otp_resend_tv).performClick();
        // Resend confirms with otp_sent_successfully and empties the boxes; the last box stands
        // for all four.
        assertEquals(string(R.string.otp_sent_successfully), dialogMessage());
        assertEquals("", ((EditText) otp.findViewById(R.id.otp_et_4)).getText().toString());

        ShadowDialog.reset();
        portal.stop();
        otp.findViewById(R.id.otp_resend_tv).performClick();
        assertEquals(string(R.string.error_connection), dialogMessage());
    }

    @Test
    public void j9EditEmailReturnsToTheFilledEmailStep() {
        OtpActivity otp = otpScreen();
        otp.findViewById(R.id.otp_edit_email_tv).performClick();
        // Edit e-mail starts WelcomeActivity with an intent that refills the e-mail, client key
        // and portal fields.
        Intent edit = shadowOf(otp).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), edit.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, edit).setup().get();
        assertEquals("ann@example.com", ((EditText) welcome.findViewById(R.id.email_et)).getText().toString());
        assertEquals("KEY1", ((EditText) welcome.findViewById(R.id.client_key_et)).getText().toString());
        assertEquals(portal.baseUrl(), ((EditText) welcome.findViewById(R.id.portal_et)).getText().toString());
    }
}
