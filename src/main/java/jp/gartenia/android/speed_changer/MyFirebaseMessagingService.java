/*
 * Turns incoming push messages into a local notification that opens PermissionActivity. A message
 * is only used when it carries both a data map and a notification block. New registration tokens
 * are passed to handleToken. showNotification builds the notification, creates its channel on
 * Android 8.0 and later, and then posts it.
 */
package jp.gartenia.android.speed_changer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.gartenia.android.speed_changer_trial.R;

import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	public NotificationCompat.Builder notificationBuilder;

	@Override
	public void onNewToken(String token) {
		handleToken(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

		// A notification is posted only when the message has data and a notification payload.
		if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
			showNotification(remoteMessage.getNotification().getTitle(),
					remoteMessage.getNotification().getBody());
		}
	}

	public final void handleToken(String token) {
	}

	public final void showNotification(String title, String body) {
		Intent aIntent = new Intent(this, PermissionActivity.class);
		aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this pending intent be sent only once. CLEAR_TOP brings an existing
		// PermissionActivity to the top instead of stacking another copy.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, aIntent, PendingIntent.FLAG_ONE_SHOT);

		Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_03");
		notificationBuilder.setSmallIcon(R.drawable.store_v);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(body);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSound(notificationSoundUri);
		notificationBuilder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must match the one given to the builder above. On 8.0 and later a
			// notification posted to a channel that does not exist is not shown.
			NotificationChannel channel = new NotificationChannel("my_channel_id_03", "message", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		// The id is fixed, so each new message replaces the notification still on screen.
		notificationManager.notify(6521, notificationBuilder.build());

	}
}
