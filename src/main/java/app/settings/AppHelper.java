/*
 * Static helpers and mutable static state shared across the app. Several methods read the "app"
 * preferences file and reassign the shared prefs field each time. They log an analytics event for
 * unmatched text, keep a per-day skip counter, and look up versions of installed packages. Others
 * build a minimal notification, report dark mode, check running services and usage-stats and
 * accessibility permissions, open accessibility settings, and set system bar styling.
 * getDailySkipCount resets the counter when the day changes, so call it before incrementSkipCount
 * so an increment never lands on a previous day's count.
 */
package app.settings;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.gartenia.android.speed_changer.NotifiSettingActivity100;
import jp.gartenia.android.speed_changer_trial.R;

public class AppHelper{
    public static boolean isVisible = false;
    public static boolean overlayChanged = false;
    /**
     * Holds null until one of the methods here assigns it to the "app" preferences.
     */
    public static SharedPreferences prefs;
	/**
	 * Package names for the three watched apps, used only for version lookups in reportNotFound.
	 */
	public static String youtubePackage = "com.google.android.youtube";
	public static String netflixPackage = "com.netflix.mediaclient";
    public static String huluPackage = "jp.happyon.android";
    public static long overlayChangedTime = 0L;
    public static long lastSkipTime = 0L;
    public static boolean isPlaying = false;
    public static int maxSkips = 3;
    public static boolean isSkipEnabled = false;
    public static int retryCount = 0;
    public static boolean isMuted = false;
    public static boolean pendingFlag = false;
	
