package com.gallavio.concurrent;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import com.gallavio.util.Log;

/**
 * Runs tasks on worker threads, one thread per running task. Waiting tasks are admitted in
 * order of priority (a higher value is more urgent; equal priorities in scheduling order), each
 * as soon as its {@link TaskType} allows a new thread both globally and for its type.
 *
 * When the most urgent waiting task cannot get a thread, a running {@link ResumableTask} with
 * a lower priority (of the same type if the type limit is what blocks) is asked to suspend. If
 * it agrees, it goes back to the queue when its run ends and is resumed once admitted again.
 *
 * Lifecycle of a task: onTaskScheduled, onTaskStarted, run, then shallBeRescheduled. A result
 * greater than 0 is the time (in milliseconds since the epoch, as System.currentTimeMillis) of the
 * next run: onTaskRescheduled is called and, at that time, the task is queued again and runs after
 * onTaskRestarted. Otherwise onTaskCompleted is called.
 */
public class TaskExecutor {

    private static final String TAG_LOG = TaskExecutor.class.getSimpleName();

    private static final int DEFAULT_PRIORITY = Thread.NORM_PRIORITY;

    private class Entry {
        final Task task;
        final int type;
        final long seq;
        int priority;
        int executionCount = 0;
        boolean restarted = false;
        boolean resumeNext = false;
        boolean suspending = false;
        boolean suspended = false;
        boolean suspendRefused = false;

        Entry(Task task, int priority, int type) {
            this.task = task;
            this.priority = priority;
            this.type = type;
            // Assigned under the executor lock, so every entry gets a distinct, rising seq that
            // breaks priority ties.
            this.seq = nextSeq++;
        }

        /** Whether this entry must be admitted before other. */
        boolean before(Entry other) {
            // For example priority 7 goes before 5; two entries of priority 5 go in scheduling
            // order.
            return priority > other.priority || (priority == other.priority && seq < other.seq);
        }
    }

    private final TaskType taskType = new TaskType();

    /** Waiting entries, the most urgent first. */
    private final List<Entry> queue = new ArrayList<Entry>();
    private final List<Entry> running = new ArrayList<Entry>();
    /** Entries waiting for their reschedule time. */
    private final List<Entry> delayed = new ArrayList<Entry>();

    private long nextSeq = 0;
    private Timer timer;

    public TaskExecutor() {
    }

    /**
     * Sets the number of tasks that may run at the same time.
     */
    public void setMaxThreads(int maxThreads) {
        synchronized (this) {
            taskType.setMaxThreadCount(maxThreads);
        }
        // Outside the lock; a higher limit lets waiting tasks start right away.
        dispatch();
    }

    /**
     * Schedules a local operation with the default priority.
     */
    public void scheduleTask(Task task) {
        scheduleTaskWithPriority(task, DEFAULT_PRIORITY, TaskType.TYPE_LOCAL_OPERATION);
    }

    /**
     * Schedules task.
     *
     * @param priority a higher value runs earlier
     * @param type one of the TaskType.TYPE_* values
     */
    public void scheduleTaskWithPriority(Task task, int priority, int type) {
        Entry entry;
        synchronized (this) {
            try {
                // An unknown type makes getMaxTypeThread throw, turned into
                // IllegalArgumentException before any callback runs.
                taskType.getMaxTypeThread(type);
            } catch (NullPointerException e) {
                throw new IllegalArgumentException("Unknown task type " + type);
            }
            entry = new Entry(task, priority, type);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Scheduling task " + task.getId() + " priority " + priority + " type " + type);
        }
        // Called outside the lock and before enqueuing, so the task cannot start before
        // onTaskScheduled returns.
        safeCall(task, "onTaskScheduled", new Callback() {
            public void call(Task t) {
                t.onTaskScheduled();
            }
        });
        synchronized (this) {
            enqueue(entry);
        }
        dispatch();
    }

    /**
     * @return the waiting, delayed or running task whose id equals like's id, or null
     */
    public synchronized Task findTask(Task like) {
        // Matches by id, whereas the other lookups match the same Task object.
        String id = like.getId();
        Entry e = findEntry(id, queue);
        if (e == null) {
            e = findEntry(id, running);
        }
        if (e == null) {
            e = findEntry(id, delayed);
        }
        return e == null ? null : e.task;
    }

