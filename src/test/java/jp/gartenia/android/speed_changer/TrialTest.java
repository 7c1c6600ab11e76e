/*
 * Pretends that DetectService and SlideTabService are running, then starts TrialService. It checks
 * that TrialService clears "dousatyuu", stops exactly those two services in that order, and posts
 * a foreground notification titled te240. The test then replays the notification's tap through
 * TrialService2. It checks that TrialService2 sets the pref back, starts DetectService, stops
 * TrialService and stops itself.
 */
package jp.gartenia.android.speed_changer;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.gartenia.android.speed_changer_trial.R;

/** The trial's pause (TrialService) and its only way back, the notification's tap (TrialService2). */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void pauseStopsTheRunningServicesAndTheNotificationTapResumes() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        // The stop assertions below expect exactly these two services in this order, so this list
        // is what the pause is checked against.
        for (Class<?> cls : new Class<?>[]{DetectService.class, SlideTabService.class}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), cls);
            running.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);

        TrialService trial = Robolectric.buildService(TrialService.class).create().startCommand(0, 1).get();
        assertFalse(prefs().getBoolean("dousatyuu", true));
        assertEquals(DetectService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(SlideTabService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // No third service is stopped.
        assertNull(shadowOf(app()).getNextStoppedService());
        Notification notification = shadowOf(trial).getLastForegroundNotification();
        assertEquals(app().getString(R.string.te240), notification.extras.getString(Notification.EXTRA_TITLE));

        // Robolectric keeps the intent a PendingIntent was built from, so the tap can be replayed
        // without a notification shade.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TrialService2.class.getName(), tap.getComponent().getClassName());
        TrialService2 resume = Robolectric.buildService(TrialService2.class, tap).create().startCommand(0, 1).get();
        assertTrue(prefs().getBoolean("dousatyuu", false));
        assertNotNull(nextStarted(DetectService.class, true));
        assertEquals(TrialService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // TrialService2 ends itself with stopSelf once it has resumed the app.
        assertTrue(shadowOf(resume).isStoppedBySelf());
    }
}
