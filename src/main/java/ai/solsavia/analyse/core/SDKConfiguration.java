/*
 * Holds static SDK settings: the server host, from which the event, init and A/B-test URLs are
 * built, plus the app key and user id. The app key is cached in memory and also persisted through
 * SPUtils, while the user id is only persisted there.
 */
package ai.solsavia.analyse.core;

import ai.solsavia.common.log.LogSettingsKt;
import ai.solsavia.common.utils.AppUtils;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.SPUtils;

import android.text.TextUtils;

import androidx.annotation.Keep;

/**
 * 提供了配置类，以方便您设置一些常用的参数。
 */
@Keep
public class SDKConfiguration {

    /**
     * `setHost` rejects empty values, and `getHost` falls back to this same default if sHost is
     * ever empty.
     */
    private static String sHost = "https://a.sdk.example";

    private static String sSdkKey = null;

    /**
     * @return Host描述
     */
    public static String getHost() {
        if (TextUtils.isEmpty(sHost)) {
            return "https://a.sdk.example";
        }
        return sHost;
    }

    /**
     * 设置调试日志开关
     *
     * @param debug debug
     */
    public static void setDebug(boolean debug) {
        LogSettingsKt.setDebugEnabled(debug);
    }

    /**
     * Looks in three places in order: the key set in this process, then the persisted
     * "em_app_key", then the manifest meta-data "ai.solsavia.sdk.APP_KEY". The result is
     * whatever `getMetaData` returns if none of them has a value.
     */
    public static String getSdkKey() {
        if (!TextUtils.isEmpty(sSdkKey)) {
            return sSdkKey;
        }
        String key = SPUtils.getString("em_app_key", "");
        if (!TextUtils.isEmpty(key)) {
            return key;
        }
        return AppUtils.getMetaData(ContextUtils.getApplication(), "ai.solsavia.sdk.APP_KEY");
    }

    /**
     * Writes both the memory copy and the persisted copy, so after a restart the saved key is
     * found before the meta-data.
     */
    public static void setSdkKey(String sdkKey) {
        sSdkKey = sdkKey;
        SPUtils.putString("em_app_key", sdkKey);
    }


    /**
     * 设置服务器地址，为空时忽略
     *
     * @param host Host描述
     */
    public static void setHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        sHost = host;
    }

    /**
     * Read from the "cdid" preference, with an empty string when none has been saved.
     */
    public static String getUserId() {
        return SPUtils.getString("cdid", "");
    }

    public static void setUserId(String userId) {
        SPUtils.putString("cdid", userId);
    }

    /**
     * Paths are appended directly to the host, so a host ending in "/" gives a double slash.
     */
    public static String getEventUrl() {
        return getHost() + "/e";
    }

    public static String getInitUrl() {
        return getHost() + "/init";
    }

    public static String getABUrl() {
        return getHost() + "/abtest";
    }

    private SDKConfiguration() {
    }
}
