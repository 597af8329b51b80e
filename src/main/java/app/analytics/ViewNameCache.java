/*
 * Holds two 64-entry LRU caches keyed by hashCode strings: page names for views, which this class
 * only reads, and memoised canonical class names.
 */
package app.analytics;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

public class ViewNameCache {
    public final LruCache<String, CachedView> viewCache = new LruCache<>(64);
    public final LruCache<String, String> classNameCache = new LruCache<>(64);

    public final static class InstanceHolder {
        public final static ViewNameCache INSTANCE = new ViewNameCache();
    }

    @SuppressLint("NewApi")
    public String getViewPageName(View view) {
        if (view == null) {
            return null;
        }
        // Read-only: returns null unless an entry for this view's hash code exists.
        CachedView cachedView = viewCache.get(view.hashCode() + "");
        return cachedView != null ? cachedView.name : null;
    }

    @SuppressLint("NewApi")
    public String getClassName(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }

        String name = classNameCache.get(clazz.hashCode() + "");
        if (name == null) {
            // getCanonicalName is null for anonymous and local classes; those names are cached as
            // "Anonymous".
            name =  clazz.getCanonicalName();
            if (TextUtils.isEmpty(name)) {
                name = "Anonymous";
            }

            classNameCache.put(clazz.hashCode() + "", name);
        }
        return name;
    }

    public static class CachedView {
        public String name;
    }
}
