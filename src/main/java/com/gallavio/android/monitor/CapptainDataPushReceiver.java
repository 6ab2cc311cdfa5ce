/*
 * Receives push messages through the Capptain SDK's message receiver base class and drops every
 * one, because the override has no body.
 */
package com.gallavio.android.monitor;

import android.content.Context;

import com.ubikod.capptain.android.sdk.CapptainMessageReceiver;

public class CapptainDataPushReceiver extends CapptainMessageReceiver {
    private static final String TAG = CapptainDataPushReceiver.class.getSimpleName();

    @Override
    protected void onPushMessageReceived(Context context, String message, String type, String replyTo) {
        // Push messages are currently ignored
    }
}
