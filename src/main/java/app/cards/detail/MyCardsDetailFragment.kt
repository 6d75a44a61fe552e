/*
 * Shows one card's details and runs its edit and delete flows. The edit button calls showCard,
 * which either opens CardEditFragment directly or submits the card through CardSubmitter; the
 * outcome arrives through the Otto @Subscribe handlers, which open a follow-up fragment or show a
 * snackbar. Delete goes through a dialog and requestEmailCode. A later showMessage call stores the
 * message and asks PlayIntegrityApi for a token. onResult then sends unlinkCard using that token.
 * The flows share the card, prefs, mValue and the AppSession flags, so showMessage must run before
 * onResult.
 */
package app.cards.detail

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.account.AuthPresenter
import app.account.CheckUserSuccess
import app.account.LoginEmailDataErrorEvent
import app.account.PlayIntegrityApi
import app.account.ProgressListener
import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import app.cache.CardDetailErrorEvent
import app.cache.CardResult
import app.cache.CardSubmitter
import app.cache.CardSuccess
import app.cache.CardView2
import app.cache.ItemCache
import app.card.Card
import app.card2.BaseProgressFragment
import app.card2.CardEditFragment
import app.card2.CardFormFragment2
import app.dashboard.db.DashboardDatabase
import app.dashboard2.DashboardUtils
import model.CardResponse
import model.Organization
import app.prefs.SecurePreferences
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppState
import app.util.AppUtils
import app.util.DeviceIdProvider
import com.dorbedex.dorbedex.AppState as AppSession
import com.dorbedex.dorbedex.Id123Application
import io.id123.professionalid.R
import com.squareup.otto.Subscribe
import timber.log.Timber

class MyCardsDetailFragment : BaseProgressFragment(), CardView2, View.OnClickListener, PlayIntegrityApi.TokenListener {

    private lateinit var mTxtInstitution : TextView
    private lateinit var mTxtCardName : TextView
    private lateinit var mTxtCardType : TextView
    private lateinit var mTxtCardStatus : TextView
    private lateinit var mBtnCardEdit : TextView
    private lateinit var mBtnCardDelete : TextView
    private lateinit var mTxtTerms : TextView
    private lateinit var coordinatorLayout: CoordinatorLayout

    /**
     * Set from the "ARGS_CARD" argument in onViewCreated and replaced by issueCard; stays null
     * when no such argument exists.
     */
    private var card : Card? = null
    private lateinit var toolbar : Toolbar
    /**
     * Written only by showMessage and read by onResult; reading it before showMessage has run
     * throws, which onResult's catch logs.
     */
    private lateinit var mValue : String
    private var cardPresenter = DashboardUtils()
    /**
     * Replaced by the prefs passed into issueCard.
     */
    private var prefs = SecurePreferences()
    private var userInfo = AuthPresenter()
    private var requestData = SessionApiClient()

    private fun issueCard(
        context: Context,
        prefs: SecurePreferences?,
        presenter: CardSubmitter,
        packageName: String,
        appVersion: String,
        appType: String,
        card: Card?,
        authToken: String,
        deviceId: String,
        callback: ProgressListener?
    ) {
        // The passed prefs become the fragment's prefs, so later reads of tokens and region use
        // this instance.
        this.prefs = prefs!!
        this.card = card!!
        // The login flag is cleared before submitting, so only the first submission after it was
        // set sends "upload-photo". Later submissions pass null in that slot.
        if (AppSession.getInstance()!!.isLoggedIn) {
            AppSession.getInstance()!!.isLoggedIn = false
            presenter.submitCard(requireContext(),
                packageName,
                appVersion,
                appType,
                null,
                card.getCardNumber(),
                card.getCardId(),
                card.getCardCode(),
                authToken,
                deviceId,
                null,
                callback, "initialize",
                0,
                card.getIid(),
                "upload-photo", prefs.getString2(context, "DEFAULT_REGION"))
        } else {

            presenter.submitCard(requireContext(),
                packageName,
                appVersion,
                appType,
                null,
                card.getCardNumber(),
                card.getCardId(),
                card.getCardCode(),
                authToken,
                deviceId,
                null,
                callback, "initialize",
                0,
                card.getIid(),
                null, prefs.getString2(context, "DEFAULT_REGION"))
        }
    }

    private fun loadCardArguments() {
        // Checking arguments first avoids requireArguments throwing when the fragment was created
        // without a Bundle.
        if (arguments != null && requireArguments().containsKey("ARGS_CARD")) {
            card = requireArguments().getParcelable("ARGS_CARD")
        }
    }

