/*
 * Tests MainActivity's settings screen and the screens it opens. Each test launches the activity,
 * clicks views by id, and checks both the stored preference and the row text that mirrors it.
 * Dialogs are taken from ShadowDialog.getLatestDialog right after the click that opens them. The
 * update tests drive the FakeAppUpdateManager from UpdateManagerFactory, set up either before
 * launch or before a resume that checks again.
 */
package jp.gartenia.android.speed_changer;

import static jp.gartenia.android.speed_changer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.settings.AppHelper;
import jp.gartenia.android.speed_changer_trial.R;
import update.UpdateManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        reset();
    }

    private static MainActivity launch() {
        // setup() runs create, start and resume. idle(0) then runs work posted during them, such
        // as starting DetectService, before any assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Casts the latest dialog, so the click must actually show an AlertDialog, or the cast fails.
     */
    private static AlertDialog clickForDialog(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainScreenShowsDefaultsStartsDetectionAndTogglesStoreTheirKeys() {
        MainActivity activity = launch();
        assertNotNull(nextStarted(DetectService.class, true));
        assertTrue(prefs().getInt("metrics_height", 0) > 0);
        // Defaults before any change: skip count "(0/10)", edge-swipe text sp3, size text sp19 and
        // opacity "100".
        assertEquals("(0/10)", text(activity, R.id.skip_kaisuu));
        assertEquals(app().getString(R.string.sp3), text(activity, R.id.text2));
        assertEquals(app().getString(R.string.sp19), text(activity, R.id.text7));
        assertEquals("100", text(activity, R.id.text9));
        // Each row pairs the clickable ripple with its checkbox, and keys[i] is the preference for
        // rows[i]. The two arrays must keep the same order and length.
        int[][] rows = {{R.id.ripple4, R.id.onoff4}, {R.id.ripple6, R.id.onoff6}, {R.id.ripple20, R.id.onoff20}, {R.id.ripple21, R.id.onoff21}};
        String[] keys = {"youtube", "hulu", "youtube_ad_auto_skip", "youtube_ad_mute"};
        for (int i = 0; i < rows.length; i++) {
            CheckBox box = activity.findViewById(rows[i][1]);
            assertTrue(box.isChecked());
            // Clicking the ripple flips both the box and the stored key. The first click gives
            // false and the second restores true.
            activity.findViewById(rows[i][0]).performClick();
            assertFalse(keys[i], prefs().getBoolean(keys[i], true));
            assertFalse(box.isChecked());
            activity.findViewById(rows[i][0]).performClick();
            assertTrue(prefs().getBoolean(keys[i], false));
        }
    }

    @Test
    public void sizeAndEdgeSwipeDialogsPreselectAndStoreTheClickedItem() {
        MainActivity activity = launch();
        ListView sizes = clickForDialog(activity, R.id.ripple7).getListView();
        // With the default size, the dialog preselects position 1. Clicking position 2 stores size
        // 3, so the stored value is the position plus one, and the row shows sp20.
        assertEquals(1, sizes.getCheckedItemPosition());
        sizes.performItemClick(null, 2, 2);
        assertEquals(3, prefs().getInt("size", 0));
        assertEquals(app().getString(R.string.sp20), text(activity, R.id.text7));

        ListView modes = clickForDialog(activity, R.id.ripple2).getListView();
        // Position 0 means EdgeSwipe is on. Choosing position 1 stores false and shows sp4, and
        // reopening the dialog preselects 1, so the dialog reads the stored value back.
        assertEquals(0, modes.getCheckedItemPosition());
        modes.performItemClick(null, 1, 1);
        assertFalse(prefs().getBoolean("EdgeSwipe", true));
        assertEquals(app().getString(R.string.sp4), text(activity, R.id.text2));
        assertEquals(1, clickForDialog(activity, R.id.ripple2).getListView().getCheckedItemPosition());
    }

    @Test
    public void opacityDialogStoresTwentyToHundredAndMirrorsTheRow() {
        MainActivity activity = launch();
        AlertDialog dialog = clickForDialog(activity, R.id.ripple9);
        SeekBar slider = dialog.findViewById(R.id.slider);
        // The slider runs 20 below the stored opacity: 100 shows as progress 80, and progress 0
        // stores 20. The stored range is therefore 20 to 100. The row and the dialog label both
        // show the stored value.
        assertEquals(80, slider.getProgress());
        slider.setProgress(0);
        assertEquals(20, prefs().getInt("opacity", 0));
        assertEquals("20", text(activity, R.id.text9));
        assertEquals("20", ((TextView) dialog.findViewById(R.id.slider_suuti)).getText().toString());
    }

    @Test
    public void customizeDialogStoresEachSpeed() {
        MainActivity activity = launch();
        AlertDialog dialog = clickForDialog(activity, R.id.ripple10);
        // Box i maps to customize_(25*(i+1)), so onoff1 is customize_25 and onoff8 is
        // customize_200. Each click turns a default true into false.
        int[] boxes = {R.id.onoff1, R.id.onoff2, R.id.onoff3, R.id.onoff4, R.id.onoff5, R.id.onoff6, R.id.onoff7, R.id.onoff8};
        assertEquals("0.25x", ((CheckBox) dialog.findViewById(R.id.onoff1)).getText().toString());
        for (int i = 0; i < boxes.length; i++) {
            ((CheckBox) dialog.findViewById(boxes[i])).performClick();
            assertFalse(prefs().getBoolean("customize_" + (25 * (i + 1)), true));
        }
        // In the default locale, the Hulu row ripple6 stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ripple6).getVisibility());
    }

    @Test
    @Config(qualifiers = "ja")
    public void japaneseShowsHuluAndItsOwnCustomizeLayout() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ripple6).getVisibility());
        AlertDialog dialog = clickForDialog(activity, R.id.ripple10);
        assertEquals("25%", ((CheckBox) dialog.findViewById(R.id.onoff1)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.onoff8)).performClick();
        assertFalse(prefs().getBoolean("customize_200", true));
    }

    @Test
    public void introProAndSupportLinksOpenTheirPages() {
        MainActivity activity = launch();
        // Drops activities started during launch, so that the next one read comes from the button
        // click.
        shadowOf(app()).clearNextStartedActivities();
        activity.findViewById(R.id.button1).performClick();
        Intent intro = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainIntroActivity.class.getName(), intro.getComponent().getClassName());
        // An intro opened from the menu carries from_memu true. The intro tests show that this
        // keeps it open even when every permission is granted.
        assertTrue(intro.getBooleanExtra("from_memu", false));
        activity.findViewById(R.id.pro_button).performClick();
        assertEquals("market://details?id=jp.gartenia.android.speed_changer_pro", shadowOf(app()).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.privacy).performClick();
        // The support page is started from the activity itself, so it is read from the activity's
        // shadow, not the application's.
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivityNew.class.getName(), support.getComponent().getClassName());

        // Rebuilds the page from the captured intent. Its WebView must load
        // AppHelper.getSupportUrl(), and the back arrow finishes the page.
        PrivacyActivityNew page = Robolectric.buildActivity(PrivacyActivityNew.class, support).setup().get();
        assertEquals(AppHelper.getSupportUrl(), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.findViewById(R.id.arrow_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void updateBannerAsksDownloadsAndCompletes() {
        FakeAppUpdateManager play = UpdateManagerFactory.create(app());
        // The update is made available before launch, so the first check at startup shows the
        // banner with text new32.
        play.setUpdateAvailable(2);
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_layout_top).getVisibility());
        assertEquals(app().getString(R.string.new32), text(activity, R.id.update_text));
        AlertDialog ask = clickForDialog(activity, R.id.update_layout);
        // The positive button starts the update flow. After idle(0), the fake reports its
        // confirmation dialog as shown.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(play.isConfirmationDialogVisible());
        // Accepting and starting the download switch the banner text to new42. Completing it shows
        // the install text, which starts the install when clicked.
        play.userAcceptsUpdate();
        play.downloadStarts();
        idle(0);
        assertEquals(app().getString(R.string.new42), text(activity, R.id.update_text));
        play.downloadCompletes();
        idle(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_install_text).getVisibility());
        activity.findViewById(R.id.update_install_text).performClick();
        assertTrue(play.isInstallSplashScreenVisible());
    }

    @Test
    public void noUpdateKeepsTheBannerHiddenAndACancelledFlowChecksAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        assertEquals(View.GONE, controller.get().findViewById(R.id.update_layout_top).getVisibility());
        // Request code 877 returned as RESULT_CANCELED sets retryUpdateCheck. A pause and resume
        // after an update becomes available checks again, clears the flag and shows the banner.
        controller.get().onActivityResult(877, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().settingsFragment.retryUpdateCheck);
        UpdateManagerFactory.create(app()).setUpdateAvailable(2);
        controller.pause().resume();
        idle(0);
        assertFalse(controller.get().settingsFragment.retryUpdateCheck);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.update_layout_top).getVisibility());
    }

    @Test
    public void persistentNotificationTapOpensItsChannelSettings() {
        // Uses the saved intent of the notification's content PendingIntent to launch
        // NotifiSettingActivity100. The activity opens the settings of channel
        // my_channel_id_0111111 and finishes itself.
        Intent tap = shadowOf(AppHelper.createNotification(app()).build().contentIntent).getSavedIntent();
        NotifiSettingActivity100 activity = Robolectric.buildActivity(NotifiSettingActivity100.class, tap).setup().get();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("my_channel_id_0111111", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertTrue(activity.isFinishing());
    }
}
