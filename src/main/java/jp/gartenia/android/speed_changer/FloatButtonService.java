/*
 * Shows a small draggable button in an overlay window above other apps. onStartCommand and each
 * configuration change call createOverlay, which removes any earlier view, builds window
 * parameters, inflates the layout, adds it, restores a saved position and then, after short
 * delays, zooms the button in (10 ms) and attaches the touch handler (300 ms). A drag stores the
 * new position in the "app" preferences. A tap plays the zoom-out, stops this service after 200 ms
 * and starts SpeedFloatButtonService. The hidden flag makes the zoom-out run once per instance;
 * onDestroy plays it if still shown and removes the view 190 ms later.
 */
package jp.gartenia.android.speed_changer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.settings.AppHelper;

import jp.gartenia.android.speed_changer_trial.R;

public class FloatButtonService extends Service {

    /**
     * The "zentai" view that the zoom-in and zoom-out animations play on.
     */
    public RelativeLayout rootLayout;
    public RelativeLayout toggleButton;
    /**
     * Only ever set to true in this class; createOverlay does not reset it, so after a collapse
     * taps stay ignored for the rest of this instance.
     */
    public boolean hidden = false;
    public SharedPreferences prefs = null;

    /**
     * The overlay view currently added to the window manager; null before the first createOverlay.
     */
    public View floatView = null;
    public WindowManager windowManager = null;
    public WindowManager.LayoutParams layoutParams = null;
    public LayoutInflater inflater = null;

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Rebuilds the whole overlay, e.g. on rotation, and reapplies the saved position.
     */
    public void onConfigurationChanged(Configuration configuration) {
        this.createOverlay();
    }

    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(111111, AppHelper.createNotification(getApplicationContext()).build());
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Collapse first, then remove the view 190 ms later, so most of the 200 ms zoom-out is
        // visible before the window goes.
        if (!this.hidden) {
            collapse();
        }

