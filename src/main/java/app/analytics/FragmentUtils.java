/*
 * Maps a clicked view to a fragment object and uses reflection to decide whether that fragment is
 * visible and whether a screen view should be tracked for it. The fragment class name comes from
 * tags: first the view's own tag, then, if the window root is tagged, the nearest tagged ancestor.
 * That name becomes an object through a shared cache of weak references. The state checks call
 * getUserVisibleHint, isResumed, isHidden, getParentFragment and getActivity by name, so any class
 * with those public methods works, and a missing method gives false or null.
 */
package app.analytics;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class FragmentUtils {
    public static final String logTag = FragmentUtils.class.getSimpleName() + ": ";
    /**
     * LruCache counts each entry as size one unless sizeOf is overridden, so with
     * Integer.MAX_VALUE as the limit nothing is evicted for count; values go away only when their
     * weak references are cleared.
     */
    public static final LruCache<String, WeakReference<Object>> fragmentCache  = new LruCache<>(Integer.MAX_VALUE);

    public static Object findFragmentForView(View clickView, Activity hostActivity) {
        try {
            if (clickView == null) {
                return null;
            }
            // When both tags are set the second wins: tags "a.Home" and "a.Detail" give
            // "a.Detail".
            String fragmentName = (String) clickView.getTag(R.id.em_analytics_tag_view_fragment_name);
            String fragmentName2 = (String) clickView.getTag(R.id.em_analytics_tag_view_fragment_name2);
            if (!TextUtils.isEmpty(fragmentName2)) {
                fragmentName = fragmentName2;
            }

            if (TextUtils.isEmpty(fragmentName)) {
                Activity activity = hostActivity;
                if (activity == null) {
                    // 从View去找Activity
                    activity = ActivityResolver.findActivity(clickView.getContext(), clickView);
                }
                if (activity != null) {
                    Window window = activity.getWindow();
                    if (window != null && window.isActive()) {
                        View decorView = window.getDecorView();
                        View rootView = decorView.getRootView(); // 获取当前布局根元素
                        // The root's tag acts as a switch: without it no ancestor is searched, the
                        // name stays empty and null is returned.
                        if (rootView.getTag(R.id.em_analytics_tag_view_fragment_name) != null) {
                            try  {
                                ViewParent parent = clickView.getParent();
                                // 向上查找父View上的Fragment名称
                                while (TextUtils.isEmpty(fragmentName) && parent instanceof View) {
                                    // Stops at the first ancestor with a non-empty tag, or when
                                    // the chain reaches a parent that is not a View.
                                    fragmentName = (String)((View) parent).getTag(R.id.em_analytics_tag_view_fragment_name);
                                    parent = parent.getParent();
                                }
                            } catch (Throwable ignored) {
                                // A failed cast ends the search with an empty name, which
                                // getFragmentFromCache turns into null.
                                fragmentName = "";
                            }
                        }
                    }
                }
            }
            return getFragmentFromCache(fragmentName);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Returns the cached object while it is still reachable; otherwise it creates a new instance
     * through the public no-argument constructor and caches a weak reference to it. An empty name
     * gives null; a missing class or failing constructor gives null after logging.
     */
    public static Object getFragmentFromCache(String fragmentName) {
        try {
            if (!TextUtils.isEmpty(fragmentName)) {
                Object fragment = null;
                WeakReference<Object> reference = fragmentCache.get(fragmentName);
                if (reference != null) {
                    fragment = reference.get();
                    if (fragment != null) {
                        return fragment;
                    }
                }

                // The result is a fresh instance of the named class, not a fragment attached to
                // any activity.
                fragment = Class.forName(fragmentName).newInstance(); // className
                fragmentCache.put(fragmentName, new WeakReference<>(fragment));

                return fragment;
            }
        } catch (Throwable ex) {
            LogUtils.logError(new StringBuilder(), logTag, "getFragmentFromCache failed: ", ex);
        }

        return null;
    }

    // Fragment.getUserVisibleHint:
    public static boolean isUserVisible(Object fragment) {
        try {
            // A missing method, a non-Boolean result or a null fragment all end in the catch and
            // count as not visible.
            Method getUserVisibleHintMethod = fragment.getClass().getMethod("getUserVisibleHint");
            return (Boolean) getUserVisibleHintMethod.invoke(fragment);
        } catch (Throwable ex) {
            return false;
        }
    }

    // Fragment.isResumed()
    public static boolean isFragmentResumed(Object fragment) {
        try {
            Method isResumedMethod = fragment.getClass().getMethod("isResumed");
            return (Boolean) isResumedMethod.invoke(fragment);
        } catch (Throwable exception) {
            return false;
        }
    }

    /**
     * True only when the fragment, and its parent if one is returned, are each not hidden,
     * user-visible and resumed. A missing isHidden counts as shown, but a missing
     * getUserVisibleHint or isResumed makes the result false.
     */
    public static boolean isFragmentVisible(Object fragment) {
        Object parentFragment = null;
        try {
            Method getParentFragmentMethod = fragment.getClass().getMethod("getParentFragment");
            parentFragment = getParentFragmentMethod.invoke(fragment);
        } catch (Throwable ex) {
            // If the lookup fails, the fragment is checked alone, as if it had no parent.
            LogUtils.logError(new StringBuilder(), logTag, "getParentFragmentMethod failed: ", ex);
        }

        try {
            if (parentFragment == null) { // 没有父Fragment
                if (!isFragmentHidden(fragment) && isUserVisible(fragment) && isFragmentResumed(fragment)) {
                    return true;
                }
           } else {
                //也要判断父Fragment ，同上
                if (!isFragmentHidden(fragment) && isUserVisible(fragment) && isFragmentResumed(fragment)
                        && !isFragmentHidden(parentFragment) && isUserVisible(parentFragment) && isFragmentResumed(parentFragment)) {
                    return true;
                }
            }
        } catch (Throwable ex) {
            LogUtils.logError(new StringBuilder(), logTag, "isFragmentVisible failed: ", ex);
        }

        return false;
    }

    /**
     * Tests against the androidx, platform and support-library Fragment classes in turn; each test
     * has its own catch because any of these classes may be absent, which just moves on to the
     * next.
     */
    public static boolean isFragment(Object object) {
        if (object == null) {
            return false;
        }
        //是否是androidx中的Fragment
        try {
            if (Fragment.class.isInstance(object)) {
                return true;
            }
        } catch (Throwable ex) {
        }
        //是否是android.app中的Fragment
        try {
            if ((Class.forName("android.app.Fragment").isInstance(object))) {
                return true;
            }
        } catch (Throwable ex) {
        }
        //是否是v4包中的Fragment
        try {
            if ((Class.forName("android.support.v4.app.Fragment").isInstance(object))) {
                return true;
            }
        } catch (Throwable ex) {
        }
        return false;
    }

    // Fragment.isHidden
    public static boolean isFragmentHidden(Object fragment) {
        try {
            // Failure returns false, so the fragment counts as not hidden; the other state checks
            // default the opposite way.
            Method isHiddenMethod = fragment.getClass().getMethod("isHidden");
            return (Boolean) isHiddenMethod.invoke(fragment);
        } catch (Throwable exception) {
            return false;
        }
    }

    /**
     * Returns false for a null fragment, when screen-view auto-tracking is off, when the host
     * activity's class is ignored, or for Glide's request-manager fragment; otherwise true. With
     * no activity, the ignore check is skipped.
     */
    public static boolean shouldTrackScreen(Object fragment) {
        if (fragment == null) {
            SLogKt.sLogD(logTag + "fragment is null, return");
            return false;
        }

        if (!AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
            SLogKt.sLogD(logTag + "AutoTrackEventType TRACK_SCREEN_VIEW ignored, return: " + fragment);
            return false;
        }

        Activity activity = getFragmentActivity(fragment);
        if (activity != null) {
            if (AnalyseManager.getInstance().isAutoTrackAppViewScreenIgnored(activity.getClass())) {
                SLogKt.sLogD(logTag + "Activity AutoTrackAppViewScreen ignored is false, return: " + fragment);
                return false;
            }
        }

        if ("com.bumptech.glide.manager.SupportRequestManagerFragment".equals(fragment.getClass().getCanonicalName())) {
            SLogKt.sLogD(logTag + "fragment is SupportRequestManagerFragment, return: " + fragment);
            return false;
        }

        return true;
    }

    /**
     * Null when there is no public getActivity, the call fails, or the fragment returns no
     * activity.
     */
    public static Activity getFragmentActivity(Object fragment) {
        Activity activity = null;
        try {
            Method getActivityMethod = fragment.getClass().getMethod("getActivity");
            activity = (Activity) getActivityMethod.invoke(fragment);
        } catch (Throwable ignored) {
        }

        return activity;
    }
}
