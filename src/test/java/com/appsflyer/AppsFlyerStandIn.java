package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

/** Test code's reach into the AppsFlyer stand-in's state. */
public final class AppsFlyerStandIn {
    private AppsFlyerStandIn() {
    }

    /** A copy of the additional data given to AppsFlyerLib so far. */
    public static Map<String, Object> additionalData() {
        AppsFlyerLib lib = AppsFlyerLib.getInstance();
        synchronized (lib) {
            return new HashMap<>(lib.additionalData);
        }
    }
}
