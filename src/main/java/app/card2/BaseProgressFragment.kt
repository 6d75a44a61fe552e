/*
 * Base for fragments that show a shared loading dialog and stay registered with the app EventBus
 * while resumed. Subclasses supply their view through createContentView, which onCreateView calls
 * directly. onStart2 must run first to create the dialog; onPrepare then shows it, onFinish
 * dismisses it, and onPause and onDestroy dismiss it if it is still showing. onResume registers
 * with EventBus.getBus() and onPause unregisters, so registration follows the resumed state.
 * updateActionBar changes the action bar only when a PushNotificationFragment sits in the fragment
 * container.
 */
package app.card2

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls
import app.util.AppUtils
import app.util.LoadingDialog
import io.id123.professionalid.R
import notifications.PushNotificationFragment
import timber.log.Timber

abstract class BaseProgressFragment : Fragment(), ProgressListener, WebUrls {
    /**
     * Null until onStart2 runs; onPrepare and onFinish skip a null dialog, while
     * setDialogCancelable requires one.
     */
    private var progressDialog: Dialog? = null

    companion object {
    }

    abstract fun createContentView(
        inflater: LayoutInflater?,
        group: ViewGroup?,
        bundle: Bundle?
    ): View?

    private fun updateActionBar(showClose: Boolean) {
        // Leaves the bar alone unless the fragment in FragmentContainer is a
        // PushNotificationFragment and an action bar exists. With showClose it sets a close icon
        // and restyles the notification title bold at 1.05 times size; without it the up arrow
        // stays and the indicator is reset to the theme default. Exceptions are logged.
        try {
            val activity = activity as AppCompatActivity?
            if (activity != null) {
                if (activity.supportFragmentManager.findFragmentById(
                        R.id.FragmentContainer
                    ) is PushNotificationFragment && activity.supportActionBar != null
                ) {
                    if (showClose) {
                        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                        activity.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)
                        this.activity?.setTitle(getString(R.string.notification))
                        val supportActionBar = (this.activity as AppCompatActivity?)
                            ?.supportActionBar
                        val title = supportActionBar!!.title
                        val spannable: Spannable = SpannableString(title)
                        spannable.setSpan(
                            StyleSpan(Typeface.BOLD), 0, spannable.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannable.setSpan(
                            RelativeSizeSpan(1.05f), 0, spannable.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        activity.supportActionBar!!.title = (spannable)
                    } else {
                        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                        activity.supportActionBar!!.setHomeAsUpIndicator(null)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    open fun onViewCreated2(view: View?) {}

    open fun initViews(view: View?) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View? {
        return createContentView(inflater, group, bundle)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppUtils.hideKeyboardForContext(activity)
        if (activity != null) {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resets the up indicator when a PushNotificationFragment is in the container.
        updateActionBar(false)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, and dismisses the dialog so it is not left over
        // the paused screen.
        EventBus.getBus().unregister(this)
        if (activity != null) {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        EventBus.getBus().register(this)
        updateActionBar(false)
    }

    open fun onPostResume() {}

    override fun onPrepare() {
        try {
            // Shows only while attached and after onStart2 created the dialog; failures are
            // logged, not thrown.
            if (isAdded && progressDialog != null &&
                progressDialog != null
            ) {
                progressDialog!!.show()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onStart2() {
        progressDialog = LoadingDialog.show(
            activity
        )
    }

    override fun onFinish() {
        try {
            // Dismisses without checking isShowing; any exception is logged.
            if (progressDialog != null) progressDialog!!.dismiss()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Sets only whether a touch outside dismisses the dialog; progressDialog must be non-null, so
     * call after onStart2.
     */
    open fun setDialogCancelable(cancelable: Boolean) {
        if (cancelable) {
            progressDialog!!.setCanceledOnTouchOutside(true)
        } else {
            progressDialog!!.setCanceledOnTouchOutside(false)
        }
    }
}
