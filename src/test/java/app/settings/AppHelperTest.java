package app.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void versionOfInstalledAndMissingPackages() {
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = AppHelper.youtubePackage;
        youtube.versionName = "19.1";
        youtube.versionCode = 191;
        shadowOf(app.getPackageManager()).installPackage(youtube);
        assertEquals("19.1", AppHelper.getVersionName(app, AppHelper.youtubePackage));
        assertEquals(191, AppHelper.getVersionCode(app, AppHelper.youtubePackage));
        assertEquals("", AppHelper.getVersionName(app, AppHelper.netflixPackage));
        assertEquals(0, AppHelper.getVersionCode(app, AppHelper.netflixPackage));
    }

    @Test
    public void darkModeFromTheSettingElseTheConfiguration() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        assertTrue(AppHelper.isDarkMode(app));
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        RuntimeEnvironment.setQualifiers("night");
        assertFalse(AppHelper.isDarkMode(app));
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        assertTrue(AppHelper.isDarkMode(app));
        RuntimeEnvironment.setQualifiers("notnight");
        assertFalse(AppHelper.isDarkMode(app));
    }

    @Test
    public void serviceRunningBySimpleClassName() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, "jp.gartenia.android.speed_changer.DetectService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        assertTrue(AppHelper.isServiceRunning(app, "DetectService"));
        assertFalse(AppHelper.isServiceRunning(app, "TrialService"));
    }

    @Test
    public void emuiVersionWithAndWithoutItsPrefix() {
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1");
        assertEquals("9.1", AppHelper.getEmuiVersion());
        ShadowSystemProperties.override("ro.build.version.emui", "10.0");
        assertEquals("10.0", AppHelper.getEmuiVersion());
    }

    @Test
    public void dailySkipCountStartsAgainOnANewDay() {
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("current_day", "0000").putInt("skip_counter", 7).apply();
        assertEquals(0, AppHelper.getDailySkipCount(app));
        AppHelper.incrementSkipCount(app);
        AppHelper.incrementSkipCount(app);
        assertEquals(2, AppHelper.getDailySkipCount(app));
    }
}
