/*
 * When started, writes "dousatyuu" false, which StartupReceiver and UpdateBroadcastReceiver check
 * before restarting services, and then holds the foreground with a persistent notification. On API
 * 26+ the notification uses a high-importance channel with lights, vibration and badge turned off,
 * and tapping it starts TrialService2. After entering the foreground it stops DetectService,
 * FloatButtonService and SlideTabService if AppHelper reports each as running.
 */
package jp.gartenia.android.speed_changer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;

import app.settings.AppHelper;

import jp.gartenia.android.speed_changer_trial.R;

import androidx.core.app.NotificationCompat;

public class TrialService extends Service {

	public SharedPreferences prefs = null;
	public NotificationCompat.Builder notificationBuilder;
	public NotificationManager notificationManager;
	/**
	 * Used both to create the channel and to build the notification; the two must match for the
	 * notification to appear on API 26+.
	 */
	public String channelId = "my_channel_id_0200";
	public Intent contentIntent;
	
	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy() { super.onDestroy(); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command repeats both steps: the flag write and the full notification
		// rebuild.
		prefs = getSharedPreferences("app", MODE_PRIVATE);

		SharedPreferences.Editor ed = prefs.edit();
		// With this false, the startup and update receivers no longer start DetectService or
		// AlarmSetOreoService50.
		ed.putBoolean("dousatyuu",false);
		ed.apply();
		
		//フォアグランドサービスの通知を作成
		startForegroundNotification();

		

		return START_STICKY;  //OSに強制終了された場合は再起動される
	}
	
	
	// フォアグランドサービスの通知を作る
	public void startForegroundNotification(){

		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			CharSequence channelName  = getString(R.string.te240);
			String description = getString(R.string.te240);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			// If the channel already exists, creating it again leaves the user-visible settings
			// such as importance unchanged.
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			channel.setDescription(description);
			channel.enableLights(false);
			channel.setLightColor(Color.RED);
			channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			channel.enableVibration(false);
			channel.setShowBadge(false); // アプリアイコンのバッジ非表示
			notificationManager.createNotificationChannel(channel);
		}


		//アプリ停止通知の常時表示
		notificationBuilder =
				new NotificationCompat.Builder(this, channelId);

		notificationBuilder.setSmallIcon(R.drawable.small_button_icon); //アイコン
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX); //優先順位
		notificationBuilder.setWhen(0);
		// Ongoing keeps the notification from being swiped away.
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentTitle(getString(R.string.te240));
		notificationBuilder.setContentText(getString(R.string.te230));

		//クリック動作の設定 TrialService2
		contentIntent = new Intent(getApplicationContext(), TrialService2.class);
		// With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the previous matching
		// PendingIntent and issues a new one.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
				0,
				contentIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);

		// Uses id 200, distinct from SlideTabService's 111111.
		startForeground(200, notificationBuilder.build());  //通知ID

		//他を停止
		// DetectServiceを停止
		try {
			// Each service is looked up by name through AppHelper and stopped in its own try, so
			// one failure does not block the other two.
			if(AppHelper.isServiceRunning(getApplicationContext(), "DetectService")) { stopService(new Intent(getApplicationContext(), DetectService.class));}
		} catch (Exception e) { e.getStackTrace(); }

		// FloatButtonを停止
		try {
			if(AppHelper.isServiceRunning(getApplicationContext(), "FloatButtonService")) { stopService(new Intent(getApplicationContext(), FloatButtonService.class));}
		} catch (Exception e) { e.getStackTrace(); }

		// SlideTabを停止
		try {
			if(AppHelper.isServiceRunning(getApplicationContext(), "SlideTabService")) { stopService(new Intent(getApplicationContext(), SlideTabService.class));}
		} catch (Exception e) { e.getStackTrace(); }

	}
	
}
