package si.ralvelix.hhone.concurrent

import java.util.LinkedList
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * An instance of SkippableQueue implemented as an unbound linked list.
 *
 * @see SkippableQueue
 */
class LinkedSkippableQueue : SkippableQueue {
    private val deque = LinkedList<SkippableQueueElement>()
    private val modifyDequeLock = ReentrantLock()
    private val needElementCondition: Condition = modifyDequeLock.newCondition()
    private var lastElementTaken: SkippableQueueElement? = null
    private var released = false

    override fun release() {
        released = true
        modifyDequeLock.withLock { needElementCondition.signalAll() }
    }

    /**
     * Returns false when the element is dropped by comparison, and throws once released.
     */
    override fun add(element: SkippableQueueElement): Boolean = modifyDequeLock.withLock {
        if (released) {
            throw ReleasedException()
        }
        if (skipAndDrop(element)) {
            false
        } else {
            deque.add(element)
            // Notify that this queue now has elements inside
            needElementCondition.signal()
            true
        }
    }

    /**
     * Blocks until an element arrives, and after each wakeup the recursion rechecks release and
     * the deque.
     */
    override fun take(): SkippableQueueElement = modifyDequeLock.withLock {
        if (released) {
            throw ReleasedException()
        }
        val poll = deque.poll()
        if (poll != null) {
            // Kept so that later additions are also compared against the element already handed
            // out.
            lastElementTaken = poll
            poll
        } else {
            // If there are no elements in the queue, wait on the condition.
            needElementCondition.await()
            // Call this function recursively to retrieve an element.
            take()
        }
    }

    /**
     * Skip and drop elements based on the provided element's skippableCompareTo evaluation.
     */
    private fun skipAndDrop(element: SkippableQueueElement): Boolean {
        var dropElement = false
        var blockSkipProcess = false

        // The lock is already held when called from add, and it is reentrant.
        modifyDequeLock.withLock {
            // Scans from newest to oldest, removing SKIP matches, until a BLOCK or DROP result.
            val iterator = deque.descendingIterator()

            while (iterator.hasNext() && !blockSkipProcess && !dropElement) {
                val queuedElement = iterator.next()
                when (element.skippableCompareTo(queuedElement)) {
                    SkippableQueueCompareResult.DROP -> dropElement = true
                    SkippableQueueCompareResult.BLOCK -> blockSkipProcess = true
                    SkippableQueueCompareResult.SKIP -> iterator.remove()
                }
            }
            // Checked even after BLOCK, so an element can still be dropped against the last one
            // taken.
            val localLastElementTaken = lastElementTaken
            if (localLastElementTaken != null && !dropElement) {
                dropElement =
                    element.skippableCompareTo(localLastElementTaken) ==
                        SkippableQueueCompareResult.DROP
            }
        }
        return dropElement
    }
}
