/*
 * Drives CyclicTaskExecutor, which repeats a task with a period of 20 on the fair pool. It checks
 * the executor's state and a run counter across start, stop, restart and a failing run.
 */
package si.ralvelix.hhone.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CyclicTaskExecutorTest {

    @Test
    public void runsTheTaskInACycleBetweenStartAndStop() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CyclicTaskExecutor executor = new CyclicTaskExecutor(runs::incrementAndGet, 20, ThreadPoolsKt.getFAIR_THREAD_POOL());
        executor.start();
        Thread.sleep(200);
        executor.stop();
        // stop returns before the loop ends, so the state is still STOPPING right after it.
        assertEquals(CyclicTaskExecutor.States.STOPPING, executor.getState());
        Thread.sleep(100);
        assertEquals(CyclicTaskExecutor.States.STOPPED, executor.getState());
        int stoppedAt = runs.get();
        assertTrue(stoppedAt > 3);
        Thread.sleep(100);
        // The count staying frozen over another 100 ms shows that no run follows STOPPED.
        assertEquals(stoppedAt, runs.get());

        // a start while the loop is still stopping keeps the one loop running
        executor.start();
        executor.stop();
        executor.start();
        Thread.sleep(100);
        assertEquals(CyclicTaskExecutor.States.RUNNING, executor.getState());
        // More than stoppedAt + 1 needs at least two runs after the restart.
        assertTrue(runs.get() > stoppedAt + 1);
        executor.stop();
    }

    @Test
    public void aFailedRunStopsTheLoopSoThatStartRunsItAgain() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CyclicTaskExecutor executor = new CyclicTaskExecutor(() -> {
            if (runs.incrementAndGet() == 1) throw new IllegalStateException("first run fails");
        }, 20, ThreadPoolsKt.getFAIR_THREAD_POOL());
        executor.start();
        Thread.sleep(100);
        // The exception thrown by the first run is expected to leave the loop STOPPED.
        assertEquals(CyclicTaskExecutor.States.STOPPED, executor.getState());
        executor.start();
        Thread.sleep(100);
        assertTrue(runs.get() > 2);
        executor.stop();
    }
}
