package permission;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.settings.AppHelper;

/**
 * Permission checks of the permission wizard. The overlay flags are set by MP_PermissionActivity
 * and polled by MP_PermissionAutobackService.
 */
public class PermissionHelper {
    public static boolean overlayChanged = false;
    public static long overlayChangedTime = 0;

    // True while any requested permission is not granted.
    public static boolean needsPermission(Context context, boolean overlay, boolean usage, boolean system, boolean storage, boolean location, boolean access, String accessPackage) {
        return (overlay && !isOverlayGranted(context))
                || (usage && !AppHelper.hasUsageStatsPermission(context))
                || (system && !hasSystemPermission(context))
                || (storage && !hasStoragePermission(context))
                || (location && !hasLocationPermission(context))
                || (access && !hasAccessPermission(context, accessPackage));
    }

    public static boolean isOverlayGranted(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean hasSystemPermission(Context context) {
        return Settings.System.canWrite(context);
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An enabled service counts when it belongs to the package, or when its class lives in it: the
     * trial app lists "jp.gartenia.android.speed_changer_trial/jp.gartenia.android.speed_changer.Access"
     * for the package "jp.gartenia.android.speed_changer".
     */
    public static boolean hasAccessPermission(Context context, String pkg) {
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        for (String entry : TextUtils.split(enabled == null ? "" : enabled, ":")) {
            ComponentName service = ComponentName.unflattenFromString(entry);
            if (service != null && (service.getPackageName().equals(pkg) || service.getClassName().startsWith(pkg + "."))) {
                return true;
            }
        }
        return false;
    }
}
