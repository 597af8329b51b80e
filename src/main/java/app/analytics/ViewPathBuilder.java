/*
 * Builds an ElementInfo for a view by combining the path ActivityResolver gives for its direct
 * parent with the child path it computes from the view's index inside that parent. Only one parent
 * level is consulted here. Title and URL are concatenated, and the child keeps its own name and
 * tag. A shared instance is exposed through ViewPathHolder.
 */
package app.analytics;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewPathBuilder {

    @SuppressWarnings("SpellCheckingInspection")
    public static final String logTag = ViewPathBuilder.class.getSimpleName() + ": ";

    public ElementInfo buildElementPath(View view) {
        ViewParent viewParent = view.getParent();
        View parentView = null;
        // Only a ViewGroup parent can report a child index; any other parent type, or no parent at
        // all, makes the view resolve on its own.
        if (viewParent instanceof ViewGroup) {
            parentView = (View) viewParent;
        }

        if (parentView == null) {
            return ActivityResolver.getElementPath(view, false);
        }

        StringBuilder pageTitleBuilder = new StringBuilder();
        StringBuilder pageUrlBuilder = new StringBuilder();

        String parentIndex = "";
        ElementInfo parentElementInfo = ActivityResolver.getElementPath(parentView, false);
        if (parentElementInfo != null) {
            pageTitleBuilder.append(parentElementInfo.pageTitle);
            pageUrlBuilder.append(parentElementInfo.pageUrl);
            // The parent's pageName is kept as the text that replaces the last "-" of the parent
            // URL below.
            parentIndex = parentElementInfo.pageName;
        }

        int tagIndex = ((ViewGroup) parentView).indexOfChild(view);
        ElementInfo elementInfo = ActivityResolver.getChildElementPath(view, tagIndex, false);
        if (elementInfo != null) {
            // 用父节点名称替换父路径中最后一个 "-"
            if (!TextUtils.isEmpty(elementInfo.pageUrl) && elementInfo.pageUrl.contains("-") &&
                    !TextUtils.isEmpty(parentIndex)) {
                // Example: parent URL "a-", parentIndex "2" and child URL "c-0" give "a2" followed
                // by "c-0". The replacement needs a "-" in the child URL and a non-empty
                // parentIndex.
                int lastIndex = pageUrlBuilder.lastIndexOf("-");
                if (lastIndex != -1) {
                    pageUrlBuilder.replace(lastIndex, lastIndex + 1, String.valueOf(parentIndex));
                }
            }
            pageTitleBuilder.append(elementInfo.pageTitle);
            pageUrlBuilder.append(elementInfo.pageUrl);
            // If the resolver returns null for the child, null is returned even when the parent
            // resolved.
            elementInfo = new ElementInfo(view, elementInfo.pageName,
                    pageTitleBuilder.toString(), pageUrlBuilder.toString(), elementInfo.pageTag);
        }
        return elementInfo;
    }

    public static final class ViewPathHolder {
        public static final ViewPathBuilder instance = new ViewPathBuilder();
    }
}
