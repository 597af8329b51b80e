/*
 * Base for conversion sync jobs. It holds the caller's parameter map, which is not copied, plus a
 * log prefix taken from the concrete class name. Subclasses implement sync.
 */
package app.analytics;

import androidx.annotation.NonNull;

import java.util.Map;

public abstract class ConversionTask {
    public final String logTag = getClass().getSimpleName() + ": ";

    public final Map<String, Object> params;

    public ConversionTask(@NonNull Map<String, Object> params) {
        this.params = params;
    }

    public abstract void sync();
}
