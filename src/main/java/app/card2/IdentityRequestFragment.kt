/*
 * Shows an incoming identity request and sends the user's chosen answer back to the request's
 * callback URL as a signed token. When the view is built, the fragment binds its views, reads its
 * arguments and checks whether the scanned card has expired. After a 3000 ms delay it loads the
 * request claims from SessionHolder and makes a key pair. The card-data callback then sets the
 * match flags, fills the lists and adds one button per action. Tapping a live button builds a
 * reduced parameter map, signs it, posts it with the PEM public key, and the bus handlers switch
 * the screen to a result panel.
 */
package app.card2

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.utilities.RobotoRippleTextView
import auth.AuthResult
import auth.JwtCallback
import auth.JwtCallbackService
import auth.JwtResponseHolder
import auth.JwtUtils
import auth.SessionHolder
import io.id123.professionalid.R
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import app.card.Card
import app.prefs.SecurePreferences
import logging.Logger
import app.dashboard.db.DashboardDatabase
import com.google.gson.reflect.TypeToken
import com.squareup.otto.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import app.ui.RequestDetailsAdapter
import app.ui.ResponseDetailsAdapter
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppUtils
import app.util.ErrorMessages
import app.util.FieldCodec
import app.util.ReceiverRegistry
import app.util.UrlChecker
import app.analytics.AnalyticsTracker
import td.JwtIntentFilter
import td.JwtReceiver
import ue.Claims
import model.Organization

/**
 * The screen moves through four exclusive panels (request details, exchanged, denied, no card
 * data) plus a web view for HTML responses, and showResultState is the only place that switches
 * between them once results arrive.
 */
class IdentityRequestFragment : BaseProgressFragment(), JwtCallback, View.OnClickListener {

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var toolbar: Toolbar
    private lateinit var mScrollViewIdentityRequestData: ScrollView
    private lateinit var mRelativeLayoutIdentityRequestDataExchangeDenied: RelativeLayout
    private lateinit var mRelativeLayoutIdentityRequestDataExchange: RelativeLayout
    private lateinit var mRelativeLayoutNoCardDataFound: RelativeLayout
    private lateinit var mTextViewRequestDetails: TextView
    private lateinit var mLinearLayoutRequestDetail: LinearLayout
    private lateinit var mLinearLayoutInstituteInfo: LinearLayout
    private lateinit var mRecyclerViewViewPayloadData: RecyclerView
    private lateinit var mRecyclerViewIdentityPayloadData: RecyclerView
    private lateinit var mTextViewValueOfCallBackUrl: TextView
    private lateinit var mTextViewTemplateName: TextView
    private lateinit var mTextViewTitle: TextView
    private lateinit var mTextViewInfoSuccessMessage: TextView
    private lateinit var mTextViewInfoErrorMessage: TextView
    private lateinit var mLinearLayoutActionView: LinearLayout
    private lateinit var mTextViewDeclineButton: TextView
    private lateinit var mTextViewTopic: TextView
    private lateinit var mTextViewRequest: TextView
    private lateinit var mTextViewCardExpiredInfo: TextView
    private lateinit var mTextViewPublicKey: TextView
    private lateinit var mTextViewValueInstituteName: TextView
    private lateinit var mLinearIdentityParent: LinearLayout
    private lateinit var mTextViewSorryNoInfoText: TextView
    private lateinit var mTextViewPleaseHaveCorrectInfo: TextView
    private lateinit var mTextViewCards: TextView
    private lateinit var mIconOfSuccessError: ImageView
    private lateinit var mWebViewHtmlResponse: WebView
    /**
     * Claims of the pending request, copied from SessionHolder in loadRequestData; action buttons
     * are only added once this is non-null.
     */
    private var requestData: Claims? = null
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime; the decline and cards
     * buttons share it, so a tap on either blocks the other for 1000 ms.
     */
    private var lastClickTime: Long = 0
    /**
     * Set from the IS_FROM_VALID_SIGNATURE argument; when false, every action button is dimmed and
     * ignores taps.
     */
    private var isFromValidSignature = false
    private var isFromOtherBarCode = false
    /**
     * Filled by isCardExpired before the delayed load; when true, every action button is dimmed
     * and ignores taps.
     */
    private var isExpired = false
    /**
     * isMatched and isInvalid come from onCardDataReceived; buttons stay live only when isMatched
     * is false or isInvalid is true.
     */
    private var isMatched = false
    private var isInvalid = false
    /**
     * Limits the unsupported-link snackbar to one showing per fragment instance.
     */
    private var urlUnsupportedShown = false

