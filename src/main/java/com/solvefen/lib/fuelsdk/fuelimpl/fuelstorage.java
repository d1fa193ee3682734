/*
 * Persists SDK state in Android SharedPreferences, one file per category, each named from the
 * application package plus a per-category suffix. Each public load/store pair picks a
 * SharedPreferenceType and goes through loadBundle/storeBundle or loadList/storeList. Those
 * helpers read the stored layout version and convert between preferences and a Bundle or List,
 * either directly or through JSON. When reportErrors is set, failures are sent to fuelanalytics.
 * Overloads without a Context use fuelimpl.getActivity(). Writes act on a whole category file, so
 * helpers such as storeLocalNotifications first load the category, edit it in memory and write all
 * of it back.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; all data lives in preference files, so the single instance only groups
 * the methods.
 */
public class fuelstorage {

    // CONSTANTS ------------------------------------------------------------------------------------------------------

    private static fuelstorage sInstance = null;

    /**
     * Middle part of every preference file name, between the package name and the type's
     * qualifier.
     */
    private static final String SHARED_PREFERENCES_QUALIFIER = ".psdk";
    /**
     * Key holding the layout version inside a file; a missing key reads as 0.
     */
    private static final String SHARED_PREFERENCES_KEY_VERSION = "version";
    /**
     * Key holding the JSON text in JSON layouts; the icon and mask categories also use it as their
     * single value key.
     */
    private static final String SHARED_PREFERENCES_KEY_DATA = "data";

    /**
     * One preference file per constant: the qualifier completes the file name and the version
     * picks the layout that the store methods write. For Bundle categories, 0 means one preference
     * per Bundle entry and 1 means the whole Bundle as a JSON object under "data". For the list
     * category, 0 means a JSON array under "data". Changing a constant's version makes the next
     * store clear the file before writing the new layout.
     */
    private static enum SharedPreferenceType {

        USER_DETAILS(".user_details", 0),
        IGNITE_USER_DATA(".user_ignite_data", 0),
        DYNAMIC_DATA(".dynamic_data", 0),
        APPLICATION(".application", 0),
        ANALYTICS_EVENTS(".analytics_events", 0),
        FUEL_PROXY_CACHE(".fuel_proxy_cache", 0),
        DYNAMICS_USER_CONDITIONS(".dynamics_user_conditions", 0),
        DYNAMICS_USER_VALUES(".dynamics_user_values", 1),
        DYNAMICS_FUEL_DATA(".dynamics_fuel_data", 1),
        LOCAL_NOTIFICATIONS(".local_notifications", 1),
        POSTED_LOCAL_NOTIFICATIONS(".posted_local_notifications", 1),
        ENABLED_NOTIFICATIONS_MASK(".enabled_notifications_mask", 0),
        LOCALIZATION_FUEL_DATA(".localization_fuel_data", 0),
        NOTIFICATION_ICON(".notification_icon", 0),
        LOCAL_NOTIFICATION_MESSAGES(".local_notification_messages", 1),
        LOCAL_NOTIFICATION_ACTIVE_STATES(".local_notification_active_states", 1);

        private String mQualifier;
        private int mVersion;
        private SharedPreferenceType(String qualifier, int version) {
            mQualifier = qualifier;
            mVersion = version;
        }

        public String qualifier() {
            return mQualifier;
        }

        public int version() {
            return mVersion;
        }

    }

    /**
     * Keys inside the APPLICATION file, written together by storeApplicationData.
     */
    private static final String SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY = "applicationLaunchActivity";
    private static final String SHARED_PREFERENCES_KEY_APPLICATION_ICON = "applicationIcon";

    // SINGLETON ------------------------------------------------------------------------------------------------------

    public static fuelstorage sharedInstance() {

        // Created on first use; later calls return the same object.
        if (sInstance == null) {
            sInstance = new fuelstorage();
        }

        return sInstance;
    }

    private fuelstorage() {}

