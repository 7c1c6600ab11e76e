package jp.gartenia.android.speed_changer;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.math.BigDecimal;
import java.util.Arrays;

import app.settings.AppHelper;

import jp.gartenia.android.speed_changer_trial.R;

/**
 * Works the video app in front as the user would: sets the speed the panel stored through the
 * player's menus, opens its quality menu or closes the video, brings the controller's entry
 * overlay back, and skips and mutes YouTube ads.
 */
public class Access extends AccessibilityService {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SharedPreferences prefs = null;
    public final Runnable showControllerTask = this::showController;

    @Override
    public void onInterrupt() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences("app", MODE_PRIVATE);
        if (intent != null && intent.getBooleanExtra("controller_timer_stop", false)) {
            handler.removeCallbacks(showControllerTask);
        } else if (intent != null && intent.getBooleanExtra("controller_timer", false)) {
            scheduleController();
        } else {
            applyChoice();
        }
        return START_NOT_STICKY;
    }

    public void scheduleController() {
        handler.removeCallbacks(showControllerTask);
        handler.postDelayed(showControllerTask, 1000);
    }

    // The entry overlay that EdgeSwipe selects, while a watched app is running.
    public void showController() {
        if (prefs.getBoolean("youtube_running", false) || prefs.getBoolean("netflix_running", false) || prefs.getBoolean("hulu_running", false)) {
            startService(new Intent(getApplicationContext(), prefs.getBoolean("EdgeSwipe", true) ? SlideTabService.class : FloatButtonService.class));
        }
    }

    // Does what the speed panel stored just before: close, quality or speed.
    public void applyChoice() {
        boolean quality = prefs.getBoolean("quality", false);
        int menu = 0;
        int normal = 0;
        if (prefs.getBoolean("youtube_running", false)) {
            menu = quality ? R.array.youtube_quality_menu : R.array.youtube_speed_menu;
            normal = R.string.youtube_normal;
        } else if (prefs.getBoolean("netflix_running", false)) {
            menu = quality ? 0 : R.array.netflix_speed_menu;
            normal = R.string.netflix_normal;
        } else if (prefs.getBoolean("hulu_running", false)) {
            menu = quality ? R.array.hulu_quality_menu : R.array.hulu_speed_menu;
            normal = R.string.hulu_normal;
        }
        if (prefs.getBoolean("video_close", false)) {
            performGlobalAction(GLOBAL_ACTION_BACK);
        } else if (menu != 0) {
            String[] steps = getResources().getStringArray(menu);
            if (!quality) {
                // The speed item: 150 gives "1.5x", 25 gives "0.25x", 100 the player's normal item.
                int speed = prefs.getInt("speed", 100);
                steps = Arrays.copyOf(steps, steps.length + 1);
                steps[steps.length - 1] = speed == 100 ? getString(normal)
                        : getString(R.string.speed_label, new BigDecimal(speed).movePointLeft(2).stripTrailingZeros().toPlainString());
            }
            clickThrough(steps, 0);
        }
        if (!prefs.getBoolean("button_always_show", false)) {
            scheduleController();
        }
    }

    // Clicks the step's node, then waits for the app to redraw before the next step.
    public void clickThrough(String[] steps, int step) {
        AccessibilityNodeInfo node = findNode(getRootInActiveWindow(), steps[step]);
        if (node == null) {
            AppHelper.reportNotFound(this, steps[step]);
            return;
        }
        click(node);
        if (step + 1 < steps.length) {
            handler.postDelayed(() -> clickThrough(steps, step + 1), 500);
        }
    }

    // Matches the label against text, content description or the end of the view id.
    public static AccessibilityNodeInfo findNode(AccessibilityNodeInfo node, String label) {
        if (node == null) {
            return null;
        }
        String id = node.getViewIdResourceName();
        if (label.equals(String.valueOf(node.getText())) || label.equals(String.valueOf(node.getContentDescription()))
                || (id != null && id.endsWith("/" + label))) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findNode(node.getChild(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Menu labels are often not clickable themselves: the click goes to the nearest clickable one.
    public static void click(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo target = node;
        while (target != null && !target.isClickable()) {
            target = target.getParent();
        }
        (target == null ? node : target).performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        prefs = getSharedPreferences("app", MODE_PRIVATE);
        AccessibilityNodeInfo root = prefs.getBoolean("youtube_running", false) ? getRootInActiveWindow() : null;
        AccessibilityNodeInfo skip = findNode(root, getString(R.string.youtube_skip_ad));
        boolean ad = skip != null || findNode(root, getString(R.string.youtube_ad)) != null;
        // Muted while an ad shows, restored after it (also when the mute setting went off meanwhile).
        if (ad != AppHelper.isMuted && (AppHelper.isMuted || prefs.getBoolean("youtube_ad_mute", true))) {
            AppHelper.isMuted = ad;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    ad ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        }
        // One skip a second at most, while the player redraws. The trial skips 10 ads a day.
        if (skip != null && skip.isVisibleToUser() && prefs.getBoolean("youtube_ad_auto_skip", true)
                && System.currentTimeMillis() - AppHelper.lastSkipTime > 1000) {
            AppHelper.lastSkipTime = System.currentTimeMillis();
            if (AppHelper.getDailySkipCount(this) < 10) {
                click(skip);
                AppHelper.incrementSkipCount(this);
            } else if (prefs.getBoolean("dousatyuu", true)) {
                startService(new Intent(getApplicationContext(), TrialService.class));
            }
        }
    }
}
