/*
 * Starts the app's TV launch activity when a screen-on or boot-completed broadcast arrives and the
 * matching preference is true; a missing preference counts as false.
 */
package si.ralvelix.hhone.utils.AutoStartManagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Starts the app when the screen comes on (GENERALLAUNCHATWAKEUP) or the device has booted
 * (GENERALLAUNCHONBOOT), each when its setting is on.
 */
public class UnlockReceiver extends BroadcastReceiver {

    private static final String TAG = "UnlockReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);
        if ((Intent.ACTION_SCREEN_ON.equals(action) && sharedPrefs.getBoolean("GENERALLAUNCHATWAKEUP", false))
                || (Intent.ACTION_BOOT_COMPLETED.equals(action) && sharedPrefs.getBoolean("GENERALLAUNCHONBOOT", false))) {
            // Null when the package has no TV launcher activity, and then nothing is started.
            Intent start = context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName());
            if (start != null) {
                // A receiver's context is not an activity, so starting an activity from it needs a
                // new task.
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(start);
            }
        }
    }
}
