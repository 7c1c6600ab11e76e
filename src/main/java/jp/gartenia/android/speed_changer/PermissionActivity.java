/*
 * Takes the user through three grants in a fixed order: drawing over other apps, usage access,
 * then the accessibility service. Once all three are in place it moves on to MainActivity.
 * onCreate and onResume both re-check all three. While any is missing, updateButtons activates
 * only the row of the first missing grant and points its click at the matching settings screen.
 * Before leaving for settings, each click restarts PermissionAutobackService with an extra naming
 * the permission, so the service can bring the app back. Overlay grants are also tracked through
 * an AppOps watcher that writes AppHelper's shared overlayChanged flag and time. onResume
 * additionally offers an uninstall dialog when either of two fixed package names is installed.
 */
package jp.gartenia.android.speed_changer;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.AppHelper;

import jp.gartenia.android.speed_changer_trial.R;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Holds the most recently created instance, which getInstance returns.
     */
    public static PermissionActivity instance = null;
    public SharedPreferences prefs = null;
    /**
     * Set to true by any failed check in onCreate or onResume. No code in this class sets it back
     * to false.
     */
    public boolean needsSetup = false;
    public LottieAnimationView anim1View;
    public LottieAnimationView anim2View;
    public LottieAnimationView anim3View;
    public LinearLayout ripple1Layout;
    public LinearLayout ripple2Layout;
    public LinearLayout ripple3Layout;
    public AppOpsManager appOps = null;
    /**
     * Non-null only while the overlay watch registered by requestOverlayPermission is active.
     * onOpChanged clears it after the grant, and onDestroy unregisters it if still set.
     */
    public AppOpsManager.OnOpChangedListener opChangedListener = null;
    public TextView text1View;
    public TextView text2View;
    public TextView text3View;

    private void onOverlayClick(View view) {
        requestOverlayPermission();
    }

    private void onUsageClick(View view) {
        try {
            // Stopping and then starting again leaves one poller that waits only for usage access.
            // Any earlier overlay or accessibility wait is dropped.
            stopService(new Intent(getApplicationContext(), PermissionAutobackService.class));
        } catch (Exception e11) {
            e11.getStackTrace();
        }
        try {
            Intent intent = new Intent(getApplicationContext(), PermissionAutobackService.class);
            intent.putExtra("usage", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e34) {
            e34.getStackTrace();
        }
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e45) {
            // No usage access screen to open: there is nothing for the poller to wait for.
            stopService(new Intent(getApplicationContext(), PermissionAutobackService.class));
        }
    }

    /**
     * Follows the same stop-then-start pattern as onUsageClick, using the "user_hojyo" extra. The
     * accessibility settings are then opened through AppHelper.
     */
    private void onAccessibilityClick(View view) {
        try {
            stopService(new Intent(getApplicationContext(), PermissionAutobackService.class));
        } catch (Exception e11) {
            e11.getStackTrace();
        }
        try {
            Intent intent = new Intent(getApplicationContext(), PermissionAutobackService.class);
            intent.putExtra("user_hojyo", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } catch (Exception e34) {
            e34.getStackTrace();
        }
        AppHelper.openAccessibilitySettings(getApplicationContext());
    }

    /**
     * The target uses the same two package checks as onResume, and the first one found wins. If
     * both are installed, only the first is removed, and the dialog returns on the next resume
     * while the other remains.
     */
    private void onUninstallClick(PackageManager packageManager, DialogInterface dialog, int which) {
        final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
        if (isFreeAppInstalled(packageManager)) {
            uninstallIntent.setData(Uri.parse("package:jp.gartenia.android.speed_changer"));
        } else if (isProAppInstalled(packageManager)) {
            uninstallIntent.setData(Uri.parse("package:jp.gartenia.android.speed_changer_pro"));
        }
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(uninstallIntent);
    }

    /**
     * Every overlay change reported for this package flips overlayChanged. When it becomes true, the
     * time is recorded and watching stops, so at most one grant is tracked per registration; the
     * listener is cleared so that a later tap watches again.
     */
    private void onOpChanged(String op, String packageName) {
        // The listener was registered without a package name, so both the package and the op are
        // checked here before anything changes.
        if (getPackageName().equals(packageName) && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
            // requestOverlayPermission sets the flag to false right after registering. The first
            // reported change for this app therefore turns it true.
            AppHelper.overlayChanged = !AppHelper.overlayChanged;
            if (AppHelper.overlayChanged) {
                AppHelper.overlayChangedTime = System.currentTimeMillis();
                appOps.stopWatchingMode(opChangedListener);
                opChangedListener = null;
            }
        }
    }

    public boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Returns null until the first onCreate has run.
     */
    public static synchronized PermissionActivity getInstance() {
        return instance;
    }

    /**
     * A NameNotFoundException from getPackageInfo is the only not-installed signal. Any other
     * exception reaches the caller, where onResume catches it.
     */
    public final boolean isFreeAppInstalled(PackageManager packageManager) {
        try {
            packageManager.getPackageInfo("jp.gartenia.android.speed_changer", 0);
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
        return true;
    }

    public final boolean isProAppInstalled(PackageManager packageManager) {
        try {
            packageManager.getPackageInfo("jp.gartenia.android.speed_changer_pro", 0);
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
        return true;
    }

    /**
     * Also called from MainActivity, which the intro reaches without passing through this screen.
     */
    public static void storeDisplayMetrics(AppCompatActivity activity, SharedPreferences prefs) {
        // Measured only once: when "metrics_width" already exists, nothing is read or written.
        if (!prefs.contains("metrics_width")) {
            try {
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                SharedPreferences.Editor editor = prefs.edit();
                // In landscape, width and height are swapped before saving. For example, a
                // landscape reading of 2400 wide by 1080 high is stored as width 1080 and height
                // 2400.
                if (activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    editor.putInt("metrics_width", dm.heightPixels);
                    editor.putInt("metrics_height", dm.widthPixels);
                } else {
                    editor.putInt("metrics_width", dm.widthPixels);
                    editor.putInt("metrics_height", dm.heightPixels);
                }
                editor.apply();
            } catch (Exception e3) {
                // A failure leaves the key absent, so the next call measures again.
                e3.getStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that getInstance returns this screen even on the path that finishes right
        // away below.
        instance = PermissionActivity.this;
        AppHelper.hideSystemUi(getApplicationContext(), this);
        prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        storeDisplayMetrics(this, prefs);

        //overlay permission-----------
        if (!hasOverlayPermission(this) && !(AppHelper.overlayChanged && (AppHelper.overlayChangedTime + 20000) >= System.currentTimeMillis())) {
            // Overlay counts as missing unless it is granted or the 20 s window after onOpChanged
            // has not run out. For example, with overlayChangedTime = 1,000,000 it is treated as
            // granted until 1,020,000 ms.
            needsSetup = true;
        }

        //usage permission-----------
        if (!AppHelper.hasUsageStatsPermission(getApplicationContext())) {
            needsSetup = true;
        }

        //hojyo permission-------
        if (!AppHelper.isAccessibilityServiceEnabled(getApplicationContext())) {
            needsSetup = true;
        }

        // Calling finish inside onCreate sends the activity straight to onDestroy, so onResume
        // does not run the checks a second time.
        if (!needsSetup) {
            //permission has granted
            final Intent aIntent = new Intent(getApplicationContext(), MainActivity.class);
            aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(aIntent);
            finish();
        } else {
            // Only the layout is inflated here. The rows are styled and wired by updateButtons,
            // called from onResume, which runs next.
            setContentView(R.layout.activity_permission);
        }
    }

    /**
     * Looks up the nine row views, then styles the row of the first missing grant as active:
     * animation shown and playing, row enabled, textColor on rounded_textview. The other two rows
     * are disabled, use textColor16 on rounded_textview2, and have their animations hidden. Only
     * the active row gets a click listener. Listeners left from earlier calls stay attached, but
     * disabled rows receive no clicks. When nothing is missing, the last branch hands off to
     * MainActivity.
     */
    public void updateButtons() {
        ripple1Layout = findViewById(R.id.ripple1);
        text1View = findViewById(R.id.text1);
        anim1View = findViewById(R.id.anim1);
        ripple2Layout = findViewById(R.id.ripple2);
        text2View = findViewById(R.id.text2);
        anim2View = findViewById(R.id.anim2);
        ripple3Layout = findViewById(R.id.ripple3);
        text3View = findViewById(R.id.text3);
        anim3View = findViewById(R.id.anim3);

        if (!hasOverlayPermission(this) && !(AppHelper.overlayChanged && (AppHelper.overlayChangedTime + 20000) >= System.currentTimeMillis())) {
            anim1View.setVisibility(View.VISIBLE);
            anim1View.playAnimation();//animation start
            anim2View.setVisibility(View.INVISIBLE);
            anim3View.setVisibility(View.INVISIBLE);
            ripple1Layout.setEnabled(true);
            text1View.setTextColor(getResources().getColor(R.color.textColor, this.getTheme()));
            text1View.setBackgroundResource(R.drawable.rounded_textview);
            ripple2Layout.setEnabled(false);
            text2View.setTextColor(getResources().getColor(R.color.textColor16, this.getTheme()));
            text2View.setBackgroundResource(R.drawable.rounded_textview2);
            ripple3Layout.setEnabled(false);
            text3View.setTextColor(getResources().getColor(R.color.textColor16, this.getTheme()));
            text3View.setBackgroundResource(R.drawable.rounded_textview2);
            ripple1Layout.setOnClickListener(v -> onOverlayClick(v));

        } else if (!AppHelper.hasUsageStatsPermission(getApplicationContext())) {
            anim2View.setVisibility(View.VISIBLE);
            anim2View.playAnimation();//animation start
            anim1View.setVisibility(View.INVISIBLE);
            anim3View.setVisibility(View.INVISIBLE);
            ripple2Layout.setEnabled(true);
            text2View.setTextColor(getResources().getColor(R.color.textColor, this.getTheme()));
            text2View.setBackgroundResource(R.drawable.rounded_textview);
            ripple1Layout.setEnabled(false);
            text1View.setTextColor(getResources().getColor(R.color.textColor16, this.getTheme()));
            text1View.setBackgroundResource(R.drawable.rounded_textview2);
            ripple3Layout.setEnabled(false);
            text3View.setTextColor(getResources().getColor(R.color.textColor16, this.getTheme()));
            text3View.setBackgroundResource(R.drawable.rounded_textview2);
            ripple2Layout.setOnClickListener(v -> onUsageClick(v));

        } else if (!AppHelper.isAccessibilityServiceEnabled(getApplicationContext())) {
            //hojyo permission dialog
            anim3View.setVisibility(View.VISIBLE);
            anim3View.playAnimation();//animation start
            anim1View.setVisibility(View.INVISIBLE);
            anim2View.setVisibility(View.INVISIBLE);
            ripple3Layout.setEnabled(true);
            text3View.setTextColor(getResources().getColor(R.color.textColor, this.getTheme()));
            text3View.setBackgroundResource(R.drawable.rounded_textview);
            ripple1Layout.setEnabled(false);
            text1View.setTextColor(getResources().getColor(R.color.textColor16, this.getTheme()));
            text1View.setBackgroundResource(R.drawable.rounded_textview2);
            ripple2Layout.setEnabled(false);
            text2View.setTextColor(getResources().getColor(R.color.textColor16, this.getTheme()));
            text2View.setBackgroundResource(R.drawable.rounded_textview2);
            ripple3Layout.setOnClickListener(v -> onAccessibilityClick(v));

        } else {

            // "dousatyuu" defaults to true when it has never been saved, so DetectService is
            // started unless that setting is stored as false. The isServiceRunning check avoids a
            // second start while it already runs.
            if (prefs.getBoolean("dousatyuu", true)) {
                if (!AppHelper.isServiceRunning(getApplicationContext(), "DetectService")) {
                    Intent svcIntent = new Intent(getApplicationContext(), DetectService.class);
                    startService(svcIntent);
                }
            }

            //main start
            final Intent aIntent = new Intent(getApplicationContext(), MainActivity.class);
            aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(aIntent);
            finish();
        }

    }

    //-----overlay permission settings---
    public void requestOverlayPermission() {
        // When overlay is already granted, only the flag is set: no watcher is registered, the
        // autoback service is not restarted, and no settings screen opens.
        try {
            if (hasOverlayPermission(this)) {
                // An existing grant is recorded in overlayChanged so the autoback service and the
                // grace check treat overlay as done.
                AppHelper.overlayChanged = true;
            } else {
                // Watch the overlay permission so the state can be tracked once it changes
                if (opChangedListener == null) {
                    // Registered at most once per instance. A second tap while the listener is
                    // still set reuses the existing watch.
                    appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    AppHelper.overlayChanged = Settings.canDrawOverlays(this);
                    opChangedListener = (op, packageName) -> onOpChanged(op, packageName);
                    appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, opChangedListener);
                }
                // Resetting here makes the watcher's toggle start from false. It also makes the
                // autoback poller wait for a fresh grant rather than accept an earlier one.
                AppHelper.overlayChanged = false;

                try {
                    // Same stop-then-start pattern as the other rows, this time with the "overlay"
                    // extra.
                    stopService(new Intent(getApplicationContext(), PermissionAutobackService.class));
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    Intent intent = new Intent(getApplicationContext(), PermissionAutobackService.class);
                    intent.putExtra("overlay", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(intent);
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
                try {
                    // The package URI opens the overlay page for this app directly rather than the
                    // general list.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception e5) {
                    e5.getStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters a watch that is still active, so no AppOps callback reaches this activity
        // after it is destroyed.
        if (opChangedListener != null) {
            appOps.stopWatchingMode(opChangedListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            PackageManager packageManager = getPackageManager();
            // Nothing records that the dialog was shown, so it appears on every resume while
            // either package stays installed.
            if (isFreeAppInstalled(packageManager) || isProAppInstalled(packageManager)) {
                try {
                    new AlertDialog.Builder(PermissionActivity.this, R.style.MyDialogStyle)
                            .setMessage(getString(R.string.new31))
                            .setPositiveButton(getString(R.string.de4), (dialog, which) -> onUninstallClick(packageManager, dialog, which))
                            .show();
                } catch (Exception ea) {
                    ea.getStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }

        try {
            // Back on this screen, any poller started for a settings trip is stopped so it no
            // longer relaunches this activity.
            stopService(new Intent(getApplicationContext(), PermissionAutobackService.class));
        } catch (Exception e11) {
            e11.getStackTrace();
        }

        //overlay permission-----------
        if (!hasOverlayPermission(this) && !(AppHelper.overlayChanged && (AppHelper.overlayChangedTime + 20000) >= System.currentTimeMillis())) {
            needsSetup = true;
        }

        //usage permission-----------
        if (!AppHelper.hasUsageStatsPermission(getApplicationContext())) {
            needsSetup = true;
        }

        //hojyo permission-------
        if (!AppHelper.isAccessibilityServiceEnabled(getApplicationContext())) {
            needsSetup = true;
        }

        if (!needsSetup) {
            final Intent aIntent = new Intent(getApplicationContext(), MainActivity.class);
            aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(aIntent);
            finish();
        } else {
            // updateButtons also covers the all-granted case. Its final branch starts
            // DetectService if enabled and opens MainActivity.
            updateButtons();
        }
    }
}
