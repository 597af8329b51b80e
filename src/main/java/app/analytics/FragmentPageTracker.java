/*
 * Reports a fragment screen view once each time a fragment becomes visible, and labels the
 * fragment's views with its class name. onResume, onHiddenChanged with hidden false, and
 * setUserVisibleHint with a true hint all pass through shouldTrackFragment. They then call
 * PageViewTracker.trackFragmentViewScreen and record the fragment in pageFragments. onPause,
 * hiding and a false hint remove the fragment again, which re-arms reporting for its next
 * appearance. onViewCreated tags the view tree and caches a weak reference to the fragment by
 * class name in FragmentUtils.fragmentCache; every callback except onPause catches Throwable and
 * only logs it.
 */
package app.analytics;

import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.lang.ref.WeakReference;
import java.util.Set;

public class FragmentPageTracker implements FragmentLifecycleListener {

    public static final String logTag = FragmentPageTracker.class.getSimpleName() + ": ";

    /**
     * Fragments already reported as on screen; membership blocks a repeat report until a pause,
     * hide or false visibility hint removes the entry.
     */
    public final Set<Object> pageFragments = new WeakSet<>();

    @Override
    public void onResume(Object fragment) {
        try {
            if (shouldTrackFragment(fragment)) {
                // Reporting comes before adding, so if the report throws, the fragment stays
                // unrecorded and the next visibility callback tries again.
                PageViewTracker.trackFragmentViewScreen(fragment);
                pageFragments.add(fragment);
            }
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "onResume failed: ", e);
        }
    }

    @Override
    public void onPause(Object fragment) {
        // A null fragment is skipped silently here; unlike the other callbacks this one has no try
        // block.
        if (fragment != null) {
            pageFragments.remove(fragment);
        }
    }

    @Override
    public void onCreate(Object fragment) {

    }

    @Override
    public void onDestroy(Object fragment) {

    }

    @Override
    public void onHiddenChanged(Object fragment, boolean hidden) {
        try {
            if(fragment == null){
                DevLogKt.logD(logTag + "onHiddenChanged fragment is null, return");
                return;
            }

            // Dropping the fragment on hide lets the next show report a fresh screen view.
            if (hidden) {
                pageFragments.remove(fragment);
                DevLogKt.logD(logTag + "fragment hidden is true, return");
                return;
            }

            if (shouldTrackFragment(fragment)) {
                PageViewTracker.trackFragmentViewScreen(fragment);
                pageFragments.add(fragment);
            }
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "onHiddenChanged failed: ", e);
        }
    }

    @Override
    public void setUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        try {
            if(fragment == null){
                DevLogKt.logD(logTag + "setUserVisibleHint: fragment is null, return");
                return;
            }

            if (!isVisibleToUser) {
                pageFragments.remove(fragment);
                DevLogKt.logD(logTag + "setUserVisibleHint fragment isVisibleToUser is false,return");
                return;
            }

            if (shouldTrackFragment(fragment)) {
                PageViewTracker.trackFragmentViewScreen(fragment);
                pageFragments.add(fragment);
            }
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "setUserVisibleHint failed: ", e);
        }
    }

    @Override
    public void onViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        try {
            String uri = fragment.getClass().getName();
            view.setTag(R.id.em_analytics_tag_view_fragment_name, uri);
            if (view instanceof ViewGroup) {
                tagViewTree(uri, (ViewGroup) view);
            }
            // The window's root view is given an empty name, so the top of the hierarchy carries
            // no fragment label even after this fragment tags its own views.
            Activity activity = ActivityResolver.findActivity(view.getContext(),view);
            if(activity != null){
                Window window = activity.getWindow();
                if(window != null){
                    window.getDecorView().getRootView().setTag(R.id.em_analytics_tag_view_fragment_name, "");
                }
            }
            // Keyed by class name, so a later instance of the same fragment class replaces the
            // earlier instance's cache entry.
            if(!TextUtils.isEmpty(uri)){
                FragmentUtils.fragmentCache.put(uri, new WeakReference<>(fragment));
            }
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "onViewCreated failed: ", e);
        }
    }

    /**
     * Walks root's descendants depth first and sets the fragment-name tag on each one; root itself
     * is tagged by the caller. ListView, GridView, Spinner and RadioGroup are tagged but not
     * entered, so their item views are left as they were. An empty uri tags nothing, and an
     * exception stops the rest of the current level but is caught and logged.
     */
    public static void tagViewTree(String uri, ViewGroup root) {
        try {
            if (TextUtils.isEmpty(uri)) {
                return;
            }

            for (int i = 0, n = root.getChildCount(); i < n; i++) {
                View child = root.getChildAt(i);
                child.setTag(R.id.em_analytics_tag_view_fragment_name, uri);
                if (!(child instanceof ViewGroup)
                        || child instanceof ListView
                        || child instanceof GridView
                        || child instanceof Spinner
                        || child instanceof RadioGroup) {
                    continue;
                }

                tagViewTree(uri, (ViewGroup) child);
            }
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "traverseView failed: ", e);
        }
    }

    /**
     * Returns true only when FragmentUtils allows tracking this fragment, it is not already in
     * pageFragments, and FragmentUtils reports it visible; the checks run in that order and stop
     * at the first failure.
     */
    public final boolean shouldTrackFragment(Object fragment) {
        if (!FragmentUtils.shouldTrackScreen(fragment)) {
            return false;
        }
        if(pageFragments.contains(fragment)){
            DevLogKt.logD(logTag + "pageFragment contains, return");
            return false;
        }
        if (!FragmentUtils.isFragmentVisible(fragment)) {
            DevLogKt.logD(logTag + "fragment is not visible, return");
            return false;
        }
        return true;
    }

}
