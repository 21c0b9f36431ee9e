/*
 * Ordered list of the values in one JSON array; JsonNode reads items directly to print it.
 */
package com.renletro.json;

import java.util.ArrayList;
import java.util.List;

public class JsonArray extends JsonNode {
    final List<Object> items = new ArrayList<Object>();

    public JsonArray add(Object item) {
        items.add(item);
        return this;
    }

    public int size() {
        return items.size();
    }

    /**
     * Throws ClassCastException when the item at index is not a JsonObject.
     */
    public JsonObject getJsonObject(int index) {
        return (JsonObject) items.get(index);
    }
}
