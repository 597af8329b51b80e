/*
 * Turns a view click into a "#app_click" analytics event. trackViewOnClick drops the click when
 * the view is null, click tracking is off, the same hash code was clicked under 300 ms ago, or the
 * view is a keyboard view. createViewContext then resolves the activity and fragment and drops
 * ignored ones; ClickInfoInjector fills the properties, and trackClick adds page properties and
 * sends the event. trackListItemClick and the two expandable-list hooks do the same for list
 * items, adding the adapter's ExpandableListViewItemTrackProperties, and send through
 * trackAutoClickEvent, which sends properties for a ViewContext that is already built.
 * lastClickTimes is one static map shared by every caller.
 */
package app.analytics;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.ExpandableListViewItemTrackProperties;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.util.JsonUtils;
import ai.solsavia.analyse.util.PropertyUtils;
import ai.solsavia.common.log.DevLogKt;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ViewClickTracker {

    public static final String logTag = ViewClickTracker.class.getSimpleName() + ": ";

    public static final ClickHelper clickHelper = new ClickHelper();

    /**
     * Last accepted click time per target hash code, in SystemClock.elapsedRealtime()
     * milliseconds; distinct objects with equal hash codes share one entry.
     */
    public static final Map<Integer, Long> lastClickTimes = new LinkedHashMap<>();


    public static final class ClickHelper {

        /**
         * Returns null when the class or view is ignored, no Context can be found, or the resolved
         * activity or fragment class is excluded from click tracking; otherwise it bundles
         * activity, fragment and view. param counts only when it is a Context, otherwise the
         * view's context is used, so a null param with a null view gives null.
         */
        public final ViewContext createViewContext(Object param, View view, Class<?> clazz) {

            if (ActivityResolver.isClassIgnored(clazz)) {
                return null;
            }

            Context context = null;
            if (param instanceof Context) {
                context = (Context) param;
            }
            if (context == null) {
                if (view != null) {
                    context = view.getContext();
                }
                if (context == null) {
                    return null;
                }
            }

            if (view != null && ActivityResolver.isViewIgnored(view)) {
                return null;
            }

            AnalyseManager instance = AnalyseManager.getInstance();

            Activity activity = ActivityResolver.findActivity(context, view);
            if (activity != null && instance.isAutoTrackAppClickIgnored(activity.getClass())) {
                return null;
            }
            Object fragment = FragmentUtils.findFragmentForView(view, activity);
            if (fragment != null && instance.isAutoTrackAppClickIgnored(fragment.getClass())) {
                return null;
            }
            return new ViewContext(activity, fragment, view);
        }

        /**
         * Fragment page info wins over activity page info; when both are null the result is an
         * empty object.
         */
        public final JSONObject buildPageProperties(Activity activity, Object fragment) {
            JSONObject jsonObject = new JSONObject();
            if (fragment != null) {
                JsonUtils.Companion.mergeJSONObject(PageInfoBuilder.getFragmentPageInfo(activity, fragment), jsonObject);
            } else if (activity != null) {
                JsonUtils.Companion.mergeJSONObject(PageInfoBuilder.getActivityPageInfo(activity), jsonObject);
            }
            return jsonObject;
        }

        /**
         * Properties come only from an adapter that implements
         * ExpandableListViewItemTrackProperties. They are cloned so the adapter's own object is
         * untouched, and returned only if PropertyUtils.checker accepts them with "#". Every other
         * case, including an exception, yields null.
         */
        public final JSONObject getExpandableItemProperties(ExpandableListView expandableListView, int groupPosition, int childPosition) {
            try {
                ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
                if (adapter instanceof ExpandableListViewItemTrackProperties) {
                    ExpandableListViewItemTrackProperties listViewItemTrackProperties = (ExpandableListViewItemTrackProperties) adapter;
                    JSONObject jsonObject;
                    if (childPosition < 0) {
                        //点击的group item
                        jsonObject = listViewItemTrackProperties.getGroupItemTrackProperties(groupPosition);
                    } else {
                        //点击的child item
                        jsonObject = listViewItemTrackProperties.getChildItemTrackProperties(groupPosition, childPosition);
                    }

                    if (jsonObject != null) {
                        JSONObject properties = JsonUtils.Companion.cloneJson(jsonObject);
                        boolean isCorrectKey = PropertyUtils.checker.sanitize(properties, "#");
                        if (isCorrectKey) {
                            return properties;
                        }
                        DevLogKt.logW(logTag + " getExpandListViewExtendProperty properties failed: properties is not allowed.");
                    }
                }
            } catch (Throwable e) {
                ErrorLogger.logError(e, new StringBuilder().append(logTag).append(" getExpandListViewExtendProperty failed: "));
            }
            return null;
        }

        public final void trackViewOnClick(View view, boolean isViewClick) {
            try {
                if (view == null) {
                    return;
                }
                if (isClickTrackDisabled()) {
                    return;
                }
                // Runs before the keyboard and ignore checks, so a click dropped later for those
                // reasons still refreshes the 300 ms window for this view.
                if (isDuplicateClick(view)) {
                    return;
                }
                if (KeyboardViewDetector.isKeyboardView(view)) {
                    return;
                }

                // The null first argument makes createViewContext take its Context from the view.
                ViewContext viewContext = createViewContext(null, view, view.getClass());
                if (viewContext == null) {
                    return;
                }
                JSONObject properties = ClickInfoInjector.injectClickInfo(viewContext, new JSONObject(), isViewClick);
                if (properties != null) {
                    clickHelper.trackClick(properties, view);
                }
            } catch (Throwable e) {
                LogUtils.logError(new StringBuilder(), logTag, " trackViewOnClick error: ", e);
            }
        }

        /**
         * Hook for AdapterView.OnItemClickListener.onItemClick (ListView, GridView and the like),
         * meant to be called by instrumented app code as trackViewOnClick is. See trackItemClick.
         */
        public final void trackListItemClick(AdapterView<?> parent, View view, int position) {
            trackItemClick(parent, view, -1, -1);
        }

        /**
         * Hook for ExpandableListView.OnGroupClickListener.onGroupClick; the adapter's
         * getGroupItemTrackProperties are added.
         */
        public final void trackExpandableListGroupClick(ExpandableListView parent, View view, int groupPosition) {
            trackItemClick(parent, view, groupPosition, -1);
        }

        /**
         * Hook for ExpandableListView.OnChildClickListener.onChildClick; the adapter's
         * getChildItemTrackProperties are added.
         */
        public final void trackExpandableListChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition) {
            trackItemClick(parent, view, groupPosition, childPosition);
        }

        /**
         * A click on an item of a list sends "#app_click" describing the item (its content, path
         * and page) as an element of the list: "#element_type" is the list's class, and
         * "#element_id" the item's id name, else the list's. The same checks as trackViewOnClick
         * apply, except the keyboard filter: click tracking on, no repeat within 300 ms, neither
         * item nor list ignored by ignoreView, the list's class not in ignoreViewTypes, the page
         * not @IgnoreTrackAppClick. For an ExpandableListView (groupPosition >= 0) the adapter's
         * ExpandableListViewItemTrackProperties for the group (childPosition < 0) or the child
         * are merged in.
         */
        private void trackItemClick(AdapterView<?> parent, View view, int groupPosition, int childPosition) {
            try {
                if (parent == null || view == null) {
                    return;
                }
                if (isClickTrackDisabled()) {
                    return;
                }
                if (isDuplicateClick(view)) {
                    return;
                }
                if (ActivityResolver.isViewIgnored(parent)) {
                    return;
                }
                ViewContext viewContext = createViewContext(null, view, parent.getClass());
                if (viewContext == null) {
                    return;
                }
                JSONObject properties = ClickInfoInjector.injectClickInfo(viewContext, new JSONObject(), false);
                properties.put("#element_type", ActivityResolver.getElementType(parent));
                if (!properties.has("#element_id")) {
                    String listId = ActivityResolver.getViewId(parent);
                    if (listId != null) {
                        properties.put("#element_id", listId);
                    }
                }
                if (groupPosition >= 0 && parent instanceof ExpandableListView) {
                    JSONObject itemProperties = getExpandableItemProperties((ExpandableListView) parent, groupPosition, childPosition);
                    if (itemProperties != null) {
                        JsonUtils.Companion.mergeJSONObject(itemProperties, properties);
                    }
                }
                trackAutoClickEvent(properties, viewContext);
            } catch (Throwable e) {
                LogUtils.logError(new StringBuilder(), logTag, " trackItemClick error: ", e);
            }
        }

        public final void trackClick(JSONObject properties, View view) {
            if (view == null) {
                return;
            }
            // attachPageProperties gets the same properties object that is then sent, so anything
            // it adds goes out with the event.
            Activity activity = ActivityResolver.findActivity(view.getContext(), view);
            ActivityResolver.attachPageProperties(activity, view, properties);
            AnalyseManager.getInstance().trackInternal("#app_click", properties);
        }

        public final void trackAutoClickEvent(JSONObject properties, ViewContext viewContext) {
            try {
                View view = viewContext.view;
                if (view != null) {
                    Activity activity = viewContext.activity;
                    // A stored activity is preferred and is resolved from the view only when
                    // missing; with no view, the event is sent without page properties.
                    if (activity == null) {
                        activity = ActivityResolver.findActivity(view.getContext(), viewContext.view);
                    }
                    ActivityResolver.attachPageProperties(activity, viewContext.view, properties);
                }
                AnalyseManager.getInstance().trackInternal("#app_click", properties);
            } catch (Throwable e) {
                e.printStackTrace();
                ErrorLogger.logError(e, new StringBuilder().append("trackAutoClickEvent error: "));
            }
        }

        public final boolean isClickTrackDisabled() {
            return !AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_CLICK);
        }

        /**
         * Example: a click accepted at 10,000 ms stores 10,000. One at 10,200 is 200 ms later, so
         * it is ignored and the time is not updated. One at 10,350 is 350 ms after 10,000, so it
         * is accepted and 10,350 is stored.
         */
        public final boolean isDuplicateClick(Object target) {
            long elapsedRealtime = SystemClock.elapsedRealtime();

            Long lastClickTime = lastClickTimes.get(target.hashCode());
            if (lastClickTime != null && elapsedRealtime - lastClickTime < 300) {
                DevLogKt.logW(logTag + " This onClick maybe extends from super, IGNORE");
                return true;
            }
            lastClickTimes.put(target.hashCode(), elapsedRealtime);
            return false;
        }

    }


}
