/*
 * Shows the onboarding slides on first launch, or skips them, and then hands off to a permission
 * screen or MainActivity. Whether the intro has already run is kept as "intro_hyoujizumi" in the
 * "app" preferences. onResume writes that flag as soon as it builds the slides, and onDestroy
 * writes it again, so later launches skip the slides unless the starting intent carries the menu
 * extra that onCreate reads. The skip path and onFinishIntro both call launchNextScreen and then
 * finish.
 */
package jp.gartenia.android.speed_changer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import app.settings.CustomSlideFragment;
import app.settings.FirstSlideFragment;
import app.settings.FourthSlideFragment;
import app.settings.IntroFiveSlideFragment;
import app.settings.IntroThreeSlideFragment;
import app.settings.SecondSlideFragment;
import app.settings.ZeroSlideFragment;

import permission.PermissionHelper;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import jp.gartenia.android.speed_changer_trial.R;

import intro.IntroBaseActivity;

// アプリ初回起動時のオープニングを表示する
public class MainIntroActivity extends IntroBaseActivity {
	// 設定値保存ファイル
	public SharedPreferences prefs = null;
	/**
	 * Filled from the "from_memu" extra in onCreate. When true, the slides are shown even after
	 * the intro flag has been stored.
	 */
	public boolean from_menu = false;

	// スキップをした場合やすべてのスライドを表示後の挙動を設定
	@Override
	public void onFinishIntro() {
		super.onFinishIntro();
		// Tutorialの次に起動するActivityを起動する
		launchNextScreen();
		// Back presses are ignored here, so finishing is what takes the intro off the back stack
		// after the hand-off.
		finish();
	}

	// スマートフォンのバックボタン押下時の挙動
	@Override
	public void onBackPressed() {
		// 何もしない
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 起動時のIntentを取得
		Intent intent = getIntent();

		// A missing extra reads as false, which is the ordinary first-launch case.
		from_menu = intent.getBooleanExtra("from_memu", false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// 初回起動フラグをtrueに変更
			editor.putBoolean("intro_hyoujizumi", true);
			editor.apply();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	// 初回起動時の処理
	@Override
	public void onResume() {
		super.onResume();
		// Returning to an intro under way keeps it as it is, with its slides added once.
		if (!slides.isEmpty()) {
			return;
		}
		prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
		// With the flag stored, the slides are skipped. A true from_menu overrides this and forces
		// the slides to show again.
		if (prefs.getBoolean("intro_hyoujizumi", false) && !from_menu) {
			// 2回目以降はイントロを表示せずに次のActivityを表示する
			launchNextScreen();
			finish();
		} else {
			try {
				SharedPreferences.Editor editor = prefs.edit();
				// 初回起動フラグをtrueに変更
				editor.putBoolean("intro_hyoujizumi", true);
				// The flag is written before any slide is seen, so leaving the intro partway
				// through still counts as shown.
				editor.apply();
			} catch (Exception e) {
				e.getStackTrace();
			}
			// スライドごとのLayoutを設定
			setIntroMode(true);
			getSlideHolder().applyToEach(View::setAlpha);
			// スライドを追加
			addSlide(new ZeroSlideFragment());
			addSlide(new SecondSlideFragment());
			addSlide(new FirstSlideFragment());
			addSlide(new CustomSlideFragment());
			addSlide(new IntroThreeSlideFragment());
			addSlide(new IntroFiveSlideFragment());
			addSlide(new FourthSlideFragment());
		}
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	public void launchNextScreen() {
		try {
			Intent intent;
			// PermissionHelper decides whether anything is missing. If so, MP_PermissionActivity
			// is started with a description string for overlay, usage and accessibility, plus the
			// class to open afterwards. Otherwise MainActivity opens directly.
			if (PermissionHelper.needsPermission(this, true, true, false, false, false, true, "jp.gartenia.android.speed_changer")) {
				intent = new Intent(this, MP_PermissionActivity.class);
				intent.putExtra("overlay", true);
				intent.putExtra("overlay_desc", getString(R.string.sp10));
				intent.putExtra("usage", true);
				intent.putExtra("usage_desc", getString(R.string.sp11));
				intent.putExtra("access", true);
				intent.putExtra("access_desc", getString(R.string.sp12));
				intent.putExtra("access_package", "jp.gartenia.android.speed_changer");
				intent.putExtra("class_name", "jp.gartenia.android.speed_changer.MainActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			startActivity(intent);
		} catch (Exception e) {
			// A failed start is caught here, and both callers still finish the intro afterwards.
			e.getStackTrace();
		}
	}
}
