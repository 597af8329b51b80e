/*
 * Shows one in-app message as HTML in a web view and tears it down exactly once. Launcher moves to
 * the UI thread and builds a controller; show posts showMessage after the message delay, which
 * runs the display checks and, if they pass, loads the HTML, arms a 30-second timeout and sets
 * onPageLoaded to a ShowBannerTask. Swipes, the back key, the JS close call, the timeout and
 * detaching from the window all end in release. Attaching and detaching the web view report shown
 * and dismissed to the message manager.
 */
package app.analytics

import ai.solsavia.common.LifecycleManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.push.iam.InAppMessageManager
import ai.solsavia.web.BaseJsBridge
import ai.solsavia.web.BaseJsCallback
import ai.solsavia.web.BaseWebController
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * One controller serves one message: released is never reset, so after teardown the instance
 * cannot be shown again.
 */
internal class InAppWebController @JvmOverloads constructor(context: Context) : BaseWebController(context),
    View.OnAttachStateChangeListener {
    /**
     * Hosts the message; release with removeView plays its exit animation first, and
     * releaseWebView empties it and removes it from its parent.
     */
    @JvmField
    var container: InAppFrameLayout? = null

    /**
     * Taken from the message id in show and used for the repository lookup, the shown and
     * dismissed reports and logs.
     */
    @JvmField
    var campaignId: Long = 0

    @JvmField
    var iamMessage: InAppDetail? = null

    @JvmField
    var bannerHeight: Int = 0

    /**
     * Stays null until loading begins, then holds the ShowBannerTask; onPageFinished calls it
     * unless the message type is 0.
     */
    @JvmField
    var onPageLoaded: (() -> Unit)? = null

    @JvmField
    var isTestCampaign: Boolean = false
    /**
     * Both the delayed show and the load timeout are posted here, so the single
     * removeCallbacksAndMessages(null) in release cancels whichever is still pending.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val released = AtomicBoolean(false) // 防止重复释放
    internal val timeoutTask = Runnable { this.onHtmlLoadTimeout() }

    companion object Launcher {
        internal val isAttached = AtomicBoolean(false) // 是否已添加成功

        @JvmStatic
        fun showInternal(application: Application, isTestCampaign: Boolean, iamMessage: InAppDetail) {
            val controller = InAppWebController(application)
            controller.show(isTestCampaign, iamMessage)
        }

        /**
         * 在 UI 线程创建控制器并展示 IAM
         *
         * @param isTestCampaign 是否为测试活动
         * @param iamMessage bean
         */
        fun showMessage(isTestCampaign: Boolean, iamMessage: InAppDetail) {
            val application = ContextUtils.getApplication()
            if (application != null) {
                ExecutorUtils.runOnUiThread {
                    showInternal(
                        application,
                        isTestCampaign,
                        iamMessage
                    )
                }
            }
        }
    }

    init {
        JsMethodRegistry.registerHandlers()
        addJavascriptInterface(BaseJsBridge(this)) // 添加 JS 接口
        // JS close is moved to the UI thread and dismisses with the message's exit animation, or
        // none when the message or its anim is missing.
        setJsCallback(object : BaseJsCallback {
            override fun close() {
                ExecutorUtils.runOnUiThread({
                    val contentAnim = if (iamMessage != null) iamMessage!!.anim else null
                    val animationType = contentAnim?.animOut ?: TransitionType.NONE
                    this@InAppWebController.release(true, animationType)
                })
            }
        })
        setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String) {
                super.onPageFinished(view, url)
                // 报告 WebView 页面完成
                logD("InApp.IAMController WebViewClient onPageFinished: $url")
                // A null message also passes this check; for type 0 the page finishing does not
                // start the banner task.
                if (iamMessage?.type != 0) onPageLoaded?.let { it() }
            }

            // Load errors are only logged and do not release; teardown after a failed page is left
            // to the timeout or the other release paths.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                logW(
                    "InApp.IAMController WebViewClient onReceivedError url: ${request?.url}" +
                            ", code: ${error?.errorCode}" + ", description: ${error?.description}" + ", campaign: $campaignId"
                )
            }
        })
    }

    /**
     * Exceptions are swallowed so teardown never throws. If the web view sits in the container,
     * emptying it fires onViewDetachedFromWindow, whose release call returns early because
     * released is already set.
     */
    internal fun releaseWebView() {
        try {
            logD("InApp.IAMController releaseWebView campaign id: $campaignId")
            container?.removeAllViews()
            container?.parent?.let {
                (it as ViewGroup).removeView(container)
            }
            destroy()
        } catch (t: Throwable) {
            // ignore
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    internal fun attachTouchListener(type: Int, position: Int) {
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.requestFocus()

        webView.addOnAttachStateChangeListener(this)

        if (type == 0) {
            val touchHelper = TouchHelper(type, position) // 上下左右用一个监听器
            webView.setOnTouchListener { v, event -> onTouchSwipe(touchHelper, v, event) }
        } else {
            webView.setOnKeyListener { v, keyCode, event -> onBackKey(v, keyCode, event) }
        }
    }

    /**
     * removeView true plays the exit animation and tears down in its completion callback; false,
     * or a message not on screen yet, tears down at once. Only the first call acts, and it also
     * drops a delayed show not yet run and the pending show task, so a page that finishes loading
     * or sets its banner height afterwards shows nothing.
     */
    internal fun release(removeView: Boolean, animationType: TransitionType) {
        try {
            if (released.getAndSet(true)) return // 保证只被拉起一次
            mainHandler.removeCallbacksAndMessages(null) // 移除超时加载的任务
            onPageLoaded = null
            val shown = container
            if (removeView && shown != null) shown.playExitAnimation(animationType) { this.releaseWebView() }
            else releaseWebView()
        } catch (t: Throwable) {
            ErrorLogger.logError(t, StringBuilder("InApp.IAMController release failed: "))
        }
    }

    /**
     * All display checks wait until the delay ends. Example: delay 3 posts after 3000 ms, while
     * delay -2 is clamped to 0 and posts with no delay.
     */
    internal fun show(isTestCampaign: Boolean, iamMessage: InAppDetail) {
        try {
            this.isTestCampaign = isTestCampaign
            this.iamMessage = iamMessage
            this.campaignId = iamMessage.id
            val delay = if (iamMessage.delay < 0) 0 else iamMessage.delay
            mainHandler.postDelayed(
                { showMessage(iamMessage) },
                delay * 1000L
            )
        } catch (t: Throwable) {
            // A failure here releases at once, which also cancels anything already posted.
            release(false, TransitionType.NONE)
            ErrorLogger.logError(t, StringBuilder("InApp.IAMController show in app message failed: "))
        }
    }

    // 延迟结束后校验是否可展示, 可展示则加载 html 并开始超时计时
    private fun showMessage(iamMessage: InAppDetail) {
        // The first failing check decides: no activity, messaging disabled, another message
        // already showing, app in background. Test campaigns then pass directly; others must exist
        // in the repository and pass its rules.
        val campaignId = this.campaignId
        val activity = ContextUtils.getActivity()
        if (activity == null) {
            logW("InApp.IAMController showMessage failed, activity is null, campaignId: $campaignId")
            release(false, TransitionType.NONE)
        } else {
            val manager = InAppMessageManager.instance
            val canShowInApp: Boolean
            if (!manager.enabled) {
                logD("InApp.InAppMessageManager can show in app return, in app message is not enabled, campaignId: $campaignId")
                canShowInApp = false
            } else if (manager.showing.get()) {
                logD("InApp.InAppMessageManager can show in app return, in app message is already showing, campaignId: $campaignId")
                canShowInApp = false
            } else if (!LifecycleManager.isAppForeground) {
                logW("InApp.InAppMessageManager InAppMessageManager showMessage failed, app is in background, campaignId: $campaignId")
                canShowInApp = false
            } else if (isTestCampaign) {
                // 测试活动不做展示规则校验
                logD("InApp.InAppMessageManager can show campaign success, test campaign")
                canShowInApp = true
            } else {
                val repository = manager.repository
                val campaign = repository.getCampaign(campaignId)
                if (campaign == null) {
                    canShowInApp = false
                } else {
                    val currentActivity = ContextUtils.getActivity()
                    if (currentActivity == null) {
                        logW("InApp.InAppRepository show In-App Message failed, activity is null, campaignId: ${campaign.campaignId}")
                        canShowInApp = false
                    } else {
                        val screenName = currentActivity.javaClass.name
                        // iggdnd 1 skips the blocked-screen list; any other value
                        // rejects the message when the current activity's class name is on it,
                        // before repository.canShowCampaign is consulted.
                        if (campaign.iggdnd != 1) {
                            val blockedScreens = repository.campaignStore.inAppOptOut
                            if (blockedScreens != null && blockedScreens.contains(screenName)) {
                                logW("InApp.InAppRepository In-App blocked on screen: $screenName, campaignId: ${campaign.campaignId}")
                                canShowInApp = false
                            } else {
                                canShowInApp = repository.canShowCampaign(campaign)
                            }
                        } else {
                            canShowInApp = repository.canShowCampaign(campaign)
                        }
                    }
                }
            }
            // Every rejection releases without animation, since nothing has been loaded yet.
            if (!canShowInApp) {
                logW("InApp.IAMController onIAMShown canShowInApp false, campaignId: $campaignId")
                release(false, TransitionType.NONE)
            } else {
                val task = ShowBannerTask(
                    this,
                    iamMessage,
                    campaignId,
                    activity
                )
                val message = this.iamMessage
                if (message != null) {
                    // Loading starts before onPageLoaded is set; both happen on the main thread,
                    // so the later finish callback sees the task.
                    loadDataWithBaseURL(message.base, message.html, "text/html", "UTF-8", null)
                    onPageLoaded = task
                    mainHandler.postDelayed(timeoutTask, 30 * 1000L)
                }
            }
        }
    }

    private fun onHtmlLoadTimeout() {
        logW("InApp.IAMController html load timeout, campaignId: $campaignId")
        release(false, TransitionType.NONE)
    }

    /**
     * The down event stores its coordinates and returns false, leaving it to the page. On up, a
     * move past 100 px horizontally or 50 px vertically is a swipe and is consumed; shorter moves
     * return false.
     */
    private fun onTouchSwipe(touchHelper: TouchHelper, view: View, event: MotionEvent): Boolean {
        val releaseRef = this::release
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchHelper.downX = x
                touchHelper.downY = y
            }

            MotionEvent.ACTION_UP -> {
                val deltaX = x - touchHelper.downX
                val deltaY = y - touchHelper.downY
                if (abs(deltaX) > 100f || abs(deltaY) > 50f) {
                    // 方向: 1 左, 2 上, 3 右, 4 下
                    var swipeDirection: Int
                    // The larger axis decides the direction. Example: down at (200, 300), up at
                    // (60, 340) gives deltaX -140 and deltaY 40, so direction 1 (left) and a
                    // slide-left dismiss.
                    swipeDirection = if (abs(deltaX) > abs(deltaY)) {
                        // 使用左右的 swipe 行为去处理
                        if (deltaX > 0) 3 else 1
                    } else {
                        //  使用上下的 swipe 行为去处理
                        if (deltaY > 0) 4 else 2
                    }

                    val position = touchHelper.position
                    // Only type 0 dismisses by swipe; other types consume the swipe without
                    // acting.
                    if (touchHelper.type != 0) return true
                    when (swipeDirection) {
                        1 -> {
                            logD("${TouchHelper.TAG} move to dismiss, action left")
                            releaseRef(true, TransitionType.SLIDE_LEFT)
                        }

                        3 -> {
                            logD("${TouchHelper.TAG} move to dismiss, action right")
                            releaseRef(true, TransitionType.SLIDE_RIGHT)
                        }

                        // 向上滑要求 position 为 0, 向下滑要求 position 为 1
                        2 -> {
                            logD("${TouchHelper.TAG} move to dismiss, action top")
                            if (position == 0) releaseRef(true, TransitionType.SLIDE_UP)
                        }

                        4 -> {
                            logD("${TouchHelper.TAG} move to dismiss, action bottom")
                            if (position == 1) releaseRef(true, TransitionType.SLIDE_DOWN)
                        }
                    }
                    // Also returned when an up or down swipe does not match position, so the gesture
                    // is consumed without dismissing.
                    return true
                }
            }

            else -> return false
        }
        return false
    }

    /**
     * Only the back key's down event dismisses, with the message's exit animation or none; its up
     * event and other keys return false and pass through.
     */
    private fun onBackKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        try {
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                logD("InApp.IAMController handleBackPress() : on back button pressed")
                val contentAnim = if (iamMessage != null) iamMessage!!.anim else null
                val animationType = contentAnim?.animOut ?: TransitionType.NONE
                release(true, animationType)
                return true
            }
        } catch (t: Throwable) {
            // ignore
        }
        return false
    }

    /**
     * Shown is reported when the web view reaches a window, not when the page finishes.
     */
    override fun onViewAttachedToWindow(v: View) {
        InAppMessageManager.instance.handleShown(isTestCampaign, campaignId)
    }

    /**
     * Detach ends the message whatever caused it: the manager hears it was dismissed, then release
     * runs without animation, doing nothing if teardown already began.
     */
    override fun onViewDetachedFromWindow(v: View) {
        isAttached.set(false)
        webView.removeOnAttachStateChangeListener(this)
        InAppMessageManager.instance.handleDismissed(isTestCampaign, campaignId)
        release(false, TransitionType.NONE)
    }
}
