/*
 * Shows a web form for requesting a new institution in a WebView under a bold toolbar title.
 * createContentView runs a fixed order: it finds the toolbar, creates the progress dialog with
 * onStart2, reads the institute type, zip and country arguments, then builds and loads the form
 * URL. The WebViewClient shows and hides the inherited progress dialog and sends id123 and mailto
 * links to AppUtils.openUrl. On load errors it either retries from cache or shows an error dialog
 * whose OK pops the back stack.
 */
package app.card2

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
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
import app.account.WebUrls
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.AppUtils2
import app.util.AppDialogs as ConfirmDialog
import io.id123.professionalid.R
import java.util.Locale
import timber.log.Timber

class AddRequestFragment : BaseProgressFragment() {
    /**
     * Source of the dashboard flag and of the user's name and email used in the URL.
     */
    private var dialogHelper: SecurePreferences = SecurePreferences()
    private var toolbar: Toolbar? = null
    private var instituteType: String? = null
    private var zipCode: String? = null
    private var countryCode: String? = null
    private var webView: WebView? = null
    /**
     * Form address without the AppUtils.buildUrlParams suffix; each load and each failing-URL
     * check appends that suffix again.
     */
    private var url: String? = ""

    companion object {
    }

    /**
     * Reads the fragment's own arguments; the bundle passed in only gates the read. String
     * templates turn a missing key into the text "null", so these fields are never null
     * afterwards.
     */
    private fun readArguments(bundle: Bundle?) {
        if (bundle != null) {
            val arguments = this.arguments!!
            instituteType = "${arguments.getString("INSTITUTE_TYPE")}"
            zipCode = "${arguments.getString("ORGANISATION_ZIP_CODE")}"
            countryCode = "${arguments.getString("PHONE_COUNTRY_SHORT_NAME")}"
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(view: WebView) {
        try {
            view.settings
            view.settings.setSupportMultipleWindows(true)
            view.webChromeClient = (AppUtils.createWebChromeClient())
            view.webViewClient = (object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String
                ): Boolean {
                    val uri =
                        Uri.parse(url)
                    if (uri != null) {
                        // id123 and mailto links go to AppUtils.openUrl and return true so the
                        // WebView skips them; other schemes return false and load in place.
                        if ("id123" == uri.scheme!!.lowercase(Locale.ROOT) || "mailto" == uri.scheme!!.lowercase(
                                Locale.ROOT
                            )
                        ) {
                            AppUtils.openUrl(activity, url)
                            return true
                        }
                    }
                    return false
                }

                override fun onPageStarted(
                    view: WebView,
                    url: String,
                    favicon: Bitmap?
                ) {
                    // Both calls need the dialog that onStart2 created.
                    onPrepare()
                    setDialogCancelable(true)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    onFinish()
                }

                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    if (isAdded) {
                        // If the form URL itself failed while the cache mode is already
                        // LOAD_CACHE_ELSE_NETWORK, the dialog uses ErrorDismissCallback; if it
                        // failed otherwise, ErrorExitCallback. Any other failing URL switches to
                        // cache-first and reloads the form, so a second failure of the form then
                        // takes this first branch.
                        if (view.settings.getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK && url + AppUtils.buildUrlParams() == failingUrl) {
                            view.loadUrl("")
                            ConfirmDialog(
                                activity,
                                resources.getString(R.string.error_title),
                                resources.getString(R.string.no_internet_connection),
                                resources.getString(android.R.string.ok), ErrorDismissCallback(this@AddRequestFragment)
                            )
                        } else {
                            if (url + AppUtils.buildUrlParams() == failingUrl) {
                                view.loadUrl("")
                                ConfirmDialog(
                                    activity,
                                    resources.getString(R.string.error_title),
                                    resources.getString(R.string.no_internet_connection),
                                    resources.getString(android.R.string.ok), ErrorExitCallback(this@AddRequestFragment)
                                )
                            } else {
                                // Retry the page from the cache when possible
                                view.settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
                                view.loadUrl("" + url + AppUtils.buildUrlParams())
                            }
                        }
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            })

            AppUtils2.configureWebSettings(view.getSettings())
            view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)

            // A non-empty SUCCESS_DASHBOARD value selects the query form: type "school", zip
            // "10001" and country "US" give aiUrl +
            // "app=professionalid123&type=school&zip=10001&country=US&ui=" plus the encodeBase64
            // result of the name and email pairs. Otherwise the type is appended straight to
            // aiUrl.
            if (dialogHelper.getString2(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                val zip = zipCode
                val country = countryCode
                val firstName = dialogHelper.getString2(activity, "USER_FIRST_NAME")
                val lastName = dialogHelper.getString2(activity, "USER_LAST_NAME")
                val email = dialogHelper.getString2(activity, "EMAIL_ID")
                url = "" + WebUrls.urls.aiUrl + "app=professionalid123&type=" + instituteType +
                        "&zip=" + zip + "&country=" + country + "&ui=" + AppUtils.encodeBase64(
                    "fname=" + firstName +
                            "&lname=" + lastName + "&email=" + email
                )
                view.loadUrl(url + AppUtils.buildUrlParams())
            } else {
                url = "" + WebUrls.urls.aiUrl + instituteType + ""
                view.loadUrl(url + AppUtils.buildUrlParams())
            }

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Bolds the whole title with a StyleSpan, keeps the plain text as the toolbar's content
     * description and marks the toolbar as an accessibility heading; toolbar must already be set.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        val spannable: Spannable = SpannableString(getString(R.string.request_to_add_an_institution))
        spannable.setSpan(
            StyleSpan(Typeface.BOLD), 0, spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)
            ?.supportActionBar!!.setTitle(spannable)
        toolbar!!.contentDescription = getString(R.string.request_to_add_an_institution)

        ViewCompat.setAccessibilityHeading(toolbar!!, true)
    }

    override fun createContentView(
        inflater: LayoutInflater?,
        group: ViewGroup?,
        bundle: Bundle?
    ): View {
        val view = inflater!!.inflate(R.layout.fragment_add_request, group, false)
        webView = view.findViewById(R.id.web_view_add_request)
        // The toolbar lives in the host activity and must be found before setupToolbar
        // dereferences it.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        setupToolbar()
        // Creates the progress dialog before loading starts, because onPageStarted uses it.
        onStart2()
        // A fresh Bundle passes the null check in readArguments; this must come before
        // setupWebView, which puts these values in the URL.
        readArguments(Bundle())
        setupWebView(webView!!)
        setHasOptionsMenu(true)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes all existing items so this screen shows no menu entries.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }
}
