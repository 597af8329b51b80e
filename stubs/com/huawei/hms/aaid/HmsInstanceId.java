/*
 * Stand-in for Huawei push's instance id (a push service that is not served here): it registers
 * the app once per app id and scope, and hands back the same token after that.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HmsInstanceId {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) {
        return TOKENS.computeIfAbsent(appId + "/" + scope, key -> UUID.randomUUID().toString().replace("-", ""));
    }
}
