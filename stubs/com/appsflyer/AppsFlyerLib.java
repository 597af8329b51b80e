/*
 * Stand-in for the AppsFlyer SDK, version 6 (an ad-attribution service that is not served here),
 * which the SDK reaches by reflection. It keeps the additional data it is given.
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

    public synchronized void setAdditionalData(Map<String, Object> data) {
        additionalData.putAll(data);
    }
}
