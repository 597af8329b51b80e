/*
 * Appends the prefix, the message and the throwable's toString to the given builder and logs the
 * result as a warning. Callers pass a fresh builder, which this method fills.
 */
package app.analytics;

import ai.solsavia.common.log.DevLogKt;

/**
 * 日志工具类
 */
public final class LogUtils {

    public static void logError(StringBuilder sb, String prefix, String message, Throwable throwable) {
        sb.append(prefix);
        sb.append(message);
        sb.append(throwable);
        DevLogKt.logW(sb.toString());
    }
}
