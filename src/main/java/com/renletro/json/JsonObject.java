/*
 * String-keyed JSON object with an insertion-ordered map and getters that convert the stored value
 * when it is read.
 */
package com.renletro.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends JsonNode {
    /**
     * Keeps keys in the order they were first set; setting a key again replaces its value without
     * moving the key.
     */
    final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public JsonObject set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public JsonObject put(String key, Object value) {
        return set(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Throws ClassCastException when the value is not a JsonObject; an absent key gives null.
     */
    public JsonObject getJsonObject(String key) {
        return (JsonObject) values.get(key);
    }

    /**
     * Any non-null value comes back as its text, so a stored number 5 returns "5".
     */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Null when the key is absent; a number in text form is parsed.
     */
    public Integer getInteger(String key) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // A decimal such as 1.5 is cut to 1 by intValue.
            return ((Number) value).intValue();
        }
        // Text that is not an integer, such as "abc" or "1.5", throws NumberFormatException.
        return Integer.valueOf(String.valueOf(value));
    }

    /**
     * An absent key reads as 0, so a stored 0 and a missing key look the same.
     */
    public int getIntValue(String key) {
        Integer value = getInteger(key);
        return value == null ? 0 : value;
    }
}
