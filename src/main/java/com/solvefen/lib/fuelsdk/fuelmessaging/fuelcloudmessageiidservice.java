package com.solvefen.lib.fuelsdk.fuelmessaging;

import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Instance ID service that listens to token refresh events.
 */
public class fuelcloudmessageiidservice extends InstanceIDListenerService {

    /**
     * Logging tag.
     */
    private static final String LOG_TAG = "fuelcloudmessaging";

    /**
     * Gets called when the system detects when the instance ID needs to be refreshed.
     */
    @Override
    public void onTokenRefresh() {
        // Passing true makes register skip the cached token and request a fresh one in the
        // background, even when a token for this build is stored.
        Log.d(LOG_TAG, "System requested token refresh");

        // Attempt to re-register, bypassing cached value
        fuelcloudmessagemanager.register(this, true);
    }

}
