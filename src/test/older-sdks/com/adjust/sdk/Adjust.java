/*
 * Stand-in for the Adjust SDK, version 4 (an ad-attribution service that is not served here): the
 * version 4 methods only, no addGlobalCallbackParameter or getAttribution(listener). It keeps the
 * session callback parameters it is given, and getAttribution() answers its attribution (none
 * until test code sets one). It is not on the build's class path: OlderSdks compiles it and
 * loads it, for the SDK's sync classes, in place of stubs/com/adjust/sdk/Adjust.java.
 */
package com.adjust.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Adjust {
    static final Map<String, String> sessionCallbackParameters = new ConcurrentHashMap<>();
    static AdjustAttribution attribution;

    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static AdjustAttribution getAttribution() {
        return attribution;
    }
}
