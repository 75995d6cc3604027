/*
 * The contract by which a queue lets a new element drop itself or remove queued elements.
 */
package si.ralvelix.hhone.concurrent

interface SkippableQueueElement {
    /** What a new element (this) does with an [other] element that is queued or was taken. */
    fun skippableCompareTo(other: SkippableQueueElement): SkippableQueueCompareResult
}
