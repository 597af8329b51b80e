/*
 * Sends results and events from native code into page JavaScript. Success and failure replies are
 * built as JSON objects: code 0 with data for success, code -1 for failure. The reply is wrapped
 * as a call to the page's callback function and passed to evaluateJavascript. Evaluation is always
 * posted to the UI thread. Calls with no callback id, no WebView or empty script are dropped, and
 * only logged where shown.
 */
package ai.solsavia.web.utils

import ai.solsavia.common.log.logI
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.web.BaseWebController
import android.webkit.WebView
import androidx.annotation.Keep
import app.analytics.ErrorLogger
import org.json.JSONObject

@Keep
object WebUtils {
    val TAG: String = "WebUtils"

    @JvmStatic
    fun invokeSuccess(controller: BaseWebController?, callbackId: String?, data: Any?) {
        // The overloads that take a controller simply unwrap its webView, passing null through
        // when the controller is null.
        invokeSuccess(if (controller == null) null else controller.webView, callbackId, data)
    }

    @JvmStatic
    fun invokeSuccess(webView: WebView?, callbackId: String?, data: Any?) {
        // An empty or null callbackId means the page asked for no reply, so nothing is sent.
        if (callbackId == null || callbackId.length == 0) {
            logI(TAG + " invokeJSCallback -- no callbackId provided")
            return
        }
        try {
            val json = JSONObject()
            json.put("code", 0)
            // In org.json, putting a null value removes the key. So a null data gives {"code":0},
            // with no "data" field.
            json.put("data", data)
            invokeJSCallback(webView, callbackId, json.toString())
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder().append(TAG).append(" Exception in callback to JS: "))
        }
    }

    @JvmStatic
    fun invokeFailed(controller: BaseWebController?, callbackId: String?) {
        invokeFailed(if (controller == null) null else controller.webView, callbackId)
    }

    @JvmStatic
    fun invokeFailed(webView: WebView?, callbackId: String?) {
        if (callbackId == null || callbackId.length == 0) {
            logI(TAG + " invokeJSCallback -- no callbackId provided")
            return
        }
        try {
            val json = JSONObject()
            json.put("code", -1)
            invokeJSCallback(webView, callbackId, json.toString())
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder().append(TAG).append(" Exception in callback to JS: "))
        }
    }

    @JvmStatic
    fun invokeJSCallback(webView: WebView?, callbackId: String?, result: String?) {
        // Builds a call expression. For example, callbackId "cb1" with result {"code":-1} becomes
        // cb1({"code":-1}).
        val jsCallback = String.format("%s(%s)", callbackId, result)
        if (webView != null) {
            evaluateJavascript(webView, jsCallback)
        } else {
            logW("$TAG No available WebView to execute js")
        }
    }

    @JvmStatic
    fun evaluateJavascript(controller: BaseWebController?, js: String?) {
        evaluateJavascript(if (controller == null) null else controller.webView, js)
    }

    @JvmStatic
    @Synchronized
    fun evaluateJavascript(webView: WebView?, js: String?) {
        if (webView == null || js == null || js.length == 0) {
            return
        }
        ExecutorUtils.runOnUiThread(object : Runnable {
            override fun run() {
                // The null result callback means the script's return value is ignored.
                webView.evaluateJavascript(js, null)
            }
        })
    }

    @JvmStatic
    fun reportWvEvent(controller: BaseWebController?, event: String) {
        try {
            logI("$TAG reportWvEvent: $event")
            // The event name is placed inside double quotes as the type field. For example,
            // "close" produces sdk.onMessage({ type: "close"}).
            val jsCallback = String.format("sdk.onMessage({ type: \"%1s\"})", event)
            evaluateJavascript(controller, jsCallback)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder().append(TAG).append(" reportWvEvent Exception: "))
        }
    }
}
