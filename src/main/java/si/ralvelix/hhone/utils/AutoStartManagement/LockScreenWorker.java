/*
 * Keeps a screen-off/screen-on broadcast receiver registered through periodic background work.
 * Each doWork run unregisters the receiver held in the shared static field, if there is one, then
 * registers a new UnlockReceiver on the worker's context. onStopped unregisters and clears that
 * same field. periodicWorkRequest builds the request that schedules these runs.
 */
package si.ralvelix.hhone.utils.AutoStartManagement;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class LockScreenWorker extends Worker {

    public static final String TAG = "LockScreenWorker";

    /**
     * Static, so it is shared by every worker instance, and a later run can unregister the
     * receiver that an earlier run registered.
     */
    public static UnlockReceiver unlockReceiver;

    private final Context appContext;

    public LockScreenWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        this.appContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "starting worker");

        try {
            // Unregistering can throw, for example when the receiver is not registered on this
            // context; the finally clears the field either way.
            if (unlockReceiver != null) appContext.unregisterReceiver(unlockReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlockReceiver = null;
        }

        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            unlockReceiver = new UnlockReceiver();
            appContext.registerReceiver(unlockReceiver, filter);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "stopping worker");
        super.onStopped();
        try {
            if (unlockReceiver != null) appContext.unregisterReceiver(unlockReceiver);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        } finally {
            unlockReceiver = null;
        }
    }

    /**
     * Runs every 15 minutes, and the TAG tag lets callers find or cancel these runs.
     */
    public static PeriodicWorkRequest periodicWorkRequest() {
        return new PeriodicWorkRequest.Builder(LockScreenWorker.class, 15, TimeUnit.MINUTES).addTag(TAG).build();
    }

}
