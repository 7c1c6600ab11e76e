package jp.gartenia.android.speed_changer;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by a tap on the persistent notification: shows the system settings of its channel, where
 * the user can silence it.
 */
public class NotifiSettingActivity100 extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            // The channel id of AppHelper.createNotification.
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "my_channel_id_0111111");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        finish();
    }
}
