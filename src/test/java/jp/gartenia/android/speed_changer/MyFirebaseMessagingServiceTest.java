/*
 * Tests MyFirebaseMessagingService.onMessageReceived with messages built directly from a Bundle.
 * The service posts notification 6521 through NotificationManager only when the message has both a
 * notification part and data. The posted notification carries the message's title and body and
 * opens PermissionActivity.
 */
package jp.gartenia.android.speed_changer;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private static RemoteMessage message(boolean withData) {
        Bundle bundle = new Bundle();
        // The gcm.n.* keys give the RemoteMessage a notification part with this title and body.
        // The kind entry is its only data.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "New version");
        bundle.putString("gcm.n.body", "Faster skipping");
        if (withData) {
            bundle.putString("kind", "news");
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void messageWithDataBecomesANotificationThatOpensThePermissionScreen() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message(true));
        // The notification is posted normally through NotificationManager, not as a foreground
        // notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6521);
        assertEquals("New version", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Faster skipping", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageWithoutDataOrWithoutNotificationPostsNothing() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message(false));
        // A message built this way carries data but no notification part.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("kind", "news").build());
        // A count of zero shows that neither message posted anything.
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
