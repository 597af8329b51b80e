/*
 * Serves A/B test variant values to callers and keeps the experiment configuration up to date. A
 * user id change or requestConfig starts a background fetch. A good response saves the config in
 * memory and SharedPreferences, trims the stored exposure lists, and notifies listeners on the UI
 * thread. Each successful read in getABTestValue records the variant's vid and abid in
 * comma-separated preference strings and tracks an exposure event. Scheduled retries re-arm
 * themselves until the app is reported disabled. The exposure-list writes lock on the instance so
 * read-modify-write steps don't interleave.
 */
package app.analytics

import ai.solsavia.analyse.ABTestListener
import ai.solsavia.analyse.EmError
import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.analyse.core.InitManager
import ai.solsavia.analyse.core.RequestBuilder
import ai.solsavia.analyse.core.SDKConfiguration
import ai.solsavia.analyse.model.ABTestConfig
import ai.solsavia.common.OnIdChangeListener
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.Gzip
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ABTestManager : OnIdChangeListener {

    /**
     * Null when no application is available; then every save is a no-op and every getter returns
     * null.
     */
    var prefs: SharedPreferences? =
        ContextUtils.getApplication()?.getSharedPreferences("em_sp_custom", Context.MODE_PRIVATE)
    /**
     * Declared after prefs on purpose: Kotlin initializes properties in order, so loadCachedConfig
     * already sees prefs here.
     */
    var config: ABTestConfig? = loadCachedConfig()
    /**
     * Copy-on-write lets the UI-thread dispatch loop iterate while other threads add listeners.
     */
    @JvmField
    val listeners = CopyOnWriteArrayList<ABTestListener>()

    init {
        // Any id change from now on triggers a new config fetch.
        AnalyseManager.getInstance().addOnIdChangeListener(this)
    }

    companion object {
        /**
         * Built once on first access under a lock; building it registers the id listener and reads
         * the cached config.
         */
        @JvmStatic
        val instance: ABTestManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ABTestManager()
        }
    }

    fun <T> valueOrDefault(value: T?, defaultValue: T): T {
        return value ?: defaultValue
    }

    /**
     * Each config entry is an object with "vid", "abid" and "val". Exposure is recorded and
     * tracked before "val" is converted, so any successful lookup counts as an exposure. Any
     * Throwable is logged and defaultValue is returned. The key may be null (EmAnalytics takes a
     * nullable key); it finds no entry, so the default comes back.
     */
    fun <T> getABTestValue(
        key: String?, defaultValue: T, clazz: Class<T>?
    ): T {
        try {
            logD("ABTest getABTestValue key: $key, defaultValue: $defaultValue")
            // With no config loaded, the default comes back and no exposure is recorded.
            val cfg = config ?: return defaultValue
            val abConfig = cfg.getABConfig()
            logD("ABTest getABTestValue abConfig: $abConfig")
            // A null abConfig throws here; the catch below turns that into defaultValue.
            val obj = abConfig!!.optJSONObject(key)
            // A missing or empty entry returns the default without recording an exposure.
            if (obj == null || obj.length() <= 0) {
                return defaultValue
            }
            val vid = obj.optString("vid")
            addExposedVid(vid)
            val abId = obj.optString("abid")
            addExposedAbId(abId)

            // Report the exposure of this variant
            val props = JSONObject().apply {
                put("#ab_vid", vid)
                put("#ab_id", abId)
            }
            AnalyseManager.getInstance().trackInternal("#abtest_exposure", props)

            if (obj.isNull("val")) {
                return null as T
            }

            // Both primitive and boxed class objects are matched because Int::class.java is the
            // primitive int class while generic callers pass Integer. The
            // optInt/optBoolean/optLong/optDouble calls return their own fallback (0, false, NaN)
            // rather than null, so only the JSONObject, JSONArray and opt branches can reach
            // defaultValue.
            return when(clazz) {
                String::class.java -> valueOrDefault(obj.optString("val"), defaultValue)
                Int::class.java, java.lang.Integer::class.java -> valueOrDefault(obj.optInt("val"), defaultValue)
                Boolean::class.java, java.lang.Boolean::class.java -> valueOrDefault(obj.optBoolean("val"), defaultValue)
                Long::class.java, java.lang.Long::class.java -> valueOrDefault(obj.optLong("val"), defaultValue)
                Double::class.java, java.lang.Double::class.java -> valueOrDefault(obj.optDouble("val"), defaultValue)
                // Read as a double and narrowed; a missing number gives NaN, which stays NaN as a
                // Float.
                Float::class.java, java.lang.Float::class.java -> valueOrDefault(obj.optDouble("val").toFloat(), defaultValue)
                JSONObject::class.java -> valueOrDefault(obj.optJSONObject("val"), defaultValue)
                JSONArray::class.java -> valueOrDefault(obj.optJSONArray("val"), defaultValue)
                else -> valueOrDefault(obj.opt("val"), defaultValue)
            } as T
        } catch (e: Throwable) {
            logW("ABTest getABTestValue failed: $e")
        }
        return defaultValue
    }

    override fun onIdChange(id: String?) {
        requestConfig()
    }

    /**
     * Without an SDK key nothing happens; repeat is false, so this fetch starts no retry chain.
     */
    fun requestConfig() {
        val appKey = SDKConfiguration.getSdkKey() ?: return
        ExecutorUtils.execute { fetchConfig(appKey, false) }
    }

    /**
     * Pipeline: request, check the response and its bytes, gunzip if needed, decode, parse, then
     * report success or failure. A null response or an exception reports code -1, so
     * onConfigFailed keeps the cache; otherwise the HTTP code is passed on.
     */
    fun fetchConfig(appKey: String, repeat: Boolean) {
        try {
            val response = RequestBuilder.getABConfig(appKey)
            if (response == null) {
                onConfigFailed(EmError(1004, "response is empty"), -1)
                return
            }

            val code = response.code
            val resBytes = response.response
            if (resBytes == null) {
                val msg = if (TextUtils.isEmpty(response.msg)) "response is ${response.msg}" else response.msg
                onConfigFailed(EmError(code, msg), code)
                return
            }

            // Compression is detected from the bytes themselves; a null unGzip result throws and
            // is handled by the catch as error 1004.
            val resStr = if (Gzip.isGzip(resBytes)) {
                String(Gzip.unGzip(resBytes)!!)
            } else {
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String(resBytes)
            }

            if (TextUtils.isEmpty(resStr)) {
                onConfigFailed(EmError(code, "Http response data failed, $resStr, $code"), code)
                return
            }

            val abConfig = ABTestConfig.init(resStr)
            if (abConfig != null) {
                onConfigSuccess(abConfig)
            } else {
                onConfigFailed(EmError(code, "Parse data failed, $resStr"), code)
            }
        } catch (e: Throwable) {
            onConfigFailed(EmError(1004, "getABTestConfig Catch exception, ${e.message}"), -1)
        } finally {
            // Only a fetch started by a scheduled retry schedules the next one.
            if (repeat) {
                // Runs from finally, so the chain continues after failures and exceptions too.
                scheduleRetry(appKey)
            }
        }
    }

    /**
     * Saving comes first so readers see the new config before listeners are told. Exposure lists
     * are then trimmed to variants still present. Listeners get no payload and must re-read
     * values.
     */
    fun onConfigSuccess(cfg: ABTestConfig) {
        logD("ABTest getConfig success: ${cfg.getABConfig()}")
        saveConfig(cfg)
        val abConfig = cfg.getABConfig()
        updateExposedVidConfig(abConfig)
        dispatchConfigChanged(cfg.getABConfig())
    }

    fun onConfigFailed(emError: EmError, code: Int?) {
        logW("ABTest getConfig failed: $emError")
        // A 200 with an empty or unparseable body wipes the cached config and both exposure lists;
        // any other code, including -1, keeps them.
        if (code == 200) {
            saveConfig(null)
            saveExposedVersions("")
            saveExposedIds("")
        }
    }

    fun updateExposedVidConfig(abConfig: JSONObject?) {
        synchronized(this) {
            logD("ABTest updateExposedVidConfig abConfig: $abConfig")
            if (abConfig == null) {
                saveExposedVersions("")
                saveExposedIds("")
                return
            }

            // Without prefs the getters return null and pruning is skipped.
            val oldAbVersion = getExposedVersions() ?: return
            val oldAbIds = getExposedIds() ?: return
            logD("ABTest updateExposedVidConfig old abVersion: $oldAbVersion, old abIds $oldAbIds")

            // Pruning is gated on the version list only; stored ids stay untouched when no
            // versions are stored.
            if (oldAbVersion.isNotEmpty()) {
                try {
                    val setVersions = splitToSet(oldAbVersion)
                    val setIds = splitToSet(oldAbIds)

                    val vidList = HashSet<String>()
                    val abIds = HashSet<String>()
                    val keys = abConfig.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // An entry that isn't an object throws JSONException and is skipped alone,
                        // so pruning continues.
                        if (key == null || key !is String || key.isEmpty()) continue
                        try {
                            val obj = abConfig.getJSONObject(key)
                            val vid = obj.optString("vid")
                            if (!vid.isNullOrEmpty()) vidList.add(vid)
                            val abid = obj.optString("abid")
                            if (!abid.isNullOrEmpty()) abIds.add(abid)
                        } catch (e: JSONException) {
                            logW("ABTest updateExposedVidConfig error: $e")
                        }
                    }

                    // Set intersection; HashSet order means the rejoined string may differ in
                    // order from before.
                    setVersions.retainAll(vidList)
                    saveExposedVersions(join(setVersions))
                    setIds.retainAll(abIds)
                    saveExposedIds(join(setIds))
                } catch (e: Throwable) {
                    logW("ABTest updateExposedVidConfig error: $e")
                }
            }
        }
    }

    /**
     * The argument is only logged; listeners run on the UI thread.
     */
    fun dispatchConfigChanged(abConfig: JSONObject?) {
        logD("ABTest onGetABConfig: $abConfig")
        ExecutorUtils.runOnUiThread {
            for (listener in listeners) {
                listener.onGetABTestConfig()
            }
        }
    }

    /**
     * Adds vid to the comma list if absent: "a,b" plus "c" gives "a,b,c", while "a,b" plus "b"
     * stays unchanged. Synchronizing keeps concurrent appends from overwriting each other.
     */
    @Synchronized
    fun addExposedVid(vid: String?) {
        try {
            logD("ABTest addExposedVid: $vid")
            if (vid.isNullOrEmpty()) return
            val oldVids = getExposedVersions()
            if (oldVids.isNullOrEmpty()) {
                saveExposedVersions(vid)
                return
            }
            for (v in oldVids.split(",")) {
                if (!TextUtils.isEmpty(v) && v == vid) {
                    logD("ABTest addExposedVid already added: $oldVids")
                    return
                }
            }
            // apply() updates the in-memory preferences at once, so the next read in this method
            // sees the new value.
            saveExposedVersions("$oldVids,$vid")
        } catch (e: Throwable) {
            logW("ABTest addExposedVid error: $e")
        }
    }

    /**
     * Same append-if-absent rule as addExposedVid, kept under its own preference key.
     */
    @Synchronized
    fun addExposedAbId(abId: String?) {
        try {
            logD("ABTest addExposedABId: $abId")
            if (abId.isNullOrEmpty()) return
            val oldIds = getExposedIds()
            if (oldIds.isNullOrEmpty()) {
                saveExposedIds(abId)
                return
            }
            for (v in oldIds.split(",")) {
                if (!TextUtils.isEmpty(v) && v == abId) {
                    logD("ABTest addExposedABId already added: $oldIds")
                    return
                }
            }
            saveExposedIds("$oldIds,$abId")
        } catch (e: Throwable) {
            logW("ABTest addExposedVid error: $e")
        }
    }

    /**
     * Only the abConfig JSON is cached (see saveConfig), hence initAbConfig rather than init; an
     * empty cache or any error yields null.
     */
    fun loadCachedConfig(): ABTestConfig? {
        try {
            val cache = prefs?.getString("ab_test_config", "")
            if (cache.isNullOrEmpty()) return null
            return ABTestConfig.initAbConfig(cache)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * A null config, or one without abConfig, stores an empty string, which loadCachedConfig reads
     * back as no config.
     */
    fun saveConfig(cfg: ABTestConfig?) {
        this.config = cfg
        val json = if (cfg?.getABConfig() == null) "" else cfg.getABConfig().toString()
        prefs?.edit()?.putString("ab_test_config", json)?.apply()
    }

    fun saveExposedVersions(v: String?) {
        prefs?.edit()?.putString("ab_exposed_versions", v)?.apply()
    }

    /**
     * Returns "" when nothing is stored; null only when prefs is null.
     */
    fun getExposedVersions(): String? {
        return prefs?.getString("ab_exposed_versions", "")
    }

    fun saveExposedIds(v: String?) {
        prefs?.edit()?.putString("ab_exposed_ids", v)?.apply()
    }

    fun getExposedIds(): String? {
        return prefs?.getString("ab_exposed_ids", "")
    }

    /**
     * The delay comes from the init config, defaulting to 600 seconds. The scheduled fetch passes
     * repeat true, so it schedules the next one; only a disabled-app error ends the loop.
     */
    fun scheduleRetry(appKey: String) {
        if (InitManager.getInstance().error?.isAppDisabled == true) {
            logD("ABTest stop ReGetConfig: $appKey")
            return
        }

        logD("ABTest start ReGetConfig: $appKey")
        val initCfg = InitManager.getInstance().getInitConfig()
        val abFetchInterval = initCfg?.aBFetchInterval ?: 600
        logD("ABTest start ReGetConfig Delay: $abFetchInterval seconds")
        ExecutorUtils.schedule({ fetchConfig(appKey, true) }, abFetchInterval.toLong(), TimeUnit.SECONDS)
    }

    /**
     * Empty pieces are dropped: ",a,,b" gives {a, b}; an empty input gives an empty set.
     */
    fun splitToSet(input: String): MutableSet<String> {
        val set = HashSet<String>()
        if (!TextUtils.isEmpty(input)) {
            val arr = input.split(",")
            if (arr.isNotEmpty()) {
                for (s in arr) {
                    if (!TextUtils.isEmpty(s)) {
                        set.add(s)
                    }
                }
            }
        }
        return set
    }

    /**
     * Commas go only between elements; an empty set gives "".
     */
    fun join(set: Set<String>): String {
        val sb = StringBuilder()
        val iterator = set.iterator()
        while (iterator.hasNext()) {
            sb.append(iterator.next())
            if (iterator.hasNext()) {
                sb.append(",")
            }
        }
        return sb.toString()
    }
}
