/*
 * Passes params to the AppsFlyer SDK's setAdditionalData through reflection. The Map signature is
 * tried first, and only a NoSuchMethodException falls back to the HashMap signature. A missing
 * class or any other failure is logged and ends the sync.
 */
package app.analytics;

import ai.solsavia.common.log.DevLogKt;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyer 数据同步
 */
public class AppsFlyerDataSync extends ConversionTask {

    public AppsFlyerDataSync(Map<String, Object> params) {
        super(params);
    }

    @Override
    public void sync() {
        try {
            Class<?> appsFlyerLibClass = Class.forName("com.appsflyer.AppsFlyerLib");
            Method getInstanceMethod = appsFlyerLibClass.getMethod("getInstance");
            // getInstance is static, hence the null receiver.
            Object appsFlyerLib = getInstanceMethod.invoke(null);
            Method setAdditionalDataMethod = appsFlyerLibClass.getMethod("setAdditionalData", Map.class);
            setAdditionalDataMethod.invoke(appsFlyerLib, params);
            DevLogKt.logD(logTag + "appsflyer v6 data synchronization success");
        } catch (NoSuchMethodException noSuchMethodException) {
            DevLogKt.logW(logTag + "appsflyer v6 data synchronization NoSuchMethodException: " + noSuchMethodException.getMessage());
            // Fall back to the v5 signature, which takes a HashMap
            try {
                Class<?> appsFlyerLibClass = Class.forName("com.appsflyer.AppsFlyerLib");
                Object appsFlyerLib = appsFlyerLibClass.getMethod("getInstance").invoke(null);
                // Reflection checks the argument type at runtime, so if params is not a HashMap
                // this call throws and is logged as the v5 error.
                appsFlyerLibClass.getMethod("setAdditionalData", HashMap.class).invoke(appsFlyerLib, params);
                DevLogKt.logD(logTag + "appsflyer v5 data synchronization success");
            } catch (Throwable v5Error) {
                ErrorLogger.logError(v5Error, new StringBuilder().append(logTag).append("appsflyer v5 data synchronization error: "));
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder().append(logTag).append("appsflyer v6 data synchronization error: "));
        }
    }
}
