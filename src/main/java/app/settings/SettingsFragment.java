/*
 * Builds a settings screen that shows stored preferences, lets the user change them, and offers an
 * in-app update through the Play Core update library. onCreateView inflates the layout and opens
 * the private "app" SharedPreferences. On every resume, bindViews looks up the views again, loads
 * their values from the preferences and attaches click handlers, and then checkForUpdate asks for
 * update info. Each row handler or dialog writes its change to the preferences at once with
 * apply() and updates its label, so there is no separate save step. The update path runs in order:
 * info received, banner shown, prompt, flexible flow started, install-state listener, and finally
 * completeUpdate once the download has finished.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.play.core.install.InstallState;

import jp.gartenia.android.speed_changer.MainIntroActivity;
import jp.gartenia.android.speed_changer_trial.R;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import update.UpdateManagerFactory;

/**
 * Every view field is null until bindViews runs in onResume, so any handler or update callback
 * that touches them depends on a resume having happened first.
 */
public class SettingsFragment extends Fragment{

    //UI getids
    public ImageView updateImage;
    public TextView updateText;
    public TextView updateInstallText;
    public LinearLayout youtubeRow;
    public LinearLayout huluRow;

    public TextView sizeText;

    public CheckBox youtubeCheck;
    public CheckBox youtubeAdSkipCheck;
    public CheckBox youtubeAdMuteCheck;
    public CheckBox huluCheck;
    public ImageView premiumIcon1;
    public ImageView premiumIcon2;
    public LinearLayout proLayout;
    public TextView skipCountText;
    public TextView updateInstallText0;

    public LinearLayout sizeRow;

    public LinearLayout introRow;
    public RelativeLayout introButton;
    public RelativeLayout proButton;
    public LinearLayout updateLayout;
    public LinearLayout updateTopLayout;

    public TextView opacityText;
    public LinearLayout opacityRow;
    public LinearLayout customizeRow;
    public LinearLayout youtubeAdSkipRow;
    public LinearLayout youtubeAdMuteRow;

    //使用されるオブジェクト
    public View rootView ;
    /**
     * Set in onCreateView; context is the application context, which the intro intent and the
     * dialog inflaters use, while dialogs are built on the activity.
     */
    public Activity activity;
    public Context context;
    public SharedPreferences prefs = null;
    /**
     * Replaced by a new instance on each checkForUpdate call, so completeUpdate, listener
     * registration and onDestroy all act on whichever manager was created most recently.
     */
    public AppUpdateManager appUpdateManager;
    public InstallStateUpdatedListener installStateListener;
    /**
     * Set by onActivityResult when the flow with request code 877 does not return RESULT_OK;
     * onResume reads it and clears it.
     */
    public boolean retryUpdateCheck = false;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs before onResume, so rootView and prefs are already set when bindViews reads them; views
     * are not looked up here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        context = getActivity().getApplicationContext();
        prefs = activity.getSharedPreferences("app", Context.MODE_PRIVATE);
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Only a listener stored by startUpdateFlow is removed; if no update flow was ever started
        // the field is still null and nothing is unregistered.
        super.onDestroy();
        if (installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }


