/*
 * Wraps the NotificationChannel constructor in a static factory that Java can call, passing the
 * id, name and importance through unchanged.
 */
package si.ralvelix.hhone.concurrent

import android.app.NotificationChannel

/** Creates notification channels. */
object NotificationChannels {
    @JvmStatic
    fun create(
        id: String,
        name: CharSequence,
        importance: Int
    ): NotificationChannel {
        // NotificationChannel is available only from Android API level 26.
        return NotificationChannel(id, name, importance)
    }
}
