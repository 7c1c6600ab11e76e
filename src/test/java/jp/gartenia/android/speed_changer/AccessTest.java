package jp.gartenia.android.speed_changer;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The video apps' screens are node trees built here, as the players would show them. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    private Access service;
    private AccessibilityNodeInfo root;

    @Before
    public void setUp() {
        reset();
        service = Robolectric.buildService(Access.class).create().get();
        root = AccessibilityNodeInfo.obtain();
        shadowOf(service).setRootInActiveWindow(root);
    }

    // A clickable node under the root, found by its text or description.
    private AccessibilityNodeInfo add(AccessibilityNodeInfo parent, String text, String description, boolean clickable) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setContentDescription(description);
        node.setClickable(clickable);
        node.setVisibleToUser(true);
        shadowOf(parent).addChild(node);
        return node;
    }

    private static boolean clicked(AccessibilityNodeInfo node) {
        return shadowOf(node).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void youtubeSpeedClicksOptionsSpeedMenuAndItsItemInTurn() {
        prefs().edit().putBoolean("youtube_running", true).putInt("speed", 150).apply();
        AccessibilityNodeInfo options = add(root, null, "More options", true);
        AccessibilityNodeInfo speedRow = add(root, null, null, true);
        AccessibilityNodeInfo speedLabel = add(speedRow, "Playback speed", null, false);
        AccessibilityNodeInfo item = add(root, "1.5x", null, true);
        start(new Intent());
        assertTrue(clicked(options));
        assertFalse(clicked(speedRow));
        idle(500);
        assertTrue(clicked(speedRow));
        assertFalse(clicked(speedLabel));
        idle(500);
        assertTrue(clicked(item));
        idle(1000);
        assertEquals(SlideTabService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void normalSpeedAndTheOtherAppsUseTheirOwnMenus() {
        prefs().edit().putBoolean("youtube_running", true).putInt("speed", 100).apply();
        add(root, null, "More options", true);
        add(root, "Playback speed", null, true);
        AccessibilityNodeInfo normal = add(root, "Normal", null, true);
        start(new Intent());
        idle(1000);
        assertTrue(clicked(normal));

        prefs().edit().putBoolean("youtube_running", false).putBoolean("netflix_running", true).putInt("speed", 75).apply();
        AccessibilityNodeInfo netflixSpeed = add(root, "Speed", null, true);
        AccessibilityNodeInfo slower = add(root, "0.75x", null, true);
        start(new Intent());
        idle(500);
        assertTrue(clicked(netflixSpeed) && clicked(slower));

        prefs().edit().putBoolean("netflix_running", false).putBoolean("hulu_running", true).putInt("speed", 125).apply();
        AccessibilityNodeInfo settings = add(root, null, "Settings", true);
        AccessibilityNodeInfo faster = add(root, "1.25x", null, true);
        start(new Intent());
        idle(1000);
        assertTrue(clicked(settings) && clicked(faster));
    }

    @Test
    public void missingLabelStopsTheAction() {
        prefs().edit().putBoolean("youtube_running", true).putInt("speed", 200).apply();
        AccessibilityNodeInfo options = add(root, null, "More options", true);
        AccessibilityNodeInfo item = add(root, "2x", null, true);
        start(new Intent());
        idle(2000);
        assertTrue(clicked(options));
        assertFalse(clicked(item));
    }

    @Test
    public void qualityOpensTheQualityMenuAndCloseGoesBack() {
        prefs().edit().putBoolean("hulu_running", true).putBoolean("quality", true).apply();
        add(root, null, "Settings", true);
        AccessibilityNodeInfo quality = add(root, "Quality", null, true);
        start(new Intent());
        idle(500);
        assertTrue(clicked(quality));

        prefs().edit().putBoolean("quality", false).putBoolean("video_close", true).apply();
        start(new Intent());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
    }

    @Test
    public void controllerTimerShowsTheSelectedOverlayAndStopCancelsIt() {
        prefs().edit().putBoolean("netflix_running", true).putBoolean("EdgeSwipe", false).apply();
        start(new Intent().putExtra("controller_timer", true));
        idle(1000);
        assertEquals(FloatButtonService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        start(new Intent().putExtra("controller_timer", true));
        start(new Intent().putExtra("controller_timer_stop", true));
        idle(2000);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void adsAreSkippedCountedAndMutedUntilTheTrialAllowanceIsUsed() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        prefs().edit().putBoolean("youtube_running", true).apply();
        AccessibilityNodeInfo skip = add(root, "Skip ad", null, true);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        assertTrue(clicked(skip));
        assertEquals(1, prefs().getInt("skip_counter", 0));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        root = AccessibilityNodeInfo.obtain();
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        prefs().edit().putInt("skip_counter", 10).apply();
        app.settings.AppHelper.lastSkipTime = 0;
        skip = add(root, "Skip ad", null, true);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        assertFalse(clicked(skip));
        assertEquals(TrialService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void adSettingsOffLeaveTheAdAlone() {
        prefs().edit().putBoolean("youtube_running", true).putBoolean("youtube_ad_auto_skip", false).putBoolean("youtube_ad_mute", false).apply();
        AccessibilityNodeInfo skip = add(root, "Skip ad", null, true);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        assertFalse(clicked(skip));
        assertFalse(((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
