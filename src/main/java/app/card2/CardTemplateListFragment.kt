/*
 * Shows the card templates of one organization and starts the card-issue request for the template
 * the user picks. The fragment arguments supply the organization and institute name; these fill
 * the header and the list. Picking a row either opens the invite-only message screen or sends an
 * issue request through CardSubmitter. Results come back as Otto events to the @Subscribe
 * handlers. On success, the first workflow step chooses the next screen, and a check-card-exists
 * step may first require a sign-in through Google One Tap, MSAL or AppUtils.loginWithSso. After
 * sign-in, the identity token is stored, the user is auto-registered, and the issue request is
 * repeated for the remembered cardPosition.
 */
package app.card2

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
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
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.dorbedex.dorbedex.AppState as AppSession
import com.dorbedex.dorbedex.Id123Application
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException

import java.util.Locale

import app.account.AutoRegisterDataErrorEvent
import app.account.AuthPresenter
import app.account.IdpType
import app.account.OneTapSignIn
import app.account.RegisterSuccessEvent

import app.dashboard.db.DashboardDatabase

import app.login.region.RegionLoginFragment

import app.prefs.SecurePreferences

import app.ui.CardTemplateAdapter

import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppDialogs
import app.util.AppState
import app.util.AppUtils
import app.util.AppDialogs as ConfirmationDialog
import app.util.DeviceIdProvider
import app.util.DismissListener
import app.util.MessageActionDialog
import app.util.ErrorMessages

import app.analytics.AnalyticsTracker

import app.cache.CardDetailErrorEvent
import app.cache.CardResult
import app.cache.CardSubmitter
import app.cache.CardSuccess
import app.cache.ItemCache

import app.profile.ErrorInfo
import app.profile.ProfileDataResult as ProfileResponseEvent

import io.id123.professionalid.R

import model.OrganisationError
import model.Organization
import model.OrganizationItem

import model.CardField
import model.CardResponse

import auth.JwtUtils

import com.squareup.otto.Subscribe
import timber.log.Timber
import app.card2.CardFormFragment2 as ExistingCardFragment

/**
 * Lists the templates through CardTemplateAdapter and receives row taps through onItemSelected.
 * Several handlers share cardPosition, pendingSessionId and the SecurePreferences keys, so they
 * must agree on which card and institute are being processed.
 */
class CardTemplateListFragment : BaseProgressFragment(), CardTemplateAdapter.OnItemClickListener {

    private lateinit var tvSelectedInstituteName: TextView
    private lateinit var tvOrganisationName: TextView
    private lateinit var tvOrganisationPlaceName: TextView
    private lateinit var tvSelectYourCardTitle: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Comes from the ORGANIZATION_MODEL argument in parseArguments. It must be set before
     * bindHeader, buildOrganizationAddress or any event handler reads it, or the lateinit access
     * throws.
     */
    private lateinit var organization: Organization
    private lateinit var instituteName: String
    /**
     * Set in onAttach and cleared in onDetach, so each mContext!! below assumes the fragment is
     * still attached.
     */
    private var mContext: Context? = null
    private lateinit var adapter: CardTemplateAdapter
    private var bundle: Bundle? = null
    private lateinit var toolbar: Toolbar
    private var cardService = CardSubmitter()
    private var prefs: SecurePreferences = SecurePreferences()
    private var ssoService = AuthPresenter()
    /**
     * Reused across selections: each tap overwrites the same two keys before the map is logged.
     */
    private val analyticsParams: java.util.HashMap<String, Any> = java.util.HashMap()
    /**
     * Passed to startIntentSenderForResult when the One Tap UI starts, and matched again in
     * onActivityResult to recognise its result.
     */
    private val oneTapRequestCode = 2
    private lateinit var dbHelper: DashboardDatabase
    private var firstLaunch = true
    /**
     * Holds the IdpType value of the provider that last completed sign-in. continueWithEmail
     * forwards it as the provider to auto-registration.
     */
    private var selectedProvider = ""
    /**
     * Index into organization.cards of the template being issued. The registration and profile
     * handlers use it to repeat the request, and the response handler uses it to read the card
     * name.
     */
    private var cardPosition = 0
    /**
     * Institute id whose SSO row was written in handleIssueCardResponse. The failure handlers
     * delete that row by this id. It stays empty until a matching email is found.
     */
    private var pendingSessionId = ""
    /**
     * Needs parseArguments to have run first, because it reads organization and instituteName. It
     * also creates the adapter, which setupRecyclerView attaches afterwards, so the two calls must
     * stay in this order.
     */
    private fun bindHeader() {
        tvSelectedInstituteName.setText(instituteName)
        tvOrganisationName.text = organization.name
        tvOrganisationPlaceName.text = buildOrganizationAddress()
        adapter = CardTemplateAdapter(mContext, organization.cards, this)
    }

