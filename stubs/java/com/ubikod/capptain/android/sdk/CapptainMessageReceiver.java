/*
 * Stand-in for the Capptain SDK: the receiver of Capptain push messages. The stand-in reaches
 * no push service, so a message only arrives when something broadcasts it to the receiver; its
 * extras "id", "payload" and "replyto" are handed to onPushMessageReceived. It sends nothing.
 */
package com.ubikod.capptain.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class CapptainMessageReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = CapptainMessageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("id");
        Log.i(TAG_LOG, "Push message received: " + id);
        onPushMessageReceived(context, id, intent.getStringExtra("payload"), intent.getStringExtra("replyto"));
    }

    protected abstract void onPushMessageReceived(Context context, String id, String payload, String replyTo);
}
