/*
 * Implements the Monitor contract by forwarding each call, with its title and extras unchanged, to
 * the Capptain agent obtained from the given context or activity. Activity tracking starts on
 * resume and ends on pause, so the two lifecycle hooks are meant to be called as a pair from the
 * matching callbacks of the same activity. Job calls likewise go between startJob and endJob for a
 * given job title.
 */
package com.gallavio.android.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ubikod.capptain.android.sdk.CapptainAgent;
import com.ubikod.capptain.android.sdk.CapptainAgentUtils;

/**
 *
 * Capptain solution wrapper for monitoring solutions
 */
public class CapptainMonitor implements Monitor {

    public void onActivityResumed(Activity activity) {
        // The SDK helper derives the reported name from the activity's class, so each Activity
        // subclass reports under its own name.
        String activityNameOnCapptain = CapptainAgentUtils.buildCapptainActivityName(activity.getClass());
        CapptainAgent.getInstance(activity).startActivity(activity, activityNameOnCapptain, null);
    }

    public void onActivityPaused(Activity activity) {
        // Unlike the resume call, no name is passed here, so the pairing relies on pause following
        // the matching resume.
        CapptainAgent.getInstance(activity).endActivity();
    }

    public void sendSessionEvent(Context context, String session_event_title, Bundle extras) {
        CapptainAgent.getInstance(context).sendSessionEvent(session_event_title, extras);
    }

    public void sendEvent(Context context, String event_title, Bundle extras) {
        CapptainAgent.getInstance(context).sendEvent(event_title, extras);
    }

    public void sendSessionError(Context context, String session_error_title, Bundle extras) {
        CapptainAgent.getInstance(context).sendSessionError(session_error_title, extras);
    }

    public void sendError(Context context, String error_title, Bundle extras) {
        CapptainAgent.getInstance(context).sendError(error_title, extras);
    }

    public void startJob(Context context, String job_title, Bundle extras) {
        CapptainAgent.getInstance(context).startJob(job_title, extras);
    }

    public void sendJobEvent(Context context, String job_event, String job_title, Bundle extras) {
        CapptainAgent.getInstance(context).sendJobEvent(job_event, job_title, extras);
    }

    public void sendJobError(Context context, String job_error, String job_title, Bundle extras) {
        CapptainAgent.getInstance(context).sendJobError(job_error, job_title, extras);
    }

    public void endJob(Context context, String job_title) {
        CapptainAgent.getInstance(context).endJob(job_title);
    }
}
