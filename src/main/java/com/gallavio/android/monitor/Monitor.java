/*
 * Declares the tracking calls the app makes without tying itself to one analytics SDK: activity
 * lifecycle hooks, session and general events and errors, and job calls keyed by a job title.
 * CapptainMonitor forwards these calls to Capptain, while EmptyMonitor ignores them.
 */
package com.gallavio.android.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 *
 * Interface for monitoring solutions
 */
public interface Monitor {
    public void onActivityResumed(Activity activity);
    public void onActivityPaused(Activity activity);
    public void sendSessionEvent(Context context, String session_event_title, Bundle extras);
    public void sendEvent(Context context, String event_title, Bundle extras);
    public void sendSessionError(Context context, String session_error_title, Bundle extras);
    public void sendError(Context context, String error_title, Bundle extras);
    public void startJob(Context context, String job_title, Bundle extras);
    public void sendJobEvent(Context context, String job_event, String job_title, Bundle extras);
    public void sendJobError(Context context, String job_error, String job_title, Bundle extras);
    public void endJob(Context context, String job_title);
}
