/*
 * Static debug-logging switches: the two getters ask DebugFlags.checker whether debug and dev
 * debug are on, while the setters write DebugFlags.forceDebug and DebugFlags.debugOverride
 * directly, and @Keep keeps every member through code shrinking.
 */
package ai.solsavia.common.log;

import androidx.annotation.Keep;

import app.analytics.DebugFlags;

public final class LogSettingsKt {

    @Keep
    public static final boolean isDebugEnabled() {
        return DebugFlags.checker.isDebugEnabled();
    }

    @Keep
    public static final boolean isDevDebugEnabled() {
        return DebugFlags.checker.isLogEnabled();
    }

    @Keep
    public static final void setDebugEnabled(boolean isDebugEnabled) {
        DebugFlags.forceDebug = isDebugEnabled;
    }

    @Keep
    public static final void setSuDebug(boolean isDebug) {
        DebugFlags.debugOverride = isDebug;
    }
}
