package jp.gartenia.android.speed_changer;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Started by a tap on TrialService's notification: resumes the app that TrialService paused.
 */
public class TrialService2 extends Service {

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences.Editor ed = getSharedPreferences("app", MODE_PRIVATE).edit();
		ed.putBoolean("dousatyuu", true);
		ed.apply();
		// Started as StartupReceiver starts it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForegroundService(new Intent(getApplicationContext(), DetectService.class));
		} else {
			startService(new Intent(getApplicationContext(), DetectService.class));
		}
		stopService(new Intent(getApplicationContext(), TrialService.class));
		stopSelf();
		return START_NOT_STICKY;
	}
}
