/*
 * Walks the user through granting up to six kinds of access one at a time, then starts an activity
 * named by the caller once nothing is missing. onCreate reads the wanted steps and their texts
 * from the launching intent; if PermissionHelper reports nothing missing, it launches the target
 * and finishes at once. Otherwise the layout is shown, and each onResume either rebuilds the rows
 * through bindViews or, when all are granted, launches the target and finishes. A tap on the
 * single active row restarts MP_PermissionAutobackService with that step's extra and opens the
 * matching settings screen or runtime dialog; coming back re-runs the check. Overlay changes are
 * tracked through an AppOps watcher and the static flag and time kept in PermissionHelper.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.ActivityCompat;

import app.settings.AppHelper;

import permission.PermissionHelper;
import permission.R;

// ─────────────────────────────────────────────
// メインUI Activity
// ─────────────────────────────────────────────
public class MP_PermissionActivity extends AppCompatActivity {

    /**
     * Per-step switches copied from the intent extras in onCreate. A false value hides that row in
     * bindViews and is passed to PermissionHelper.needsPermission, so the step is not required.
     */
    public boolean overlayEnabled = false;
    public boolean usageEnabled = false;
    public boolean systemEnabled = false;
    public boolean accessEnabled = false;
    /**
     * Explanation texts shown under each row. Each is replaced by its "_desc" extra, and
     * getStringExtra yields null for an absent key, so the empty default only survives when no
     * intent is read.
     */
    public String overlayDesc = "";
    public String usageDesc = "";
    public String systemDesc = "";
    public String accessDesc = "";
    /**
     * Package name from the "access_package" extra. It is handed to needsPermission, to
     * PermissionHelper.hasAccessPermission and to the service in onAccessClick.
     */
    public String accessPackage = "";
    public boolean storageEnabled = false;
    public boolean locationEnabled = false;

    public String storageDesc = "";

    public String locationDesc = "";

    /**
     * Preferences file "mp", holding the storage_syokaizumi and location_syokaizumi flags.
     * onRequestPermissionsResult writes them and the storage and location click handlers read
     * them.
     */
    public SharedPreferences prefs = null;

    //呼び出し元クラス名
    public static String classNameToLaunch = "";
    /**
     * Static, so it outlives this instance. It is assigned only when Class.forName succeeds, so a
     * later launch whose class name is missing, empty or unresolvable keeps whatever class an
     * earlier instance resolved. While it is null, the all-granted paths finish without starting
     * anything.
     */
    public static Class<?> classToLaunch;
    /**
     * Time in milliseconds of the last hand-off, shared by onCreate and onResume across all
     * instances. A new launch happens only when this time is more than 100 ms in the past.
     * Example: a launch at 5000 blocks the next one until the clock passes 5100.
     */
    public static long lastLaunchTime = 0;


    /**
     * Views for the six rows, looked up again by bindViews on every onResume: the row container,
     * its number label, the Lottie animation that marks the active step, and the explanation text.
     */
    public LottieAnimationView overlayAnim, usageAnim, systemAnim, accessAnim, storageAnim, locationAnim;
    public TextView overlayLabel, usageLabel, systemLabel, accessLabel, storageLabel, locationLabel;
    public TextView overlayDescView, usageDescView, systemDescView, accessDescView, storageDescView, locationDescView;
    public LinearLayout overlayRow, usageRow, systemRow, accessRow, storageRow, locationRow;

    /**
     * appOpsManager is assigned only when requestOverlayPermission registers a watcher.
     * opChangedListener is non-null while that watcher is registered, and onDestroy and repeated
     * taps both test it.
     */
    public AppOpsManager appOpsManager;
    public AppOpsManager.OnOpChangedListener opChangedListener = null;

    /**
     * Resolves the target class before the permission check, so that the early-finish path can
     * start it. When nothing is missing, the activity finishes without inflating a layout.
     * Otherwise the layout is set here and the views are bound later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened on every create so that the storage and location handlers always find prefs set.
        prefs = getSharedPreferences("mp", MODE_MULTI_PROCESS);

        // IntentからBooleanおよび文字列を受け取る
        Intent intent = getIntent();
        // Each boolean extra falls back to false when absent, so an intent without extras asks for
        // no step.
        if (intent != null) {
            overlayEnabled = intent.getBooleanExtra("overlay", false);
            overlayDesc = intent.getStringExtra("overlay_desc");
            usageEnabled = intent.getBooleanExtra("usage", false);
            usageDesc = intent.getStringExtra("usage_desc");
            systemEnabled = intent.getBooleanExtra("system", false);
            systemDesc = intent.getStringExtra("system_desc");
            accessEnabled = intent.getBooleanExtra("access", false);
            accessDesc = intent.getStringExtra("access_desc");
            accessPackage = intent.getStringExtra("access_package");
            storageEnabled = intent.getBooleanExtra("storage", false);
            storageDesc = intent.getStringExtra("storage_desc");
            locationEnabled = intent.getBooleanExtra("location", false);
            locationDesc = intent.getStringExtra("location_desc");
            classNameToLaunch = intent.getStringExtra("class_name");
            // Class.forName needs the fully qualified name. A failure is only logged and leaves
            // classToLaunch as it was.
            if ((classNameToLaunch != null) && !classNameToLaunch.equals("")) {
                try {
                    classToLaunch = Class.forName(classNameToLaunch);
                } catch (ClassNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        } else {
            finish();
        }
        // Nothing is missing, so no screen is shown. The same launch-and-finish sequence appears
        // again in onResume.
        if (!PermissionHelper.needsPermission(this, overlayEnabled, usageEnabled, systemEnabled, storageEnabled, locationEnabled, accessEnabled, accessPackage)) {
            //必要な権限はすべてある場合は、クラス名を起動して自分は終了する
            if (lastLaunchTime < System.currentTimeMillis() - 100) { //0.1秒以内に連続起動しないようにする
                // The time is stamped before the null check, so the 100 ms window starts even when
                // no target is started.
                lastLaunchTime = System.currentTimeMillis();
                if (classToLaunch != null) {
                    Intent intent2 = new Intent(MP_PermissionActivity.this, classToLaunch);
                    intent2.setFlags(intent2.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);
                }
            }
            // finish runs even when the 100 ms check skipped the launch, so an instance created
            // inside that window closes without starting a second copy of the target.
            finish();
            return;
        }
        // bindViews in onResume looks up its views in this layout, so it must be set here first.
        AppHelper.hideSystemUi(this, this);
        setContentView(R.layout.mp_activity_permission);
    }

    /**
     * Unregisters the AppOps watcher if one is still registered. onOpChanged clears
     * opChangedListener when it stops watching on its own, so this covers only a watcher that is
     * still waiting for the flag to turn true.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (opChangedListener != null) {
            appOpsManager.stopWatchingMode(opChangedListener);
        }
    }

    /**
     * Rebuilds the step list on each onResume: it sets the texts, hides the rows that were not
     * requested, numbers the rest, and makes only the first step still missing active. Steps are
     * tested in the order overlay, usage, system, storage, location, access. The chosen row gets
     * the full colour, its animation and a click listener, while every other row is disabled and
     * greyed.
     */
    public void bindViews() {
        overlayRow
                = findViewById(R.id.ripple1);
        overlayLabel
                = findViewById(R.id.text1);
        overlayAnim
                = findViewById(R.id.anim1);

        usageRow
                = findViewById(R.id.ripple2);
        usageLabel
                = findViewById(R.id.text2);
        usageAnim
                = findViewById(R.id.anim2);

        systemRow
                = findViewById(R.id.ripple3);
        systemLabel
                = findViewById(R.id.text3);
        systemAnim
                = findViewById(R.id.anim3);

        accessRow
                = findViewById(R.id.ripple4);
        accessLabel
                = findViewById(R.id.text4);
        accessAnim
                = findViewById(R.id.anim4);

        TextView overlayTitle
                = findViewById(R.id.text1_title);
        TextView usageTitle
                = findViewById(R.id.text2_title);
        TextView systemTitle
                = findViewById(R.id.text3_title);
        TextView accessTitle = findViewById(R.id.text4_title);

        overlayDescView = findViewById(R.id.text1_setsumei);
        usageDescView = findViewById(R.id.text2_setsumei);
        systemDescView = findViewById(R.id.text3_setsumei);
        accessDescView = findViewById(R.id.text4_setsumei);

        overlayDescView.setText(overlayDesc);
        usageDescView.setText(usageDesc);
        systemDescView.setText(systemDesc);
        accessDescView.setText(accessDesc);

        storageRow = findViewById(R.id.ripple6);
        storageLabel = findViewById(R.id.text6);
        storageAnim = findViewById(R.id.anim6);
        TextView storageTitle = findViewById(R.id.text6_title);
        storageDescView = findViewById(R.id.text6_setsumei);
        storageDescView.setText(storageDesc);

        locationRow = findViewById(R.id.ripple7);
        locationLabel = findViewById(R.id.text7);
        locationAnim = findViewById(R.id.anim7);
        TextView locationTitle = findViewById(R.id.text7_title);
        locationDescView = findViewById(R.id.text7_setsumei);
        locationDescView.setText(locationDesc);
        
        //true,falseで各設定項目があるかどうかが変わるパターン

        if (!overlayEnabled) {
            overlayRow.setVisibility(View.GONE);
        }
        if (!usageEnabled) {
            usageRow.setVisibility(View.GONE);
        }
        if (!systemEnabled) {
            systemRow.setVisibility(View.GONE);
        }
        if (!accessEnabled) {
            accessRow.setVisibility(View.GONE);
        }
        if (!storageEnabled) {
            storageRow.setVisibility(View.GONE);
        }
        if (!locationEnabled) {
            locationRow.setVisibility(View.GONE);
        }

        //有効な項目に順番に番号を表示する

        int selectId = 0;
        // Numbers follow the step order rather than the numeric suffix of the view ids, so access
        // is numbered after storage and location even though its views use suffix 4. Example: with
        // usage, storage and access requested, usage shows 1, storage 2 and access 3.
        if (overlayEnabled) {
            selectId++;
            overlayLabel.setText(String.valueOf(selectId));
        }
        if (usageEnabled) {
            selectId++;
            usageLabel.setText(String.valueOf(selectId));
        }
        if (systemEnabled) {
            selectId++;
            systemLabel.setText(String.valueOf(selectId));
        }
        if (storageEnabled) {
            selectId++;
            storageLabel.setText(String.valueOf(selectId));
        }
        if (locationEnabled) {
            selectId++;
            locationLabel.setText(String.valueOf(selectId));
        }
        if (accessEnabled) {
            selectId++;
            accessLabel.setText(String.valueOf(selectId));
        }

        // Overlay is chosen only if it was requested, PermissionHelper reports it not granted, and
        // either overlayChanged is false or more than 20000 ms have passed since
        // overlayChangedTime. Example: with the flag true and the time T, a check at T+5000 fails
        // and the next step is tested; from T+20001 on, overlay is chosen again if it is still not
        // granted.
        View.OnClickListener listener;
        //重ねて表示の変更直後20秒間はこの項目を飛ばす
        if (overlayEnabled && !(PermissionHelper.isOverlayGranted(this)) && (!PermissionHelper.overlayChanged || (PermissionHelper.overlayChangedTime + 20 * 1000) < System.currentTimeMillis())) {
            //「他アプリの上に重ねて表示」設定が許可されていない場合
            listener = this::onOverlayClick;
            overlayRow.setEnabled(true);
            // Colours use the theme-aware getColor on API 23 and above and the single-argument
            // form below that. mp_textColor with mp_rounded_textview marks the active label;
            // mp_textColor16 with mp_rounded_textview2 marks inactive ones.
            overlayLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor, getTheme()) : getResources().getColor(R.color.mp_textColor));
            overlayLabel.setBackgroundResource(R.drawable.mp_rounded_textview);
            overlayAnim.setVisibility(View.VISIBLE);
            overlayAnim.playAnimation();
            // The other animations become INVISIBLE rather than GONE, so every row keeps its
            // height whichever step is active.
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            usageRow.setEnabled(false);
            usageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            usageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            systemLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            storageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            locationLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            accessLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            // Only the active row is given a listener here; every other row has been disabled
            // above.
            overlayRow.setOnClickListener(listener);
        } else if ((usageEnabled) && !(AppHelper.hasUsageStatsPermission(this))) {
            //「使用状況へのアクセス」設定が許可されていない場合
            listener = this::onUsageClick;
            // Reached when overlay is not requested, is already granted, or is inside its
            // 20-second skip. This check comes from AppHelper.hasUsageStatsPermission, not from
            // PermissionHelper.
            usageRow.setEnabled(true);
            usageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor, getTheme()) : getResources().getColor(R.color.mp_textColor));
            usageLabel.setBackgroundResource(R.drawable.mp_rounded_textview);
            usageAnim.setVisibility(View.VISIBLE);
            usageAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            overlayRow.setEnabled(false);
            overlayLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            overlayLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            systemLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            storageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            locationLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            accessLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRow.setOnClickListener(listener);
        } else if ((systemEnabled) && !(PermissionHelper.hasSystemPermission(this))) {
            //「システムの設定を変更」設定が許可されていない場合
            listener = this::onSystemClick;
            // System step, reached only when neither the overlay step nor the usage step is
            // pending. It has the same shape as the branches above, with the active row changed.
            systemRow.setEnabled(true);
            systemLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor, getTheme()) : getResources().getColor(R.color.mp_textColor));
            systemLabel.setBackgroundResource(R.drawable.mp_rounded_textview);
            systemAnim.setVisibility(View.VISIBLE);
            systemAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            overlayRow.setEnabled(false);
            overlayLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            overlayLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            usageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            storageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            locationLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            accessLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRow.setOnClickListener(listener);

        } else if ((storageEnabled) && !(PermissionHelper.hasStoragePermission(this))) {
            //「ストレージ許可」設定が許可されていない場合
            listener = this::onStorageClick;
            // Storage step, tested before location and access.
            storageRow.setEnabled(true);
            storageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor, getTheme()) : getResources().getColor(R.color.mp_textColor));
            storageLabel.setBackgroundResource(R.drawable.mp_rounded_textview);
            storageAnim.setVisibility(View.VISIBLE);
            storageAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            overlayRow.setEnabled(false);
            overlayLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            overlayLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            usageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            systemLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            locationLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            accessLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRow.setOnClickListener(listener);
        } else if ((locationEnabled) && !(PermissionHelper.hasLocationPermission(this))) {
            //「位置情報」設定が許可されていない場合
            listener = this::onLocationClick;
            // Location step, the last one tested before access.
            locationRow.setEnabled(true);
            locationLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor, getTheme()) : getResources().getColor(R.color.mp_textColor));
            locationLabel.setBackgroundResource(R.drawable.mp_rounded_textview);
            locationAnim.setVisibility(View.VISIBLE);
            locationAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            overlayRow.setEnabled(false);
            overlayLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            overlayLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            usageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            systemLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            storageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
            accessLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
            locationRow.setOnClickListener(listener);
        } else {
            // Access is tested last, which matches its being numbered last. accessPackage is what
            // PermissionHelper.hasAccessPermission is asked about.
            if ((accessEnabled) && !(PermissionHelper.hasAccessPermission(this, accessPackage))) {

                //「アクセス許可」設定が許可されていない場合
                listener = this::onAccessClick;
                accessRow.setEnabled(true);
                accessLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor, getTheme()) : getResources().getColor(R.color.mp_textColor));
                accessLabel.setBackgroundResource(R.drawable.mp_rounded_textview);
                accessAnim.setVisibility(View.VISIBLE);
                accessAnim.playAnimation();
                overlayAnim.setVisibility(View.INVISIBLE);
                usageAnim.setVisibility(View.INVISIBLE);
                systemAnim.setVisibility(View.INVISIBLE);
                storageAnim.setVisibility(View.INVISIBLE);
                locationAnim.setVisibility(View.INVISIBLE);
                overlayRow.setEnabled(false);
                overlayLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
                overlayLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
                usageRow.setEnabled(false);
                usageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
                usageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
                systemRow.setEnabled(false);
                systemLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
                systemLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
                storageRow.setEnabled(false);
                storageLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
                storageLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
                locationRow.setEnabled(false);
                locationLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mp_textColor16, getTheme()) : getResources().getColor(R.color.mp_textColor16));
                locationLabel.setBackgroundResource(R.drawable.mp_rounded_textview2);
                accessRow.setOnClickListener(listener);
            } else {
                // Reached when needsPermission still reports a need but no branch applies, for
                // instance when the only missing step is overlay inside its 20-second skip. No row
                // is activated and no listener is set in that case.
                return;
            }
        }
    }

    /**
     * Runs whenever the user comes back from a settings screen or dialog. It stops
     * MP_PermissionAutobackService and then re-checks. A step that is still missing rebuilds the
     * rows, so the next pending step becomes active. Otherwise the target is launched under the
     * same 100 ms rule as in onCreate, and the activity finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // The service is stopped on every resume, whether or not a tap started it.
            this.stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }
        if (PermissionHelper.needsPermission(this, overlayEnabled, usageEnabled, systemEnabled, storageEnabled, locationEnabled, accessEnabled, accessPackage)) {
            bindViews();
        } else { //必要な権限がすべてある場合は、クラス名を起動して自分は終了する
            if (lastLaunchTime < System.currentTimeMillis() - 100) { //0.1秒以内に連続起動しないようにする
                lastLaunchTime = System.currentTimeMillis();
                if (classToLaunch != null) {
                    Intent intent2 = new Intent(MP_PermissionActivity.this, classToLaunch);
                    intent2.setFlags(intent2.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);
                }
            }
            finish();
        }
    }

    // ──────── Overlay ────────
    private void onOverlayClick(View v) {
        requestOverlayPermission();
    }

    /**
     * If overlay is already granted, this only sets PermissionHelper.overlayChanged, which makes
     * bindViews skip the overlay step while overlayChangedTime is less than 20 seconds old.
     * Otherwise it makes sure a watcher exists, resets the flag, restarts
     * MP_PermissionAutobackService with the "overlay" extra, and opens the overlay settings page
     * for this package.
     */
    public void requestOverlayPermission() {
        try {
            if (PermissionHelper.isOverlayGranted(this)) {
                PermissionHelper.overlayChanged = true;
            } else {
                // At most one AppOps watcher is registered at a time, so repeated taps do not
                // stack listeners. It watches OPSTR_SYSTEM_ALERT_WINDOW with a null package,
                // which is why onOpChanged compares packageName with this app's own name.
                if (opChangedListener == null) {
                    appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    PermissionHelper.overlayChanged = PermissionHelper.isOverlayGranted(this);
                    opChangedListener = this::onOpChanged;
                    // The watcher reports changes made on the settings page opened below, and
                    // onOpChanged filters them by package and operation.
                    appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, opChangedListener);
                }
                // The reset matters because onOpChanged toggles the flag. Starting from false, the
                // first matching notification turns it true and stamps overlayChangedTime.
                PermissionHelper.overlayChanged = false;
                try {
                    this.stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
                } catch (Exception ignored) {
                    ignored.getStackTrace();
                }

                try {
                    Intent intent = new Intent(this, MP_PermissionAutobackService.class);
                    intent.putExtra("overlay", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(intent);
                } catch (Exception ignored) {
                    ignored.getStackTrace();
                }

                try {
                    // The "package:" URI points the settings page at this app's entry. CLEAR_TASK
                    // together with NEW_TASK clears any existing task for that settings activity
                    // before it starts.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {
                    ignored.getStackTrace();
                }
            }
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }
    }

    /**
     * This is invoked by AppOpsManager, not by a tap. overlayChangedTime set here is what the
     * 20-second skip in bindViews measures from. opChangedListener is cleared after
     * stopWatchingMode, so a later requestOverlayPermission registers again.
     */
    private void onOpChanged(String op, String packageName) {
        if (getPackageName().equals(packageName)) {
            if (AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {  //「他アプリの上に重ねて表示」設定の状態を取得
                // 通知ごとにフラグを反転し、オンになったときだけ時刻を記録して監視を止める
                PermissionHelper.overlayChanged = !PermissionHelper.overlayChanged;
                if (PermissionHelper.overlayChanged) {
                    PermissionHelper.overlayChangedTime = System.currentTimeMillis();
                    // Example: with the flag false after a tap, the first matching notification
                    // sets it true, stamps the current time and unregisters. If the flag was
                    // already true, the notification sets it false and watching continues.
                    appOpsManager.stopWatchingMode(opChangedListener);
                    opChangedListener = null;
                }
            }
        }
    }

    // ──────── Usage ────────
    private void onUsageClick(View v) {
        // Stops MP_PermissionAutobackService, starts it again with only the "usage" extra, then
        // opens the usage access settings list. That list takes no package URI.
        try {
            this.stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }

        try {
            Intent startIntent = new Intent(this, MP_PermissionAutobackService.class);
            startIntent.putExtra("usage", true);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(startIntent);
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }

        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception ignored) {
            // No usage access screen to open: there is nothing for the poller to wait for.
            this.stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
        }

    }

    // ──────── System ────────
    private void onSystemClick(View v) {
        // Restarts the service with the "system" extra and opens the write-settings page for this
        // package through a "package:" URI. If opening fails, the failure is only logged and the
        // service is not stopped, unlike in onUsageClick.
        try {
            this.stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }

        try {
            Intent startIntent = new Intent(this, MP_PermissionAutobackService.class);
            startIntent.putExtra("system", true);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(startIntent);
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }

        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }
    }

    // ──────── Storage ────────
    private void onStorageClick(View v) {
        // Restarts the service with the "storage" extra, then either shows the runtime dialog or
        // opens this app's details page.
        try {
            this.stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }

        try {
            Intent startIntent = new Intent(this, MP_PermissionAutobackService.class);
            startIntent.putExtra("storage", true);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(startIntent);
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }
        // 一度リクエスト済みで再確認も出せない場合はアプリ詳細設定を開く
        if (prefs.getBoolean("storage_syokaizumi", false) && !(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (Exception ignored) {
                ignored.getStackTrace();
            }
        } else {
            try {
                // Request code 100 must match the storage branch of onRequestPermissionsResult,
                // which sets the flag tested above.
                ActivityCompat.requestPermissions(MP_PermissionActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            } catch (Exception ignored) {
                ignored.getStackTrace();
            }
        }
    }

    // ──────── Location ────────
    private void onLocationClick(View v) {
        // Mirrors onStorageClick for ACCESS_FINE_LOCATION, using the "location" extra, the
        // location_syokaizumi flag and request code 101.
        try {
            this.stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }

        try {
            Intent startIntent = new Intent(this, MP_PermissionAutobackService.class);
            startIntent.putExtra("location", true);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(startIntent);
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }

        if (prefs.getBoolean("location_syokaizumi", false) && !(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))) { //位置情報ACCESS_FINE許可
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (Exception ignored) {
                ignored.getStackTrace();
            }
        } else {
            try {
                ActivityCompat.requestPermissions(MP_PermissionActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            } catch (Exception ignored) {
                ignored.getStackTrace();
            }
        }
    }

    // ──────── Access ────────
    private void onAccessClick(View v) {

        // Restarts the service with the "access" extra, then leaves opening the settings screen to
        // AppHelper.openAccessibilitySettings.
        try {
            this.stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }

        try {
            Intent startIntent = new Intent(this, MP_PermissionAutobackService.class);
            startIntent.putExtra("access", true);
            // The service receives accessPackage alongside the flag, and checks the grant for it.
            startIntent.putExtra("access_package", accessPackage);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(startIntent);
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }

        AppHelper.openAccessibilitySettings(this);
    }

    /**
     * Runs after either runtime dialog closes, whatever the answer. It only records, per request
     * code, that the request was made, and leaves the grant check to onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // NOTE:
        // 許可／拒否を問わずここへ通知が来ます。
        // 一度リクエストしたことを記録する
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // prefs is fetched again from the same "mp" file. apply writes asynchronously, and
            // that is enough because the flag is read only on a later tap.
            prefs = getSharedPreferences("mp", MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("storage_syokaizumi", true);
            edit.apply();
        } else if (requestCode == 101) {
            prefs = getSharedPreferences("mp", MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("location_syokaizumi", true);
            edit.apply();

        }
    }
}