    /**
     * Falls back to the private_card_message string when the error has no message. The
     * organization name is read from the header view, so this must run after bindHeader has filled
     * it.
     */
    private fun showErrorFragment(error: OrganisationError) {
        val defaultMessage = mContext!!.resources.getString(R.string.private_card_message)
        val message = if (error.message != null) {
            error.message
        } else {
            defaultMessage
        }
        val args = Bundle()
        val fragment = InviteOnlyCardFragment()
        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()
        args.putString("ERROR_MESSAGE", message)
        args.putString("ORGANIZATION_NAME", tvOrganisationName.text.toString())
        fragment.arguments = args
        // Added to the back stack so that pressing back returns to this list instead of leaving
        // the activity.
        transaction.addToBackStack(InviteOnlyCardFragment.TAG)
        transaction.replace(R.id.FragmentContainer, fragment)
        transaction.commit()
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter
    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar; otherwise the !! casts
     * throw.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val spannable: Spannable = SpannableString(getString(R.string.add_card_header))
        // Makes the whole title bold by spanning from 0 to its full length. The toolbar's content
        // description gets the plain string, so screen readers read the text without styling.
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        actionBar!!.setTitle(spannable)
        toolbar.contentDescription = getString(R.string.add_card_header)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Handles a completed auto-registration. On success it makes the pending region the default,
     * stores the new tokens and repeats the issue request. On any other status it drops the SSO
     * row saved for pendingSessionId.
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: RegisterSuccessEvent) {

        if (autoRegisterDataResponseEvent.registration.status.equals("success", true)) {
            AppState.currentMode = AnalyticsEvent.SSO_REGION_CHANGE
            val appSession = AppSession.getInstance()
            appSession!!.isUpdated = true
            val currentRegion = prefs.getString(activity, "CURRENT_REGION")
            // Promotes a pending region to DEFAULT_REGION, then empties CURRENT_REGION so the
            // promotion happens only once. An empty CURRENT_REGION leaves the default unchanged.
            if (currentRegion.isNotEmpty()) {
                prefs.putString(
                    activity,
                    "DEFAULT_REGION",
                    currentRegion
                )
                prefs.putString(activity, "CURRENT_REGION", "")
            }
            // Logs EVENT_REGISTRATION when the action is "register", ignoring case, and
            // EVENT_LOGIN for any other action.
            AnalyticsTracker.logEvent(
                if (autoRegisterDataResponseEvent.registration.action.equals(
                        "register",
                        true
                    )
                ) AnalyticsTracker.EVENT_REGISTRATION else AnalyticsTracker.EVENT_LOGIN,
                "status",
                "attempt"
            )
            // The tokens must be stored before the call below, because issueCardForInstitute reads
            // USER_TOKEN, DEVICE_TOKEN and DEFAULT_REGION from preferences.
            prefs.putString(
                activity,
                "USER_TOKEN",
                autoRegisterDataResponseEvent.registration.userToken
            )
            prefs.putString(
                activity,
                "DEVICE_TOKEN",
                autoRegisterDataResponseEvent.registration.deviceToken
            )
            issueCardForInstitute(
                organization.cards[cardPosition],
                organization.instituteId,
            )
        } else {
            dbHelper.deleteSsoByIid(pendingSessionId)
        }
    }

    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent) {
        // The snackbar and the SSO-row cleanup share one try block, so an exception thrown while
        // showing the message also skips the deletion, and the error is only logged.
        try {
            AppUtils.showSnackbar(
                ErrorMessages.getErrorMessage(
                    activity,
                    autoRegisterDataErrorEvent.errorCode,
                    autoRegisterDataErrorEvent.errorMessage
                ), activity, true)

            dbHelper.deleteSsoByIid(pendingSessionId)
        } catch (e: Exception) {
            Timber.tag(RegionLoginFragment.TAG).e(e)
        }
    }

    /**
     * Records the signed-in email and sets IS_NOT_REGISTERED, then auto-registers using the
     * identity token stored under GSANDMS_TOKEN and the default region. The fragment is passed as
     * the listener for the result.
     */
    private fun continueWithEmail(provider: String, email: String) {
        prefs.putString(activity, "EMAIL_ID", email)
        prefs.putBoolean(context, "IS_NOT_REGISTERED", true)
        ssoService.autoRegisterSimple(
            context,
            "professionalid123",
            AppUtils.getVersionCodeName(activity, false),
            requireActivity().resources.getString(R.string.app_type),
            prefs.getString(context, "GSANDMS_TOKEN"),
            DeviceIdProvider().getDeviceId(activity),
            "Android",
            AppUtils.getDeviceName(),
            "Android",
            this@CardTemplateListFragment,
            prefs.getString(context, "DEFAULT_REGION"),
            "sso",
            provider
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // result of the Google One Tap sign-in
        when (requestCode) {
            // Only a RESULT_OK result for the One Tap request code is handled; cancelled results
            // and other request codes are ignored.
            oneTapRequestCode -> when (resultCode) {
                Activity.RESULT_OK -> {
                    try {
                        val credential =
                            OneTapSignIn.oneTapClient.getSignInCredentialFromIntent(data)
                        // The provider is recorded before branching, so continueWithEmail and
                        // later handlers see GOOGLE as the active provider.
                        selectedProvider = IdpType.GOOGLE.value!!
                        AppUtils.setState(selectedProvider)
                        prefs.putString(
                            context,
                            "GSANDMS_TOKEN", credential.googleIdToken
                        )
                        // Three cases. If there is no alternate-email list, or the list already
                        // contains the signed-in address, the flow goes straight to registration.
                        // Only an address missing from an existing list is first added through
                        // addAlternateEmail, with this fragment as the callback.
                        if (AppUtils.getAlternateEmails(context, prefs) != null && !AppUtils.getAlternateEmails(
                                context,
                                prefs
                            )
                                .contains(credential.id)
                        ) {
                            AppUtils.addAlternateEmail(
                                activity,
                                prefs,
                                credential.googleIdToken,
                                this
                            )
                        } else {
                            continueWithEmail(selectedProvider, credential.id)
                        }
                    } catch (e: ApiException) {
                        Timber.tag(RegionLoginFragment.TAG).e(e)
                    }
                }
            }
        }
    }

    /**
     * Keeps its own Context reference so that handlers can reach resources and preferences without
     * calling requireContext.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    /**
     * Called by BaseProgressFragment to build the content. The database instance is fetched before
     * anything else so the event handlers can use dbHelper. Arguments are not read here; that
     * waits for onViewCreated.
     */
    override fun createContentView(
        inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view: View = inflater!!.inflate(R.layout.fragment_card_templet_list, container, false)
        dbHelper = DashboardDatabase.getInstance(activity)
        initViews(view)
        bundle = Bundle()
        setupToolbar()
        // Enables menu callbacks so onCreateOptionsMenu can clear the menu for this screen.
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: the arguments fill organization and instituteName, bindHeader creates the
        // adapter from them, and setupRecyclerView attaches that adapter.
        parseArguments()
        bindHeader()
        setupRecyclerView()
    }
    override fun initViews(view: View?) {
        // The toolbar belongs to the host activity's layout, not to this fragment's view, so it is
        // looked up on the activity.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        tvSelectedInstituteName = view!!.findViewById(R.id.tv_selected_institute_name)
        tvOrganisationName = view.findViewById(R.id.tv_organisation_name)
        tvOrganisationPlaceName = view.findViewById(R.id.tv_organisation_place_name)
        tvSelectYourCardTitle = view.findViewById(R.id.tv_select_your_card_title)
        recyclerView = view.findViewById(R.id.recycler_view)
    }

    /**
     * Both keys are required: a missing value throws at the !!. If there are no arguments at all,
     * the lateinit fields stay unset and bindHeader throws.
     */
    private fun parseArguments() {
        if (arguments != null) {
            organization =
                requireArguments().getParcelable("ORGANIZATION_MODEL")!!
            instituteName = requireArguments().getString("INSTITUTE_NAME")!!
        }
    }

    /**
     * Picks the most complete address the fields allow and otherwise falls back to the country
     * alone. For example, houseNumber "12", city "Pune" and country "India" give "12,Pune, India".
     * The street branches require houseNumber to be exactly null, so an empty house number with a
     * street falls through to the country.
     */
    private fun buildOrganizationAddress(): String {
        return if (!AppUtils.isNullOrEmpty(organization.houseNumber) && !AppUtils.isNullOrEmpty(
                organization.city
            ) && !AppUtils.isNullOrEmpty(organization.country)
        ) {
            organization.houseNumber + "," + organization.city + ", " + organization.country
        } else if ((organization.houseNumber == null) && !AppUtils.isNullOrEmpty(organization.street) && !AppUtils.isNullOrEmpty(
                organization.city
            ) && !AppUtils.isNullOrEmpty(organization.country)
        ) {
            // Example: houseNumber null, street "Main St", city "Pune", country "India" gives
            // "Main St,Pune, India", with no space after the first comma, matching the branch
            // above.
            organization.street + "," + organization.city + ", " + organization.country
        } else if ((organization.houseNumber == null) && !AppUtils.isNullOrEmpty(organization.street) && (organization.city == null) && !AppUtils.isNullOrEmpty(
                organization.country
            )
        ) {
            // Reached only when both houseNumber and city are null. Example: street "Main St" and
            // country "India" give "Main St, India".
            organization.street + ", " + organization.country
        } else if (!AppUtils.isNullOrEmpty(organization.houseNumber) && (organization.city == null) && !AppUtils.isNullOrEmpty(
                organization.country
            )
        ) {
            // Here city must be exactly null. An empty but non-null city skips this branch and
            // returns just the country.
            organization.houseNumber + ", " + organization.country
        } else {
            organization.country
        }
    }

    /**
     * Chooses the sign-in flow from the card's authType code: One Tap for GOOGLE, MSAL interactive
     * sign-in for MICROSOFT, and AppUtils.loginWithSso for SSO. Any other code does nothing.
     */
    private fun handleSignInProvider(event: CardSuccess) {
        val authType = event.issueCardResponse.card.authType.code
        if (authType == IdpType.GOOGLE.value) {
            // Google One Tap sign in
            OneTapSignIn.oneTapClient.beginSignIn(OneTapSignIn.signInRequest)
                .addOnSuccessListener(requireActivity()) { result ->
                    try {
                        // The mode is set before the sign-in UI opens, so it is already in place
                        // when the result returns.
                        AppState.currentMode = AnalyticsEvent.SSO_REGION_CHANGE
                        // The fragment's own startIntentSenderForResult is used so the result
                        // comes back to this fragment's onActivityResult under oneTapRequestCode.
                        startIntentSenderForResult(
                            result.pendingIntent.intentSender,
                            oneTapRequestCode,
                            null,
                            0,
                            0,
                            0,
                            null
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        Timber.tag("SsoLoginFragment").d(
                            "Couldn't start One Tap UI: %s",
                            e.localizedMessage
                        )
                    }
                }.addOnFailureListener(requireActivity()) { }
        } else if (authType == IdpType.MICROSOFT.value) {
            // Microsoft Sign In method
            OneTapSignIn.mSingleAccountApp.signIn(
                requireActivity(),
                null,
                getUserScopes(),
                createAuthCallback()
            )
        } else if (authType == IdpType.SSO.value) {
            AppUtils.loginWithSso(mContext, event, prefs)
        }
    }

    /**
     * Lowercases the fixed scope string and splits it on spaces. "user.read" yields the
     * one-element array ["user.read"]; adding another space-separated scope to the string would
     * add another array entry.
     */
    private fun getUserScopes(): Array<String> {
        val scope =
            "user.read".lowercase(Locale.getDefault()).split(" ")
        return scope.toTypedArray<String>()
    }

    /**
     * Mirrors the One Tap result path for MSAL. It stores the account's ID token under
     * GSANDMS_TOKEN, then either adds a new alternate email or continues to registration. Both
     * paths end with signOut2.
     */
    private fun createAuthCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                selectedProvider = IdpType.MICROSOFT.value!!
                AppUtils.setState(selectedProvider)
                OneTapSignIn.account = authenticationResult.account
                prefs.putString(
                    context,
                    "GSANDMS_TOKEN",
                    OneTapSignIn.account!!.idToken
                )
                // When the list exists but lacks the account's username, the address is added and
                // the method returns. In that case continueWithEmail is not called from here.
                if (AppUtils.getAlternateEmails(context, prefs) != null) {
                    val emails = AppUtils.getAlternateEmails(context, prefs)
                    if (!emails.contains(OneTapSignIn.account!!.username)) {
                        AppUtils.addAlternateEmail(
                            activity,
                            prefs,
                            OneTapSignIn.account!!.idToken,
                            this@CardTemplateListFragment
                        )
                        OneTapSignIn.signOut2()
                        return
                    }
                }

                continueWithEmail(
                    selectedProvider,
                    OneTapSignIn.account!!.username
                )
                OneTapSignIn.signOut2()
            }

            /**
             * Only a client exception whose message contains "already signed in", ignoring case,
             * triggers signOut2. Every other error, and cancellation, is left without action.
             */
            override fun onError(exception: MsalException) {
                if (exception is MsalClientException) {
                    // clears a session left over from an earlier sign-in
                    if (exception.message!!.contains("already signed in", true)) {
                        OneTapSignIn.signOut2()
                    }
                } else if (exception is MsalServiceException) {
                }
            }

            override fun onCancel() {
            }
        }
    }

    /**
     * Sends the "initialize" issue request for one template. Tokens and region are read from
     * preferences at call time, so callers must store new tokens before calling. The response
     * arrives as a CardSuccess or CardResult event.
     */
    private fun issueCardForInstitute(item: OrganizationItem, instituteId: String) {
        cardService.submitCard(
            requireContext(),
            "professionalid123",
            AppUtils.getVersionCodeName(mContext, false),
            mContext!!.resources.getString(R.string.app_type),
            "search",
            null,
            null,
            item.templateId,
            prefs.getString(mContext, "USER_TOKEN"),
            prefs.getString(mContext, "DEVICE_TOKEN"),
            null,
            this,
            "initialize",
            0,
            instituteId,
            null,
            prefs.getString(context, "DEFAULT_REGION"))
    }

    /**
     * A CardSuccess whose status is not "success", ignoring case, is dropped without feedback.
     */
    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardSuccess) {
        if (issueCardResponseEvent.issueCardResponse.status.equals("success", true)) {
            Timber.tag("OnIssueCardServerEvent").d("Call CreateCardFormInputFragment()9")
            handleIssueCardResponse(issueCardResponseEvent)
        }
    }

    /**
     * Routes to the next screen based on the cached workflow steps. Any exception while routing is
     * caught and logged, so a malformed response leaves the user on this list.
     */
    private fun handleIssueCardResponse(issueCardResponseEvent: CardSuccess) {
        try {
            // The cache is replaced only when the response carries steps. A null or empty list
            // keeps the previous steps, so the first cached step still decides the route.
            if (issueCardResponseEvent.issueCardResponse.workflowSteps != null && issueCardResponseEvent.issueCardResponse.workflowSteps.isNotEmpty()) {
                ItemCache.items.clear()
                ItemCache.items.addAll(issueCardResponseEvent.issueCardResponse.workflowSteps)
            }
            // The first workflow step chooses the screen.
            val step = ItemCache.items.firstOrNull() ?: ""
            if (step.equals(
                    "check-card-exists", true)
            ) {
                val instituteId = issueCardResponseEvent.issueCardResponse.instituteId
                // Prefers the token in preferences. If that is empty, the token is taken from the
                // database row for this institute, but only when the card has an authType;
                // otherwise the token is the empty string.
                var token = prefs.getString(context, "GSANDMS_TOKEN")
                if (token.isNullOrEmpty()) {
                    token = if (issueCardResponseEvent.issueCardResponse.card.authType != null) {
                        dbHelper.getTokenByIid(instituteId)
                    } else {
                        ""
                    }
                }
                val email = JwtUtils().getClaim(token, "email")
                val expiry = JwtUtils().getClaim(token, "exp")
                // The SSO row is stored only when the token's email claim is one of the user's
                // alternate emails and the token is non-empty. pendingSessionId is set here so the
                // failure handlers can remove the same row.
                if (!AppUtils.isNullOrEmpty(email) && AppUtils.getAlternateEmails(context, prefs)!=null && AppUtils.getAlternateEmails(context, prefs)
                        .contains(email) && !AppUtils.isNullOrEmpty(
                        token)
                ) {
                    pendingSessionId = instituteId
                    dbHelper.insertSsoDetails(
                        instituteId,
                        token,
                        "",
                        email,
                        "OK",
                        expiry,
                        prefs.getString(context, "DEFAULT_REGION")
                    )
                }
                // An SSO card whose token is missing or expired first shows a forced-login dialog.
                // A card with a valid token goes straight to updateSsoLogin with the card's
                // apiToken.
                if (issueCardResponseEvent.issueCardResponse.card.authType != null && issueCardResponseEvent.issueCardResponse.card.authType.isSsoLogin as Boolean) {
                    if (AppUtils.isNullOrEmpty(token) || JwtUtils().isTokenExpired(token)) {
                        // handleSignInProvider runs from this callback's onCancel. onDone,
                        // onResult and onMessage do nothing.
                        ConfirmationDialog(activity, "",
                            mContext!!.resources.getString(R.string.sso_force_login_dialog_message), mContext!!.resources.getString(R.string.ok), resources.getString(R.string.cancel), object : ActionCallback {
                                override fun onDone() {
                                }

                                override fun onCancel() {
                                    handleSignInProvider(issueCardResponseEvent)
                                }

                                override fun onResult(
                                    position: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization,
                                ) {
                                }

                                override fun onMessage(input: CharSequence) {
                                }
                            })
                    } else {
                        updateSsoLogin(issueCardResponseEvent.issueCardResponse.card.apiToken, issueCardResponseEvent.issueCardResponse)
                    }
                } else {
                    // Non-SSO cards open ExistingCardFragment. The only argument that differs from
                    // the edit branches below is the first of the later boolean flags, which is
                    // true here.
                    AppUtils.showFullCardFragment(
                        ExistingCardFragment(),
                        requireActivity(),
                        TAG,
                        Bundle(),
                        cardPosition,
                        organization,
                        null,
                        issueCardResponseEvent.issueCardResponse.card,
                        issueCardResponseEvent.issueCardResponse.card.apiToken,
                        true,
                        organization.cards[cardPosition].cardName,
                        true,
                        true,
                        "",
                        ""
                    )
                }
            } else if (step.equals(
                    "create-card",
                    true
                )
            ) {
                // The create-card, update-card and upload-photo steps open CardEditFragment with
                // identical arguments.
                AppUtils.showFullCardFragment(
                    CardEditFragment(),
                    requireActivity(),
                    TAG,
                    Bundle(),
                    cardPosition,
                    organization,
                    null,
                    issueCardResponseEvent.issueCardResponse.card,
                    issueCardResponseEvent.issueCardResponse.card.apiToken,
                    true,
                    organization.cards[cardPosition].cardName,
                    false,
                    true,
                    "",
                    ""
                )
            } else if (step.equals(
                    "update-card",
                    true
                )
            ) {
                AppUtils.showFullCardFragment(
                    CardEditFragment(),
                    requireActivity(),
                    TAG,
                    Bundle(),
                    cardPosition,
                    organization,
                    null,
                    issueCardResponseEvent.issueCardResponse.card,
                    issueCardResponseEvent.issueCardResponse.card.apiToken,
                    true,
                    organization.cards[cardPosition].cardName,
                    false,
                    true,
                    "",
                    ""
                )
            } else if (step.equals(
                    "upload-photo", true)
            ) {
                AppUtils.showFullCardFragment(
                    CardEditFragment(),
                    requireActivity(),
                    TAG,
                    Bundle(),
                    cardPosition,
                    organization,
                    null,
                    issueCardResponseEvent.issueCardResponse.card,
                    issueCardResponseEvent.issueCardResponse.card.apiToken,
                    true,
                    organization.cards[cardPosition].cardName,
                    false,
                    true,
                    "",
                    ""
                )
            } else if (step.equals(
                    "confirm-update", true)
            ) {
                // With a signature in the card design, showStepFragment opens the step view at
                // position 0. Without one, confirm-update shows the full card like the edit steps.
                if (issueCardResponseEvent.issueCardResponse.card.cardDesign.signature) {
                    AppUtils.showStepFragment(
                        CardEditFragment(),
                        requireActivity(),
                        TAG,
                        Bundle(),
                        0,
                        organization,
                        null,
                        issueCardResponseEvent.issueCardResponse.card,
                        issueCardResponseEvent.issueCardResponse.card.apiToken,
                        true,
                        false,
                        true
                    )
                } else {
                    AppUtils.showFullCardFragment(
                        CardEditFragment(),
                        requireActivity(),
                        TAG,
                        Bundle(),
                        cardPosition,
                        organization,
                        null,
                        issueCardResponseEvent.issueCardResponse.card,
                        issueCardResponseEvent.issueCardResponse.card.apiToken,
                        true,
                        organization.cards[cardPosition].cardName,
                        false,
                        true,
                        "",
                        ""
                    )
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardResult) {
        try {
            // Only the first error is inspected. An empty list or an error that is not a
            // FieldError throws, and the catch logs it.
            if ((issueCardErrorEvent.items[0] as CardResponse.FieldError).code == "E1119") {
                context?.let {
                    MessageActionDialog(requireActivity(), it.getString(R.string.error_title),
                            (issueCardErrorEvent.items[0] as CardResponse.FieldError).errorMessage,
                            getString(R.string.ok), DismissListener { }
                        )
                        .show()
                }
                prefs.remove(mContext, "GSANDMS_TOKEN")
            } else {
                AppUtils.showSnackbar(
                    (issueCardErrorEvent.items[0] as CardResponse.FieldError).errorMessage,
                    mContext,
                    true
                )
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    @Subscribe
    fun onCardDetailErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) {
        // Blocked codes unlink the device. Otherwise a non-blank message with code E1119 clears
        // the token and shows a dialog. Every remaining case falls through to a snackbar with the
        // mapped error text.
        if (ErrorMessages().blockedCodes.contains(cardDetailErrorEvent.errorCode)) {
            AppUtils.unlinkDevice(mContext, prefs,
                cardDetailErrorEvent.errorCode, cardDetailErrorEvent.errorMessage)
        } else {
            if (!cardDetailErrorEvent.errorCode.isBlank()
                && cardDetailErrorEvent.errorCode == "E1119" && !cardDetailErrorEvent.errorMessage.isBlank()
            ) {
                prefs.remove(
                    mContext,
                    "GSANDMS_TOKEN"
                )
                MessageActionDialog(requireActivity(), getString(R.string.error_title),
                    cardDetailErrorEvent.errorMessage, getString(R.string.ok),
                    DismissListener { }).show()
                return
            }
            AppUtils.showSnackbar(
                ErrorMessages.getErrorMessage(
                    mContext, cardDetailErrorEvent.errorCode,
                    cardDetailErrorEvent.errorMessage
                ), mContext, true
            )
        }
    }

    /**
     * An invite-only template with an error message opens the invite-only screen and sends no
     * request. An invite-only template without such a message is issued like any other.
     */
    override fun onItemSelected(position: Int) {
        if (organization.cards[position].installation != null && organization.cards[position].installation.inviteOnly) {
            if (organization.cards[position].installation.error != null && organization.cards[position].installation.error.message != null) {
                showErrorFragment(organization.cards[position].installation.error)
                return
            }
        }
        analyticsParams["institute-name"] = instituteName
        analyticsParams["user_registered"] = true
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_SELECT_INSTITUTE, analyticsParams)
        issueCardForInstitute(
            organization.cards[position],
            organization.instituteId
        )
        // Stored so later handlers that refer to the chosen card, such as the registration and
        // profile retries and the card-name lookups, use the tapped row.
        cardPosition = position
    }

    /**
     * The dialog appears only while the fragment has an activity and the profile response has a
     * message. The refresh runs only when the dialog is dismissed, so without a message no retry
     * happens.
     */
    @SuppressLint("StaticFieldLeak")
    @Subscribe
    fun onProfileUpdateResponseEvent(mProfileResponseEvent: ProfileResponseEvent) {
        val dialog: Dialog? = activity?.let {
            mProfileResponseEvent.profileData.message?.let { message ->
                MessageActionDialog(it,
                    "", message, getString(R.string.ok),
                    DismissListener { refreshCardsAfterProfileUpdate(mProfileResponseEvent) }
                )
            }
        }
        dialog?.show()
    }

    /**
     * Clears the stored identity token and the SSO row recorded for pendingSessionId. This ensures
     * a failed profile update leaves no saved SSO session for that institute.
     */
    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: ErrorInfo) {
        try {
            prefs.remove(mContext, "GSANDMS_TOKEN")
            AppUtils.showSnackbar(
                ErrorMessages.getErrorMessage(
                    context,
                    profileErrorEvent.errorCode,
                    profileErrorEvent.errorMessage
                ), context, true
            )

            dbHelper.deleteSsoByIid(pendingSessionId)
        } catch (e: Exception) {
            Timber.tag(TAG).d(e.toString())
        }
    }

    /**
     * Dropping the reference here means any handler that uses mContext!! after detach throws
     * instead of using a stale context.
     */
    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items contributed by the activity or earlier fragments, so this screen shows an
        // empty options menu.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Saves the updated alternate emails, or an empty list when the profile has none, so later
     * email checks see the new set. Then it repeats the issue request for cardPosition.
     */
    private fun refreshCardsAfterProfileUpdate(
        mProfileResponseEvent: ProfileResponseEvent
    ) {
        if (mProfileResponseEvent.profileData.userProfile!!.alternateEmails != null) {
            prefs.putStringList(
                Id123Application.getInstance()?.applicationContext,
                "ALTERNATE_EMAILS", ArrayList(
                    mProfileResponseEvent.profileData.userProfile!!.alternateEmails!!
                )
            )
        } else {
            prefs.putStringList(
                Id123Application.getInstance()?.applicationContext,
                "ALTERNATE_EMAILS", ArrayList()
            )
        }
        issueCardForInstitute(organization.cards[cardPosition],
            organization.instituteId)
    }

    companion object {
        @JvmField
        var TAG: String = CardTemplateListFragment::class.java.simpleName
    }

    /**
     * Repeats the issue with login type "sso", the card's apiToken, no form fields and status
     * "check-card-exists" for the response's institute.
     */
    private fun updateSsoLogin(token: String, response: CardResponse) {
        launchSsoIssue(
            mContext,
            "professionalid123",
            AppUtils.getVersionCodeName(mContext, false),
            mContext!!.resources.getString(R.string.app_type),
            "sso",
            token,
            response.card.cardTemplateId,
            prefs.getString(mContext, "USER_TOKEN"), prefs.getString(mContext, "DEVICE_TOKEN"), ArrayList(), null,
            "check-card-exists", response.instituteId
        )
    }

    /**
     * The context parameter is used only to read DEFAULT_REGION; the request itself uses
     * requireContext(). The fragment is passed as the listener, and an add-card attempt is logged
     * after the request is submitted.
     */
    private fun launchSsoIssue(
        context: Context?,
        typeValue: String,
        versionName: String,
        appType: String,
        loginType: String,
        apiToken: String,
        templateId: String,
        userToken: String?,
        deviceToken: String?,
        fields: ArrayList<CardField>,
        formData: String?,
        status: String,
        instituteId: String
    ) {
        cardService.issueCard(
            requireContext(),
            typeValue,
            versionName,
            appType,
            loginType,
            apiToken,
            templateId,
            userToken,
            deviceToken,
            fields,
            formData,
            true,
            null,
            status,
            instituteId,
            this,
            prefs.getString(context, "DEFAULT_REGION")
        )
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_CARD, "status", "attempt")
    }

}
