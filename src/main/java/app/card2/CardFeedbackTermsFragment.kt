/*
 * Shows either a card's feedback form or its terms page in a WebView, depending on which URL
 * argument is non-empty. createContentView reads the arguments, sets the toolbar title, builds the
 * URL with the stored user and device tokens, and passes it to loadWebPage. loadWebPage connects
 * page start and finish to onPrepare and onFinish and also handles load errors. A failed terms
 * page gets one retry from the WebView cache. A failed feedback page, or a failed cached retry,
 * shows an error dialog whose OK pops this fragment off the back stack. While this screen is
 * shown, its options menu is emptied.
 */
package app.card2

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import io.id123.professionalid.R
import app.prefs.SecurePreferences
import logging.Logger
import app.util.AppUtils
import app.util.AppDialogs as ConfirmDialog
import app.util.DateUtils
import app.util.ActionCallback as DialogListener
import model.Organization

class CardFeedbackTermsFragment : BaseProgressFragment() {
    private val preferenceStore = SecurePreferences()
    /**
     * Both URLs start as empty strings rather than null. Without arguments, the length check in
     * createContentView therefore reads zero and the terms branch runs.
     */
    private var feedbackUrl: String? = ""
    private var termsUrl: String? = ""
    private lateinit var mWebView: WebView
    private lateinit var toolbar: Toolbar
    /**
     * When true, the next loadWebPage call clears it and loads an empty URL instead of the one it
     * was given.
     */
    private var reloadPending = false

    /**
     * The keys are read only when arguments exist. A key that is missing yields null, and a null
     * feedbackUrl fails the !! check in createContentView.
     */
    private fun loadUrlArguments() {
        if (arguments != null) {
            feedbackUrl = requireArguments().getString("CARD_FEED_BACK_URL")
            termsUrl = requireArguments().getString("CARD_TERMS_URL")
        }
    }

