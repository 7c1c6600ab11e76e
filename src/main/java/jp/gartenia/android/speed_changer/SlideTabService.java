/*
 * Shows a tab in a system overlay window at the left edge, slides it in, and slides it out on a
 * tap or a swipe. Each start command or configuration change rebuilds the window. It removes the
 * previous view, sizes new layout params to half the stored screen dimension for the current
 * orientation, inflates and adds the layout, then wires the handle. A tap slides the tab out and
 * stops the service; a swipe does the same and also starts SpeedFloatButtonService. The isHiding
 * flag is shared by both slide-out paths and onDestroy so the out animation plays once, and the
 * window is removed 390 ms after destroy.
 */
package jp.gartenia.android.speed_changer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.settings.AppHelper;

import jp.gartenia.android.speed_changer_trial.R;

// 画面左端にスライドタブをオーバーレイ表示するサービス。
public class SlideTabService extends Service {

    /**
     * Rebuilt on each recreateOverlay call, which fixes its height there and pins it to the start
     * edge with Gravity.START.
     */
    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    public SharedPreferences prefs;
    public LayoutInflater layoutInflater;

    /**
     * Stays null until the first recreateOverlay inflates it, so any removeView before then throws
     * and is caught.
     */
    public View tabView;           // スライドタブのオーバーレイ（slide_tab_detail.xml 全体）
    /**
     * Target of both the SlideInLeft and SlideOutLeft animations.
     */
    public RelativeLayout container;
    public RelativeLayout handleButton; // タップ/スワイプ処理対象

    /**
     * Set when the slide-out animation starts; it stops slideOut and slideOutAndStop from
     * replaying it and tells onDestroy whether it still needs to animate. Nothing in this class
     * sets it back to false.
     */
    public boolean isHiding = false;

