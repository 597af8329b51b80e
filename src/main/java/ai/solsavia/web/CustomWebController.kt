/*
 * The web controller of WebViewActivity: links open inside its WebView, and the page may show or
 * hide the close button through the "setCloseVisible" method (param true or false). The close
 * button may show unless the page has hidden it.
 */
package ai.solsavia.web

import ai.solsavia.web.utils.WebUtils
import android.app.Activity
import android.content.Context
import android.webkit.WebViewClient
import app.analytics.WebCloseCallback

class CustomWebController(context: Context, private val closeCallback: WebCloseCallback) : BaseWebController(context) {

    private var closeVisible = true

    companion object {
        init {
            JsMethods.addJsMethodHandler("setCloseVisible") { controller, value, cbName ->
                if (controller is CustomWebController) {
                    controller.closeVisible = value?.optBoolean("param", true) ?: true
                    controller.closeCallback.setCloseVisible(controller.closeVisible)
                    WebUtils.invokeSuccess(controller, cbName, null)
                } else {
                    WebUtils.invokeFailed(controller, cbName)
                }
            }
        }
    }

    init {
        addJavascriptInterface(BaseJsBridge(this))
        setJsCallback(closeCallback)
        setWebViewClient(WebViewClient())
    }

    fun isCloseVisible(): Boolean = closeVisible

    /**
     * The page hears of the back press, and of the activity's pause and resume, as
     * sdk.onMessage({type: "back"}), "pause" and "resume".
     */
    fun onBackPressed() {
        WebUtils.reportWvEvent(this, "back")
    }

    fun onPause(activity: Activity) {
        webView.onPause()
        WebUtils.reportWvEvent(this, "pause")
    }

    fun onResume(activity: Activity) {
        webView.onResume()
        WebUtils.reportWvEvent(this, "resume")
    }
}
