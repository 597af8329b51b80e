/*
 * A transparent FrameLayout that hosts an in-app message and animates it on and off screen.
 * playEnterAnimation loads the enter resource that matches the type and keeps the view at its
 * final frame. playExitAnimation starts the matching out animation, then posts removal of the
 * frame and the callback to run after the animation's duration. For NONE, enter does nothing and
 * exit removes the frame and calls back at once.
 */
package app.analytics

import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.sdk.code.R
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

internal class InAppFrameLayout(context: Context) : FrameLayout(context) {

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    companion object {
        /**
         * Removal comes before the callback, so the callback always sees the frame already
         * detached and emptied.
         */
        private fun removeAndRun(frame: InAppFrameLayout, callback: (() -> Unit)?) {
            frame.removeSelf()
            callback?.invoke()
        }
    }

    fun removeSelf() {
        try {
            removeAllViews()
            // Children are cleared first, then the frame leaves its parent if it has one; anything
            // thrown here is swallowed, so removal never throws to the caller.
            parent?.run { (this as ViewGroup).removeView(this@InAppFrameLayout) }
        } catch (t: Throwable) {
            // ignore
        }
    }

    fun playEnterAnimation(type: TransitionType) {
        if (type == TransitionType.NONE) {
            return
        }
        val enterAnimation = when (type) {
            TransitionType.SLIDE_UP -> R.anim.em_iam_slide_up_in
            TransitionType.SLIDE_DOWN -> R.anim.em_iam_slide_down_in
            // SLIDE_RIGHT maps to the left-named resource and SLIDE_LEFT to the right-named one,
            // and the exit mapping below uses the same pairing: em_iam_slide_right_* carry the
            // right-to-left motion (in from the right, out to the left, as a left swipe leaves)
            // and em_iam_slide_left_* the left-to-right one.
            TransitionType.SLIDE_RIGHT -> R.anim.em_iam_slide_left_in
            TransitionType.SLIDE_LEFT -> R.anim.em_iam_slide_right_in
            TransitionType.FADE_IN_OUT -> R.anim.em_iam_fade_in
            // Unreachable after the early return; it is only here because the when must cover
            // every enum value.
            TransitionType.NONE -> 0
        }
        val anim = AnimationUtils.loadAnimation(context, enterAnimation)
        // fillAfter keeps the view at the animation's end state rather than snapping back to its
        // layout position.
        anim.fillAfter = true
        startAnimation(anim)
    }

    fun playExitAnimation(animType: TransitionType, callback: (() -> Unit)?) {
        if (animType == TransitionType.NONE) {
            removeSelf()
            callback?.invoke()
            return
        }
        val exitAnim = when (animType) {
            TransitionType.SLIDE_UP -> R.anim.em_iam_slide_up_out
            TransitionType.SLIDE_DOWN -> R.anim.em_iam_slide_down_out
            TransitionType.SLIDE_RIGHT -> R.anim.em_iam_slide_left_out
            TransitionType.SLIDE_LEFT -> R.anim.em_iam_slide_right_out
            TransitionType.FADE_IN_OUT -> R.anim.em_iam_fade_out
            TransitionType.NONE -> 0
        }
        val anim = AnimationUtils.loadAnimation(context, exitAnim)
        startAnimation(anim)
        // remove the layout once the exit animation has finished
        ExecutorUtils.postDelayed({ removeAndRun(this, callback) }, anim.duration)
    }
}
