package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the analytics end of fuel SDK functionality.
 */
public class fuelanalytics {

    // A client source tag that is included in analytics data sent
    // to Fuel Analytics
    private static String CLIENT_SOURCE_TAG = "fuel sdk";

    private static String DYNAMIC_CONDITIONS_SOURCE_GAME = "game";

    private static String DYNAMIC_CONDITIONS_SOURCE_FUEL = "fuel";

    /**
     * Singleton object
     */
    private static fuelanalytics sInstance = null;

    /**
     * Public interface for returning singleton instance
     * @return Singleton instance
     */
    public static fuelanalytics sharedInstance() {
        // The instance is created on the first call and reused for every later call.
        if (sInstance == null) {
            sInstance = new fuelanalytics();
        }
        return sInstance;
    }

    /**
     * Constructor
     */
    private fuelanalytics() {
    }

    /**
     * Sets the specified value for the specified data field on the specified data JSON object
     * @param data A JSON object within which the field should be set
     * @param dataField The name of the data field
     * @param value The value for the field
     * @return True if successfully set the data field's value; otherwise, false
     */
    private boolean setDataField(JSONObject data, String dataField, Object value) {
        // A null value is refused rather than stored, so optional environment values can be passed
        // straight through and are left out when missing.
        if ( data == null || dataField == null || value == null) {
            return false;
        }
        try {
            data.put(dataField, value);
            return true;
        } catch (JSONException e) {
            Log.d("FuelIgniteEngine", "Problem setting data field: " + dataField);
        }
        return false;
    }

