/*
 * Derives readable identifiers for screens and views: an activity's display title, and a
 * slash-separated path of class names with sibling indexes that locates a view inside its window.
 * buildViewPath climbs from the view to the top ViewGroup, asking ViewHelper for each level's
 * index among siblings of the same class. It then reverses the list and drops the root. AppCompat
 * action bars are reached by reflection, so the code runs whether or not those classes are
 * present, and every lookup swallows errors and yields null or -1.
 */
package app.analytics

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.annotation.IdRes

object ScreenNames {

    private val helper = ViewHelper()

    @JvmField
    val lock = Any()

    // Gets the title of an Activity: its action bar title, else its title, else its label.
    @JvmStatic
    fun getActivityTitle(activity: Activity): String? {
        try {
            // An empty title is treated as missing so that the fallbacks below can apply.
            var activityTitle = activity.title?.toString()?.let { if (it.isEmpty()) null else it }

            val actionBarTitle = helper.getActionBarTitle(activity)
            if (!actionBarTitle.isNullOrEmpty())
                activityTitle = actionBarTitle

            if (activityTitle.isNullOrEmpty()) {
                val pm = activity.packageManager
                // The manifest label is used only when neither the activity title nor an action
                // bar title is non-empty.
                val info = pm?.getActivityInfo(activity.componentName, 0)
                val label = info?.loadLabel(pm)
                return label?.toString()
            } else
                return activityTitle
        } catch (e: Throwable) {
        }
        return null
    }

    @JvmStatic
    fun buildViewPath(view: View, @IdRes nameTagId: Int): String? {
        var viewPath: String?
        try {
            val items = ArrayList<String>()
            var currentView: View = view
            while (true) {
                val parentView = currentView.parent
                val childIndex = helper.findChildIndex(parentView, currentView, nameTagId)
                items.add("${currentView.javaClass.canonicalName}[$childIndex]")
                if (parentView is ViewGroup) {
                    currentView = parentView
                } else break
            }

            // Example: a Button at class index 2 sits inside a LinearLayout at index 0 of the top
            // FrameLayout. The reversed list reads FrameLayout[-1], LinearLayout[0], Button[2].
            // The loop starts at 1, so the root is dropped, giving
            // "android.widget.LinearLayout[0]/android.widget.Button[2]". A view with no ViewGroup
            // parent yields an empty string.
            items.reverse()
            val builder = StringBuilder()
            for (i in 1 until items.size) {
                builder.append(items[i])
                if (i != items.size - 1) {
                    builder.append("/")
                }
            }
            viewPath = builder.toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            viewPath = null
        }

        return viewPath
    }

    private class ViewHelper {

        /**
         * Returns the view's position, in child order, among the parent's children whose class
         * equals or extends the view's own class. It returns -1 when the parent is not a ViewGroup
         * or the view is not found.
         */
        fun findChildIndex(parentView: ViewParent?, currentView: View, @IdRes nameTagId: Int): Int {
            var index = -1

            if (parentView is ViewGroup) {
                try {
                    val currentTag = getViewTagName(currentView, nameTagId)
                    val currentClassName = currentView::class.java.canonicalName

                    (0 until parentView.childCount).asSequence()
                        .map { parentView.getChildAt(it) }
                        .filter { v ->
                            try {
                                var viewClass: Class<out Any?> = v::class.java
                                // Classes are matched by canonical name up the superclass chain; a
                                // class with no canonical name, such as an anonymous one, stops
                                // the walk and does not match.
                                while (viewClass.canonicalName != null) {
                                    if (viewClass.canonicalName == currentClassName)
                                        return@filter true
                                    else if (viewClass == Any::class.java)
                                        break
                                    else
                                        viewClass = viewClass.superclass
                                }
                            } catch (t: Throwable) {
                            }
                            return@filter false
                        }
                        .forEachIndexed { idx, v ->
                            val viewTag = getViewTagName(v, nameTagId)
                            if (currentTag == null || currentTag == viewTag)
                                if (v == currentView)
                                    return idx
                        }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            return index
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        fun getActionBarTitle(activity: Activity): String? {
            var title: String? = null
            try {
                val actionBar = activity.actionBar
                if (actionBar != null) {
                    val actionBarTitle = actionBar.title
                    if (actionBarTitle != null) {
                        // A non-null but empty platform title returns null at once, without
                        // checking an AppCompat action bar.
                        return if (actionBarTitle.isNotEmpty()) actionBarTitle.toString() else title
                    }
                }
            } catch (e1: Throwable) {
            }

            // Tries the AndroidX class first, then the older support-library class; when neither
            // loads, only the platform action bar is consulted.
            val compatActivityClass = try {
                Class.forName("androidx.appcompat.app.AppCompatActivity")
            } catch (e: Throwable) {
                try {
                    Class.forName("android.support.v7.app.AppCompatActivity")
                } catch (e1: Throwable) {
                    null
                }
            }

            if (compatActivityClass != null && compatActivityClass.isInstance(activity)) {
                try {
                    val getSupportActionBarMethod = activity.javaClass.getMethod("getSupportActionBar")
                    val actionBarCompat = getSupportActionBarMethod.invoke(activity)
                    if (actionBarCompat != null) {
                        val getTitleMethod = actionBarCompat.javaClass.getMethod("getTitle")
                        if (getTitleMethod != null) {
                            val actionBarCompatTitle = getTitleMethod.invoke(actionBarCompat)
                            if (actionBarCompatTitle != null) {
                                title = actionBarCompatTitle.toString()
                            }
                        }
                    }
                } catch (t: Throwable) {
                }
            }

            return title
        }

        private fun getViewTagName(view: View, @IdRes tagID: Int): String? {
            var tag: String? = null
            try {
                tag = synchronized(this) {
                    // A tag that is not a String throws here and is caught, leaving tag null
                    // without trying the id name.
                    view.getTag(tagID) as String?
                }
                // Falls back to the id's resource entry name; an id with no resource entry throws,
                // and the error is ignored.
                if (tag.isNullOrEmpty() && view.id != View.NO_ID) {
                    tag = view.context.resources.getResourceEntryName(view.id)
                }
            } catch (t: Throwable) {
            }
            return tag
        }
    }
}
