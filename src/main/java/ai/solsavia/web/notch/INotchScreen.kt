/*
 * Lets an activity's window draw into the display's notch area.
 */
package ai.solsavia.web.notch

import android.app.Activity

interface INotchScreen {
    fun setDisplayInNotch(activity: Activity)
}
