/*
 * The handlers of the methods a page may call through BaseJsBridge, by method name. Safe to use
 * from any thread; adding a name again replaces its handler.
 */
package ai.solsavia.web

import java.util.concurrent.ConcurrentHashMap

object JsMethods {
    private val handlers = ConcurrentHashMap<String, JsMethodHandler>()

    @JvmStatic
    fun addJsMethodHandler(method: String, handler: JsMethodHandler) {
        handlers[method] = handler
    }

    @JvmStatic
    fun getJsMethodHandler(method: String?): JsMethodHandler? = method?.let { handlers[it] }
}
