/*
 * Shows one information screen chosen by a title string: either a native text panel (terms,
 * privacy, license, about, contact rows) or a WebView loading a URL built from arguments, shared
 * URL params and a token query. createContentView sets the order of work. It binds views, wires
 * click listeners, sets the action-bar title through readArguments (which also fills the
 * institution, learn-more and card-terms URLs), builds tokenQuery from stored tokens, then calls
 * loadInAppLink or loadContent. loadContent maps the title to a URL or a static panel and hands
 * URLs to loadWebPage, whose WebViewClient retries failed loads from cache and closes the screen
 * through a dialog when that also fails. The companion flag is shared by all instances, is set
 * through setFlag and is cleared by hideWebView.
 */
package app.settings

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat

import app.account.WebUrls
import app.card2.BaseProgressFragment
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.AppUtils2
import app.util.AppDialogs as ConfirmDialog

import com.dorbedex.dorbedex.BaseActivity as BaseActivity2

import io.id123.professionalid.R

import java.util.Locale

import logging.Logger

/**
 * Acts as its own click listener for the review link and the four contact rows; see onClick.
 */
class InfoWebViewFragment : BaseProgressFragment(), View.OnClickListener {

    /**
     * Link loaded by loadInAppLink, read from IN_APP_LINK; it must be non-null whenever
     * fromMoreOption is true.
     */
    private var inAppLink: String? = null
    /**
     * Set from IS_FROM_MORE_OPTION and used to choose loadInAppLink over loadContent;
     * Bundle.getBoolean gives false for a missing key, but a missing bundle leaves this null.
     */
    private var fromMoreOption: Boolean? = false
    private lateinit var webView: WebView
    private lateinit var scrollView: ScrollView
    private lateinit var contactUsLayout: LinearLayout
    private lateinit var termsLayout: LinearLayout
    private lateinit var termsBackground: ImageView
    private lateinit var reviewReadText: TextView
    private lateinit var nativeContentText: TextView
    private lateinit var headerText: TextView
    private lateinit var tableAppSupport: TableRow
    private lateinit var tableFeedback: TableRow
    private lateinit var tableTalkToSales: TableRow
    private lateinit var tableKnowledgeBase: TableRow
    /**
     * App identifier written after "app=" in tokenQuery.
     */
    private lateinit var appParam: String
    private lateinit var toolbar: Toolbar
    /**
     * Reassigned in createContentView; read for the signed-in marker, the current region and the
     * stored tokens.
     */
    private var sessionPrefs: SecurePreferences = SecurePreferences()
    /**
     * Action-bar title read back in setupActionBar; loadContent, loadWebPage and showStaticContent
     * compare it case-insensitively against string resources.
     */
    private var title: String = ""
    /**
     * Built in readArguments only when INSTITUTE_TYPE_REQUEST is present; otherwise it stays
     * empty.
     */
    private var institutionUrl: String? = ""
    private var learnMoreUrl: String? = ""
    private var cardTermsUrl: String? = ""
    /**
     * Query text built in createContentView, for example "app=<appParam>" when signed out or
     * "ut=<u>&dt=<d>&app=<appParam>" when signed in; loadWebPage appends it to URLs.
     */
    private var tokenQuery: String = ""

    companion object {
        /**
         * Mutable and exposed as a static Java field; TAG copies its value once at class
         * initialisation, so later changes to LOG_TAG do not reach TAG.
         */
        @JvmField
        var LOG_TAG = "InfoWebView"
        @JvmField val TAG: String = LOG_TAG
        /**
         * Lives in the companion, so every instance shares one value; hideWebView resets it.
         */
        private var flagSet: Boolean = false
        fun getFlag(): Boolean {
            return flagSet
        }

        fun setFlag(value: Boolean) {
            flagSet = value
        }
    }

