/*
 * A round close button with the word "Close" on it, white on dark grey.
 */
package ai.solsavia.web.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

class CloseButton(context: Context) : TextView(context) {

    init {
        text = "Close"
        setTextColor(Color.WHITE)
        // The size is in sp, so it scales with the user's font setting.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
        gravity = Gravity.CENTER
        // An oval fills the view's bounds, so the button is round only when its width and height
        // are equal.
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.DKGRAY)
        }
    }

    fun setOnCloseBtnClickListener(listener: OnCloseBtnClickListener?) {
        // Each call replaces the click listener; with a null listener a click does nothing.
        setOnClickListener { listener?.closeActivity() }
    }
}
