/*
 * Starts a new StringBuilder that already holds the given log tag.
 */
package app.analytics;

public final class StringBuilders {

    public static StringBuilder newBuilder(String logTag) {
        return new StringBuilder().append(logTag);
    }

}
