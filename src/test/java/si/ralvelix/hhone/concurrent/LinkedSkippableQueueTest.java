/*
 * Checks LinkedSkippableQueue with Frame elements. add keeps, replaces or refuses an element by
 * comparing it with the queued ones and with the last one taken. release makes a blocked take, and
 * any later add, throw ReleasedException.
 */
package si.ralvelix.hhone.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkedSkippableQueueTest {

    /** A frame of a stream: a newer frame skips older ones of its stream, an older one is dropped. */
    private static final class Frame implements SkippableQueueElement {
        final String stream;
        final int number;

        Frame(String stream, int number) {
            this.stream = stream;
            this.number = number;
        }

        @Override
        public SkippableQueueCompareResult skippableCompareTo(SkippableQueueElement other) {
            Frame frame = (Frame) other;
            if (!frame.stream.equals(stream)) return SkippableQueueCompareResult.BLOCK;
            return frame.number < number ? SkippableQueueCompareResult.SKIP : SkippableQueueCompareResult.DROP;
        }
    }

    @Test
    public void addSkipsDropsAndBlocksByComparison() throws Exception {
        LinkedSkippableQueue queue = new LinkedSkippableQueue();
        Frame a1 = new Frame("a", 1), b1 = new Frame("b", 1), a3 = new Frame("a", 3);
        assertTrue(queue.add(a1));
        assertTrue(queue.add(b1));
        // b1 blocks the scan, so a1 stays queued
        assertTrue(queue.add(new Frame("a", 2)));
        assertTrue(queue.add(a3));
        // a3 skipped the a2 queued just before it
        assertFalse(queue.add(new Frame("a", 3)));
        // a2 is never taken, because a3 removed it from the queue.
        assertSame(a1, queue.take());
        assertSame(b1, queue.take());
        assertSame(a3, queue.take());
        // compared with the last element taken too
        assertFalse(queue.add(new Frame("a", 2)));
    }

    @Test
    public void releaseWakesAWaitingTakerAndRefusesFurtherUse() throws Exception {
        LinkedSkippableQueue queue = new LinkedSkippableQueue();
        // An array holds the taker's exception because the lambda can only capture effectively
        // final variables.
        Throwable[] thrown = new Throwable[1];
        Thread taker = new Thread(() -> {
            try {
                queue.take();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        taker.start();
        // The pause lets the taker block in take before release is called.
        Thread.sleep(100);
        queue.release();
        // The bounded join keeps a taker that never wakes from hanging the test; thrown[0] then
        // stays null and the assertion fails.
        taker.join(2000);
        assertTrue(thrown[0] instanceof ReleasedException);
        assertThrows(ReleasedException.class, () -> queue.add(new Frame("a", 1)));
    }
}