    /**
     * Changes the priority of a waiting, delayed or running task.
     */
    public void changePriority(Task task, int priority) {
        synchronized (this) {
            Entry e = findEntry(task, queue);
            if (e != null) {
                queue.remove(e);
                e.priority = priority;
                // Re-inserted so the queue stays sorted by the new priority.
                enqueue(e);
            } else {
                e = findEntry(task, running);
                if (e == null) {
                    e = findEntry(task, delayed);
                }
                if (e != null) {
                    // A running or delayed entry keeps the new priority when it is queued again.
                    e.priority = priority;
                }
            }
        }
        // A raised priority may let the task start or make a running one be asked to suspend.
        dispatch();
    }

    /**
     * @return a snapshot of the waiting, delayed and running tasks
     */
    public synchronized Vector<Task> getTasks() {
        Vector<Task> res = new Vector<Task>();
        for (Entry e : queue) {
            res.add(e.task);
        }
        for (Entry e : delayed) {
            res.add(e.task);
        }
        for (Entry e : running) {
            res.add(e.task);
        }
        return res;
    }

    /**
     * @return true if task is running now
     */
    public synchronized boolean isRunning(Task task) {
        return findEntry(task, running) != null;
    }

    /**
     * Writes the waiting, delayed and running tasks to the log.
     */
    public synchronized void logTasksStatus() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Max threads: " + taskType.getMaxThreadCount());
            logEntries("Running", running);
            logEntries("Waiting", queue);
            logEntries("Delayed", delayed);
        }
    }

    private void logEntries(String state, List<Entry> entries) {
        Log.info(TAG_LOG, state + " tasks: " + entries.size());
        for (Entry e : entries) {
            Log.info(TAG_LOG, state + ": " + e.task.getId() + " priority " + e.priority + " type " + e.type
                    + (e.suspended ? " (suspended)" : ""));
        }
    }

    private void enqueue(Entry entry) {
        int idx = 0;
        while (idx < queue.size() && queue.get(idx).before(entry)) {
            idx++;
        }
        queue.add(idx, entry);
    }

    private Entry findEntry(String id, List<Entry> entries) {
        for (Entry e : entries) {
            String eid = e.task.getId();
            if (eid == null ? id == null : eid.equals(id)) {
                return e;
            }
        }
        return null;
    }

    private Entry findEntry(Task task, List<Entry> entries) {
        for (Entry e : entries) {
            if (e.task == task) {
                return e;
            }
        }
        return null;
    }

    /**
     * Starts every waiting task that may get a thread, most urgent first, then asks a less
     * urgent running task to make room for the most urgent one still waiting.
     */
    private void dispatch() {
        Entry toSuspend = null;
        synchronized (this) {
            Entry blocked = null;
            Iterator<Entry> it = queue.iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                // Each admission is paired with removeTaskFromCount when the run ends.
                if (taskType.checkPermissionForNewThread(e.type)) {
                    it.remove();
                    running.add(e);
                    startWorker(e);
                } else if (blocked == null) {
                    blocked = e;
                }
            }
            if (blocked != null) {
                toSuspend = findTaskToSuspend(blocked);
                if (toSuspend != null) {
                    // Marked under the lock so the next dispatch does not pick a second task
                    // before this one answers.
                    toSuspend.suspending = true;
                }
            }
        }
        if (toSuspend != null) {
            // suspend() runs task code, so it is called outside the lock.
            suspend(toSuspend);
        }
    }

    private Entry findTaskToSuspend(Entry blocked) {
        int typeMax = taskType.getMaxTypeThread(blocked.type);
        int typeRunning = 0;
        for (Entry r : running) {
            // Only one suspension at a time: while one is pending or agreed, no other running task
            // is asked.
            if (r.suspending || r.suspended) {
                // Room is already being made
                return null;
            }
            if (r.type == blocked.type) {
                typeRunning++;
            }
        }
        // -1 means no per-type limit. When the type limit is what blocks, suspending a task of
        // another type would free no slot for it.
        boolean sameTypeOnly = typeMax != -1 && typeRunning >= typeMax;
        Entry candidate = null;
        for (Entry r : running) {
            // The lowest priority wins; on ties the first in running. A task that refused is not
            // asked again during this run.
            if (r.task instanceof ResumableTask && !r.suspendRefused && r.priority < blocked.priority
                    && (!sameTypeOnly || r.type == blocked.type)
                    && (candidate == null || r.priority < candidate.priority)) {
                candidate = r;
            }
        }
        return candidate;
    }

    private void suspend(Entry entry) {
        boolean res = false;
        try {
            res = ((ResumableTask) entry.task).suspend();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot suspend task " + entry.task.getId(), ex);
        }
        synchronized (this) {
            // The worker waits for this decision before it ends the run
            entry.suspending = false;
            if (res) {
                entry.suspended = true;
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Task suspended: " + entry.task.getId());
                }
            } else {
                entry.suspendRefused = true;
            }
            // Wakes the worker waiting in execute for this decision.
            notifyAll();
        }
        // A refusing task is now excluded, so the next dispatch may ask another one.
        if (!res) {
            // Another running task may be suspended instead
            dispatch();
        }
    }

    private void startWorker(final Entry entry) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                execute(entry);
            }
        }, TAG_LOG + "-" + entry.task.getId());
        t.start();
    }

    private void execute(Entry entry) {
        Task task = entry.task;
        Throwable error = null;
        boolean resume = entry.resumeNext;
        try {
            if (resume) {
                // Cleared before resume so a failed resume does not resume again; a resumed run
                // gets no start callback and no executionCount increment.
                entry.resumeNext = false;
                ((ResumableTask) task).resume();
            } else {
                if (entry.restarted) {
                    task.onTaskRestarted();
                } else {
                    task.onTaskStarted();
                }
                // Counts started or restarted runs only; passed to shallBeRescheduled.
                entry.executionCount++;
                task.run();
            }
        } catch (Throwable t) {
            // Any Throwable is kept and passed to shallBeRescheduled rather than ending the
            // worker.
            error = t;
            Log.error(TAG_LOG, "Task " + task.getId() + " failed", t);
        }

        boolean suspended;
        synchronized (this) {
            // The suspend decision must be known before the entry leaves running, or a task that
            // agreed would be completed instead of queued.
            while (entry.suspending) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is kept; the entry then ends with whatever decision was
                    // made so far.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            running.remove(entry);
            taskType.removeTaskFromCount(entry.type);
            suspended = entry.suspended;
            entry.suspended = false;
            entry.suspendRefused = false;
            if (suspended) {
                entry.resumeNext = true;
                // Back in the queue with its original seq, so it precedes later tasks of the same
                // priority.
                enqueue(entry);
            }
        }
        // A suspended run gets no rescheduling or completion callback.
        if (!suspended) {
            finish(entry, error);
        }
        // The freed slot may admit a waiting task.
        dispatch();
    }

    private void finish(final Entry entry, Throwable error) {
        Task task = entry.task;
        long time;
        try {
            time = task.shallBeRescheduled(entry.executionCount, error);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot decide on rescheduling " + task.getId(), e);
            // A failing decision counts as 0, so the task completes.
            time = 0;
        }
        // A time already past makes the timer run the task at once.
        if (time > 0) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Rescheduling task " + task.getId() + " at " + new Date(time));
            }
            safeCall(task, "onTaskRescheduled", new Callback() {
                public void call(Task t) {
                    t.onTaskRescheduled();
                }
            });
            synchronized (this) {
                // The next run calls onTaskRestarted instead of onTaskStarted.
                entry.restarted = true;
                delayed.add(entry);
                if (timer == null) {
                    // Created on the first reschedule; a daemon thread, so it does not keep the
                    // process alive.
                    timer = new Timer(TAG_LOG, true);
                }
                timer.schedule(new TimerTask() {
                    public void run() {
                        synchronized (TaskExecutor.this) {
                            delayed.remove(entry);
                            // Keeps its original seq, so it goes ahead of newer tasks of the same
                            // priority.
                            enqueue(entry);
                        }
                        dispatch();
                    }
                }, new Date(time));
            }
        } else {
            safeCall(task, "onTaskCompleted", new Callback() {
                public void call(Task t) {
                    t.onTaskCompleted();
                }
            });
        }
    }

    private interface Callback {
        void call(Task task);
    }

    /** Calls a lifecycle callback; an exception it throws is logged and goes no further. */
    private void safeCall(Task task, String name, Callback callback) {
        try {
            callback.call(task);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Task " + task.getId() + " failed in " + name, e);
        }
    }
}
