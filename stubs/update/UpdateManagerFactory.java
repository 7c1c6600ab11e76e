/*
 * Stand-in for Google Play's in-app update service, which can't be had here. It hands on to Play's
 * own FakeAppUpdateManager, one shared instance, which reports no update until a test sets one.
 */
package update;

import android.content.Context;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

public class UpdateManagerFactory {
    public static FakeAppUpdateManager manager;

    public static FakeAppUpdateManager create(Context context) {
        if (manager == null) {
            manager = new FakeAppUpdateManager(context.getApplicationContext());
        }
        return manager;
    }
}
