package si.ralvelix.hhone.concurrent

import android.app.NotificationChannel

// Attention: synthetic class
object `ThreadPoolsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(
        id: String,
        name: CharSequence,
        importance: Int
    ): NotificationChannel {
        // NotificationChannel is available only from Android API level 26.
        return NotificationChannel(id, name, importance)
    }
}