    /**
     * Returns null, without reporting, when context or type is null. The name is package + ".psdk"
     * + qualifier, so package com.example.app with USER_DETAILS gives
     * com.example.app.psdk.user_details.
     */
    private SharedPreferences getSharedPreferences(Context context, SharedPreferenceType type, boolean reportErrors) {

        SharedPreferences result = null;

        if (context != null && type != null) {

            // Using the application context makes the file name and handle the same whichever
            // Activity or Service was passed in.
            context = context.getApplicationContext();

            String name = context.getPackageName();
            name += SHARED_PREFERENCES_QUALIFIER;
            name += type.qualifier();
            // MODE_PRIVATE limits the file to this application's own uid.
            result = context.getSharedPreferences(name, Context.MODE_PRIVATE);

            // The report is only a signal; the caller still gets null and must handle it.
            if (result == null && reportErrors) {

                Map<String, Object> errorData = new HashMap<>();
                errorData.put("type", type.name());

                fuelanalytics.sharedInstance().sendErrorAnalytics(
                        "Fuel Persistent Storage",
                        "Unable to retrieve shared preferences for type",
                        errorData
                );

            }

        }

        return result;

    }

    /**
     * The context comes from fuelimpl.getActivity(); when that is null, getSharedPreferences
     * returns null and so does this.
     */
    private Bundle loadBundle(SharedPreferenceType type, boolean reportErrors) {
        return loadBundle(fuelimpl.getActivity(), type, reportErrors);
    }

    /**
     * Returns null when preferences cannot be opened, when a JSON layout holds nothing parsable or
     * fails conversion, or for an unknown version. A version-0 file always yields a Bundle, which
     * is empty when nothing is stored.
     */
    private Bundle loadBundle(Context context, SharedPreferenceType type, boolean reportErrors) {

        Bundle result = null;

        SharedPreferences preferences = getSharedPreferences(context, type, reportErrors);

        if (preferences != null) {

            // The version is read first to decide how the rest of the file is decoded. The per-key
            // store path never writes this key, so those files read as 0.
            int version = preferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);

            switch (version) {

                case 0:
                {

                    result = new Bundle();

                    // Per-key layout: each preference becomes a Bundle entry of the same primitive
                    // type.
                    Map<String, ?> map = preferences.getAll();

                    for (String key : map.keySet()) {

                        if (key != null && key != SHARED_PREFERENCES_KEY_VERSION) {

                            Object data = map.get(key);

                            if (data != null) {

                                if (data instanceof String) {
                                    result.putString(key, (String)data);
                                } else if (data instanceof Long) {
                                    result.putLong(key, (Long)data);
                                } else if (data instanceof Integer) {
                                    result.putInt(key, (Integer)data);
                                } else if (data instanceof Double) {
                                    result.putDouble(key, (Double)data);
                                } else if (data instanceof Float) {
                                    result.putFloat(key, (Float)data);
                                } else if (data instanceof Boolean) {
                                    result.putBoolean(key, (Boolean)data);
                                } else {

                                    // Any other preference type, such as a string set, is logged
                                    // and skipped so the rest of the Bundle still loads.
                                    Log.d("FuelIgniteEngine", "Unable to load unhandled type for " + key);

                                    if (reportErrors) {

                                        Map<String, Object> errorData = new HashMap<>();
                                        errorData.put("key", key);
                                        errorData.put("data", data.getClass().getSimpleName());
                                        errorData.put("type", type.name());
                                        errorData.put("version", version);

                                        fuelanalytics.sharedInstance().sendErrorAnalytics(
                                                "Fuel Persistent Storage",
                                                "Encountered unhandled type while loading Bundle",
                                                errorData
                                        );
                                    }

                                }

                            }

                        }

                    }

                } break;
                case 1:
                {

                    // JSON layout: the whole Bundle is one JSON object string under "data". A
                    // missing key gives null json, and result stays null when parsing yields no
                    // object.
                    String json = preferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
                    JSONObject jsonObject = fueljsonhelper.sharedInstance().parseJSONObject(json);

                    if (jsonObject != null) {

                        try {
                            // A conversion failure leaves result null rather than returning a
                            // partial Bundle.
                            result = fueljsonhelper.sharedInstance().toBundle(jsonObject);
                        } catch (JSONException e) {

                            Log.d("FuelIgniteEngine", "Unable to coerce JSONObject to Bundle");

                            if (reportErrors) {
                                Map<String, Object> errorData = new HashMap<>();
                                errorData.put("data", json);
                                errorData.put("type", type.name());
                                errorData.put("version", version);

                                fuelanalytics.sharedInstance().sendErrorAnalytics(
                                        "Fuel Persistent Storage",
                                        "Unable to coerce JSONObject while loading Bundle",
                                        errorData
                                );
                            }

                        }

                    }

                } break;
                // Versions with no known layout are not decoded, and the caller gets null.
                default:
                {

                   Log.d("FuelIgniteEngine", "Unable to load unhandled version " + version);

                    if (reportErrors) {

                        Map<String, Object> errorData = new HashMap<>();
                        errorData.put("type", type.name());
                        errorData.put("version", version);

                        fuelanalytics.sharedInstance().sendErrorAnalytics(
                                "Fuel Persistent Storage",
                                "Encountered unsupported version while loading Bundle",
                                errorData
                        );

                    }

                } break;

            }

        }

