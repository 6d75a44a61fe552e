/*
 * Runs the signature step of the card setup flow, where the user either types a signature or
 * switches to a drawing screen, and the result goes back to the previous screen as a file path.
 * createContentView inflates the layout, binds views through onViewCreated2, loads card data from
 * the arguments on a fresh start (or clears the back stack on a restore), then registers click
 * listeners, sets the save button's visibility and pre-fills the typed name. SignatureTextWatcher
 * copies the typed text into a label and enables or disables the buttons. On Next, that label is
 * saved as a signature file through SignatureFileManager, the fragment pops itself and sends the
 * file URI under "signatureRequestKey". Separately, showMessage requests a Play Integrity token,
 * and onResult sends a request through the presenter with stored tokens, while the Otto event
 * handlers pass bus results to the same presenter.
 */
package app.card2

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import app.account.AuthPresenter
import app.account.CheckUserSuccess
import app.account.LoginEmailDataErrorEvent
import app.account.PlayIntegrityApi
import app.cache.CardView2
import app.card.Card
import app.dashboard.db.DashboardDatabase
import app.dashboard2.DashboardUtils
import app.prefs.SecurePreferences
import app.signature.SignatureFileManager
import app.util.AppUtils
import app.util.AppUtils2
import app.util.DeviceIdProvider
import app.util.TopActivityHelper
import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import app.card.CardInfo
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.squareup.otto.Subscribe
import io.id123.professionalid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import model.Organization
import java.util.Locale
import java.util.Objects

/**
 * Add and capture signature step in the card setup flow.
 */