    public static void reportNotFound(Context context, String text) {
		try{
			String languageToLoad  = Locale.getDefault().getLanguage();
            String app_version = "";
            String app;
            String app_v = "";
            String app_c;
			int c = 0;
            prefs=context.getSharedPreferences("app", Context.MODE_PRIVATE);
            // The running flags are checked in order and the first one set wins; with none set,
            // app is empty and app_c becomes "__0".
            if(prefs.getBoolean("youtube_running",false)){
                app = "YouTube";
                app_v = getVersionName(context,youtubePackage);
                c = getVersionCode(context, youtubePackage);
            } else if (prefs.getBoolean("netflix_running",false)){
                app = "Netflix";
                app_v = getVersionName(context,netflixPackage);
                c = getVersionCode(context, netflixPackage);
            } else if (prefs.getBoolean("hulu_running",false)){
                app = "Hulu";
                app_v = getVersionName(context,huluPackage);
                c = getVersionCode(context, huluPackage);
            } else {
                app = "";
            }
            // Example: app "A", version "1.2", code 5 gives "A_1.2_5".
            app_c = app + "_" + app_v + "_" + c;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                app_version = packageInfo.versionName;
            } catch (Exception e) {
                e.getStackTrace();
            }
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
			Bundle bundle = new Bundle();
			// Example: app_c "A_1.2_5", text "foo", language "ja" and own version "3.0" log
			// "A_1.2_5_foo_ja_3.0".
			bundle.putString("language", app_c + "_" + text +"_"+ languageToLoad +"_" + app_version);
			mFirebaseAnalytics.logEvent("NotFoundText",bundle);
        }catch (Exception e){
			e.getStackTrace();
		}
	}
	public static String getSupportUrl(){
	    return "https://app.example/videospeedcontroller/";
    }
    public static NotificationCompat.Builder createNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id here must match the builder's id below or the
        // notification has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.ff2);
            String description = context.getString(R.string.ff3);
            // Minimum importance with lights, vibration and badge off keeps the notification as
            // quiet as the platform allows.
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel("my_channel_id_0111111", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "my_channel_id_0111111");
        notificationBuilder.setWhen(0L);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        notificationBuilder.setContentTitle(context.getString(R.string.ff4));
        notificationBuilder.setContentText(context.getString(R.string.ff5));
        Intent launchIntent = new Intent(context, NotifiSettingActivity100.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        // Returned unbuilt so callers can adjust it before calling build().
        return notificationBuilder;
    }
	public static int getDailySkipCount(Context context) {
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);

        Calendar cal = Calendar.getInstance();
        int year  = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH); //(0〜11)
        int day   = cal.get(Calendar.DATE);
        // Fields are joined without separators and the month is 0-based, so the key only needs to
        // change when the day changes.
        String today = String.valueOf(year) + String.valueOf(month) + String.valueOf(day);
        String lastDay = prefs.getString("current_day","0000");

        // The default "0000" makes the first call reset the counter; apply() updates the in-memory
        // values at once and writes to disk later.
        if (!lastDay.equals(today)){
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("current_day",today);
            edit.putInt("skip_counter", 0);
            edit.apply();
            return 0;
        }
        return prefs.getInt("skip_counter", 0);
    }

    /**
     * Does not check the day itself, so a count stored on an earlier day is incremented unless
     * getDailySkipCount ran first.
     */
    public static void incrementSkipCount(Context context) {
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        int count = prefs.getInt("skip_counter", 0) + 1;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("skip_counter", count);
        edit.apply();
    }
	public static int getVersionCode(Context c, String p){
		PackageManager pm = c.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(p, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A package that is not installed yields 0 here and an empty string from getVersionName.
		if (packageInfo == null) {
			return 0;
		} else {
			return packageInfo.versionCode;
		}
	}
	public static String getVersionName(Context c, String p){
		PackageManager pm = c.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(p, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return "";
		} else {
			return packageInfo.versionName;
		}
	}
	public static boolean isDarkMode(Context context){
		// An explicit night mode setting wins; otherwise the system configuration decides
		int mode = AppCompatDelegate.getDefaultNightMode();
	    if(mode == AppCompatDelegate.MODE_NIGHT_YES){
	        return true;
        }else if(mode == AppCompatDelegate.MODE_NIGHT_NO){
	        return false;
        }else {
	        // The mask keeps only the night bits; an undefined value reaches the final return
	        // false.
	        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
	        switch (nightModeFlags) {
	            case Configuration.UI_MODE_NIGHT_YES:
	                return true;
	            case Configuration.UI_MODE_NIGHT_NO:
	                return false;
	        }
        }
        return false;
    }
    public static boolean isServiceRunning(final Context context, final String className) {
        try {
            final ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // On recent platform levels this list holds only the caller's own services, which is
            // all this check needs.
            final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            for (final ActivityManager.RunningServiceInfo service : services) {
                // className is the simple name; the fixed package prefix is added here.
                if (service.service.getClassName().equals("jp.gartenia.android.speed_changer." + className)) {
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            e.getStackTrace();
        }
        return false;
    }
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        // Every other mode, including the default mode, gives false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    // Reads the EMUI version from the system properties
    public static String getEmuiVersion(){
        String BUILD_VERSION = "ro.build.version.emui";
        Class<?> BuildExClass = null;
        String emuiVersion="";
        try {
            // Reflection reaches the hidden SystemProperties class; its static get method takes a
            // key and returns the value as a string.
            BuildExClass = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Method method = BuildExClass.getMethod("get", new Class[] {String.class});
            // The receiver argument is ignored for a static method.
            String v = method.invoke(BuildExClass, BUILD_VERSION).toString();
            if( v.startsWith("EmotionUI_")) {
                // 10 is the length of "EmotionUI_", so only the part after the prefix is kept.
                emuiVersion = v.substring(10);
            } else {
                emuiVersion = v;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Empty when the property cannot be read.
        return emuiVersion;
    }
    public static void openAccessibilitySettings(Context context){
        try {
            Intent intent;
            Intent samintent = new Intent("com.samsung.accessibility.installed_service");
            // The vendor-specific action is used only when some activity resolves it; otherwise
            // the standard accessibility settings open.
            if (samintent.resolveActivity(context.getPackageManager()) != null) {
                intent = samintent;
            } else {
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }
            Bundle bundle = new Bundle();
            String s = "jp.gartenia.android.speed_changer_trial/jp.gartenia.android.speed_changer.Access";
            bundle.putString(":settings:fragment_args_key", s);
            // The service component goes under the settings fragment-argument keys, both directly
            // and inside a bundle.
            intent.putExtra(":settings:fragment_args_key", s);
            intent.putExtra(":settings:show_fragment_args", bundle);
            // NEW_TASK is required to start an activity from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }catch (Exception e){
            e.getStackTrace();
        }
    }
    public static boolean isAccessibilityServiceEnabled(Context context) {
        try {
            ContentResolver accessibilityContentResolver = context.getContentResolver();
            // A missing setting counts as 0, that is, accessibility off.
            int accessibilityEnabled = Settings.Secure.getInt(accessibilityContentResolver,Settings.Secure.ACCESSIBILITY_ENABLED,0);
            if (accessibilityEnabled == 1) {
                String enabledservices = Settings.Secure.getString(accessibilityContentResolver,Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
                if (enabledservices == null){
                    enabledservices = "";
                }
                colonSplitter.setString(enabledservices);
                while (colonSplitter.hasNext()) {
                    String servicename = colonSplitter.next();
                    // Exact match on the "package/class" component string, which must stay the
                    // same as in openAccessibilitySettings.
                    if (servicename.equals("jp.gartenia.android.speed_changer_trial/jp.gartenia.android.speed_changer.Access")) {
                        return true;
                    }
                }
            }else{
                return false;
            }
        }catch (Exception e){
            e.getStackTrace();
        }
        return false;
    }
    public static void hideSystemUi(Context context,AppCompatActivity activity) {
        try {
            boolean dark = AppHelper.isDarkMode(context);
            // Only in light mode are the light-bar flags set, which draw dark icons; the
            // navigation-bar flag exists only from API 26.
            if (!dark) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }else{
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }catch (Exception e){
			e.getStackTrace();
        }
		try {
			// Runs after isDarkMode, so an earlier explicit night mode still decided the flags;
			// later isDarkMode calls follow the system configuration.
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }catch (Exception e){
            e.getStackTrace();
        }
    }
}