        return result;

    }

    /**
     * The context comes from fuelimpl.getActivity(), as in the Bundle overload.
     */
    private List<Object> loadList(SharedPreferenceType type, boolean reportErrors) {
        return loadList(fuelimpl.getActivity(), type, reportErrors);
    }

    /**
     * Lists have only layout 0: a JSON array string under "data". Returns null when nothing is
     * stored or parsing fails. Because storeList clears the file for empty input, an emptied list
     * also reads back as null.
     */
    private List<Object> loadList(Context context, SharedPreferenceType type, boolean reportErrors) {

        List<Object> result = null;

        SharedPreferences preferences = getSharedPreferences(context, type, reportErrors);

        if (preferences != null) {

            int version = preferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);

            switch (version) {

                case 0:
                {

                    String json = preferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
                    JSONArray jsonArray = fueljsonhelper.sharedInstance().parseJSONArray(json);

                    if (jsonArray != null) {

                        try {
                            result = fueljsonhelper.sharedInstance().toList(jsonArray, false);
                        } catch (JSONException e) {

                            Log.d("FuelIgniteEngine", "Unable to coerce JSONArray to List");

                            if (reportErrors) {

                                Map<String, Object> errorData = new HashMap<>();
                                errorData.put("data", json);
                                errorData.put("type", type.name());
                                errorData.put("version", version);

                                fuelanalytics.sharedInstance().sendErrorAnalytics(
                                        "Fuel Persistent Storage",
                                        "Unable to coerce JSONArray while loading List",
                                        errorData
                                );
                            }

                        }

                    }

                } break;
                // Any other version, including 1, is reported and yields null.
                default:
                {

                    if (reportErrors) {

                        Map<String, Object> errorData = new HashMap<>();
                        errorData.put("type", type.name());
                        errorData.put("version", version);

                        fuelanalytics.sharedInstance().sendErrorAnalytics(
                                "Fuel Persistent Storage",
                                "Encountered unsupported version while loading List",
                                errorData
                        );

                    }

                } break;

            }

        }

        return result;

    }

    /**
     * The context comes from fuelimpl.getActivity().
     */
    private boolean storeBundle(SharedPreferenceType type, Bundle data, boolean reportErrors) {
        return storeBundle(fuelimpl.getActivity(), type, data, reportErrors);
    }

    /**
     * Returns the commit result, or false when preferences cannot be opened or JSON conversion
     * fails. Null or empty data clears the file, so storing nothing deletes the whole category.
     */
    private boolean storeBundle(Context context, SharedPreferenceType type, Bundle data, boolean reportErrors) {

        boolean result = false;

        SharedPreferences preferences = getSharedPreferences(context, type, reportErrors);

        if (preferences != null) {

            // All changes go through one editor and land together in the commit below, so a clear
            // followed by new values is applied as a single write.
            SharedPreferences.Editor editor = preferences.edit();

            if (data != null && !data.isEmpty()) {

                // Comparing the stored version with the type's version detects a layout change.
                // For example, a file read as 0 and stored as DYNAMICS_USER_VALUES (version 1) is
                // cleared, then rewritten as version-1 JSON.
                int oldVersion = preferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
                int newVersion = type.version();

                if (oldVersion != newVersion) {
                    editor.clear();
                }

                switch (newVersion) {

                    // Per-key layout merges: keys in data overwrite stored ones and keys with null
                    // values are removed. When no clear happened above, stored keys that are
                    // absent from data are kept. No version key is written, so the file reads back
                    // as 0.
                    case 0:
                    {

                        for (String key : data.keySet()) {

                            if (key != null) {

                                Object value = data.get(key);

                                // A null entry deletes that key from the file instead of storing a
                                // null.
                                if (value == null) {
                                    editor.remove(key);
                                } else if (value instanceof String) {
                                    editor.putString(key, (String)value);
                                } else if (value instanceof Long) {
                                    editor.putLong(key, (Long)value);
                                } else if (value instanceof Integer) {
                                    editor.putInt(key, (Integer)value);
                                } else if (value instanceof Float) {
                                    editor.putFloat(key, (Float)value);
                                } else if (value instanceof Boolean) {
                                    editor.putBoolean(key, (Boolean)value);
                                } else {

                                    // Any other value type is logged and skipped, and the
                                    // remaining keys are still written.
                                    Log.d("FuelIgniteEngine", "Unable to store unhandled type for " + key);

                                    if (reportErrors) {

                                        Map<String, Object> errorData = new HashMap<>();
                                        errorData.put("key", key);
                                        errorData.put("data", value.getClass().getSimpleName());
                                        errorData.put("type", type.name());
                                        errorData.put("version", newVersion);

                                        fuelanalytics.sharedInstance().sendErrorAnalytics(
                                                "Fuel Persistent Storage",
                                                "Encountered unhandled type while storing Bundle",
                                                errorData
                                        );

                                    }

                                }

                            }

                        }

                    } break;
                    case 1:
                    {

                        JSONObject jsonObject = null;

                        try {
                            // The whole Bundle is serialized as one JSON object that replaces the
                            // previous value under "data".
                            jsonObject = fueljsonhelper.sharedInstance().toJSONObject(data);
                        } catch (JSONException e) {

                            Log.d("FuelIgniteEngine", "Unable to coerce Bundle into JSONObject");

                            if (reportErrors) {

                                Map<String, Object> errorData = new HashMap<>();
                                errorData.put("type", type.name());
                                errorData.put("version", newVersion);

                                fuelanalytics.sharedInstance().sendErrorAnalytics(
                                        "Fuel Persistent Storage",
                                        "Unable to coerce to JSONObject while storing Bundle",
                                        errorData
                                );
                            }

                            // Returning before commit discards the editor, so a pending clear is
                            // not applied and the file keeps its old contents; the result is
                            // false.
                            return result;
                        }

                        // The version is written next to the data so that loadBundle takes the
                        // JSON branch next time.
                        editor.putInt(SHARED_PREFERENCES_KEY_VERSION, newVersion);
                        editor.putString(SHARED_PREFERENCES_KEY_DATA, jsonObject.toString());

                    } break;
                    // An unknown version writes nothing new, but a clear queued by the version
                    // check is still committed below.
                    default:
                    {

                        Log.d("FuelIgniteEngine", "Unable to store unhandled version " + newVersion);

                        if (reportErrors) {

                            Map<String, Object> errorData = new HashMap<>();
                            errorData.put("type", type.name());
                            errorData.put("version", newVersion);

                            fuelanalytics.sharedInstance().sendErrorAnalytics(
                                    "Fuel Persistent Storage",
                                    "Encountered unsupported version while storing Bundle",
                                    errorData
                            );

                        }

                    } break;

                }

            } else {
                // Null or empty data wipes the file, including its version key.
                editor.clear();
            }

            // commit writes synchronously and reports success, and that is what this method
            // returns.
            result = editor.commit();

            if (!result && reportErrors) {

                Map<String, Object> errorData = new HashMap<>();
                errorData.put("type", type.name());

                fuelanalytics.sharedInstance().sendErrorAnalytics(
                        "Fuel Persistent Storage",
                        "Unable to commit changes while storing Bundle",
                        errorData
                );
            }

        }

        return result;

    }

    private boolean storeList(SharedPreferenceType type, List<Object> data, boolean reportErrors) {
        return storeList(fuelimpl.getActivity(), type, data, reportErrors);
    }

    /**
     * Mirrors storeBundle for lists: null or empty data clears the file; otherwise the list
     * replaces the stored JSON array and the version key is written explicitly.
     */
    private boolean storeList(Context context, SharedPreferenceType type, List<Object> data, boolean reportErrors) {

        boolean result = false;

        SharedPreferences preferences = getSharedPreferences(context, type, reportErrors);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (data != null && !data.isEmpty()) {

                int oldVersion = preferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
                int newVersion = type.version();

                // A stored version that differs from the type's version clears the file before the
                // new layout is written.
                if (oldVersion != newVersion) {
                    editor.clear();
                }

                switch (newVersion) {

                    case 0:
                    {

                        JSONArray jsonArray = null;

                        try {
                            jsonArray = fueljsonhelper.sharedInstance().toJSONArray(data);
                        } catch (JSONException e) {

                            Log.d("FuelIgniteEngine", "Unable to coerce List into JSONArray");

                            if (reportErrors) {

                                Map<String, Object> errorData = new HashMap<>();
                                errorData.put("type", type.name());
                                errorData.put("version", newVersion);

                                fuelanalytics.sharedInstance().sendErrorAnalytics(
                                        "Fuel Persistent Storage",
                                        "Unable to coerce to JSONArray while storing List",
                                        errorData
                                );
                            }

                            // Returning before commit drops the queued edits, so the stored list
                            // stays as it was.
                            return result;
                        }

                        editor.putInt(SHARED_PREFERENCES_KEY_VERSION, newVersion);
                        editor.putString(SHARED_PREFERENCES_KEY_DATA, jsonArray.toString());

                    } break;
                    default:
                    {

                        Log.d("FuelIgniteEngine", "Unable to store unhandled version " + newVersion);

                        if (reportErrors) {

                            Map<String, Object> errorData = new HashMap<>();
                            errorData.put("type", type.name());
                            errorData.put("version", newVersion);

                            fuelanalytics.sharedInstance().sendErrorAnalytics(
                                    "Fuel Persistent Storage",
                                    "Encountered unsupported version while storing List",
                                    errorData
                            );

                        }

                    } break;

                }

            } else {
                editor.clear();
            }

            // A synchronous commit; its success is the return value.
            result = editor.commit();

            if (!result && reportErrors) {

                Map<String, Object> errorData = new HashMap<>();
                errorData.put("type", type.name());

                fuelanalytics.sharedInstance().sendErrorAnalytics(
                        "Fuel Persistent Storage",
                        "Unable to commit changes while storing List",
                        errorData
                );
            }

        }

        return result;

    }

    /**
     * Reports errors by default; the overload below lets a caller silence them.
     */
    public Bundle loadUserDetails() {
        return loadUserDetails(true);
    }

    public Bundle loadUserDetails(boolean reportErrors) {
        return loadBundle(SharedPreferenceType.USER_DETAILS, reportErrors);
    }

    public Bundle loadDynamicData() {
        return loadBundle(SharedPreferenceType.DYNAMIC_DATA, true);
    }

    /**
     * Looks up the JSON string stored under userID in the IGNITE_USER_DATA file and parses it into
     * a map. Returns null when the file is empty, the user has no entry, or the JSON cannot be
     * converted.
     */
    public Map<String, Object> loadUserIgniteData(String userID) {

        Map<String, Object> user = null;
        Bundle userData = loadBundle(SharedPreferenceType.IGNITE_USER_DATA, true);

        if (userData != null && !userData.isEmpty()) {

            // That category uses the per-key layout, so each user's data is one string preference
            // keyed by user ID.
            String json = userData.getString(userID);

            if (!TextUtils.isEmpty(json)) {

                try {
                    JSONObject jsonObject = fueljsonhelper.sharedInstance().parseJSONObject(json);
                    user = fueljsonhelper.sharedInstance().toMap(jsonObject);
                } catch (JSONException e) {
                    // unreadable data is treated as absent
                }

            }

        }

        return user;

    }

    /**
     * reportErrors is false here and in storeCachedAnalyticsEvents, so failures in this category
     * send no error analytics.
     */
    public List<Object> loadCachedAnalyticsEvents() {
        return loadList(SharedPreferenceType.ANALYTICS_EVENTS, false);
    }

    /**
     * The cache is one string under the key "cache"; the result is null when nothing is stored.
     */
    public String loadWebProxyCache() {

        String cache = null;

        Bundle cacheBundle = loadBundle(SharedPreferenceType.FUEL_PROXY_CACHE, true);

        if (cacheBundle != null && !cacheBundle.isEmpty()) {
            cache = cacheBundle.getString("cache");
        }

        return cache;

    }

    /**
     * The icon is an int under "data". getInt returns 0 for a missing key, which is what
     * storeNotificationIcon leaves for icon 0.
     */
    public int loadNotificationIcon(Context context) {
        Bundle iconBundle = loadBundle(context, SharedPreferenceType.NOTIFICATION_ICON, true);
        return iconBundle.getInt("data");
    }

    public Bundle loadDynamicsUserValues() {
        return loadBundle(SharedPreferenceType.DYNAMICS_USER_VALUES, true);
    }

    public Bundle loadDynamicsUserConditions() {
        return loadBundle(SharedPreferenceType.DYNAMICS_USER_CONDITIONS, true);
    }

    public Bundle loadDynamicsFuelData() {
        return loadBundle(SharedPreferenceType.DYNAMICS_FUEL_DATA, true);
    }

    /**
     * Reads from the same APPLICATION file as loadApplicationIconData; the result is null when
     * nothing has been stored.
     */
    public String loadApplicationLaunchActivityData(Context context) {

        String activity = null;

        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);

        if (bundle != null && !bundle.isEmpty()) {
            activity = bundle.getString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY);
        }

        return activity;

    }

    /**
     * Returns 0 when nothing is stored, since both the default here and getInt's missing-key value
     * are 0.
     */
    public int loadApplicationIconData(Context context) {

        int icon = 0;

        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION, true);

        if (bundle != null && !bundle.isEmpty()) {
            icon = bundle.getInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON);
        }

        return icon;

    }
    public Bundle loadLocalNotifications() {
        return loadBundle(SharedPreferenceType.LOCAL_NOTIFICATIONS, true);
    }

    public Bundle loadPostedLocalNotifications() {
        return loadBundle(SharedPreferenceType.POSTED_LOCAL_NOTIFICATIONS, true);
    }

    /**
     * The mask is an int under "data"; the result is 0 when the file is empty or cannot be opened.
     */
    public int loadEnabledNotificationsMask(Context context) {

        int mask = 0;

        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);

        if (bundle != null) {
            mask = bundle.getInt(SHARED_PREFERENCES_KEY_DATA);
        }

        return mask;

    }

    public Bundle loadLocalNotificationMessages() {
        return loadBundle(SharedPreferenceType.LOCAL_NOTIFICATION_MESSAGES, true);
    }

    public Bundle loadLocalNotificationActiveStates() {
        return loadBundle(SharedPreferenceType.LOCAL_NOTIFICATION_ACTIVE_STATES, true);
    }

    /**
     * Per-key layout: entries merge into the stored file, and an empty Bundle wipes it.
     */
    public boolean storeUserDetails(Bundle data) {
        return storeBundle(SharedPreferenceType.USER_DETAILS, data, true);
    }

    /**
     * Replaces the whole entry for userID. Other users' entries are kept because the full Bundle
     * is loaded and written back. Returns false if the file cannot be loaded or data cannot be
     * converted to JSON.
     */
    public boolean storeUserIgniteData(String userID, Map<String, Object> data) {

        boolean result = false;

        Bundle userData = loadBundle(SharedPreferenceType.IGNITE_USER_DATA, true);

        // loadBundle returns an empty Bundle for an empty per-key file, so this check fails only
        // when preferences cannot be opened.
        if (userData != null) {

            String json = null;

            try {
                JSONObject jsonObject = fueljsonhelper.sharedInstance().toJSONObject(data);
                json = jsonObject.toString();
            } catch (JSONException e) {
                return result;
            }

            if (!TextUtils.isEmpty(json)) {
                userData.putString(userID, json);
                result = storeBundle(SharedPreferenceType.IGNITE_USER_DATA, userData, true);
            }

        }

        return result;

    }

    /**
     * Updates one chunk inside a user's map. With stored map {a, b}, chunkID b and empty data give
     * {a}; non-empty data sets or replaces b. The updated map is serialized and written back under
     * userID together with the other users' entries.
     */
    public boolean storeUserIgniteDataChunk(String chunkID, String userID, Map<String, Object> data) {

        boolean result = false;

        Bundle userData = loadBundle(SharedPreferenceType.IGNITE_USER_DATA, true);

        if (userData != null) {

            // The user's map is loaded separately; when loadUserIgniteData returns null for
            // missing or unreadable data, the update starts from an empty map.
            Map<String, Object> user = loadUserIgniteData(userID);

            if (user == null) {
                user = new HashMap<>();
            }

            if (data != null && !data.isEmpty()) {
                user.put(chunkID, data);
            } else {
                user.remove(chunkID);
            }

            String json = null;

            try {
                JSONObject jsonObject = fueljsonhelper.sharedInstance().toJSONObject(user);
                json = jsonObject.toString();
            } catch (JSONException e) {
                return result;
            }

            if (!TextUtils.isEmpty(json)) {

                userData.putString(userID, json);
                result = storeBundle(SharedPreferenceType.IGNITE_USER_DATA, userData, true);

            }

        }

        return result;

    }

    public boolean storeCachedAnalyticsEvents(List<Object> data) {
        return storeList(SharedPreferenceType.ANALYTICS_EVENTS, data, false);
    }

    /**
     * A null cache still makes a one-entry Bundle, which storeBundle treats as non-empty; the null
     * value then removes the "cache" key.
     */
    public boolean storeWebProxyCache(String cache) {
        Bundle cacheBundle = new Bundle();
        cacheBundle.putString("cache", cache);
        return storeBundle(SharedPreferenceType.FUEL_PROXY_CACHE, cacheBundle, true);
    }

    /**
     * LOCAL_NOTIFICATIONS maps userID to a Bundle that maps notificationID to a parcelable list.
     * An empty userID clears the whole file, and an empty notificationID removes all of that
     * user's notifications. Empty data removes one notification and drops the user when none
     * remain. Returns false when the list cannot be converted to parcelables.
     */
    public boolean storeLocalNotifications(String userID, String notificationID, List<Object> data) {

        Bundle bundle;

        if (!TextUtils.isEmpty(userID)) {

            bundle = loadLocalNotifications();

            if (bundle == null) {
                bundle = new Bundle();
            }

            if (TextUtils.isEmpty(notificationID)) {
                bundle.remove(userID);
            } else {

                // The inner Bundle is attached before it is filled. Edits made through
                // scheduledByID still reach bundle because both refer to the same object.
                Bundle scheduledByID = bundle.getBundle(userID);

                if (scheduledByID == null) {

                    scheduledByID = new Bundle();

                    bundle.putBundle(userID, scheduledByID);

                }

                if (data != null && !data.isEmpty()) {

                    ArrayList<Parcelable> parcelables;

                    try {
                        parcelables = fuelutil.sharedInstance().toParcelableArrayList(data);
                    } catch (IllegalArgumentException e) {
                        return false;
                    }

                    scheduledByID.putParcelableArrayList(notificationID, parcelables);

                } else {

                    scheduledByID.remove(notificationID);

                    // Removing the last notification also removes the user key, so no empty inner
                    // Bundle is stored.
                    if (scheduledByID.isEmpty()) {
                        bundle.remove(userID);
                    }

                }

            }

        } else {
            // A null bundle makes storeBundle clear the whole file.
            bundle = null;
        }

        return storeBundle(SharedPreferenceType.LOCAL_NOTIFICATIONS, bundle, true);

    }

    /**
     * Same layout and rules as storeLocalNotifications, except that each notification holds a list
     * of strings wrapped as PrimitiveParcelable items.
     */
    public boolean storePostedLocalNotifications(String userID, String notificationID, List<String> data) {

        Bundle bundle;

        if (!TextUtils.isEmpty(userID)) {

            bundle = loadPostedLocalNotifications();

            if (bundle == null) {
                bundle = new Bundle();
            }

            if (TextUtils.isEmpty(notificationID)) {
                bundle.remove(userID);
            } else {

                Bundle scheduledByID = bundle.getBundle(userID);

                if (scheduledByID == null) {

                    scheduledByID = new Bundle();

                    bundle.putBundle(userID, scheduledByID);

                }

                if (data != null && !data.isEmpty()) {

                    // Strings are wrapped because putParcelableArrayList accepts only Parcelable
                    // elements.
                    ArrayList<PrimitiveParcelable> primitiveParcelables = new ArrayList<>();

                    for (String value : data) {
                        primitiveParcelables.add(new PrimitiveParcelable(value));
                    }

                    scheduledByID.putParcelableArrayList(notificationID, primitiveParcelables);

                } else {

                    scheduledByID.remove(notificationID);

                    if (scheduledByID.isEmpty()) {
                        bundle.remove(userID);
                    }

                }

            }

        } else {
            bundle = null;
        }

        return storeBundle(SharedPreferenceType.POSTED_LOCAL_NOTIFICATIONS, bundle, true);

    }

    /**
     * Per-key layout: entries merge into the stored file, and an empty Bundle wipes it.
     */
    public boolean storeDynamicsUserConditions(Bundle data) {
        return storeBundle(SharedPreferenceType.DYNAMICS_USER_CONDITIONS, data, true);
    }

    /**
     * JSON layout: the whole Bundle replaces the stored one, and an empty Bundle wipes the file.
     */
    public boolean storeDynamicsUserValues(Bundle data) {
        return storeBundle(SharedPreferenceType.DYNAMICS_USER_VALUES, data, true);
    }

    public boolean storeDynamicsFuelData(Bundle data) {
        return storeBundle(SharedPreferenceType.DYNAMICS_FUEL_DATA, data, true);
    }

    /**
     * Takes an explicit context instead of fuelimpl.getActivity().
     */
    public boolean storeDynamicData(Context context, Bundle data) {
        return storeBundle(context, SharedPreferenceType.DYNAMIC_DATA, data, true);
    }

    /**
     * Writes both keys in one commit; a null launchActivity removes that key while the icon is
     * still written.
     */
    public boolean storeApplicationData(Context context, String launchActivity, int icon) {
        Bundle bundle = new Bundle();
        bundle.putString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY, launchActivity);
        bundle.putInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON, icon);
        return storeBundle(context, SharedPreferenceType.APPLICATION, bundle, true);
    }

    /**
     * 0 stores an empty Bundle, which wipes the file, so the application icon is used.
     */
    public boolean storeNotificationIcon(Context context, int icon) {
        Bundle bundle = new Bundle();
        if (icon != 0) {
            bundle.putInt(SHARED_PREFERENCES_KEY_DATA, icon);
        }
        return storeBundle(context, SharedPreferenceType.NOTIFICATION_ICON, bundle, true);
    }

    /**
     * The mask is always written, including 0, so this path never clears the file.
     */
    public boolean storeEnabledNotificationsMask(Context context, int mask) {
        Bundle bundle = new Bundle();
        bundle.putInt(SHARED_PREFERENCES_KEY_DATA, mask);
        return storeBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, bundle, true);
    }

    /**
     * Per-key layout: entries merge into the stored file, and an empty Bundle wipes it.
     */
    public boolean storeLocalizationData(Bundle data) {
        return storeBundle(SharedPreferenceType.LOCALIZATION_FUEL_DATA, data, true);
    }

    public Bundle loadLocalizationData() {
        return loadBundle(SharedPreferenceType.LOCALIZATION_FUEL_DATA, true);
    }

    /**
     * JSON layout: the whole Bundle replaces the stored one, and an empty Bundle wipes the file.
     */
    public boolean storeLocalNotificationMessages(Bundle data) {
        return storeBundle(SharedPreferenceType.LOCAL_NOTIFICATION_MESSAGES, data, true);
    }

    /**
     * JSON layout like the messages category: each store replaces all stored states, and an empty
     * Bundle wipes them.
     */
    public boolean storeLocalNotificationActiveStates(Bundle data) {
        return storeBundle(SharedPreferenceType.LOCAL_NOTIFICATION_ACTIVE_STATES, data, true);
    }

}