    private fun showDeleteConfirmDialog() {
        AppDialogs(
            activity,
            resources.getString(R.string.delete_card),
            resources.getString(R.string.are_you_sure_you_want_to_delete_),
            resources.getString(R.string.yes_continue),
            resources.getString(R.string.no_cancel),
            object : ActionCallback {
                override fun onResult(i: Int, selectData: String, selectDataUrl: String, organization: Organization) {

                }
                override fun onMessage(input: CharSequence) {

                }
                // The delete request starts from the dialog's onCancel callback. This fragment is
                // passed as both trailing listeners, so its showMessage and ProgressListener
                // callbacks take part in the flow.
                override fun onCancel() {
                    AppState.animationEnabled = false
                    val activity = activity
                    val prefs = prefs
                    val presenter = userInfo
                    cardPresenter.requestEmailCode(
                        activity, prefs, presenter,
                        "professionalid123", AppUtils.getAppVersion(getActivity(), false),
                        resources.getString(R.string.app_type),
                        prefs.getString2(activity, "EMAIL_ID"), DeviceIdProvider()
                            .getDeviceId(getActivity()!!), card!!.getCardId(), coordinatorLayout,
                        this@MyCardsDetailFragment, this@MyCardsDetailFragment
                    )
                }

                override fun onDone() {

                }
            }
        )
    }

