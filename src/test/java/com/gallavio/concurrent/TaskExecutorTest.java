/*
 * Drives TaskExecutor with test tasks that log lifecycle events into a shared list and block on
 * latches, so each test decides when a task may finish. TestTask logs run, completed, rescheduled
 * and restarted events. It can be made to throw a set number of times, and it asks for a retry 300
 * ms later only after a failure. Resumable loops until suspend sets its flag. The tests check run
 * order by priority and then scheduling order, a limit that holds a second upload, retry after a
 * failure, and suspension of a less urgent resumable task.
 */
package com.gallavio.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorTest {

    /**
     * Tasks log from executor threads, so every access synchronizes on the list and events() hands
     * assertions a copy.
     */
    private final List<String> events = new ArrayList<String>();

    private void event(String e) {
        synchronized (events) {
            events.add(e);
        }
    }

    private List<String> events() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    class TestTask implements Task {
        final String id;
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * A null release means run does not wait, since await skips null latches.
         */
        final CountDownLatch release;
        final CountDownLatch completed = new CountDownLatch(1);
        /**
         * While above zero, each run decrements it and throws instead of finishing.
         */
        int failuresLeft;
        /**
         * Set by shallBeRescheduled; a restart before this time logs the suffix early.
         */
        long plannedRun;

        TestTask(String id, CountDownLatch release) {
            this.id = id;
            this.release = release;
        }

        public String getId() { return id; }

        public void run() {
            event("run " + id);
            started.countDown();
            await(release);
            if (failuresLeft > 0) {
                failuresLeft--;
                throw new IllegalStateException("fail");
            }
        }

        public void onTaskScheduled() { }
        public void onTaskStarted() { }
        public void onTaskCompleted() { event("completed " + id); completed.countDown(); }
        public void onTaskRescheduled() { event("rescheduled " + id); }
        public void onTaskRestarted() {
            event("restarted " + id + (System.currentTimeMillis() < plannedRun ? " early" : ""));
        }

        /**
         * A failure at time t returns t + 300 as the retry time, and a clean run returns -1;
         * restarting before t + 300 would log "restarted flaky early" and break the retry test's
         * expected list.
         */
        public long shallBeRescheduled(int count, Throwable t) {
            plannedRun = System.currentTimeMillis() + 300;
            return t != null ? plannedRun : -1;
        }
    }

    class Resumable extends TestTask implements ResumableTask {
        /**
         * Volatile because suspend sets it from another thread while run keeps reading it.
         */
        volatile boolean cancelled;

        Resumable(String id) {
            super(id, null);
        }

        /**
         * Polls every 5 ms and returns only once suspend has set cancelled.
         */
        public void run() {
            event("run " + id);
            started.countDown();
            while (!cancelled) {
                sleep();
            }
        }

        public boolean suspend() {
            event("suspend " + id);
            cancelled = true;
            return true;
        }

        public void resume() {
            event("resume " + id);
        }
    }

    private static void await(CountDownLatch l) {
        try {
            // Waits at most 5 seconds, so a stuck executor fails the test instead of hanging it.
            if (l != null) {
                assertTrue(l.await(5, TimeUnit.SECONDS));
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void waitingTasksRunByPriorityThenSchedulingOrder() {
        TaskExecutor executor = new TaskExecutor();
        // With one thread the blocker holds it, and the four later tasks must queue.
        executor.setMaxThreads(1);
        CountDownLatch release = new CountDownLatch(1);
        TestTask blocker = new TestTask("blocker", release);
        executor.scheduleTask(blocker);
        await(blocker.started);

        TestTask low = new TestTask("low", null);
        TestTask high = new TestTask("high", null);
        TestTask mid1 = new TestTask("mid1", null);
        TestTask mid2 = new TestTask("mid2", null);
        executor.scheduleTaskWithPriority(low, 1, TaskType.TYPE_DOWNLOAD);
        executor.scheduleTaskWithPriority(mid1, 5, TaskType.TYPE_DOWNLOAD);
        executor.scheduleTaskWithPriority(high, 3, TaskType.TYPE_UPLOAD);
        executor.scheduleTaskWithPriority(mid2, 5, TaskType.TYPE_DELETE);
        // High moves from 3 to 9 after scheduling, so the expected order is high (9), then mid1
        // and mid2 (both 5) in scheduling order, then low (1).
        executor.changePriority(high, 9);

        // A new task with the same id finds the scheduled instance, so findTask matches by id.
        assertSame(mid1, executor.findTask(new TestTask("mid1", null)));
        assertNull(executor.findTask(new TestTask("none", null)));
        // Five tasks counts the running blocker as well as the four waiting ones.
        assertEquals(5, executor.getTasks().size());
        assertTrue(executor.isRunning(blocker));
        assertFalse(executor.isRunning(low));

        release.countDown();
        await(low.completed);
        assertEquals(Arrays.asList("run blocker", "completed blocker", "run high", "completed high",
                "run mid1", "completed mid1", "run mid2", "completed mid2", "run low", "completed low"),
                events());
    }

    @Test
    public void typeLimitHoldsSecondUploadButAdmitsOtherTypes() {
        TaskExecutor executor = new TaskExecutor();
        // One latch releases both upload1 and download; the default thread count is used.
        CountDownLatch release = new CountDownLatch(1);
        TestTask upload1 = new TestTask("upload1", release);
        TestTask upload2 = new TestTask("upload2", null);
        TestTask download = new TestTask("download", release);
        executor.scheduleTaskWithPriority(upload1, 6, TaskType.TYPE_UPLOAD);
        executor.scheduleTaskWithPriority(upload2, 6, TaskType.TYPE_UPLOAD);
        executor.scheduleTaskWithPriority(download, 1, TaskType.TYPE_DOWNLOAD);

        // Download was scheduled last with the lowest priority, yet it starts while upload2 waits,
        // so the hold comes from the task type and not from threads.
        await(download.started);
        assertTrue(executor.isRunning(upload1));
        assertFalse(executor.isRunning(upload2));

        release.countDown();
        await(upload2.completed);
        List<String> ev = events();
        // Upload2 runs only after upload1 has completed.
        assertTrue(ev.indexOf("run upload2") > ev.indexOf("completed upload1"));
    }

    @Test
    public void failedTaskIsRescheduledAtTheTimeItGivesThenCompletes() {
        TaskExecutor executor = new TaskExecutor();
        TestTask task = new TestTask("flaky", null);
        // One failure: the first run throws, shallBeRescheduled returns a retry time, and the task
        // is rescheduled, restarted and run again.
        task.failuresLeft = 1;
        executor.scheduleTask(task);
        await(task.completed);
        assertEquals(Arrays.asList("run flaky", "rescheduled flaky", "restarted flaky", "run flaky",
                "completed flaky"), events());
    }

    @Test
    public void lessUrgentResumableTaskIsSuspendedAndResumedAfter() {
        TaskExecutor executor = new TaskExecutor();
        executor.setMaxThreads(1);
        Resumable sync = new Resumable("sync");
        // Sync at priority 2 takes the only thread; urgent at 9 makes the executor call suspend,
        // sync's run returns, and urgent runs before sync is resumed and completed.
        executor.scheduleTaskWithPriority(sync, 2, TaskType.TYPE_REFRESH);
        await(sync.started);

        TestTask urgent = new TestTask("urgent", null);
        executor.scheduleTaskWithPriority(urgent, 9, TaskType.TYPE_DOWNLOAD);
        await(sync.completed);

        assertEquals(Arrays.asList("run sync", "suspend sync", "run urgent", "completed urgent",
                "resume sync", "completed sync"), events());
    }
}
