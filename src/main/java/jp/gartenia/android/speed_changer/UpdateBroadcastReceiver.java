/*
 * Handles only ACTION_MY_PACKAGE_REPLACED, sent after this app is updated, and then restarts the
 * same services as StartupReceiver while "dousatyuu" is true or absent. That means DetectService,
 * in the foreground form on API 26+, and then on API 26+ AlarmSetOreoService50 with REQUEST_CODE 1
 * and initial_set true.
 */
package jp.gartenia.android.speed_changer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

	public SharedPreferences prefs = null;

    public Context context;

	
    @Override
	public void onReceive(Context context, Intent intent) {

		// Any other action falls through and the receiver does nothing.
		String action = intent.getAction();
        this.context = context;
		prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);

		if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			if(prefs.getBoolean("dousatyuu", true)) {
                // This start has no catch of its own, unlike the alarm start below; an exception
                // here leaves onReceive before the alarm service is started.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));
                } else {
                    this.context.startService(new Intent(this.context.getApplicationContext(), DetectService.class));
                }
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try{
				Intent alarmIntent = new Intent(context, AlarmSetOreoService50.class);
				alarmIntent.putExtra("REQUEST_CODE", 1);
                alarmIntent.putExtra("initial_set", true);
				this.context.startForegroundService(alarmIntent);
                }catch(Exception e){e.getStackTrace();}
			}
			}
		}
	}
}
