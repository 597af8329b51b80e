/*
 * Pushes every conversion entry into the Adjust SDK as a callback parameter, using whichever
 * static method the loaded SDK exposes. addSessionCallbackParameter is tried first. If it does not
 * exist, the whole map is resent through addGlobalCallbackParameter. Both are looked up by
 * reflection, so the code runs against either SDK generation.
 */
package app.analytics;

import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;

import com.adjust.sdk.Adjust;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

public class AdjustDataSync extends ConversionTask {
    public AdjustDataSync(Map<String, Object> conversionData) {
        super(conversionData);
    }

    @Override
    public void sync() {
        try {
            // getMethod runs before any entry is sent, so a NoSuchMethodException means nothing
            // was added and the fallback starts clean.
            syncAdjustV4(params);
        } catch (NoSuchMethodException e) {
            // v4 接口不存在时按 v5 接口同步
            DevLogKt.logW(logTag + "adjust data synchronization NoSuchMethodException: " + e.getMessage());

            try {
                DevLogKt.logW(logTag + "adjust v5 data synchronization");
                Method addGlobalCallbackParameter = Adjust.class.getMethod("addGlobalCallbackParameter", String.class, String.class);

                Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    if (entry != null) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Null or empty keys are skipped; values pass through String.valueOf, so a
                        // null value is sent as the text "null".
                        if (!TextUtils.isEmpty(key)) {
                            addGlobalCallbackParameter.invoke(null, key, String.valueOf(value));
                        }
                    }
                }
                DevLogKt.logD(logTag + "adjust v5 data synchronization success");
            } catch (Throwable v5Error) {
                ErrorLogger.logError(v5Error, new StringBuilder().append(logTag).append("adjust v5 data synchronization error: "));
            }
        } catch (Throwable ex) {
            ErrorLogger.logError(ex, new StringBuilder().append(logTag).append("adjust data synchronization error: "));
        }
    }

    public final void syncAdjustV4(Map<String, Object> conversionData) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        DevLogKt.logW(logTag + "adjust v4 data synchronization syncThirdPartyData");
        Method addSessionCallbackParameter = Adjust.class.getMethod("addSessionCallbackParameter", String.class, String.class);

        Iterator<Map.Entry<String, Object>> iterator = conversionData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (entry != null) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (!TextUtils.isEmpty(key)) {
                    addSessionCallbackParameter.invoke(null, key, String.valueOf(value));
                }
            }
        }

        DevLogKt.logD(logTag + "adjust v4 data synchronization success");
    }
}
