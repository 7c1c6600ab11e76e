package jp.gartenia.android.lib_mypermission;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.gartenia.android.speed_changer.MainActivity;
import jp.gartenia.android.speed_changer.TestSupport;
import permission.PermissionHelper;
import permission.R;

@RunWith(RobolectricTestRunner.class)
public class MP_PermissionActivityTest {
    @Before
    public void setUp() {
        reset();
    }

    // The extras of MainIntroActivity.launchNextScreen.
    private static Intent wizard() {
        return new Intent(app(), MP_PermissionActivity.class)
                .putExtra("overlay", true).putExtra("overlay_desc", "o")
                .putExtra("usage", true).putExtra("usage_desc", "u")
                .putExtra("access", true).putExtra("access_desc", "a")
                .putExtra("access_package", "jp.gartenia.android.speed_changer")
                .putExtra("class_name", "jp.gartenia.android.speed_changer.MainActivity");
    }

    private static String text(MP_PermissionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(MP_PermissionActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void wizardLeadsThroughEachMissingPermissionAndOpensMain() throws Exception {
        ActivityController<MP_PermissionActivity> controller = Robolectric.buildActivity(MP_PermissionActivity.class, wizard()).setup();
        MP_PermissionActivity activity = controller.get();
        assertEquals("1", text(activity, R.id.text1));
        assertEquals("2", text(activity, R.id.text2));
        assertEquals("3", text(activity, R.id.text4));
        assertEquals(View.GONE, visibility(activity, R.id.ripple3));
        assertEquals(View.GONE, visibility(activity, R.id.ripple6));
        assertEquals(View.VISIBLE, visibility(activity, R.id.anim1));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.anim2));
        assertFalse(activity.findViewById(R.id.ripple2).isEnabled());

        activity.findViewById(R.id.ripple1).performClick();
        Intent poller = nextStarted(MP_PermissionAutobackService.class, true);
        assertTrue(poller.getBooleanExtra("overlay", false));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app()).getNextStartedActivity().getAction());

        // The user grants the overlay: app ops report it, and the poller brings the wizard back.
        assertEquals(MP_PermissionActivity.class.getName(), pollUntilGranted(MP_PermissionAutobackService.class, poller, TestSupport::grantOverlay));

        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(activity, R.id.anim2));
        activity.findViewById(R.id.ripple2).performClick();
        assertTrue(nextStarted(MP_PermissionAutobackService.class, true).getBooleanExtra("usage", false));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        grantUsage();
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(activity, R.id.anim4));
        activity.findViewById(R.id.ripple4).performClick();
        assertEquals("jp.gartenia.android.speed_changer", nextStarted(MP_PermissionAutobackService.class, true).getStringExtra("access_package"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        grantAccess();
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pollerStartedTwiceBringsTheWizardBackOnceAccessibilityIsOn() throws Exception {
        Intent poller = new Intent(app(), MP_PermissionAutobackService.class)
                .putExtra("access", true).putExtra("access_package", "jp.gartenia.android.speed_changer");
        Robolectric.buildService(MP_PermissionAutobackService.class, poller).create().startCommand(0, 1).startCommand(0, 2);
        Thread.sleep(700);
        idle(0);
        assertNull(shadowOf(app()).peekNextStartedActivity());
        grantAccess();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(MP_PermissionActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(1100);
        idle(0);
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void overlayIsPassedOverForTwentySecondsAfterItChanged() {
        PermissionHelper.overlayChanged = true;
        PermissionHelper.overlayChangedTime = System.currentTimeMillis();
        ActivityController<MP_PermissionActivity> controller = Robolectric.buildActivity(MP_PermissionActivity.class, wizard()).setup();
        assertEquals(View.INVISIBLE, visibility(controller.get(), R.id.anim1));
        assertEquals(View.VISIBLE, visibility(controller.get(), R.id.anim2));
        PermissionHelper.overlayChangedTime -= 21_000;
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(controller.get(), R.id.anim1));
        assertTrue(controller.get().findViewById(R.id.ripple1).isEnabled());
        assertEquals(app().getColor(R.color.mp_textColor), ((TextView) controller.get().findViewById(R.id.text1)).getCurrentTextColor());
    }

    @Test
    public void storageAndLocationAskAtRuntimeThenOpenTheAppDetails() {
        Intent intent = new Intent(app(), MP_PermissionActivity.class).putExtra("storage", true).putExtra("location", true);
        ActivityController<MP_PermissionActivity> controller = Robolectric.buildActivity(MP_PermissionActivity.class, intent).setup();
        MP_PermissionActivity activity = controller.get();
        assertEquals("1", text(activity, R.id.text6));
        assertEquals("2", text(activity, R.id.text7));
        activity.findViewById(R.id.ripple6).performClick();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(100, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{-1});
        activity.findViewById(R.id.ripple6).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        controller.pause().resume();
        activity.findViewById(R.id.ripple7).performClick();
        assertEquals("android.permission.ACCESS_FINE_LOCATION", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void allGrantedWithEmptyClassNameFinishesWithoutLaunching() {
        grantAll();
        MP_PermissionActivity activity = Robolectric.buildActivity(MP_PermissionActivity.class, wizard().putExtra("class_name", "")).create().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
