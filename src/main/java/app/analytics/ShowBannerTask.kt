/*
 * Shows an in-app web banner as a callable task: invoking it cancels the controller's pending
 * timeout callback, then builds and attaches the banner on the UI thread. The banner wraps the
 * controller's webView in a new InAppFrameLayout, stored on controller.container, and adds it to
 * the activity's root frame with an enter animation. A process-wide InAppWebController.isAttached
 * flag stops a second banner from attaching. Every refusal path hands back to controller.release
 * with no animation.
 */
package app.analytics

import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.ScreenUtils
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal class ShowBannerTask(
    private val controller: InAppWebController,
    private val message: InAppDetail,
    private val campaignId: Long,
    private val activity: Activity
) : () -> Unit {

    override fun invoke() {
        postShow()
    }

    fun postShow() {
        // The timeout callback is removed on the calling thread, before the show is posted, so it
        // cannot fire while the banner is being attached.
        controller.mainHandler.removeCallbacks(controller.timeoutTask)
        ExecutorUtils.runOnUiThread {
            showBanner(
                message = message,
                controller = controller,
                campaignId = campaignId,
                activity = activity
            )
        }
    }

    private companion object {
        private fun showBanner(
            message: InAppDetail,
            controller: InAppWebController,
            campaignId: Long,
            activity: Activity
        ) {
            // For type 0 the banner height is controller.bannerHeight in dp, so a zero or negative
            // value would give an empty view and the show is abandoned.
            if (message.type == 0 && controller.bannerHeight <= 0) {
                logW("InApp.IAMController banner show failed, height is 0, campaignId: $campaignId")
                controller.release(false, TransitionType.NONE)
                return
            }
            // Only one banner may be attached at a time
            if (InAppWebController.isAttached.get()) {
                logW("InApp.IAMController banner show failed, another one will show, campaignId: $campaignId")
                controller.release(false, TransitionType.NONE)
                return
            }
            InAppWebController.isAttached.set(true)
            controller.container = InAppFrameLayout(controller.context)
            controller.attachTouchListener(message.type, message.position)
            controller.container?.addView(controller.webView)
            controller.container?.let { root ->
                val animation = message.anim.animIn
                // Type 0 gets a fixed 360 dp width and a height of bannerHeight dp; any other type
                // fills the root in both directions and gets no gravity or margins.
                val params = FrameLayout.LayoutParams(
                    if (message.type == 0) {
                        ScreenUtils.dip2px(controller.context, 360f)
                    } else {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    },
                    if (message.type == 0) {
                        ScreenUtils.dip2px(controller.context, controller.bannerHeight.toFloat())
                    } else {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    }
                ).apply {
                    // For type 0, position 0 pins the banner to the top with a top margin; any
                    // other value pins it to the bottom with a bottom margin; either margin is
                    // margin's value in dp. Example: position 2 and margin 16 give
                    // CENTER_HORIZONTAL or BOTTOM with a 16 dp bottom margin.
                    if (message.type == 0) {
                        gravity = Gravity.CENTER_HORIZONTAL or
                            if (message.position == 0) Gravity.TOP else Gravity.BOTTOM
                        if (message.position == 0) {
                            topMargin = ScreenUtils.dip2px(controller.context, message.margin.toFloat())
                        } else {
                            bottomMargin = ScreenUtils.dip2px(controller.context, message.margin.toFloat())
                        }
                    }
                }
                // The window root view is cast to FrameLayout; if the cast, addView or the
                // animation throws, the container is removed again rather than left half attached.
                try {
                    (activity.window.decorView.findViewById<View>(android.R.id.content)!!
                        .rootView as FrameLayout)
                        .addView(root, params)
                    root.playEnterAnimation(animation)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    logW("InAppMessageView display inApp error ${throwable.message}")
                    root.removeSelf()
                    // Nothing is on screen, so the next message may attach, and this one is torn
                    // down.
                    InAppWebController.isAttached.set(false)
                    controller.release(false, TransitionType.NONE)
                }
            }
        }
    }
}
