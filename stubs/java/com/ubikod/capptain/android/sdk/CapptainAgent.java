/*
 * Stand-in for the Capptain SDK: keeps what the app reports (the current activity, events,
 * errors and running jobs) and logs it through android.util.Log. It sends nothing.
 */
package com.ubikod.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * getInstance keeps one lazily made instance and ignores the context, which the Capptain SDK uses
 * to reach its own service. The current activity and the open jobs only shape log lines, so an
 * event or error for a job that was never started is still logged, marked "(not started)".
 */
public class CapptainAgent {

    private static final String TAG_LOG = CapptainAgent.class.getSimpleName();

    private static CapptainAgent instance;

    /** The activity started last and not yet ended, or null. */
    private String currentActivity;

    /** The titles of the jobs started and not yet ended. */
    private final Set<String> jobs = new HashSet<String>();

    private CapptainAgent() {
    }

    public static synchronized CapptainAgent getInstance(Context context) {
        if (instance == null) {
            instance = new CapptainAgent();
        }
        return instance;
    }

    public synchronized void startActivity(Activity activity, String activityName, Bundle extras) {
        currentActivity = activityName;
        Log.i(TAG_LOG, "Activity started: " + activityName + " " + extras);
    }

    public synchronized void endActivity() {
        Log.i(TAG_LOG, "Activity ended: " + currentActivity);
        currentActivity = null;
    }

    public synchronized void sendSessionEvent(String eventName, Bundle extras) {
        Log.i(TAG_LOG, "Session event: " + eventName + " in " + currentActivity + " " + extras);
    }

    public synchronized void sendEvent(String eventName, Bundle extras) {
        Log.i(TAG_LOG, "Event: " + eventName + " " + extras);
    }

    public synchronized void sendSessionError(String errorName, Bundle extras) {
        Log.i(TAG_LOG, "Session error: " + errorName + " in " + currentActivity + " " + extras);
    }

    public synchronized void sendError(String errorName, Bundle extras) {
        Log.i(TAG_LOG, "Error: " + errorName + " " + extras);
    }

    public synchronized void startJob(String jobName, Bundle extras) {
        jobs.add(jobName);
        Log.i(TAG_LOG, "Job started: " + jobName + " " + extras);
    }

    public synchronized void sendJobEvent(String eventName, String jobName, Bundle extras) {
        Log.i(TAG_LOG, "Job event: " + eventName + " in " + jobState(jobName) + " " + extras);
    }

    public synchronized void sendJobError(String errorName, String jobName, Bundle extras) {
        Log.i(TAG_LOG, "Job error: " + errorName + " in " + jobState(jobName) + " " + extras);
    }

    public synchronized void endJob(String jobName) {
        Log.i(TAG_LOG, "Job ended: " + jobState(jobName));
        jobs.remove(jobName);
    }

    private String jobState(String jobName) {
        return jobs.contains(jobName) ? "job " + jobName : "job " + jobName + " (not started)";
    }
}
