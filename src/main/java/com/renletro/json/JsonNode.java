/*
 * Converts between org.json values and the protocol's JsonObject and JsonArray. fromJson walks an
 * org.json tree and rebuilds it in these classes, and toJson walks back the other way. parse,
 * parseArray and toJsonString wrap the two for callers. A JSON null becomes Java null on the way
 * in and JSONObject.NULL on the way out, so null values survive a round trip.
 */
package com.renletro.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON value of the protocol: a JsonObject or a JsonArray. org.json does the parsing and
 * printing; nested objects and arrays come back as JsonObject and JsonArray.
 */
public abstract class JsonNode {

    /**
     * Text that is not a JSON object throws IllegalArgumentException.
     */
    public static JsonObject parse(String text) {
        try {
            return (JsonObject) fromJson(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Text that is not a JSON array throws IllegalArgumentException.
     */
    public static JsonArray parseArray(String text) {
        try {
            return (JsonArray) fromJson(new JSONArray(new JSONTokener(text)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String toJsonString() {
        return String.valueOf(toJson(this));
    }

    static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            JsonObject rtn = new JsonObject();
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is converted in turn, so objects nested at any depth come back as
                // JsonObject.
                rtn.set(key, fromJson(obj.get(key)));
            }
            return rtn;
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            JsonArray rtn = new JsonArray();
            for (int i = 0; i < arr.length(); i++) {
                rtn.add(fromJson(arr.get(i)));
            }
            return rtn;
        }
        // Strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    static Object toJson(Object value) {
        if (value instanceof JsonObject) {
            // A JsonObject is printed through its backing map, which the Map branch below turns
            // into a JSONObject.
            return toJson(((JsonObject) value).values);
        }
        if (value instanceof JsonArray) {
            return toJson(((JsonArray) value).items);
        }
        // Any Map or Collection is converted, not just the protocol types; keys are turned into
        // text with String.valueOf.
        if (value instanceof Map) {
            JSONObject obj = new JSONObject();
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                try {
                    obj.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                } catch (JSONException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
            return obj;
        }
        if (value instanceof Collection) {
            JSONArray arr = new JSONArray();
            for (Object item : (Collection) value) {
                arr.put(toJson(item));
            }
            return arr;
        }
        // Other values go through JSONObject.wrap, which handles numbers, strings and booleans.
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }
}
