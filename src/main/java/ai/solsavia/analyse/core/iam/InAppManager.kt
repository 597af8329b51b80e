/*
 * A singleton passes in-app display requests to an InAppMessageImpl created by reflection when the
 * singleton is first built. If creating it throws, the error is printed and logged and the handler
 * stays null. Every later showInAppIfPossible call then does nothing.
 */
package ai.solsavia.analyse.core.iam

import ai.solsavia.common.log.logW
import ai.solsavia.push.iam.InAppMessageImpl

import androidx.annotation.Keep

import org.json.JSONObject

@Keep
internal class InAppManager private constructor() : InAppHandler {

    private var mInAppHandler: InAppHandler? = null

    @Keep
    companion object {
        @JvmStatic
        val instance: InAppManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::InAppManager)
    }

    init {
        loadInAppHandler()
    }

    private fun isInAppModuleActive(): Boolean {
        return mInAppHandler != null
    }

    private fun loadInAppHandler() {
        try {
            val implClass = InAppMessageImpl::class.java
            // newInstance needs an accessible no-arg constructor. A failure here, or a failed cast
            // to InAppHandler, falls through to the catch.
            mInAppHandler = implClass.newInstance() as InAppHandler
        } catch (e: Throwable) {
            e.printStackTrace()
            logW("InApp.InAppManager loadInAppHandler() : InApp Module not present ")
        }
    }

    override fun showInAppIfPossible(eventName: String?, props: JSONObject?, event: JSONObject?) {
        if (isInAppModuleActive() && mInAppHandler != null) {
            mInAppHandler!!.showInAppIfPossible(eventName, props, event)
        }
    }
}