    private fun setupToolbar(title: String) {
        (activity as AppCompatActivity?)?.apply {
            // Enables the up arrow on the host activity's action bar; the safe calls skip this
            // when the host is not an AppCompatActivity.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        // Bold spans the full title, from 0 to length, so every character is bold.
        val spannableTitle = SpannableString(title).apply {
            setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        (activity as AppCompatActivity?)?.supportActionBar!!.title = spannableTitle
        // The plain title string is used as the content description, so screen readers do not
        // depend on the spanned text.
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Appends a styled copy of the terms string to whatever text the view already holds. The copy
     * is coloured black over its whole length and underlined.
     */
    private fun setupTermsLink() {
        val str = getString(R.string.card_terms_of_use)
        val spanTxt = SpannableString(str)
        spanTxt.setSpan(ForegroundColorSpan(resources.getColor(R.color.black_color)), 0, spanTxt.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanTxt.setSpan(UnderlineSpan(), 0, spanTxt.length, 0)
        mTxtTerms.append(spanTxt)
        mTxtTerms.movementMethod = LinkMovementMethod.getInstance()
        // The description is the view's full text plus " Link", read after the append.
        AppUtils.setAccessibilityDescription(mTxtTerms, "${mTxtTerms.text} Link")
    }

    override fun showCardAdded(card: Card) {

    }

    /**
     * First sets the AppSession saving and dismissed flags from the card's SSO state, then either
     * opens the edit screen or submits the card.
     */
    override fun showCard(card: Card?) {
        val dashboardDb = DashboardDatabase.getInstance(activity)
        try {
            val ssoTokensLD = dashboardDb.getAllSsoTokens()
            // Checks whether the stored SSO tokens include the token looked up by this card's iid.
            val isContainsSSOToken = ssoTokensLD.contains(dashboardDb.getTokenByIid(card?.iid))
            // Without a stored SSO token, the flags follow the card's SSO template state
            if (!isContainsSSOToken && card!!.ssoSettings != null && card.ssoSettings.ssoCardDesign != null &&
                card.ssoSettings.ssoCardDesign?.invalidSSOTemplate?.cardActive != null
            ) {
                // For example, cardActive = false makes both flags true, and cardActive = true
                // makes both false.
                val isActive =
                    card.ssoSettings.ssoCardDesign?.invalidSSOTemplate?.cardActive ?: false
                AppSession.getInstance()?.saving = !isActive
                AppSession.getInstance()?.dismissed = !isActive
            } else {
                // When a token is stored, or no cardActive value exists, both flags are reset.
                AppSession.getInstance()?.saving = false
                AppSession.getInstance()?.dismissed = false
            }
        } catch (e: Exception) {
            Timber.e(e)
            // Any failure in the database lookup leaves both flags false, as in the default
            // branch.
            AppSession.getInstance()?.saving = false
            AppSession.getInstance()?.dismissed = false
        }
        // The edit fragment opens directly only when the card allows photo navigation and the
        // session is logged in. Otherwise the card is submitted, and onIssueCardServerEvent picks
        // the next screen.
        if (card!!.allowPhotoNavigation && AppSession.getInstance()!!.isLoggedIn) {
            AppUtils.showCardWithOrgFragment(
                CardEditFragment(),
                requireActivity(),
                TAG,
                Bundle(),
                0,
                null,
                null,
                card,
                card.cardNumber, false,
                card.cardName,
                true
            )
        } else {
            issueCard(
                requireActivity(),
                prefs,
                CardSubmitter(),
                "professionalid123",
                AppUtils.getAppVersion(activity, false),
                resources.getString(R.string.app_type),
                card,
                prefs.getString2(activity, "USER_TOKEN"),
                prefs.getString2(activity, "DEVICE_TOKEN"),
                this@MyCardsDetailFragment
            )
        }
    }

    override fun showCardUpdated(card: Card?) {

    }

    override fun showCardRemoved(card: Card?) {

    }

    override fun showCardError(card: Card?) {

    }

    /**
     * Binds all lateinit views. It must run before onPostResume and onViewCreated, which touch
     * them. The toolbar is looked up in the activity, not in the inflated view.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        mTxtInstitution = view!!.findViewById(R.id.institute_name)
        mTxtCardName = view.findViewById(R.id.card_name)
        mTxtCardType = view.findViewById(R.id.card_type)
        mTxtCardStatus = view.findViewById(R.id.card_status)
        mTxtTerms = view.findViewById(R.id.tv_terms)
        mBtnCardEdit = view.findViewById(R.id.edit_button)
        // The button's current label plus " Button" becomes its accessibility description.
        AppUtils.setAccessibilityDescription(mBtnCardEdit, "${mBtnCardEdit.text} Button")
        mBtnCardDelete = view.findViewById(R.id.delete_button)
        AppUtils.setAccessibilityDescription(mBtnCardDelete, "${mBtnCardDelete.text} Button")
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        setupTermsLink()
    }

    override fun setEnabled2(enabled: Boolean) {

    }

    override fun createContentView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_my_cards_detail, parent, false)
        onViewCreated2(view)
        // Called here to attach the click listeners once the views exist.
        onPostResume()
        val title = requireActivity().resources.getString(R.string.my_cards)
        setupToolbar(title)
        return view
    }

    /**
     * Results of the email-code check go to cardPresenter; the next four handlers likewise forward
     * the success and error events of the email check and the unlink.
     */
    @Subscribe
    fun onCheckUserServerEvent(response: CheckUserSuccess?) {
        cardPresenter.onTokenUpdated(response)
    }

    @Subscribe
    fun onCheckUserErrorEvent(response: LoginEmailDataErrorEvent?) {
        cardPresenter.onDashboardResult(response)
    }

    @Subscribe
    fun onDeleteCardEvent(response: UnlinkResponse?) {
        cardPresenter.onOtpSuccess(response)
    }

    @Subscribe
    fun onDeleteCardEventError(response: UnlinkErrorEvent?) {
        cardPresenter.onOtpFailure(response)
    }

    override fun onPostResume() {
        // This fragment handles clicks for all three views, and onClick dispatches on the view id.
        mBtnCardEdit.setOnClickListener(this)
        mBtnCardDelete.setOnClickListener(this)
        mTxtTerms.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Clicks that arrive after the fragment has been detached are ignored, since the handlers
        // need its activity and resources.
        if (!isAdded) return

        when (v.id) {
            R.id.edit_button -> showCard(card)
            R.id.delete_button -> showDeleteConfirmDialog()
            R.id.tv_terms -> {
                if (card != null) {
                    val url = card!!.getUrl()
                    if (!AppUtils.isNullOrEmpty(url)) {
                        // The target is the card URL with "?app=professionalid123" appended,
                        // followed by the string returned by buildUrlParams. Nothing opens for a
                        // null card or an empty URL.
                        val targetUrl = url + "?app=professionalid123" + AppUtils.buildUrlParams()
                        AppUtils.openUrlOrStore(getActivity(), targetUrl)
                    }
                }
            }
        }
    }

    /**
     * Handles a successful submission from issueCard. Any status other than "success", ignoring
     * case, does nothing.
     */
    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardSuccess) {
        val issueCardResponse =
            issueCardResponseEvent.issueCardResponse
        if ("success".equals(
                issueCardResponse.status,
                ignoreCase = true
            )
        ) {

            // The issued card's id is kept in AppSession.message.
            AppSession.getInstance()?.message = (
                issueCardResponse.getCard()
                    .getCardId()
            )

            val workflowSteps = issueCardResponse.getWorkflowSteps()

            // Null or empty workflow steps leave the user on this screen.
            workflowSteps?.takeIf { it.isNotEmpty() }?.let {
                // For example, the steps ["Check-Card-Exists", "upload-photo"] match
                // case-insensitively and open CardFormFragment2. The steps ["upload-photo"] open
                // CardEditFragment.
                val status =
                    workflowSteps.any { s: String ->
                        "check-card-exists".equals(
                            s,
                            ignoreCase = true
                        )
                    }
                val fragment =
                    if (status) CardFormFragment2() else CardEditFragment()
                // The shared ItemCache is cleared, then refilled with exactly these steps for the
                // opened fragment.
                ItemCache.items.clear()
                ItemCache.items.addAll(workflowSteps)
                AppUtils.showFullCardFragment(
                    fragment,
                    requireActivity(),
                    TAG,
                    Bundle(), 0, null,
                    null,
                    issueCardResponse.getCard(),
                    issueCardResponse.getCard().getCardNumber(), false,
                    issueCardResponse.getCard().getCardName(),
                    true, true, "", ""
                )

            }
        }
    }

    /**
     * A null message is stored as an empty string in mValue, and onResult later sends it with the
     * unlink request.
     */
    override fun showMessage(message: String?) {
        // Retrieve the auth token from preferences.
        val token =
            prefs.getString2(
                activity,
                "AUTH_TOKEN"
            )
        mValue = message ?: ""

        // Get the singleton instance and set up the request parameters.
        val playIntegrityApi =
            PlayIntegrityApi
        // The request hash is the AUTH_TOKEN pref. This fragment is the TokenListener, so the
        // token arrives in onResult.
        playIntegrityApi.setRequestHash(token)

        val context = requireContext()
        // Request the integrity token.
        playIntegrityApi.requestIntegrityToken(context, this)
    }

    @Subscribe
    fun onIssueCardServerErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) {
        try {
            // An empty or null error message falls back to the no-internet string.
            AppUtils.showSnackbarInLayout(
                coordinatorLayout, if (AppUtils.isNullOrEmpty(cardDetailErrorEvent.message)) getString(R.string.no_internet_connection) else cardDetailErrorEvent.message,
                true
            )
        } catch (ignored: Exception) { }
    }

    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardResult) {
        try {
            // Only the first item is read, as a CardResponse.FieldError. An empty list or another
            // item type throws, and the catch drops the snackbar.
            AppUtils.showSnackbarInLayout(
                coordinatorLayout, if (AppUtils.isNullOrEmpty(
                        (issueCardErrorEvent.items[0] as CardResponse.FieldError).error)) getString(R.string.no_internet_connection) else (issueCardErrorEvent.items[0] as CardResponse.FieldError).error,
                true
            )
        } catch (ignored: Exception) { }
    }

    /**
     * Runs after createContentView has bound the views, so the lateinit fields are ready here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadCardArguments()
        // Missing values show as empty strings rather than "null".
        mTxtInstitution.text = card?.institution ?: ""
        mTxtCardName.text = card?.cardName ?: ""
        mTxtCardType.text = card?.cardType ?: ""
        try {
            card?.let {
                // An invalid status shows its message in red, and a valid status hides the status
                // view entirely.
                if (!it.status.isValid) {
                    mTxtCardStatus.text = it.status.message ?: ""
                    mTxtCardStatus.setTextColor(ContextCompat.getColor(requireContext(),R.color.red))
                    mTxtCardStatus.visibility = View.VISIBLE
                } else {
                    mTxtCardStatus.visibility = View.GONE
                }
                if (AppUtils.isNullOrEmpty(it.getUrl()))
                    // INVISIBLE keeps the link's space in the layout. Clicks are also ignored in
                    // onClick when the URL is empty.
                    mTxtTerms.visibility = View.INVISIBLE
            } ?: run {
                Timber.tag(TAG).e("mCardDetail is null")
            }
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    override fun showCardList(cards: Card?) {

    }

    override fun showCardDetail(card: Card?) {

    }


    /**
     * Receives the integrity token requested in showMessage and sends the unlink request with it.
     */
    override fun onResult(integrityToken: String) {
        try {
            // Falls back to the application context when the fragment is no longer attached.
            val context = context ?: Id123Application.getAppContext()
            cardPresenter.unlinkCard(
                context, requestData, CardEditFragment.Companion.TAG, "professionalid123",
                AppUtils.getAppVersion(
                    context,
                    false
                ),
                context!!.resources.getString(R.string.app_type),
                prefs.getString2(
                    context,
                    "AUTH_TOKEN"
                ),
                DeviceIdProvider().getDeviceId(context),
                prefs.getString2(
                    context,
                    "USER_TOKEN"
                ),
                prefs.getString2(
                    context,
                    "DEVICE_TOKEN"
                ),
                mValue,
                this,
                integrityToken
            )
        } catch (ex: Exception) {
            // Failures, including a missing context or an unset mValue, are only logged, so no
            // unlink is sent.
            Timber.e(ex)
        }
    }

    companion object {
        /**
         * The tag is the simple class name. showCard and onIssueCardServerEvent use it when
         * opening fragments, and getTag exposes it.
         */
        private val TAG = MyCardsDetailFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }
    }
}
