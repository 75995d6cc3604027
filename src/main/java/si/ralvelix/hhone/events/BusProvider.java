/*
 * Keeps a single process-wide Otto bus and lets any thread deliver an event to it by queueing the
 * post on the main looper.
 */
package si.ralvelix.hhone.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Holds the one Otto bus of the app. Otto checks that events are posted on the main thread, so
 * background threads post through postOnMainThread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    public static void postOnMainThread(final Object event) {
        // The post is queued, so the caller returns before any subscriber runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BUS.post(event);
            }
        });
    }
}
