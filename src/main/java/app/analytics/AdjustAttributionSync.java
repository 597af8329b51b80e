/*
 * Turns Adjust attribution data into UTM user properties. A non-null argument is processed
 * directly. With null, it reflectively calls a static zero-argument Adjust.getAttribution; if that
 * method does not exist, it falls back to the callback form, which delivers its result later.
 * Every path ends in processConversionData. That method picks the fields, stores them in the
 * instance and sends a single userSet.
 */
package app.analytics;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;

import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adjust Attribution 数据同步器
 * <p>
 * 负责从 Adjust SDK 接收归因回调，解析 UTM 参数并写入用户属性。
 * </p>
 */
public class AdjustAttributionSync implements AttributionCallback {

    @SuppressWarnings("SpellCheckingInspection")
    public static final String logTag = AdjustAttributionSync.class.getSimpleName() + ": ";

    // 归因数据字段
    public String utmSource = null;
    public String utmCampaign = null;
    public String utmAdset = null;
    public String utmAd = null;

    @Override
    public void onAttribution(Object rawAttribution) {
        try {
            if (rawAttribution != null) {
                processConversionData(rawAttribution);
            } else {
                try {
                    // approach for adjust v4
                    Method getAttributionMethod = Adjust.class.getMethod("getAttribution");
                    processConversionData(getAttributionMethod.invoke(null));
                    DevLogKt.logD(logTag + "Adjust v4 data synchronization success");
                } catch (NoSuchMethodException v4Error) {
                    DevLogKt.logW(logTag + "Adjust v4 data synchronization NoSuchMethodException: " + v4Error.getMessage());
                    requestAttribution();
                }
            }
        } catch (Throwable error) {
            ErrorLogger.logError(error, new StringBuilder().append(logTag).append(" adjust conversion data sync error: "));
        }
    }

    /**
     * 主动请求 Adjust 归因数据
     */
    public final void requestAttribution() {
        // The result arrives asynchronously through the method reference. That is why
        // processAdjustAttribution has its own catch: the outer try has already exited by then.
        Adjust.getAttribution(this::processAdjustAttribution);
    }

    /**
     * 处理 Adjust 归因结果
     */
    private void processAdjustAttribution(AdjustAttribution attribution) {
        try {
            processConversionData(attribution);
        } catch (Throwable error) {
            ErrorLogger.logError(error, new StringBuilder().append(logTag).append(" adjust v5 conversion data sync error: "));
        }
    }

    /**
     * 处理归因数据
     *
     * @param rawAttribution 原始归因对象
     */
    public final void processConversionData(Object rawAttribution) throws JSONException {
        // Any other type, including a null returned by the reflective call, ends processing
        // without setting properties.
        if (!(rawAttribution instanceof AdjustAttribution)) {
            SLogKt.sLogW(" adjust conversion data sync return, not instanceof AdjustAttribution");
            return;
        }
        AdjustAttribution attribution = (AdjustAttribution) rawAttribution;
        // An install whose network matches "Organic", ignoring case, sets no UTM properties at
        // all.
        if ("Organic".equalsIgnoreCase(attribution.network)) {
            SLogKt.sLogD(logTag + " adjust conversion data sync return, Organic install");
            return;
        }
        // Without a Facebook referrer, network, campaign, adgroup and creative are used. Otherwise
        // the values come from keys in its JSON, and optString yields "" for a missing key.
        if (TextUtils.isEmpty(attribution.fbInstallReferrer)) {
            utmSource = attribution.network;
            utmCampaign = attribution.campaign;
            utmAdset = attribution.adgroup;
            utmAd = attribution.creative;
        } else {
            try {
                JSONObject json = new JSONObject(attribution.fbInstallReferrer);
                utmSource = json.optString("publisher_platform");
                utmCampaign = json.optString("campaign_group_name");
                utmAdset = json.optString("campaign_name");
                utmAd = json.optString("adgroup_name");
            } catch (Throwable error) {
                ErrorLogger.logError(error, new StringBuilder().append(logTag)
                        .append(" adjust conversion data fbInstallReferrer not json data: "));
            }
        }

        // set user properties
        JSONObject properties = new JSONObject();
        // Empty and null both become "NONE". Example: network "X" with a null campaign gives
        // #utm_source "X" and #utm_campaign "NONE".
        properties.put("#utm_source", !TextUtils.isEmpty(utmSource) ? utmSource : "NONE");
        properties.put("#utm_campaign", !TextUtils.isEmpty(utmCampaign) ? utmCampaign : "NONE");
        properties.put("#utm_adset", !TextUtils.isEmpty(utmAdset) ? utmAdset : "NONE");
        properties.put("#utm_ad", !TextUtils.isEmpty(utmAd) ? utmAd : "NONE");
        properties.put("#mmp", "aj");
        AnalyseManager.getInstance().userSet(properties);
        DevLogKt.logD(logTag + " adjust conversion data sync success");
    }
}
