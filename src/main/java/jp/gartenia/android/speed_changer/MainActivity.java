package jp.gartenia.android.speed_changer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.AppHelper;
import app.settings.SettingsFragment;

import jp.gartenia.android.speed_changer_trial.R;

/**
 * The main screen: hosts the settings and starts detection.
 */
public class MainActivity extends AppCompatActivity {
    public SettingsFragment settingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.hideSystemUi(getApplicationContext(), this);
        setContentView(R.layout.activity_main);
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        // SlideTabService sizes its tab from these.
        PermissionActivity.storeDisplayMetrics(this, prefs);
        if (prefs.getBoolean("dousatyuu", true) && !AppHelper.isServiceRunning(getApplicationContext(), "DetectService")) {
            startService(new Intent(getApplicationContext(), DetectService.class));
        }
        if (savedInstanceState == null) {
            settingsFragment = SettingsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, settingsFragment).commitNow();
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        findViewById(R.id.privacy).setOnClickListener(v -> startActivity(new Intent(this, PrivacyActivityNew.class)));
    }

    // Play delivers the update flow's result (request 877) to the activity.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 877) {
            settingsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
