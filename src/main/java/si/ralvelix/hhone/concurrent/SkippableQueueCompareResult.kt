package si.ralvelix.hhone.concurrent

/**
 * Represents the actions that need to be taken by the caller of this compare result.
 */
enum class SkippableQueueCompareResult {
    /**
     * DROP discards the new element, SKIP removes the queued one, BLOCK ends the scan.
     */
    DROP,
    SKIP,
    BLOCK,
}