    // ================================================================
    // ライフサイクル
    // ================================================================

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Runs on any configuration change, not only rotation, because the window height depends on
     * the orientation read in recreateOverlay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 画面回転時にオーバーレイを再生成（配置/サイズを回転に合わせる）
        recreateOverlay();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 the service enters the foreground with a notification built by AppHelper
        // under id 111111; below that it runs as an ordinary started service.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(111111,
                    AppHelper
                            .createNotification(getApplicationContext())
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After a tap or swipe isHiding is already true, so the animation is not started a second
        // time.
        if (!isHiding) {
            slideOut();
        }
        // Removal waits for most of the 400 ms slide-out; after slideOutAndStop the window
        // disappears about 200 + 390 ms after the tap.
        new android.os.Handler().postDelayed(this::removeTabView, 390);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, including a restart under START_STICKY, discards the old overlay
        // and builds a new one.
        recreateOverlay();
        return START_STICKY; // OSに強制終了された場合は再起動される
    }

    // ================================================================
    // recreateOverlay
    // ================================================================
    @SuppressLint("ClickableViewAccessibility")
    public void recreateOverlay() {
        // Removes the overlay of a previous call so repeated starts don't stack windows; on the
        // first call tabView is null and the exception is caught.
        try { windowManager.removeView(tabView); } catch (Exception e) { e.getStackTrace(); }
        try {
            // The same "app" preferences file the receivers and TrialService use; it supplies the
            // screen metrics read below.
            prefs = getSharedPreferences("app", MODE_PRIVATE);

            try { layoutInflater = LayoutInflater.from(this); } catch (Exception e) { e.getStackTrace(); }
            try { windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); } catch (Exception e) { e.getStackTrace(); }

            // ★ layoutParams は横幅を内容に合わせ、高さを画面の半分に固定
            //   FLAG_NOT_FOCUSABLE: キー入力を別アプリに渡す
            //   FLAG_LAYOUT_NO_LIMITS: 画面外にはみ出せる（左スライドアウト用）
            try {
                // 向きを取得できない場合は横向きとして扱う
                int orientation = Configuration.ORIENTATION_LANDSCAPE;
                try {
                    orientation = getResources().getConfiguration().orientation;
                } catch (Exception e) { e.getStackTrace(); }
                // Any orientation other than landscape, including undefined, is treated as
                // portrait.
                boolean isPortrait = (orientation != Configuration.ORIENTATION_LANDSCAPE);

                // The window height is half of this value, so a stored 2000 gives 1000 px; if the
                // key is absent the value is 0 and the height is 0.
                int displayHeight = isPortrait
                        ? prefs.getInt("metrics_height", 0)
                        : prefs.getInt("metrics_width",  0);

                // TYPE_APPLICATION_OVERLAY is the overlay type accepted from API 26; older
                // versions use TYPE_PHONE with the same size and flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams = new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            displayHeight / 2,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            PixelFormat.TRANSLUCENT);
                } else {
                    layoutParams = new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            displayHeight / 2,
                            WindowManager.LayoutParams.TYPE_PHONE,

                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            PixelFormat.TRANSLUCENT);
                }
                // Anchors the window to the start edge, the side the tab slides in from and out
                // to.
                layoutParams.gravity = Gravity.START;
            } catch (Exception e) { e.getStackTrace(); }

            try {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            } catch (Exception e) { e.getStackTrace(); }

            try {
                // Inflated with no parent, so the window layout params above, not the layout
                // root's own params, decide its size.
                tabView = layoutInflater.inflate(R.layout.slide_tab_detail, null);
            } catch (Exception e) { e.getStackTrace(); }

            // A failure here is caught, and the following steps still run against a view that is
            // not on screen.
            try {
                windowManager.addView(tabView, layoutParams);
            } catch (Exception e) { e.getStackTrace(); }

            try {
                // If tabView is null these lookups throw and are caught, leaving handleButton as
                // before; a null handleButton makes the next line throw into the outer catch,
                // skipping the slide-in and the flag reset.
                container    = tabView.findViewById(R.id.zentai);
                handleButton = tabView.findViewById(R.id.button1);
            } catch (Exception e) { e.getStackTrace(); }

            // タップ → スライドアウト → 終了
            handleButton.setOnClickListener(this::onHandleClick);

            // handleButton のタッチ距離判定
            //   移動距離 > 40px → スワイプとみなしてスライドアウト
            new android.os.Handler().postDelayed(this::setupTouchListener, 300);

            // Slide-in starts 10 ms later, after the view has been added to the window.
            scheduleSlideIn(); // 0.01秒後にスライドイン（描画タイミングずらし）

            // muki_kirikaetyuu2 フラグをリセット
            new Thread(this::resetSwitchFlag).start();

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /** タップ時の処理。スライドアウトして終了する。 */
    private void onHandleClick(View v) {
        // Also receives the short taps that the touch listener forwards through performClick.
        slideOutAndStop();
    }

    /** タッチ距離判定を設定する。スワイプ時はスライドアウトして SpeedFloatButtonService を起動する。 */
    private void setupTouchListener() {
        // Installed 300 ms after the click listener. It consumes down and up, so a short tap is
        // handed to the click listener through performClick.
        handleButton.setOnTouchListener(new View.OnTouchListener() {
            // Screen coordinates of the last ACTION_DOWN, kept between events in this listener
            // instance.
            float downX, downY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates measure the distance on screen rather than relative to
                        // the view.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Each axis is tested on its own: moving 50 px right and 10 px down gives
                        // dx 50 > 40, a swipe, while 30 and 30 counts as a tap.
                        float dx = Math.abs(event.getRawX() - downX);
                        float dy = Math.abs(event.getRawY() - downY);
                        // 40px以上の移動があればスワイプとみなしてスライドアウト
                        if (dx > 40 || dy > 40) {
                            // The service stops itself 200 ms later, while SpeedFloatButtonService
                            // is started right away.
                            slideOutAndStop();
                            try {
                                Intent i = new Intent(getApplicationContext(), SpeedFloatButtonService.class);
                                startService(i);
                            } catch (Exception e) { e.getStackTrace(); }
                        } else {
                            // A move of 40 px or less on both axes goes to the click listener,
                            // which also slides out and stops.
                            v.performClick();
                        }
                        return true;
                }
                // Other actions, such as ACTION_MOVE, are not consumed.
                return false;
            }
        });
    }

    /** muki_kirikaetyuu2 フラグをリセットする。 */
    private void resetSwitchFlag() {
        try {
            // Runs on a separate thread after recreateOverlay has set prefs; apply writes to disk
            // asynchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("muki_kirikaetyuu2", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /** WindowManager から tabView を削除する（スライドアウト後の遅延呼び出し）。 */
    private void removeTabView() {
        // Posted from onDestroy; if the view was already removed or never added, the exception is
        // caught.
        try { windowManager.removeView(tabView); } catch (Exception e) { e.getStackTrace(); }
    }

    /** container をスライドインする。 */
    private void slideInTab() {
        try {
            // The container is made visible before the 400 ms SlideInLeft animation plays on it.
            container.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInLeft).duration(400).playOn(container);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * ボタンスライドアウト後、SlideTabService 自身を終了する。
     */
    public void slideOutAndStop() {
        if (!isHiding) {
            // Set before animating so a second tap or swipe during the animation does nothing.
            isHiding = true;
            try {
                YoYo.with(Techniques.SlideOutLeft).duration(400).playOn(container);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // stopSelf runs 200 ms into the 400 ms animation; onDestroy then finds isHiding true
            // and only schedules the window removal.
            new android.os.Handler().postDelayed(this::stopSelfSafely, 200);
        }
    }

    /**
     * スライドアウトするだけ（終了しない）。
     */
    public void slideOut() {
        if (!isHiding) {
            // Unlike slideOutAndStop this leaves the service running; onDestroy takes this path
            // when nothing slid the tab out first.
            isHiding = true;
            try {
                YoYo.with(Techniques.SlideOutLeft).duration(400).playOn(container);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /** サービスを安全に停止する。 */
    private void stopSelfSafely() {
        // stopSelf leads to onDestroy, which schedules the window removal.
        try { stopSelf(); } catch (Exception e) { e.getStackTrace(); }
    }

    /** slideInTab を0.01秒後に実行する（描画完了前のアニメーション開始を避ける）。 */
    public void scheduleSlideIn() {
        // The Handler binds to the calling thread's looper; recreateOverlay calls this from the
        // service's main thread, so slideInTab runs there.
        new android.os.Handler().postDelayed(this::slideInTab, 10);
    }
}
