/*
 * Restarts the app's background work when this receiver fires, but only while the "dousatyuu"
 * preference is true or absent. It starts DetectService, in the foreground form from API 26, and
 * on API 26 and later also starts AlarmSetOreoService50 with REQUEST_CODE 1 and initial_set true.
 * Each start has its own catch, so one failing does not prevent the other.
 */
package jp.gartenia.android.speed_changer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartupReceiver extends BroadcastReceiver {

    public Context context = null;
    public SharedPreferences prefs = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
        this.context = context;

        // ファイルから情報を取り出すメソッドを使用。
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);

        // The default true means the services start even when no value has been stored;
        // TrialService writes false to turn this off.
        if(prefs.getBoolean("dousatyuu", true)) {
            // API 26+ requires startForegroundService when a receiver starts a service from the
            // background. If the system refuses, the alarm below is still armed, and its next
            // round starts DetectService.
            try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));
            } else {
                this.context.startService(new Intent(this.context.getApplicationContext(), DetectService.class));
            }
            }catch(Exception e){e.getStackTrace();}
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try{
				Intent alarmIntent = new Intent(this.context, AlarmSetOreoService50.class);
				alarmIntent.putExtra("REQUEST_CODE", 1);
                alarmIntent.putExtra("initial_set", true);
				this.context.startForegroundService(alarmIntent);
                }catch(Exception e){e.getStackTrace();}
			}
			
			
			
        }
        }catch(Exception e){e.getStackTrace();}
    }

}
