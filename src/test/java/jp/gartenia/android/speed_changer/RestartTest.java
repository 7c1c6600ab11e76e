/*
 * Checks that a boot broadcast and an update of this app itself start DetectService and
 * AlarmSetOreoService50, unless the "dousatyuu" pref is false, and that AlarmSetOreoService50
 * books its next alarm five minutes ahead. reset() runs before each test so grants and static
 * state left by earlier tests don't leak in. nextStarted consumes the started-service queue and
 * skips other classes, so each assertion must come in the order the services are queued.
 */
package jp.gartenia.android.speed_changer;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Restart after boot or an update, and the keep-alive alarm. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void bootAndOwnUpdateStartDetectionAndTheAlarm() {
        new StartupReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(nextStarted(DetectService.class, true));
        // The boot start marks itself as the first arming through the "initial_set" extra.
        assertTrue(nextStarted(AlarmSetOreoService50.class, true).getBooleanExtra("initial_set", false));

        new UpdateBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REPLACED));
        // An update of another package starts nothing, and nothing is left queued after the boot
        // starts.
        assertNull(shadowOf(app()).getNextStartedService());
        new UpdateBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(nextStarted(DetectService.class, true));
        assertNotNull(nextStarted(AlarmSetOreoService50.class, true));
    }

    @Test
    public void pausedAppStaysStoppedAfterBoot() {
        // A false "dousatyuu" is the paused state, which both receivers must respect.
        prefs().edit().putBoolean("dousatyuu", false).apply();
        new StartupReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        new UpdateBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void alarmRearmsFiveMinutesAheadAndStartsDetectionUnlessInitial() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        Robolectric.buildService(AlarmSetOreoService50.class, new Intent().putExtra("initial_set", true)).create().startCommand(0, 1);
        long at = alarms.getNextScheduledAlarm().triggerAtTime;
        // 300_000 ms is five minutes, and the window allows for time passing while the service
        // ran.
        assertTrue(at >= before + 300_000 && at <= System.currentTimeMillis() + 300_000);
        // With "initial_set" true the service only arms the alarm, because the boot receiver
        // already started detection.
        assertNull(nextStarted(DetectService.class, true));

        Robolectric.buildService(AlarmSetOreoService50.class, new Intent()).create().startCommand(0, 1);
        assertNotNull(nextStarted(DetectService.class, true));
    }
}
