/*
 * Turns an incoming card-invitation deep link into the right next screen. It works out the target
 * region and decides whether the user must log in, register, or sign in with Google, Microsoft or
 * a generic SSO provider. It then asks the card workflow to initialize or issue the card. Control
 * starts in createContentView, which fixes deeplinkRegion and calls checkRegionAndResolve, unless
 * a pass-code lock defers that call to onResume. Server replies arrive in the @Subscribe event-bus
 * handlers and either advance the flow or leave for the dashboard or the welcome screen. State
 * shared between steps lives in preference keys (SUCCESS_DASHBOARD, DEFAULT_REGION,
 * CURRENT_REGION, GSANDMS_TOKEN), in the dashboard database, and in fields such as authChecked and
 * pendingToken.
 */
package app.card2

import app.account.AuthPresenter
import app.account.AuthSuccessEvent
import app.account.AuthenticateEmailErrorEvent
import app.account.AutoRegisterDataErrorEvent
import app.account.CheckUserSuccess
import app.account.IdpType
import app.account.LoginEmailDataErrorEvent
import app.account.OneTapSignIn
import app.account.PlayIntegrityApi
import app.account.RegisterSuccessEvent
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.squareup.otto.Subscribe
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.dorbedex.dorbedex.AppState as AppSession
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.PassCodeActivity
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import app.login.region.RegionLoginFragment
import io.id123.professionalid.R
import app.dashboard2.DashboardInteractor
import auth.JwtUtils
import app.card.SsoSettings
import app.prefs.SecurePreferences
import app.dashboard.db.DashboardDatabase
import model.OrganizationItem.AuthInfo as CardAuthInfo
import model.Organization
import model.OrganizationItem
import app.profile.ProfileDataResult
import app.profile.ErrorInfo as ProfileErrorEvent
import app.region.Refreshable
import app.analytics.AnalyticsTracker
import timber.log.Timber
import app.util.ActionCallback
import app.util.AppState
import app.util.AppUtils
import app.util.AuthMode
import app.util.AppDialogs as ConfirmationDialog
import app.util.CountryRepository
import app.util.DeviceIdProvider
import app.util.DismissListener
import app.util.ErrorMessages
import app.util.MessageActionDialog
import app.util.AnalyticsEvent as NavigationMode
import app.cache.CardDetailErrorEvent
import app.cache.CardResult
import app.cache.CardSubmitter
import app.cache.CardSuccess
import app.cache.ItemCache
import model.CardField
import model.CardResponse

/**
 * Implements Refreshable, so a refresh restarts initializeCardFlow, and
 * PlayIntegrityApi.TokenListener, so onResult receives the integrity token that startEmailLogin
 * asks for.
 */
