/*
 * Shows a web page, whose address comes from the "Url" extra, in a full-screen CustomWebController
 * WebView, with a close button over its top-end corner. The close button starts hidden. Its
 * visibility is set from the controller's isCloseVisible() twice: once 5000 ms after creation, and
 * again whenever the controller calls setCloseVisible through WebCloseCallback. Back presses
 * always go to the controller first. The activity itself goes back only after a close-visible
 * check has set mAllowBack. Pause, resume and destroy are forwarded to the controller.
 */
package ai.solsavia.web.activity

import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ScreenUtils
import ai.solsavia.web.CustomWebController
import ai.solsavia.web.notch.NotchManager
import ai.solsavia.web.view.CloseButton
import ai.solsavia.web.view.OnCloseBtnClickListener
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import app.analytics.WebCloseCallback

@Keep
class WebViewActivity : Activity(), WebCloseCallback {
    /**
     * Created in onCreate. It owns the WebView and receives this activity as its close callback.
     */
    private var mWebController: CustomWebController? = null
    /**
     * Set to true the first time the close button is made visible. Nothing here sets it back to
     * false.
     */
    private var mAllowBack = false
    private var mFrameLayout: FrameLayout? = null
    private var mCloseButton: CloseButton? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any content view is set. When NotchManager found no handler for this device,
        // notchScreen is null and the call is skipped.
        NotchManager.getInstance().notchScreen?.setDisplayInNotch(this)
        mFrameLayout = FrameLayout(this)
        setContentView(mFrameLayout)
        // The extra is read without a null check and passed straight to loadUrl.
        val url = intent.getStringExtra("Url")
        // The application context is used for the controller, but this activity is passed as the
        // WebCloseCallback, so the page side can reach close() and setCloseVisible().
        mWebController = CustomWebController(applicationContext, this)
        // The WebView fills the frame.
        mFrameLayout!!.addView(
            mWebController!!.webView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        mWebController!!.loadUrl(url)
        // Added after the WebView so the button sits above it.
        addCloseBtnToAct()
    }

    override fun close() {
        finish()
    }

    override fun setCloseVisible(visible: Boolean) {
        // Returns early for a destroyed activity, so no UI work is posted to it.
        if (ContextUtils.isDestroyed(this)) {
            return
        }
        if (mWebController != null && mCloseButton != null) {
            // Posted to the UI thread because the callback may arrive on another thread. The
            // outcome depends on isCloseVisible() at the moment the runnable runs.
            runOnUiThread(object : Runnable {
                public override fun run() {
                    if (mWebController!!.isCloseVisible()) {
                        mAllowBack = true
                        if (mCloseButton != null) {
                            mCloseButton!!.setVisibility(View.VISIBLE)
                        }
                    } else {
                        if (mCloseButton != null) {
                            mCloseButton!!.setVisibility(View.GONE)
                        }
                    }
                }
            }
            )
        }
    }

    override fun onBackPressed() {
        if (mWebController != null) {
            // The controller always sees the back press. The activity finishes only when
            // mAllowBack is true; otherwise the press is consumed.
            mWebController!!.onBackPressed()
            if (mAllowBack) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        if (mFrameLayout != null) {
            // Detaches the WebView from the layout before the controller is destroyed.
            mFrameLayout!!.removeAllViews()
        }
        if (mWebController != null) {
            mWebController!!.destroy()
        }
    }

    public override fun onPause() {
        super.onPause()
        if (mWebController != null) {
            mWebController!!.onPause(this)
        }
    }

    public override fun onResume() {
        super.onResume()
        if (mWebController != null) {
            mWebController!!.onResume(this)
        }
    }

    private fun addCloseBtnToAct() {
        val context = this
        if (mWebController != null) {
            mCloseButton = CloseButton(context)
            // The button is a 36 dp square pinned to the top-end corner.
            val lp = FrameLayout.LayoutParams(ScreenUtils.dip2px(context, 36f), ScreenUtils.dip2px(context, 36f))
            lp.gravity = Gravity.TOP or Gravity.END
            if (mCloseButton != null) {
                // GONE rather than INVISIBLE, so the button takes no space until the delayed
                // refresh.
                mCloseButton!!.setVisibility(View.GONE)
            }
            if (mCloseButton != null) {
                mCloseButton!!.setOnCloseBtnClickListener(object : OnCloseBtnClickListener {
                    override fun closeActivity() {
                        finish()
                    }
                })
            }
            // addContentView places the button in the window's content next to mFrameLayout, drawn
            // on top of it.
            addContentView(mCloseButton, lp)
            closeBtnRefreshVisibilityDelay()
        }
    }

    // After a delay, shows the close button if the controller allows closing.
    private fun closeBtnRefreshVisibilityDelay() {
        if (mWebController != null && mCloseButton != null) {
            // Runs 5000 ms after the button is attached. The fields are checked again inside the
            // runnable because it runs later.
            mCloseButton!!.postDelayed(object : Runnable {
                public override fun run() {
                    if (mWebController != null && mCloseButton != null) {
                        if (mWebController!!.isCloseVisible()) {
                            mAllowBack = true
                            if (mCloseButton != null) {
                                mCloseButton!!.setVisibility(View.VISIBLE)
                            }
                        } else {
                            if (mCloseButton != null) {
                                mCloseButton!!.setVisibility(View.GONE)
                            }
                        }
                    }
                }
            }, 5000)
        }
    }
}
