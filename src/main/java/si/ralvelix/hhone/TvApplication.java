/*
 * Hands WorkManager a default configuration, built afresh on each request, through the
 * application's Configuration.Provider hook.
 */
package si.ralvelix.hhone;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Gives WorkManager its configuration on demand, so it starts without its initialization
 * provider.
 */
public class TvApplication extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
