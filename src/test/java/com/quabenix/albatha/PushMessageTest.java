/*
 * Checks MyFirebaseMessagingService by building it through Robolectric, handing it a RemoteMessage
 * and reading back the last notification posted. Each test starts a PortalStandIn with one learner
 * whose photo path it serves as a PNG, so a picture URL either yields an image or a 404. The
 * server is stopped after every test. The RemoteMessage used is the stub, built directly from a
 * data map and an optional notification payload.
 */
package com.quabenix.albatha;

import static com.quabenix.albatha.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.quabenix.albatha.gcm.MyFirebaseMessagingService;
import com.quabenix.albatha.utility.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import portal.PortalStandIn;

/** J20: push messages, handed to the messaging service as Android creates it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private PortalStandIn portal;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalStandIn();
        // Its photo path "/photos/l1.png" is what makes baseUrl() + "photos/l1.png" fetchable;
        // baseUrl ends in "/", so the joined URL has a single slash.
        portal.add(new PortalStandIn.Learner("C1", "KEY1", "L1", "ann@example.com", "Ann", "1", "/photos/l1.png"));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private static Notification receive(Map<String, String> data, RemoteMessage.Notification notification) {
        // create() runs the service's onCreate before a message is handed in, as Android would
        // before delivery.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, notification));
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // With nothing posted, get(-1) throws and fails the test, so each test needs the service
        // to post a notification.
        return shown.get(shown.size() - 1);
    }

    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, e.g. data("title", "T") gives {title=T}; an odd count
        // throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private static boolean bigPicture(Notification shown) {
        // EXTRA_PICTURE is set by the big-picture style, so its key shows the image was fetched
        // and applied.
        return shown.extras.containsKey(Notification.EXTRA_PICTURE);
    }

    @Test
    public void j20DataMessageWithPictureOpensTheDashboardWhenLoggedIn() {
        // The logged-in flag picks the tap target: "Y" gives DashboardActivity here, while the
        // test below, with nothing stored, gets WelcomeActivity.
        Utils.setSharedPrefStringData(app(), "KEY_IS_LOGGED_IN", "Y");
        String picture = portal.baseUrl() + "photos/l1.png";
        Notification shown = receive(data("title", "New course", "body", "Fire safety is open", "picture", picture),
                new RemoteMessage.Notification("Ignored", "Ignored body"));
        assertEquals("New course", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fire safety is open", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(bigPicture(shown));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), tap.getComponent().getClassName());
        // The picture URL is passed on to the dashboard as the tap intent's "picture" extra.
        assertEquals(picture, tap.getStringExtra("picture"));
    }

    @Test
    public void j20NotificationPayloadOpensWelcomeWhenLoggedOut() {
        // With an empty data map and a null title, the title falls back to app_name while the body
        // comes from the payload.
        Notification shown = receive(data(), new RemoteMessage.Notification(null, "Your plan changed"));
        assertEquals(app().getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your plan changed", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void j20PictureThatCannotBeFetchedLeavesTheTextStyle() {
        // none.png matches no learner's photo path, so the portal answers 404 and the service must
        // still post the text without a picture.
        Notification shown = receive(data("title", "T", "body", "B", "picture", portal.baseUrl() + "photos/none.png"), null);
        assertFalse(bigPicture(shown));
        assertEquals("B", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void j20DataOnlyMessageWithPictureShowsIt() {
        // A null payload: the data map alone must produce the picture.
        Notification shown = receive(data("title", "T", "body", "B", "picture", portal.baseUrl() + "photos/l1.png"), null);
        assertTrue(bigPicture(shown));
    }
}
