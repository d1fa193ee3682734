/*
 * Converts between org.json trees and the Bundles, maps and lists the SDK passes around. Outward,
 * toJSONValue recurses through Bundles, maps, lists and PrimitiveParcelable wrappers and keeps
 * JSON scalars as they are. Inward, toMap and toList(..., false) build plain maps and lists, while
 * toBundle builds Bundles whose arrays become parcelable lists. fromJSONValue's parcelable flag
 * chooses between those two shapes, and a lazily made shared instance serves every caller.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON and Bundles, maps and lists. Nulls give null; nesting follows
 * fuelutil.toBundle/toMap: lists inside Bundles are parcelable lists of Bundles and
 * PrimitiveParcelable values.
 */
public class fueljsonhelper {

    /**
     * Created on the first sharedInstance call. The helper keeps no other state.
     */
    private static fueljsonhelper sInstance = null;

    public static fueljsonhelper sharedInstance() {
        if (sInstance == null) {
            sInstance = new fueljsonhelper();
        }
        return sInstance;
    }

    /** Returns null when the string is null or not a JSON object. */
    public JSONObject parseJSONObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Returns null when the string is null or not a JSON array. */
    public JSONArray parseJSONArray(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Nested values go through toJSONValue, so a Bundle inside a Bundle becomes a nested JSON
     * object. A null value keeps its key as JSON null.
     */
    public JSONObject toJSONObject(Bundle bundle) throws JSONException {
        if (bundle == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            json.put(key, toJSONValue(bundle.get(key)));
        }
        return json;
    }

    public JSONObject toJSONObject(Map<String, Object> map) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            json.put(entry.getKey(), toJSONValue(entry.getValue()));
        }
        return json;
    }

    /**
     * Element order is kept; for example, the list [1, null, "a"] becomes the JSON array [1, null,
     * "a"].
     */
    public JSONArray toJSONArray(List<?> list) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (Object value : list) {
            json.put(toJSONValue(value));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private Object toJSONValue(Object value) throws JSONException {
        // JSONObject.NULL stands in for null so that the key or array slot stays in the output.
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Bundle) {
            return toJSONObject((Bundle) value);
        } else if (value instanceof Map) {
            return toJSONObject((Map<String, Object>) value);
        } else if (value instanceof List) {
            return toJSONArray((List<?>) value);
        } else if (value instanceof PrimitiveParcelable) {
            // Unwraps the held value and converts it, so a wrapped Integer 3 comes out as 3.
            return toJSONValue(((PrimitiveParcelable) value).value());
        } else if (value instanceof Boolean || value instanceof Byte || value instanceof Float
                || value instanceof Double || value instanceof Integer || value instanceof Long
                || value instanceof String || value instanceof JSONObject || value instanceof JSONArray) {
            // These types are passed to org.json as they are. Anything else, for example a Short,
            // ends in the exception below.
            return value;
        }
        throw new JSONException("Unsupported data type " + value.getClass().getSimpleName());
    }

    /**
     * Every key is kept. JSON null becomes a Java null value, objects become maps and arrays
     * become lists, all recursively.
     */
    public Map<String, Object> toMap(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJSONValue(json.get(key), false));
        }
        return map;
    }

    public Bundle toBundle(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // JSON nulls are dropped, as fuelutil.toBundle drops null map values
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                // An array becomes a parcelable list via toList(..., true); for example,
                // {"a":[{"b":1},2]} gives a list holding a Bundle and a PrimitiveParcelable that
                // wraps 2.
                bundle.putParcelableArrayList(key, toParcelableList((JSONArray) value));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                // org.json hands numbers back as Integer, Long or Double, and each goes into the
                // Bundle through its own typed put.
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value != JSONObject.NULL) {
                throw new JSONException("Unsupported data type " + value.getClass().getSimpleName());
            }
        }
        return bundle;
    }

    /**
     * Converts a JSON array into a list. With parcelable true the elements are Bundles,
     * PrimitiveParcelable values or nulls, ready for a Bundle's parcelable list; otherwise maps,
     * lists and boxed values.
     */
    public List<Object> toList(JSONArray json, boolean parcelable) throws JSONException {
        if (json == null) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        // Index order is kept, and JSON nulls become null elements in both modes.
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJSONValue(json.get(i), parcelable));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Parcelable> toParcelableList(JSONArray json) throws JSONException {
        // Treats the list built in parcelable mode, whose elements are only Bundles,
        // PrimitiveParcelable or null, as the type putParcelableArrayList takes.
        return (ArrayList<Parcelable>) (List<?>) toList(json, true);
    }

    private Object fromJSONValue(Object value, boolean parcelable) throws JSONException {
        // Java null and JSONObject.NULL both map to null.
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return parcelable ? toBundle((JSONObject) value) : toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            if (parcelable) {
                // In parcelable mode an array directly inside an array has no Bundle form. So
                // [[1]] fails here, while [{"a":[1]}] works because the inner array sits inside a
                // Bundle.
                throw new JSONException("Nested arrays are not supported in a Bundle list");
            }
            return toList((JSONArray) value, false);
        }
        // Scalars are wrapped only when they are bound for a parcelable list.
        return parcelable ? new PrimitiveParcelable(value) : value;
    }
}
