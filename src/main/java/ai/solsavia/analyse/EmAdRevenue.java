/*
 * Collects one ad impression's revenue and ad details through chained setters and reports them as
 * the "#ad_impr" event. track() hands the work to SingleThreadUtils, which builds a property
 * object from the extra properties, adds the ad fields under fixed "#" keys and passes the object
 * to AnalyseManager.trackInternal. The task reads the fields when it runs, not when track() is
 * called, so setters called in between can change what is sent.
 */
package ai.solsavia.analyse;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.util.JsonUtils;
import ai.solsavia.analyse.util.PropertyUtils;
import ai.solsavia.analyse.util.SingleThreadUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.analytics.ErrorLogger;
import app.analytics.StringBuilders;

import org.json.JSONObject;

/**
 * Ad Revenue.
 */
@Keep
public class EmAdRevenue  {

    /**
     * These are names a caller can pass as adSource. The constructor accepts any string, and that
     * string is sent as "#ad_mediation".
     */
    public static final String AD_REVENUE_ADMOB = "AdMob";
    public static final String AD_REVENUE_IRONSOURCE = "ironSource";
    public static final String AD_REVENUE_UNITY = "Unity";
    public static final String AD_REVENUE_PUBLISHER = "Publisher";
    public static final String AD_REVENUE_CHARTBOOST = "Chartboost";
    public static final String AD_REVENUE_ADMOST = "Admost";
    public static final String AD_REVENUE_APPLOVIN_MAX = "AppLovin(MAX)";

    private final String mAdSource;
    private double mRevenue;
    /**
     * Default currency, kept unless setRevenue is called. setRevenue replaces it even with null,
     * which then drops the "#currency" key.
     */
    private String mCurrency = "USD";
    private String mAdUnitId;
    private String mAdFormat;
    private String mAdNetwork;
    private String mAdPlacementId;
    private String mAdInstanceId;
    private String mAdInstanceName;
    private String mAdPrecision;

    private JSONObject mExtraProperties;

    public EmAdRevenue(String adSource) {
        mAdSource = adSource;
    }

    /**
     * Each setter returns this so that calls can be chained, and none of them validates its value.
     */
    public EmAdRevenue setAdFormat(String mAdFormat) {
        this.mAdFormat = mAdFormat;
        return this;
    }

    public EmAdRevenue setAdInstanceId(String mAdInstanceId) {
        this.mAdInstanceId = mAdInstanceId;
        return this;
    }

    public EmAdRevenue setAdInstanceName(String mAdInstanceName) {
        this.mAdInstanceName = mAdInstanceName;
        return this;
    }

    public EmAdRevenue setAdNetwork(String mAdNetwork) {
        this.mAdNetwork = mAdNetwork;
        return this;
    }

    public EmAdRevenue setAdPlacementId(String mAdPlacementId) {
        this.mAdPlacementId = mAdPlacementId;
        return this;
    }

    public EmAdRevenue setAdPrecision(String mAdPrecision) {
        this.mAdPrecision = mAdPrecision;
        return this;
    }

    public EmAdRevenue setAdUnitId(String mAdUnitId) {
        this.mAdUnitId = mAdUnitId;
        return this;
    }

    public EmAdRevenue setExtra(JSONObject mExtra) {
        this.mExtraProperties = mExtra;
        return this;
    }

    /**
     * when this method is not called, "USD" is used as default currency.
     *
     * @param revenue    revenue
     * @param currency   revenue currency
     */
    public EmAdRevenue setRevenue(double revenue, String currency) {
        this.mRevenue = revenue;
        this.mCurrency = currency;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "EmAdRevenue{" +
                "adSource=" + mAdSource +
                ", revenue=" + mRevenue +
                ", adCurrency='" + mCurrency + '\'' +
                ", adUnitId='" + mAdUnitId + '\'' +
                ", adFormat='" + mAdFormat + '\'' +
                ", adNetwork='" + mAdNetwork + '\'' +
                ", adPlacementId='" + mAdPlacementId + '\'' +
                ", adInstanceId='" + mAdInstanceId + '\'' +
                ", adInstanceName='" + mAdInstanceName + '\'' +
                ", adPrecision='" + mAdPrecision + '\'' +
                ", properties='" + mExtraProperties + '\'' +
                '}';
    }

    public void track() {
        SingleThreadUtils.execute(() -> {
            JSONObject properties = null;
            try {
                // If cloning throws, properties stays null and a fresh object is used below. If
                // only the check throws, the cloned object is still used.
                properties = JsonUtils.cloneJson(mExtraProperties);
                PropertyUtils.checker.sanitize(properties, "#");
            } catch (Throwable e) {
                ErrorLogger.logError(e, StringBuilders.newBuilder("track AdImpression error: "));
            }
            try {
                // Covers a null result from the step above, so the ad fields are still sent.
                if (properties == null) {
                    properties = new JSONObject();
                }
                // Ad fields are written after the extras, so an extra with the same key is
                // overwritten. With org.json a null value removes the key, so unset fields are
                // simply absent.
                properties.put("#ad_mediation", this.mAdSource);
                // put rejects NaN or infinite doubles with a JSONException. The catch below then
                // logs it, and no event is tracked.
                properties.put("#em_revenue", this.mRevenue);
                properties.put("#currency", this.mCurrency);
                properties.put("#ad_unit_id", this.mAdUnitId);
                properties.put("#ad_format", this.mAdFormat);
                properties.put("#ad_network", this.mAdNetwork);
                properties.put("#ad_placement_id", this.mAdPlacementId);
                properties.put("#ad_instance_id", this.mAdInstanceId);
                properties.put("#ad_instance_name", this.mAdInstanceName);
                properties.put("#ad_precision", this.mAdPrecision);
                AnalyseManager.getInstance().trackInternal("#ad_impr", properties);

            } catch (Throwable e) {
                ErrorLogger.logError(e, StringBuilders.newBuilder("track AdImpression error: "));
            }
        });
    }
}
