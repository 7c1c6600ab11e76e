package jp.gartenia.android.speed_changer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.settings.AppHelper;

/** Grants, prefs and waiting for the apps' Timer threads, shared by the tests. */
public final class TestSupport {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    private static void appOp(String op, int mode) {
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(op, Process.myUid(), app().getPackageName(), mode);
    }

    /** As the system settings grant it: app ops tell the watchers the screens registered. */
    public static void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        appOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, AppOpsManager.MODE_ALLOWED);
    }

    public static void grantUsage() {
        appOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
    }

    public static void grantAccess() {
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "jp.gartenia.android.speed_changer_trial/jp.gartenia.android.speed_changer.Access");
    }

    public static void grantAll() {
        grantOverlay();
        grantUsage();
        grantAccess();
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (real time, at most 5 s) for a condition that a java.util.Timer thread brings about. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 100) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the autoback poller that a screen started, grants, and returns the class the poller brings back. */
    public static String pollUntilGranted(Class<? extends android.app.Service> poller, Intent start, Runnable grant) throws InterruptedException {
        org.robolectric.Robolectric.buildService(poller, start).create().startCommand(0, 1);
        grant.run();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    /** The next started service or activity of that class, skipping others; null if none. */
    public static Intent nextStarted(Class<?> cls, boolean service) {
        Intent intent;
        do {
            intent = service ? shadowOf(app()).getNextStartedService() : shadowOf(app()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName())));
        return intent;
    }

    /** Nothing granted (Robolectric's app ops allow usage by default), and the apps' statics cleared. */
    public static void reset() {
        appOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED);
        AppHelper.overlayChanged = false;
        AppHelper.overlayChangedTime = 0;
        AppHelper.isMuted = false;
        AppHelper.lastSkipTime = 0;
        permission.PermissionHelper.overlayChanged = false;
        permission.PermissionHelper.overlayChangedTime = 0;
        jp.gartenia.android.lib_mypermission.MP_PermissionActivity.classToLaunch = null;
        jp.gartenia.android.lib_mypermission.MP_PermissionActivity.lastLaunchTime = 0;
        update.UpdateManagerFactory.manager = null;
    }
}
