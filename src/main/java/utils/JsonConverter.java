/*
 * Converts org.json trees to plain HashMap and ArrayList trees and back, recursing through every
 * nested object and array. toMap and toList hand each value to fromJson, which calls back into
 * them for containers, and toJson walks the reverse way by itself.
 */
package utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Deep conversion between org.json values and HashMap / ArrayList.
 */
public class JsonConverter {

    public static HashMap toMap(JSONObject object) throws JSONException {
        HashMap map = new HashMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Keys come in the JSONObject iterator's order, but the HashMap keeps no order.
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    public static ArrayList toList(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL becomes Java null, so {"a":[1,null]} yields a map whose "a" list is [1,
        // null].
        return value == JSONObject.NULL ? null : value;
    }

    public static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Object e : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                // Keys pass through String.valueOf, so an Integer key 7 becomes "7" and comes back
                // from toMap as a String.
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Java null maps back to JSONObject.NULL; other leaves such as strings and numbers pass
        // through as they are.
        return value == null ? JSONObject.NULL : value;
    }
}