    /**
     * Sets the dynamic conditions fuel from the specified values bundle and the specified source
     * onto the specified analytics data JSON object
     * @param data The data into which to set the dynamic conditions values
     * @param source The source of the dynamic conditions (e.g. game or fuel)
     * @param values The bundle from which to pull the dynamic conditions values
     * @return True if the dynamic conditions values were successfully set; otherwise, false
     */
    private boolean setDynamicConditions(JSONObject data, String source, Bundle values) {
        if (data == null || TextUtils.isEmpty(source) || values == null) {
            return false;
        }
        // Dynamic conditions are read only from the nested "dynamicConditions" bundle; a values
        // bundle without it contributes no fields.
        Bundle dynamicConditions = values.getBundle("dynamicConditions");
        if (dynamicConditions == null) {
            return false;
        }
        for (String key : dynamicConditions.keySet()) {
            try {
                // Each key becomes a flat field named by source and key. For example, source
                // "game" and key "level" give "dynamicCondition_game_level".
                data.put("dynamicCondition_" + source + "_" + key,
                        dynamicConditions.get(key));
            } catch (JSONException e) {
                Log.d("FuelIgniteEngine", "Problem setting dynamic condition: " + key);
                // Stops at the first key that fails, and keys written before it stay in data.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the JSON object representation of an analytics event based on the provided parameters.
     * @param context Contextual environment
     * @param event The event to record
     * @param properties The properties to associate with the event
     * @return The JSON object representation of the analytics event; otherwise, null
     */
    private JSONObject createEventJSON(Context context, String event, Map<String, Object> properties) {
        // A null result means there is nothing to send or cache. Both cache and sendOnMainThread
        // drop the event in that case.
        if (context == null || TextUtils.isEmpty(event)) {
            return null;
        }

        // Create the base event structure
        JSONObject eventJSON = new JSONObject();
        if (!setDataField(eventJSON, "event", event)) {
            return null;
        }

        // Add fields associated with the event
        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        String gameId = fuelimpl.globalFuelCore().gameID();
        JSONObject eventPropertiesJSON = new JSONObject();
        // gameId and analyticsId are mandatory, and the whole event is dropped if either is null.
        // The environment fields that follow are optional and skipped when null.
        if (!setDataField(eventPropertiesJSON, "gameId", gameId)
                || !setDataField(eventPropertiesJSON,
                "analyticsId", environmentData.get("analyticsId"))) {
            return null;
        }
        setDataField(eventPropertiesJSON, "source", CLIENT_SOURCE_TAG);
        setDataField(eventPropertiesJSON, "osType", environmentData.get("osType"));
        setDataField(eventPropertiesJSON, "osVersion", environmentData.get("osVersion"));
        setDataField(eventPropertiesJSON, "platform", environmentData.get("platform"));
        setDataField(eventPropertiesJSON, "clientBuildVersion", environmentData.get("clientBuildVersion"));

        // Add host product versions for each of the products
        for (fuelproduct product : fuelimpl.getProducts()) {
            // One field is added per registered product. For example, product "compete" yields
            // "competeHostVersion". A null version leaves the field out.
            String key = product.getProductName() + "HostVersion";
            String version = product.getProductVersion();
            setDataField(eventPropertiesJSON, key, version);
        }

        // Add user details
        Bundle userDetails = fuelstorage.sharedInstance().loadUserDetails(false);
        if (userDetails != null) {

            // Add any client-side user analytics properties
            String clientAnalyticsProperties = userDetails.getString("analyticsProperties");
            // Client-side properties are copied before the passed-in properties, so a passed-in
            // property with the same key replaces them. They may also supply userAnalyticsId,
            // which keeps the stored id below from being used.
            JSONObject clientAnalyticsPropertiesJSON = fueljsonhelper.sharedInstance().parseJSONObject(clientAnalyticsProperties);
            if (clientAnalyticsPropertiesJSON != null) {
                Iterator<String> clientAnalyticsPropertiesKeys = clientAnalyticsPropertiesJSON.keys();
                while (clientAnalyticsPropertiesKeys.hasNext()) {
                    String key = clientAnalyticsPropertiesKeys.next();
                    if (key != null) {
                        try {
                            Object value = clientAnalyticsPropertiesJSON.get(key);
                            eventPropertiesJSON.put(key, value);
                        } catch (JSONException e) {
                            Log.d("FuelIgniteEngine", "Problem setting the data field: " + key);
                        }
                    }
                }
            }
            // Set value for the user analytics id data field if not yet
            // set by client-side user analytics properties
            if (!eventPropertiesJSON.has("userAnalyticsId")) {
                String userAnalyticsId = userDetails.getString("userAnalID");
                // clientUserAnalyticsId is set to true only when the stored userAnalID was
                // actually written.
                if (setDataField(eventPropertiesJSON, "userAnalyticsId", userAnalyticsId)) {
                    setDataField(eventPropertiesJSON, "clientUserAnalyticsId", true);
                }
            }
        }

        // Add passed-in analytics properties
        if (properties != null && !properties.isEmpty()) {
            for (String key : properties.keySet()) {
                if (key == null) {
                    continue;
                }
                Object value = properties.get(key);
                // Nested maps and lists are converted to JSONObject and JSONArray before storing.
                // A property that fails conversion is skipped, and the remaining properties are
                // still added.
                if (value instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> valueMap = (Map<String, Object>)value;
                    try {
                        value = fueljsonhelper.sharedInstance().toJSONObject(valueMap);
                    } catch (JSONException e) {
                        Log.d("FuelIgniteEngine", "Problem coercing a Map into a JSONObject");
                        continue;
                    }
                } else if (value instanceof List<?>) {
                    @SuppressWarnings("unchecked")
                    List<Object> valueList = (List<Object>)value;
                    try {
                        value = fueljsonhelper.sharedInstance().toJSONArray(valueList);
                    } catch (JSONException e) {
                        Log.d("FuelIgniteEngine", "Problem coercing a List into a JSONArray");
                        continue;
                    }
                }
                setDataField(eventPropertiesJSON, key, value);
            }
        }

        // Set the sampling factor for the event
        long analyticsSamplingFactor
                = (Long)fuelimpl.globalFuelCore().getEnvironmentData().get("analyticsSamplingFactor");
        // sendAnalytics proceeds only when shouldSendAnalytics found this value present as a Long,
        // which is the path by which events reach this method.
        setDataField(eventPropertiesJSON, "analyticsDivisor", analyticsSamplingFactor);

        // Set a timestamp on the event
        setDataField(eventPropertiesJSON, "secondsSinceTimestamp", System.currentTimeMillis());

        // Set dynamic conditions fuel from game and Fuel on the event
        setDynamicConditions(eventPropertiesJSON,
                DYNAMIC_CONDITIONS_SOURCE_GAME, fuelstorage.sharedInstance().loadDynamicsUserValues());
        // Both sources are optional. A missing bundle, or one without dynamic conditions, adds no
        // fields.
        setDynamicConditions(eventPropertiesJSON,
                DYNAMIC_CONDITIONS_SOURCE_FUEL, fuelstorage.sharedInstance().loadDynamicsFuelData());

        // Add the composite data field to the event with the event properties as the
        // finalized child
        setDataField(eventJSON, "properties", eventPropertiesJSON);

        // secondsSinceTimestamp holds absolute epoch milliseconds at this point, and cached events
        // keep that value. appendEventJSON replaces it with a seconds offset only when the batch
        // is sent.
        return eventJSON;
    }

    /**
     * Returns the JSON object representation of a truncated analytics event based on
     * the provided parameters.
     * @param context Contextual environment
     * @param truncatedEvents The events which are being truncated. Assumes events
     *                        have already been converted to JSON strings.
     * @param referenceTimestamp The timestamp from which elapsed time is to be calculated
     * @return The JSON object representation of the analytics event; otherwise, null
     */
    private JSONObject createTruncatedEventJSON(
            Context context, List<Object> truncatedEvents, long referenceTimestamp) {
        // Expects the oldest cached events, serialized as JSON strings the way cache stores them.
        // Only the first one is parsed, for its timestamp.
        if (context == null || truncatedEvents == null || truncatedEvents.isEmpty()) {
            return null;
        }

        Object eventObject = truncatedEvents.get(0);
        if (!(eventObject instanceof String)) {
            return null;
        }
        String firstTruncatedEvent = (String)truncatedEvents.get(0);
        int truncatedEventsCount = truncatedEvents.size();
        long firstTruncatedEventTimestamp;

        // Resolve timestamp of first truncated event
        try {
            JSONObject firstTruncatedEventJSON = new JSONObject(firstTruncatedEvent);
            JSONObject firstTruncatedEventProperties = firstTruncatedEventJSON.getJSONObject("properties");
            firstTruncatedEventTimestamp = firstTruncatedEventProperties.getLong("secondsSinceTimestamp");
        } catch (Exception e) {
            Log.d("FuelIgniteEngine", "Problem appending truncated event JSON");
            return null;
        }

        // Resolve elapsed time of first truncated event
        long elapsedTimestamp = (firstTruncatedEventTimestamp - referenceTimestamp) / 1000; // Convert to seconds

        // Now create the truncated event
        Map<String, Object> properties = new HashMap<String, Object>();
        // The summary carries how many events were dropped and the first dropped event's offset
        // from the send time. For example, an event at 1,000,000 ms with reference 1,090,000 ms
        // gives (1,000,000 - 1,090,000) / 1000 = -90.
        properties.put("truncatedEventsCount", truncatedEventsCount);
        properties.put("truncatedEventsSecondsSinceTimestamp", elapsedTimestamp);

        // The summary is built as a fresh event, so it gets current environment fields and its own
        // current timestamp.
        return createEventJSON(context, "Truncated events", properties);
    }

    /**
     * Appends the specified event JSON to the specified events JSON array and adjusts
     * the timestamp on the event by the specified reference timestamp
     * @param events The JSON array to receive the event
     * @param event The JSON representation of the event to append
     * @param referenceTimestamp The reference timestamp relative to which to adjust the event timestamp
     * @return True if the event JSON was successfully appended; otherwise, false
     */
    private boolean appendEventJSON(JSONArray events, JSONObject event, long referenceTimestamp) {
        // Mutates the event in place: secondsSinceTimestamp, stored in epoch milliseconds, becomes
        // a signed whole-second offset from referenceTimestamp. An event whose properties or
        // timestamp cannot be read is not appended.
        if (events == null || event == null) {
            return false;
        }

        // Resolve event's properties JSON object
        JSONObject properties;
        try {
            properties = event.getJSONObject("properties");
        } catch (Exception e) {
            Log.d("FuelIgniteEngine", "Missing expected analytics data field properties");
            return false;
        }

        // Calculate the elapsed time for the event
        long timestamp; // In milliseconds
        try {
            timestamp = properties.getLong("secondsSinceTimestamp");
        } catch (JSONException e) {
            Log.d("FuelIgniteEngine", "Problem parsing analytics data property secondsSinceTimestamp");
            return false;
        }
        // Integer division truncates toward zero. For example, 1,700,000 ms against 1,760,000 ms
        // gives -60, and -1,500 ms gives -1.
        long elapsedTimestamp = (timestamp - referenceTimestamp) / 1000; // Convert to seconds

        // Set the event's elapsed time
        try {
            properties.put("secondsSinceTimestamp", elapsedTimestamp);
        } catch (JSONException e) {
            Log.d("FuelIgniteEngine", "Problem setting event timestamp offset");
            return false;
        }

        // Finally, append the event to the events
        events.put(event);

        return true;
    }

    /**
     * Caches the specified analytics event with the specified properties
     * @param context Contextual environment
     * @param event The event to cache
     * @param properties The properties to associate with the event
     * @return True if caching successful; otherwise, false
     */
    private boolean cache(Context context, String event, Map<String, Object> properties) {
        // Validate parameters
        if (context == null || event == null) {
            return false;
        }

        // Collect new cached analytics event JSON
        List<Object> events = fuelstorage.sharedInstance().loadCachedAnalyticsEvents();
        // The whole stored list is read, extended and written back. Nothing here limits its size;
        // trimming happens only when a batch is sent.
        if (events == null) {
            events = new ArrayList<Object>();
        }
        JSONObject eventJSON = createEventJSON(context, event, properties);
        if (eventJSON != null) {
            // Stored as a JSON string so it can be reparsed at send time. Its timestamp stays
            // absolute until then.
            events.add(eventJSON.toString());
            return fuelstorage.sharedInstance().storeCachedAnalyticsEvents(events);
        }

        // Problem creating event JSON
        return false;
    }

    /**
     * Sends the specified analytics event with the specified properties
     * @param activity The activity in which the event is sent
     * @param event The event to send
     * @param properties The properties to associate with the event
     */
    private void send(Activity activity, final String event,
            final Map<String, Object> properties) {
        // Building and posting run later on the activity's UI thread. The properties map is read
        // at that point, not when send is called.
        final Context context = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fuelanalytics.this.sendOnMainThread(context, event, properties);
            }
        });
    }

