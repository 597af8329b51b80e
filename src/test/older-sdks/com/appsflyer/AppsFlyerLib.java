/*
 * Stand-in for the AppsFlyer SDK, version 5 (an ad-attribution service that is not served here),
 * whose setAdditionalData takes a HashMap. It keeps the additional data it is given. It is not on
 * the build's class path: OlderSdks compiles it and loads it, for the SDK's sync classes, in place
 * of stubs/com/appsflyer/AppsFlyerLib.java.
 */
package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    final Map<String, Object> additionalData = new HashMap<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized void setAdditionalData(HashMap<String, Object> data) {
        additionalData.putAll(data);
    }
}
