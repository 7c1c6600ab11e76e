/*
 * Tests PermissionActivity, which leads through the overlay, usage-access and accessibility
 * permissions in order. Each row click starts PermissionAutobackService with an extra naming its
 * permission and opens the matching Settings screen. pollUntilGranted grants the permission and
 * returns the class of the activity the poller reopens. After the last grant, a resume starts
 * DetectService and finishes the screen.
 */
package jp.gartenia.android.speed_changer;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.gartenia.android.speed_changer_trial.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void screenLeadsThroughThreePermissionsThenStartsDetectionAndMain() throws Exception {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        // Creating the screen stores a positive metrics_height. Only the overlay step is active at
        // first, so ripple2 is disabled.
        assertTrue(prefs().getInt("metrics_height", 0) > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anim1).getVisibility());
        assertFalse(activity.findViewById(R.id.ripple2).isEnabled());

        activity.findViewById(R.id.ripple1).performClick();
        Intent poller = nextStarted(PermissionAutobackService.class, true);
        assertTrue(poller.getBooleanExtra("overlay", false));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app()).getNextStartedActivity().getAction());
        // The poller for overlay access reopens PermissionActivity once the permission is granted.
        assertEquals(PermissionActivity.class.getName(), pollUntilGranted(PermissionAutobackService.class, poller, TestSupport::grantOverlay));

        // Pause and resume make the screen read the granted state again, which enables the next
        // row.
        controller.pause().resume();
        activity.findViewById(R.id.ripple2).performClick();
        poller = nextStarted(PermissionAutobackService.class, true);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(PermissionActivity.class.getName(), pollUntilGranted(PermissionAutobackService.class, poller, TestSupport::grantUsage));

        controller.pause().resume();
        activity.findViewById(R.id.ripple3).performClick();
        poller = nextStarted(PermissionAutobackService.class, true);
        // The accessibility poller carries user_hojyo true. Once the permission is granted, it
        // opens MainActivity instead of returning here.
        assertTrue(poller.getBooleanExtra("user_hojyo", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(MainActivity.class.getName(), pollUntilGranted(PermissionAutobackService.class, poller, TestSupport::grantAccess));

        controller.pause().resume();
        assertNotNull(nextStarted(DetectService.class, true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayCountsAsGrantedForTwentySecondsAfterItChanged() {
        // The static AppHelper fields are set directly. A change stamped now makes anim1 invisible
        // and anim2 visible, so the screen treats overlay access as granted.
        app.settings.AppHelper.overlayChanged = true;
        app.settings.AppHelper.overlayChangedTime = System.currentTimeMillis();
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.anim1).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.anim2).getVisibility());
        // Moving the stamp back 21 000 ms puts it past the 20-second window. After a resume, the
        // overlay row is active and clickable again.
        app.settings.AppHelper.overlayChangedTime -= 21_000;
        controller.pause().resume();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.anim1).getVisibility());
        assertTrue(controller.get().findViewById(R.id.ripple1).isEnabled());
    }

    @Test
    public void pollerStartedTwiceBringsTheScreenBackOnce() throws Exception {
        Intent poller = new Intent(app(), PermissionAutobackService.class).putExtra("usage", true);
        // The same poller intent is started twice. The sleeps and idles let both starts settle
        // before the grant and leave time for any second reopen, which must not happen.
        Robolectric.buildService(PermissionAutobackService.class, poller).create().startCommand(0, 1).startCommand(0, 2);
        Thread.sleep(800);
        idle(0);
        grantUsage();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(PermissionActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(1500);
        idle(0);
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void otherEditionInstalledPromptsItsUninstall() {
        // A package named jp.gartenia.android.speed_changer is installed. Setup then shows a
        // dialog whose positive button starts ACTION_DELETE for that package.
        PackageInfo free = new PackageInfo();
        free.packageName = "jp.gartenia.android.speed_changer";
        shadowOf(app().getPackageManager()).installPackage(free);
        Robolectric.buildActivity(PermissionActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent uninstall = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:jp.gartenia.android.speed_changer", uninstall.getDataString());
    }

    @Test
    public void allGrantedGoesStraightToMain() {
        grantAll();
        // With everything granted, create() alone finishes the screen and starts MainActivity.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertNotNull(nextStarted(MainActivity.class, false));
    }
}
