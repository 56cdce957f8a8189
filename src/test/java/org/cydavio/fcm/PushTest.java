/*
 * Robolectric tests of SERIFirebaseMessagingService: incoming messages become notifications whose
 * tap opens the linked page through SplashActivity and MainActivity, and new tokens are sent to
 * pushBridge. receive wraps a JSON payload under the custom_notification data key; the
 * notification manager's shadow shows what was posted.
 */
package org.cydavio.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.cydavio.AppTestBase;
import org.cydavio.R;
import org.cydavio.activity.MainActivity;
import org.cydavio.activity.SplashActivity;
import org.cydavio.utils.Const;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own service.
     */
    private final SERIFirebaseMessagingService service = Robolectric.setupService(SERIFirebaseMessagingService.class);

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void receive(String customNotification) {
        // The payload travels as a single data entry, with no notification part.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("custom_notification", customNotification), null));
    }

    @Test
    public void messageWithALinkPostsANotificationThatOpensTheLink() {
        receive("{\"title\":\"New lesson\",\"body\":\"Charts are up\",\"data\":{\"pageName\":\"/notice.html\"}}");
        // The message's pageName yields a notification on the app's channel titled from the JSON.
        Notification notification = notifications().get(0);
        assertEquals(Const.FCM_NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("New lesson", notification.extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Replays the tap the same way a user would, so the link passes from the notification
        // intent through the splash into MainActivity.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // The relative pageName is joined to the server host.
        assertEquals(host + "/notice.html", shadowOf(webView()).getLastLoadedUrl());

        // A newer message takes the notification's place, and its tap opens the newer link.
        receive("{\"title\":\"New lesson\",\"body\":\"Reports are up\",\"data\":{\"pageName\":\"/lesson.html\"}}");
        // Index 0 now holds the newer notification, so there is still just one to read.
        tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(host + "/lesson.html", tap.getStringExtra("FCM_NOTIFICATION_INTENT_URL"));
    }

    @Test
    public void messageWithoutALinkPostsNothing() {
        // Neither a payload with empty data nor a message without custom_notification posts
        // anything.
        receive("{\"title\":\"New lesson\",\"body\":\"Charts are up\",\"data\":{}}");
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("other", "1"), null));
        assertEquals(0, notifications().size());
    }

    @Test
    public void newTokenIsRegisteredWhenLoggedInAndAgainByThePage() {
        startMain(false);
        service.onNewToken("token0");
        idle();
        // With no auth cookie, a new token is not sent.
        assertEquals(0, server.records.size());

        CookieManager.getInstance().setCookie(host, "auth=user1");
        service.onNewToken("token1");
        idle();
        String record = record("pushBridge");
        assertTrue(record, record.contains("p_eu=user1") && record.contains("p_regid=token1"));
        // The token is also stored as a pushDvKey cookie for the host.
        assertTrue(CookieManager.getInstance().getCookie(host).contains("pushDvKey=token1"));

        server.records.clear();
        // The page can ask for the stored token to be sent again.
        page().sendFCM();
        idle();
        assertTrue(record("pushBridge").contains("p_regid=token1"));
    }
}
