package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;

/**
 * BroadcastReceiver implementation that provides access to WakeLock
 * management. The WakeLock is managed using
 * {@link com.google.android.gms.gcm.GcmReceiver} to guarantee proper wake lock acquisition
 * and release based on BroadcastReceiver lifecycle management.
 */
public final class fuelcloudmessagereceiver extends GcmReceiver {

    /**
     * Starts {@link fuelcloudmessageservice} when a message is received.
     *
     * @param context The context.
     * @param intent The intent containing message data.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the class name that will receive the message
        ComponentName component = new ComponentName(
                context.getPackageName(),
                fuelcloudmessageservice.class.getName());

        // Start the service, using wakeful-service APIs to release the wake
        // lock controlled by GcmReceiver.
        startWakefulService(context, intent.setComponent(component));

        // Success!
        setResultCode(Activity.RESULT_OK);
    }
}
