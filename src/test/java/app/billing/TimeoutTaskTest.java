/*
 * Checks that TimeoutTask.run cancels its future and calls the callback only while the future is
 * still pending. A completed future and an already cancelled one leave the counter at zero. A
 * pending future is cancelled and counted once, and a null callback still lets the cancel happen
 * without an error.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/** TimeoutTask logs through android.util.Log, so it runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutTaskTest {

    @Test
    public void onlyAStillRunningTaskIsCancelledAndCalledBack() {
        AtomicInteger calls = new AtomicInteger();
        CompletableFuture<String> done = CompletableFuture.completedFuture("ok");
        CompletableFuture<String> cancelled = new CompletableFuture<>();
        // Cancelled before the task runs, so it already counts as done and must not trigger the
        // callback.
        cancelled.cancel(true);
        new TimeoutTask(done, calls::incrementAndGet).run();
        new TimeoutTask(cancelled, calls::incrementAndGet).run();
        assertEquals(0, calls.get());
        assertFalse(done.isCancelled());

        CompletableFuture<String> running = new CompletableFuture<>();
        new TimeoutTask(running, calls::incrementAndGet).run();
        assertTrue(running.isCancelled());
        assertEquals(1, calls.get());

        CompletableFuture<String> noCallback = new CompletableFuture<>();
        // The task must skip the missing callback but still cancel the future.
        new TimeoutTask(noCallback, null).run();
        assertTrue(noCallback.isCancelled());
    }
}