    /**
     * Performs the send of the specified analytics event with the specified properties;
     * should be called by send on the UI thread
     * @param context Contextual environment
     * @param event The event to send
     * @param properties The properties to associate with the event
     */
    private void sendOnMainThread(Context context, String event, Map<String, Object> properties) {
        if (context == null || event == null) {
            return;
        }

        // Create a JSON object for the provided event
        JSONObject eventJSON = createEventJSON(context, event, properties);

        // Create the timestamp against which to calculate elapsed time
        long timestamp = System.currentTimeMillis();

        // Prepare an array of events that will be sent to the server
        JSONArray eventsJSONArray = new JSONArray();

        // Coerce any cached events into JSON and copy them into the array
        List<Object> cachedEvents = fuelstorage.sharedInstance().loadCachedAnalyticsEvents();
        // Storage is cleared before the batch is posted. The HTTP callbacks only log, so these
        // events are not cached again whatever the outcome.
        if (cachedEvents != null) {

            // Clear the storage
            fuelstorage.sharedInstance().storeCachedAnalyticsEvents(null);

            // Set the default value for the maximum number of events to
            // retain in case dynamic data is not available
            int maxAnalyticsEvents = 75;

            // Check for the maximum number of analytics events that
            // should be retained in outbound events
            Bundle dynamicData = fuelstorage.sharedInstance().loadDynamicData();
            int eventsCount = cachedEvents.size();
            try {
                JSONObject dynamicDataJSON = fueljsonhelper.sharedInstance().toJSONObject(dynamicData);
                Map<String, Object> dynamicDataMap = fueljsonhelper.sharedInstance().toMap(dynamicDataJSON);
                Object dynamicDataAnalyticsEvents = dynamicDataMap.get("MaxCachedAnalyticsEvents");
                if (dynamicDataAnalyticsEvents != null) {
                    // MaxCachedAnalyticsEvents from dynamic data replaces the default of 75. A
                    // conversion failure keeps 75.
                    maxAnalyticsEvents = (Integer)dynamicDataAnalyticsEvents;
                }
            } catch (JSONException e) {
            }

            // If necessary, truncate any older events
            if (eventsCount > maxAnalyticsEvents) {
                // Keeps the newest maxAnalyticsEvents entries and folds the older ones into one
                // summary event. For example, 100 cached with a maximum of 75 gives 25, so entries
                // 0-24 are summarized and 25-99 sent. The summary goes first, so the array stays
                // oldest-first.
                int indexThreshold = eventsCount - maxAnalyticsEvents;
                JSONObject truncatedEventJSON = createTruncatedEventJSON(
                        context, cachedEvents.subList(0, indexThreshold), timestamp);
                if (truncatedEventJSON != null) {
                    appendEventJSON(eventsJSONArray, truncatedEventJSON, timestamp);
                }
                cachedEvents = cachedEvents.subList(indexThreshold, eventsCount);
            }

            // Iterate through each cached event, convert each cached event into
            // a JSONObject and copy it into the server-bound array
            for (Object cachedEventObject : cachedEvents) {
                // Entries that are not strings are skipped.
                if (!(cachedEventObject instanceof String)) {
                    continue;
                }
                String cachedEventJSONString = (String)cachedEventObject;
                try {
                    JSONObject cachedEventJSON = new JSONObject(cachedEventJSONString);
                    appendEventJSON(eventsJSONArray, cachedEventJSON, timestamp);
                } catch (JSONException e) {
                    Log.d("FuelIgniteEngine", "Problem parsing cached event JSON");
                }
            }
        }

        // Copy the newly-sent event also into the array (if set -- if nil,
        // then caching did not succeed and, so, does not need to be sent)
        if (eventJSON != null) {
            // The new event goes last. When it is null, only cached events are sent; with no
            // cached events either, an empty events array is still posted.
            appendEventJSON(eventsJSONArray, eventJSON, timestamp);
        }

        // Build the server-bound messages

        // All events should be assembled and ready to go on the events array
        // Populate the event structure and put the array into it
        JSONObject analyticsPayload = new JSONObject();
        setDataField(analyticsPayload, "events", eventsJSONArray);

        // Now create the base64 and MD5 representations of sending the events
        String sendData = Base64.encodeToString(analyticsPayload.toString().getBytes(), Base64.NO_WRAP);
        // The token is the MD5 of the exact base64 text followed by the salt, so sendData must not
        // be changed after this. The JSON is encoded in the default charset, and NO_WRAP keeps
        // line breaks out of the form field.
        String salt = "ANALYTICS_TOKEN_SALT";
        String sendToken = fuelutil.sharedInstance().md5(sendData + salt);

        // Create parameters to pass to the HttpClient POST method
        ParameterMap params = new ParameterMap();
        params.add("data", sendData);
        params.add("token", sendToken);

        Map<String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        // "/track" is appended to analyticsApiUrl. The result is split into base URL and path
        // because the client is built per base URL and posted with the path.
        Uri analyticsEndpointUri = Uri.parse((String)environmentData.get("analyticsApiUrl") + "/track");

        // Create asynchronous HTTP client
        String baseUrl = fuelutil.sharedInstance().getBaseUrl(analyticsEndpointUri);
        String urlPath = fuelutil.sharedInstance().getUrlPath(analyticsEndpointUri);
        AsyncHttpClient asyncHttpClient = fuelutil.sharedInstance().getHttpClient(context, baseUrl);

        // Define callback
        AsyncCallback callback = new AsyncCallback() {
            @Override
            public void onError(Exception e) {
                Log.d("FuelIgniteEngine", "Sending analytics failed");
            }

            @Override
            public void onComplete(HttpResponse httpResponse) {
                Log.d("FuelIgniteEngine", "Sending analytics succeeded");
            }
        };

        // Post to network with callback
        asyncHttpClient.post(urlPath, params, callback);
    }

