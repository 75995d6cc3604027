package si.ralvelix.hhone.concurrent

import java.util.concurrent.Executor

/**
 * A class that keeps executing a target task in a cycle after [start] is called and until [stop]
 * is called. Between each invocation of a target task this class calls [Thread.sleep] for a
 * predefined amount of time.
 */
class CyclicTaskExecutor(
    val task: Runnable,
    val period: Long,
    val executor: Executor = FAIR_THREAD_POOL
) {
    // Task that cyclically executes the target task.
    private val coreTask: Runnable = Runnable {
        // Stop takes effect only here, after the current run and its sleep have finished.
        try {
            while (!checkStop()) {
                task.run()
                Thread.sleep(period)
            }
        } catch (e: Throwable) {
            // A failed run or an interrupted sleep ends the loop, so a later start() submits anew.
            synchronized(this) { state = States.STOPPED }
            throw e
        }
    }

    @get:Synchronized
    var state: States = States.STOPPED
        private set

    /**
     * Start cyclical executor on the [executor].
     * This method is thread safe.
     */
    @Synchronized
    fun start() {
        when (state) {
            States.STOPPED -> {
                // Set before submitting, so the loop's first check does not exit.
                state = States.RUNNING
                executor.execute(coreTask)
            }

            // The old loop has not exited yet, so resuming it avoids starting a second one.
            States.STOPPING -> state = States.RUNNING
            else -> {}
        }
    }

    /**
     * Stop the cyclical executor.
     * This method is thread safe.
     */
    @Synchronized
    fun stop() {
        if (state == States.RUNNING) {
            state = States.STOPPING
        }
    }

    @Synchronized
    private fun checkStop(): Boolean {
        return when (state) {
            States.STOPPED -> true
            States.STOPPING -> {
                // Only the loop thread completes the stop, so a later start() submits a fresh
                // loop.
                state = States.STOPPED; true
            }
            else -> false
        }
    }

    enum class States {
        STOPPED,
        STOPPING,
        RUNNING,
    }
}
