/*
 * Stand-in for the Adjust SDK, version 5 (an ad-attribution service that is not served here). It
 * keeps the global callback parameters it is given, and answers attribution requests with its
 * attribution: an organic install, as an app that no ad brought in gets, unless test code sets
 * another. It has no version 4 methods (addSessionCallbackParameter, getAttribution()).
 */
package com.adjust.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Adjust {
    static final Map<String, String> globalCallbackParameters = new ConcurrentHashMap<>();
    static AdjustAttribution attribution = organic();

    static AdjustAttribution organic() {
        AdjustAttribution organic = new AdjustAttribution();
        organic.network = "Organic";
        return organic;
    }

    public static void addGlobalCallbackParameter(String key, String value) {
        globalCallbackParameters.put(key, value);
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        listener.onAttributionRead(attribution);
    }
}
