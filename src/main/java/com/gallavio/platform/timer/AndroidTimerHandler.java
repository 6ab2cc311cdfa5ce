/*
 * Runs tasks on the main thread through one shared Handler. setTimer posts a task after delay
 * milliseconds, cancelTimer drops the pending posts of that Runnable instance, and reset drops
 * every pending post.
 */
package com.gallavio.platform.timer;

import android.os.Handler;
import android.os.Looper;

import com.gallavio.platform.TimerHandler;

/**
 * The TimerHandler of the program: the tasks run on the main thread when their delay expires.
 */
public class AndroidTimerHandler implements TimerHandler {

    private static AndroidTimerHandler instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private AndroidTimerHandler() {
    }

    /**
     * Creates the single instance lazily; synchronized so that two threads cannot create two
     * instances.
     */
    public static synchronized AndroidTimerHandler getInstance() {
        if (instance == null) {
            instance = new AndroidTimerHandler();
        }
        return instance;
    }

    public void setTimer(long delay, Runnable task) {
        handler.postDelayed(task, delay);
    }

    public void cancelTimer(Runnable task) {
        handler.removeCallbacks(task);
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
    }
}
