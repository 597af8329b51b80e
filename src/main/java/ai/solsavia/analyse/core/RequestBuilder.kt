/*
 * Builds and sends the SDK's requests to its server (SDKConfiguration.getHost()): init, the A/B
 * config and event batches. Each body is JSON, gzipped; it carries the base request fields (the
 * device, app, network, id and session facts, and the super properties as bps). The session id is
 * the process's until SessionManager starts a new session after the idle time. The app key goes
 * in the headers. Network and package errors reach the caller as exceptions.
 */
package ai.solsavia.analyse.core

import ai.solsavia.common.BaseConstants
import ai.solsavia.common.DeviceIdsManager
import ai.solsavia.common.utils.AppUtils
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.DeviceUtils
import ai.solsavia.common.utils.Gzip
import ai.solsavia.common.utils.NetworkUtils
import ai.solsavia.common.utils.SPUtils
import ai.solsavia.common.utils.http.BaseRequest
import ai.solsavia.common.utils.http.HttpResponse
import android.os.Build
import androidx.annotation.Keep
import app.analytics.SessionManager
import org.json.JSONObject

@Keep
class RequestBuilder private constructor() {

    companion object {

        @JvmStatic
        val headers: Map<String, String?>
            get() = headersFor(SDKConfiguration.getSdkKey())

        private fun headersFor(appKey: String?): Map<String, String?> = mapOf(
            "Content-Type" to "application/json",
            "X-App-Key" to appKey,
            "X-SDK-Version" to BaseConstants.SDK_VERSION
        )

        @JvmStatic
        fun buildBaseRequestFields(): JSONObject {
            val context = ContextUtils.getApplication()
            return JSONObject()
                .put("sdk_ver", BaseConstants.SDK_VERSION)
                .put("uid", DeviceUtils.getUUID())
                .put("ssid", SPUtils.getString(BaseConstants.SP_KEY_SSID, ""))
                .put("sid", SessionManager.getInstance().sessionId ?: DeviceUtils.getSessionId())
                .put("req_id", DeviceUtils.createReqId())
                .put("gaid", DeviceIdsManager.getGaid(context))
                .put("oaid", DeviceIdsManager.getOaid())
                .put("lat", DeviceIdsManager.isLimitAdTrackingEnabled(context))
                .put("app_ver", AppUtils.getAppVersionName())
                .put("app_code", AppUtils.getAppVersionCode())
                .put("install_time", AppUtils.getFirstInstallTime())
                .put("first_open", AppUtils.getFirstOpenTime())
                .put("gp", context != null && AppUtils.isApkInstalled(context, BaseConstants.PKG_GP))
                .put("os", "android")
                .put("os_ver", Build.VERSION.RELEASE)
                .put("brand", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("device_type", DeviceUtils.getDeviceType())
                .put("harmony", if (DeviceUtils.isHarmonyOS()) DeviceUtils.getHarmonyOSVersion() else "")
                .put("net", NetworkUtils.getConnectType())
                .put("mccmnc", NetworkUtils.getMCCMNC())
                .put("country", NetworkUtils.getNetworkCountryIso())
                .put("carrier", NetworkUtils.getNetworkOperator())
                .put("bps", AnalyseManager.getInstance().superProperties ?: JSONObject())
        }

        @JvmStatic
        fun init(appKey: String): HttpResponse =
            post(SDKConfiguration.getInitUrl(), appKey, buildBaseRequestFields())

        @JvmStatic
        fun getABConfig(appKey: String): HttpResponse =
            post(SDKConfiguration.getABUrl(), appKey, buildBaseRequestFields())

        /**
         * Sends one batch ({base fields, "events": [...]}); true once the server took it.
         */
        @JvmStatic
        fun track(body: JSONObject): Boolean =
            post(SDKConfiguration.getEventUrl(), SDKConfiguration.getSdkKey(), body).code == 200

        private fun post(url: String, appKey: String?, body: JSONObject): HttpResponse =
            BaseRequest.postWithException(url, headersFor(appKey), Gzip.inGzip(body.toString().toByteArray(Charsets.UTF_8)))
    }
}
