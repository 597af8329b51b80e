/*
 * Answers questions about a clicked view for the click events: the activity that hosts it, its id
 * name, its text content and type, where it sits in the view tree, and whether clicks on it are
 * ignored. Lookups swallow errors and give null, "" or false.
 */
package app.analytics

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.analyse.util.JsonUtils
import ai.solsavia.sdk.code.R
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject

object ActivityResolver {

    /**
     * The activity behind the context, else behind the view's own or its root view's context.
     */
    @JvmStatic
    fun findActivity(context: Context?, view: View?): Activity? {
        return unwrap(context) ?: unwrap(view?.context) ?: unwrap(view?.rootView?.context)
    }

    private fun unwrap(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /**
     * The resource entry name of the view's id, or null when it has none.
     */
    @JvmStatic
    fun getViewId(view: View): String? {
        if (view.id == View.NO_ID) return null
        return try {
            view.context.resources.getResourceEntryName(view.id)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A view's own text, or for a container the contents of its children joined by "-".
     */
    @JvmStatic
    fun getElementContent(view: View, fromViewGroup: Boolean): String {
        if (view is ViewGroup) {
            return (0 until view.childCount)
                .map { getElementContent(view.getChildAt(it), true) }
                .filter { it.isNotEmpty() }
                .joinToString("-")
        }
        return getViewText(view, fromViewGroup)
    }

    /**
     * The text of a TextView (buttons included), else the content description; "" when there is
     * none, and for a hidden child of a container.
     */
    @JvmStatic
    fun getViewText(view: View, fromViewGroup: Boolean): String {
        if (fromViewGroup && view.visibility != View.VISIBLE) return ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: view.contentDescription
        return text?.toString() ?: ""
    }

    @JvmStatic
    fun getElementType(view: View): String? = ViewNameCache.InstanceHolder.INSTANCE.getClassName(view.javaClass)

    /**
     * True for a view class listed by ignoreViewTypes.
     */
    @JvmStatic
    fun isClassIgnored(clazz: Class<*>?): Boolean =
        clazz != null && AnalyseManager.getInstance().getIgnoredViewTypeList()?.contains(clazz) == true

    /**
     * True for a view marked by ignoreView, or of an ignored class.
     */
    @JvmStatic
    fun isViewIgnored(view: View): Boolean =
        "1" == view.getTag(R.id.em_analytics_tag_view_ignored) || isClassIgnored(view.javaClass)

    /**
     * Adds the page of the click (the fragment's page, else the activity's) where the properties
     * lack it, and the view's path in its window as #element_path.
     */
    @JvmStatic
    fun attachPageProperties(activity: Activity?, view: View, properties: JSONObject) {
        val fragment = FragmentUtils.findFragmentForView(view, activity)
        JsonUtils.mergeDistinctProperty(ViewClickTracker.clickHelper.buildPageProperties(activity, fragment), properties)
        ScreenNames.buildViewPath(view, View.NO_ID)?.let { properties.put("#element_path", it) }
    }

    /**
     * The view's place: its index in its parent as the name, its activity's title, its path as
     * the url and its id name as the tag.
     */
    @JvmStatic
    fun getElementPath(view: View, fromViewGroup: Boolean): ElementInfo? =
        getChildElementPath(view, (view.parent as? ViewGroup)?.indexOfChild(view) ?: -1, fromViewGroup)

    @JvmStatic
    fun getChildElementPath(view: View, index: Int, fromViewGroup: Boolean): ElementInfo? {
        val path = ScreenNames.buildViewPath(view, View.NO_ID) ?: return null
        val title = findActivity(view.context, view)?.let { ScreenNames.getActivityTitle(it) }
        return ElementInfo(view, index.toString(), title ?: "", path, getViewId(view))
    }
}