    /**
     * Returns INFO_KEY, which becomes the title, and as a side effect fills learnMoreUrl,
     * cardTermsUrl and, when an institute type is given, institutionUrl. With no arguments it
     * returns null and leaves all three at their defaults.
     */
    private fun readArguments(): String? {
        var instituteType: String? = null
        var info: String? = null
        if (arguments != null) {
            info = requireArguments().getString("INFO_KEY")
            instituteType = requireArguments().getString("INSTITUTE_TYPE_REQUEST")
            learnMoreUrl = requireArguments().getString("LEARN_MORE")
            if (instituteType != null) {
                // Example: type "Business" maps to code "3", giving aiUrl + "3" + the shared URL
                // params.
                institutionUrl = WebUrls.urls.aiUrl + getInstituteTypeCode(instituteType) + AppUtils.buildUrlParams()
            }
            cardTermsUrl = requireArguments().getString("CARD_TERMS_URL")
        }
        return info
    }

    /**
     * Routes the title to a static panel, the contact layout or a URL passed to loadWebPage.
     * Institution, claim, delete and learn-more titles load with isTerms true, so custom-scheme
     * and mailto links open outside the WebView. Feedback, contact-sales and terms-of-use titles
     * load with isTerms false. A title that matches nothing returns without showing content, and
     * any exception is logged and swallowed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadContent(title: String) {
        try {
            var mUrl: String? = null

            // onStart2 runs only for titles that are not served by the native panels or the
            // contact layout.
            if (!title.equals(requireActivity().resources.getString(R.string.contact_us), true)
                && !title.equals(resources.getString(R.string.terms_and_conditions_not_amp), true)
                && !title.equals(resources.getString(R.string.terms_and_conditions), true)
                && !title.equals(resources.getString(R.string.privacy_policy), true)
                && !title.equals(resources.getString(R.string.about_iDee), true)
                && !title.equals(resources.getString(R.string.end_user_license), true)
                && !title.equals(resources.getString(R.string.terms_and_conditions), true)
            ) {
                onStart2()
            }

            if (title.equals(resources.getString(R.string.feedback), true)) {
                // The trailing "&" lets loadWebPage append tokenQuery directly; signed out, this
                // yields feedbackUrl + params + "&app=" + appParam.
                mUrl = WebUrls.urls.feedbackUrl + AppUtils.buildUrlParams() + "&"
            } else {
                if (title.equals(resources.getString(R.string.contact_sales), true)) {
                    // loadWebPage appends tokenQuery, which carries the app parameter (and the
                    // tokens when signed in).
                    mUrl = "https://company.example/app/contact-sales?"
                } else {
                    if (title.equals(resources.getString(R.string.terms_and_conditions), true)
                        || title.equals(resources.getString(R.string.terms_and_conditions), true)
                        || title.equals(resources.getString(R.string.end_user_license), true)
                    ) {
                        showStaticContent(title)
                        return
                    } else {
                        if (title.equals(resources.getString(R.string.terms_and_conditions), true)) {
                            mUrl = "https://www.company.example/terms-conditions"
                        } else {
                            if (title.equals(resources.getString(R.string.terms_of_use), true)) {
                                // cardTermsUrl is null when CARD_TERMS_URL was not passed, and
                                // loadWebPage then returns without loading anything for this
                                // title.
                                mUrl = cardTermsUrl
                            } else {
                                if (title.equals(resources.getString(R.string.privacy_policy), true)
                                    || title.equals(resources.getString(R.string.about_iDee), true)
                                ) {
                                    showStaticContent(title)
                                    return
                                } else {
                                    if (title.equals(requireActivity().resources.getString(R.string.request_to_add_an_institution), true)) {
                                        mUrl = institutionUrl
                                    } else {
                                        if (title.equals(requireActivity().resources.getString(R.string.claim_institution), true)) {
                                            mUrl = WebUrls.urls.ciUrl + AppUtils.buildUrlParams()
                                        } else {
                                            if (title.equals(requireActivity().resources.getString(R.string.contact_us), true)) {
                                                // Contact us shows the native row list in the scroll
                                                // view instead of a page; taps on the rows are
                                                // handled in onClick.
                                                webView.visibility = View.GONE
                                                scrollView.visibility = View.VISIBLE
                                                contactUsLayout.visibility = View.VISIBLE
                                                termsLayout.visibility = View.GONE
                                                termsBackground.visibility = View.GONE
                                                return

                                            } else {
                                                if (title.equals(requireActivity().resources.getString(R.string.delete_app_account), true)) {
                                                    mUrl =
                                                        AppUtils.getBaseRegionUrl() + "/user/account/delete/request?"
                                                } else {
                                                    // Titles that match no branch stop here, so no page
                                                    // is requested.
                                                    if (title.equals(requireActivity().resources.getString(R.string.learn_more), true)) {
                                                        mUrl = learnMoreUrl
                                                    } else return
                                                }

                                            }

                                        }
                                    }
                                    // mUrl can be null here when learnMoreUrl was not passed;
                                    // loadWebPage decides whether to skip or load.
                                    loadWebPage(webView, mUrl, true)
                                    return
                                }
                            }

                        }
                    }

                }
            }
            // Feedback, contact-sales and terms-of-use titles fall through to here.
            loadWebPage(webView, mUrl, false)
        } catch (e: Exception) {
            // Errors, including requireActivity throwing on a detached fragment, are logged rather
            // than rethrown.
            Logger.logException(e)
        }
    }

    /**
     * Loads a link in the WebView using the shared settings from AppUtils2 and hides this
     * fragment's menu items. When a page finishes on the custom scheme, the fragment hides the
     * WebView, pops itself off the back stack and passes the URL to AppUtils.openUrlOrStore.
     * Offline, cached copies are preferred over the network.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadInAppLink(link: String) {
        try {
            onStart2()

            webView.visibility = View.VISIBLE
            setMenuVisibility(false)
            webView.settings.let { AppUtils2.configureWebSettings(it) }
            webView.settings.setSupportMultipleWindows(true)
            webView.webChromeClient = AppUtils.createWebChromeClient()
            webView.webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    onPrepare()
                    setDialogCancelable(true)
                }

                // This overload is also called when a subresource fails, so onFinish can run while
                // the main page is still loading.
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    onFinish()
                }

                override fun onPageFinished(view: WebView, url: String) {
                    val scheme = Uri.parse(url).scheme
                    // Locale.ROOT keeps the scheme comparison independent of the device language.
                    if ("id123" == scheme!!.lowercase(Locale.ROOT)) {
                        webView.visibility = View.GONE
                        hideWebView()
                        activity!!.supportFragmentManager.popBackStack()
                        AppUtils.openUrlOrStore(activity, url)
                    }
                    // onFinish runs for every finished page, including the custom-scheme one after
                    // the fragment has been popped.
                    onFinish()
                }

            }
            // Online loads use the normal cache policy. Offline, cached resources are used even
            // when expired, and the network is tried only when nothing is cached.
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            if (!AppUtils.isNetworkConnected(activity)) {
                webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }

            webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
            webView.loadUrl(link)

        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Clears the shared companion flag as well as hiding the view; its only caller is the
     * custom-scheme branch in loadInAppLink.
     */
    private fun hideWebView() {
        flagSet = false
        webView.visibility = View.GONE
    }

