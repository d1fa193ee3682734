package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * Service to handle GCM messages received in
 * {@link #onMessageReceived(String, android.os.Bundle)}.
 */
public final class fuelcloudmessageservice extends GcmListenerService {

    /**
     * Logging tag.
     */
    private static final String LOG_TAG = "fuelcloudmessaging";

    /**
     * Called when GCM server removes pending messages due to too many messages waiting
     * to be delivered occur.
     */
    @Override
    public void onDeletedMessages() {
        // Only logged; messages the server dropped are not recovered here.
        Log.d(LOG_TAG, "GCM server deleted collapsible pending messages");
    }

    /**
     * Called when an error occurs using message uplinking of GCM.
     *
     * @param msgId The message ID.
     * @param error The error description.
     */
    @Override
    public void onSendError(String msgId, String error) {
        Log.d(LOG_TAG, "GCM send error (" + msgId + "): " + error);
    }

    /**
     * Forwards the message received from GCM to the Fuel Powered SDK together with a
     * launch intent for the notification activity.
     *
     * @param from The message sender.
     * @param data The message data.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(LOG_TAG, "GCM message received (" + from + "): " + data.toString());

        // Create an intent that contains this message
        Intent message = new Intent();
        // The GCM payload travels as extras of a bare intent that has no action or target of its
        // own.
        message.putExtras(data);

        // Create a default launch intent for the notification
        Intent launchIntent =
                new Intent(this, fuelmessageutil.sharedInstance().getNotificationActivityClass(this));

        // The service itself is passed as the context, together with the message and the default
        // launch intent.
        fuelimpl.handleCloudMessage(this, message, launchIntent);
    }
}
