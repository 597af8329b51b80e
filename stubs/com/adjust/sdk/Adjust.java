/*
 * Stand-in for the Adjust SDK, version 5 (an ad-attribution service that is not served here). It
 * keeps the global callback parameters it is given, and answers attribution requests with an
 * organic install, as an app that no ad brought in gets.
 */
package com.adjust.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Adjust {
    static final Map<String, String> globalCallbackParameters = new ConcurrentHashMap<>();

    public static void addGlobalCallbackParameter(String key, String value) {
        globalCallbackParameters.put(key, value);
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        listener.onAttributionRead(attribution);
    }
}
