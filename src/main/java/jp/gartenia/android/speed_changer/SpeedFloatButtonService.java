/*
 * Runs a floating row of playback buttons as a system overlay window and turns each tap into
 * stored preferences plus a start of the Access service. On every start command or configuration
 * change, setupFloatView removes any previous overlay. It then inflates one of nine layouts,
 * chosen by the youtube_running, netflix_running or hulu_running flag and the size setting, adds
 * it through WindowManager, applies opacity, premium badges and per-speed visibility, and wires
 * clicks. Each click handler writes "speed", "quality" or "video_close" into the "app"
 * preferences, may zoom the overlay out and stop the service, and starts Access 100 ms later. The
 * isClosing flag is shared by hideAndStopService, animateHideButton and onDestroy, so the zoom-out
 * runs at most once per instance.
 */
package jp.gartenia.android.speed_changer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.settings.AppHelper;

import jp.gartenia.android.speed_changer_trial.R;

/**
 * A started, unbound service. On Android O and later it moves to the foreground in onCreate, and
 * START_STICKY from onStartCommand asks the system to recreate it after it is killed.
 */
public class SpeedFloatButtonService extends Service {
    /**
     * Set once the zoom-out has begun and never cleared in this class, so a second hide request or
     * onDestroy does not replay the animation or post a second stop. A new service instance starts
     * again with false.
     */
    public boolean isClosing = false;
    /**
     * Root of the overlay inflated in setupFloatView. On the first build it stays null if no
     * running flag is set or size is not 1, 2 or 3; on later builds it then keeps the previous
     * view. removeFloatView and the next setupFloatView detach whatever it holds.
     */
    public View floatView = null;
    /**
     * Fetched in setupFloatView, so it is null until the first start command; a removeView call
     * before then throws and is swallowed by the surrounding catch.
     */
    public WindowManager windowManager = null;
    public WindowManager.LayoutParams layoutParams = null;//レイアウトのレイアウトパラメータ
    /**
     * Created from this service in setupFloatView and used only to inflate the overlay layouts.
     */
    public LayoutInflater inflater = null;
    /**
     * The "app" preferences file, assigned in setupFloatView before any listener is wired, so
     * every click handler that reads or edits it runs after it is set.
     */
    public SharedPreferences prefs = null;

    // プレミアムバッジ
    public ImageView premium25Badge;
    /**
     * Each badge field is filled only by the branches whose layout has that badge: all five for
     * youtube_running, 50 and 150 for netflix_running, 150 and 175 for hulu_running. The others
     * keep whatever an earlier build left in them.
     */
    public ImageView premium50Badge;
    public ImageView premium150Badge;
    public ImageView premium175Badge;
    public ImageView premium200Badge;

    /**
     * The view with id zentai, which receives the zoom-in in showFloatButton and the zoom-out in
     * hideAndStopService and animateHideButton.
     */
    public RelativeLayout wholeLayout;
    /**
     * What each button stands for depends on the branch. For youtube_running, speedButtonN carries
     * the speed 25×N (button6 → 150). For netflix_running it is 25×(N+1) (button1 → 50), and for
     * hulu_running 25×(N+2) (button1 → 75), matching the customize_ keys and handlers wired in
     * setupFloatView.
     */
    public RelativeLayout speedButton1;
    public RelativeLayout speedButton2;
    public RelativeLayout speedButton3;
    public RelativeLayout speedButton4;
    public RelativeLayout speedButton5;
    public RelativeLayout speedButton6;
    public RelativeLayout speedButton7;
    public RelativeLayout speedButton8;
    /**
     * Looked up only in the youtube_running and hulu_running branches; the netflix_running layout
     * is given no quality listener.
     */
    public RelativeLayout qualityButton;
    /**
     * Its click goes to the timer handlers, which always hide the overlay and pass the
     * controller_timer extra to Access.
     */
    public LinearLayout closeLayout;
    /**
     * Wired to a video-close handler in all three branches, but given the opacity alpha only in
     * the youtube_running branch.
     */
    public RelativeLayout videoCloseLayout;


