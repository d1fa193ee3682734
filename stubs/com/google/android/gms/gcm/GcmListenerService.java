/*
 * onMessageReceived runs on the main thread here, since onStartCommand does, while Play services'
 * GcmListenerService calls it on a background thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

// Stand-in for Google Play services' GCM listener: hands a received message intent to onMessageReceived.
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onSendError(String msgId, String error) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                String type = intent.getStringExtra("message_type");
                Bundle extras = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                if ("deleted_messages".equals(type)) {
                    onDeletedMessages();
                } else if ("send_error".equals(type)) {
                    onSendError(intent.getStringExtra("google.message_id"), intent.getStringExtra("error"));
                } else {
                    String from = extras.getString("from");
                    extras.remove("from");
                    extras.remove("message_type");
                    extras.remove("android.support.content.wakelockid");
                    onMessageReceived(from, extras);
                }
            }
        } finally {
            if (intent != null) {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
