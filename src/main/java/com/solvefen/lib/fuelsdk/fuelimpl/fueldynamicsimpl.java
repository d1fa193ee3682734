/*
 * Sets up the dynamics product. On the UI thread it builds a local-broadcast receiver, initializes
 * the product and registers it with fuelimpl, then answers the hooks that fuelproductimpl calls.
 * getUserInitConfig combines several sources into one map: stored dynamic data, stored user
 * conditions, environment data, the game credentials and auto conditions computed from the device.
 * exportProductData writes the chunks it receives to fuelstorage. The receiver listens only
 * between onResume and onPause, and runs testForNewUser on a user change or on any compete exit,
 * fail or match.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.solvefen.lib.fuelsdk.fuelbroadcastreceiver;
import com.solvefen.lib.fuelsdk.fuelbroadcasttype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * The Fuel Dynamics implementation of the Fuel product class.
 * <p/>
 */
public class fueldynamicsimpl extends fuelproductimpl
{
    /**
     * Sent as hostVersion in the init config and also returned by getProductVersion, so changing
     * it changes both; the protocol version below goes only into the init config.
     */
    private static String dynamicsHostVersion = "1.1";
    private static String dynamicsProtocolVersion = "1.1";

    /**
     * Both are assigned only in launchOnMainThread, so they stay null until the UI-thread runnable
     * has run; onResume and onPause pass them straight to LocalBroadcastManager.
     */
    private fuelbroadcastreceiver mMessageReceiver;
    private IntentFilter mIntentFilter;

    public fueldynamicsimpl() {
        // runOnUiThread runs the body at once when already on the UI thread and otherwise posts
        // it, so a constructor called from another thread returns before the receiver,
        // initialization and registration exist.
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
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_MATCH.toString());
        mIntentFilter.addAction(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT.toString());

        // It accepts the same four actions as the filter above, ignores the data map, and sends
        // every accepted broadcast to the same new-user check.
        mMessageReceiver = new fuelbroadcastreceiver() {
            final Handler handler = new Handler();

            @Override
            public void onReceive(Context context, String type, Map<String, Object> data) {
                if ((type.equals(fuelbroadcasttype.FSDK_BROADCAST_USER_CHANGED.toString())) || (type.equals(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_EXIT.toString())) || (type.equals(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_FAIL.toString())) || (type.equals(fuelbroadcasttype.FSDK_BROADCAST_COMPETE_MATCH.toString()))) {
                    testForNewUser();   // Check if this is a new user and invalidate the product if necessary.
                }
            }
        };

