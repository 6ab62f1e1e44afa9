/*
 * Tests the push-message service by building message bundles the way the messaging host delivers
 * them and calling onMessageReceived directly. Each test then inspects the notice posted to the
 * Robolectric notification manager. deliver builds a console-style notification message plus data
 * pairs. postedTapIntent checks the notice's channel, title, body and immutable tap intent, then
 * returns the wrapped intent, so each test only asserts where a tap leads. setUp must run first,
 * since both helpers use its service and manager.
 */
package galtetia.mypowermanagement.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import galtetia.mypowermanagement.MainActivity;

/** Push messages of each kind, delivered to the service as the messaging host does. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {

    /**
     * Where the update and version-mismatch cases are expected to send a tap.
     */
    private static final String STORE_PAGE = "market://details?id=galtetia.mypowermanagement";

    private MyFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A notification message as sent from the console, with the given data pairs. */
    private void deliver(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/all");
        // With "gcm.n.e" set to "1", RemoteMessage.getNotification returns a notification part
        // carrying the title and body below; without it, it returns null.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "News");
        bundle.putString("gcm.n.body", "Something new");
        // Arguments alternate key, value: ("action", "FCM_UPDATE") adds one pair. An odd count
        // throws on the last key. These keys avoid the "gcm." and "google." prefixes, so getData
        // returns them.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /** The notice posted under id 0 on its channel; returns what a tap on it opens. */
    private Intent postedTapIntent() {
        // A null here means nothing was posted under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull("no notice posted", notification);
        assertEquals("b-channel-push", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("b-channel-push"));
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Something new", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.contentIntent.isImmutable());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void updateMessageOpensStorePage() {
        deliver("action", "FCM_UPDATE");
        Intent tap = postedTapIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(STORE_PAGE, tap.getDataString());
    }

    @Test
    public void customLinkMessageOpensLink() {
        deliver("action", "FCM_CUSTOM_LINK_AD", "link", "app://offer/1");
        Intent tap = postedTapIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("app://offer/1", tap.getDataString());
    }

    @Test
    public void notUpdateMessageOpensStorePageOnlyWhenVersionDiffers() {
        // The test expects "1.0" to post nothing and "1.1" to post a store-page notice; both calls
        // share one manager, so the later check sees only the second delivery.
        deliver("action", "FCM_NOT_UPDATE", "inputTxt", "1.0");
        assertNull(shadowOf(manager).getNotification(0));

        deliver("action", "FCM_NOT_UPDATE", "inputTxt", "1.1");
        assertEquals(STORE_PAGE, postedTapIntent().getDataString());
    }

    @Test
    public void otherMessageOpensMainScreen() {
        // Any unmatched action is expected to fall back to opening MainActivity.
        deliver("action", "something else");
        assertEquals(MainActivity.class.getName(), postedTapIntent().getComponent().getClassName());
    }
}
