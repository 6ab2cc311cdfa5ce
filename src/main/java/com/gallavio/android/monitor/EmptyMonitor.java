/*
 * Implements every Monitor method as a no-op, so code holding a Monitor can call it
 * unconditionally while tracking is switched off. MonitorFactory returns this for any non-null
 * framework name other than capptain, the empty string included.
 */
package com.gallavio.android.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 *
 * Empty class for monitoring solutions.
 * Does not do anything. Offer to disable the monitor solution.
 */

public class EmptyMonitor implements Monitor {
    /**
     * The lifecycle hooks do nothing, so no resume and pause pairing is needed while this monitor
     * is in use.
     */
    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void sendSessionEvent(Context context, String session_event_title, Bundle extras) {
    }

    public void sendEvent(Context context, String event_title, Bundle extras) {
    }

    public void sendSessionError(Context context, String session_error_title, Bundle extras) {
    }

    public void sendError(Context context, String error_title, Bundle extras) {
    }

    public void startJob(Context context, String job_title, Bundle extras) {
    }

    public void sendJobEvent(Context context, String job_event, String job_title, Bundle extras) {
    }

    public void sendJobError(Context context, String job_error, String job_title, Bundle extras) {
    }

    public void endJob(Context context, String job_title) {
    }
}
