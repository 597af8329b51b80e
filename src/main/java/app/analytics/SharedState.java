/*
 * Holds one process-wide mutable string, initially empty.
 */
package app.analytics;

public class SharedState {
    public static String value = "";
}
