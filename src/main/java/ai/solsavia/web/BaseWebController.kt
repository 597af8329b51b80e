/*
 * Owns a WebView with JavaScript on and exposes it to the SDK's pages. A page reaches native code
 * through the object given to addJavascriptInterface, under the name "EmJsBridge"; its "close"
 * method reaches the BaseJsCallback set with setJsCallback.
 */
package ai.solsavia.web

import ai.solsavia.web.utils.WebUtils
import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

open class BaseWebController(val context: Context) {

    @SuppressLint("SetJavaScriptEnabled")
    val webView: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    var jsCallback: BaseJsCallback? = null
        private set

    companion object {
        const val JS_BRIDGE_NAME = "EmJsBridge"

        init {
            JsMethods.addJsMethodHandler("close") { controller, _, cbName ->
                controller?.jsCallback?.close()
                WebUtils.invokeSuccess(controller, cbName, null)
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    fun addJavascriptInterface(obj: Any) {
        webView.addJavascriptInterface(obj, JS_BRIDGE_NAME)
    }

    fun setJsCallback(callback: BaseJsCallback?) {
        jsCallback = callback
    }

    fun setWebViewClient(client: WebViewClient) {
        webView.webViewClient = client
    }

    fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    fun loadUrl(url: String?) {
        if (!url.isNullOrEmpty()) webView.loadUrl(url)
    }

    open fun destroy() {
        webView.destroy()
    }
}
