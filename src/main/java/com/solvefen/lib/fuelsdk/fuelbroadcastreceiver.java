/*
 * Base receiver that turns each incoming intent's extras Bundle into a JSON object and then a Map
 * through the fueljsonhelper singleton. It then calls the subclass's onReceive with the intent
 * action and that map. If conversion throws JSONException, it logs a debug message and the
 * subclass callback is not called for that broadcast.
 */
package com.solvefen.lib.fuelsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelimpl.fueljsonhelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class fuelbroadcastreceiver extends BroadcastReceiver
{
    /**
     * Final, so subclasses cannot bypass the Bundle-to-Map conversion and implement only the
     * three-argument version.
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        try
        {
            JSONObject json = fueljsonhelper.sharedInstance().toJSONObject(bundle);
            Map<String, Object> map = fueljsonhelper.sharedInstance().toMap(json);
            onReceive(context, action, map);
        }
        catch (JSONException e)
        {
            Log.d("FuelIgniteEngine", "Problem converting broadcast receiver data bundle to a map: ");
        }
    }

    /**
     * Called on the thread that ran the outer onReceive, only after both conversions succeeded.
     */
    public abstract void onReceive(Context context, String action, Map<String, Object> data);
}
