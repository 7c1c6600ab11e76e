/*
 * Tracks which app is in front and publishes to the "app" preferences whether YouTube, Netflix or
 * Hulu is running. Once per second the timer posts a check to the main thread. The check asks
 * UsageStatsManager for the latest move to the foreground and acts only when the package differs
 * from lastApp. A change sets the three *_running flags, resets "quality" and "video_close", and
 * starts the Access service with a start or stop extra; with no tracked app in front it also stops
 * the floating button services. onStartCommand runs all this only while the "dousatyuu" preference
 * is on, and it registers a ScreenReceiver that is given this service as its listener. onConfirm
 * and onCancel start and stop polling.
 */
package jp.gartenia.android.speed_changer;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.settings.ActionListener;
import app.settings.AppHelper;
import app.settings.ScreenReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class DetectService extends Service implements ActionListener {

    /**
     * lastApp starts as "test", so the first package read is taken as a change; when no event is
     * found, getForegroundPackage returns lastApp, which reads as no change.
     */
    public String currentApp = "test";
    public String lastApp = "test";

    /**
     * Created in startDetection on the calling thread's Looper; the per-second checks run there.
     */
    public Handler handler;
    /**
     * Null means polling is stopped; onConfirm and onStartCommand start polling only when it is
     * null, so one timer runs at a time.
     */
    public Timer checkTimer;

    /**
     * Replaced on every start that has "dousatyuu" on; the old one is unregistered first.
     */
    public ScreenReceiver screenReceiver;
    public SharedPreferences prefs = null;

    /**
     * Empty binder: binding gives clients no methods on the service.
     */
    public static class LocalBinder extends Binder {
    }

    public final IBinder binder = new LocalBinder();

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void onRebind(Intent intent) {
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Resumes polling unless a timer already runs.
     */
    @Override
    public void onConfirm() {
        try {
            if (this.checkTimer == null) {
                startDetection();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Pauses polling. lastApp is kept, so after a resume only a package different from the last
     * one seen triggers updates.
     */
    @Override
    public void onCancel() {
        try {
            if (this.checkTimer != null) {
                this.checkTimer.cancel();
                this.checkTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(111111, AppHelper.createNotification(getApplicationContext()).build());
        }
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws when the receiver was never registered; the catch covers
            // that case.
            unregisterReceiver(this.screenReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (this.checkTimer != null) {
                this.checkTimer.cancel();
                this.checkTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean dousatyuu = false;
        // Loaded before startDetection can run, so the timer's checks always see a non-null prefs.
        this.prefs = getSharedPreferences("app", MODE_PRIVATE);

        // Default true: a missing key counts as enabled.
        dousatyuu = prefs.getBoolean("dousatyuu", true);

        if (dousatyuu) {
            try {
                // Drops the receiver from an earlier start before a new one is made; on the first
                // start the field is null and the call fails inside the try.
                unregisterReceiver(this.screenReceiver);
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                this.screenReceiver = new ScreenReceiver(this);
                registerReceiver(this.screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                registerReceiver(this.screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            } catch (Exception e) {
                e.getStackTrace();
            }

            if (this.checkTimer == null) {
                startDetection();
            }
        } else {
            // Disabled: the service stops, and no receiver or timer is set up.
            stopSelf();
        }
        // The system recreates the service after the process is killed.
        return START_STICKY;
    }

    // Returns the package that most recently moved to the foreground in the last 10 seconds, or the last known one.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getForegroundPackage() {
        UsageEvents.Event event;
        UsageEvents events;
        UsageStatsManager manager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        String packageName = null;
        long time = System.currentTimeMillis();
        // A ten-second window, 1000 * 10 = 10,000 ms, ending now; it needs usage access.
        events = manager.queryEvents(time - 1000 * 10, time);
        if (events != null) {
            while (events.hasNextEvent()) {
                try {
                    event = new UsageEvents.Event();
                    events.getNextEvent(event);
                    // Events arrive oldest first, so the last move to the foreground wins: A at
                    // -8 s and B at -2 s gives B.
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        packageName = event.getPackageName();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }

        // Null when nothing moved to the foreground in the window, e.g. the user has stayed in one
        // app for over ten seconds.
        if (packageName == null) {
            return this.lastApp;
        } else
            return packageName;
    }


    public void startDetection() {
        try {
            this.handler = new Handler();
            this.checkTimer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    DetectService.this.handler.post(new Runnable() {
                        public void run() {
                            checkForegroundApp();
                        }
                    });
                }

                private void checkForegroundApp() {
                    try {
                        DetectService.this.currentApp = DetectService.this.getForegroundPackage();
                        // Acts only on a change, so the same app on every tick costs no preference
                        // writes.
                        if (!DetectService.this.currentApp.equals(DetectService.this.lastApp)) {

                            boolean found = false;
                            // Updated before the branches, so a change is handled once even if a
                            // later step throws.
                            DetectService.this.lastApp = DetectService.this.currentApp;

                            // Each app counts only while its own preference (default true) is on.
                            // With "youtube" false and YouTube in front, the else branch runs and
                            // all three flags become false.
                            if (DetectService.this.currentApp.equals(AppHelper.youtubePackage) && DetectService.this.prefs.getBoolean("youtube", true)) {
                                SharedPreferences.Editor editor = DetectService.this.prefs.edit();
                                editor.putBoolean("youtube_running", true);
                                editor.putBoolean("netflix_running", false);
                                editor.putBoolean("hulu_running", false);
                                editor.apply();
                                found = true;

                            } else if (DetectService.this.currentApp.equals(AppHelper.netflixPackage) && DetectService.this.prefs.getBoolean("netflix", true)) {
                                SharedPreferences.Editor editor = DetectService.this.prefs.edit();
                                editor.putBoolean("youtube_running", false);
                                editor.putBoolean("netflix_running", true);
                                editor.putBoolean("hulu_running", false);
                                editor.apply();
                                found = true;

                            } else if (DetectService.this.currentApp.equals(AppHelper.huluPackage) && DetectService.this.prefs.getBoolean("hulu", true)) {
                                SharedPreferences.Editor editor = DetectService.this.prefs.edit();
                                editor.putBoolean("youtube_running", false);
                                editor.putBoolean("netflix_running", false);
                                editor.putBoolean("hulu_running", true);
                                editor.apply();
                                found = true;
                            } else {
                                SharedPreferences.Editor editor = DetectService.this.prefs.edit();
                                editor.putBoolean("youtube_running", false);
                                editor.putBoolean("netflix_running", false);
                                editor.putBoolean("hulu_running", false);
                                editor.apply();
                                found = false;
                            }

                            // Both branches reset "quality" and "video_close" to false before
                            // telling Access to start or stop its timer.
                            if (found) {
                                SharedPreferences.Editor editor_video_close = DetectService.this.prefs.edit();
                                editor_video_close.putBoolean("quality", false);
                                editor_video_close.putBoolean("video_close", false);
                                editor_video_close.apply();

                                Intent intent = new Intent(DetectService.this.getApplicationContext(), Access.class);
                                intent.putExtra("controller_timer", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                DetectService.this.startService(intent);

                            } else {
                                SharedPreferences.Editor editor_video_close = DetectService.this.prefs.edit();
                                editor_video_close.putBoolean("quality", false);
                                editor_video_close.putBoolean("video_close", false);
                                editor_video_close.apply();

                                Intent intent = new Intent(DetectService.this.getApplicationContext(), Access.class);
                                intent.putExtra("controller_timer_stop", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                DetectService.this.startService(intent);

                                try {
                                    // "EdgeSwipe" (default true) decides which button service is
                                    // stopped: SlideTabService when on, FloatButtonService when
                                    // off. SpeedFloatButtonService is stopped in both cases.
                                    if(DetectService.this.prefs.getBoolean("EdgeSwipe", true)){
                                        DetectService.this.stopService(new Intent(DetectService.this.getApplicationContext(), SlideTabService.class));
                                    }else{
                                        DetectService.this.stopService(new Intent(DetectService.this.getApplicationContext(), FloatButtonService.class));
                                    }

                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                                try {
                                    DetectService.this.stopService(new Intent(DetectService.this.getApplicationContext(), SpeedFloatButtonService.class));
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            };
            // First check queued at once, then one every 1000 ms.
            this.checkTimer.schedule(task, 0, 1000);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
