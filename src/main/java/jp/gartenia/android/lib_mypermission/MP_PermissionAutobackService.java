/*
 * Polls on the main thread until the permission the user was sent to grant is present, then brings
 * MP_PermissionActivity back in a new task. onStartCommand copies six boolean request extras and
 * an optional package name into fields, then calls startPermissionCheck, which replaces any
 * running timer with one firing every 500 ms. Each tick checks only the first requested kind, in
 * the fixed order overlay, usage, system, storage, location, access. On a grant it clears the
 * static checking flag, cancels the timer and starts the activity. onDestroy cancels the timer,
 * and on API 26+ the service runs in the foreground under notification id 111111, the same id the
 * other services here use.
 */
package jp.gartenia.android.lib_mypermission;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.settings.AppHelper;

import permission.PermissionHelper;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MP_PermissionAutobackService extends Service {

    /**
     * Static, so it is shared by every instance; this class only ever sets it to false, at the
     * moment a grant is seen.
     */
    public static boolean checking;
    /**
     * Set to the service itself in onStartCommand and passed to the PermissionHelper and AppHelper
     * checks, so it is null until the first start.
     */
    public Context context;
    /**
     * Package handed to hasAccessPermission; onStartCommand maps a missing extra to "", so it is
     * never null once a start has run.
     */
    public String app_package = "";
    /**
     * Non-null while polling; set to null after a grant or in onDestroy.
     */
    public Timer checkTimer;
    public Handler handler;

    /**
     * Start-only service: binding returns no interface.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Going foreground in onCreate happens before any onStartCommand, so each start finds
            // the service already in the foreground.
            startForeground(111111, AppHelper.createNotification(getApplicationContext()).build());
        }
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // Cancel stops future ticks only; a check already posted to the handler can still run
            // once after this.
            Timer timer = this.checkTimer;
            if (timer != null) {
                timer.cancel();
                this.checkTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // Polls every 500 ms until the requested permission is granted, then brings MP_PermissionActivity back.
    public void startPermissionCheck() {
        try {
            // new Handler() binds to the calling thread's Looper, which is the main thread when
            // called from onStartCommand. The checks and startActivity therefore run there, not on
            // the Timer's own thread. A timer from an earlier start is cancelled first.
            this.handler = new Handler();
            if (this.checkTimer != null) {
                this.checkTimer.cancel();
            }
            this.checkTimer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    MP_PermissionAutobackService.this.handler.post(new Runnable() {
                        public void run() {
                            checkPermission();
                        }
                    });
                }

                // Only the first true request flag is tested. For example, overlay and usage both
                // true means only overlay is checked and usage is ignored. A not-yet-granted check
                // returns and the timer fires again 500 ms later; a grant builds the intent and
                // falls through to startActivity.
                private void checkPermission() {
                    Intent intent;
                    try {
                        // Overlay reads the static PermissionHelper.overlayChanged field instead
                        // of querying a permission, so it relies on other code setting that flag.
                        if (MP_PermissionAutobackService.this.overlayRequested) {
                            if (PermissionHelper.overlayChanged) {
                                MP_PermissionAutobackService.checking = false;
                                // Cancelling from inside the task stops later ticks; the null test
                                // covers onDestroy having already cleared the field.
                                if (MP_PermissionAutobackService.this.checkTimer != null) {
                                    MP_PermissionAutobackService.this.checkTimer.cancel();
                                    MP_PermissionAutobackService.this.checkTimer = null;
                                }
                                intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                // Service context.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                return;
                            }
                        } else if (MP_PermissionAutobackService.this.usageRequested) {
                            if (AppHelper.hasUsageStatsPermission(MP_PermissionAutobackService.this.context)) {
                                MP_PermissionAutobackService.checking = false;
                                if (MP_PermissionAutobackService.this.checkTimer != null) {
                                    MP_PermissionAutobackService.this.checkTimer.cancel();
                                    MP_PermissionAutobackService.this.checkTimer = null;
                                }
                                intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                return;
                            }
                        } else if (MP_PermissionAutobackService.this.systemRequested) {
                            if (PermissionHelper.hasSystemPermission(MP_PermissionAutobackService.this.context)) {
                                MP_PermissionAutobackService.checking = false;
                                if (MP_PermissionAutobackService.this.checkTimer != null) {
                                    MP_PermissionAutobackService.this.checkTimer.cancel();
                                    MP_PermissionAutobackService.this.checkTimer = null;
                                }
                                intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                return;
                            }
                        } else if (MP_PermissionAutobackService.this.storageRequested) {
                            if (PermissionHelper.hasStoragePermission(MP_PermissionAutobackService.this.context)) {
                                MP_PermissionAutobackService.checking = false;
                                if (MP_PermissionAutobackService.this.checkTimer != null) {
                                    MP_PermissionAutobackService.this.checkTimer.cancel();
                                    MP_PermissionAutobackService.this.checkTimer = null;
                                }
                                intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                return;
                            }
                        } else if (MP_PermissionAutobackService.this.locationRequested) {
                            if (PermissionHelper.hasLocationPermission(MP_PermissionAutobackService.this.context)) {
                                MP_PermissionAutobackService.checking = false;
                                if (MP_PermissionAutobackService.this.checkTimer != null) {
                                    MP_PermissionAutobackService.this.checkTimer.cancel();
                                    MP_PermissionAutobackService.this.checkTimer = null;
                                }
                                intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                return;
                            }
                        } else if (MP_PermissionAutobackService.this.accessRequested) {
                            // The only check that also needs a package; with the extra absent it
                            // receives "".
                            if (PermissionHelper.hasAccessPermission(MP_PermissionAutobackService.this.context, MP_PermissionAutobackService.this.app_package)) {
                                MP_PermissionAutobackService.checking = false;
                                if (MP_PermissionAutobackService.this.checkTimer != null) {
                                    MP_PermissionAutobackService.this.checkTimer.cancel();
                                    MP_PermissionAutobackService.this.checkTimer = null;
                                }
                                intent = new Intent(MP_PermissionAutobackService.this.getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                        // Reached only from a branch that saw the grant and built the intent.
                        MP_PermissionAutobackService.this.startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            };
            // Delay 0 and period 500: the first check is queued at once, then one every 500 ms.
            this.checkTimer.schedule(task, 0, 500);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Request flags, all false until onStartCommand overwrites them from the intent's extras on
     * each start.
     */
    public boolean usageRequested = false;
    public boolean overlayRequested = false;
    public boolean systemRequested = false;
    public boolean storageRequested = false;
    public boolean locationRequested = false;
    public boolean accessRequested = false;

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be assigned before startPermissionCheck, because the ticks pass it to the
        // permission checks.
        this.context = this;
        this.overlayRequested = intent.getBooleanExtra("overlay", false);
        this.usageRequested = intent.getBooleanExtra("usage", false);
        this.systemRequested = intent.getBooleanExtra("system", false);
        this.storageRequested = intent.getBooleanExtra("storage", false);
        this.locationRequested = intent.getBooleanExtra("location", false);
        this.accessRequested = intent.getBooleanExtra("access", false);
        this.app_package = intent.getStringExtra("access_package");
        if (this.app_package == null) {
            this.app_package = "";
        }
        // A repeat start replaces the flags and restarts polling with them, since
        // startPermissionCheck cancels the earlier timer.
        startPermissionCheck();
        // If the process is killed, the service is not recreated and polling ends.
        return START_NOT_STICKY;
    }
}
