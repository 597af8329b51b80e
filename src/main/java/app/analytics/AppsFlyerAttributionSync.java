/*
 * Turns AppsFlyer conversion data into user properties. For a non-organic attribution, media
 * source, campaign, ad set and ad are copied into #utm_* fields, #mmp is set to "af", and the
 * result goes to AnalyseManager.userSet. Input that is not a Map, has no or an empty af_status, or
 * reports "Organic" in any letter case is dropped with a debug log.
 */
package app.analytics;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerAttributionSync implements AttributionCallback {
    public static final String logTag = AppsFlyerAttributionSync.class.getSimpleName() + ": ";

    @Override
    public void onAttribution(Object conversionData) {
        try {
            if (!(conversionData instanceof Map)) {
                return;
            }
            Map map = (Map) conversionData;

            Object afStatus = map.get("af_status");
            // Any non-empty af_status other than Organic lets the sync continue.
            if (afStatus != null) { // Valid object
                if (!TextUtils.isEmpty(afStatus.toString())) {
                    if ("Organic".equalsIgnoreCase(afStatus.toString())) {
                        DevLogKt.logD(logTag + " appsflyer conversion data sync return, Organic install");

                        return;
                    }
                } else {
                    DevLogKt.logD(logTag + " appsflyer conversion data sync return, af_status is empty");

                    return;
                }
            } else {
                DevLogKt.logD(logTag + " appsflyer conversion data sync return, af_status is empty");

                return;
            }

            JSONObject properties = new JSONObject();
            putUtmProperty(properties, "#utm_source", map.get("media_source"));
            putUtmProperty(properties, "#utm_campaign", map.get("campaign"));
            putUtmProperty(properties, "#utm_adset", map.get("af_adset"));
            putUtmProperty(properties, "#utm_ad", map.get("af_ad"));
            properties.put("#mmp", "af");

            AnalyseManager.getInstance().userSet(properties);

            DevLogKt.logD(logTag + " appsflyer data syncConversionData success");
        } catch (Throwable ex) {
            ErrorLogger.logError(ex, new StringBuilder().append(logTag).append(" appsflyer data syncConversionData error: "));
        }
    }

    /**
     * Writes the value's string form under utmField, or "NONE" for a null or empty value, so every
     * #utm_ key is present; a null campaign gives "#utm_campaign": "NONE".
     */
    public final void putUtmProperty(JSONObject dest, String utmField, Object sourceValue) {
        try {
            Object utmValue = null;
            if (sourceValue == null
                    || TextUtils.isEmpty(sourceValue.toString())) {
                utmValue = "NONE";
            } else {
                utmValue = sourceValue.toString();
            }

            dest.put(utmField, utmValue);
        } catch (Throwable ex) {
            ErrorLogger.logError(ex, new StringBuilder().append(logTag).append(" appsflyer data syncConversionData error: "));
        }
    }
}