    private val jwtCallbackService = JwtCallbackService()
    /**
     * Registered in sendCallback and released in onDestroy, which nulls it so it is never
     * unregistered twice.
     */
    private var receiver: JwtReceiver? = JwtReceiver()
    private val preferences = SecurePreferences()
    /**
     * Request payload flattened into nested maps and lists by renderPayload; buildActionParams
     * picks keys from it when an action is tapped.
     */
    private var payloadData: Map<String, Any?> = HashMap()
    /**
     * Requested fields handed over in onCardDataReceived; sent under the "requested" key of the
     * reply.
     */
    private var requestedData: Map<String, Any> = HashMap()
    private var scannerCardId: String? = ""
    private var selectedAction = ""

    /**
     * Turns the "actions" claim into a list of buttons. Example: a claim whose string form is
     * "[approve, decline]" loses its brackets, is split on commas and trimmed, and gives the
     * entries "approve" and "decline". An empty claim hides the decline button and yields a single
     * empty entry, which the loop skips.
     */
    private fun populateActionButtons(pending: Claims) {
        val action: String = pending.get("actions").toString()
            .replace("[", "")
            .replace("]", "")
        if (action.isEmpty())
            mTextViewDeclineButton.visibility = View.GONE

        val actions: Array<String> = if (action.contains(",")) {
            Regex(",").split(action, 0).map { it.trim() }.toTypedArray()
        } else {
            arrayOf(action)
        }

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // Each button's tag holds the FieldCodec result for its entry, and onActionClicked later
        // reads that tag back as the selected action.
        for (aMActionButtonArray: String in actions) {
            if (aMActionButtonArray.isNotEmpty()) {
                val robotoRegularTV = RobotoRippleTextView(activity, null)
                FieldCodec.getFirstLatterCapitalized(aMActionButtonArray)
                robotoRegularTV.text =
                    FieldCodec.getFirstLatterCapitalized(aMActionButtonArray).uppercase()
                robotoRegularTV.tag = FieldCodec.getFirstLatterCapitalized(aMActionButtonArray)
                robotoRegularTV.textSize = AppUtils.dpToPxTyped(activity, 17f).toFloat()
                robotoRegularTV.setTextColor(
                    resources.getColor(R.color.normal_button_text_color)
                )
                robotoRegularTV.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                robotoRegularTV.setBackgroundResource(R.drawable.btn_round_corner_blue)
                // Devices whose name contains "Chrom" get a fixed 20 px padding; all other devices
                // get 14 dp of padding above and below.
                if (AppUtils.getDeviceName().contains("Chrom")) {
                    robotoRegularTV.setPadding(20, 20, 20, 20)
                } else {
                    robotoRegularTV.setPadding(
                        AppUtils.dpToPxRounded(requireActivity(), 0),
                        AppUtils.dpToPxRounded(activity, 14),
                        AppUtils.dpToPxRounded(requireActivity(), 0),
                        AppUtils.dpToPxRounded(requireActivity(), 14)
                    )
                }
                robotoRegularTV.gravity = Gravity.CENTER

                // A button is fully opaque only when the signature is valid, the card is not
                // expired, and either the card did not match or its format was invalid. Every
                // other case uses 0.5 alpha. onActionClicked applies the same test, so the dimmed
                // look matches the buttons that ignore taps.
                if (isFromValidSignature && !isExpired) {
                    if (isFromValidSignature) {
                        if (!isMatched || isInvalid)
                            robotoRegularTV.alpha = 1.0f
                        else
                            robotoRegularTV.alpha = 0.5f
                    }
                } else {
                    robotoRegularTV.alpha = 0.5f
                }

                // One LayoutParams object is shared by all buttons, so each gets the same 20 px
                // top margin.
                layoutParams.setMargins(0, 20, 0, 0)
                robotoRegularTV.layoutParams = layoutParams
                mLinearLayoutActionView.addView(robotoRegularTV)
                val noTap1: String =
                    aMActionButtonArray + " " + resources.getString(R.string.id123_dim_button)
                // Dimmed buttons get the dim-button string added to their spoken label, so screen
                // readers report that they cannot be used.
                if (robotoRegularTV.alpha == 0.5f)
                    robotoRegularTV.contentDescription = noTap1
                else
                    robotoRegularTV.contentDescription = aMActionButtonArray
                robotoRegularTV.setOnClickListener {
                    onActionClicked(this, robotoRegularTV, it)
                }
            }
        }
    }

