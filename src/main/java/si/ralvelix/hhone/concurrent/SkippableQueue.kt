package si.ralvelix.hhone.concurrent

/**
 * A queue whose new elements may drop themselves or skip (remove) queued ones, as each element's
 * [SkippableQueueElement.skippableCompareTo] decides.
 */
interface SkippableQueue {
    /** Adds the element unless it is dropped; throws [ReleasedException] once released. */
    fun add(element: SkippableQueueElement): Boolean

    /** Takes the oldest element, waiting for one; throws [ReleasedException] once released. */
    fun take(): SkippableQueueElement

    /** Wakes every waiting taker and refuses further use. */
    fun release()
}
