/*
 * Converts between org.json objects, Java maps and JSON strings, serializes in-app campaigns and
 * actions, and tests auto-track flags against a bitmask. Every method is static and independent,
 * with no shared state. The two string parsers never throw: they print any failure and return an
 * empty map. json2Map and map2String return null rather than an empty result for null or empty
 * input.
 */
package ai.solsavia.sdk.unity;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.push.iam.model.InAppAction;
import ai.solsavia.push.iam.model.InAppCampaign;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils extends ai.solsavia.common.utils.Utils {
    /**
     * Treats autoTrackEventsBit as a bitmask and is true only when every bit of the type's value
     * is set. For example, value 4 with mask 6 gives 4 & 6 = 4, so true, while mask 3 gives 0, so
     * false. A null type, or a non-positive value or mask, is always false.
     */
    public static boolean isAutoTrackEvent(int autoTrackEventsBit, EmAnalytics.AutoTrackEventType autoTrackEventType) {
        if (autoTrackEventType == null || autoTrackEventType.value() <= 0 || autoTrackEventsBit <= 0) {
            return false;
        }
        return ((autoTrackEventType.value() & autoTrackEventsBit) == autoTrackEventType.value());
    }

    /**
     * A null or empty map yields null, not "{}".
     */
    public static String map2String(Map map) {
        if (map == null || map.isEmpty()) {
            return null;
        }

        return new JSONObject(map).toString();
    }

    /**
     * 只处理顶级的key，其余情况忽略
     */
    public static void putKeys(JSONObject target, JSONObject source) throws JSONException {
        // source is dereferenced without a check, so it must be non-null; any key already in
        // target is overwritten.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.opt(key));
        }
    }

    /**
     * Deletes every non-empty key that does not start with "#", so only "#"-prefixed keys and an
     * empty-string key survive.
     */
    public static void removeKeys(JSONObject target) {
        if (target == null) {
            return;
        }

        Iterator<String> it = target.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!TextUtils.isEmpty(key) && !key.startsWith("#")) {
                it.remove();
            }
        }
    }

    /**
     * Expects an object whose values are arrays. Keys that are empty, or whose value is not an
     * array, are skipped, and a key whose list ends up empty is left out. For example,
     * {"a":[1,2],"b":5,"c":[]} gives {a=[1,2]}. The result is never null; when nothing qualifies,
     * or parsing fails, it is an immutable empty map.
     */
    public static Map<String, List<Object>> str2MapList(String str) {

        try {
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj.length() == 0) {
                return Collections.emptyMap();
            }

            Map<String, List<Object>> map = new HashMap<>();

            Iterator<String> keys = jsonObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value = jsonObj.optJSONArray(key);

                if (TextUtils.isEmpty(key) || value == null) {
                    continue;
                }

                int size = value.length();
                List<Object> list = new ArrayList<>();

                for (int i = 0; i < size; ++i) {
                    Object item = value.opt(i);
                    if (item != null) {
                        list.add(item);
                    }
                }

                if (!list.isEmpty()) {
                    map.put(key, list);
                }
            }

            if (!map.isEmpty()) {
                return map;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Collections.emptyMap();
    }

    /**
     * Keeps only values that parsed as numbers. For example, {"a":1,"b":"2","c":1.5} gives {a=1,
     * c=1.5}, because a string of digits is not converted. Failures and empty results return an
     * immutable empty map.
     */
    public static Map<String, Number> str2MapNum(String str) {
        try {
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj.length() == 0) {
                return Collections.emptyMap();
            }

            Map<String, Number> map = new HashMap<>();

            Iterator<String> keys = jsonObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObj.opt(key);

                if (!TextUtils.isEmpty(key) && value instanceof Number) {
                    map.put(key, (Number) value);
                }
            }

            if (!map.isEmpty()) {
                return map;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Collections.emptyMap();
    }


    /**
     * Always returns a JSON string: a null campaign gives "{}". A failure part way through keeps
     * the fields already put.
     */
    public static String toJsonString(InAppCampaign campaign) {
        JSONObject jsonObject = new JSONObject();
        if (campaign != null) {
            try {
                jsonObject.put("id", campaign.getCampaignId());
                jsonObject.put("name", campaign.getCampaignName());
            } catch (Exception e) {
                //ignored
            }
        }
        return jsonObject.toString();
    }

    public static String toJsonString(InAppAction action) {
        JSONObject jsonObject = new JSONObject();
        if (action != null) {
            try {
                jsonObject.put("id", action.getActionId());
                jsonObject.put("type", action.getActionType());
                jsonObject.put("url", action.getUrl());
                Map<String, Object> customData = action.getCustomData();
                // Putting null removes the key, so a null customData leaves "customData" absent
                // rather than JSON null.
                jsonObject.put("customData", customData != null ? new JSONObject(customData) : null);
            } catch (Exception e) {
                //ignored
            }
        }
        return jsonObject.toString();
    }
}
