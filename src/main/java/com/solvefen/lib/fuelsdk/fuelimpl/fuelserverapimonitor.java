/*
 * Maps request URLs to named server APIs by prefix and broadcasts each reported outcome locally.
 * initialize must run first, since sharedInstance returns null until then, and only the first
 * call's list is kept. update finds the first matching API in list order, and report sends a
 * server-API-status intent carrying the name, success flag and description.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solvefen.lib.fuelsdk.fuelbroadcasttype;

import java.util.ArrayList;
import java.util.List;

public class fuelserverapimonitor {

    private static fuelserverapimonitor sInstance;
    public static fuelserverapimonitor sharedInstance() {
        return sInstance;
    }

    public static void initialize(List<fuelserverapi> serverAPIs) {
        if (null == sInstance) {
            sInstance = new fuelserverapimonitor(serverAPIs);
        }
    }


    private static String FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_NAME = "name";
    private static String FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_SUCCESS = "success";
    private static String FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_DESCRIPTION = "description";


    private List<fuelserverapi> mServerAPIs;

    /**
     * Copies the list so later changes by the caller do not affect matching; null becomes an empty
     * list, which matches nothing.
     */
    private fuelserverapimonitor(List<fuelserverapi> serverAPIs) {
        if (serverAPIs == null) {
            mServerAPIs = new ArrayList<fuelserverapi>();
        } else {
            mServerAPIs = new ArrayList<>(serverAPIs);
        }
    }

    /**
     * Returns true only when a prefix matched and a broadcast was sent; a null activity or empty
     * url gives false. E.g. with prefixes "a/" then "a/b", the url "a/b/c" is reported under the
     * first API.
     */
    public boolean update(Activity activity, String url, boolean success, String description) {
        boolean result = false;
        if (null != activity && !TextUtils.isEmpty(url)) {
            for (fuelserverapi serverAPI : mServerAPIs) {
                // Null entries in the list are skipped.
                if (null != serverAPI) {
                    if(url.startsWith(serverAPI.endPointPrefix())) {
                        report(activity, serverAPI.name(), success, description);
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private void report(Context context, String name, boolean success, String description) {
        Intent intent = new Intent();
        intent.setAction(fuelbroadcasttype.FSDK_BROADCAST_SERVER_API_STATUS_UPDATED.toString());
        intent.putExtra(FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_NAME, name);
        intent.putExtra(FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_SUCCESS, success);
        intent.putExtra(FUEL_SDK_SERVER_API_MONITOR_INTENT_EXTRA_DESCRIPTION, description);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