    /**
     * Checks the same conditions that set the button alpha, so a tap on a dimmed button does
     * nothing. On a live button it stores the tag as selectedAction, builds the reply parameters
     * and signs them. Any exception from the signing path, including a missing key pair or missing
     * claims, ends in the catch here and is only logged.
     */
    private fun onActionClicked(
        identityRequestFragment: IdentityRequestFragment,
        robotoRegularTV: RobotoRippleTextView,
        it: View
    ) {
        try {
            if (identityRequestFragment.isFromValidSignature && !identityRequestFragment.isExpired) {
                if (!identityRequestFragment.isMatched || identityRequestFragment.isInvalid) {
                    val selectedAction: String = robotoRegularTV.tag.toString()
                    this@IdentityRequestFragment.selectedAction = selectedAction
                    val actionParams = buildActionParams(payloadData, selectedAction)
                    val pendingRequest: Claims? = SessionHolder.getInstance()?.claims
                    submitSignedRequest(pendingRequest!!, actionParams)
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Without arguments the defaults stay in place: scannerCardId is empty and both flags are
     * false.
     */
    private fun readArguments() {
        if (arguments != null) {
            scannerCardId = requireArguments().getString("SCANNER_CARD_ID")
            isFromValidSignature = requireArguments().getBoolean("IS_FROM_VALID_SIGNATURE")
            isFromOtherBarCode = requireArguments().getBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT")
        }
    }

    /**
     * Fills the header fields from the session claims, hiding the topic and request views when
     * their claims are absent. It then stores the claims back into SessionHolder and renders the
     * payload list. The callback URL view keeps its layout text when the claim is missing.
     */
    private fun loadRequestData() {
        val template = SessionHolder.getInstance()?.token
        // Treats null, empty and the literal string "null" all as absent, and hides the template
        // name in those cases.
        if (!template.isNullOrEmpty() && template.isNotEmpty() && template != "null") {
            mTextViewTemplateName.text = SessionHolder.getInstance()!!.token
        } else {
            mTextViewTemplateName.visibility = View.GONE
        }
        requestData = SessionHolder.getInstance()?.claims
        val payload: Claims? = requestData

        if (payload != null) {
            if (payload.get("callbackURL") != null) {
                val callbackUrl: String =
                    resources.getString(R.string.call_back_url_with_msg) + "\n" + payload.get("callbackURL")
                mTextViewValueOfCallBackUrl.text = callbackUrl
            }

            if (payload.get("topic") != null) {
                mTextViewTopic.text = payload.get("topic").toString()
            } else {
                mTextViewTopic.visibility = View.GONE
            }

            if (payload.get("request") != null) {
                mTextViewRequest.text = payload.get("request").toString()
            } else {
                mTextViewRequest.visibility = View.GONE
            }

            SessionHolder.getInstance()?.claims = payload

            renderPayload(payload)
        }
    }

    /**
     * Serializing with serializeNulls keeps claims whose value is null as JSON null, so jsonToMap
     * keeps those keys with null values and they still appear in the list.
     */
    private fun renderPayload(payload: Claims) {
        val payloadJsonString = GsonBuilder().serializeNulls().create().toJson(payload)
        val payloadJson = JSONObject(payloadJsonString)
        payloadData = jsonToMap(payloadJson)
        setupRecycler(payloadData, mRecyclerViewViewPayloadData, true)
    }

    /**
     * Copies only four keys from the payload into the reply. "actions" becomes a one-element array
     * holding the chosen action, "requested" is replaced by requestedData, and "topic" and
     * "responseFormat" keep their values. Example: {topic: "t", actions: [...], iss: "x"} with
     * "approve" chosen gives {actions: ["approve"], topic: "t"}. A key missing from the payload is
     * left out, even "requested". A null payload gives an empty map.
     */
    private fun buildActionParams(
        payloadData: Map<String, Any?>?,
        selectedAction: String
    ): Map<String, Any?> {
        val params: MutableMap<String, Any?> = HashMap()
        if (payloadData != null) {
            for ((key, value) in payloadData) {
                when (key) {
                    "actions" -> params[key] = arrayOf<String>(
                        selectedAction
                    )
                    "requested" -> params[key] = requestedData
                    "topic", "responseFormat" -> params[key] = value
                }
            }
        }
        return params
    }

    // Converts a JSON object into nested maps and lists; JSON nulls become null values
    private fun jsonToMap(json: JSONObject): Map<String, Any?> {
        val retMap: MutableMap<String, Any?> = HashMap()
        try {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                var value: Any? = null
                if (!json.isNull(key)) {
                    value = json.get(key)
                }
                if (value is JSONObject) {
                    value = jsonToMap(value)
                } else if (value is JSONArray) {
                    val list = ArrayList<Any>()
                    val array: JSONArray = value
                    for (i in 0 until array.length()) {
                        var item: Any = array[i]
                        if (item is JSONObject) {
                            item = jsonToMap(item)
                        }
                        list.add(item)
                    }
                    retMap[key] = list
                    continue
                }
                retMap[key] = value
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return retMap
    }

    /**
     * Returns false when the card id is null, empty or "null", when no field data is stored for
     * the default region, or when no card matches. Otherwise it converts the first card whose id
     * matches, ignoring case, with Boolean.valueOf on its expired value.
     */
    private fun isCardExpired(databaseHelper: DashboardDatabase, cardId: String?): Boolean {
        if (!cardId.isNullOrEmpty() && cardId.isNotEmpty() && cardId != "null") {
            val regionCode = preferences.getString(context, "DEFAULT_REGION")
            val jsonArray = databaseHelper.getCardFieldsJson(regionCode)
            var mCardData: ArrayList<Card> = ArrayList()
            if (jsonArray != null) {
                val typeToken = object : TypeToken<ArrayList<Card?>?>() {}.type
                mCardData = Gson().fromJson(jsonArray.toString(), typeToken)
            }
            for (i in mCardData.indices) {
                if (mCardData[i].id.equals(cardId, ignoreCase = true)) {
                    return java.lang.Boolean.valueOf(mCardData[i].expired)
                }
            }
        }
        return false
    }

    /**
     * Runs after the 3000 ms delay from createContentView: load the claims, then make a fresh key
     * pair for submitSignedRequest to read from SessionHolder, then call onFinish. A failure while
     * making the key pair is logged separately, so onFinish still runs.
     */
    private fun loadDataAfterDelay(identityRequestFragment: IdentityRequestFragment) {
        try {
            identityRequestFragment.loadRequestData()
            try {
                SessionHolder.getInstance()?.keyPair = JwtUtils().generateKeyPair()
            } catch (e: Exception) {
                Logger.logError(e)
            }
            identityRequestFragment.onFinish()
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Wraps the public key in PEM markers and signs the reply from the pending header and payload
     * plus the chosen parameters. On API 26 and above, java.util.Base64 gives one unbroken line.
     * Below that, android.util.Base64 with DEFAULT breaks lines every 76 characters and ends with
     * a newline. Without a callbackURL claim nothing is sent and a generic error snackbar appears.
     */
    private fun submitSignedRequest(pending: Claims, params: Map<String, Any?>) {
        val publicKey: RSAPublicKey = SessionHolder.getInstance()?.keyPair?.public as RSAPublicKey
        val privateKey: RSAPrivateKey = SessionHolder.getInstance()!!.keyPair?.private as RSAPrivateKey
        val encodedPublic = publicKey.encoded
        val publicKeyString: String = """
                    -----BEGIN PUBLIC KEY-----
                    ${
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Base64.getEncoder().encodeToString(encodedPublic)
            else
                android.util.Base64.encodeToString(encodedPublic, android.util.Base64.DEFAULT)
            }
                    -----END PUBLIC KEY-----
                    """.trimIndent()
        val jwt: String = JwtUtils().createSignedToken(
            pending.getHeader(),
            pending.getPayload(),
            privateKey,
            params
        )
        if (pending.get("callbackURL") != null) {
            sendCallback(pending.get("callbackURL").toString(), publicKeyString, jwt)
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                resources.getString(R.string.oops_something_went_wrong),
                true
            )
        }
    }

    /**
     * A valid URL registers the receiver first, then sends the token only if the device is online.
     * When offline, nothing is sent and no message is shown. An invalid URL shows the
     * unsupported-link snackbar once.
     */
    private fun sendCallback(callback: String, publicKey: String, jwt: String) {
        if (URLUtil.isValidUrl(callback)) {
            val filter = JwtIntentFilter().create()
            ReceiverRegistry(activity).instance.registerReceiver(receiver, filter)
            if (AppUtils.isNetworkConnected(activity)) {
                jwtCallbackService.requestJwt(callback, publicKey, jwt, this)
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_VERIFY_JWT, "status", "attempt")
            }
        } else {
            if (!urlUnsupportedShown) {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    resources.getString(R.string.unsupported_link),
                    true
                )
                urlUnsupportedShown = true
            }
        }
    }

    /**
     * With isResultState false it picks the pre-exchange view. The other-barcode case shows the
     * error panel with the invalid-payload text. An empty scannerCardId together with isRequest
     * shows the no-card panel and marks the app state verified. Otherwise the details scroll view
     * is shown. With isResultState true it marks the state verified and picks a panel from the
     * status.
     */
    private fun showResultState(
        isResultState: Boolean,
        isRequest: Boolean,
        isOtherBarcode: Boolean,
        status: String?,
        message: String?,
        title: String?
    ) {
        if (!isResultState) {
            //show details before exchange
            if (isOtherBarcode) {
                mScrollViewIdentityRequestData.visibility = View.GONE
                mRelativeLayoutIdentityRequestDataExchange.visibility = View.GONE
                mRelativeLayoutIdentityRequestDataExchangeDenied.visibility = View.GONE
                mWebViewHtmlResponse.visibility = View.GONE
                mTextViewSorryNoInfoText.text = requireActivity().resources.getString(R.string.error_title)
                mTextViewPleaseHaveCorrectInfo.text = resources.getString(R.string.invalid_payload)
                mRelativeLayoutNoCardDataFound.visibility = View.VISIBLE
                return
            } else {
                if (AppUtils.isNullOrEmpty(scannerCardId) && isRequest) {
                    /* No card data found. IsVerified true */
                    AppState.getInstance()!!.isVerified = true
                    mScrollViewIdentityRequestData.visibility = View.GONE
                    mRelativeLayoutIdentityRequestDataExchange.visibility = View.GONE
                    mRelativeLayoutIdentityRequestDataExchangeDenied.visibility = View.GONE
                    mWebViewHtmlResponse.visibility = View.GONE
                    mRelativeLayoutNoCardDataFound.visibility = View.VISIBLE
                    return
                } else {
                    mScrollViewIdentityRequestData.visibility = View.VISIBLE
                    mRelativeLayoutIdentityRequestDataExchange.visibility = View.GONE
                    mRelativeLayoutIdentityRequestDataExchangeDenied.visibility = View.GONE
                    mWebViewHtmlResponse.visibility = View.GONE
                }
            }
        } else {
            //show details after i.e. results
            AppState.getInstance()!!.isVerified = true
            // Only a case-insensitive "success" status shows the exchanged panel; missing title or
            // message fall back to the default strings.
            if (status.equals("success", ignoreCase = true)) {
                mScrollViewIdentityRequestData.visibility = View.GONE
                mRelativeLayoutIdentityRequestDataExchange.visibility = View.VISIBLE
                if (AppUtils.isNullOrEmpty(title)) {
                    mTextViewTitle.text =  requireActivity().resources.getString(R.string.identity_data_exchanged)
                } else {
                    mTextViewTitle.text = title
                }
                if (AppUtils.isNullOrEmpty(message))
                    mTextViewInfoSuccessMessage.text =
                        resources.getString(R.string.your_id_info_submitted_successfully)
                else
                    mTextViewInfoSuccessMessage.text = message
                mRelativeLayoutIdentityRequestDataExchangeDenied.visibility = View.GONE
                mWebViewHtmlResponse.visibility = View.GONE
            } else {
                // A message that UrlChecker counts as an error code goes into the web view through
                // loadHtml, and every other panel is hidden.
                if (UrlChecker.isErrorCode(message)) {
                    mScrollViewIdentityRequestData.visibility = View.GONE
                    mRelativeLayoutIdentityRequestDataExchange.visibility = View.GONE
                    mRelativeLayoutIdentityRequestDataExchangeDenied.visibility = View.GONE
                    mWebViewHtmlResponse.visibility = View.VISIBLE
                    mRelativeLayoutNoCardDataFound.visibility = View.GONE
                    loadHtml(mWebViewHtmlResponse, message)
                    return
                }
                mScrollViewIdentityRequestData.visibility = View.GONE
                mRelativeLayoutIdentityRequestDataExchange.visibility = View.GONE
                if (AppUtils.isNullOrEmpty(title)) {
                    mTextViewTitle.text = resources.getString(R.string.jwt_error_title_failed)
                } else {
                    mTextViewTitle.text = title
                }
                if (AppUtils.isNullOrEmpty(message)){
                    mTextViewInfoErrorMessage.text = resources.getString(R.string.jwt_error_message_failed)
                } else {
                    mTextViewInfoErrorMessage.text = message
                }
                mRelativeLayoutIdentityRequestDataExchangeDenied.visibility = View.VISIBLE
                mWebViewHtmlResponse.visibility = View.GONE
            }
        }
        // Reached by every branch that does not return early, so the no-card panel is hidden
        // whenever another panel was chosen.
        mRelativeLayoutNoCardDataFound.visibility = View.GONE
    }

    /**
     * With isRequest true the list uses ResponseDetailsAdapter, which gets the card id and this
     * fragment. Otherwise it uses the plain RequestDetailsAdapter. A new LinearLayoutManager and
     * adapter replace any earlier ones on every call.
     */
    private fun setupRecycler(payload: Map<String, Any?>, recycler: RecyclerView, isRequest: Boolean) {
        val context = requireActivity().applicationContext
        val layoutManager = LinearLayoutManager(context)
        recycler.layoutManager = layoutManager
        val adapter = if (isRequest) ResponseDetailsAdapter(
            activity,
            scannerCardId,
            payload,
            this
        ) else RequestDetailsAdapter(activity, payload)
        recycler.adapter = adapter
        recycler.isNestedScrollingEnabled = true
    }

    /**
     * Bolds the whole title by spanning from 0 to its length, and marks the toolbar as an
     * accessibility heading with the same text.
     */
    private fun setToolbarTitle(title: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val text: Spannable = SpannableString(title)
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(text)
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadHtml(webView: WebView?, message: String?) {
        try {
            webView!!.visibility = View.VISIBLE
            webView.settings
            webView.settings.setSupportMultipleWindows(true)
            webView.webChromeClient = AppUtils.createWebChromeClient()
            webView.webViewClient =
                object : WebViewClient() {
                    // Each page finish calls onFinish and each page start calls onStart2,
                    // onPrepare and setDialogCancelable(true), so every navigation inside the web
                    // view drives the fragment's progress state.
                    override fun onPageFinished(view: WebView, url: String) {
                        this@IdentityRequestFragment.onFinish()
                    }

                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                        this@IdentityRequestFragment.onStart2()
                        this@IdentityRequestFragment.onPrepare()
                        this@IdentityRequestFragment.setDialogCancelable(true)
                    }

                    @Suppress("deprecation")
                    override fun onReceivedError(
                        view: WebView,
                        errorCode: Int,
                        description: String,
                        failingUrl: String
                    ) {
                        // When the failing URL equals the message, it clears the view and shows
                        // the no-connection dialog, whether or not cache mode is already
                        // LOAD_CACHE_ELSE_NETWORK. Any other failure switches to
                        // LOAD_CACHE_ELSE_NETWORK and loads the message as a URL.
                        if (view.settings.cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && message == failingUrl) {
                            view.loadUrl("")
                            AppDialogs(
                                activity,
                                resources.getString(R.string.error_title),
                                resources.getString(R.string.no_internet_connection),
                                activity!!.resources.getString(android.R.string.ok),
                                object : ActionCallback {
                                    override fun onResult(
                                        resultCode: Int,
                                        selectData: String,
                                        selectDataUrl: String,
                                        organization: Organization
                                    ) {
                                    }

                                    override fun onMessage(message: CharSequence) {}
                                    override fun onCancel() {}
                                    override fun onDone() {}
                                }
                            )
                        } else if (message == failingUrl) {
                            view.loadUrl("")
                            AppDialogs(
                                activity,
                                resources.getString(R.string.error_title),
                                resources.getString(R.string.no_internet_connection),
                                activity!!.resources.getString(android.R.string.ok),
                                object : ActionCallback {
                                    override fun onResult(
                                        resultCode: Int,
                                        selectData: String,
                                        selectDataUrl: String,
                                        organization: Organization
                                    ) { }

                                    override fun onMessage(message: CharSequence) {}
                                    override fun onCancel() {}
                                    override fun onDone() {}
                                }
                            )
                        } else {
                            view.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                            if (message != null) {
                                view.loadUrl(message)
                            }
                        }
                        super.onReceivedError(view, errorCode, description, failingUrl)
                    }
                }
            webView.settings.javaScriptEnabled =  true
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            if (message != null) {
                // The empty base and history URLs mean the HTML is loaded without a page origin.
                webView.loadDataWithBaseURL("", message, "text/html", "UTF-8", "")
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /*---------------------------------- Callback Interface ---------------------------------------*/

    override fun onCardDataReceived(
        cardData: Map<String, Any>,
        requested: Map<String, Any>,
        isMatched: Boolean,
        isInvalidFormat: Boolean
    ) {
        // The flags are stored before the buttons are built, because populateActionButtons and
        // onActionClicked both read them.
        this@IdentityRequestFragment.isMatched = isMatched
        this@IdentityRequestFragment.isInvalid = isInvalidFormat
        // The error icon shows when the signature is not valid, the card is expired, or the card
        // matched in a valid format; only the remaining cases get the success icon.
        val unsuccess = !isFromValidSignature ||
                (isMatched && !isInvalidFormat) || isExpired
        mIconOfSuccessError.setImageResource(
            if (unsuccess) R.drawable.ic_cancel_circle_error
            else R.drawable.ic_check_circle_success
        )
        // An expired card shows the label with its layout text. A matched card in valid format
        // shows the label with the card-does-not-match message. Otherwise the label is hidden.
        if (isExpired) {
            mTextViewCardExpiredInfo.visibility = View.VISIBLE
        } else if (isMatched && !isInvalidFormat) {
            mTextViewCardExpiredInfo.visibility = View.VISIBLE
            mTextViewCardExpiredInfo.text = requireActivity().resources.getString(R.string.jwt_error_message_sorry_no_info_card_does_not_match)
        } else {
            mTextViewCardExpiredInfo.visibility = View.GONE
        }
        // requestedData must be set here before any action button exists, because
        // buildActionParams copies it into the reply.
        requestedData = requested
        setupRecycler(cardData, mRecyclerViewIdentityPayloadData, false)
        // isMatched is passed as the isRequest argument, so the no-card panel appears only when
        // the card id is empty and isMatched is true.
        showResultState(false, isMatched, isFromOtherBarCode, null, null, null)
        val payload: Claims? = requestData
        if (payload != null) {
            populateActionButtons(payload)
        }
    }

    override fun onViewCreated2(view: View?) {
       // The toolbar comes from the host activity's layout, not from this fragment's inflated
       // view.
       toolbar = requireActivity().findViewById(R.id.toolbar)
       mScrollViewIdentityRequestData = view!!.findViewById(R.id.scroll_view_identity_request_data)
       mRelativeLayoutIdentityRequestDataExchangeDenied = view.findViewById(R.id.identity_request_data_exchange_denied)
       mRelativeLayoutIdentityRequestDataExchange = view.findViewById(R.id.identity_request_data_exchange)
       mRelativeLayoutNoCardDataFound = view.findViewById(R.id.relativeLayout_no_card_data_found)
       mTextViewRequestDetails = view.findViewById(R.id.text_request_details)
       mLinearLayoutRequestDetail = view.findViewById(R.id.linear_request_detail)
       mLinearLayoutInstituteInfo = view.findViewById(R.id.linear_institute_info)
       mRecyclerViewViewPayloadData = view.findViewById(R.id.recycler_view_payload_data)
       mRecyclerViewIdentityPayloadData = view.findViewById(R.id.recycler_identity_request_data)
       mTextViewValueOfCallBackUrl = view.findViewById(R.id.text_value_of_call_back_url)
       mTextViewTemplateName = view.findViewById(R.id.text_template_name)
       mTextViewTitle = view.findViewById(R.id.text_info_title)
       mTextViewInfoSuccessMessage = view.findViewById(R.id.text_info_success_message)
       mTextViewInfoErrorMessage = view.findViewById(R.id.text_info_error_message)
       mLinearLayoutActionView = view.findViewById(R.id.linear_action_view)
       mTextViewDeclineButton = view.findViewById(R.id.decline_button)
       mTextViewTopic = view.findViewById(R.id.text_topic)
       mTextViewRequest = view.findViewById(R.id.text_request)
       mTextViewCardExpiredInfo = view.findViewById(R.id.text_label_expired_info)
       mTextViewPublicKey = view.findViewById(R.id.text_value_public_key)
       mTextViewValueInstituteName = view.findViewById(R.id.text_value_institute_name)
       mTextViewSorryNoInfoText = view.findViewById(R.id.sorry_no_info_text)
       mTextViewPleaseHaveCorrectInfo = view.findViewById(R.id.please_have_correct_info)
       mIconOfSuccessError = view.findViewById(R.id.icon_of_success_error)
       mWebViewHtmlResponse = view.findViewById(R.id.web_view_html)
       coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
       mLinearIdentityParent = view.findViewById(R.id.linear_identity_parent)
       mTextViewCards = view.findViewById(R.id.text_view_cards)
    }

    /**
     * Order matters here. Views are bound before onPostResume attaches listeners to them.
     * readArguments runs before isFromOtherBarCode and scannerCardId are read. isExpired is set
     * before the delayed load, so the buttons built later see it. The other-barcode path skips
     * loading the claims and the key pair entirely.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_scanner_identity_request, container, false)
        onViewCreated2(view)
        onPostResume()
        val databaseHelperDashBoardInfo = DashboardDatabase.getInstance(activity)
        val title: String = requireActivity().resources.getString(R.string.request_identity)
        setToolbarTitle(title)
        setHasOptionsMenu(true)
        readArguments()
        // Set once with the layout's institute text and set again at 670 after the name is filled
        // from the session token.
        mLinearLayoutInstituteInfo.contentDescription = (resources.getString(R.string.institution_name)) + mTextViewValueInstituteName.text
        if (isFromOtherBarCode) {
            showResultState(false, false, true, null, null, null)
        } else {
            isExpired = isCardExpired(databaseHelperDashBoardInfo, scannerCardId)
            mTextViewValueInstituteName.text = AppUtils.toTitleCase(SessionHolder.getInstance()?.token)
            mLinearLayoutInstituteInfo.contentDescription = (resources.getString(R.string.institution_name)) + mTextViewValueInstituteName.text

            /* ------------------- Show Progress and then Load Data After Sometime ------------------- */

            onStart2()
            onPrepare()

            val identityRequestFragment: IdentityRequestFragment = this@IdentityRequestFragment
            // The data loads 3000 ms after the progress display starts, on a Handler bound to the
            // calling thread's looper.
            Handler().postDelayed({ loadDataAfterDelay(identityRequestFragment) }, 3000)
        }
        return view
    }

    /**
     * Listeners are attached here, and createContentView calls this directly right after binding,
     * so all five views must already be bound.
     */
    override fun onPostResume() {
        mTextViewDeclineButton.setOnClickListener(this)
        mLinearIdentityParent.setOnClickListener(this)
        mTextViewRequestDetails.setOnClickListener(this)
        mTextViewCards.setOnClickListener(this)
        mTextViewPublicKey.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.decline_button -> {
                // Ignores a second tap within 1000 ms. Example: with lastClickTime at 5000 ms, a
                // tap at 5600 ms returns early and a tap at 6100 ms proceeds.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return
                lastClickTime = SystemClock.elapsedRealtime()

                // Marks the app state paused before finishing with an OK result.
                AppState.getInstance()!!.isPaused = true
                AppUtils.finishWithOk(activity)
            }
            R.id.text_request_details -> {
                mLinearLayoutRequestDetail.visibility = View.VISIBLE
                val title: String =
                    requireActivity().resources.getString(R.string.request_details)
                setToolbarTitle(title)
            }
            R.id.text_value_public_key -> {
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_SHOW_PUBLIC_KEY, null, null)
                // Shows the public key string held in SessionHolder, which is not the PEM string
                // built in submitSignedRequest. A null key reaches the dialog as null.
                val publicKey: String? = SessionHolder.getInstance()?.publicKeyString
                AppDialogs(
                    activity,
                    resources.getString(R.string.public_key_title),
                    publicKey,
                    requireActivity().resources.getString(R.string.copy),
                    requireActivity().resources.getString(android.R.string.cancel),
                    object : ActionCallback {
                        override fun onResult(activityResult: Int, selectData: String, selectDataUrl: String, organization: Organization) {}

                        override fun onMessage(message: CharSequence) {}

                        // Copying to the clipboard and its analytics event run from the callback's
                        // onCancel, and onDone does nothing.
                        override fun onCancel() {
                            AppUtils.copyToClipboard(
                                activity,
                                publicKey,
                                resources.getString(R.string.public_key_title)
                            )
                            AnalyticsTracker.logEvent(
                                AnalyticsTracker.EVENT_COPY_PUBLIC_KEY,
                                null,
                                null
                            )
                        }

                        override fun onDone() {}
                    }
                )
            }
            R.id.text_view_cards -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return
                lastClickTime = SystemClock.elapsedRealtime()

                AppState.getInstance()!!.isPaused = true
                // A non-empty SUCCESS_DASHBOARD preference sends the user to the dashboard;
                // otherwise they go to the add-card welcome screen.
                val isRegistered =
                    preferences.getString(context, "SUCCESS_DASHBOARD").isNotEmpty()
                if (isRegistered) AppUtils.startActivityAndFinish(activity, DashboardNativeActivity::class.java)
                else AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
            }
        }
    }

    /**
     * The receiver is registered only when a reply is sent, and the null check skips unregistering
     * when it was never needed or was already released.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (receiver != null) {
            ReceiverRegistry(activity).instance.unregisterReceiver(receiver)
            receiver = null
        }
    }

    /**
     * Otto bus handler for failed replies. A code found in the blocked list unlinks the device
     * with a delay if the user has registered, or shows a snackbar with the mapped error message
     * if not. Any other code goes to the denied or HTML result panel.
     */
    @Subscribe
    fun onJsonWebTokenDataErrorEvent(jwtCallBackErrorEvent: AuthResult) {
        if (ErrorMessages().getBlockedCodes().contains(jwtCallBackErrorEvent.export())) {
            val isRegistered =
                preferences.getString(
                    activity,
                    "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            if (isRegistered) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    preferences,
                    jwtCallBackErrorEvent.export(),
                    jwtCallBackErrorEvent.getErrorMessage(),
                    coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity,
                        jwtCallBackErrorEvent.export(),
                        jwtCallBackErrorEvent.getErrorMessage()
                    ),
                    true
                )
            }
        } else {
            showResultState(
                true, false, isFromOtherBarCode, jwtCallBackErrorEvent.getStatus(),
                jwtCallBackErrorEvent.getErrorMessage(), null
            )
        }
    }

