/*
 * Sets up the ignite product. On the UI thread it builds a local-broadcast receiver, initializes
 * the product and registers it with fuelimpl. Its init config combines the caller's stored ignite
 * data with stored dynamic data and with stored fuel and user values, and its update config
 * resends only those fuel and user values. The receiver is active between onResume and onPause; it
 * calls updateProduct when user values arrive and testForNewUser on a user change or on a compete
 * exit, fail or match. Data exported by the engine is stored under the user ID, whole or by chunk,
 * and the public wrappers forward engine calls by name.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solvefen.lib.fuelsdk.fuelbroadcastreceiver;
import com.solvefen.lib.fuelsdk.fuelbroadcasttype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * The Fuel Ignite implementation of the Fuel product class.
 * <p/>
 */
public class fueligniteimpl extends fuelproductimpl
{
    /**
     * Used both as hostVersion in the init config and as the product version; unlike dynamics, no
     * protocol version is sent.
     */
    private static String igniteHostVersion = "1.0";

    /**
     * Null until launchOnMainThread has run on the UI thread; onResume and onPause hand them
     * straight to LocalBroadcastManager.
     */
    private fuelbroadcastreceiver mMessageReceiver;
    private IntentFilter mIntentFilter;

    public fueligniteimpl() {
        // runOnUiThread runs the body immediately on the UI thread and posts it otherwise, so
        // setup may finish after the constructor returns.
        fuelimpl.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launchOnMainThread();
            }
        });
    }

    private void launchOnMainThread() {
        // Build broadcast receiver intent filters
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_USER_VALUES.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_MATCH.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT.toString());

        mMessageReceiver = new fuelbroadcastreceiver() {
            final Handler handler = new Handler();

            @Override
            public void onReceive(Context context, String type, Map<String, Object> data) {
                // USER_VALUES is tested first and on its own: it refreshes the product, while the
                // other four actions run the new-user check.
                if (type.equals(fuelbroadcasttype.FSDK_BROADCAST_USER_VALUES.toString())) {
                    updateProduct();  // Update the product with the new user values.
                } else if ((type.equals(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString())) || (type.equals(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT.toString())) || (type.equals(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL.toString())) || (type.equals(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_MATCH.toString()))) {
                    testForNewUser();   // Check if this is a new user and invalidate the product if necessary.
                }
            }
        };

        initProduct();      // Initialize the product.
        fuelimpl.registerProduct(this);
    }

    @Override
    protected boolean exportProductData(String chunk, Map<String, Object> data) {
        // Store the user's Ignite data, either whole or as a named chunk.
        if (TextUtils.isEmpty(chunk)) {
            // TextUtils.isEmpty treats null and empty alike, so either one stores the whole map
            // for the current user ID. Any other chunk name is stored as a separate piece under
            // that name, and both branches return true.
            fuelstorage.sharedInstance().storeUserIgniteData(getUserID(), data);
        } else {
            fuelstorage.sharedInstance().storeUserIgniteDataChunk(chunk,getUserID(), data);
        }
        return true;
    }

    @Override
    protected String getEngineUrl()
    {
        // Same shape as the dynamics URL, built from igniteCorePath instead: cdnApiUrl +
        // igniteCorePath + /coreV1.js, with an absent key showing up as the text null.
        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        String cdnApiUrl = (String)environmentData.get("cdnApiUrl");
        String igniteCorePath = (String)environmentData.get("igniteCorePath");
        String url = cdnApiUrl + igniteCorePath + "/coreV1.js";

        return url;
    }

    @Override
    protected Map<String, Object> getUserInitConfig(String uuid)
    {
        Map<String, Object> initConfig = null;
        Map<String, Object> dynamicData;
        Map<String, Object> fuelData;
        Map<String, Object> userData;
        Map<String, Object> environmentData;
        Map<String, Object> userIgniteData;
        String gameID;
        String gameSecret;

        // Get mappings for initialization configuration.
        userIgniteData = fuelstorage.sharedInstance().loadUserIgniteData(uuid);
        // The fuel and user values are read through the load counterparts of the store calls
        // fueldynamicsimpl makes for its fv and gv chunks. userIgniteData is loaded before the try
        // for the given uuid and goes into the config unchanged as storedData.
        Bundle jdynamicData = fuelstorage.sharedInstance().loadDynamicData();
        Bundle jfuelData = fuelstorage.sharedInstance().loadDynamicsFuelData();
        Bundle juserData = fuelstorage.sharedInstance().loadDynamicsUserValues();

        // Convert objects from serialized objects to maps.
        try {
            // A JSONException in any of the three conversions abandons the whole config: the error
            // is reported together with the uuid, and null is returned.
            JSONObject jobj = fueljsonhelper.sharedInstance().toJSONObject(jdynamicData);
            dynamicData = fueljsonhelper.sharedInstance().toMap(jobj);
            jobj = fueljsonhelper.sharedInstance().toJSONObject(jfuelData);
            fuelData = fueljsonhelper.sharedInstance().toMap(jobj);
            jobj = fueljsonhelper.sharedInstance().toJSONObject(juserData);
            userData = fueljsonhelper.sharedInstance().toMap(jobj);

            // Build initialization mappings.
            environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
            gameID = fuelimpl.globalFuelCore().gameID();
            gameSecret = fuelimpl.globalFuelCore().gameSecret();

            // Unlike the dynamics config there is no protocolVersion, userConditions or
            // autoConditions; the engine gets fuelData, userData and storedData instead.
            initConfig = new HashMap<String, Object>();
            initConfig.put("hostVersion", igniteHostVersion);
            initConfig.put("uuid", uuid);
            initConfig.put("dynamicData", dynamicData);
            initConfig.put("gameID", gameID);
            initConfig.put("gameSecret", gameSecret);
            initConfig.put("fuelData", fuelData);
            initConfig.put("userData", userData);
            initConfig.put("environmentData", environmentData);
            initConfig.put("storedData", userIgniteData);
        } catch (JSONException e) {
            Map<String, Object> errorData = new HashMap<>();
            errorData.put("method", "getUserInitConfig");
            errorData.put("param", uuid);
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Ignite Exception", e.getMessage(), errorData);
        }

        return initConfig;
    }

    @Override
    protected Map<String, Object> getUserUpdateConfig()
    {
        // Only fuelData and userData are rebuilt from storage, using the same conversion as the
        // init config; if a conversion fails, the error is reported and null is returned.
        Map<String, Object> updateConfig = null;
        Map<String, Object> fuelData;
        Map<String, Object> userData;

        // Get mappings for update configuration.
        Bundle jfuelData = fuelstorage.sharedInstance().loadDynamicsFuelData();
        Bundle juserData = fuelstorage.sharedInstance().loadDynamicsUserValues();

        //  Convert objects from serialized objects to maps.
        try {
            JSONObject jobj = fueljsonhelper.sharedInstance().toJSONObject(jfuelData);
            fuelData = fueljsonhelper.sharedInstance().toMap(jobj);
            jobj = fueljsonhelper.sharedInstance().toJSONObject(juserData);
            userData = fueljsonhelper.sharedInstance().toMap(jobj);

            updateConfig = new HashMap<String, Object>();
            updateConfig.put("fuelData", fuelData);
            updateConfig.put("userData", userData);
        } catch (JSONException e) {
            Map<String, Object> errorData = new HashMap<>();
            errorData.put("method", "receiveUserValues");
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Ignite Exception", e.getMessage(), errorData);
        }

        return updateConfig;
    }

    @Override
    protected boolean onEngineLoaded()
    {
        // Announces through fuelresponder, with no data, that the ignite engine has loaded.
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_IGNITE_ENGINE_LOADED.toString(), null);
        return false;
    }

    // Execute a product method by the name provided and pass any accompanying objects through the
    // params array.
    public boolean execMethod(String method, List<Object> params) {
        // Delegates to execProductMethod inherited from fuelproductimpl; the wrappers below differ
        // only in the method name and how they pack params.
        return execProductMethod(method, params);
    }

    // Wrapper methods.
    public boolean sendProgress(Map<String, Object> progress, List<Object> ruleTags)
    {
        // Both entries are always added, even when null, so progress is always the first parameter
        // and ruleTags the second.
        List<Object> parms = new ArrayList<Object>();
        parms.add(progress);
        parms.add(ruleTags);

        return execMethod("SendProgress", parms);
    }

    public boolean getEvents(List<Object> eventTags)
    {
        List<Object> parms = null;
        // A null eventTags sends null params rather than a list that holds a null, so the engine
        // sees no parameters at all.
        if (eventTags != null) {
            parms = new ArrayList<Object>();
            parms.add(eventTags);
        }

        return execMethod("GetEvents", parms);
    }

    public boolean getSampleEvents(List<Object> eventTags)
    {
        List<Object> parms = null;
        // Handles null the same way as getEvents: no tags means no parameter list.
        if (eventTags != null) {
            parms = new ArrayList<Object>();
            parms.add(eventTags);
        }

        return execMethod("GetSampleEvents", parms);
    }

    public boolean joinEvent(String eventID)
    {
        // This wrapper and the single-ID wrappers after it pass the ID, even a null one, as the
        // only parameter.
        List<Object> parms = new ArrayList<Object>();
        parms.add(eventID);

        return execMethod("JoinEvent", parms);
    }

    public boolean getLeaderBoard(String boardID)
    {
        List<Object> parms = new ArrayList<Object>();
        parms.add(boardID);

        return execMethod("GetLeaderBoard", parms);
    }

    public boolean getMission(String missionID)
    {
        List<Object> parms = new ArrayList<Object>();
        parms.add(missionID);

        return execMethod("GetMission", parms);
    }

    public boolean getQuest(String questID)
    {
        List<Object> parms = new ArrayList<Object>();
        parms.add(questID);

        return execMethod("GetQuest", parms);
    }

    public boolean getOffer(String offerID)
    {
        List<Object> parms = new ArrayList<Object>();
        parms.add(offerID);

        return execMethod("GetOffer", parms);
    }

    public boolean acceptOffer(String offerID)
    {
        List<Object> parms = new ArrayList<Object>();
        parms.add(offerID);

        return execMethod("AcceptOffer", parms);
    }
    // ========================================================================================================
    // fuelproduct protocol implementations
    // ========================================================================================================
    @Override
    public String getProductName() {
        return "ignite";
    }

    @Override
    public String getProductVersion() {
        return igniteHostVersion;
    }

    @Override
    public void onResume(Activity act)
    {
        // The receiver is active only while the activity is resumed; onPause unregisters the same
        // instance, so these calls must stay paired.
        LocalBroadcastManager.getInstance(act).registerReceiver(mMessageReceiver, mIntentFilter);
    }

    @Override
    public void onPause(Activity act)
    {
        LocalBroadcastManager.getInstance(act).unregisterReceiver(mMessageReceiver);
    }
    // ========================================================================================================
}
