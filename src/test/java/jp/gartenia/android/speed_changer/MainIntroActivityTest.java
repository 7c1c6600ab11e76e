/*
 * Tests the first-run intro slider. launch() sets the from_memu extra, builds the activity and
 * idles. The tests walk the seven slides by their "n / 7" indicator and colours, and check that
 * Done hands off to MP_PermissionActivity. With everything granted, a start not made from the menu
 * goes straight to MainActivity.
 */
package jp.gartenia.android.speed_changer;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import jp.gartenia.android.speed_changer_trial.R;

@RunWith(RobolectricTestRunner.class)
public class MainIntroActivityTest {
    @Before
    public void setUp() {
        reset();
    }

    private MainIntroActivity launch(boolean fromMenu) {
        Intent intent = new Intent(app(), MainIntroActivity.class).putExtra("from_memu", fromMenu);
        MainIntroActivity activity = Robolectric.buildActivity(MainIntroActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    private int background(MainIntroActivity activity) {
        // Reads the root's ColorDrawable. A background that is not a plain colour fails the cast.
        return ((ColorDrawable) activity.root.getBackground()).getColor();
    }

    @Test
    public void firstStartWalksSevenSlidesAndDoneOpensTheWizard() {
        MainIntroActivity activity = launch(false);
        assertEquals("1 / 7", activity.indicator.getText().toString());
        assertEquals(app().getColor(R.color.zero2_slide_background), background(activity));
        assertEquals(1f, activity.slides.get(0).getView().getAlpha(), 0f);
        // Six clicks move from slide 1 to slide 7. idle(1000) after each click runs the posted
        // work for the change before the next click.
        for (int i = 0; i < 6; i++) {
            activity.nextButton.performClick();
            idle(1000);
        }
        assertEquals("7 / 7", activity.indicator.getText().toString());
        assertEquals(app().getColor(R.color.fourth_slide_background), background(activity));
        assertEquals(app().getColor(R.color.fourth_slide_buttons), ((ColorDrawable) activity.nextButton.getBackground()).getColor());
        // On the last slide the next button acts as Done. It asks MP_PermissionActivity for the
        // overlay, usage and access permissions, names MainActivity as the screen to return to,
        // and finishes the intro.
        activity.nextButton.performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MP_PermissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("overlay", false) && next.getBooleanExtra("usage", false) && next.getBooleanExtra("access", false));
        assertEquals("jp.gartenia.android.speed_changer.MainActivity", next.getStringExtra("class_name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningToTheIntroKeepsItsSevenSlides() {
        // Both with and without from_memu, a full pause, stop, restart and resume cycle must
        // neither finish the intro nor move it off the first of seven slides.
        for (boolean fromMenu : new boolean[]{false, true}) {
            Intent intent = new Intent(app(), MainIntroActivity.class).putExtra("from_memu", fromMenu);
            ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class, intent).setup();
            controller.pause().stop().restart().resume();
            idle(0);
            assertFalse(controller.get().isFinishing());
            assertEquals("1 / 7", controller.get().indicator.getText().toString());
        }
    }

    @Test
    public void skipWithEverythingGrantedOpensMainAndLaterStartsGoOnAtOnce() {
        // All permissions are granted before the first launch. Skip then opens MainActivity, and a
        // second launch without from_memu finishes at once and opens it again.
        grantAll();
        MainIntroActivity first = launch(false);
        first.skipButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        MainIntroActivity second = launch(false);
        assertTrue(second.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // An intro opened from the menu stays open on slide 1 even though every permission is
        // granted.
        MainIntroActivity fromMenu = launch(true);
        assertFalse(fromMenu.isFinishing());
        assertEquals("1 / 7", fromMenu.indicator.getText().toString());
    }
}