    @Subscribe
    fun onJsonWebTokenDataResponseEvent(jwtCallBackUrlResponseEvent: JwtResponseHolder) {
        val jwtResponse = jwtCallBackUrlResponseEvent.getJwtResponse()
        if (jwtResponse.errorMessage.equals("success", ignoreCase = true)) {
            showResultState(
                true, false, isFromOtherBarCode, jwtResponse.getErrorMessage(),
                jwtResponse.getErrorCode(),
                jwtResponse.status
            )
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_VERIFY_JWT, "status", "success")
        } else if (jwtResponse.errorCode != null) {
            if (UrlChecker.isErrorCode(jwtResponse.errorCode)) {
                showResultState(
                    true, false, isFromOtherBarCode, jwtResponse.getErrorMessage(),
                    jwtResponse.getErrorCode(),
                    jwtResponse.status
                )
                // Logs the failure with the error code as its cause; the non-error-code branch
                // below shows the same panel without any event.
                val eventData: HashMap<String, Any> = HashMap()
                eventData["status"] = "failure"
                eventData["cause"] = jwtResponse.getErrorCode()
                AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_VERIFY_JWT, eventData)
            } else {
                showResultState(
                    true, false, isFromOtherBarCode, jwtResponse.getErrorMessage(),
                    jwtResponse.getErrorCode(),
                    jwtResponse.status
                )
            }
        } else {
            showResultState(
                true, false, isFromOtherBarCode, jwtResponse.getErrorMessage(),
                jwtResponse.getErrorCode(),
                jwtResponse.status
            )
        }
    }

    companion object {
        /**
         * JvmField exposes this tag to Java as a plain static field, with no getter.
         */
        @JvmField
        var tag = "BarCodeScannerIdentityRequest"
    }
}
