/*
 * Hands each received push intent to GCMIntentService's job queue, so the message is handled as
 * background work.
 */
package de.lorrilix.androidapp.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("MUTTI", "--> PUSH message reveived");

        GCMIntentService.enqueueWork(context, intent);
    }

}