        new Handler().postDelayed(() -> removeFloatView(), 190);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start rebuilds the overlay; START_STICKY has the system recreate the service if its
        // process is killed.
        createOverlay();
        return START_STICKY;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void createOverlay() {
        try {
            // On the first call windowManager is still null and this throws inside the try; on
            // later calls it removes the previous view so two buttons never stack.
            this.windowManager.removeView(this.floatView);
        } catch (Exception e) {
            try {
                e.getStackTrace();
            } catch (Exception e2) {
                e2.getStackTrace();
                return;
            }
        }

        try {
            this.prefs = getSharedPreferences("app", MODE_PRIVATE);

            try {
                this.inflater = LayoutInflater.from(this);
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {

                this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // TYPE_APPLICATION_OVERLAY is required on API 26+, and TYPE_SYSTEM_ALERT serves
                    // older releases. With FLAG_NOT_TOUCH_MODAL and FLAG_NOT_FOCUSABLE, touches
                    // outside the button pass through and no focus is taken.
                    this.layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                } else {
                    this.layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                }

                // x is measured from the leading edge.
                this.layoutParams.gravity = Gravity.START;
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                // Inflated with no parent, so the window parameters above set the size
                // (WRAP_CONTENT).
                this.floatView = this.inflater.inflate(R.layout.float_button_detail, null);
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                this.windowManager.addView(this.floatView, this.layoutParams);
            } catch (Exception e) {
                // Without its window (no overlay permission) the service has nothing to show.
                stopSelf();
            }

            try {
                this.rootLayout = this.floatView.findViewById(R.id.zentai);
                this.toggleButton = this.floatView.findViewById(R.id.button1);
            } catch (Exception e) {
                e.getStackTrace();
            }

            // Only the x key is tested; both keys are written together by a drag. Before any drag
            // the default position is kept.
            if (this.prefs.contains("params_x_capture_float")) {
                this.layoutParams.x = this.prefs.getInt("params_x_capture_float", 0);
                this.layoutParams.y = this.prefs.getInt("params_y_capture_float", 0);
                this.windowManager.updateViewLayout(this.floatView, this.layoutParams);
            }

            // The touch handler is attached 300 ms after the view is added; touches before that
            // are not handled.
            new Handler().postDelayed(() -> setupTouchListener(), 300);

            // Posts showButton 10 ms later, so it runs after this method finishes.
            scheduleShow();

            // Clears "muki_kirikaetyuu2" on a separate thread each time the overlay is built.
            new Thread(() -> {
                resetSwitchFlag();
            }).start();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // Dragging moves the button and stores its position; a tap swaps it for SpeedFloatButtonService.
    private void setupTouchListener() {
        this.toggleButton.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: the window origin and the raw finger position at ACTION_DOWN.
            public float touchX;
            public float touchY;
            public int initialX;
            public int initialY;

            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // The window origin and finger start point are recorded.
                    case MotionEvent.ACTION_DOWN:
                        this.initialX = FloatButtonService.this.layoutParams.x;
                        this.initialY = FloatButtonService.this.layoutParams.y;
                        this.touchX = motionEvent.getRawX();
                        this.touchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A move of more than 20 px on either axis counts as a drag, and the saved
                        // position is start plus delta. For example, x 100 with the finger going
                        // from 500 to 560 saves 160. Anything smaller counts as a tap.
                        if (Math.abs(motionEvent.getRawX() - this.touchX) > 20.0f || Math.abs(motionEvent.getRawY() - this.touchY) > 20.0f) {
                            try {
                                SharedPreferences.Editor editor = FloatButtonService.this.prefs.edit();
                                editor.putInt("params_x_capture_float", this.initialX + ((int) (motionEvent.getRawX() - this.touchX)));
                                editor.putInt("params_y_capture_float", this.initialY + ((int) (motionEvent.getRawY() - this.touchY)));
                                editor.apply();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        } else if (!FloatButtonService.this.hidden) {
                            // After this call hidden is true, so a second tap cannot start
                            // SpeedFloatButtonService again.
                            FloatButtonService.this.collapseAndStop();
                            try {
                                FloatButtonService.this.startService(new Intent(FloatButtonService.this.getApplicationContext(), SpeedFloatButtonService.class));
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        return true;
                    // Within 20 px of the touch point the button stays put, so a tap does not
                    // jitter it.
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(motionEvent.getRawX() - this.touchX) > 20.0f || Math.abs(motionEvent.getRawY() - this.touchY) > 20.0f) {
                            FloatButtonService.this.layoutParams.x = this.initialX + ((int) (motionEvent.getRawX() - this.touchX));
                            FloatButtonService.this.layoutParams.y = this.initialY + ((int) (motionEvent.getRawY() - this.touchY));
                            FloatButtonService.this.windowManager.updateViewLayout(FloatButtonService.this.floatView, FloatButtonService.this.layoutParams);
                        }
                        return true;
                    default:
                        // Other actions, such as cancel, are not consumed.
                        return false;
                }
            }
        });
    }

    private void resetSwitchFlag() {
        try {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean("muki_kirikaetyuu2", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    private void removeFloatView() {
        try {
            this.windowManager.removeView(this.floatView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Makes the root visible, then plays a 200 ms zoom-in on it.
     */
    private void showButton() {
        try {
            this.rootLayout.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.ZoomIn).duration(200).playOn(this.rootLayout);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    private void stopSelfSafely() {
        try {
            stopSelf();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Stops the service 200 ms later, when the zoom-out has played; onDestroy then finds hidden
     * true, skips a second zoom-out and only removes the view.
     */
    public void collapseAndStop() {
        if (!this.hidden) {
            this.hidden = true;
            try {
                YoYo.with(Techniques.ZoomOut).duration(200).playOn(this.rootLayout);
            } catch (Exception e) {
                e.getStackTrace();
            }

            new Handler().postDelayed(() -> stopSelfSafely(), 200);
        }
    }

    /**
     * Plays the zoom-out without stopping the service; used by onDestroy.
     */
    public void collapse() {
        if (!this.hidden) {
            this.hidden = true;
            try {
                YoYo.with(Techniques.ZoomOut).duration(200).playOn(this.rootLayout);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public void scheduleShow() {
        new Handler().postDelayed(() -> showButton(), 10);
    }
}
