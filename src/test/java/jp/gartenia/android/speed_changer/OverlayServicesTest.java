/*
 * Each test presets preferences, starts an overlay service, checks the view the service adds to
 * the shadow WindowManager, then drives it with synthetic touches or clicks. A tap or swipe on an
 * entry overlay starts SpeedFloatButtonService, and the entry service stops itself after a short
 * idle. In the panel, each speed button stores a speed and starts Access.
 */
package jp.gartenia.android.speed_changer;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.gartenia.android.speed_changer_trial.R;

/** The controller's entry overlays (floating button, edge tab) and the speed panel. */
@RunWith(RobolectricTestRunner.class)
public class OverlayServicesTest {
    @Before
    public void setUp() {
        reset();
    }

    private static void touch(View view, int action, float x, float y) {
        // Builds a single-pointer event at (x, y) with zero times and no meta state, and sends it
        // straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static ShadowWindowManagerImpl windows() {
        return (ShadowWindowManagerImpl) shadowOf((WindowManager) app().getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void floatButtonRestoresItsPositionSavesADragAndOpensThePanelOnATap() {
        // The stored position is restored into the window layout parameters when the service
        // starts.
        prefs().edit().putInt("params_x_capture_float", 50).putInt("params_y_capture_float", 60).apply();
        FloatButtonService service = Robolectric.buildService(FloatButtonService.class).create().startCommand(0, 1).get();
        assertTrue(windows().getViews().contains(service.floatView));
        assertEquals(50, service.layoutParams.x);
        // rootLayout is checked only after idle(300).
        idle(300);
        assertEquals(View.VISIBLE, service.rootLayout.getVisibility());
        // A 30-pixel horizontal drag moves the button, so the stored x becomes 50 + 30 = 80 while
        // y stays 60. A drag does not open the panel.
        touch(service.toggleButton, MotionEvent.ACTION_DOWN, 100, 100);
        touch(service.toggleButton, MotionEvent.ACTION_MOVE, 130, 100);
        touch(service.toggleButton, MotionEvent.ACTION_UP, 130, 100);
        assertEquals(80, prefs().getInt("params_x_capture_float", 0));
        assertEquals(60, prefs().getInt("params_y_capture_float", 0));
        assertNull(nextStarted(SpeedFloatButtonService.class, true));

        // A 10-pixel move on each axis between down and up still counts as a tap here. It opens
        // the panel, and after idle(200) the service has stopped itself.
        touch(service.toggleButton, MotionEvent.ACTION_DOWN, 100, 100);
        touch(service.toggleButton, MotionEvent.ACTION_UP, 110, 110);
        assertNotNull(nextStarted(SpeedFloatButtonService.class, true));
        idle(200);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void slideTabIsHalfTheScreenTallASwipeOpensThePanelAndATapHidesIt() {
        // The tab is half the stored screen height: 1000 / 2 = 500.
        prefs().edit().putInt("metrics_height", 1000).apply();
        SlideTabService service = Robolectric.buildService(SlideTabService.class).create().startCommand(0, 1).get();
        assertEquals(500, service.layoutParams.height);
        assertTrue(windows().getViews().contains(service.tabView));
        idle(300);
        // A 45-pixel swipe to the right opens the panel and the tab stops itself.
        touch(service.handleButton, MotionEvent.ACTION_DOWN, 10, 100);
        touch(service.handleButton, MotionEvent.ACTION_UP, 55, 100);
        assertNotNull(nextStarted(SpeedFloatButtonService.class, true));
        idle(200);
        assertTrue(shadowOf(service).isStoppedBySelf());

        service = Robolectric.buildService(SlideTabService.class).create().startCommand(0, 1).get();
        idle(300);
        // A 2-pixel move opens nothing, but the tab still stops itself.
        touch(service.handleButton, MotionEvent.ACTION_DOWN, 10, 100);
        touch(service.handleButton, MotionEvent.ACTION_UP, 12, 100);
        idle(200);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(nextStarted(SpeedFloatButtonService.class, true));
    }

    private static SpeedFloatButtonService panel() {
        // idle(10) runs the panel's posted setup. The running flag stored beforehand decides which
        // app's layout the panel uses.
        SpeedFloatButtonService service = Robolectric.buildService(SpeedFloatButtonService.class).create().startCommand(0, 1).get();
        idle(10);
        return service;
    }

    @Test
    public void youtubePanelAppliesSettingsAndEachButtonStoresItsChoice() {
        // The presets choose the YouTube layout, size 1 (the small layout), opacity 60 for an
        // alpha of 0.6, and customize_50 off, which hides speedButton2.
        prefs().edit().putBoolean("youtube_running", true).putInt("size", 1).putInt("opacity", 60)
                .putBoolean("customize_50", false).apply();
        SpeedFloatButtonService service = panel();
        assertTrue(windows().getViews().contains(service.floatView));
        // The small layout's buttons are 36dp.
        View label = ((ViewGroup) service.speedButton1).getChildAt(0);
        // 36dp is converted with the display density and rounded before it is compared with the
        // label height.
        assertEquals(Math.round(36 * app().getResources().getDisplayMetrics().density), label.getLayoutParams().height);
        assertEquals(View.GONE, service.speedButton2.getVisibility());
        assertEquals(0.6f, service.speedButton6.getAlpha(), 0.001f);
        // The premium150 badge shows here because lifetime is not stored as true.
        assertEquals(View.VISIBLE, service.floatView.findViewById(R.id.premium150).getVisibility());

        // In this layout speedButton6 stores 150. After idle(100), Access starts without
        // controller_timer and the panel stops itself.
        service.speedButton6.performClick();
        assertEquals(150, prefs().getInt("speed", 0));
        idle(100);
        Intent access = nextStarted(Access.class, true);
        assertFalse(access.hasExtra("controller_timer"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A fresh panel is built for each button, so each click acts on a newly started service.
        service = panel();
        service.qualityButton.performClick();
        assertTrue(prefs().getBoolean("quality", false));
        service = panel();
        service.videoCloseLayout.performClick();
        assertTrue(prefs().getBoolean("video_close", false));
        idle(100);
        // Clears earlier starts so that the Access intent read comes from the close button. That
        // intent carries controller_timer true.
        shadowOf(app()).clearStartedServices();
        service = panel();
        service.closeLayout.performClick();
        idle(100);
        assertTrue(nextStarted(Access.class, true).getBooleanExtra("controller_timer", false));
    }

    @Test
    public void alwaysShownPanelStaysUpAndPaidUsersSeeNoBadges() {
        // With button_always_show, the panel keeps running after a speed choice. With lifetime,
        // the premium badges are hidden. speedButton4 stores 100.
        prefs().edit().putBoolean("youtube_running", true).putBoolean("button_always_show", true).putBoolean("lifetime", true).apply();
        SpeedFloatButtonService service = panel();
        assertEquals(View.GONE, service.floatView.findViewById(R.id.premium25).getVisibility());
        service.speedButton4.performClick();
        idle(200);
        assertNotNull(nextStarted(Access.class, true));
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(100, prefs().getInt("speed", 0));
    }

    @Test
    public void netflixAndHuluPanelsHaveTheirOwnButtons() {
        // The Netflix layout has no button_quarity view. customize_150 off hides speedButton5, and
        // speedButton1 stores 50.
        prefs().edit().putBoolean("netflix_running", true).putBoolean("customize_150", false).apply();
        SpeedFloatButtonService service = panel();
        assertNull(service.floatView.findViewById(R.id.button_quarity));
        assertEquals(View.GONE, service.speedButton5.getVisibility());
        service.speedButton1.performClick();
        assertEquals(50, prefs().getInt("speed", 0));

        // The Hulu layout at size 3 maps speedButton1 to 75 and includes a quality button that
        // stores quality true.
        prefs().edit().putBoolean("netflix_running", false).putBoolean("hulu_running", true).putInt("size", 3).apply();
        service = panel();
        service.speedButton1.performClick();
        assertEquals(75, prefs().getInt("speed", 0));
        service = panel();
        service.qualityButton.performClick();
        assertTrue(prefs().getBoolean("quality", false));
    }
}
