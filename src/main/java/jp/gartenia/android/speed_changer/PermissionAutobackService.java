/*
 * Runs while the user is on a system settings screen and brings the app back once the awaited
 * permission is granted. onStartCommand reads which permission to wait for from the intent extras.
 * It then starts a timer whose ticks post a check to the main thread. An overlay or usage grant
 * returns to PermissionActivity for the next step, while an accessibility grant opens MainActivity
 * in a cleared task. Each tick checks one permission, taking the first requested flag in the order
 * overlay, usage, accessibility. The timer is cancelled on a grant, replaced on each new start,
 * and cancelled on destroy.
 */
package jp.gartenia.android.speed_changer;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.settings.AppHelper;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class PermissionAutobackService extends Service {

    public static boolean pendingLaunch = false;
    /**
     * Set in onStartCommand and used for the accessibility check inside poll.
     */
    public Context context;
    public boolean overlayRequested = false;
    public boolean usageRequested = false;

    public Timer pollTimer;
    public Handler handler;

    public boolean accessRequested = false;

    /**
     * Reads the usage-stats op for this app's uid. Only MODE_ALLOWED counts, so MODE_DEFAULT and
     * MODE_IGNORED both read as not granted.
     */
    public boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager)
                getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    // Checks every 700 ms whether the requested permission has been granted and returns to the app
    public void startPolling() {
        try {
            // Created in onStartCommand, which runs on the main thread, so poll runs there while
            // the TimerTask fires on the timer thread. A timer from an earlier start is cancelled
            // first.
            handler = new Handler();
            if (pollTimer != null) {
                pollTimer.cancel();
            }
            pollTimer = new Timer();
            // A delay of 0 posts the first check at once, and later checks follow at the fixed
            // period.
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    handler.post(() -> poll());
                }

                private void poll() {
                    try {
                        if (overlayRequested) {
                            // Overlay is judged by overlayChanged, which PermissionActivity's op
                            // watcher sets, not by canDrawOverlays.
                            if (AppHelper.overlayChanged) {
                                pendingLaunch = false;
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                // Not granted yet: the timer keeps running, and the next tick
                                // checks again.
                                return;
                            }
                        } else if (usageRequested) {
                            if (hasUsageStatsPermission()) {
                                pendingLaunch = false;

                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                return;
                            }
                        } else if (accessRequested) {
                            if (AppHelper.isAccessibilityServiceEnabled(context)) {
                                pendingLaunch = false;
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // CLEAR_TASK together with NEW_TASK replaces the app's existing
                                // task with MainActivity, so PermissionActivity is not returned to
                                // after the last grant.
                                startActivity(intent);
                            } else {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 0, 700);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: null tells the system that binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On 8.0 and later the service moves to the foreground with AppHelper's notification,
        // which keeps it from being treated as a background service while settings is in front.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(111111, AppHelper.createNotification(getApplicationContext()).build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        // Each start replaces all three flags and the timer.
        overlayRequested = intent.getBooleanExtra("overlay", false);
        usageRequested = intent.getBooleanExtra("usage", false);
        accessRequested = intent.getBooleanExtra("user_hojyo", false);
        startPolling();
        // With START_NOT_STICKY the service is not recreated after its process is killed, so
        // onStartCommand never receives a null intent.
        return START_NOT_STICKY;
    }
}