    /**
     * Shows the WebView over the scroll view, installs a client, enables JavaScript, then loads
     * url with or without tokenQuery depending on the title group. url is the base address without
     * tokens: the error handler compares failing URLs against it, and its retry reloads it, so the
     * retry carries no token query.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadWebPage(webview: WebView, url: String?, isTerms: Boolean) {
        try {
            var mUrl = url
            val webSettings: WebSettings = webview.settings
            scrollView.visibility = View.GONE
            webView.visibility = View.VISIBLE
            webview.settings.setSupportMultipleWindows(true)
            webview.webChromeClient = AppUtils.createWebChromeClient()
            webview.webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    onPrepare()
                    setDialogCancelable(true)
                }

                // Here url is loadWebPage's base address, not the failing one. If cache-first mode
                // is already set and the base itself failed, a no-connection dialog pops the
                // fragment. If the failing URL with everything from "&ut=" removed equals the
                // base, the same kind of dialog appears. Otherwise the handler switches to
                // cache-first mode and reloads the base once.
                override fun onReceivedError(view: WebView, errCode: Int, description: String, failedUrl: String) {
                    var failedUrl = failedUrl
                    if (view.settings.cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && url == failedUrl) {
                        view.loadUrl("")
                        // isAdded guards the dialog, because activity resources are not reachable
                        // once the fragment is detached.
                        if (isAdded) {
                            ConfirmDialog(
                                activity,
                                activity!!.resources.getString(R.string.error_title),
                                activity!!.resources.getString(R.string.no_internet_connection),
                                activity!!.resources.getString(android.R.string.ok),
                                PopBackCallback(this@InfoWebViewFragment)
                            )
                        }
                    } else {
                        if (failedUrl.contains("&ut=")) {
                            // Example: base P and failing URL "P&ut=a&dt=b&app=c" split on "&ut="
                            // give P, which matches and raises the dialog.
                            failedUrl = Regex("&ut=").split(failedUrl, 0)
                                .toTypedArray()[0]
                        }
                        if (url == failedUrl) {
                            view.loadUrl("")
                            if (isAdded) {
                                ConfirmDialog(
                                    activity,
                                    activity!!.resources.getString(R.string.error_title),
                                    activity!!.resources.getString(R.string.no_internet_connection),
                                    activity!!.resources.getString(R.string.ok),
                                    PopBackCallbackAlt(this@InfoWebViewFragment)
                                )
                            }
                        } else {
                            // Switching the mode first means a second failure of the base address
                            // takes the first branch and shows the dialog instead of retrying
                            // again.
                            view.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                            if (null != url) view.loadUrl(url)
                        }
                    }
                    super.onReceivedError(view, errCode, description, failedUrl)
                }

                // Only with isTerms do custom-scheme and mailto links leave the WebView through
                // AppUtils.openUrl. Returning true cancels the WebView's own navigation, and false
                // lets it load the link itself.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val uri = Uri.parse(url)
                    if (uri != null) {
                        if (isTerms && "id123" == uri.scheme!!.lowercase(Locale.ROOT)) {
                            AppUtils.openUrl(activity, url)
                            return true
                        }
                        if (isTerms && "mailto" == uri.scheme!!.lowercase(Locale.ROOT)) {
                            AppUtils.openUrl(activity, url)
                            return true
                        } else {
                            return false
                        }
                    } else return false

                }

                override fun onPageFinished(view: WebView, url: String) {
                    onFinish()
                }
            }
            webSettings.javaScriptEnabled = true
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true)

            // Static-content titles, terms of use and learn more load their URL as given, with no
            // token query.
            if (title.equals(resources.getString(R.string.terms_and_conditions), true)
                || title.equals(resources.getString(R.string.privacy_policy), true)
                || title.equals(resources.getString(R.string.terms_and_conditions_not_amp), true)
                || title.equals(resources.getString(R.string.terms_of_use), true)
                || title.equals(resources.getString(R.string.about_iDee), true)
                || title.equals(resources.getString(R.string.learn_more), true)
            ) {
                if (mUrl == null) return
            } else {
                if (title.equals(resources.getString(R.string.request_to_add_an_institution), true)
                    || title.equals(resources.getString(R.string.claim_institution), true)
                    || title.equals(resources.getString(R.string.delete_app_account), true)
                ) {
                    // When signed in, the token query and the shared URL params are both appended.
                    // For example, the delete URL "…/user/account/delete/request?" becomes
                    // "…/request?ut=…&dt=…&app=…&<params>"; a url that already has parameters gets
                    // "&" before the tokens. When signed out, the url loads bare.
                    if (sessionPrefs.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                        webview.loadUrl(mUrl + (if (mUrl?.endsWith("?") == true) "" else "&") + tokenQuery + "&" + AppUtils.buildUrlParams())
                        Logger.logD("mUrl: %s", mUrl)
                        return
                    } else {
                        if (mUrl == null) return
                    }
                } else {
                    Logger.logD("mUrl: %s", mUrl)
                    // The remaining titles (feedback, contact sales) have URLs ending in "&" or
                    // "?", so tokenQuery is appended without a separator.
                    mUrl += tokenQuery
                }
            }
            webview.loadUrl(mUrl)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Matches three fixed labels ignoring case; any other label, including null, yields "5".
     */
    private fun getInstituteTypeCode(type: String?): String? {
        return when {
            type.equals("University/College", true) -> {
                "1"
            }
            type.equals("School (Pre K-12)", true) -> {
                "2"
            }
            type.equals("Business", true) -> {
                "3"
            }
            else -> {
                "5"
            }
        }
    }