        // Runs before registerProduct, so fuelimpl is handed a product that has already been
        // initialized.
        initProduct();      // Initialize the product.
        fuelimpl.registerProduct(this);
    }

    @Override
    protected boolean exportProductData(String chunk, Map<String, Object> data) {
        // The map becomes a Bundle before the chunk is checked. A chunk name other than uc, fv or
        // gv stores nothing, yet the method still returns true, and chunk must be non-null because
        // equals is called on it.
        Bundle nativeBundle = fuelutil.sharedInstance().toBundle(data);
        if (chunk.equals("uc")) {
            // Store user conditions.
            fuelstorage.sharedInstance().storeDynamicsUserConditions(nativeBundle);
        } else if (chunk.equals("fv")) {
            // Store fuel values.
            fuelstorage.sharedInstance().storeDynamicsFuelData(nativeBundle);
        } else if (chunk.equals("gv")) {
            // Store user values.
            fuelstorage.sharedInstance().storeDynamicsUserValues(nativeBundle);
        }

        return true;
    }

    @Override
    protected String getEngineUrl()
    {
        // Both values are cast to String and joined as cdnApiUrl + dynamicsCorePath + /coreV1.js;
        // an absent key becomes the text null inside the URL.
        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        String cdnApiUrl = (String)environmentData.get("cdnApiUrl");
        String dynamicsCorePath = (String)environmentData.get("dynamicsCorePath");
        String url = cdnApiUrl + dynamicsCorePath + "/coreV1.js";

        return url;
    }

    @Override
    protected Map<String, Object> getUserInitConfig(String uuid) {
        Map<String, Object> initConfig = null;
        Map<String, Object> dynamicData;
        Map<String, Object> userConditions;
        Map<String, Object> autoConditions;
        Map<String, Object> environmentData;
        String gameID;
        String gameSecret;

        // Get mappings for initialization configuration.
        Bundle jdynamicData = fuelstorage.sharedInstance().loadDynamicData();
        Bundle juserConditions = fuelstorage.sharedInstance().loadDynamicsUserConditions();

        // Convert objects from serialized objects to maps.
        try {
            // Each stored Bundle is turned into a JSONObject and then into a plain map. A
            // JSONException at any step skips the rest, reports the error through fuelanalytics
            // and leaves initConfig null for the return.
            JSONObject jobj = fueljsonhelper.sharedInstance().toJSONObject(jdynamicData);
            dynamicData = fueljsonhelper.sharedInstance().toMap(jobj);
            jobj = fueljsonhelper.sharedInstance().toJSONObject(juserConditions);
            userConditions = fueljsonhelper.sharedInstance().toMap(jobj);

            // Build initialization mappings.
            autoConditions = getAutoConditions();
            environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
            gameID = fuelimpl.globalFuelCore().gameID();
            gameSecret = fuelimpl.globalFuelCore().gameSecret();

            // Auto conditions are recomputed on every call rather than read from storage, while
            // dynamic data and user conditions come from what was stored earlier.
            initConfig = new HashMap<String, Object>();
            initConfig.put("protocolVersion", dynamicsProtocolVersion);
            initConfig.put("hostVersion", dynamicsHostVersion);
            initConfig.put("uuid", uuid);
            initConfig.put("dynamicData", dynamicData);
            initConfig.put("gameID", gameID);
            initConfig.put("gameSecret", gameSecret);
            initConfig.put("environmentData", environmentData);
            initConfig.put("userConditions", userConditions);
            initConfig.put("autoConditions", autoConditions);
        } catch (JSONException e) {
            Map<String, Object> errorData = new HashMap<>();
            errorData.put("method", "getUserInitConfig");
            errorData.put("param", "uuid");
            fuelanalytics.sharedInstance().sendErrorAnalytics("Fuel Dynamics Exception", e.getMessage(), errorData);
        }

        return initConfig;
    }

    @Override
    protected Map<String, Object> getUserUpdateConfig()
    {
        // Method intentionally left empty.
        return null;
    }

    @Override
    protected boolean onEngineLoaded()
    {
        fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_DYNAMICS_ENGINE_LOADED.toString(), null);
        return false;
    }

    private Map<String, Object> getAutoConditions()
    {
        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();

        Map<String, Object> autoConditions = new HashMap<String, Object>();
        // The device, platform, OS, country and app version values all come from fuelutil at call
        // time; os is fixed to Android.
        autoConditions.put("deviceID", fuelutil.sharedInstance().getDeviceID(fuelimpl.getActivity()));
        autoConditions.put("platform", fuelutil.sharedInstance().getPlatform());
        autoConditions.put("osVersion", fuelutil.sharedInstance().getOSVersion());
        autoConditions.put("countryCode", fuelutil.sharedInstance().getCountry());
        autoConditions.put("gameVersion", fuelutil.sharedInstance().getApplicationVersionNumber(fuelimpl.getActivity()));
        autoConditions.put("gameBuild", fuelutil.sharedInstance().getApplicationBuildNumber(fuelimpl.getActivity()));
        autoConditions.put("os", "Android");
        autoConditions.put("buildNumber", environmentData.get("buildNumber"));

        // Sides are stored by length, not by orientation: a 1080 by 1920 portrait screen and a
        // 1920 by 1080 landscape screen both give resolutionL 1920 and resolutionS 1080. Equal
        // sides take the else branch and give the same result.
        Point size = fuelutil.sharedInstance().getRawDisplaySize(fuelimpl.getActivity());
        if (size.x < size.y) {
            autoConditions.put("resolutionL", Integer.toString(size.y));
            autoConditions.put("resolutionS", Integer.toString(size.x));
        }
        else {
            autoConditions.put("resolutionL", Integer.toString(size.x));
            autoConditions.put("resolutionS", Integer.toString(size.y));
        }

        TimeZone tz = TimeZone.getDefault();
        // getRawOffset is in milliseconds and leaves out daylight saving, so dividing by 3,600,000
        // gives hours: 19,800,000 becomes 5.5 and -18,000,000 becomes -5.0, sent as text.
        float tzOffset = (float)tz.getRawOffset() / (float)3600000.0;
        autoConditions.put("timezone", Float.toString(tzOffset));

        return autoConditions;
    }

    // Execute a product method by the name provided and pass any accompanying objects through the
    // params array.
    public boolean execMethod(String method, List<Object> params) {
        // Delegates to execProductMethod inherited from fuelproductimpl; method is the engine-side
        // name, such as SetUserConditions, and params may be null.
        return execProductMethod(method, params);
    }

    // Wrapper methods.
    public boolean setUserConditions(Map<String, Object> payload)
    {
        boolean bResult = false;

        // A null or empty payload never reaches the engine and returns false; otherwise the whole
        // map goes as the single parameter.
        if (payload != null && !payload.isEmpty()) {
            List<Object> parms = new ArrayList<Object>();
            parms.add(payload);
            bResult = execMethod("SetUserConditions", parms);
        }

        return bResult;
    }

    public boolean syncUserValues()
    {
        // Sends no parameters at all: params is null rather than an empty list.
        return execMethod("SyncUserValues", null);
    }

    // ========================================================================================================
    // fuelproduct protocol implementations
    // ========================================================================================================
    @Override
    public String getProductName() {
        return "dynamics";
    }

    @Override
    public String getProductVersion() {
        return dynamicsHostVersion;
    }

    @Override
    public void onResume(Activity act)
    {
        // The receiver is active only while the activity is resumed; onPause removes the same
        // instance, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(act).registerReceiver(mMessageReceiver, mIntentFilter);
    }

    @Override
    public void onPause(Activity act)
    {
        LocalBroadcastManager.getInstance(act).unregisterReceiver(mMessageReceiver);
    }
    // ========================================================================================================
}
