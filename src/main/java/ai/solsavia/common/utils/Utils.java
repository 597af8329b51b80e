/*
 * Converts org.json objects into maps and bundles. json2Map returns null for null or empty input;
 * string2Map throws JSONException for text that is not a JSON object.
 */
package ai.solsavia.common.utils;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * The copy is shallow: nested JSONObject or JSONArray values stay org.json types rather than
     * becoming maps, and JSON nulls arrive as JSONObject.NULL.
     */
    public static Map<String, Object> json2Map(JSONObject jsonObj) {
        if (jsonObj == null || jsonObj.length() == 0) {
            return null;
        }

        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObj.opt(key));
        }
        return map;
    }

    public static Map<String, Object> string2Map(String json) throws JSONException {
        return json2Map(new JSONObject(json));
    }

    /**
     * Top-level keys only: strings, booleans, ints, longs and doubles keep their type, anything
     * else is put as its text. Null for null or empty input.
     */
    public static Bundle json2Bundle(JSONObject jsonObj) {
        Map<String, Object> map = json2Map(jsonObj);
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(entry.getKey(), (Double) value);
            } else {
                bundle.putString(entry.getKey(), String.valueOf(value));
            }
        }
        return bundle;
    }
}
