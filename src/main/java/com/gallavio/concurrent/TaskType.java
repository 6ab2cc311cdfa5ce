package com.gallavio.concurrent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * TaskType describes the numbers of threads allowed for each type of task. For
 * each task type it keeps the maximum number of threads and the number of
 * threads currently counted.
 *
 * See DEFAULT_MAX_THREADS_COUNT for the default number of threads allowed
 * globally.
 *
 * A thread is a simple object, and as tasks are provided at runtime it cannot
 * perform any checks on which tasks it will receive, so we have to add a tasktype
 * check. Each type of task could have a max number of threads specified
 * dynamically, and the threads of all types together cannot exceed
 * maxThreadCount.
 *
 */
public class TaskType {

    /**
     * Task types. Each task type must have a value different from the others.
     */
    public static final int TYPE_LOCAL_OPERATION          = 0;
    public static final int TYPE_DOWNLOAD                 = 1;
    public static final int TYPE_UPLOAD                   = 2;
    public static final int TYPE_SHARE                    = 3;
    public static final int TYPE_ADD_TO_LABEL             = 4;
    public static final int TYPE_REMOVE_FROM_LABEL        = 5;
    public static final int TYPE_REFRESH                  = 6;
    public static final int TYPE_REFRESH_SERVICES         = 7;
    public static final int TYPE_DELETE                   = 8;


    /**
     * Default max number of threads for upload tasks
     */
    protected static final int DEFAULT_MAX_TYPE_UPLOAD_THREAD_COUNT   = 1;

    /**
     * Default number of threads allowed globally
     */
    private final int DEFAULT_MAX_THREADS_COUNT           = 3;

    /**
     * Max number of threads for a task type meaning that no per-type limit
     * is applied
     */
    protected static final int UNDEFINED_TYPE_THREADS_COUNT = -1;

    protected static final int DEFAULT_THREAD_COUNT_INITIALIZATION = 0;

    /**
     * Describe the number of Threads allowed globally.
     */
    private int maxThreadCount;

    /**
     * Contains the same keys of types of task but with the max numbers of threads
     * that can be spawned per TaskType
     * @see #UNDEFINED_TYPE_THREADS_COUNT if not limited
     */
    private HashMap<Integer, Integer> taskTypeMax = new HashMap<Integer, Integer>();

    /**
     * Contains the same keys of the hashMap taskTypeMax with the number of
     * threads currently counted per TaskType
     */
    private HashMap<Integer, Integer> taskTypeCount = new HashMap<Integer, Integer>();

    /**
     * Creates a new TaskType with the default limits.
     *
     */
    public TaskType() {
        // The global limit must be set before the per-type maps, and specifyMaxNumberThreads must
        // run after initMaxThread, or the upload limit would be overwritten with -1.
        maxThreadCount = DEFAULT_MAX_THREADS_COUNT;
        initMaxThread();
        specifyMaxNumberThreads();
        initCountThread();
    }

    /**
     * Sets the max number of threads of every task type to
     * UNDEFINED_TYPE_THREADS_COUNT, i.e. no per-type limit.
     */
    private void initMaxThread() {
        taskTypeMax.put(TYPE_LOCAL_OPERATION, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_DOWNLOAD, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_UPLOAD, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_SHARE, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_ADD_TO_LABEL, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_REMOVE_FROM_LABEL, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_REFRESH, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_REFRESH_SERVICES, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_DELETE, UNDEFINED_TYPE_THREADS_COUNT);
    }

    /**
     * Sets the initial number of threads of every task type to 0.
     */
    private void initCountThread() {
        taskTypeCount.put(TYPE_LOCAL_OPERATION, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_DOWNLOAD, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_UPLOAD, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_SHARE, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_ADD_TO_LABEL, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_REMOVE_FROM_LABEL, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_REFRESH, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_REFRESH_SERVICES, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_DELETE, DEFAULT_THREAD_COUNT_INITIALIZATION);
    }

    private void specifyMaxNumberThreads(){
        // Upload tasks are limited to one thread at a time by default, while all other types are
        // bounded only by the global limit.
        taskTypeMax.put(TYPE_UPLOAD, DEFAULT_MAX_TYPE_UPLOAD_THREAD_COUNT);
    }

    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    public void setMaxThreadCount(int maxThreadAllow) {
        // The new value is not checked, so a value of 0 or less refuses every new thread.
        this.maxThreadCount = maxThreadAllow;
    }

    public int getMaxTypeThread(int key) {
        // Returns -1 when the type has no own limit; throws NullPointerException for an unknown
        // key.
        return taskTypeMax.get(key);
    }

    /**
     * Set the number of threads allowed which perform a single task type
     * @param key
     * @param maxThreads the number of threads that can be spawned to perform
     *        tasks of this type
     */
    public void setMaxTypeThreads(int key, int maxThreads) {
        // Passing UNDEFINED_TYPE_THREADS_COUNT removes the per-type limit; adding an unknown key
        // here alone leaves it without a count entry.
        taskTypeMax.put(key, maxThreads);
    }

    /**
     * Check if a new thread is allowed for the task type specified, both
     * globally and for the type, and if so count it
     * @param key the task type
     * @return true if a new thread is allowed and has been counted,
     *         false otherwise
     */
    protected boolean checkPermissionForNewThread(int key) {

        // Unboxing throws NullPointerException for a key that is not one of the registered task
        // types, since only those have entries.
        int maxThreadPossible = taskTypeMax.get(key);
        boolean test = true;
        Integer numberThreadsSpwaned = new Integer(0);
        Set enry=taskTypeCount.entrySet();
        Iterator iterator = enry.iterator();
        //calculate the numbers of threads alrady spawned
        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry)iterator.next();
            // Sums the running threads of all types, giving the global count that is compared with
            // maxThreadCount.
            numberThreadsSpwaned += (Integer)pairs.getValue();
        }

        // A new thread is refused when the global total already reached maxThreadCount, or when
        // the type has a limit (not -1) that its own count already reached. With defaults, a
        // second upload is refused while one upload runs, and a fourth thread of any type is
        // refused while three run.
        if( ( (numberThreadsSpwaned != null) && (maxThreadCount <= numberThreadsSpwaned)) ||
            ((maxThreadPossible!=-1) && (maxThreadPossible<=taskTypeCount.get(key)))) {
            test = false;
        } else {
            // Counting happens in the same call as the check, so each true result must later be
            // matched by exactly one removeTaskFromCount.
            taskTypeCount.put(key, taskTypeCount.get(key) + 1);
        }
        return test;
    }

    /**
     * Decrement the number of thread spawned; i.e. the number of thread that
     * have been effectively created
     */
    protected void removeTaskFromCount(int key) {
        // Nothing prevents the count from going below zero if this is called without a prior
        // successful check.
        taskTypeCount.put(key, taskTypeCount.get(key) - 1);
    }

}
