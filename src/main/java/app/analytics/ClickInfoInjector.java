/*
 * Adds details about an interacted view to an event's property object. It collects the view id,
 * content and type from ActivityResolver, then the page properties of the hosting activity and
 * fragment, then any JSONObject stored on the view under a tag key. These go into a separate
 * object that is merged into the caller's properties as the last step. That object is returned,
 * changed in place.
 */
package app.analytics;

import ai.solsavia.analyse.util.JsonUtils;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * click_info 注入器
 * 提取元素相关信息并注入到事件属性中
 */
public class ClickInfoInjector {

    @SuppressWarnings("SpellCheckingInspection")
    public static final String logTag = ClickInfoInjector.class.getSimpleName() + ": ";

    public static JSONObject injectClickInfo(
            ViewContext viewContext,
            JSONObject properties,
            boolean isClickable) {
        // With no view there is nothing to describe, so the caller's properties come back
        // untouched.
        View view = viewContext.view;
        if (view == null) {
            return properties;
        }
        try {
            Context context = view.getContext();
            JSONObject outerProperties = new JSONObject();

            String idString = ActivityResolver.getViewId(view);
            if (!TextUtils.isEmpty(idString)) {
                outerProperties.put("#element_id", idString);
            }

            String elementContent = ActivityResolver.getElementContent(view, false);
            if (!TextUtils.isEmpty(elementContent)) {
                outerProperties.put("#element_content", elementContent);
            }

            outerProperties.put("#element_type",
                    ActivityResolver.getElementType(view));

            // Activity 页面属性
            Activity activity = viewContext.activity;
            // The activity supplied in the context wins; otherwise it is looked up from the view.
            // It may stay null, in which case activity properties are skipped and the fragment
            // lookup receives null.
            if (activity == null) {
                activity = ActivityResolver.findActivity(
                        context, view);
            }
            if (activity != null) {
                JSONObject activityProperties = PageInfoBuilder.getActivityPageInfo(activity);
                JsonUtils.mergeJSONObject(activityProperties, outerProperties);
            }

            // Fragment 页面属性
            Object fragment = viewContext.target;
            // The fragment lookup follows the same pattern: the context's target is used first,
            // and a search by view is the fallback.
            if (fragment == null) {
                fragment = FragmentUtils.findFragmentForView(view, activity);
            }
            if (fragment != null) {
                JSONObject fragmentProperties = PageInfoBuilder.getFragmentPageInfo(activity, fragment);
                JsonUtils.mergeJSONObject(fragmentProperties, outerProperties);
            }

            // View event analytics properties via R.id.em_analytics_tag_view_properties
            JSONObject tagProperties = null;
            if (view != null) {
                // Only a JSONObject tag is used; a tag of any other type is ignored.
                Object tagValue = view.getTag(R.id.em_analytics_tag_view_properties);
                tagProperties = (tagValue instanceof JSONObject) ?
                        (JSONObject) tagValue : null;
            }
            if (tagProperties != null) {
                JsonUtils.mergeJSONObject(tagProperties, outerProperties);
            }

            // Merging happens only after every piece is gathered. A JSONException thrown earlier
            // therefore leaves the caller's properties without any of the click details.
            JsonUtils.mergeDistinctProperty(outerProperties, properties);

        } catch (JSONException e) {
            DevLogKt.logW(logTag + "injectClickInfo error: " + e.getMessage());
        }

        return properties;
    }
}