    /**
     * Views are looked up and filled again on each resume, so changes saved elsewhere while the
     * screen was paused show up when it returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindViews();
        try {
            checkForUpdate(); // アプリ内アップデート。
        } catch (Exception e) {
            e.getStackTrace();
        }
        // After a cancelled flow, checkForUpdate runs a second time in the same resume, creating
        // another manager and requesting update info again.
        if (retryUpdateCheck) {
            retryUpdateCheck = false;
            checkForUpdate();
        }
    }

    /**
     * The same setup holds for each preference row: read the stored value, with default true for
     * booleans, 100 for opacity and 2 for size, into the widget, then attach a click handler that
     * writes back.
     */
    public void bindViews() {

        // The update banner views are looked up but their visibility is left alone here;
        // checkForUpdate and the update callbacks set it.
        updateTopLayout = rootView.findViewById(R.id.update_layout_top);
        updateLayout = rootView.findViewById(R.id.update_layout);
        updateText = rootView.findViewById(R.id.update_text);
        updateImage = rootView.findViewById(R.id.update_img);
        updateInstallText0 = rootView.findViewById(R.id.update_install_text0);
        updateInstallText = rootView.findViewById(R.id.update_install_text);

        youtubeAdSkipRow = rootView.findViewById(R.id.ripple20);
        youtubeAdSkipCheck = rootView.findViewById(R.id.onoff20);
        // The checkbox only mirrors the stored value; the click goes to the row, and
        // toggleYoutubeAdAutoSkip sets the checkbox from what it wrote.
        youtubeAdSkipCheck.setChecked(prefs.getBoolean("youtube_ad_auto_skip", true));
        youtubeAdSkipRow.setOnClickListener(view -> {
            toggleYoutubeAdAutoSkip(view);
        });

        youtubeAdMuteRow = rootView.findViewById(R.id.ripple21);
        youtubeAdMuteCheck = rootView.findViewById(R.id.onoff21);
        youtubeAdMuteCheck.setChecked(prefs.getBoolean("youtube_ad_mute", true));
        youtubeAdMuteRow.setOnClickListener(view -> {
            toggleYoutubeAdMute(view);
        });

        final ScrollView scrollView = rootView.findViewById(R.id.scrollview);

        // The fields for this row are declared below this method; Java allows that, so the lookup
        // is valid here.
        edgeSwipeRow = rootView.findViewById(R.id.ripple2);
        edgeSwipeText = rootView.findViewById(R.id.text2);

        proLayout = rootView.findViewById(R.id.pro);
        proButton = rootView.findViewById(R.id.pro_button);
        skipCountText = rootView.findViewById(R.id.skip_kaisuu);
        // Both views are made visible on every bind, so they show no matter what visibility the
        // layout gives them.
        proLayout.setVisibility(View.VISIBLE);
        skipCountText.setVisibility(View.VISIBLE);
        // For example, if AppHelper.getDailySkipCount returns 3, the label reads "(3/10)".
        String skipCount = "(" + AppHelper.getDailySkipCount(context) + "/10)";
        skipCountText.setText(skipCount);
        proButton.setOnClickListener(view -> {
            openProPage(view);
        });

        youtubeRow = rootView.findViewById(R.id.ripple4);
        youtubeCheck = rootView.findViewById(R.id.onoff4);

        huluRow = rootView.findViewById(R.id.ripple6);
        huluCheck = rootView.findViewById(R.id.onoff6);

        sizeRow = rootView.findViewById(R.id.ripple7);
        sizeText = rootView.findViewById(R.id.text7);

        opacityRow = rootView.findViewById(R.id.ripple9);
        opacityText = rootView.findViewById(R.id.text9);
        premiumIcon1 = rootView.findViewById(R.id.premium1);
        customizeRow = rootView.findViewById(R.id.ripple10);
        premiumIcon2 = rootView.findViewById(R.id.premium2);

        customizeRow.setOnClickListener(view -> {
            onCustomizeClicked(view);
        });

        // Both premium badges are hidden unconditionally, so the opacity and customize rows always
        // open their dialogs with no gating here.
        premiumIcon2.setVisibility(View.GONE);

        // Shows the raw stored value, which the opacity dialog keeps between 20 and 100, for
        // example "100" before the user has ever changed it.
        opacityText.setText(String.valueOf((prefs.getInt("opacity", 100))));
        premiumIcon1.setVisibility(View.GONE);
        opacityRow.setOnClickListener(view -> {
            onOpacityClicked(view);
        });

        try {
            Configuration config = getResources().getConfiguration();
            // Tests the primary locale's string form, such as "ja_JP", for the substring "ja"; for
            // any other locale the row is hidden, and it stays visible if reading the locale
            // throws.
            if (!config.getLocales().get(0).toString().contains("ja")) {
                huluRow.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        introButton = rootView.findViewById(R.id.button1);

        //操作方法ボタン
        introButton.setOnClickListener(view -> {
            openIntroActivity(view);
        });


        // Stored sizes 1, 2 and 3 map to three labels; any other stored value matches no branch
        // and leaves the label from the layout in place.
        if (prefs.getInt("size", 2) == 1) {
            sizeText.setText(getString(R.string.sp18));
        } else if (prefs.getInt("size", 2) == 2) {
            sizeText.setText(getString(R.string.sp19));
        } else if (prefs.getInt("size", 2) == 3) {
            sizeText.setText(getString(R.string.sp20));
        }

        sizeRow.setOnClickListener(view -> {
            showSizeDialog(view);
        });

        // Read with default true, the same default the toggle methods use, so the checkbox and the
        // toggle agree even before the key is first written.
        youtubeCheck.setChecked(prefs.getBoolean("youtube", true));
        huluCheck.setChecked(prefs.getBoolean("hulu", true));

        youtubeRow.setOnClickListener(view -> {
            toggleYoutube(view);
        });

        huluRow.setOnClickListener(view -> {
            toggleHulu(view);
        });


        // The stored boolean picks one of the two labels that showEdgeSwipeDialog offers, with
        // true as the first choice.
        if (prefs.getBoolean("EdgeSwipe", true)) {
            edgeSwipeText.setText(getString(R.string.sp3));
        } else {
            edgeSwipeText.setText(getString(R.string.sp4));
        }

        edgeSwipeRow.setOnClickListener(view -> {
            showEdgeSwipeDialog(view);
        });
    }

    public LinearLayout edgeSwipeRow;
    public TextView edgeSwipeText;


    /**
     * The banner is hidden before the request, so it only appears if onUpdateInfoReceived later
     * confirms that a flexible update is available.
     */
    public void checkForUpdate() {
        try {
            //アップデートはじめ
            updateTopLayout.setVisibility(View.GONE);
            // アップデート管理クラスのインスタンスを生成し、アップデート情報を取得
            appUpdateManager = UpdateManagerFactory.create(activity);
            // The result arrives asynchronously; only the success path is handled, so a failed
            // request leaves the banner hidden.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> onUpdateInfoReceived(info));
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        //アップデートおわり
    }

    /**
     * Request code 877 matches the one passed in startUpdateFlow; any result other than RESULT_OK
     * marks the check to be repeated on the next resume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 877) {
            if (resultCode != Activity.RESULT_OK) {
                //アップデートキャンセル時
                retryUpdateCheck = true;
            }
        }
    }

    /**
     * Flips the stored boolean, treating a missing key as true, so the first tap stores false, and
     * then sets the checkbox to the value just written so the two stay in step.
     */
    private void toggleYoutube(View view) {
        boolean enabled;
        if (prefs.getBoolean("youtube", true)) {
            enabled = false;
            prefs.edit().putBoolean("youtube", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("youtube", enabled).apply();
        }
        youtubeCheck.setChecked(enabled);
    }

    /**
     * Works the same way as toggleYoutube, but on the hulu key and its checkbox.
     */
    private void toggleHulu(View view) {
        boolean enabled;
        if (prefs.getBoolean("hulu", true)) {
            enabled = false;
            prefs.edit().putBoolean("hulu", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("hulu", enabled).apply();
        }
        huluCheck.setChecked(enabled);
    }

    /**
     * Same flip as the other row toggles, applied to the ad auto-skip key; a missing key counts as
     * enabled, so the first tap disables it.
     */
    private void toggleYoutubeAdAutoSkip(View view) {
        boolean enabled;
        if (prefs.getBoolean("youtube_ad_auto_skip", true)) {
            enabled = false;
            prefs.edit().putBoolean("youtube_ad_auto_skip", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("youtube_ad_auto_skip", enabled).apply();
        }
        youtubeAdSkipCheck.setChecked(enabled);
    }

    /**
     * Same flip as the other row toggles, applied to the ad mute key and its checkbox.
     */
    private void toggleYoutubeAdMute(View view) {
        boolean enabled;
        if (prefs.getBoolean("youtube_ad_mute", true)) {
            enabled = false;
            prefs.edit().putBoolean("youtube_ad_mute", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("youtube_ad_mute", enabled).apply();
        }
        youtubeAdMuteCheck.setChecked(enabled);
    }

    /**
     * Opens a store listing through a market: URI; if no installed app handles that scheme,
     * startActivity throws, and nothing here catches it.
     */
    private void openProPage(View view) {
        Uri uri = Uri.parse("market://details?id=jp.gartenia.android.speed_changer_pro");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * The radio index maps to the boolean: index 0 means true and index 1 means false, and the
     * same two string resources serve as row labels and dialog items.
     */
    private void showEdgeSwipeDialog(View view) {
        try {
            final String[] items = {getString(R.string.sp3), getString(R.string.sp4)};
            int checkedItem;
            if (prefs.getBoolean("EdgeSwipe", true)) {
                checkedItem = 0;
            } else {
                checkedItem = 1;
            }
            new AlertDialog.Builder(activity, R.style.MyDialogStyle)
                    .setTitle(getString(R.string.sp2))
                    .setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                        // The choice is saved as soon as it is tapped; the negative button only
                        // closes the dialog and does not undo a selection already made.
                        if (which == 0) {
                            edgeSwipeText.setText(getString(R.string.sp3));
                            prefs.edit().putBoolean("EdgeSwipe", true).apply();
                        } else if (which == 1) {
                            edgeSwipeText.setText(getString(R.string.sp4));
                            prefs.edit().putBoolean("EdgeSwipe", false).apply();
                        }

                        // Closing is deferred by 100 ms through a Handler on the current thread,
                        // so the newly checked item is drawn before the dialog goes away.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> dialog.dismiss(), 100);
                    })
                    .setNegativeButton(getText(R.string.te2027), null)
                    .show();
        } catch (Exception e) {
        }
    }

    /**
     * Uses index = stored size - 1 for sizes 1 to 3, for example size 3 opens with index 2
     * checked; any other stored value opens with the middle item checked.
     */
    private void showSizeDialog(View view) {
        try {
            final String[] items = {getString(R.string.sp18), getString(R.string.sp19), getString(R.string.sp20)};
            int checkedItem;
            if (prefs.getInt("size", 2) == 1) {
                checkedItem = 0;
            } else if (prefs.getInt("size", 2) == 2) {
                checkedItem = 1;
            } else if (prefs.getInt("size", 2) == 3) {
                checkedItem = 2;
            } else {
                checkedItem = 1;
            }
            new AlertDialog.Builder(activity, R.style.MyDialogStyle)
                    .setTitle(getString(R.string.sp17))
                    .setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                        // Each tapped index writes size = index + 1, so a selection always leaves
                        // a stored value from 1 to 3 that bindViews can display.
                        if (which == 0) {
                            sizeText.setText(getString(R.string.sp18));
                            prefs.edit().putInt("size", 1).apply();
                        } else if (which == 1) {
                            sizeText.setText(getString(R.string.sp19));
                            prefs.edit().putInt("size", 2).apply();
                        } else if (which == 2) {
                            sizeText.setText(getString(R.string.sp20));
                            prefs.edit().putInt("size", 3).apply();
                        }

                        Handler handler = new Handler();
                        handler.postDelayed(() -> dialog.dismiss(), 100);
                    })
                    .setNegativeButton(getText(R.string.te2027), null)
                    .show();
        } catch (Exception e) {
        }
    }

    // アップデートの完了
    // 表示。
    public void showUpdateDownloaded() {

        // Switches the banner from the "update available" row to the install prompt; the whole
        // banner is made visible too, because checkForUpdate hides it on each resume.
        updateTopLayout.setVisibility(View.VISIBLE);
        updateLayout.setVisibility(View.GONE);
        updateInstallText0.setVisibility(View.VISIBLE);
        updateInstallText.setVisibility(View.VISIBLE);
        updateInstallText.setOnClickListener(this::completeUpdate);

    }

    // アップデートの完了
    private void completeUpdate(View view) {
        // Acts on the manager in the field, which is the most recent one made by checkForUpdate,
        // not necessarily the one that started the download.
        appUpdateManager.completeUpdate();

    }

    /**
     * Passes a boolean extra so the intro activity can tell it was opened from this screen;
     * NEW_TASK is set because the intent is built on the application context.
     */
    private void openIntroActivity(View view) {
        try {
            Intent intent = new Intent(context, MainIntroActivity.class);
            intent.putExtra("from_memu", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void onCustomizeClicked(View view) {
        showCustomizeDialog();
    }

    private void onOpacityClicked(View view) {
        showOpacityDialog();
    }

    /**
     * A different layout is used when the primary locale contains "ja", decided by the same
     * substring test as in bindViews; both layouts must provide checkboxes onoff1 to onoff8.
     */
    public void showCustomizeDialog() {
        // ダイアログ用のレイアウトを取得
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout2 = inflater.inflate(R.layout.dialog_customize2, null);
        try {
            Configuration config = getResources().getConfiguration();
            if (config.getLocales().get(0).toString().contains("ja")) {
                dialogLayout2 = inflater.inflate(R.layout.dialog_customize, null);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        View dialogLayout_title2 = inflater.inflate(R.layout.dialog_custom_title, null);
        TextView title = dialogLayout_title2.findViewById(R.id.title);
        title.setText(getString(R.string.sp60));

        // The positive button has no listener, so it only closes the dialog; each checkbox has
        // already saved its own change.
        final Dialog dialog = new AlertDialog.Builder(activity, R.style.MyDialogStyle)
                .setView(dialogLayout2)
                .setCustomTitle(dialogLayout_title2)
                .setPositiveButton(getString(R.string.te91), null)
                .create();

        CheckBox check_25 = dialogLayout2.findViewById(R.id.onoff1);
        CheckBox check_50 = dialogLayout2.findViewById(R.id.onoff2);
        CheckBox check_75 = dialogLayout2.findViewById(R.id.onoff3);
        CheckBox check_100 = dialogLayout2.findViewById(R.id.onoff4);
        CheckBox check_125 = dialogLayout2.findViewById(R.id.onoff5);
        CheckBox check_150 = dialogLayout2.findViewById(R.id.onoff6);
        CheckBox check_175 = dialogLayout2.findViewById(R.id.onoff7);
        CheckBox check_200 = dialogLayout2.findViewById(R.id.onoff8);

        // Each of the eight checkboxes reads its own customize_N key, where N runs from 25 to 200
        // in steps of 25, with default true.
        check_25.setChecked(prefs.getBoolean("customize_25", true));
        check_50.setChecked(prefs.getBoolean("customize_50", true));
        check_75.setChecked(prefs.getBoolean("customize_75", true));
        check_100.setChecked(prefs.getBoolean("customize_100", true));
        check_125.setChecked(prefs.getBoolean("customize_125", true));
        check_150.setChecked(prefs.getBoolean("customize_150", true));
        check_175.setChecked(prefs.getBoolean("customize_175", true));
        check_200.setChecked(prefs.getBoolean("customize_200", true));

        // The CheckBox changes its own checked state on click, so these handlers only store the
        // flipped value and never call setChecked.
        check_25.setOnClickListener(view -> {
            toggleCustomize25(view);
        });
        check_50.setOnClickListener(view -> {
            toggleCustomize50(view);
        });
        check_75.setOnClickListener(view -> {
            toggleCustomize75(view);
        });
        check_100.setOnClickListener(view -> {
            toggleCustomize100(view);
        });
        check_125.setOnClickListener(view -> {
            toggleCustomize125(view);
        });
        check_150.setOnClickListener(view -> {
            toggleCustomize150(view);
        });
        check_175.setOnClickListener(view -> {
            toggleCustomize175(view);
        });
        check_200.setOnClickListener(view -> {
            toggleCustomize200(view);
        });

        // ダイアログを表示
        dialog.show();
    }

    /**
     * Flips customize_25 with a missing key counted as true; the local variable is only used for
     * the write.
     */
    private void toggleCustomize25(View view) {
        boolean enabled;
        if (prefs.getBoolean("customize_25", true)) {
            enabled = false;
            prefs.edit().putBoolean("customize_25", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("customize_25", enabled).apply();
        }
    }

    /**
     * Same flip as toggleCustomize25, for the customize_50 key.
     */
    private void toggleCustomize50(View view) {
        boolean enabled;
        if (prefs.getBoolean("customize_50", true)) {
            enabled = false;
            prefs.edit().putBoolean("customize_50", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("customize_50", enabled).apply();
        }
    }

    /**
     * Same flip, for the customize_75 key.
     */
    private void toggleCustomize75(View view) {
        boolean enabled;
        if (prefs.getBoolean("customize_75", true)) {
            enabled = false;
            prefs.edit().putBoolean("customize_75", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("customize_75", enabled).apply();
        }
    }

    /**
     * Same flip, for the customize_100 key.
     */
    private void toggleCustomize100(View view) {
        boolean enabled;
        if (prefs.getBoolean("customize_100", true)) {
            enabled = false;
            prefs.edit().putBoolean("customize_100", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("customize_100", enabled).apply();
        }
    }

    /**
     * Same flip, for the customize_125 key.
     */
    private void toggleCustomize125(View view) {
        boolean enabled;
        if (prefs.getBoolean("customize_125", true)) {
            enabled = false;
            prefs.edit().putBoolean("customize_125", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("customize_125", enabled).apply();
        }
    }

    /**
     * Same flip, for the customize_150 key.
     */
    private void toggleCustomize150(View view) {
        boolean enabled;
        if (prefs.getBoolean("customize_150", true)) {
            enabled = false;
            prefs.edit().putBoolean("customize_150", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("customize_150", enabled).apply();
        }
    }

    /**
     * Same flip, for the customize_175 key.
     */
    private void toggleCustomize175(View view) {
        boolean enabled;
        if (prefs.getBoolean("customize_175", true)) {
            enabled = false;
            prefs.edit().putBoolean("customize_175", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("customize_175", enabled).apply();
        }
    }

    /**
     * Same flip, for the customize_200 key.
     */
    private void toggleCustomize200(View view) {
        boolean enabled;
        if (prefs.getBoolean("customize_200", true)) {
            enabled = false;
            prefs.edit().putBoolean("customize_200", enabled).apply();
        } else {
            enabled = true;
            prefs.edit().putBoolean("customize_200", enabled).apply();
        }
    }


    /**
     * The dialog changes the opacity live: every slider move saves the value and updates the
     * settings row label, so closing the dialog needs no save.
     */
    public void showOpacityDialog() {
        // ダイアログ用のレイアウトを取得
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout2 = inflater.inflate(R.layout.dialog_opacity, null);
        View dialogLayout_title2 = inflater.inflate(R.layout.dialog_custom_title, null);
        TextView title = dialogLayout_title2.findViewById(R.id.title);
        title.setText(getString(R.string.sp15));

        final Dialog dialog = new AlertDialog.Builder(activity, R.style.MyDialogStyle)
                .setView(dialogLayout2)
                .setCustomTitle(dialogLayout_title2)
                .setPositiveButton(getString(R.string.te91), null)
                .create();

        final SeekBar seek = dialogLayout2.findViewById(R.id.slider);
        final TextView seekText = dialogLayout2.findViewById(R.id.slider_suuti);
        // 透明度は 20〜100 の範囲
        seek.setMax(80);
        // The slider is offset by 20: a stored 100 gives progress 80, and a stored 55 gives
        // progress 35.
        seek.setProgress(prefs.getInt("opacity", 100) - 20);
        seekText.setText(String.valueOf(prefs.getInt("opacity", 100)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // ツマミがドラッグされると呼ばれる
                seekText.setText(String.valueOf(seek.getProgress() + 20));
                // Adding the offset back maps progress 0 to 80 onto opacity 20 to 100, for example
                // progress 35 gives 55, and the row label stays in step with the dialog.
                opacityText.setText(String.valueOf(seek.getProgress() + 20));
                // Saves on every change, including the programmatic setProgress before show if it
                // triggers the listener; the value written always equals the one shown.
                prefs.edit().putInt("opacity", seek.getProgress() + 20).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // ツマミがタッチされた時に呼ばれる
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // ツマミがリリースされた時に呼ばれる
            }
        });

        // ダイアログを表示
        dialog.show();

    }

    /**
     * Only two statuses are handled; any other install status, such as failed or canceled, leaves
     * the banner as it was.
     */
    private void onInstallStateChanged(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            //ダウンロードの進捗
            updateImage.setImageResource(R.drawable.download_v);
            updateText.setText(activity.getString(R.string.new42));
        } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // ダウンロード済み
            showUpdateDownloaded();
        }
    }

    /**
     * Both checks must pass: an update must be available and flexible updates must be allowed,
     * otherwise the banner stays hidden as checkForUpdate left it.
     */
    private void onUpdateInfoReceived(AppUpdateInfo info) {
        // アップデートがあり、フレキシブル更新が可能な場合のみ表示
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE)
            return;
        if (!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
            return;
        // If changing the banner throws, the click listener below is still attached, so a tap can
        // still open the install prompt.
        try {
            updateTopLayout.setVisibility(View.VISIBLE);
            updateLayout.setVisibility(View.VISIBLE);
            updateImage.setImageResource(R.drawable.info_v);
            updateText.setText(activity.getString(R.string.new32));
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The listener captures this exact AppUpdateInfo; a later checkForUpdate attaches a new
        // listener with fresh info.
        updateLayout.setOnClickListener(view -> {
            showInstallPrompt(info, view);
        });
    }

    /**
     * The dialog has only a positive button, so dismissing it by tapping outside or pressing back
     * starts nothing.
     */
    private void showInstallPrompt(AppUpdateInfo info, View view) {
        try {
            new AlertDialog.Builder(activity, R.style.MyDialogStyle)
                    .setMessage(activity.getString(R.string.new40))
                    .setPositiveButton(activity.getString(R.string.new41), (dialog, which) -> {
                        startUpdateFlow(info, dialog, which);
                    })
                    .show();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    private void startUpdateFlow(AppUpdateInfo info, DialogInterface dialog, int which) {
        try {
            // Starts the flexible flow with request code 877, the code onActivityResult checks to
            // decide whether to retry.
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, 877);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        // The listener is registered on whichever manager the latest checkForUpdate created, and
        // it is kept in a field. It is registered even when starting the flow throws. The one from
        // an earlier tap is dropped first.
        if (installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
        // The listener sends each state change to onInstallStateChanged, which drives the banner
        // from the download stage through to installation.
        installStateListener = state -> {
            onInstallStateChanged(state);
        };
        appUpdateManager.registerListener(installStateListener);
    }

}