    /**
     * webPage selects the error path. "feedback", in any case, shows the no-connection dialog on
     * the first failure. Any other value gets one retry from the cache first.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadWebPage(webView: WebView?, url: String, webPage: String) {
        try {
            webView!!.settings
            // Multiple-window requests are enabled. How they open is left to the chrome client
            // that AppUtils supplies.
            webView.settings.setSupportMultipleWindows(true)
            webView.webChromeClient = AppUtils.createWebChromeClient()
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    onFinish()
                }

                // Each page start calls onPrepare and makes the progress dialog cancelable. Each
                // finish calls onFinish.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    onPrepare()
                    setDialogCancelable(true)
                }

                // Inside this method, url is loadWebPage's parameter, not a page callback's.
                // Errors are acted on only when failingUrl equals the URL first requested. Errors
                // for any other URL go straight to super.
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    // the cached copy failed as well: show an error instead of retrying
                    if (view.settings.cacheMode == WebSettings.LOAD_CACHE_ONLY && url == failingUrl) {
                        // Within this file, cache-only mode is set only by the retry branch below.
                        // Reaching this block therefore means the cached retry failed as well.
                        val isFeedback = webPage.equals("feedback", true)
                        view.loadUrl("")
                        if (isFeedback) {
                            // The dialog reads resources through activity!!, so it is shown only
                            // while the fragment is added.
                            if (isAdded) {
                                ConfirmDialog(activity, activity!!.resources.getString(R.string.error_title), activity!!.resources.getString(R.string.no_internet_connection_feedback),
                                    activity!!.resources.getString(android.R.string.ok), object : DialogListener {
                                        override fun onResult(
                                            requestCode: Int,
                                            selectData: String,
                                            selectDataUrl: String,
                                            organization: Organization
                                        ) {
                                            //no-op
                                        }

                                        override fun onMessage(input: CharSequence) {
                                            //no-op
                                        }

                                        override fun onCancel() {
                                            //no-op
                                        }

                                        // OK pops the back stack, which closes this screen.
                                        // Cancelling does nothing.
                                        override fun onDone() {
                                            activity!!.supportFragmentManager.popBackStack()
                                        }
                                    })
                            }
                        } else {
                            if (isAdded) {
                                // The terms page uses its own message but has the same OK
                                // behaviour as the feedback dialog.
                                ConfirmDialog(activity, activity!!.resources.getString(R.string.error_title), activity!!.resources.getString(R.string.cannot_load_terms_and_condition),
                                    activity!!.resources.getString(android.R.string.ok), object : DialogListener {
                                        override fun onResult(
                                            requestCode: Int,
                                            selectData: String,
                                            selectDataUrl: String,
                                            organization: Organization
                                        ) {
                                            //no-op
                                        }

                                        override fun onMessage(input: CharSequence) {
                                            //no-op
                                        }

                                        override fun onCancel() {
                                            //no-op
                                        }

                                        override fun onDone() {
                                            activity!!.supportFragmentManager.popBackStack()
                                        }
                                    })
                            }
                        }
                        // Returning here skips the retry branch and the super call.
                        return
                    }
                    // This is the first failure of the requested URL.
                    if (url == failingUrl) {
                        // The feedback page gets no cache retry. It goes straight to the dialog.
                        if (webPage.equals("feedback", true)) {
                            view.loadUrl("")
                            if (isAdded) {
                                ConfirmDialog(activity, activity!!.resources.getString(R.string.error_title), activity!!.resources.getString(R.string.no_internet_connection_feedback),
                                    activity!!.resources.getString(android.R.string.ok), object : DialogListener {
                                        override fun onResult(
                                            requestCode: Int,
                                            selectData: String,
                                            selectDataUrl: String,
                                            organization: Organization
                                        ) {
                                            //no-op
                                        }

                                        override fun onMessage(input: CharSequence) {
                                            //no-op
                                        }

                                        override fun onCancel() {
                                            //no-op
                                        }

                                        override fun onDone() {
                                            activity!!.supportFragmentManager.popBackStack()
                                        }
                                    })
                            }
                        } else {
                            // retry the same page from the cache
                            view.settings.cacheMode = WebSettings.LOAD_CACHE_ONLY
                            // The cache mode stays cache-only. A second failure of this URL
                            // therefore takes the first branch above and ends in the dialog rather
                            // than looping.
                            view.loadUrl(url)
                        }
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }
            webView.settings.javaScriptEnabled = true
            // Each load starts in default cache mode, which undoes any cache-only mode left on
            // this WebView by an earlier retry.
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            var currentUrl = url
            // The flag is cleared before loading, so it affects only one load.
            if (reloadPending) {
                reloadPending = false
                currentUrl = ""
            }
            webView.loadUrl(currentUrl)
        } catch (e: Exception) {
            // Any exception while configuring or loading is only logged. The fragment stays open
            // with whatever the WebView shows.
            Logger.e(e)
        }
    }

    /**
     * The host must be an AppCompatActivity with a support action bar, because the casts use !!.
     * The action bar shows the title bold over its full length. The toolbar gets the plain text as
     * its content description and is marked as an accessibility heading.
     */
    private fun setToolbarTitle(title: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val titleText: Spannable = SpannableString(title)
        titleText.setSpan(StyleSpan(Typeface.BOLD), 0, titleText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.title = titleText
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Order matters here. toolbar must be found before setToolbarTitle uses it, and
     * loadUrlArguments must run before the URL is built.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater!!.inflate(R.layout.fragment_card_feed_back_terms, container, false)
        // The toolbar belongs to the activity, so it is looked up there and not in rootView.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        mWebView = rootView.findViewById(R.id.web_view_feedback_terms)
        onStart2()
        loadUrlArguments()
        // Every piece starts with "&". The parameters are therefore read as query parameters only
        // when the base URL already holds a "?". The tokens come from SecurePreferences under
        // USER_TOKEN and DEVICE_TOKEN.
        val params = "&ut=" + preferenceStore.getString2(activity, "USER_TOKEN") + "&dt=" + preferenceStore.getString2(activity, "DEVICE_TOKEN")
        //add timestamp to url
        val lastUpdatedParam = "&lastupdated=" + DateUtils().nowIso()
        val webPage: String
        val urlToLoad: String
        // The feedback page is shown whenever its URL is non-empty. Otherwise the terms URL is
        // used.
        if (feedbackUrl!!.length > 0) {
            val title = resources.getString(R.string.card_feedback)
            setToolbarTitle(title)
            // The pieces follow a fixed order. For feedbackUrl "F?id=1", the result is
            // "F?id=1&lastupdated=" plus the time, then "&ut=", "&dt=", "&app=" and whatever
            // AppUtils.buildUrlParams returns.
            urlToLoad = feedbackUrl + lastUpdatedParam + params + "&app=YOUR_APP_ID" + AppUtils.buildUrlParams()
            webPage = "feedback"
        } else {
            val title = resources.getString(R.string.terms_and_conditions_amp)
            setToolbarTitle(title)
            // The terms URL gets only the two token parameters, with no timestamp or app
            // parameters. webPage "" selects the cache-retry error path.
            urlToLoad = termsUrl + params
            webPage = ""
        }
        loadWebPage(mWebView, urlToLoad, webPage)
        // This is needed so that onCreateOptionsMenu below is called and can empty the menu.
        this.setHasOptionsMenu(true)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        //clear to prevent parent menu items from showing up
        menu.clear()
        // super runs after clear, so it sees an empty menu.
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {
        /**
         * JvmField exposes the tag to Java callers as a plain static field, with no getter.
         */
        @JvmField
        var screenTag = "CardFeedBackTerms"

    }
}
