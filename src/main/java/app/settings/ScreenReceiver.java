package app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes screen on and off to its listener: on confirms (polling resumes), off cancels (polling
 * stops).
 */
public class ScreenReceiver extends BroadcastReceiver {
    public final ActionListener listener;

    public ScreenReceiver(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onConfirm();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onCancel();
        }
    }
}