    /**
     * Bound to qualityButton in the youtube_running layout. Sets quality and clears video_close so
     * only one action flag is true; "speed" keeps its previous value. With button_always_show
     * false it starts the zoom-out and stop, and in either case Access is started 100 ms later.
     */
    private void onQualityClick(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("quality", true);
        edit.putBoolean("video_close", false);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // these values are already visible to readers of the same preferences before the delayed
        // start below.
        edit.apply();
        // button_always_show defaults to false, so unless it was stored as true the overlay closes
        // after every tap.
        if (!prefs.getBoolean("button_always_show", false)) {
            hideAndStopService();
        }
        // hideAndStopService also posts with a 100 ms delay, and posts first, so on the same main
        // looper its stopSelf callback is queued ahead of this start.
        new Handler().postDelayed(this::openAccessQuality, 100);
    }

    /**
     * The request itself travels through the preferences written just before; the intent carries
     * only the target and a flag. getApplicationContext keeps the intent independent of this
     * service instance, which may already be stopping when this runs.
     */
    private void openAccessQuality() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton4 (customize_100) in the youtube_running layout. Stores 100 under
     * "speed" and clears both video_close and quality, so Access starts with a plain speed
     * request. The other speed handlers differ only in the stored value and the button they are
     * bound to.
     */
    private void onSpeed100Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",100);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessSpeed100, 100);
    }

    /**
     * Same body as the other non-timer openers; the chosen speed is passed only through
     * preferences, not the intent.
     */
    private void openAccessSpeed100() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton3 (customize_75) in the youtube_running layout; stores 75.
     */
    private void onSpeed75Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",75);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessSpeed75, 100);
    }

    private void openAccessSpeed75() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to closeLayout in the youtube_running layout. Unlike the speed handlers it ignores
     * button_always_show and always hides and stops the service, and it leaves "speed" untouched
     * while clearing both action flags.
     */
    private void onTimerClick(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("quality",false);
        edit.putBoolean("video_close", false);
        edit.apply();
        // Called unconditionally, so the overlay is gone whenever the timer path is taken.
        hideAndStopService();
        new Handler().postDelayed(this::openAccessTimer, 100);
    }

    /**
     * The controller_timer extra, set to true here and in the other two timer openers, is the only
     * data this service puts in an intent; every other request goes through preferences alone.
     */
    private void openAccessTimer() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.putExtra("controller_timer", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton2 (customize_50) in the youtube_running layout; its premium50 badge
     * shows when neither subscribed nor lifetime is true, while this handler checks neither flag.
     */
    private void onSpeed50Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",50);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessSpeed50, 100);
    }

    private void openAccessSpeed50() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton1 (customize_25) in the youtube_running layout, the lowest value
     * offered; premium25 is its badge.
     */
    private void onSpeed25Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",25);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessSpeed25, 100);
    }

    private void openAccessSpeed25() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton6 (customize_150) in the youtube_running layout; premium150 is its
     * badge.
     */
    private void onSpeed150Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",150);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessSpeed150, 100);
    }

    private void openAccessSpeed150() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton5 (customize_125) in the youtube_running layout, which has no premium
     * badge for this value.
     */
    private void onSpeed125Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",125);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessSpeed125, 100);
    }

    private void openAccessSpeed125() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton7 (customize_175) in the youtube_running layout; premium175 is its
     * badge.
     */
    private void onSpeed175Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",175);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessSpeed175, 100);
    }

    private void openAccessSpeed175() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton8 (customize_200) in the youtube_running layout, the highest value
     * offered; premium200 is its badge.
     */
    private void onSpeed200Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",200);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessSpeed200, 100);
    }

    private void openAccessSpeed200() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to videoCloseLayout in the youtube_running layout. Sets video_close, clears quality
     * and leaves "speed" as stored.
     */
    private void onVideoCloseClick(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("video_close", true);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessVideoClose, 100);
    }

    private void openAccessVideoClose() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Same preference writes and close rule as onVideoCloseClick; bound to videoCloseLayout in the
     * netflix_running layout.
     */
    private void onNetflixVideoCloseClick(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("video_close", true);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessNetflixVideoClose, 100);
    }

    private void openAccessNetflixVideoClose() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton1 (customize_50) in the netflix_running layout; stores 50 and clears
     * both action flags.
     */
    private void onNetflixSpeed50Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",50);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessNetflixSpeed50, 100);
    }

    private void openAccessNetflixSpeed50() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton2 (customize_75) in the netflix_running layout.
     */
    private void onNetflixSpeed75Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",75);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessNetflixSpeed75, 100);
    }

    private void openAccessNetflixSpeed75() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton3 (customize_100) in the netflix_running layout.
     */
    private void onNetflixSpeed100Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",100);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessNetflixSpeed100, 100);
    }

    private void openAccessNetflixSpeed100() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton4 (customize_125) in the netflix_running layout.
     */
    private void onNetflixSpeed125Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",125);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessNetflixSpeed125, 100);
    }

    private void openAccessNetflixSpeed125() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton5 (customize_150) in the netflix_running layout, the highest value that
     * layout offers.
     */
    private void onNetflixSpeed150Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",150);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessNetflixSpeed150, 100);
    }

    private void openAccessNetflixSpeed150() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to closeLayout in the netflix_running layout; like onTimerClick it always hides and
     * stops the service regardless of button_always_show.
     */
    private void onNetflixTimerClick(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("quality", false);
        edit.putBoolean("video_close", false);
        edit.apply();
        hideAndStopService();
        new Handler().postDelayed(this::openAccessNetflixTimer, 100);
    }

    /**
     * Sends the same controller_timer extra as openAccessTimer.
     */
    private void openAccessNetflixTimer() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.putExtra("controller_timer", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    // huluの場合
    private void onHuluSpeed75Click(View view) {
        // Bound to speedButton1 (customize_75) of the hulu_running layout, whose lowest value is
        // 75.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",75);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessHuluSpeed75, 100);
    }

    private void openAccessHuluSpeed75() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton2 (customize_100) in the hulu_running layout.
     */
    private void onHuluSpeed100Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",100);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessHuluSpeed100, 100);
    }

    private void openAccessHuluSpeed100() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to speedButton3 (customize_125) in the hulu_running layout.
     */
    private void onHuluSpeed125Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",125);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessHuluSpeed125, 100);
    }

    /**
     * The try drops any exception from startService, for example the IllegalStateException Android
     * O and later can raise for a background service start, instead of letting it reach the main
     * looper. Several other openers have no such guard.
     */
    private void openAccessHuluSpeed125() {
        try {
            Intent intent = new Intent(getApplicationContext(), Access.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Bound to speedButton4 (customize_150) in the hulu_running layout; premium150 is its badge.
     */
    private void onHuluSpeed150Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",150);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessHuluSpeed150, 100);
    }

    private void openAccessHuluSpeed150() {
        try {
            Intent intent = new Intent(getApplicationContext(), Access.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Bound to speedButton5 (customize_175) in the hulu_running layout; premium175 is its badge.
     */
    private void onHuluSpeed175Click(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("speed",175);
        edit.putBoolean("video_close", false);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessHuluSpeed175, 100);
    }

    private void openAccessHuluSpeed175() {
        try {
            Intent intent = new Intent(getApplicationContext(), Access.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Bound to closeLayout in the hulu_running layout; always hides and stops the service.
     */
    private void onHuluTimerClick(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("quality", false);
        edit.putBoolean("video_close", false);
        edit.apply();
        hideAndStopService();
        new Handler().postDelayed(this::openAccessHuluTimer, 100);
    }

    /**
     * Adds controller_timer like the other timer openers, inside the same guard used by the hulu
     * speed openers.
     */
    private void openAccessHuluTimer() {
        try {
            Intent intent = new Intent(getApplicationContext(), Access.class);
            intent.putExtra("controller_timer", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Bound to videoCloseLayout in the hulu_running layout; sets video_close and clears quality.
     */
    private void onHuluVideoCloseClick(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("video_close", true);
        edit.putBoolean("quality", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show",false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessHuluVideoClose, 100);
    }

    private void openAccessHuluVideoClose() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Bound to qualityButton in the hulu_running layout; same writes as onQualityClick.
     */
    private void onHuluQualityClick(View view) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("quality", true);
        edit.putBoolean("video_close", false);
        edit.apply();
        if (!prefs.getBoolean("button_always_show", false)) {
            hideAndStopService();
        }
        new Handler().postDelayed(this::openAccessHuluQuality, 100);
    }

    private void openAccessHuluQuality() {
        Intent intent = new Intent(getApplicationContext(), Access.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Plays a 100 ms zoom-out on wholeLayout and posts stopSelf after the same 100 ms, so the
     * animation can end before onDestroy. isClosing makes repeated taps during that window add no
     * second stop. Because the flag is already true, onDestroy then skips its own animation and
     * only removes the view 90 ms later. An exception from the animation is swallowed, and the
     * stop is still posted.
     */
    public void hideAndStopService() {
        if (!isClosing) {
            isClosing = true;
            try {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .playOn(wholeLayout);
            } catch (Exception e) {
                e.getStackTrace();
            }
            new Handler().postDelayed(this::stopServiceSafely, 100);
        }
    }

    /**
     * stopSelf leads the system to call onDestroy, which detaches the overlay window; the try
     * keeps a failure here from reaching the main looper.
     */
    private void stopServiceSafely() {
        try {
            stopSelf();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Returning null means no client can bind; the service is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Rebuilds the overlay from scratch on any configuration change, such as a rotation, and
     * re-reads every preference; setupFloatView removes the old window first, so two windows do
     * not stack.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setupFloatView();
    }

    // サービスの開始時に呼び出し
    @Override
    public void onCreate() {
        super.onCreate();
        // On O and later the service is promoted to the foreground with the notification built by
        // AppHelper, under the fixed id 111111; below O it runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = AppHelper.createNotification(getApplicationContext()).build();
            startForeground(111111, notification);
        }
    }

    // サービスを終了する際に呼び出し
    @Override
    public void onDestroy() {
        // If no hide has run yet, for example when the system or another component stops the
        // service, the zoom-out is played here. In both cases the window is removed 90 ms later,
        // slightly before the 100 ms animation would end.
        super.onDestroy();
        try {
            if (!isClosing) {
                animateHideButton();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The posted callback still runs on the main looper after onDestroy returns, because it
        // holds a reference to this instance.
        new Handler().postDelayed(this::removeFloatView, 90);
    }
    /**
     * Uses the windowManager and floatView from the latest setupFloatView. If the view was never
     * attached, for instance after a failed addView, removeView throws and the error is swallowed.
     */
    private void removeFloatView() {
        try {
            windowManager.removeView(this.floatView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Same zoom-out as hideAndStopService without scheduling a stop. Setting isClosing first means
     * a later hideAndStopService call does nothing at all, including not posting stopSelf.
     */
    public void animateHideButton() {
        try {
            if (!isClosing) {
                isClosing = true;
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .playOn(wholeLayout);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Every start command, including repeated startService calls while already running, rebuilds
     * the overlay with current preferences. After a START_STICKY restart the intent passed is
     * null, but the intent is not read here.
     */
    @SuppressLint("ClickableViewAccessibility")// サービス開始の際に呼び出し
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.setupFloatView();
        return START_STICKY;
    }

    /**
     * Steps run in a fixed order: remove the old window; obtain prefs, inflater and windowManager;
     * build the layout params; inflate a layout; add the window; look up and wire views; schedule
     * the zoom-in. Most steps have their own try, so a failure skips only that step. Lines without
     * one, such as the netflix_running and hulu_running visibility and listener calls, throw into
     * the outer catch, and then scheduleShowButton is not reached.
     */
    public void setupFloatView() {
        try {
            try {
                // On the first call windowManager is still null, so this throws and is swallowed;
                // on later calls it detaches the window added by the previous build before a new
                // one is made.
                windowManager.removeView(this.floatView);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Preferences are re-read on every build, so changes to size, opacity, badges or
            // customize_ keys take effect on the next start command or configuration change.
            prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
            try {
                this.inflater = LayoutInflater.from(this);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                this.windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // レイアウトパラメータの作成
            try {
                // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older
                // versions use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE keeps key focus with the app
                // underneath, and FLAG_NOT_TOUCH_MODAL lets touches outside the buttons reach
                // windows behind.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            PixelFormat.TRANSLUCENT);
                } else {
                    this.layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            PixelFormat.TRANSLUCENT);
                }
                this.layoutParams.gravity = Gravity.START;//START側に貼り付け
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                this.windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // Flags are tested in this order, so if several are true the youtube_running
                // layout wins, then netflix_running, then hulu_running. With none set nothing is
                // inflated and floatView keeps its previous value.
                if (prefs.getBoolean("youtube_running", false)) {
                    try {
                        // size 1, 2 and 3 pick the small, standard and large variants, with 2 as
                        // the default when nothing is stored. Any other value inflates nothing.
                        if (prefs.getInt("size", 2) == 1) {
                            this.floatView = inflater.inflate(R.layout.speed_float_button_detail_small, null);
                        } else if (prefs.getInt("size", 2) == 2) {
                            this.floatView = inflater.inflate(R.layout.speed_float_button_detail, null);
                        } else if (prefs.getInt("size", 2) == 3) {
                            this.floatView = inflater.inflate(R.layout.speed_float_button_detail_large, null);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else if (prefs.getBoolean("netflix_running", false)) {
                    try {
                        if (prefs.getInt("size", 2) == 1) {
                            this.floatView = inflater.inflate(R.layout.speed_float_button_detail_netflix_small, null);
                        } else if (prefs.getInt("size", 2) == 2) {
                            this.floatView = inflater.inflate(R.layout.speed_float_button_detail_netflix, null);
                        } else if (prefs.getInt("size", 2) == 3) {
                            this.floatView = inflater.inflate(R.layout.speed_float_button_detail_netflix_large, null);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else if (prefs.getBoolean("hulu_running", false)) {
                    try {
                        if (prefs.getInt("size", 2) == 1) {
                            this.floatView = inflater.inflate(R.layout.speed_float_button_detail_hulu_small, null);
                        } else if (prefs.getInt("size", 2) == 2) {
                            this.floatView = inflater.inflate(R.layout.speed_float_button_detail_hulu, null);
                        } else if (prefs.getInt("size", 2) == 3) {
                            this.floatView = inflater.inflate(R.layout.speed_float_button_detail_hulu_large, null);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                // The view and parameters built above are attached as a separate window; the catch
                // below handles a refused add.
                this.windowManager.addView(this.floatView, this.layoutParams);
            } catch (Exception e) {
                // Without its window (no overlay permission) the service has nothing to show.
                stopSelf();
            }
            // The branch test repeats the one used for inflation, so the ids looked up here belong
            // to the layout just inflated. stopSelf above does not end this method, so these
            // lookups still run after a failed add.
            if (prefs.getBoolean("youtube_running",false)) {
                try {
                    wholeLayout = this.floatView.findViewById(R.id.zentai);
                    qualityButton = this.floatView.findViewById(R.id.button_quarity);
                    speedButton1 = this.floatView.findViewById(R.id.button1);
                    speedButton2 = this.floatView.findViewById(R.id.button2);
                    speedButton3 = this.floatView.findViewById(R.id.button3);
                    speedButton4 = this.floatView.findViewById(R.id.button4);
                    speedButton5 = this.floatView.findViewById(R.id.button5);
                    speedButton6 = this.floatView.findViewById(R.id.button6);
                    speedButton7 = this.floatView.findViewById(R.id.button7);
                    speedButton8 = this.floatView.findViewById(R.id.button8);
                    videoCloseLayout = this.floatView.findViewById(R.id.video_close);
                    premium25Badge = this.floatView.findViewById(R.id.premium25);
                    premium50Badge = this.floatView.findViewById(R.id.premium50);
                    premium150Badge = this.floatView.findViewById(R.id.premium150);
                    premium175Badge = this.floatView.findViewById(R.id.premium175);
                    premium200Badge = this.floatView.findViewById(R.id.premium200);
                    // プレミアムバッジの表示制御
                    if (!prefs.getBoolean("subscribed", false) && !prefs.getBoolean("lifetime", false)) {
                        premium25Badge.setVisibility(View.VISIBLE);
                        premium50Badge.setVisibility(View.VISIBLE);
                        premium150Badge.setVisibility(View.VISIBLE);
                        premium175Badge.setVisibility(View.VISIBLE);
                        premium200Badge.setVisibility(View.VISIBLE);
                    } else {
                        premium25Badge.setVisibility(View.GONE);
                        premium50Badge.setVisibility(View.GONE);
                        premium150Badge.setVisibility(View.GONE);
                        premium175Badge.setVisibility(View.GONE);
                        premium200Badge.setVisibility(View.GONE);
                    }
                    closeLayout = this.floatView.findViewById(R.id.close);
                    // The stored opacity becomes the view alpha: 60 gives 0.6 and the default 100
                    // gives 1.0. The variable is a float, so the division keeps the fraction
                    // instead of truncating 60/100 to 0.
                    float progress3_button = (prefs.getInt("opacity", 100));
                    float alpha3_button = progress3_button / 100;
                    qualityButton.setAlpha(alpha3_button);
                    speedButton1.setAlpha(alpha3_button);
                    speedButton2.setAlpha(alpha3_button);
                    speedButton3.setAlpha(alpha3_button);
                    speedButton4.setAlpha(alpha3_button);
                    speedButton5.setAlpha(alpha3_button);
                    speedButton6.setAlpha(alpha3_button);
                    speedButton7.setAlpha(alpha3_button);
                    speedButton8.setAlpha(alpha3_button);
                    videoCloseLayout.setAlpha(alpha3_button);
                    closeLayout.setAlpha(alpha3_button);
                    // customize_ keys default to true, so a button is hidden only when its key was
                    // stored as false. Here speedButtonN pairs with customize_(25×N), so button3
                    // follows customize_75.
                    if (!prefs.getBoolean("customize_25", true)) {
                        speedButton1.setVisibility(View.GONE);
                    }
                    if (!prefs.getBoolean("customize_50", true)) {
                        speedButton2.setVisibility(View.GONE);
                    }
                    if (!prefs.getBoolean("customize_75", true)) {
                        speedButton3.setVisibility(View.GONE);
                    }
                    if (!prefs.getBoolean("customize_100", true)) {
                        speedButton4.setVisibility(View.GONE);
                    }
                    if (!prefs.getBoolean("customize_125", true)) {
                        speedButton5.setVisibility(View.GONE);
                    }
                    if (!prefs.getBoolean("customize_150", true)) {
                        speedButton6.setVisibility(View.GONE);
                    }
                    if (!prefs.getBoolean("customize_175", true)) {
                        speedButton7.setVisibility(View.GONE);
                    }
                    if (!prefs.getBoolean("customize_200", true)) {
                        speedButton8.setVisibility(View.GONE);
                    }
                    qualityButton.setOnClickListener(this::onQualityClick);
                    speedButton1.setOnClickListener(this::onSpeed25Click);
                    speedButton2.setOnClickListener(this::onSpeed50Click);
                    speedButton3.setOnClickListener(this::onSpeed75Click);
                    speedButton4.setOnClickListener(this::onSpeed100Click);
                    speedButton5.setOnClickListener(this::onSpeed125Click);
                    speedButton6.setOnClickListener(this::onSpeed150Click);
                    speedButton7.setOnClickListener(this::onSpeed175Click);
                    speedButton8.setOnClickListener(this::onSpeed200Click);
                    videoCloseLayout.setOnClickListener(this::onVideoCloseClick);
                    // closeLayout goes to the timer handler, which always closes the overlay
                    // before starting Access.
                    closeLayout.setOnClickListener(this::onTimerClick);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else if (prefs.getBoolean("netflix_running", false)) {
                try {
                    wholeLayout = this.floatView.findViewById(R.id.zentai);
                    speedButton1 = this.floatView.findViewById(R.id.button1);
                    speedButton2 = this.floatView.findViewById(R.id.button2);
                    speedButton3 = this.floatView.findViewById(R.id.button3);
                    speedButton4 = this.floatView.findViewById(R.id.button4);
                    speedButton5 = this.floatView.findViewById(R.id.button5);
                    closeLayout = this.floatView.findViewById(R.id.close);
                    videoCloseLayout = this.floatView.findViewById(R.id.video_close);
                    premium50Badge = this.floatView.findViewById(R.id.premium50);
                    premium150Badge = this.floatView.findViewById(R.id.premium150);
                    // プレミアムバッジの表示制御
                    if (!prefs.getBoolean("subscribed", false) && !prefs.getBoolean("lifetime", false)) {
                        premium50Badge.setVisibility(View.VISIBLE);
                        premium150Badge.setVisibility(View.VISIBLE);
                    } else {
                        premium50Badge.setVisibility(View.GONE);
                        premium150Badge.setVisibility(View.GONE);
                    }
                    // Same opacity math as above. In this branch videoCloseLayout is left at its
                    // layout alpha.
                    float progress3_button = (prefs.getInt("opacity", 100));
                    float alpha3_button = progress3_button / 100;
                    speedButton1.setAlpha(alpha3_button);
                    speedButton2.setAlpha(alpha3_button);
                    speedButton3.setAlpha(alpha3_button);
                    speedButton4.setAlpha(alpha3_button);
                    speedButton5.setAlpha(alpha3_button);
                    closeLayout.setAlpha(alpha3_button);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // These calls sit outside the inner try, so if a lookup above failed they throw
                // into the outer catch, which also skips scheduleShowButton. speedButtonN pairs
                // with customize_(25×(N+1)), so button1 follows customize_50.
                if (!prefs.getBoolean("customize_50", true)) {
                    speedButton1.setVisibility(View.GONE);
                }
                if (!prefs.getBoolean("customize_75", true)) {
                    speedButton2.setVisibility(View.GONE);
                }
                if (!prefs.getBoolean("customize_100", true)) {
                    speedButton3.setVisibility(View.GONE);
                }
                if (!prefs.getBoolean("customize_125", true)) {
                    speedButton4.setVisibility(View.GONE);
                }
                if (!prefs.getBoolean("customize_150", true)) {
                    speedButton5.setVisibility(View.GONE);
                }
                // Handler order matches the customize_ pairing above, with button1 to button5
                // going to the 50 to 150 handlers.
                videoCloseLayout.setOnClickListener(this::onNetflixVideoCloseClick);
                speedButton1.setOnClickListener(this::onNetflixSpeed50Click);
                speedButton2.setOnClickListener(this::onNetflixSpeed75Click);
                speedButton3.setOnClickListener(this::onNetflixSpeed100Click);
                speedButton4.setOnClickListener(this::onNetflixSpeed125Click);
                speedButton5.setOnClickListener(this::onNetflixSpeed150Click);
                closeLayout.setOnClickListener(this::onNetflixTimerClick);
            }
            else if (prefs.getBoolean("hulu_running", false)) {
                try {
                    // Mirrors the netflix_running branch but also looks up qualityButton, and its
                    // badges are 150 and 175.
                    wholeLayout = this.floatView.findViewById(R.id.zentai);
                    qualityButton = this.floatView.findViewById(R.id.button_quarity);
                    speedButton1 = this.floatView.findViewById(R.id.button1);
                    speedButton2 = this.floatView.findViewById(R.id.button2);
                    speedButton3 = this.floatView.findViewById(R.id.button3);
                    speedButton4 = this.floatView.findViewById(R.id.button4);
                    speedButton5 = this.floatView.findViewById(R.id.button5);
                    closeLayout = this.floatView.findViewById(R.id.close);
                    videoCloseLayout = this.floatView.findViewById(R.id.video_close);
                    premium150Badge = this.floatView.findViewById(R.id.premium150);
                    premium175Badge = this.floatView.findViewById(R.id.premium175);
                    // プレミアムバッジの表示制御
                    if (!prefs.getBoolean("subscribed", false) && !prefs.getBoolean("lifetime", false)) {
                        premium150Badge.setVisibility(View.VISIBLE);
                        premium175Badge.setVisibility(View.VISIBLE);
                    } else {
                        premium150Badge.setVisibility(View.GONE);
                        premium175Badge.setVisibility(View.GONE);
                    }
                    // Same opacity math; qualityButton is faded here too, videoCloseLayout is not.
                    float progress3_button = (prefs.getInt("opacity", 100));
                    float alpha3_button = progress3_button / 100;
                    qualityButton.setAlpha(alpha3_button);
                    speedButton1.setAlpha(alpha3_button);
                    speedButton2.setAlpha(alpha3_button);
                    speedButton3.setAlpha(alpha3_button);
                    speedButton4.setAlpha(alpha3_button);
                    speedButton5.setAlpha(alpha3_button);
                    closeLayout.setAlpha(alpha3_button);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // speedButtonN pairs with customize_(25×(N+2)), so button1 follows customize_75
                // and button5 customize_175. Like the netflix_running branch, these calls run
                // outside the inner try.
                if (!prefs.getBoolean("customize_75", true)) {
                    speedButton1.setVisibility(View.GONE);
                }
                if (!prefs.getBoolean("customize_100", true)) {
                    speedButton2.setVisibility(View.GONE);
                }
                if (!prefs.getBoolean("customize_125", true)) {
                    speedButton3.setVisibility(View.GONE);
                }
                if (!prefs.getBoolean("customize_150", true)) {
                    speedButton4.setVisibility(View.GONE);
                }
                if (!prefs.getBoolean("customize_175", true)) {
                    speedButton5.setVisibility(View.GONE);
                }
                videoCloseLayout.setOnClickListener(this::onHuluVideoCloseClick);
                // qualityButton is wired in this branch and in the youtube_running one, each to
                // its own quality handler that writes the same preferences.
                qualityButton.setOnClickListener(this::onHuluQualityClick);
                speedButton1.setOnClickListener(this::onHuluSpeed75Click);
                speedButton2.setOnClickListener(this::onHuluSpeed100Click);
                speedButton3.setOnClickListener(this::onHuluSpeed125Click);
                speedButton4.setOnClickListener(this::onHuluSpeed150Click);
                speedButton5.setOnClickListener(this::onHuluSpeed175Click);
                closeLayout.setOnClickListener(this::onHuluTimerClick);
            }

            try {
                // Runs only if every earlier step either succeeded or was caught by its own inner
                // try.
                scheduleShowButton();
            } catch (Exception e) {
                e.getStackTrace();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * The 10 ms delay moves the zoom-in to a later main-looper pass, after setupFloatView has
     * returned and the window has been added.
     */
    public void scheduleShowButton() {
        new Handler().postDelayed(this::showFloatButton, 10);
    }

    /**
     * Visibility is set before the 200 ms zoom-in starts, so the animation plays on a shown view.
     * If no branch ever assigned wholeLayout, the null access throws and is swallowed.
     */
    private void showFloatButton() {
        try {
            wholeLayout.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.ZoomIn)
                    .duration(200)
                    .playOn(wholeLayout);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