    /**
     * Fills the native panel's header, body and review link for the given title and swaps the
     * WebView for the scroll view. Terms and terms of use share one set of texts, and any
     * unmatched title gets the about-us texts. The header chosen here is what onClick later reads
     * to pick the external page for the review link.
     */
    private fun showStaticContent(contentToShow: String) {
        try {
            if (contentToShow.equals(resources.getString(R.string.terms_and_conditions), true)
                || contentToShow.equals(resources.getString(R.string.terms_of_use), true)
            ) {
                nativeContentText.text = getString(R.string.terms_description)
                headerText.text = getString(R.string.terms)
                AppUtils.setAccessibilityDescription(headerText, getString(R.string.terms_heading) + getString(R.string.Heading))
                reviewReadText.text = getString(R.string.terms_of_service_agreement)
                AppUtils.setAccessibilityDescription(
                    reviewReadText,
                    getString(R.string.terms_of_service_agreement) + getString(R.string.link)
                )
                webView.visibility = View.GONE
                scrollView.visibility = View.VISIBLE
                contactUsLayout.visibility = View.GONE
                termsLayout.visibility = View.VISIBLE
            } else {
                if (contentToShow.equals(resources.getString(R.string.privacy_policy), true)) {
                    headerText.text = requireContext().resources.getString(R.string.privacy)
                    nativeContentText.text = requireContext().resources.getString(R.string.privacy_policy_native_content)
                    AppUtils.setAccessibilityDescription(headerText, getString(R.string.privacy) + getString(R.string.Heading))
                    reviewReadText.text = requireContext().resources.getString(R.string.read_our_full_privacy_policy)
                    AppUtils.setAccessibilityDescription(
                        reviewReadText,
                        getString(R.string.read_our_full_privacy_policy) + getString(R.string.link)
                    )
                    webView.visibility = View.GONE
                    scrollView.visibility = View.VISIBLE
                    contactUsLayout.visibility = View.GONE
                    termsLayout.visibility = View.VISIBLE
                } else {
                    if (contentToShow.equals(resources.getString(R.string.end_user_license), true)) {
                        // The header is upper-cased, but onClick compares ignoring case, so the
                        // review link still maps to the license page.
                        headerText.text = getString(R.string.end_user_license_header)
                            .uppercase(resources.configuration.locale)
                        AppUtils.setAccessibilityDescription(
                            headerText,
                            getString(R.string.end_user_license_header) + getString(R.string.Heading)
                        )
                        nativeContentText.text = requireContext().resources.getString(R.string.end_user_license_body)
                        reviewReadText.text = requireContext().resources.getString(R.string.end_user_license_agreement)
                        AppUtils.setAccessibilityDescription(
                            reviewReadText,
                            getString(R.string.end_user_license_agreement) + getString(R.string.link)
                        )
                        webView.visibility = View.GONE
                        scrollView.visibility = View.VISIBLE
                        contactUsLayout.visibility = View.GONE
                        termsLayout.visibility = View.VISIBLE
                    } else {
                        headerText.text = requireContext().resources.getString(R.string.about_us)
                        AppUtils.setAccessibilityDescription(headerText, getString(R.string.about_us) + getString(R.string.Heading))
                        nativeContentText.text = requireContext().resources.getString(R.string.about_uss_native_content)
                        reviewReadText.text = requireContext().resources.getString(R.string.learn_more)
                        AppUtils.setAccessibilityDescription(reviewReadText, getString(R.string.learn_more) + getString(R.string.link))
                        webView.visibility = View.GONE
                        scrollView.visibility = View.VISIBLE
                        contactUsLayout.visibility = View.GONE
                        termsLayout.visibility = View.VISIBLE
                    }
                }
            }
            termsBackground.visibility = View.VISIBLE
            val content = reviewReadText.text
            val content2 = SpannableString(content)
            val underlineSpan = UnderlineSpan()
            // The underline runs from 0 to the text's length, so it covers whichever link text the
            // branch above chose.
            content2.setSpan(underlineSpan, 0, reviewReadText.text.length, 0)
            reviewReadText.text = content2

        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Binds every lateinit view, so it must run before onPostResume, setupActionBar or any load
     * method touches them. The toolbar comes from the activity, not from the inflated layout. Each
     * contact row's accessibility description is its label followed by the button suffix.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        webView = (view!!.findViewById<View>(R.id.web_view_iDee_info) as WebView?)!!
        scrollView = (view.findViewById<View>(R.id.scrollview_without_web_view) as ScrollView?)!!
        contactUsLayout = (view.findViewById<View>(R.id.contact_us_layout) as LinearLayout?)!!
        termsLayout = (view.findViewById<View>(R.id.linear_for_term_of_use) as LinearLayout?)!!
        termsBackground = view.findViewById(R.id.bg_image_for_terms_of_use)
        reviewReadText = (view.findViewById<View>(R.id.text_review_read) as TextView?)!!
        nativeContentText = (view.findViewById<View>(R.id.native_content) as TextView?)!!
        headerText = (view.findViewById<View>(R.id.header_text) as TextView?)!!
        tableAppSupport = (view.findViewById<View>(R.id.table_app_support) as TableRow?)!!
        AppUtils.setAccessibilityDescription(tableAppSupport, getString(R.string.app_support) + getString(R.string.button))
        tableFeedback = (view.findViewById<View>(R.id.table_feedback) as TableRow?)!!
        AppUtils.setAccessibilityDescription(tableFeedback, getString(R.string.feedback) + getString(R.string.button))
        tableTalkToSales = (view.findViewById<View>(R.id.table_talk_to_sales) as TableRow?)!!
        AppUtils.setAccessibilityDescription(tableTalkToSales, getString(R.string.talk_to_sales) + getString(R.string.button))
        tableKnowledgeBase = (view.findViewById<View>(R.id.table_knowledge_base) as TableRow?)!!
        AppUtils.setAccessibilityDescription(tableKnowledgeBase, getString(R.string.knowledge_base) + getString(R.string.button))
    }

    /**
     * Call order matters: views are bound before listeners, the title must exist before
     * loadContent reads it, and tokenQuery must be built before loadWebPage appends it.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_idee_info_webview, container, false)
        onViewCreated2(view)
        onPostResume()
        setupActionBar()
        inAppLink = arguments?.getString("IN_APP_LINK")
        fromMoreOption = arguments?.getBoolean("IS_FROM_MORE_OPTION")
        sessionPrefs = SecurePreferences()
        appParam = if (!AppUtils.isNullOrEmpty("")) "YOUR_APP_ID&sub-app=" + getString(R.string.app_name) else (
                "YOUR_APP_ID" )
        val builder = StringBuilder()
        // A non-empty SUCCESS_DASHBOARD entry marks the user as signed in. Tokens are read per
        // region when CURRENT_REGION holds a value, and otherwise from the unscoped keys.
        if (sessionPrefs.getString(this.activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
            if (sessionPrefs.contains("CURRENT_REGION", context) && sessionPrefs.getString(context, "CURRENT_REGION") != "") {
                builder.append("ut=").append(
                    sessionPrefs.getStringForRegion(
                        this.activity,
                        "USER_TOKEN", sessionPrefs.getString(context, "CURRENT_REGION")
                    )
                )
                    .append("&dt=").append(
                        sessionPrefs.getStringForRegion(
                            this.activity,
                            "DEVICE_TOKEN", sessionPrefs.getString(context, "CURRENT_REGION")
                        )
                    )
                    .append("&app=")
            } else {
                builder.append("ut=").append(
                    sessionPrefs.getString(this.activity, "USER_TOKEN").toString()
                )
                    .append("&dt=").append(
                        sessionPrefs.getString(this.activity, "DEVICE_TOKEN")
                    )
                    .append("&app=")
            }
            builder.append(appParam)
        } else {
            builder.append("app=").append(appParam)
        }
        tokenQuery = builder.toString()

        // The !! means this path needs an arguments bundle; a true value also needs IN_APP_LINK.
        if (fromMoreOption!!) {
            loadInAppLink(inAppLink!!)
        } else loadContent(title)
        setHasOptionsMenu(true)
        AppUtils.hideKeyboard(activity)
        BaseActivity2.setFlag(false)
        return view
    }

    /**
     * Registers this fragment as the click handler for the review link and the four contact rows;
     * onViewCreated2 must already have bound these fields.
     */
    override fun onPostResume() {
        reviewReadText.setOnClickListener(this)
        tableAppSupport.setOnClickListener(this)
        tableFeedback.setOnClickListener(this)
        tableTalkToSales.setOnClickListener(this)
        tableKnowledgeBase.setOnClickListener(this)

    }

    /**
     * Needs an AppCompatActivity with a support action bar. If INFO_KEY is missing, the title
     * reads back as the text "null", which matches no case in loadContent, so no content loads.
     */
    fun setupActionBar() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(readArguments())
        // The title is read back as plain text before the bold span is applied, so comparisons
        // elsewhere see unstyled text.
        title = (activity as AppCompatActivity?)!!.supportActionBar!!.title.toString()
        val spannablet: Spannable = SpannableString(title)
        spannablet.setSpan(StyleSpan(Typeface.BOLD), 0, spannablet.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        (activity as AppCompatActivity?)?.supportActionBar?.setTitle(spannablet)
        // The toolbar is announced as a heading, with the title as its description.
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)

    }

