package com.evsanor.pressreader.android.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and the scheduled delivery-check alarm, and hands each one to
 * {@link GcmIntentService} while holding a wake lock; the service releases it through
 * completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Runs on the main thread; the work is handed to the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The same intent, extras included, is redirected to the service, so the service sees the
        // push payload (or the "do-get-messages-only" flag of the alarm) unchanged.
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // startWakefulService takes the wake lock before starting the service. setComponent
        // changes and returns the received intent itself.
        startWakefulService(context, intent.setComponent(service));
        // Only an ordered broadcast (the push itself) carries a result back to its sender.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
