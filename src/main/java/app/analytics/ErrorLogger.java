/*
 * Appends the throwable's message to a caller-built prefix and logs the result as a warning.
 */
package app.analytics;

import ai.solsavia.common.log.DevLogKt;

public final
class ErrorLogger {
	public static void logError(Throwable th, StringBuilder sb) {
		sb.append(th.getMessage());
		DevLogKt.logW(sb.toString());
	}
}
