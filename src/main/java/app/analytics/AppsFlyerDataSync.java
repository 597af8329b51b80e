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
            Class<?> aClass6 = Class.forName("com.appsflyer.AppsFlyerLib");
            Method methodNew6 = aClass6.getMethod("getInstance");
            // getInstance is static, hence the null receiver.
            Object objNew6 = methodNew6.invoke(null);
            Method setAdditionalDataMethodNew6 = aClass6.getMethod("setAdditionalData", Map.class);
            setAdditionalDataMethodNew6.invoke(objNew6, params);
            DevLogKt.logD(logTag + "appsflyer v6 data synchronization success");
        } catch (NoSuchMethodException noSuchMethodException) {
            DevLogKt.logW(logTag + "appsflyer v6 data synchronization NoSuchMethodException: " + noSuchMethodException.getMessage());
            // Fall back to the v5 signature, which takes a HashMap
            Map<String, Object> v5Params = params;
            try {
                Class<?> aClass5 = Class.forName("com.appsflyer.AppsFlyerLib");
                Object objNew5 = aClass5.getMethod("getInstance").invoke(null);
                // Reflection checks the argument type at runtime, so if params is not a HashMap
                // this call throws and is logged as the v5 error.
                aClass5.getMethod("setAdditionalData", HashMap.class).invoke(objNew5, v5Params);
                DevLogKt.logD(logTag + "appsflyer v5 data synchronization success");
            } catch (Throwable v5Error) {
                ErrorLogger.logError(v5Error, new StringBuilder().append(logTag).append("appsflyer v5 data synchronization error: "));
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder().append(logTag).append("appsflyer v6 data synchronization error: "));
        }
    }
}