    /**
     * The review link's target follows the header set by showStaticContent: terms, license and
     * privacy headers each have their own page, and any other header opens the about-us page. Each
     * of the four contact rows opens one fixed page through AppUtils.openUrlOrStore.
     */
    override fun onClick(view: View) {
        when (view.id) {


            R.id.text_review_read -> {
                val uri = when {
                    headerText.text.toString().equals(requireContext().resources.getString(R.string.terms), true) -> "https://company.example/terms"
                    headerText.text.toString().equals(requireContext().resources.getString(R.string.end_user_license_header), true) -> "https://www.company.example/terms/end-user-license/"
                    headerText.text.toString().equals(requireContext().resources.getString(R.string.privacy), true) -> "https://www.company.example/privacy/"
                    else -> "https://company.example/app/about-us"
                }
                AppUtils.openUrlOrStore(context, uri)
            }
            R.id.table_app_support -> AppUtils.openUrlOrStore(activity, "https://www.company.example/contact/support/?form=app")
            R.id.table_feedback -> AppUtils.openUrlOrStore(activity, "https://www.company.example/contact/give-feedback")
            R.id.table_talk_to_sales -> AppUtils.openUrlOrStore(activity, "https://www.company.example/contact/sales/")
            R.id.table_knowledge_base -> AppUtils.openUrlOrStore(context, "https://company.example/help/")

        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items added elsewhere, so this screen shows no menu items.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }
}
