/*
 * Keeps a five-minute self-wakeup cycle and makes sure DetectService is running. Each start goes
 * foreground, calls startDetectService unless the start intent carried initial_set true, then
 * scheduleAlarm sets an exact, idle-allowed wakeup five minutes ahead that targets this same
 * service through a PendingIntent with request code 0. Because that alarm intent carries no
 * extras, alarm-driven starts always reach startDetectService. onDestroy calls cancelAlarm, which
 * rebuilds the same PendingIntent to remove the pending wakeup and end the cycle.
 */
package jp.gartenia.android.speed_changer;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.settings.AppHelper;

import java.util.Calendar;

public class AlarmSetOreoService50 extends Service {

    /**
     * Fire time computed by the latest scheduleAlarm call.
     */
    public Calendar alarmTime = null;
    /**
     * Application context set in onCreate; cancelAlarm depends on it.
     */
    public Context app;

    public boolean initial_set = false;

    /**
     * The intent matches the one in scheduleAlarm (same class, request code 0, no extras), so the
     * system treats it as the same PendingIntent and cancel removes that alarm.
     */
    public final void cancelAlarm() {
        try {
            Intent alarmIntent = new Intent(this.app, AlarmSetOreoService50.class);
            PendingIntent pending = PendingIntent.getService(this.app, 0, alarmIntent, 0);
            AlarmManager am = (AlarmManager) this.app.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pending);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void scheduleAlarm(Context context) {
        try {
            Intent intent = new Intent(context, AlarmSetOreoService50.class);
            // Now plus five minutes; for example, a start at 12:00 sets 12:05.
            this.alarmTime = Calendar.getInstance();
            this.alarmTime.setTimeInMillis(System.currentTimeMillis());
            this.alarmTime.add(Calendar.MINUTE, 5);
            Calendar currentTime = Calendar.getInstance();
            long setTime = this.alarmTime.getTimeInMillis();
            if (setTime < currentTime.getTimeInMillis()) {
                this.alarmTime.add(Calendar.DATE, 1);
                setTime = this.alarmTime.getTimeInMillis();
            }
            PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    // setExactAndAllowWhileIdle still fires in Doze. Reusing request code 0
                    // replaces an earlier alarm instead of adding another.
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, setTime, pending);
                }
        } catch (Exception e) {e.getStackTrace();}
    }

    public final void startDetectService() {
        try {
            // Starts DetectService only on API 26+ and only when AppHelper does not report it as
            // running under the name "DetectService".
            if (!AppHelper.isServiceRunning(getApplicationContext(), "DetectService") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(), DetectService.class));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        this.app = getApplicationContext();
    }

    public void onDestroy() {
        super.onDestroy();
        // Removing the pending alarm here stops the service from starting itself again.
        cancelAlarm();
        stopSelf();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            try {
                // A null intent throws here; the catch leaves initial_set at its earlier value,
                // which is false on a fresh instance.
                this.initial_set = intent.getBooleanExtra("initial_set", false);
            } catch (Exception e2) {
                e2.getStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(111111, AppHelper.createNotification(getApplicationContext()).build());
            }
            // initial_set true skips only the DetectService start; the alarm is still set.
            if (!this.initial_set) {
                startDetectService();
            }
            scheduleAlarm(this.app);
        } catch (Exception e3) {
            // Even after a failure the service still goes foreground before returning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(111111, AppHelper.createNotification(getApplicationContext()).build());
            }
            e3.getStackTrace();
        }
        // Not restarted by the system; the next run comes from the alarm.
        return START_NOT_STICKY;
    }
}
