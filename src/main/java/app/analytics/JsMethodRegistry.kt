/*
 * Registers two JavaScript bridge handlers with JsMethods, under "iamClick" and
 * "setIamBannerHeight", so a page can call them by name once registerHandlers has run. Each
 * handler acts on the InAppWebController hosting the page and answers the page's callback through
 * WebUtils.
 */
package app.analytics

import ai.solsavia.common.log.logD
import ai.solsavia.push.iam.InAppMessageManager
import ai.solsavia.web.BaseWebController
import ai.solsavia.web.JsMethodHandler
import ai.solsavia.web.JsMethods
import ai.solsavia.web.utils.WebUtils
import org.json.JSONObject

internal class JsMethodRegistry {

    companion object JsHandlerRegistrar {

        fun registerHandlers() {
            JsMethods.addJsMethodHandler(
                "iamClick",
                IamClickHandler()
            )
            JsMethods.addJsMethodHandler(
                "setIamBannerHeight",
                BannerHeightHandler()
            )
        }

        private class IamClickHandler : JsMethodHandler {
            override fun handle(controller: BaseWebController?, value: JSONObject?, cbName: String?) {
                // controller must be an InAppWebController and value must be non-null. Otherwise the
                // cast or value!! throws before any success callback is sent.
                val ctrl = controller as InAppWebController
                // The "param" object is passed on as is, or as null if absent, together with the
                // controller's campaign id and test flag.
                InAppMessageManager.instance.handleClicked(ctrl.isTestCampaign, ctrl.campaignId, value!!.optJSONObject("param"))
                WebUtils.invokeSuccess(controller, cbName, null)
            }
        }

        private class BannerHeightHandler : JsMethodHandler {
            override fun handle(controller: BaseWebController?, value: JSONObject?, cbName: String?) {
                if (controller is InAppWebController) {
                    // A null message or a missing "param" gives 0. The value is stored in
                    // bannerHeight before onPageLoaded runs, so that listener sees the
                    // new height.
                    val height = value?.optInt("param") ?: 0
                    logD("InApp.IAMController setBannerHeight: $height")
                    controller.bannerHeight = height
                    controller.onPageLoaded?.invoke()
                    WebUtils.invokeSuccess(controller, cbName, null)
                } else {
                    // Any other controller, including null, gets a failure callback and no state
                    // changes.
                    WebUtils.invokeFailed(controller, cbName)
                }
            }
        }

    }

}
