/*
 * Delivers responses to the host app as local broadcasts: respond hops to the UI thread, then
 * sends an Intent whose action is the response key and whose extras come from the given Bundle.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class fuelresponder {

    private static fuelresponder sInstance = null;
    /**
     * Created lazily on first use and reused after that.
     */
    public static fuelresponder sharedInstance() {
        if (sInstance == null) {
            sInstance = new fuelresponder();
        }
        return sInstance;
    }
    private fuelresponder() {
    }


    public void respond(final String responseKey, final Bundle data) {
        fuelimpl.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fuelresponder.this.respondOnMainThread(responseKey, data);
            }
        });
    }

    private void respondOnMainThread(String responseKey, Bundle data) {
        Intent intent = new Intent(responseKey);
        // A null bundle sends the intent with no extras.
        if (data != null) {
            intent.putExtras(data);
        }
        LocalBroadcastManager.getInstance(fuelimpl.getActivity()).sendBroadcast(intent);
    }
}