class DeepLinkNavigationFragment: BaseProgressFragment(), Refreshable, PlayIntegrityApi.TokenListener {
    /**
     * These seven lateinit fields hold the arguments of a pending email login. startEmailLogin
     * saves them and onResult reads them back once the integrity token arrives, so onResult only
     * works after startEmailLogin has run.
     */
    private lateinit var mApp: String
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String
    private lateinit var mAction: String
    private lateinit var mDeviceId: String
    private lateinit var mDeviceModel: String
    /**
     * Comes from the ORGANIZATION_MODEL argument and stays null when there are no arguments. When
     * it is null or has no cards, initializeCardFlow falls back to the token, ctid and iid query
     * parameters of the link.
     */
    private var organizationModel: Organization? = null
    private var ssoClient = DashboardInteractor()
    /**
     * Set to the Google or Microsoft IdpType value after a successful sign-in and passed to
     * completeRegistration as the SSO type.
     */
    private var selectedSsoType: String = ""
    /**
     * Request code for the Google One Tap intent; onActivityResult compares incoming request codes
     * against it.
     */
    private val oneTapRequestCode: Int = 2
    private var isOneTapEnabled: Boolean = true
    private lateinit var mContext: Context
    /**
     * Set to true when resolveDashboardNavigation starts. While it is true, onResume does not
     * start another resolution.
     */
    private var isProcessing = false
    private val delayMillis = 500L
    /**
     * True when the last email login or auto-registration used the register action. It is passed
     * to EmailVerifyCodeActivity as IS_NOT_REGISTERED.
     */
    private var isRegisterFlow = false
    /**
     * Replaced with a new instance in createContentView. Every key read or written through it is
     * shared with other screens of the app.
     */
    private var preferenceStore = SecurePreferences()
    /**
     * Both this submitter and loginManager are replaced with new instances at the start of each
     * resolveDashboardNavigation.
     */
    private var issueCardWorkflow: CardSubmitter = CardSubmitter()
    private var loginManager: AuthPresenter = AuthPresenter()
    /**
     * Becomes true once the flow has moved past the login check: a link-token login or region
     * login was started, auto-registration succeeded, or a card reply arrived. While it is false,
     * createContentView and onResume start resolution.
     */
    private var authChecked = false
    /**
     * Institute id of the SSO row most recently inserted into the dashboard database. The error
     * handlers delete that row by this id. It is empty until an insert happens.
     */
    private var pendingToken:String =""
    /**
     * accessCode and customerRef hold the optional access_code and customer_ref link parameters,
     * copied in initializeCardFlow and passed to both card screens.
     */
    private var accessCode: String = ""
    private var customerRef: String = ""
    /**
     * Auth token from a check-user reply on an already linked device. It becomes the integrity
     * request hash and is forwarded to email verification.
     */
    private var authTokenValue: String? = null
    companion object {
        @JvmField
        var TAG: String = DeepLinkNavigationFragment::class.java.simpleName
        /**
         * Lives in the companion, so every instance shares it. onPause sets it, and so does a
         * deferred lock check; onResume reads it to decide whether resolution must restart.
         */
        private var wasPaused = false

        /** For LoginCallbackImpl: continue the SSO sign-in for the issued card. */
        @JvmStatic
        fun invokeIssueCardRoute(fragment: DeepLinkNavigationFragment, event: CardSuccess) = fragment.routeIssueCardResult(event)

        /** For LoginCallbackImpl: leave the deep link for the dashboard. */
        @JvmStatic
        fun navigateToDashboardStatic(fragment: DeepLinkNavigationFragment) = fragment.navigateToDashboard()
    }
    /**
     * The popup, list and cancel button belong to the email-selection popup. They are looked up in
     * onViewCreated2, and setupViews makes cancel hide the popup.
     */
    private var popupLayout: RelativeLayout? = null
    private lateinit var deeplinkRegion: String
    private var emailListView: ListView? = null
    private var cancelButton: TextView? = null
    /**
     * Assigned in createContentView. A row in iDeeDashboardUserInfo whose region equals
     * deeplinkRegion means that region is already linked on this device.
     */
    private lateinit var databaseHelperDashBoardInfo: DashboardDatabase
    /**
     * Builds the MSAL callback used by both SSO routers. Cancel and error leave the flow. Success
     * stores the ID token and then adds an alternate email, registers, or starts the card flow.
     */
    private fun createAuthCallback():AuthenticationCallback{
        return object : AuthenticationCallback {
            override fun onCancel() {
                // A linked device (non-empty SUCCESS_DASHBOARD) goes back to the dashboard;
                // otherwise the welcome screen replaces this activity.
                if (preferenceStore.getString2(mContext, "SUCCESS_DASHBOARD").isNotEmpty()) {
                    navigateToDashboard()
                }else{
                    AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
                }
            }

            override fun onError(exception: MsalException) {
                if (preferenceStore.getString2(mContext, "SUCCESS_DASHBOARD").isNotEmpty()) {
                    navigateToDashboard()
                }else{
                    AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
                }
                // After leaving, a client error whose message contains "already signed in" calls
                // OneTapSignIn.signOut2. Service errors need nothing beyond leaving.
                when (exception) {
                    is MsalClientException -> {
                        val errorMessage = exception.message
                        if (errorMessage!!.contains("already signed in", ignoreCase = true)) {
                            OneTapSignIn.signOut2()
                        }
                    }
                    is MsalServiceException -> {
                    }
                }
            }

            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                // Recording Microsoft as the current state makes createContentView and onResume
                // run resolution again. The ID token saved under GSANDMS_TOKEN is what
                // completeRegistration, handleCardExists and initializeCardFlow read later.
                selectedSsoType = IdpType.MICROSOFT.value!!
                AppUtils.setState(selectedSsoType)
                OneTapSignIn.account = authenticationResult.account
                preferenceStore.putString2(
                    context,
                    "GSANDMS_TOKEN",
                    OneTapSignIn.account!!.idToken
                )
                // There are three outcomes. If an alternate-email list exists and lacks this
                // username, the account is added as an alternate email. Otherwise an unlinked
                // device registers with it. A linked device registers only when the deep-link
                // region is not stored yet; if it is stored, the card flow starts. Each path signs
                // out afterwards.
                if (AppUtils.getAlternateEmails(
                        context,
                        preferenceStore
                    ) != null && !AppUtils.getAlternateEmails(
                        context,
                        preferenceStore
                    ).contains(OneTapSignIn.account!!.username)
                ) {
                    AppUtils.addAlternateEmail(
                        activity,
                        preferenceStore,
                        OneTapSignIn.account!!.idToken,
                        this@DeepLinkNavigationFragment
                    )
                    OneTapSignIn.signOut2()
                } else {
                    var emailId: String
                    if (preferenceStore.getString2(activity,"SUCCESS_DASHBOARD").isEmpty()) {
                        emailId = OneTapSignIn.account!!.username
                        completeRegistration(selectedSsoType , emailId)
                        OneTapSignIn.signOut2()
                    } else {
                        if (databaseHelperDashBoardInfo.recordExists(
                                "iDeeDashboardUserInfo", "region",
                                deeplinkRegion
                            )
                        ) {
                            initializeCardFlow(organizationModel)
                            OneTapSignIn.signOut2()
                        } else {
                            emailId = OneTapSignIn.account!!.username
                            completeRegistration(selectedSsoType , emailId)
                            OneTapSignIn.signOut2()
                        }
                    }

                }
            }

        }
    }

    /**
     * Saves the email, marks the user as not registered, and starts SSO auto-registration in
     * CURRENT_REGION. The registration uses the token saved under GSANDMS_TOKEN, with this
     * fragment as the listener.
     */
    private fun completeRegistration(
        ssoType: String,
        userName: String
    ) {
        preferenceStore.putString2(activity, "EMAIL_ID", userName)
        preferenceStore.putBoolean(context, "IS_NOT_REGISTERED", true)
        loginManager.autoRegisterSimple(
            context,
            "professionalid123",
            AppUtils.getAppVersion(activity, false),
            getString(R.string.app_type),
            preferenceStore.getString2(context, "GSANDMS_TOKEN"),
            DeviceIdProvider().getDeviceId(activity),
            "Android",
            AppUtils.getDeviceName(),
            "Android",
            this,
            preferenceStore.getString2(context, "CURRENT_REGION"),
            "sso",
            ssoType
        )
    }
    /**
     * Copies the Parcelable ORGANIZATION_MODEL argument into organizationModel; with no arguments
     * the field keeps its old value.
     */
    private fun readOrganizationArgument() {
        val arguments = this.arguments
        if (arguments != null) {
            organizationModel = requireArguments().getParcelable("ORGANIZATION_MODEL")
        }
    }

    /**
     * Finishes the host activity and then starts the dashboard. Any exception is only logged.
     */
    fun navigateToDashboard() {
        try {
            activity?.finish()
            startActivity(Intent(context, DashboardNativeActivity::class.java))
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }
    /**
     * Begins Google One Tap. On success it launches the returned pending intent with
     * oneTapRequestCode, so the credential comes back in onActivityResult. A failure to begin
     * sign-in is ignored.
     */
    private fun startGoogleSignIn() {
        OneTapSignIn.oneTapClient.beginSignIn(OneTapSignIn.signInRequest)
            .addOnSuccessListener(requireActivity()) { result ->
                try {
                    // The navigation mode is set to SSO_REGION_CHANGE before the One Tap screen
                    // opens.
                    AppState.currentMode = NavigationMode.SSO_REGION_CHANGE
                    startIntentSenderForResult(result.pendingIntent.intentSender, oneTapRequestCode, null, 0, 0, 0, null)
                } catch (e: IntentSender.SendIntentException) {
                    Timber.tag(TAG).e(e)
                }
            }
            .addOnFailureListener(requireActivity()) {
            }
    }

    /**
     * Handles the check-card-exists workflow step. The token is GSANDMS_TOKEN when non-empty, else
     * the token stored for the institute. When the token's email claim is among the alternate
     * emails, the token is stored as an SSO row for this region and the institute id goes into
     * pendingToken. Forced SSO or the SSO form screen follows.
     */
    private fun handleCardExists(cardFetchResponseEvent: CardSuccess) {
        val dbHelper = DashboardDatabase.getInstance(mContext)
        val iid = cardFetchResponseEvent.issueCardResponse.instituteId
        val ssoSettings = cardFetchResponseEvent.issueCardResponse.card.ssoSettings
        var token: String? = preferenceStore.getString2(context, "GSANDMS_TOKEN")
        // An empty stored token is turned into null so that the database lookup below applies.
        if (token!!.isEmpty()){
            token = null
        }
        if (token == null) {
            token = dbHelper.getTokenByIid(iid)
        }
        // email and exp are claims read from the chosen token; exp is stored with the SSO row.
        val email = JwtUtils().getClaim(token, "email")
        val exp = JwtUtils().getClaim(token, "exp")
        if (!AppUtils.isNullOrEmpty(email)) {
            val emailList = AppUtils.getAlternateEmails(context, preferenceStore)
            if (emailList != null && emailList.contains(email) && !AppUtils.isNullOrEmpty(
                    token
                )
            ) {
                dbHelper.insertSsoDetails(
                    iid,
                    token,
                    "",
                    email,
                    "OK",
                    exp,
                    deeplinkRegion
                )
                // Keeping the id lets the card, registration and profile error handlers delete
                // exactly this row.
                pendingToken = iid ?: ""
            }
        }
        // The handled step is dropped from the shared workflow cache.
        if (ItemCache.items.contains("check-card-exists")) {
            ItemCache.items.remove("check-card-exists")
        }
        // Only forceSso == true forces SSO; false, null or missing settings lead to the SSO form
        // screen.
        if (ssoSettings?.forceSso == true) {
            Timber.tag(TAG).d("forcesso-->$ssoSettings")
            handleForcedSso(token, ssoSettings, cardFetchResponseEvent)
        } else {
            Timber.tag(TAG).d("forcesso-->false")
            navigateToSsoScreen(cardFetchResponseEvent)
        }
    }

    /**
     * A present, unexpired token lets the card be issued at once, with the card's apiToken passed
     * as the SSO token. Without such a token, the user is asked to sign in with the card's
     * provider.
     */
    private fun handleForcedSso(token: String?, ssoSettings: SsoSettings, cardFetchResponseEvent: CardSuccess) {
        if (!AppUtils.isNullOrEmpty(token) && !JwtUtils().isTokenExpired(token)) {
            // The state records the provider, so createContentView and onResume treat the next
            // return as an SSO return.
            AppUtils.setState(ssoSettings.sourceIdp.toString())
            issueCardWithSso(
                cardFetchResponseEvent.issueCardResponse.card.apiToken,
                cardFetchResponseEvent.issueCardResponse
            )
        } else {
            showSsoSameRegionDialog(cardFetchResponseEvent, ssoSettings)
        }
    }

    /**
     * Opens CardEditFragment for the returned card with the link's access code and customer
     * reference. All other arguments are the same as in navigateToSsoScreen, which opens
     * CardFormFragment2 instead.
     */
    private fun navigateToCardList(cardFetchResponseEvent: CardSuccess) {
        AppUtils.showFullCardFragment(
            CardEditFragment(),
            requireActivity(),
            TAG,
            Bundle(),
            0,
            null,
            null,
            cardFetchResponseEvent.issueCardResponse.card,
            cardFetchResponseEvent.issueCardResponse.card.apiToken,
            true,
            cardFetchResponseEvent.issueCardResponse.card.cardType,
            true,
            false,
            accessCode,
            customerRef
        )
    }

    private fun navigateToSsoScreen(cardFetchResponseEvent: CardSuccess) {
        AppUtils.showFullCardFragment(
            CardFormFragment2(),
            requireActivity(),
            TAG,
            Bundle(),
            0,
            null,
            null,
            cardFetchResponseEvent.issueCardResponse.card,
            cardFetchResponseEvent.issueCardResponse.card.apiToken,
            true,
            cardFetchResponseEvent.issueCardResponse.card.cardType,
            true,
            false,
            accessCode,
            customerRef
        )
    }


    /**
     * Starts sign-in for the provider in the card's sourceIdp: Google One Tap, Microsoft MSAL, or
     * the generic SSO login. Any other value, or a null card, does nothing. Exceptions are only
     * logged.
     */
    fun routeIssueCardResult(event: CardSuccess) {
        try {
            val idpType= event.issueCardResponse.card?.ssoSettings?.sourceIdp
            if (idpType == IdpType.GOOGLE.value) {
                startGoogleSignIn()
            } else if (idpType == IdpType.MICROSOFT.value) {
                val act: Activity? = this@DeepLinkNavigationFragment.activity
                if (act != null) {
                    OneTapSignIn.signIn2(act,createAuthCallback())
                }
            } else if (idpType == IdpType.SSO.value) {
                // For the generic SSO login, mediaAsked makes onResume pop this fragment when the
                // user returns after the auth check.
                AppState.mediaAsked = true
                AppUtils.loginWithSso(mContext, event, preferenceStore )

            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }
    /**
     * Same dispatch as routeIssueCardResult, but it reads the organization's auth provider and
     * sends the organization itself to the SSO URL login.
     */
    private fun routeOrganizationSso(organizationEvent: CardAuthInfo) {
        try {
            val provider = organizationEvent.provider
            if (provider == IdpType.GOOGLE.value) {
                startGoogleSignIn()
            } else if (provider == IdpType.MICROSOFT.value) {
                val act: Activity? = this@DeepLinkNavigationFragment.activity
                if (act != null) {
                    OneTapSignIn.signIn2(act,createAuthCallback())
                }
            } else if (provider == IdpType.SSO.value) {
                AppState.mediaAsked = true
                AppUtils.loginWithSsoUrl(requireActivity(), organizationModel, preferenceStore)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }
    /**
     * Passes everything to CardSubmitter.issueCard together with the DEFAULT_REGION read through
     * ctx, then logs an add-card attempt to analytics.
     */
    private fun issueCardRequest(
        ctx: Context?,
        app: String?,
        appVersion: String?,
        appType: String?,
        action: String?,
        ssoToken: String?,
        cardTemplateId: String,
        userToken: String?,
        deviceToken: String?,
        fields: ArrayList<CardField?>?,
        deviceMake: String?,
        action1: String,
        instituteId: String
    ) {
        issueCardWorkflow.issueCard(
            requireContext(),
            app,
            appVersion,
            appType,
            action,
            ssoToken,
            cardTemplateId,
            userToken,
            deviceToken,
            fields,
            deviceMake,
            true,
            null,
            action1,
            instituteId,
            this,
            preferenceStore.getString2(ctx, "DEFAULT_REGION")
        )
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_CARD, "status", "attempt")
    }

    /**
     * Builds an issue request with action "sso", an empty field list and "check-card-exists" as
     * the workflow step. The stored user and device tokens are sent along.
     */
    private fun issueCardWithSso(ssoToken: String, cardFetchServerEvent: CardResponse) {
        val appVersion = AppUtils.getAppVersion(mContext, false)
        val appType = mContext.resources.getString(R.string.app_type)
        val userToken = preferenceStore.getString2(mContext, "USER_TOKEN")
        val deviceToken = preferenceStore.getString2(mContext, "DEVICE_TOKEN")
        val fields = ArrayList<CardField?>()
        val iid = cardFetchServerEvent.instituteId
        issueCardRequest(
            mContext,
            "professionalid123",
            appVersion,
            appType,
            "sso",
            ssoToken,
            cardFetchServerEvent.card.cardTemplateId,
            userToken,
            deviceToken,
            fields,
            null,
            "check-card-exists",
            iid
        )
    }

    /**
     * Starts the invitation card flow with the "initialize" step in DEFAULT_REGION. When the
     * organization has a first card, the request uses the organization's institute id and that
     * card's apiToken. Otherwise the link's token, ctid and iid must all be present.
     */
    private fun initializeCardFlow(org: Organization?) {
        val invitationToken = AppUtils.getQueryParam(activity, "token")
        val ctid = AppUtils.getQueryParam(activity, "ctid")
        var iid = AppUtils.getQueryParam(activity, "iid")
        val action = "invitation"
        val appAuthToken: String? = null
        val deviceId: String? = null
        val extra: String? = null
        // access_code and customer_ref keep their previous values when the link lacks them.
        if (AppUtils.getQueryParam(activity, "access_code") != null) {
            accessCode = AppUtils.getQueryParam(activity, "access_code")
        }
        if (AppUtils.getQueryParam(activity, "customer_ref") != null) {
            customerRef = AppUtils.getQueryParam(activity, "customer_ref")
        }
        // Only the first card of the organization is used.
        if (org?.cards != null && org.cards!!.isNotEmpty() && org.cards!![0] != null){
            iid = org.instituteId
            // Token choice: GSANDMS_TOKEN first, then the institute's stored token when the card
            // has auth info, else an empty string. The isNullOrEmpty checks below keep an empty
            // token out of the SSO table.
            var organizationToken : String? = preferenceStore.getString2(context, "GSANDMS_TOKEN")
            if (organizationToken == null || organizationToken.isEmpty()) {
                if (org.cards!![0].authInfo != null) {
                    organizationToken = databaseHelperDashBoardInfo.getTokenByIid(iid)
                } else {
                    organizationToken = ""
                }

            }
            val email = JwtUtils().getClaim( organizationToken, "email")
            val exp = JwtUtils().getClaim( organizationToken, "exp")

            if (!AppUtils.isNullOrEmpty(email)
                && AppUtils.getAlternateEmails(context, preferenceStore) != null
                && AppUtils.getAlternateEmails(context, preferenceStore).contains(email)
                && !AppUtils.isNullOrEmpty(organizationToken)
            ) {
                databaseHelperDashBoardInfo.insertSsoDetails(iid, organizationToken, "", email, "OK", exp, deeplinkRegion)
                pendingToken = iid ?: ""
            }
            val fields: ArrayList<CardField?>? = null
            // The first card is cast to OrganizationItem so that its apiToken can be read.
            val cardItem = org.cards!![0] as OrganizationItem
            val apiToken = cardItem.apiToken
            val appVersion = AppUtils.getAppVersion(mContext, false)
            val appType = mContext.resources.getString(R.string.app_type)
            val userToken = preferenceStore.getString2(mContext, "USER_TOKEN")
            val deviceToken = preferenceStore.getString2(mContext, "DEVICE_TOKEN")
            val currentRegion: String? = preferenceStore.getString2(context, "DEFAULT_REGION")
            // In this branch the card's apiToken takes the position that ctid takes in the
            // link-parameter request below.
            issueCardWorkflow.submitCard(mContext, "professionalid123", appVersion, appType, action, appAuthToken, deviceId, apiToken, userToken, deviceToken, fields, this, "initialize", 0, iid, extra, currentRegion)
        } else {
            // A missing token, ctid or iid ends the flow here. The ENO01 message is shown and this
            // fragment popped only when the device is offline.
            if (AppUtils.isNullOrEmpty(invitationToken) || AppUtils.isNullOrEmpty(
                    ctid
                ) || AppUtils.isNullOrEmpty(iid)
            ) {
                if (!AppUtils.isNetworkConnected(mContext)) {
                    try {
                        val errorMessage = ErrorMessages.getErrorMessage(
                            mContext,
                            "ENO01",
                            ""
                        )
                        AppUtils.showSnackbar(errorMessage, mContext, true)
                    } catch (e: Exception) {
                        Timber.tag(TAG).e(e)
                    }
                    requireActivity().supportFragmentManager.popBackStack()
                }
                return
            }
            val appVersion = AppUtils.getAppVersion(mContext, false)
            val appType = mContext.resources.getString(R.string.app_type)
            val userToken = preferenceStore.getString2(mContext, "USER_TOKEN")
            val deviceToken = preferenceStore.getString2(mContext, "DEVICE_TOKEN")
            val fields: ArrayList<CardField?>? = null
            val currentRegion: String? = preferenceStore.getString2(context, "DEFAULT_REGION")
            issueCardWorkflow.submitCard(mContext, "professionalid123", appVersion, appType, action, appAuthToken, deviceId, ctid, userToken, deviceToken, fields, this, "initialize", 0, iid, extra, currentRegion)
        }
    }

    /**
     * Decides how to proceed for the deep-link region. On a linked device, a region that is
     * already stored starts the card flow, and an organization with enabled auth either reuses a
     * valid Google or Microsoft token or offers SSO sign-in. Otherwise a link token starts a token
     * login, or region login opens. On an unlinked device the region becomes CURRENT_REGION and
     * the same choices follow, with check-user for a link token.
     */
    @SuppressLint("StringFormatInvalid")
    private fun resolveDashboardNavigation() {
        try {
            isProcessing = true
            // A new presenter and submitter are created for each resolution.
            loginManager = AuthPresenter()
            issueCardWorkflow = CardSubmitter()
            // Assigned in both branches that reach region login at the end.
            val bundle: Bundle
            if (preferenceStore.getString2(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                // region already linked: switch to it and continue with the card
                if (databaseHelperDashBoardInfo.recordExists("iDeeDashboardUserInfo", "region", deeplinkRegion)) {
                    // The region becomes the default and CURRENT_REGION is cleared before the card
                    // request, because initializeCardFlow reads DEFAULT_REGION.
                    AppSession.getInstance()!!.isBusy = true
                    preferenceStore.putString2(activity, "DEFAULT_REGION", deeplinkRegion)
                    preferenceStore.putString2(activity, "CURRENT_REGION", "")
                    initializeCardFlow(organizationModel)
                    return
                }
                // Auth counts as enabled only when the first card has authInfo whose enabled flag
                // is true.
                if (organizationModel?.cards != null
                    && organizationModel?.cards!![0].authInfo != null
                    && organizationModel?.cards!![0].authInfo?.enabled as Boolean
                ) {
                    // A token stored for the institute counts only if it is non-empty, unexpired
                    // and from a Google or Microsoft provider. Any other case falls through to the
                    // SSO dialog further down.
                    val ssoToken = databaseHelperDashBoardInfo.getTokenByIid(organizationModel!!.instituteId)
                    if (!AppUtils.isNullOrEmpty(ssoToken) && !JwtUtils().isTokenExpired(ssoToken)
                        && organizationModel!!.cards?.get(0)?.authInfo != null
                        && (organizationModel!!.cards?.get(0)?.authInfo?.provider == IdpType.GOOGLE.value
                                || organizationModel!!.cards?.get(0)?.authInfo?.provider == IdpType.MICROSOFT.value)
                    ) {
                        // only ask when no Google or Microsoft sign-in is in progress
                        if (AppUtils.getState() != IdpType.GOOGLE.value && AppUtils.getState() != IdpType.MICROSOFT.value) {
                            AppSession.getInstance()!!.isBusy = true
                            preferenceStore.putString2(activity, "DEFAULT_REGION", deeplinkRegion)
                            preferenceStore.putString2(activity, "CURRENT_REGION", "")
                            if (databaseHelperDashBoardInfo.recordExists("iDeeDashboardUserInfo", "region", deeplinkRegion)) {
                                initializeCardFlow(organizationModel)
                                return
                            }
                            val message = if (organizationModel!!.cards?.get(0)?.authInfo != null
                                && (organizationModel!!.cards?.get(0)?.authInfo?.provider == IdpType.GOOGLE.value
                                        || organizationModel!!.cards?.get(0)?.authInfo?.provider == IdpType.MICROSOFT.value)
                            ) {
                                getString(R.string.sso_organization_login_message_same_region)
                            } else {
                                getString(
                                    R.string.sso_region_dialog_message,
                                    databaseHelperDashBoardInfo.getRegionByAbbr(deeplinkRegion).getRegionName()
                                )
                            }
                            // onCancel starts the organization's SSO sign-in through
                            // routeOrganizationSso. onDone leaves for the welcome screen on an
                            // unlinked device, or clears CURRENT_REGION and opens the dashboard on
                            // a linked one.
                            ConfirmationDialog(
                                activity,
                                "",
                                message,
                                mContext.resources.getString(R.string.ok),
                                resources.getString(R.string.cancel),
                                object : ActionCallback {
                                    override fun onResult(index: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                                    }

                                    override fun onMessage(input: CharSequence) {
                                    }

                                    override fun onCancel() {
                                        AppSession.getInstance()?.isBusy = true
                                        routeOrganizationSso(organizationModel!!.cards[0].authInfo!!)
                                    }

                                    override fun onDone() {
                                        val intent: Intent
                                        if (preferenceStore.getString2(activity, "SUCCESS_DASHBOARD").isEmpty()) {
                                            activity?.finish()
                                            intent = Intent(activity, WelcomeAddIdCard::class.java)
                                        } else {
                                            preferenceStore.putString2(mContext, "CURRENT_REGION", "")
                                            activity?.finish()
                                            intent = Intent(activity, DashboardNativeActivity::class.java)
                                        }
                                        startActivity(intent)
                                    }
                                })
                        }
                        return
                    }
                    // Reached when no usable Google or Microsoft token is stored. The same SSO
                    // dialog is shown and the method returns.
                    val message = if (organizationModel!!.cards?.get(0)?.authInfo != null
                        && (organizationModel!!.cards?.get(0)?.authInfo?.provider == IdpType.GOOGLE.value
                                || organizationModel!!.cards?.get(0)?.authInfo?.provider == IdpType.MICROSOFT.value)
                    ) {
                        getString(R.string.sso_organization_login_message_same_region)
                    } else {
                        getString(
                            R.string.sso_region_dialog_message,
                            databaseHelperDashBoardInfo.getRegionByAbbr(deeplinkRegion).getRegionName()
                        )
                    }
                    ConfirmationDialog(
                        activity,
                        "",
                        message,
                        mContext.resources.getString(R.string.ok),
                        resources.getString(R.string.cancel),
                        object : ActionCallback {
                            override fun onResult(index: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                            }

                            override fun onMessage(input: CharSequence) {
                            }

                            override fun onCancel() {
                                AppSession.getInstance()?.isBusy = true
                                routeOrganizationSso(organizationModel!!.cards[0].authInfo!!)
                            }

                            override fun onDone() {
                                val intent: Intent
                                if (preferenceStore.getString2(activity, "SUCCESS_DASHBOARD").isEmpty()) {
                                    activity?.finish()
                                    intent = Intent(activity, WelcomeAddIdCard::class.java)
                                } else {
                                    preferenceStore.putString2(mContext, "CURRENT_REGION", "")
                                    activity?.finish()
                                    intent = Intent(activity, DashboardNativeActivity::class.java)
                                }
                                startActivity(intent)
                            }
                        })
                    return
                }
                // From here on the flow counts as checked. createContentView and onResume will not
                // start resolution again unless a Google or Microsoft state is set.
                authChecked = true
                val token = AppUtils.getQueryParam(activity, "token")
                // A token in the link starts a token login in this region; token and identifier
                // read the same query parameter.
                if (token != null && token.isNotEmpty()) {
                    val identifier = AppUtils.getQueryParam(activity, "token")
                    preferenceStore.putString2(activity, "CURRENT_REGION", deeplinkRegion)
                    startLoginWithToken(deeplinkRegion, identifier)
                    return
                }
                // Region login receives the region and a flag marking it as another region.
                AppSession.getInstance()!!.isBusy = true
                bundle = Bundle()
                bundle.putString("REGION", deeplinkRegion)
                bundle.putBoolean("IS_FROM_ANOTHER_REGION", true)
            } else {
                // On an unlinked device the link's region is used as CURRENT_REGION for the login
                // and registration calls that follow.
                preferenceStore.putString2(activity, "CURRENT_REGION", deeplinkRegion)
                if (organizationModel?.cards != null
                    && organizationModel?.cards!![0].authInfo != null
                    && organizationModel?.cards!![0].authInfo?.enabled as Boolean
                ) {
                    val message = if (organizationModel?.cards!![0].authInfo != null
                        && (organizationModel?.cards!![0].authInfo?.provider == IdpType.GOOGLE.value
                                || organizationModel?.cards!![0].authInfo?.provider == IdpType.MICROSOFT.value)
                    ) {
                        getString(
                            R.string.sso_organization_login_message_same_region,
                            databaseHelperDashBoardInfo.getRegionByAbbr(deeplinkRegion).getRegionName()
                        )
                    } else {
                        getString(
                            R.string.sso_region_dialog_message,
                            databaseHelperDashBoardInfo.getRegionByAbbr(deeplinkRegion).getRegionName()
                        )
                    }
                    ConfirmationDialog(
                        activity,
                        "",
                        message,
                        mContext.resources.getString(R.string.ok),
                        resources.getString(R.string.cancel),
                        object : ActionCallback {
                            override fun onResult(index: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                            }

                            override fun onMessage(input: CharSequence) {
                            }

                            // Unlike the linked-device dialogs, this onCancel does not set the
                            // busy flag before starting SSO sign-in.
                            override fun onCancel() {
                                routeOrganizationSso(organizationModel!!.cards[0].authInfo!!)
                            }

                            override fun onDone() {
                                if (preferenceStore.getString2(activity, "SUCCESS_DASHBOARD").isEmpty()) {
                                    activity?.finish()
                                    val intent = Intent(activity, WelcomeAddIdCard::class.java)
                                    startActivity(intent)
                                } else {
                                    preferenceStore.putString2(mContext, "CURRENT_REGION", "")
                                    navigateToDashboard()
                                }
                            }
                        })
                    return
                }
                authChecked = true
                val token = AppUtils.getQueryParam(activity, "token")
                if (token != null && token.isNotEmpty()) {
                    // Keeps the link token's email claim for onServerEvent. A missing claim
                    // becomes the string "null" through toString, and onServerEvent checks for
                    // that string.
                    AppSession.getInstance()!!.pendingEmail = JwtUtils().getClaim(token, "email").toString()
                    // Runs check-user with the link token in the deep-link region, with this
                    // fragment as the listener; onServerEvent handles CheckUserSuccess replies.
                    loginManager.checkUser(
                        activity,
                        "professionalid123",
                        AppUtils.getAppVersion(activity, false),
                        requireActivity().resources.getString(R.string.app_type),
                        token,
                        "token",
                        DeviceIdProvider().getDeviceId(activity),
                        this,
                        deeplinkRegion
                    )
                    return
                }
                AppSession.getInstance()!!.isBusy = true
                bundle = Bundle()
                bundle.putString("REGION", deeplinkRegion)
                bundle.putBoolean("IS_FROM_ANOTHER_REGION", true)
            }
            // no token in the link: let the user log in to the region first
            AppUtils.showFullFragment(activity, RegionLoginFragment(this), RegionLoginFragment.TAG, bundle, false, null)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * A region already stored on the device becomes DEFAULT_REGION, and busy is shown only when it
     * changes. An unknown region is saved as CURRENT_REGION for login. resolveDashboardNavigation
     * then picks the next step.
     */
    private fun checkRegionAndResolve() {
        try {
            if (databaseHelperDashBoardInfo.recordExists("iDeeDashboardUserInfo", "region", deeplinkRegion)) {
                if (preferenceStore.getString2(activity, "DEFAULT_REGION")!=deeplinkRegion){
                    // show busy
                    AppSession.getInstance()!!.isBusy = true
                }
                preferenceStore.putString2(activity, "DEFAULT_REGION", deeplinkRegion)
            } else {

                // store the selected region
                preferenceStore.putString2(activity,"CURRENT_REGION", deeplinkRegion)
            }

            resolveDashboardNavigation()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }

    }

    /**
     * Runs check-user with the link token in CURRENT_REGION, which resolveDashboardNavigation
     * writes just before calling this.
     */
    private fun startLoginWithToken(deeplinkRegion: String, token: String) {
         loginManager.checkUser (
            activity,
            "professionalid123",
            AppUtils.getAppVersion(activity, false),
            getString(R.string.app_type),
            token,
            "token",
            DeviceIdProvider().getDeviceId(activity),
            this,
            preferenceStore.getString2(context, "CURRENT_REGION")
        )

    }
    /**
     * An unlinked device gets an empty title. A linked one gets an Up arrow and a bold add-card
     * header. The context must be an AppCompatActivity that has an action bar.
     */
    private fun setActionBarTitle(context: Context) {
        val isNotLinked = preferenceStore.getString2(activity, "SUCCESS_DASHBOARD").isEmpty()
        if (isNotLinked) {
            (context as AppCompatActivity).supportActionBar!!.title = ""
        } else {
            (context as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            context.supportActionBar!!.setDisplayShowHomeEnabled(true)
            val ss = SpannableString(getString(R.string.add_card_header))
            ss.setSpan(
                StyleSpan(Typeface.BOLD),  // make span bold
                0, ss.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            (activity as AppCompatActivity?)?.supportActionBar!!.title = ss
        }
    }

    /**
     * Shown for forced SSO when no valid token exists. onCancel records the card's source IdP as
     * the state and starts its sign-in through routeIssueCardResult. onDone leaves for the welcome
     * screen or the dashboard.
     */
    private fun showSsoSameRegionDialog(
        cardFetchResponseEvent: CardSuccess,
        ssoSettings: SsoSettings
    ) {
        val message =
            getString(R.string.sso_organization_login_message_same_region)

        ConfirmationDialog(
            activity,
            "",
            message,
            getString(R.string.ok),
            getString(R.string.cancel),
            object : ActionCallback {
                override fun onResult(index: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                }

                override fun onMessage(input: CharSequence) {
                }

                override fun onCancel() {
                    AppUtils.setState(ssoSettings.sourceIdp.toString())
                    routeIssueCardResult(cardFetchResponseEvent)
                }

                override fun onDone() {
                    if (preferenceStore.getString2(activity, "SUCCESS_DASHBOARD").isEmpty()) {
                        activity?.finish()
                        startActivity(Intent(activity, WelcomeAddIdCard::class.java))
                    } else {
                        preferenceStore.putString2(mContext, "CURRENT_REGION", "")
                        navigateToDashboard()
                    }
                }
            }
        )
    }
    /**
     * Copies the credentials, cards, photo, name and auth token from the check-user reply into the
     * store. This is used when registered is neither "true" nor "false".
     */
    private fun storeCredentialsFromServer(response: CheckUserSuccess, store: SecurePreferences) {
        store.putString2(activity, "CREDENTIALS", response.response.data.credentials)
        store.putString2(activity, "CARDS", response.response.data.cards)
        store.putString2(activity, "PHOTO", response.response.data.photo)
        store.putString2(activity, "NAME", response.response.data.name)
        store.putString2(activity, "AUTH_TOKEN", response.response.data.authToken)
    }

    /**
     * First half of an email login. It logs the attempt and sets the integrity request hash to
     * authTokenValue, or an empty string when that is null. It saves the arguments in fields and
     * requests a Play Integrity token; onResult makes the actual call.
     */
    private fun startEmailLogin(ctx: Context?,app: String,appVersion: String,appType: String,authToken: String,action: String,deviceId: String,deviceModel: String) {
        try {
            val eventName: String =
                if (action.equals("register", ignoreCase = true)) {
                    // isRegisterFlow is decided here from the action and forwarded later to email
                    // verification.
                    isRegisterFlow = true
                    AnalyticsTracker.EVENT_REGISTRATION
                } else {
                    isRegisterFlow = false
                    AnalyticsTracker.EVENT_LOGIN
                }
            AnalyticsTracker.logEvent(eventName, "status", "attempt")
            // call google play integrity api ....
            PlayIntegrityApi.requestHash = authTokenValue ?: ""
            this.mApp = app
            this.mAppVersion = appVersion
            this.mAppType = appType
            this.mAuthToken = authToken
            this.mAction = action
            this.mDeviceId = deviceId
            this.mDeviceModel = deviceModel

            PlayIntegrityApi.requestIntegrityToken(requireContext(), this )
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }
    /**
     * Starts auto-registration of type card-invite in CURRENT_REGION. The caller in onServerEvent
     * passes the link token as the action argument.
     */
    private fun sendCardInvite(
        ctx: Context?, app: String?, appVersion: String?, appType: String?,
        authToken: String?, action: String?, deviceId: String?, deviceModel: String?
    ) {
        try {
            loginManager.autoRegister (
                ctx,
                app,
                appVersion,
                appType,
                authToken,
                action,
                deviceId,
                "Android",
                deviceModel,
                "Android",
                this, preferenceStore.getString2(ctx, "CURRENT_REGION"),
                "card-invite"
            )
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Refreshable hook: restarts the card flow for the current organization.
     */
    override fun refresh() {
        initializeCardFlow(organizationModel)
    }

    /**
     * Second half of startEmailLogin. It stores the deep-link region as CURRENT_REGION and
     * authenticates with the saved arguments plus the integrity token. When the fragment is
     * detached, it falls back to the application context.
     */
    override fun onResult(integrityToken: String) {
        try {
            val context = context ?: Id123Application.getAppContext()
            preferenceStore.putString2(context, "CURRENT_REGION", deeplinkRegion)
            loginManager.authenticateUser(
                context,
                mApp,
                mAppVersion,
                mAppType,
                mAuthToken,
                mAction,
                mDeviceId,
                "Android",
                mDeviceModel,
                "Android",
                this,
                integrityToken,
                preferenceStore.getString2(context, "CURRENT_REGION")
            )
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Handles returns from email verification, region login and Google One Tap. Afterwards, for
     * any request code, resolution runs again when locationAsked is set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // returning from the email verification screen
        if (requestCode == 33) {
            // Verification not confirmed finishes the activity; a confirmed verification continues
            // with the card.
            if (resultCode != Activity.RESULT_OK) {
                requireActivity().finish()
            } else {
                initializeCardFlow(organizationModel)
            }
        }
        // returning from region login
        else if (requestCode == 26) {
            // Result code 27 pops this fragment; any other result continues with the card flow.
            if (resultCode == 27) {
                requireActivity().supportFragmentManager.popBackStack()
            } else {
                initializeCardFlow(organizationModel)
            }
        } else if (requestCode == oneTapRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Same three outcomes as the Microsoft success path, using the Google ID
                    // token, with the credential id as the email. This path does not sign out.
                    val credential = OneTapSignIn.oneTapClient
                        .getSignInCredentialFromIntent(data)
                    selectedSsoType = IdpType.GOOGLE.value!!
                    AppUtils.setState(selectedSsoType)
                    preferenceStore.putString2(
                        context,
                        "GSANDMS_TOKEN",
                        credential.googleIdToken
                    )
                    if (AppUtils.getAlternateEmails(context,preferenceStore) != null && !AppUtils.getAlternateEmails(context,preferenceStore).contains(credential.id)
                    ) {
                        AppUtils.addAlternateEmail(
                            activity,
                            preferenceStore,
                            credential.googleIdToken, this
                        )
                    } else {
                        val emailId: String
                        if (preferenceStore.getString2(activity,"SUCCESS_DASHBOARD").isEmpty()) {
                            emailId = (credential.id)
                            completeRegistration(selectedSsoType , emailId)
                        } else {
                            if (databaseHelperDashBoardInfo.recordExists("iDeeDashboardUserInfo", "region", deeplinkRegion)) {
                                initializeCardFlow(organizationModel)
                            } else {
                                emailId = (credential.id)
                                completeRegistration(selectedSsoType , emailId)
                            }
                        }
                    }
                } catch (e: ApiException) {
                    // Network errors are only logged. A cancel or any other error leaves for the
                    // dashboard or the welcome screen.
                    when (e.statusCode) {
                        CommonStatusCodes.NETWORK_ERROR -> {
                            Timber.tag(TAG).d("One-tap encountered a network error.")
                        }
                        CommonStatusCodes.CANCELED -> {
                            Timber.tag(TAG).d("One-tap dialog was closed.")
                            isOneTapEnabled = false
                            if (preferenceStore.getString2(mContext, "SUCCESS_DASHBOARD").isNotEmpty()) {
                                navigateToDashboard()
                            } else {
                                AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
                            }
                        }
                        else -> {
                            Timber.tag(TAG).d(
                                "Couldn't get credential from result." + " (${e.localizedMessage})"
                            )
                            if (preferenceStore.getString2(mContext, "SUCCESS_DASHBOARD").isNotEmpty()) {
                                navigateToDashboard()
                            } else {
                                AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
                            }
                        }
                    }
                }
            } else {
                Timber.tag(TAG).d("One-tap dialog was closed.")
                isOneTapEnabled = false
                if (preferenceStore.getString2(mContext, "SUCCESS_DASHBOARD").isNotEmpty()) {
                    navigateToDashboard()
                } else {
                    AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
                }
            }
        }
        if (AppState.locationAsked){
            checkRegionAndResolve()
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // mContext is lateinit, so the methods that use it work only after this has run.
        mContext = context
    }

    /**
     * On a successful authenticate reply, it saves the link token's email claim and marks the
     * login as coming from email. It then opens EmailVerifyCodeActivity with request code 33, so
     * onActivityResult continues the card flow.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        try {
            if (authenticateEmailResponseEvent.response.status.equals("success", ignoreCase = true)) {
                val s = JwtUtils().getClaim(AppUtils.getQueryParam(activity, "token"), "email")
                if (s != null) {
                    preferenceStore.putString2(activity, "EMAIL_ID", s)
                }
                preferenceStore.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)
                val bundle = Bundle()
                // The auth token is forwarded only on a linked device. An OTP timestamp adds the
                // NOTA sign-in type.
                if (preferenceStore.getString2(activity, "SUCCESS_DASHBOARD").isNotEmpty() && authTokenValue!!.isNotEmpty()) {
                    bundle.putString("AUTH_TOKEN", authTokenValue)
                }
                if (authenticateEmailResponseEvent.response.otpTimeStamp != null && authenticateEmailResponseEvent.response.otpTimeStamp!!.length > 0) {
                    bundle.putString("OTP_TIME_STAMP", authenticateEmailResponseEvent.response.otpTimeStamp)
                    bundle.putString("SIGN_IN_TYPE", AuthMode.NOTA.value)
                }

                AppUtils.startActivityForResultBooleans(activity, EmailVerifyCodeActivity::class.java, bundle, "IS_NOT_REGISTERED", isRegisterFlow, "IS_FROM_DEEP_LINKING", true, 33, true)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Shows the mapped error text; the flow stays on this screen.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: AuthenticateEmailErrorEvent) {
        try {
            val errorMessage = ErrorMessages.getErrorMessage(
                activity,
                authenticateEmailErrorEvent.getCode(),
                authenticateEmailErrorEvent.getMessage()
            )
            AppUtils.showSnackbar(errorMessage, activity, true)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * On success it marks the flow as checked, moves the region into DEFAULT_REGION and clears
     * CURRENT_REGION. It saves the email and tokens, sets SUCCESS_DASHBOARD so the device counts
     * as linked, and starts the card flow. On failure the SSO row for pendingToken is deleted.
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: RegisterSuccessEvent) {
        try {
            val registration = autoRegisterDataResponseEvent.registration
            if (registration.status.equals("success", ignoreCase = true)) {
                this.authChecked = true
                val eventName: String
                if ((registration.type).equals("register", ignoreCase = true)) {
                    this.isRegisterFlow = true
                    eventName = AnalyticsTracker.EVENT_REGISTRATION
                } else {
                    this.isRegisterFlow = false
                    eventName = AnalyticsTracker.EVENT_LOGIN
                }
                AnalyticsTracker.logEvent(eventName, "status", "attempt")

                // For example, a link token whose region claim is "EU" sets DEFAULT_REGION to
                // "EU". Without that claim, a CURRENT_REGION of "EU" is moved into DEFAULT_REGION.
                // In both cases CURRENT_REGION ends empty.
                val region = JwtUtils().getClaim(AppUtils.getQueryParam(activity, "token"), "region")
                if (region != null && region.isNotEmpty()) {
                    preferenceStore.putString2(activity,"DEFAULT_REGION", region)
                    preferenceStore.putString2(activity,"CURRENT_REGION", "")
                } else {
                    preferenceStore.putString2(activity,"DEFAULT_REGION", preferenceStore.getString2(activity,"CURRENT_REGION"))
                    preferenceStore.putString2(activity,"CURRENT_REGION", "")
                }
                try {
                    val email = JwtUtils().getClaim(AppUtils.getQueryParam(activity, "token"), "email")
                    if (email != null) {
                        preferenceStore.putString2(activity, "EMAIL_ID", email)
                    }
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e)
                }
                preferenceStore.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)
                preferenceStore.putString2(activity, "USER_TOKEN", registration.userToken)
                preferenceStore.putString2(activity, "DEVICE_TOKEN", registration.deviceToken)
                // From now on every SUCCESS_DASHBOARD check in this class takes the linked-device
                // branch.
                preferenceStore.putString2(activity, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                Timber.tag(TAG).d("Auto Registration Success")
                // auto registration success.. initialize card flow!
                initializeCardFlow(organizationModel)
            } else {
                Timber.tag(TAG).d("Auto Registration Failed")
                databaseHelperDashBoardInfo.deleteSsoByIid(pendingToken)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Clears the whole task, leaves for the welcome screen or the dashboard, shows the message,
     * and deletes the pending SSO row.
     */
    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent) {
        try {
            val intent: Intent = if (preferenceStore.getString2(activity,"SUCCESS_DASHBOARD").isEmpty()) {
                // finishAffinity closes every activity of this task before the next screen starts.
                requireActivity().finishAffinity()
                Intent(activity, WelcomeAddIdCard::class.java)
            } else {
                preferenceStore.putString2(mContext, "CURRENT_REGION", "")
                requireActivity().finishAffinity()
                Intent(activity, DashboardNativeActivity::class.java)
            }
            startActivity(intent)
            AppUtils.showToast(autoRegisterDataErrorEvent.message, activity, true)
            databaseHelperDashBoardInfo.deleteSsoByIid(pendingToken)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Drops the pending SSO row first in every case. Blocked codes unlink a linked device. On an
     * unlinked device, blocked codes show the message and leave for the dashboard (after 1.5 s,
     * when alternate emails exist) or the welcome screen. E1119 with a message clears the stored
     * token and shows a dialog that opens the dashboard on dismiss. Other errors show a snackbar
     * and open the dashboard after 1.5 s.
     */
    @Subscribe
    fun onCardDetailErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) {
        try {
            DashboardDatabase.getInstance(mContext).deleteSsoByIid(pendingToken)
        } catch (e: Exception) {
            Timber.e(e)
        }
        if (ErrorMessages().blockedCodes.contains(cardDetailErrorEvent.errorCode)) {
            if (preferenceStore.getString2(
                    mContext,
                    "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            ) {
                AppUtils.unlinkDevice(
                    mContext,
                    preferenceStore,
                    cardDetailErrorEvent.errorCode,
                    cardDetailErrorEvent.errorMessage
                )
                // After unlinking, CURRENT_REGION is cleared so that no later step reuses the
                // deep-link region.
                preferenceStore.putString2(mContext, "CURRENT_REGION", "")
            } else {
                try {
                    if (AppUtils.getAlternateEmails(context, preferenceStore ) != null) {
                        val h = Handler()
                        h.postDelayed({
                            navigateToDashboard()
                        }, 1500)
                    } else {
                        AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
                    }
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e)
                }
                val errorMessage = ErrorMessages.getErrorMessage(
                    mContext,
                    cardDetailErrorEvent.errorCode,
                    cardDetailErrorEvent.errorMessage
                )
                AppUtils.showSnackbar(errorMessage, mContext, true)

            }
        } else {
            if (!cardDetailErrorEvent.errorCode.isBlank()) {
                if (cardDetailErrorEvent.errorCode == "E1119") {
                    // E1119 with a blank message falls through to the generic snackbar path below.
                    if (!cardDetailErrorEvent.errorMessage.isBlank()) {
                        preferenceStore.remove2(context, "GSANDMS_TOKEN")
                        MessageActionDialog(
                            (requireActivity()),
                            mContext.getString(R.string.error_title),
                            cardDetailErrorEvent.errorMessage,
                            mContext.getString(R.string.ok),
                            object : DismissListener {
                                // Dismissing the dialog opens the dashboard and deletes the
                                // pending SSO row again.
                                override fun onDismiss() {
                                    navigateToDashboard()
                                    try {
                                        DashboardDatabase.getInstance(mContext)
                                            .deleteSsoByIid(pendingToken)
                                    } catch (e: Exception) {
                                        Timber.e(e)
                                    }
                                }
                            }).show()
                        return
                    }
                }
            }
            val errorMessage: String? = ErrorMessages.getErrorMessage(
                mContext,
                cardDetailErrorEvent.errorCode,
                cardDetailErrorEvent.errorMessage
            )
            AppUtils.showSnackbar(errorMessage, mContext, true)
            try {
                val h = Handler()
                h.postDelayed({
                    navigateToDashboard()
                }, 1500)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }



    /**
     * Shows the message, clears the task and leaves for the welcome screen or the dashboard.
     * Exceptions are ignored.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        try {

            Toast.makeText(
                activity,
                loginEmailDataErrorEvent.message,
                Toast.LENGTH_SHORT
            ).show()
            val intent: Intent = if (preferenceStore.getString2(activity,"SUCCESS_DASHBOARD").isEmpty()) {
                requireActivity().finishAffinity()
                Intent(activity, WelcomeAddIdCard::class.java)
            } else {
                preferenceStore.putString2(mContext, "CURRENT_REGION", "")
                requireActivity().finishAffinity()
                Intent(activity, DashboardNativeActivity::class.java)
            }
            startActivity(intent)
        } catch (e: Exception) {

        }
    }

    /**
     * Only the first item's code is checked. E1119 clears the SSO token and shows a dialog that
     * opens the dashboard. Any other code shows the message, then opens the dashboard and clears
     * the token after 300 ms. An empty items list throws, and that is only logged.
     */
    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardResult) {
        try {
            val showSnackBar: Boolean
            showSnackBar = "E1119" == issueCardErrorEvent.items[0].errorCode
            if (showSnackBar) {
                preferenceStore.remove2(context, "GSANDMS_TOKEN")
                MessageActionDialog(
                    (requireActivity()),
                    mContext.getString(R.string.error_title),
                    issueCardErrorEvent.items[0].errorMessage,
                    mContext.getString(R.string.ok),
                    object : DismissListener {
                        override fun onDismiss() {
                            preferenceStore.remove2(mContext, "GSANDMS_TOKEN")
                            navigateToDashboard()
                        }
                    }).show()
            } else {

                val errorMessage = issueCardErrorEvent.items[0].errorMessage
                AppUtils.showSnackbar(errorMessage, mContext, true)
                val h = Handler()

                h.postDelayed({
                    navigateToDashboard()
                    preferenceStore.remove2(mContext, "GSANDMS_TOKEN")
                }, 300)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Handles card success replies for both initialize and issue requests. A non-empty workflow
     * list replaces ItemCache. A check-card-exists step goes to handleCardExists; otherwise, or
     * with no list, the card edit screen opens. Non-success statuses do nothing. An exception
     * leaves for the dashboard or the welcome screen.
     */
    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardSuccess) {
        // authChecked is set before the status check, so even a failed reply stops onResume from
        // restarting resolution.
        authChecked = true
        try {
            if (issueCardResponseEvent.issueCardResponse.status.equals("success", ignoreCase = true)) {
                Timber.tag(TAG).d("Call onIssueCardServerEvent--3")
                val workflowList = issueCardResponseEvent.issueCardResponse.workflowList
                if (workflowList != null && workflowList.isNotEmpty()) {
                    // replace the cached workflow steps
                    ItemCache.items.clear()
                    ItemCache.items.addAll(workflowList)
                    Timber.tag(TAG).d("workflowlist-->" + ItemCache.items)
                    if (workflowList.contains("check-card-exists")) {
                        handleCardExists(issueCardResponseEvent)
                    } else {
                        Timber.tag(TAG).d("Call onIssueCardServerEvent--6")
                        navigateToCardList(issueCardResponseEvent)
                    }
                } else {
                    Timber.tag(TAG).d("Call onIssueCardServerEvent--7")
                    navigateToCardList(issueCardResponseEvent)
                }
            }
        } catch (e: Exception) {
            Timber.tag("UTILS_").e(e, "Error in processing IssueCardServerEvent")
            if (preferenceStore.getString2(mContext, "SUCCESS_DASHBOARD").isNotEmpty()) {
                navigateToDashboard()
            } else {
                AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Lets onResume know that resolution may have to run again.
        wasPaused = true
    }

    /**
     * Shows the error, schedules the dashboard and token removal after 300 ms, and deletes the
     * pending SSO row immediately.
     */
    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: ProfileErrorEvent) {
        try {
            val errorMessage = ErrorMessages.getErrorMessage(
                context,
                profileErrorEvent.errorCode,
                profileErrorEvent.errorMessage
            )
            AppUtils.showSnackbar(errorMessage, context, true)
            val h = Handler()
            h.postDelayed({
                navigateToDashboard()
                preferenceStore.remove2(mContext, "GSANDMS_TOKEN")
            }, 300)
            // delete the token!
            databaseHelperDashBoardInfo.deleteSsoByIid(pendingToken)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * When the reply carries a message, a dialog shows it. On dismiss, the alternate emails are
     * saved (an empty list when there are none) and the card flow restarts. With no message or no
     * activity, nothing happens.
     */
    @Subscribe
    @SuppressLint("StaticFieldLeak")
    fun onProfileUpdateResponseEvent(profileDataResult: ProfileDataResult) {
        try {
            val activity = activity
            var dialog: Dialog? = null
            if (activity != null) {
                val message = profileDataResult.profileData.message
                if (message != null) {
                    val action : String = getString(R.string.ok)
                    val onDismiss : DismissListener = object : DismissListener {
                        override fun onDismiss() {
                            val alternateEmails =
                                profileDataResult.profileData.userProfile!!.alternateEmails
                            if (alternateEmails != null) {
                                preferenceStore.putStringList(
                                    Id123Application.getInstance()?.applicationContext, "ALTERNATE_EMAILS" ,
                                    ArrayList(profileDataResult.profileData.userProfile!!.alternateEmails!!)
                                )
                            } else {
                                preferenceStore.putStringList(
                                    Id123Application.getInstance()?.applicationContext, "ALTERNATE_EMAILS",
                                    ArrayList()
                                )
                            }
                            initializeCardFlow(organizationModel)
                        }
                    }
                    dialog = MessageActionDialog(activity , "", message , action, onDismiss)
                }
            }
            dialog?.show()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }


    /**
     * Looks up the popup views; view must be non-null.
     */
    override fun onViewCreated2(view: View?) {
        super.onViewCreated2(view)
        popupLayout = view!!.findViewById(R.id.relative_email_selection_popup)
        emailListView = view.findViewById(R.id.lv_email)
        cancelButton = view.findViewById(R.id.button_cancel)


    }

    private fun setupViews() {
        // As on the sibling screens, cancel closes the email-selection popup.
        cancelButton?.setOnClickListener { popupLayout?.visibility = View.GONE }
    }

    /**
     * Order matters here. The arguments are read before the region fallback uses
     * organizationModel, and the database is set before resolution. The region comes from the link
     * token's region claim, else SEARCH_ORGANIZATION_REGION, else the organization's country
     * mapped to a region abbreviation.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        readOrganizationArgument()
        val view = inflater!!.inflate(R.layout.fragment_deep_link_navigation_transparent, container,false)
        setActionBarTitle(mContext)
        onViewCreated2(view)
        setupViews()
        preferenceStore = SecurePreferences()
        databaseHelperDashBoardInfo = DashboardDatabase.getInstance(requireContext())
        // For example, a token with region claim "US" wins over any stored search region.
        deeplinkRegion = if (!JwtUtils().getClaim(AppUtils.getQueryParam(requireContext(), "token"), "region").isNullOrEmpty())
            JwtUtils().getClaim(AppUtils.getQueryParam(requireContext(), "token"), "region").toString()
        else preferenceStore.getString2(requireContext(), "SEARCH_ORGANIZATION_REGION")
        if (AppUtils.isNullOrEmpty(deeplinkRegion)) {
            val countryRepository = CountryRepository()
            // organizationModel must be present here, because neither the token nor the stored
            // search region gave a region.
            val shortCode =
                countryRepository.getRegionShortCode(requireContext(), organizationModel!!.country)
            Timber.tag(TAG).d("deeplinkRegion2: %s", shortCode)
            deeplinkRegion =
                databaseHelperDashBoardInfo.getRegionByAbbr(shortCode).abbr.toString()
            Timber.tag(TAG).d("deeplinkRegion3: %s", deeplinkRegion)
        }
        // a locked app waits for the pass code before the deep link is resolved
        if (!PassCodeActivity.isPassCodeShowing()
            && preferenceStore.getString2(requireContext(), "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true)
            && !preferenceStore.getBoolean2(requireContext(), "IS_FROM_DEEP_LINK_FOR_LOCK")
        ) {
            // Resolution is deferred in this case. With wasPaused true and isProcessing false,
            // onResume calls checkRegionAndResolve once the screen resumes after the lock.
            if (!AppState.storageAsked) {
                AppState.storageAsked = false
                isProcessing = false
                wasPaused = true
                AppState.cameraAsked = true
                return view
            }
        }
        AppState.cameraAsked = true
        // Resolution runs on a first pass, or again after a Google or Microsoft sign-in, even when
        // the auth check is already done.
        if(!authChecked) {
            checkRegionAndResolve()
        } else if (AppUtils.getState() == IdpType.GOOGLE.value || AppUtils.getState() == IdpType.MICROSOFT.value) {
            checkRegionAndResolve()
            wasPaused = false
        }
        return view
    }

    /**
     * A set isStarted flag pops this fragment and is cleared. Before the auth check, resolution
     * restarts after a pause or a Google or Microsoft sign-in, unless one is already processing.
     * After the check, a return from the generic SSO login (mediaAsked) pops this fragment.
     */
    override fun onResume() {
        super.onResume()
        if (AppSession.getInstance()!!.isStarted) {
            AppSession.getInstance()!!.isStarted = false
            requireActivity().supportFragmentManager.popBackStack()
        }else {

            if (!authChecked) {
                if ((wasPaused && !isProcessing) || ((AppUtils.getState() == IdpType.GOOGLE.value ||AppUtils.getState() == IdpType.MICROSOFT.value) && !isProcessing)){
                    checkRegionAndResolve()
                    wasPaused = false
                }
            }  else {
                if(AppState.mediaAsked){
                    requireActivity().supportFragmentManager.popBackStack()
                    AppState.mediaAsked = false
                }
            }
        }
    }
    /**
     * An unlinked device goes to the welcome screen. A linked one clears CURRENT_REGION, pops this
     * fragment and sets storageAsked.
     */
    fun onBackPressed() {
        try {
            if (preferenceStore.getString2(activity,"SUCCESS_DASHBOARD").isEmpty()) {
                AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
            } else {
                preferenceStore.putString2(mContext, "CURRENT_REGION", "")
                requireActivity().supportFragmentManager.popBackStack()
                AppState.storageAsked = true
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Handles the check-user reply. The auth token is stored on an unlinked device and kept in
     * authTokenValue on a linked one. registered "true" offers login, "false" offers registration
     * or region login, and any other value stores the returned credentials.
     */
    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: CheckUserSuccess) {
        try {
            val status = preferenceStore.getString2(activity, "SUCCESS_DASHBOARD")
            if (status.isEmpty()) {
                preferenceStore.putString2(activity, "AUTH_TOKEN", loginEmailDataResponseEvent.response.data.authToken)
            } else {
                authTokenValue = loginEmailDataResponseEvent.response.data.authToken
            }
            val profileImage = loginEmailDataResponseEvent.response.data.photo
            // An empty photo or the string "null" counts as no photo and removes the stored one.
            if (profileImage != null && profileImage.isNotEmpty()
                && !profileImage.equals(
                    "null",
                    ignoreCase = true
                )
            ) {
                preferenceStore.putString2(
                    activity,
                    "USER_PROFILE_PHOTO",
                    profileImage
                )
            } else {
                preferenceStore.remove2(activity, "USER_PROFILE_PHOTO")
            }

            if (loginEmailDataResponseEvent.response.data.registered.equals("true", ignoreCase = true)) {
                val message: String = if (!AppUtils.isNullOrEmpty(
                        loginEmailDataResponseEvent.response
                            .message
                    )
                ) {
                    loginEmailDataResponseEvent.response.message
                } else {
                    getString(R.string.this_email_already_registered)
                }
                ConfirmationDialog(activity,
                    getString(R.string.login_small), message, getString(R.string.yes_continue), getString(R.string.no_cancel), object : ActionCallback {
                        override fun onResult( index: Int, selectData: String, selectDataUrl: String, organization: Organization ) {

                        }

                        override fun onMessage(input: CharSequence) {

                        }

                        // onCancel continues with an email login whose action is restore, using
                        // the auth token from the reply.
                        override fun onCancel() {
                            AppSession.getInstance()?.isBusy = true
                            startEmailLogin(activity, "professionalid123", AppUtils.getAppVersion(activity, false),
                                activity!!.resources.getString(R.string.app_type), loginEmailDataResponseEvent.response.data.authToken,
                                "restore", DeviceIdProvider().getDeviceId(activity), AppUtils.getDeviceName())
                        }

                        override fun onDone() {
                            val intent: Intent = if (preferenceStore.getString2(activity, "SUCCESS_DASHBOARD").isEmpty()) {
                                requireActivity().finishAffinity()
                                Intent(activity, WelcomeAddIdCard::class.java)
                            } else {
                                preferenceStore.putString2(mContext, "CURRENT_REGION", "")
                                requireActivity().finishAffinity()
                                Intent(activity, DashboardNativeActivity::class.java)
                            }
                            startActivity(intent)
                        }
                    })
            } else if (loginEmailDataResponseEvent.response.data.registered.equals("false", ignoreCase = true)) {
                // pendingEmail is "null" when the link token had no email claim. Then region login
                // opens for SSO card creation instead of the confirmation dialog.
                if (AppSession.getInstance()!!.pendingEmail != "null"
                    && AppSession.getInstance()!!.pendingEmail != ""
                ) {
                    // confirm the e-mail before registering a new account
                    ConfirmationDialog(activity,
                        getString(R.string.email_confirmation),
                        getString(R.string.are_you_sure_you_would_like_to_register_with) + " " + AppSession.getInstance()!!.pendingEmail + "?",
                        getString(R.string.continue_text), getString(R.string.cancel), object : ActionCallback {
                            override fun onResult( index: Int, selectData: String, selectDataUrl: String, organization: Organization ) {

                            }

                            override fun onMessage(input: CharSequence) {

                            }

                            // onCancel auto-registers as a card invite with the auth token from
                            // the reply.
                            override fun onCancel() {
                                sendCardInvite(activity, "professionalid123", AppUtils.getAppVersion(activity, false),
                                    activity!!.resources.getString(R.string.app_type), loginEmailDataResponseEvent.response.data.authToken,
                                    AppUtils.getQueryParam(activity, "token"), DeviceIdProvider().getDeviceId(activity), AppUtils.getDeviceName())
                            }

                            override fun onDone() {
                                if (preferenceStore.getString2(activity, "SUCCESS_DASHBOARD").isEmpty()) {
                                    AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java)
                                } else {
                                    preferenceStore.putString2(mContext, "CURRENT_REGION", "")
                                    AppUtils.startActivityAndFinish(activity, DashboardNativeActivity::class.java)
                                }
                            }
                        })
                    return
                }
                // Marks the flow as checked and opens region login with the SSO-create-card and
                // another-region flags.
                authChecked = true
                val bundle = Bundle()
                AppSession.getInstance()!!.isBusy = true
                bundle.putString("REGION", deeplinkRegion)
                bundle.putBoolean("IS_FROM_SSO_CREATE_CARD", true)
                bundle.putBoolean("IS_FROM_ANOTHER_REGION", true)
                AppUtils.showFullFragment(activity, RegionLoginFragment(this), RegionLoginFragment.TAG, bundle, false, null)
            } else {
                storeCredentialsFromServer(loginEmailDataResponseEvent, preferenceStore)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }
}