class CreateCardAddSignatureFieldFragment : CardFormFragment(), CardView2, View.OnClickListener,
    PlayIntegrityApi.TokenListener {

    /**
     * Card passed under "CARD"; when present it wins over cardInfoCard and organization in
     * populateCardDetails, startCardFlow and the issuance label logic.
     */
    private var card: Card? = null
    private var cardName: String? = null
    private var cardSubtitle: String? = null
    private var cardTitle: String? = null
    /**
     * Replaced with a fresh key from CardFormFragment.createSessionKey() each time
     * populateCardDetails runs.
     */
    private var sessionKey: String? = null
    private var presenter: DashboardUtils? = null

    // Fragment mode flags and host activity context.
    private var addCard = false
    /**
     * Set by the Type and Draw selector clicks in onClick; Type is the starting mode.
     */
    private var textMode = true
    private var drawMode = false
    /**
     * Combined with savedInstanceState in createContentView to decide whether the screen is being
     * built fresh or restored.
     */
    private var wasRestored = false
    /**
     * Set just before the help screen opens, so that the next createContentView repopulates card
     * details even if saved state exists.
     */
    private var needsRefresh = false
    /**
     * Host context kept from onAttach until onDetach clears it; the many context!! uses require
     * the fragment to be attached.
     */
    private var context: Context? = null

    // UI elements loaded from fragment layout.
    private var drawBorderLayout: LinearLayout? = null
    private var textBorderLayout: LinearLayout? = null
    private var textSignatureLayout: LinearLayout? = null
    private var textBackgroundLayout: LinearLayout? = null
    private var bgSignLayout: LinearLayout? = null
    private var signatureInput: AppCompatEditText? = null
    private var textSignatureLabel: TextView? = null
    private var instituteNameView: TextView? = null
    private var organisationTypeView: TextView? = null
    private var templateNameView: TextView? = null
    private var drawLabel: TextView? = null
    private var textLabel: TextView? = null
    private var changeSignatureButton: TextView? = null
    private lateinit var stepNameView: TextView
    private var nextButton: TextView? = null
    private var scrollView: NestedScrollView? = null
    private var signatureImage: ImageView? = null
    private var organization: Organization? = null
    private var cardInfoCard: CardInfo? = null
    /**
     * Index into organization.cards, kept as a string from "SELECT_DATA_POSITION" and parsed with
     * toInt() at each use; for example, "2" selects the third card.
     */
    private var cardPosition = ""
    private var cardRepository: AuthPresenter? = null
    /**
     * Both fields get new instances again in createContentView, so these initial values only last
     * until the view is built.
     */
    private var cardRequest = SessionApiClient()
    private var preferences = SecurePreferences()
    private lateinit var toolbar: Toolbar
    private var isSignatureRequired = true
    private var isNameVisible = true

    // Signature capture/restore handlers.
    private val signatureHelper = SignatureFileManager()

    // Request and auth metadata.
    private lateinit var signatureValue: String
    /**
     * Filled from "API_TOKEN" only while still empty, so a token already held survives later calls
     * to loadArguments.
     */
    private var apiToken = ""

    /**
     * Adds click listeners for interactive controls.
     */
    private fun registerClickListeners() {
        // The base class's Next hook and the next_button view both route to onClick, where the
        // view id picks the branch.
        setNextClickListener(this)
        changeSignatureButton!!.setOnClickListener(this)
        nextButton!!.setOnClickListener(this)
        drawBorderLayout!!.setOnClickListener(this)
        textBorderLayout!!.setOnClickListener(this)
    }

    /**
     * Starts the side flow by opening help content for the selected card.
     */
    private fun startCardFlow() {
        // Support details come from the card if present, otherwise from cardInfoCard when there is
        // no organization, and otherwise from the organization's card at cardPosition.
        AppUtils.hideKeyboardForContext(context)
        needsRefresh = true
        if (card != null) {
            AppUtils.showContactFragment(
                GetHelpFragment(),
                requireActivity(),
                Bundle(),
                card!!.supportDetails,
                card!!.subtitle,
                card!!.organisationName,
                GetHelpFragment.heading,
                card!!.contacts
            )
        } else if (organization == null) {
            AppUtils.showContactFragment(
                GetHelpFragment(),
                requireActivity(),
                Bundle(),
                cardInfoCard!!.supportDetails,
                cardInfoCard!!.subtitle,
                cardInfoCard!!.organisationName,
                GetHelpFragment.heading,
                cardInfoCard!!.contacts
            )
        } else {
            // This branch puts the organization name in the slot the other branches fill with the
            // subtitle, and an empty string in the organisation-name slot.
            val item = organization!!.cards[cardPosition.toInt()]
            AppUtils.showContactFragment(
                GetHelpFragment(),
                requireActivity(),
                Bundle(),
                item.supportDetails,
                organization!!.name,
                "",
                GetHelpFragment.heading,
                item.contacts
            )
        }
    }

    /**
     * Prepares UI labels after fragment is attached.
     */
    private fun populateCardDetails() {
        // loadArguments must run before the card fields are read below, because it is what sets
        // card and cardInfoCard from the arguments.
        setHasOptionsMenu(true)
        sessionKey = CardFormFragment.createSessionKey()
        loadArguments()

        if (card != null) {
            // Locale.ROOT keeps upper-casing independent of the device language, for example
            // avoiding the Turkish dotted-I mapping.
            cardName = card!!.cardName.uppercase(Locale.ROOT)
            cardTitle = card!!.cardTitle
            cardSubtitle = card!!.subtitle
            processCardInfo(card!!.supportDetails)
        } else if (cardInfoCard != null) {
            cardName = cardInfoCard!!.cardName.uppercase(Locale.ROOT)
            cardTitle = cardInfoCard!!.cardTitle
            cardSubtitle = cardInfoCard!!.subtitle
            processCardInfo(cardInfoCard!!.supportDetails)
        }

        // stepNameView is lateinit and is assigned in onViewCreated2, which createContentView
        // calls before this method.
        stepNameView.text = context!!.resources.getString(R.string.add_your_signature)
        val actionBarTitle = super.getActionBarTitle(requireContext())
        // Compares the base class's current title with the literal "Add Card" and passes true to
        // updateActionBarTitle only on a match.
        if (actionBarTitle == "Add Card") {
            updateActionBarTitle(context!!, true)
        } else {
            updateActionBarTitle(context!!, false)
        }
    }

    private fun loadArguments() {
        if (arguments != null) {
            // When arguments exist, "SELECT_DATA_POSITION" must be present; the !! throws
            // otherwise.
            cardPosition = requireArguments().getString("SELECT_DATA_POSITION")!!
            organization = if (requireArguments().containsKey("ORGANIZATION_MODEL")) {
                requireArguments().getParcelable(
                    "ORGANIZATION_MODEL"
                )
            } else {
                null
            }
            cardInfoCard =
                if (requireArguments().containsKey("CARD_INFO_CARD")) {
                    requireArguments().getParcelable(
                        "CARD_INFO_CARD"
                    )
                } else {
                    null
                }
            card = requireArguments().getParcelable("CARD")
            addCard = requireArguments().getBoolean("ADD_CARD")
            // In edit mode, writes the card id under "CARD_ID"; this requires a non-null "CARD"
            // argument.
            if (!addCard && activity != null) {
                // Stores the id of the card being edited.
                preferences.putString2(context, "CARD_ID", card!!.cardId)
            }
            // "API_TOKEN" must be present the first time this runs, or the !! throws.
            if (arguments != null && apiToken.equals("", ignoreCase = true)) {
                apiToken = requireArguments().getString("API_TOKEN")!!
            }
        }
    }

    private fun setUserFullName(fullName: String, firstName: String, lastName: String) {
        // Reads "full_name" from DashboardDatabase on the IO dispatcher, then sets it on the input
        // back on the main thread, using an empty string if the database is null or the key is
        // missing. Setting the text fires SignatureTextWatcher, which fills the label and enables
        // the buttons. The launch is tied to lifecycleScope, so it is cancelled with the fragment.
        lifecycleScope.launch {
            try {
                val userFullName = withContext(Dispatchers.IO) {
                    val db = DashboardDatabase.getInstance(context)
                    db?.getUserString("full_name") ?: ""
                }
                signatureInput?.setText(userFullName)
            } catch (e: Exception) {
                Logger.e(e)
            }
        }
    }

    /**
     * Handles clicks on the signature screen controls.
     */
    override fun onClick(view: View?) {
        // Ignores clicks that arrive after the fragment has been removed, because requireContext
        // and requireActivity below would throw.
        if (!isAdded) return

        when (view!!.id) {
            R.id.help_icon -> {
                // The help action runs only while the icon is shown.
                if (view.visibility == View.VISIBLE) {
                    startCardFlow()
                }
            }

            // Highlights Draw, bolds its label and opens FragmentDigitalSignature under logTag for
            // this card's id and template id, using empty strings when no card was passed. Any
            // failure is logged and the screen stays as it was.
            R.id.lnrDrawBorder -> {
                try {
                    val drawBorder =
                        ResourcesCompat.getDrawable(resources, R.drawable.selected_highlight, null)
                    drawBorderLayout?.background = drawBorder

                    textBorderLayout?.background =
                        ResourcesCompat.getDrawable(resources, R.drawable.unselected_highlight, null)

                    drawLabel?.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    textLabel?.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)

                    textMode = false
                    drawMode = true

                    signatureHelper.showFragmentWithArgs(
                        requireContext(), FragmentDigitalSignature(), logTag,
                        card?.cardId ?: "", card?.cardTemplateId ?: ""
                    )

                    with(AppUtils2) { this@CreateCardAddSignatureFieldFragment.hideKeyboard() }
                } catch (ex: Exception) {
                    Logger.d(logTag, "Error: ${ex.message}")
                }
            }

            // Highlights Type, bolds its label and makes the text signature area visible.
            R.id.lnrTextBorder -> {
                val textBorder =
                    ResourcesCompat.getDrawable(resources, R.drawable.selected_highlight, null)
                textBorderLayout?.background = textBorder

                drawBorderLayout?.background =
                    ResourcesCompat.getDrawable(resources, R.drawable.unselected_highlight, null)

                textSignatureLayout?.visibility = View.VISIBLE
                drawLabel?.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                textLabel?.setTypeface(Typeface.DEFAULT, Typeface.BOLD)

                textMode = true
            }

            // Clearing the input also triggers SignatureTextWatcher, which dims and disables both
            // Next and this button until text is entered again.
            R.id.btn_change_signature -> {
                signatureInput?.setText("")
                textSignatureLabel?.text = ""
            }

            // Proceeds if a stored signature file exists or any text is typed; otherwise it shows
            // a snackbar. Any stored file is deleted first, then the label is captured into a new
            // file, which is read back and turned into a file URI. The fragment pops itself and
            // sets the URI string as "signaturePath" under "signatureRequestKey" on the parent
            // FragmentManager, where a listener registered for that key receives it.
            R.id.next_button -> {
                try {
                    // Check if signature exists or text is entered
                    val hasExistingSignature = signatureHelper.hasSignatureFor(
                        requireContext(), card?.cardId ?: "", card?.cardTemplateId ?: ""
                    )
                    // Counts raw characters, so whitespace counts here, while the watcher checks
                    // for blank text when enabling the button.
                    val hasTypedText = (signatureInput?.text?.length ?: 0) > 0

                    if (hasExistingSignature || hasTypedText) {
                        if (hasExistingSignature) {
                            signatureHelper.deleteSignatures(
                                requireContext(), card?.cardId ?: "", card?.cardTemplateId ?: ""
                            )
                        }

                        signatureHelper.captureSignatureView(
                            textSignatureLabel!!, requireContext(),
                            card?.cardId ?: "", card?.cardTemplateId ?: ""
                        )

                        val result = signatureHelper.getExistingSignatureFile(
                            requireContext(), card?.cardId ?: "", card?.cardTemplateId ?: ""
                        )
                        val uri = Uri.fromFile(result)

                        parentFragmentManager.popBackStack()

                        val bundle = Bundle()
                        bundle.putString("signaturePath", uri.toString())
                        parentFragmentManager.setFragmentResult("signatureRequestKey", bundle)

                        // Sets AppState's muted flag and, if the host is DashboardNativeActivity,
                        // asks it to run setupImages again.
                        AppState.getInstance()?.muted = true
                        val activity = requireActivity()
                        if (activity is DashboardNativeActivity) {
                            activity.setupImages()
                        }
                    } else {
                        AppUtils.showSnackbar(
                            resources.getString(R.string.please_provide_signature_for_your_card),
                            requireActivity(), true
                        )
                    }

                    with(AppUtils2) { this@CreateCardAddSignatureFieldFragment.hideKeyboard() }
                } catch (e: Exception) {
                    Logger.error(e, "Error processing signature")
                }
            }

            else -> {}
        }
    }

    /**
     * These CardView2 callbacks have empty bodies on this screen.
     */
    override fun showCard(card: Card?) {}

    override fun showCardList(card: Card) {}

    override fun showCardDetail(card: Card?) {}

    override fun showCardError(card: Card?) {}

    /**
     * Binds the views of the fragment layout.
     */
    override fun onViewCreated2(view: View?) {
        super.onViewCreated2(view)
        // The toolbar belongs to the host activity, not to this fragment's layout.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        scrollView = view!!.findViewById(R.id.nested_scrollview)
        instituteNameView = view.findViewById(R.id.institute_name_)
        nextButton = view.findViewById(R.id.next_button)
        // Each accessibility description joins two resource strings, the control's name followed
        // by the word for its role, for example the save-signature text plus the button text.
        AppUtils.setAccessibilityDescription(nextButton, getString(R.string.save_signature) + getString(R.string.button))
        organisationTypeView = view.findViewById(R.id.tv_organisation_type_)
        templateNameView = view.findViewById(R.id.tv_template_name_)

        changeSignatureButton = view.findViewById(R.id.btn_change_signature)
        AppUtils.setAccessibilityDescription(changeSignatureButton, getString(R.string.clear_signature) + getString(R.string.button))
        drawBorderLayout = view.findViewById(R.id.lnrDrawBorder)
        AppUtils.setAccessibilityDescription(drawBorderLayout, getString(R.string.draw)+ getString(R.string.button))
        textBorderLayout = view.findViewById(R.id.lnrTextBorder)
        AppUtils.setAccessibilityDescription(textBorderLayout, getString(R.string.type)+ getString(R.string.button))
        drawLabel = view.findViewById(R.id.txtDraw)
        textLabel = view.findViewById(R.id.txtText)
        textSignatureLayout = view.findViewById(R.id.lnrTextSignature)
        textBackgroundLayout = view.findViewById(R.id.lnrTextBackground)
        bgSignLayout = view.findViewById(R.id.lnrBgSign)
        signatureInput = view.findViewById(R.id.edtSignature)
        textSignatureLabel = view.findViewById(R.id.tvTextSignature)
        AppUtils.setAccessibilityDescription(textSignatureLabel, getString(R.string.signature)+ getString(R.string.image))
        signatureImage = view.findViewById(R.id.imgTextSignature)
        this.stepNameView = view.findViewById(R.id.tv_step_name)
    }

    /**
     * Builds the fragment view and sets up signature capture behaviors.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false, so the container only provides layout parameters and
        // the caller attaches the view.
        val view = inflater!!.inflate(R.layout.fragment_create_card_add_signature_field, container, false)
        onViewCreated2(view)
        cardRepository = AuthPresenter()
        presenter = DashboardUtils()
        cardRequest = SessionApiClient()
        preferences = SecurePreferences()

        // A first creation (no saved state, not restored) or a pending refresh loads the card
        // details. A restore instead restarts DashboardNativeActivity with a cleared task if
        // WelcomeAddIdCard is on top, or otherwise pops the back stack once for each entry counted
        // up front, so three entries give three pops.
        if ((savedInstanceState == null && !wasRestored) || needsRefresh) {
            needsRefresh = false
            populateCardDetails()
        } else {
            if (TopActivityHelper.getTopActivityClassName(context!!)
                    .equals("com.dorbedex.dorbedex.WelcomeAddIdCard", ignoreCase = true)
            ) {
                AppUtils.startActivityClearTask(activity, DashboardNativeActivity::class.java, null, true)
            } else {
                val fm = Objects.requireNonNull(requireActivity()).supportFragmentManager
                repeat(fm.backStackEntryCount) {
                    fm.popBackStack()
                }
            }
        }

        // Must come after onViewCreated2, because the listeners are set on the bound views with
        // !!.
        registerClickListeners()

        // The first issuance-label pass is guarded by try, and exceptions are only logged. The
        // block below sets the label again and also covers an organization card chosen by
        // cardPosition.
        try {
            if (card != null && card!!.issuanceType != null) {
                super.showIssuanceTypeLabel(card!!.issuanceType, addCard)
            } else if (cardInfoCard != null && cardInfoCard!!.issuanceType != null) {
                super.showIssuanceTypeLabel(cardInfoCard!!.issuanceType, addCard)
            }
        } catch (e: Exception) {
            Logger.tag(logTag).e(e)
        }

        // Sets the title from addCard directly, after whatever populateCardDetails chose.
        updateActionBarTitle(context!!, addCard)

        if (card != null) {
            super.showIssuanceTypeLabel(card!!.issuanceType, addCard)
        } else if (organization != null) {
            val issuanceType = organization!!.cards[cardPosition.toInt()].issuanceType
            super.showIssuanceTypeLabel(issuanceType, addCard)
        } else {
            if (cardInfoCard != null && cardInfoCard!!.issuanceType != null) {
                super.showIssuanceTypeLabel(cardInfoCard!!.issuanceType, addCard)
            }
        }

        // Hide the save button when the card needs no signature.
        if (cardInfoCard != null && !cardInfoCard!!.isSignatureRequired) {
            nextButton!!.visibility = View.GONE
        } else {
            // The button is visible on every remaining path; in edit mode with AppState connected
            // it also gets the upper-cased save-signature text.
            if (!addCard) {
                val requestApiData = AppState.getInstance()!!
                if (requestApiData.connected) {
                    nextButton!!.visibility = View.VISIBLE
                    nextButton!!.text = resources.getString(R.string.save_signature).uppercase(Locale.ROOT)
                } else {
                    nextButton!!.visibility = View.VISIBLE
                }
            } else {
                nextButton!!.visibility = View.VISIBLE
            }
        }

        // Makes the mirrored label bold and attaches the watcher that keeps the label and the
        // button states in step with the input.
        textSignatureLabel?.let { view ->
            view.setTypeface(view.typeface, Typeface.BOLD)
            signatureInput?.addTextChangedListener(SignatureTextWatcher(view, this@CreateCardAddSignatureFieldFragment))
        }

        // Pre-fills the input with the stored full name through setUserFullName, which loads it in
        // the background.
        setUserFullName(
            preferences.getString2(activity, "USER_FULL_NAME"),
            preferences.getString2(activity, "USER_FIRST_NAME"),
            preferences.getString2(activity, "USER_LAST_NAME")
        )

        return view
    }

    override fun showCardAdded(card: Card?) {}

    override fun showCardRemoved(card: Card?) {}

    override fun setEnabled2(enabled: Boolean) {}

    override fun showCardUpdated(presentableCard: Card?) {}

    /**
     * Finishes the activity stack when the exit result comes back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When both the request code and the result code match, finishAffinity closes this
        // activity and the activities below it that share its affinity.
        if (requestCode == 26
            && resultCode == 27
        ) {
            Objects.requireNonNull(requireActivity()).finishAffinity()
        }
    }

    /**
     * Keeps the host context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stores the context so later code can use it without calling requireContext.
        context.also { this.context = it }
    }

    /**
     * Handles presenter response for check-user error events.
     */
    @Subscribe
    fun onCheckUserErrorEvent(event: LoginEmailDataErrorEvent?) {
        // The presenter handles each bus event; this subscriber only receives events while it is
        // registered with the bus.
        presenter!!.onDashboardResult(event)
    }

    /**
     * Handles the check-user server event.
     */
    @Subscribe
    fun onCheckUserServerEvent(event: CheckUserSuccess?) {
        presenter!!.onTokenUpdated(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
    }

    /**
     * Handles the delete-card event.
     */
    @Subscribe
    fun onDeleteCardEvent(event: UnlinkResponse?) {
        presenter!!.onOtpSuccess(event)
    }

    /**
     * Handles the delete-card error event.
     */
    @Subscribe
    fun onDeleteCardEventError(event: UnlinkErrorEvent?) {
        presenter!!.onOtpFailure(event)
    }

    /**
     * Called when the fragment is no longer attached to the activity.
     */
    override fun onDetach() {
        super.onDetach()
        // After this, any path that reaches context!! throws until the fragment is attached again.
        context = null
    }

    /**
     * Called immediately after the view hierarchy is initialized.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Stores the value and requests an integrity token for it.
     */
    override fun showMessage(value: String?) {
        // Saves the value for onResult and sets the stored "AUTH_TOKEN" as the integrity request
        // hash. It then asks PlayIntegrityApi for a token with this fragment as listener, so
        // showMessage must run before onResult reads the lateinit signatureValue.
        val apiToken = preferences.getString2(activity, "AUTH_TOKEN")
        signatureValue = value ?: ""
        val integrityApi = PlayIntegrityApi
        integrityApi.requestHash = apiToken
        integrityApi.requestIntegrityToken(requireContext(), this)
    }

    /**
     * Called when an integrity token is available; sends the request with it.
     */
    override fun onResult(integrityToken: String) {
        // Collects app type, stored tokens, device id and app version, then passes them with the
        // integrity token and the saved value to presenter.unlinkCard. If the fragment is
        // detached, requireContext throws and the exception is only logged.
        try {
            val context: Context = requireContext()
            val resources: Resources? = requireActivity().resources
            val appType = resources?.getString(R.string.app_type)
            val masterToken = preferences.getString2(context, "AUTH_TOKEN")
            var realUserToken = preferences.getString2(context, "USER_TOKEN")
            val deviceToken = preferences.getString2(context, "DEVICE_TOKEN")
            val deviceId = DeviceIdProvider().getDeviceId(context)
            val appVersion = AppUtils.getAppVersion(context, false)

            presenter?.unlinkCard(
                context, cardRequest, logTag,
                "YOUR_APP_ID",  appVersion, appType, masterToken, deviceId, realUserToken, deviceToken, signatureValue, this, integrityToken
            )
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    /**
     * Tracks signature text changes and toggles button states.
     */
    private class SignatureTextWatcher internal constructor(private val signatureLabel: TextView, private val fragment: CreateCardAddSignatureFieldFragment) : TextWatcher {

        /**
         * Holds the label and the owning fragment, and reads the fragment's private buttons
         * directly because it is nested in it.
         */
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        /**
         * Mirrors each change into the label after trimming, so "  Ann " shows as "Ann".
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            signatureLabel.text = s.toString().trim()
        }
        /**
         * Blank text such as "   " sets both buttons to alpha 0.5 and disables them; any non-blank
         * text restores alpha 1.0 and enables them.
         */
        override fun afterTextChanged(s: Editable?) {
            val isEmpty = s.toString().isBlank()
            fragment.nextButton?.let { view ->
                view.alpha = if (isEmpty) 0.5f else 1.0f
                view.isEnabled = !isEmpty
            }
            fragment.changeSignatureButton?.let { view ->
                view.alpha = if (isEmpty) 0.5f else 1.0f
                view.isEnabled = !isEmpty
            }
        }
    }

    companion object {
        @JvmField
        var logTag = "CreateCardAddSignatureField"
    }
}
