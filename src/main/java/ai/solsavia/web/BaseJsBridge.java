/*
 * Gives page script one callable entry point that takes a JSON envelope. It reads the method name
 * from data.m and the callback id from cb, then passes the data object to the handler registered
 * for that name. An unknown name is reported back through WebUtils.invokeFailed. Every error,
 * including one thrown by a handler, is swallowed.
 */
package ai.solsavia.web;

import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.web.utils.WebUtils;

import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public class BaseJsBridge {

    private final BaseWebController mController;

    public BaseJsBridge(BaseWebController controller) {
        this.mController = controller;
    }

    @JavascriptInterface
    public final void executeM(String json) {
        try {
            DevLogKt.logI("BaseJsBridge executeM params: " + json);
            if (json != null) {
                JSONObject param = new JSONObject(json);
                String method = null;
                JSONObject data = param.optJSONObject("data");
                if (data != null) {
                    method = data.optString("m");
                }
                // optString yields an empty string when cb is missing, so handlers and
                // invokeFailed never receive null.
                String cb = param.optString("cb");
                JsMethodHandler handler = JsMethods.getJsMethodHandler(method);
                if (handler != null) {
                    handler.handle(mController, param.optJSONObject("data"), cb);
                } else {
                    WebUtils.invokeFailed(mController, cb);
                }
            }
        } catch (Throwable ignored) {
            // ignored
        }
    }

}