    /**
     * Returns whether or not based on settings events should be sent or cached
     * @return true if analytics should be sent; otherwise, false
     */
    private boolean shouldSendAnalytics() {
        // Only sampling factors 0 and 1 allow recording. Any other value, or a missing one, makes
        // sendAnalytics return false without sending or caching. The stored value must be a Long.
        Object samplingFactorObject = fuelimpl.globalFuelCore().getEnvironmentData().get("analyticsSamplingFactor");
        if (samplingFactorObject != null) {
            long samplingFactor = (Long)samplingFactorObject;
            if (samplingFactor == 0 || samplingFactor == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends game error analytics
     * @param errorName The name of the error (required)
     * @param errorMessage The error message (optional)
     * @param errorData Additional information regarding the error in a map structure (optional)
     * @return true if game error analytics sent or cached; otherwise, false
     */
    public boolean sendErrorAnalytics(String errorName, String errorMessage, Map<String, Object> errorData) {

        // Initialize error properties with the required error name
        Map<String, Object> properties = new HashMap<String, Object>();
        // errorName may be null; that key is then simply left out of the event. The message falls
        // back to the name only when empty or null.
        properties.put("errorName", errorName);

        // Add the error message as the explicitly-specified message
        // or, if not specified, the error name
        properties.put("errorMessage", !TextUtils.isEmpty(errorMessage) ? errorMessage : errorName);

        // If specified, add the freeform error data
        if (errorData != null) {
            JSONObject errorDataJSONObject = null;
            try {
                errorDataJSONObject = fueljsonhelper.sharedInstance().toJSONObject(errorData);
            } catch (JSONException e) {
                Log.d("FuelIgniteEngine", "Problem coercing Map into JSONObject");
            }
            if (errorDataJSONObject != null) {
                // The error data travels as a JSON string, unlike Map properties given to
                // createEventJSON directly, which become nested objects.
                properties.put("errorData", errorDataJSONObject.toString());
            }
        }

        return sendAnalytics("Errors", properties);
    }

    /**
     * Sends game warning analytics
     * @param warningName The name of the warning (required)
     * @param warningMessage The warning message (optional)
     * @param warningData Additional information regarding the warning in a map structure (optional)
     * @return true if game warning analytics sent or cached; otherwise, false
     */
    public boolean sendWarningAnalytics(String warningName, String warningMessage, Map<String, Object> warningData) {
        // Initialize warning properties with the required warning name
        Map<String, Object> properties = new HashMap<String, Object>();
        // Same rules as sendErrorAnalytics: a null name is left out, and the message falls back to
        // the name.
        properties.put("warningName", warningName);

        // Add the warning message as the explicitly-specified message
        // or, if not specified, the warning name
        properties.put("warningMessage", !TextUtils.isEmpty(warningMessage) ? warningMessage : warningName);

        // If specified, add the freeform warning data
        if (warningData != null) {
            JSONObject warningDataJSONObject = null;
            try {
                warningDataJSONObject = fueljsonhelper.sharedInstance().toJSONObject(warningData);
            } catch (JSONException e) {
                Log.d("FuelIgniteEngine", "Problem coercing Map into JSONObject");
            }
            if (warningDataJSONObject != null) {
                // Sent as a JSON string, not a nested object.
                properties.put("warningData", warningDataJSONObject.toString());
            }
        }

        return sendAnalytics("Warnings", properties);
    }

    /**
     * Sends game analytics based on the provided parameters; will cache or send depending
     * on conditions
     * @param event The event to send
     * @param properties The properties to associate with the event
     * @return true if analytics logic executed successfully; otherwise, false
     */
    public boolean sendAnalytics(final String event, final Map<String, Object> properties) {
        // Returns false without caching when sampling disallows it or there is no activity. True
        // means the event was handed to send or cache, not that it was delivered.
        if (!shouldSendAnalytics()) {
            return false;
        }

        Activity activity = fuelimpl.getActivity();
        if (activity == null) {
            return false;
        }

        // Check for an available network connection; if found connected, then attempt to send
        // the analytics to the analytics endpoint; if not connected, then cache for later
        if (fuelutil.sharedInstance().hasNetworkConnection(activity)) {
            // When connected, this event is posted together with any cached ones. When offline, it
            // is cached for the next send.
            send(activity, event, properties);
        } else {
            cache(activity, event, properties);
        }

        return true;
    }
}
