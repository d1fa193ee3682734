package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvefen.lib.fuelsdk.fuelimpl.fuelimpl;

/**
 * Receives the alarms that {@link fuellocalmessagemanager} schedules and hands each one to the
 * Fuel SDK together with a launch intent for the notification activity.
 */
public class fuellocalmessagereceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntent =
                new Intent(context, fuelmessageutil.sharedInstance().getNotificationActivityClass(context));
        fuelimpl.handleLocalMessage(context, intent, launchIntent);
    }
}
