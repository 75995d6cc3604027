package si.ralvelix.hhone.concurrent

import java.util.concurrent.Executor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs each task on a free or new daemon thread; the fair hand-off serves waiting threads in
 * arrival order.
 */
val FAIR_THREAD_POOL: Executor = ThreadPoolExecutor(
    0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(true)
) { runnable -> Thread(runnable).apply { isDaemon = true } }
