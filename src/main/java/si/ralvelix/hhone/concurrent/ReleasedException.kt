package si.ralvelix.hhone.concurrent

/** Thrown by a [SkippableQueue] that was released. */
class ReleasedException : Exception("queue released")
