package com.dorbedex.dorbedex

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import app.account.EventBus
import app.account.ProgressListener
import app.util.LoadingDialog

/**
 * Base of the app's full-screen flows: sets the layout the subclass names, then calls its steps in
 * order — init (find views), onIntentReceived (read the launch intent), and onStartActions,
 * onResumeActions, onSuspend with the activity's start, resume and pause. It is the progress
 * listener of the flows' server calls: a spinner shows while a call runs.
 */
abstract class BaseActivity : AppCompatActivity(), ProgressListener {

    private var progressDialog: LoadingDialog? = null

    /** Log tag of the screen. */
    protected val TAG: String get() = javaClass.simpleName

    abstract fun getLayoutId(): Int

    open fun init() {}

    open fun onIntentReceived(savedInstanceState: Bundle?, intent: Intent?) {}

    abstract fun onStartActions()

    abstract fun onResumeActions()

    abstract fun onSuspend()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        init()
        onIntentReceived(savedInstanceState, intent)
    }

    override fun onStart2() {
        if (!isFinishing && progressDialog == null) {
            progressDialog = LoadingDialog.create(this)
        }
    }

    override fun onPrepare() {
        if (!isFinishing) progressDialog?.show()
    }

    override fun onFinish() {
        if (progressDialog?.isShowing == true) progressDialog?.dismiss()
    }

    /** Hides the soft keyboard of the focused view. */
    fun hideKeyboard() {
        val view = currentFocus ?: return
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Called when a screen shows or hides one of its panels; a screen that lays out anew overrides it. */
    open fun updateViews() {}

    override fun onStart() {
        super.onStart()
        onStartActions()
    }

    override fun onResume() {
        super.onResume()
        EventBus.getBus().register(this)
        onResumeActions()
    }

    override fun onPause() {
        onSuspend()
        EventBus.getBus().unregister(this)
        super.onPause()
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /** Whether a screen of the flow is waiting on the server. */
    class LoadingState {
        var isLoading = false
            private set

        fun setLoading(loading: Boolean) {
            isLoading = loading
        }
    }

    companion object {
        @JvmField val loadingState = LoadingState()

        // Screen states that the flow's fragments report
        private var helpEnabled = false
        private var flag = false
        private var screenFlag = false
        private var netWorkRegain = false
        private var regionListShown = false

        @JvmStatic fun setHelpEnabled(value: Boolean) { helpEnabled = value }
        @JvmStatic fun setFlag(value: Boolean) { flag = value }
        @JvmStatic fun setScreenFlag(value: Boolean) { screenFlag = value }
        @JvmStatic fun setNetWorkRegain(value: Boolean) { netWorkRegain = value }
        @JvmStatic fun setRegionListShown(value: Boolean) { regionListShown = value }
    }
}
