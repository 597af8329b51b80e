/*
 * Drives SDK initialization from one singleton. `startInit` applies any cached config, checks
 * status, stores the app key and calls `initWhenResumed`. `initWhenResumed` waits for a resumed
 * activity, then on a background executor waits for device ids before `requestInit` sends the init
 * request. A good response is gunzipped if needed and parsed into InitConfig, which
 * `onInitConfigReceived` stores, persists and applies. Every failure branch records an EmError and
 * the fail status instead. Every outcome is tracked as a "#sdk_init" event and reported to the
 * listener on the UI thread.
 */
package ai.solsavia.analyse.core;

import ai.solsavia.analyse.EmError;
import ai.solsavia.analyse.InitListener;
import ai.solsavia.analyse.core.db.EventWriter;
import ai.solsavia.analyse.core.iam.InAppTriggerHelper;
import ai.solsavia.analyse.model.InitConfig;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.LogSettingsKt;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.ExecutorUtils;
import ai.solsavia.common.utils.Gzip;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.common.utils.http.HttpResponse;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.analytics.ABTestManager;
import app.analytics.CrashTracker;
import app.analytics.SdkInitLifecycleCallback;
import app.analytics.SessionManager;

import kotlin.Unit;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class InitManager {
    public static final String TAG = "InitManager" + ": ";

    public InitManager() {
    }
    @Keep
    public static InitManager getInstance() {
        return InitManager.SingletonHolder.INSTANCE;
    }

    /**
     * This is the callback handed to `DeviceIdsManager.prepareIds`, so `requestInit` runs on
     * whatever thread that callback is invoked on. The null it returns is only the callback's
     * result.
     */
    private Unit initAfterDeviceIds(String appKey, InitListener listener) {
        requestInit(appKey, listener);
        return null;
    }

    /**
     * When ids are already prepared, the request runs right away on the current (executor) thread.
     * Otherwise it is deferred until `prepareIds` calls back.
     */
    private void waitDeviceIdsThenInit(final String appKey, final InitListener listener) {
        if (DeviceIdsManager.isReady()) {
            requestInit(appKey, listener);
        } else {
            DeviceIdsManager.prepareIds(ContextUtils.getApplication(),
                    () -> initAfterDeviceIds(appKey, listener));
        }

    }

    @Keep
    public InitConfig getInitConfig() {
        return config;
    }

    @Keep
    public boolean isInit() {
        // Only status 3 counts as initialized. Applying a cached config in `startInit` never
        // changes status, so this stays false until a remote response succeeds.
        return INIT_MANAGER_STATUS_INIT_OK == status;
    }

    public InitConfig config;

    /**
     * Status moves from NOT_INIT to INITING in `startInit`, then to INIT_OK or INIT_FAIL in
     * `requestInit`. After a failure, status is no longer INITING, so a later `startInit` call
     * retries.
     */
    private static final int INIT_MANAGER_STATUS_NOT_INIT = 1;
    private static final int INIT_MANAGER_STATUS_INITING = 2;
    private static final int INIT_MANAGER_STATUS_INIT_OK = 3;
    private static final int INIT_MANAGER_STATUS_INIT_FAIL = 4;

    private final AtomicInteger activityCount = new AtomicInteger(0);
    public int status = INIT_MANAGER_STATUS_NOT_INIT;
    public static final class SingletonHolder {
        public static final InitManager INSTANCE = new InitManager();
    }
    public EmError error = null;

    /**
     * On success the properties are {"#init_code": 200}. On failure they are the error's code and
     * message. Any exception here is swallowed, so tracking can never break the init flow.
     */
    public final void trackInitResult(EmError error) {
        try {
            JSONObject properties = new JSONObject();
            if (error != null) {
                properties.put("#init_code", error.code);
                properties.put("#init_fail_reason", error.msg);
            } else {
                properties.put("#init_code", 200);
            }
            AnalyseManager.getInstance().trackInternal("#sdk_init", properties);
        } catch (Throwable e) {
        }
    }

    /**
     * There are five failure branches: a null response (code 1004), a null body (the server code
     * with the server message or a default text), an empty decoded body, a config that will not
     * parse, and any thrown exception (code 1004). Each one sets error and the fail status, tracks
     * the result and notifies the listener.
     */
    public final void requestInit(String appKey, InitListener listener) {
        try {
            HttpResponse response = RequestBuilder.init(appKey);
            if (response == null) {
                error = new EmError(1004, "SDK init failed: response is empty");
                status = INIT_MANAGER_STATUS_INIT_FAIL;
                trackInitResult(error);
                notifyInitFailed(error, listener);
            } else {
                int code = response.getCode();
                if (response.getResponse() == null) {
                    String errorMessage;
                    if (!TextUtils.isEmpty(response.getMsg())) {
                        errorMessage = response.getMsg();
                    } else {
                        errorMessage = "SDK init failed: response is empty";
                    }
                    error = new EmError(code, errorMessage);
                    status = INIT_MANAGER_STATUS_INIT_FAIL;
                    trackInitResult(error);
                    notifyInitFailed(error, listener);
                } else {
                    String result;
                    // The body may arrive gzip-compressed. Either way, `new String(byte[])`
                    // decodes the bytes with the platform default charset.
                    if (Gzip.isGzip(response.getResponse())) {
                        result = new String(Gzip.unGzip(response.getResponse()));
                    } else {
                        result = new String(response.getResponse());
                    }

                    if (TextUtils.isEmpty(result)) {
                        // `result` is always empty in this branch, so the message only carries the
                        // code. For example, code 500 gives "…data failed, , 500".
                        String errorMessage = "SDK init failed: http response data failed, " + result + ", " + code;
                        error = new EmError(code, errorMessage);
                        status = INIT_MANAGER_STATUS_INIT_FAIL;
                        trackInitResult(error);
                        notifyInitFailed(error, listener);
                    } else {
                        // The true flag marks a remote parse. The cached copy in `startInit` is
                        // parsed with false.
                        InitConfig initConfig = InitConfig.initFormat(result, true);
                        if (initConfig != null) {
                            onInitConfigReceived(initConfig, listener);
                        } else {
                            String errorMessage = "SDK init failed: parse data failed, " + result;
                            error = new EmError(code, errorMessage);
                            status = INIT_MANAGER_STATUS_INIT_FAIL;
                            trackInitResult(error);
                            notifyInitFailed(error, listener);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            DevLogKt.logW(TAG + "initImp error: " + t);
            String errorMessage = "SDK init failed: catch exception, " + t.getMessage();
            error = new EmError(1004, errorMessage);
            status = INIT_MANAGER_STATUS_INIT_FAIL;
            trackInitResult(error);
            notifyInitFailed(error, listener);
        }
        // Runs after every attempt, whether it succeeded, failed or threw.
        ABTestManager.getInstance().fetchConfig(appKey, true);
    }

    public final void notifyInitFailed(EmError error, InitListener listener) {
        if (listener != null) {
            // Both listener callbacks are posted to the UI thread because `requestInit` runs on a
            // background thread.
            ExecutorUtils.runOnUiThread(() -> listener.onInitFailed(error));
        }
    }

    public boolean waitingForActivity = false;

    /**
     * Crash tracking is registered before the activity check, so it starts even when init is
     * deferred.
     */
    public final void initWhenResumed(final String appKey, final InitListener listener) {
        CrashTracker.getInstance().register();
        final boolean noResumedActivity = ContextUtils.getActivity() == null;
        // With no resumed activity, init is handed to SdkInitLifecycleCallback, which holds this
        // manager, the key and the listener. Status stays INITING, so repeated `startInit` calls
        // return early in the meantime.
        if (noResumedActivity) {
            waitingForActivity = true;
            LifecycleManager.addOnActivityLifecycleCallback(new SdkInitLifecycleCallback(this, appKey, listener));
            DevLogKt.logW(TAG + "Init return: No resumed Activity");
            return;
        }
        // Marks "#sdk_init", the same event name that `trackInitResult` later tracks, just before
        // the background work starts.
        AnalyseManager.getInstance().timeEvent("#sdk_init");
        ExecutorUtils.execute(() -> waitDeviceIdsThenInit(appKey, listener));
    }

    public final void notifyInitSuccess(InitListener listener) {
        if (listener != null) {
            ExecutorUtils.runOnUiThread(listener::onInitSuccess);
        }
    }

    /**
     * Config and the OK status are set before any other step, so code called during the later
     * steps already sees `isInit()` as true. The listener is notified last, after the config has
     * been applied.
     */
    public final void onInitConfigReceived(InitConfig initConfig, InitListener listener) {
        SLogKt.sLogD(TAG + "SDK init success.");
        initConfig.setCacheType(InitConfig.CacheType.REMOTE);
        config = initConfig;
        error = null;
        status = INIT_MANAGER_STATUS_INIT_OK;
        // The raw text is saved under "em_init_config", which `startInit` reads back as the LOCAL
        // cache on a later call.
        if (initConfig.originalString != null) {
            SPUtils.putString("em_init_config", initConfig.originalString);
        }
        AnalyseManager.getInstance().updateId(initConfig.getSSID());
        InAppTriggerHelper.onInitSuccess();
        trackInitResult(null);
        applyConfig(initConfig);
        notifyInitSuccess(listener);
    }

    /**
     * Returns its argument so the caller can set and test the flag in one expression.
     */
    public static boolean setWaitingForActivity(InitManager manager, boolean waiting) {
        manager.waitingForActivity = waiting;
        return waiting;
    }

    /**
     * Used for both cached and remote configs, so a remote config overwrites the settings a cached
     * one applied. Debug logging stays on if it is enabled locally or if the server sends debug 1.
     */
    public final void applyConfig(InitConfig config) {
        this.config = config;
        AnalyseManager instance = AnalyseManager.getInstance();
        instance.enableInitAutoTrack(config);
        LogSettingsKt.setDebugEnabled(instance.isLogEnabled() || config.debug == 1);
        SessionManager sessionManager = SessionManager.getInstance();
        // The server value is in seconds, so idle 30 gives 30000 ms. A value of zero or less
        // leaves the session time unchanged.
        long idleMillis = config.idle * 1000L;
        if (idleMillis > 0L) {
            sessionManager.sessionTimeoutMs = idleMillis;
        }
        EventWriter eventWriter = EventWriter.get();
        int minEventCount = config.mn;
        // `ci` is in seconds too. For example, ci 10 stores and uses 10000 ms. With ci 0 nothing
        // is stored and the interval falls back to 5000 ms; with mn 0 the bulk size falls back to
        // 5.
        int checkInterval = config.ci * 1000;
        if (minEventCount > 0) {
            SPUtils.Companion.putInt("flush_bulk_size", minEventCount);
        }
        if (checkInterval > 0) {
            SPUtils.Companion.putInt("flush_bulk_interval", checkInterval);
        }
        // Fall back to defaults when the server sends no usable values
        eventWriter.setFlushBulkSize(minEventCount <= 0 ? 5 : minEventCount);
        eventWriter.setFlushBulkInterval(checkInterval < 1000 ? 5000 : checkInterval);
    }

    /**
     * A cached config is re-applied on every call, even when already initialized and before any
     * status check. A corrupt cache is only printed and skipped.
     */
    public void startInit(String appKey, InitListener listener) {
        DevLogKt.logD(TAG + "SDK start init appKey: " + appKey);
        try {
            String cacheInitResult = SPUtils.getString("em_init_config", "");
            if (!TextUtils.isEmpty(cacheInitResult)) {
                InitConfig initConfig = InitConfig.initFormat(cacheInitResult, false);
                if (initConfig != null) {
                    initConfig.setCacheType(InitConfig.CacheType.LOCAL);
                    applyConfig(initConfig);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (isInit()) {
            SLogKt.sLogD(TAG + "SDK has already init");
            notifyInitSuccess(listener);
            return;
        }
        // A pending init returns without notifying this caller's listener. Only the listener
        // passed with the first call gets a result.
        if (INIT_MANAGER_STATUS_INITING == status) {
            SLogKt.sLogD(TAG + "SDK is init pending");
            return;
        }
        // This check comes after the cache step, so a cached config is still applied even when the
        // key is empty. Status is left unchanged.
        if (TextUtils.isEmpty(appKey)) {
            SLogKt.sLogW(TAG + "SDK init failed: AppKey is empty!");
            notifyInitFailed(new EmError(1004, "SDK init failed: AppKey is empty!"), listener);
            return;
        }

        // Status is set before init is deferred, so calls arriving during the wait take the
        // pending branch.
        status = INIT_MANAGER_STATUS_INITING;
        SDKConfiguration.setSdkKey(appKey);
        initWhenResumed(appKey, listener);
    }
}
