/*
 * Tests DetectService under Robolectric. Each test starts the service, then feeds it input:
 * foreground-app events through the shadow UsageStatsManager, screen broadcasts, or preset
 * preferences. It then checks the running flags the service writes to shared preferences, the
 * Access intents it starts and the overlay services it stops. Tests that leave the service running
 * destroy their controller at the end.
 */
package jp.gartenia.android.speed_changer;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DetectServiceTest {
    @Before
    public void setUp() {
        reset();
    }

    /**
     * Adds a MOVE_TO_FOREGROUND event for pkg, stamped with the current time, after idle(100). The
     * service is never called directly, so it has to find the event through its own polling.
     */
    private static void moveToFront(String pkg) {
        idle(100);
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    // Waits until the app in front is the given one (null: none watched), then returns the Access start.
    private static Intent awaitFront(String running) throws InterruptedException {
        // hulu_running has to exist before anything is checked, which shows that a detection pass
        // has written its flags. With null, no stored preference may hold true. Otherwise only the
        // named flag must be true, for example "youtube_running" after YouTube is moved to the
        // front.
        await(() -> prefs().contains("hulu_running") && (running == null
                ? !prefs().getAll().containsValue(true) : prefs().getBoolean(running, false)));
        // Callers read this Access intent's extras to see whether the controller timer was started
        // or stopped.
        return nextStarted(Access.class, true);
    }

    @Test
    public void detectionFollowsTheAppInFront() throws Exception {
        ServiceController<DetectService> controller = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        // Quality is set to true after the service has started, so the later assertion shows that
        // detecting YouTube clears it back to false.
        prefs().edit().putBoolean("quality", true).apply();
        moveToFront("com.google.android.youtube");
        assertTrue(awaitFront("youtube_running").getBooleanExtra("controller_timer", false));
        assertFalse(prefs().getBoolean("quality", true));

        // Switching to Netflix must also turn the earlier youtube_running flag off, as the next
        // assertion checks.
        moveToFront("com.netflix.mediaclient");
        assertNotNull(awaitFront("netflix_running"));
        assertFalse(prefs().getBoolean("youtube_running", true));

        // jp.happyon.android is the package that the hulu_running flag tracks.
        moveToFront("jp.happyon.android");
        assertNotNull(awaitFront("hulu_running"));

        // Clears the earlier Access starts so that the intent read after the launcher switch
        // belongs to that switch.
        shadowOf(app()).clearStartedServices();
        // The launcher is not a watched app, so every flag drops to false and Access gets
        // controller_timer_stop. SlideTabService is then stopped first and SpeedFloatButtonService
        // second.
        moveToFront("com.android.launcher");
        assertTrue(awaitFront(null).getBooleanExtra("controller_timer_stop", false));
        assertEquals(SlideTabService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(SpeedFloatButtonService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void appWithItsSettingOffIsNotWatchedAndFloatButtonIsStopped() throws Exception {
        // With the youtube setting off, YouTube in front counts as no watched app. With EdgeSwipe
        // false, the entry overlay that gets stopped is FloatButtonService, not the
        // SlideTabService of the default case.
        prefs().edit().putBoolean("youtube", false).putBoolean("EdgeSwipe", false).apply();
        ServiceController<DetectService> controller = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        moveToFront("com.google.android.youtube");
        assertTrue(awaitFront(null).getBooleanExtra("controller_timer_stop", false));
        assertEquals(FloatButtonService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(SpeedFloatButtonService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void screenOffPausesPollingAndScreenOnResumesIt() {
        ServiceController<DetectService> controller = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        // idle(0) after each broadcast lets the receiver run. Screen off clears checkTimer, and
        // screen on creates it again.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertNull(controller.get().checkTimer);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertNotNull(controller.get().checkTimer);
        controller.destroy();
    }

    @Test
    public void pausedAppStopsItself() {
        // With dousatyuu stored as false, the service stops itself during start and checkTimer is
        // never set.
        prefs().edit().putBoolean("dousatyuu", false).apply();
        DetectService service = Robolectric.buildService(DetectService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.checkTimer);
    }
}
