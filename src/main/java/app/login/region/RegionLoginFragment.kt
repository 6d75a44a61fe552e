/*
 * Runs a region-scoped sign-in screen where the user picks a region and then signs in by email,
 * through an institution's SSO page, or through One Tap or MSAL. The screen moves between an email
 * panel, an organisation list and an organisation detail panel by switching view visibility, and
 * it records each panel it shows on navigationStack. Requests go out through presenter and service
 * objects with this fragment as the callback target. Results come back as Otto events to the
 * @Subscribe handlers, and each handler starts the next request: organisation search, then user
 * check, then integrity token, then authentication; or auto-registration, then data sync. The
 * handlers share the fragment's fields and SecurePreferences keys such as CURRENT_REGION and
 * DEFAULT_REGION, and createContentView has to bind views and read arguments before it chooses the
 * first panel.
 */
package app.login.region

import android.annotation.SuppressLint
import com.squareup.otto.Subscribe
import timber.log.Timber
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.BaseActivity as BaseActivity2
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.RegistrationActivity
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import app.region.RegionListFragment
import app.region.Refreshable
import app.region.RegistrationService
import app.region.api.Region
import io.id123.professionalid.R
import app.dashboard2.DashboardErrorEvent
import app.dashboard2.DashboardInteractor
import app.dashboard2.SyncSuccessEvent
import app.account.AuthPresenter
import app.account.AuthenticateEmailErrorEvent
import app.account.AuthSuccessEvent
import app.account.AutoRegisterDataErrorEvent
import app.account.CheckUserSuccess
import app.account.IdpType
import app.account.LoginEmailDataErrorEvent
import app.account.OneTapSignIn
import app.account.PlayIntegrityApi
import app.account.RegisterSuccessEvent
import app.prefs.SecurePreferences
import app.dashboard.db.DashboardDatabase
import app.ui.OrganisationAdapter
import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppDialogs
import app.util.AppUtils
import app.util.AppUtils2
import app.util.AuthMode
import app.util.CountryRepository
import app.util.DeviceIdProvider
import app.util.EncryptionHelper
import app.util.ErrorMessages
import app.util.LogTags
import app.util.AppState as LoginState
import app.analytics.AnalyticsTracker
import app.card2.BaseProgressFragment
import app.card2.CardTemplateListFragment
import app.settings.AboutFragment
import app.settings.InfoWebViewFragment
import org.ralmeno.OrganizationErrorEvent
import org.ralmeno.OrganizationSearchEvent
import org.ralmeno.OrganizationSearchService
import model.Organization
import model.OrganizationItem
import organization.SearchCriteria as SsoOptions
import java.util.Locale
import java.util.Stack

/**
 * Nullable getter-style accessors on Region; callers guard each result with ?.let or !!.
 */
private fun Region.getName(): String? = name
private fun Region.getAbbr(): String? = abbr

/**
 * Each implemented interface routes one kind of input back here: RegionListFragment returns the
 * chosen region, OrganisationAdapter reports a list tap by position, every wired button goes
 * through onClick, and PlayIntegrityApi.TokenListener resumes authentication once an integrity
 * token arrives.
 */
class RegionLoginFragment() : BaseProgressFragment(), RegionListFragment.RegionSelectionListener,
    OrganisationAdapter.OrganisationClickListener, View.OnClickListener, PlayIntegrityApi.TokenListener {

    /**
     * One SecurePreferences instance serves every read and write in this class. The keys written
     * here, such as CURRENT_REGION, DEFAULT_REGION, EMAIL_ID and AUTH_TOKEN, are the values the
     * later requests read back.
     */
    private val preferenceManager = SecurePreferences()

    private val cache: HashMap<String, Any?> = HashMap()
    private lateinit var mContext: Context
    /**
     * Assigned only by the secondary constructor. A fragment built with the no-arg constructor, as
     * the framework does when it recreates one, leaves this null, so every use goes through ?.
     */
    private var regionListener: Refreshable? = null
    /**
     * Parsed from organisation data. When true the OTP row is hidden, and when false it is shown;
     * both showOrganisations and selectOrganisation apply that mapping.
     */
    private var isOtpRequired = false
    /**
     * Set to false when the One Tap dialog reports CANCELED in onActivityResult.
     */
    private var isOneTapShown = true
    /**
     * The view references from here on are bound in onViewCreated2. Reading any of them before
     * that call throws UninitializedPropertyAccessException.
     */
    private lateinit var mTextViewSendVerificationCode: TextView
    private lateinit var mImgArrow: ImageView
    private lateinit var mLinearListView: LinearLayout
    private lateinit var mEmailLoginLayout: LinearLayout
    private lateinit var mInstituteLayout: LinearLayout
    private lateinit var mListViewOrganizationData: ListView
    private lateinit var mSelectInstituteName: TextView
    private lateinit var mLinearOtp: LinearLayout
    private lateinit var mTextViewInstituteName: TextView
    private lateinit var mTextViewInstituteCity: TextView
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mTextLoginButtonForSSO: TextView
    /**
     * Performs the organisation search. Its result arrives as OrganizationSearchEvent or
     * OrganizationErrorEvent, handled further down.
     */
    private var loginRequest = OrganizationSearchService()

    private var helper = RegistrationService()

    private var organisation: Organization? = null
    /**
     * Starts the user-data sync after auto-registration. Its outcome arrives as SyncSuccessEvent
     * or DashboardErrorEvent.
     */
    private var authHelper = DashboardInteractor()

    /**
     * Holds the IdpType value of the provider whose sign-in last succeeded. It is passed as the
     * appType of the auto-register request.
     */
    private var ssoProvider = ""

    /**
     * The URL that the SSO login button opens. It is null until showOrganisations or
     * selectOrganisation builds it for an organisation.
     */
    private var ssoLoginUrl: String? = null

    private lateinit var mTextAboutTheApp: TextView
    private lateinit var layoutRegion: RelativeLayout
    /**
     * The region label's text also serves as the selected region. The sign-in buttons treat empty
     * text as "no region", and the login button looks the region up by this exact name.
     */
    private lateinit var tvRegion: TextView
    /**
     * Comes from the REGION_OBJECT argument. When it is set and a region list is stored,
     * restoreRegion uses it before any other source.
     */
    private var selectedRegion: Region? = null
    /**
     * Request code for the One Tap intent sender, which onActivityResult matches. It differs from
     * 33, the code used for the verification and registration activities.
     */
    private val ssoRequestCode = 2
    private var sessionHelper = EncryptionHelper()
    private lateinit var mTextLoginButton: TextView
    private lateinit var mTextRegisterButton: TextView
    private lateinit var mTextViewPrivacyPolicy: TextView
    private lateinit var mTextViewTermsOfUse: TextView
    /**
     * mApp through mDeviceModel are stashed by startAuthentication so that onResult can replay
     * them once the integrity token returns. Being lateinit, they throw if onResult runs before
     * startAuthentication.
     */
    private lateinit var mApp: String
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String
    private lateinit var mAction: String
    private lateinit var mDeviceId: String
    private lateinit var mDeviceModel: String
    private lateinit var mTextViewByClickNext: TextView
    private lateinit var mEditTextVerificationInput: EditText
    /**
     * The last organisation search event. onItemSelected indexes into it, so it must be assigned,
     * which onOrganisationResponseEvent does before building the list.
     */
    private lateinit var mOrganisationResponseEvent: OrganizationSearchEvent
    /**
     * True after Register is tapped and false after Log In. onServerEvent takes its registration
     * branch or its login branch from this flag.
     */
    private var isRegisterAction: Boolean = false
    private lateinit var mViewVerificationInputRoot: LinearLayout
    private lateinit var ssoGoogleBtn: TextView
    private lateinit var ssoMicrosoftBtn: TextView
    /**
     * Taken from the EMAIL_ID argument. Wherever it is null, the code falls back to the current
     * text of the email field.
     */
    private var email: String? = null
    /**
     * Both lists are filled only when a search returns more than one organisation.
     * filteredOrganizations backs the list adapter, and onErrorEvent dismisses the listener when
     * it is empty.
     */
    private var organizationList = arrayListOf<Organization>()
    private var filteredOrganizations = arrayListOf<Organization>()
    /**
     * Tags pushed onto navigationStack; handleBackNavigation maps the tag on top of the stack to
     * the panel it shows.
     */
    private val organisationDetailPage = "ORGANISATION_DETAIL_PAGE"
    private val organisationListPage = "ORGANISATION_LIST_PAGE"
    private val otpPage = "OTP_PAGE"
    private val emailPage = "EMAIL_PAGE"
    /**
     * Set to true when a provider sign-in succeeds, then cleared in loginWithProvider and in
     * createContentView.
     */
    private var isSsoLogin = false
    /**
     * The id token from One Tap or MSAL. loginWithProvider sends it as the credential of the
     * auto-register request.
     */
    private var idToken: String? = null
    private lateinit var imm: InputMethodManager
    /**
     * DEFAULT_REGION as read at view creation. A failed dashboard sync writes it back into
     * DEFAULT_REGION.
     */
    private lateinit var currentRegion: String
    private lateinit var imgClose: ImageView
    private lateinit var relativeRegionInfo: RelativeLayout
    private lateinit var tvAnotherRegion: TextView
    /**
     * Chooses between the create-card URL builders and the login URL builders when ssoLoginUrl is
     * set.
     */
    private var isFromSsoCreateCard: Boolean = false
    /**
     * When true, onServerEvent skips its confirmation dialogs and authenticates directly.
     */
    private var isLoginDialogOff = false
    /**
     * Set by startAuthentication from its action and passed to the verification screen as
     * IS_NOT_REGISTERED.
     */
    private var isRegistrationFlow = false
    /**
     * A user-check result passed in through arguments. When present, showLoginScreen hides every
     * panel and feeds this result to onServerEvent as if it had just arrived.
     */
    private var loginEmailResponse: CheckUserSuccess? = null
    /**
     * Assigned in createContentView before any region lookup. It supplies region lookups by
     * abbreviation and by name, plus the list of regions already signed in.
     */
    internal lateinit var databaseHelperDashBoardInfo: DashboardDatabase
    /**
     * When true, updateRegionVisibility shows the banner that names the region and locks the
     * region row.
     */
    private var isFromAnotherRegion: Boolean = false
    /**
     * History of the visible panels. Back navigation never pops the last entry, so the bottom
     * panel stays reachable.
     */
    private var navigationStack = Stack<String>()

    /**
     * Set just before a One Tap or MSAL sign-in starts. onDashboardDataResponseEvent acts on a
     * sync result only while this is true, then clears it.
     */
    private var isSsoInProgress = false


    companion object {
        /**
         * Serves as the log tag, as LoginState.currentValue during sync, and as the CLASS_TAG
         * extra given to the verification activity.
         */
        @JvmField
        val TAG: String = RegionLoginFragment::class.java.simpleName
    }

    /**
     * Taken from the REGION argument; a key present with a null value becomes "". While it is
     * non-null the region picker does not open and the dropdown arrow is hidden.
     */
    private var regionCode: String? = null

    /**
     * Fragment argument constructor.
     *
     * @param listener Notified when the login completes or is dismissed.
     */
    constructor(listener: Refreshable) : this() {
        // Keeps the listener that is later told to refresh after a successful verification, or to
        // dismiss on the cancel and error paths.
        this.regionListener = listener
    }

    /**
     * First half of a two-step authentication. It logs an analytics "attempt" for registration
     * when action equals "register" ignoring case, for example "Register", and for login
     * otherwise, such as "restore". It then stores every argument and asks Play Integrity for a
     * token, and onResult finishes the request with that token.
     */
    private fun startAuthentication(
        app: String,
        appVersion: String,
        appType: String,
        authToken: String,
        action: String,
        deviceId: String,
        deviceModel: String
    ) {
        val eventType: String
        if (action.equals("register", true)) {
            isRegistrationFlow = true
            eventType = AnalyticsTracker.EVENT_REGISTRATION
        } else {
            isRegistrationFlow = false
            eventType = AnalyticsTracker.EVENT_LOGIN
        }
        AnalyticsTracker.logEvent(
            eventType,
            "status",
            "attempt"
        )
        // The auth token is set as the request hash before the token request, so the integrity
        // token is tied to this request.
        PlayIntegrityApi.requestHash = authToken
        /* - message hash to be tied to the request */
        mApp = app
        mAppVersion = appVersion
        mAppType = appType
        mAuthToken = authToken
        mAction = action
        mDeviceId = deviceId
        mDeviceModel = deviceModel
        // The fields are assigned before this call because onResult reads all of them when the
        // token comes back.
        PlayIntegrityApi.requestIntegrityToken(requireContext(), this)

    }

    /**
     * When the screen was opened from another region, shows the banner naming that region and
     * locks the region row: no background, no arrow, black text. It then sets that region as
     * current. The getName()!! throws if regionCode does not resolve to a region with a name.
     */
    private fun updateRegionVisibility() {
        if (isFromAnotherRegion) {
            relativeRegionInfo.visibility = View.VISIBLE
            val regionName = databaseHelperDashBoardInfo.getRegionByAbbr(regionCode).getName()!!
            tvAnotherRegion.text = getString(R.string.jwt_action, regionName)

            layoutRegion.background = null
            mImgArrow.visibility = View.GONE
            tvRegion.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.black_color
                )
            )
            // Applying the region through setRegion also writes CURRENT_REGION, so later requests
            // target the region the banner names.
            val region = databaseHelperDashBoardInfo.getRegionByAbbr(regionCode)
            region.getName()?.let { setRegion(it, region.getAbbr()) }
        } else {
            relativeRegionInfo.visibility = View.GONE
        }
    }

    /**
     * Syncs user data for the region held in DEFAULT_REGION. onAutoRegistrationEvent calls this
     * right after moving CURRENT_REGION into DEFAULT_REGION, and the outcome arrives as
     * SyncSuccessEvent or DashboardErrorEvent.
     */
    private fun startRegionLogin(
        context: Context,
        app: String,
        appVersion: String,
        appType: String,
        authToken: String,
        deviceId: String
    ) {
        LoginState.currentValue = TAG
        authHelper.syncUserData(
            context, app, appVersion, appType,
            authToken, deviceId, this, preferenceManager.getString2(context, "DEFAULT_REGION")
        )
    }

    /**
     * MSAL result handler. On success it marks Microsoft as the provider, keeps the account in
     * OneTapSignIn.mAccount, takes the account's id token and auto-registers with the account
     * username as the email, then signs out. On a client error whose message contains "already
     * signed in", ignoring case, it signs out; a service error is only logged; cancel does
     * nothing.
     */
    private inner class MicrosoftCallback : AuthenticationCallback {
        override fun onSuccess(authenticationResult: IAuthenticationResult) {
            isSsoLogin = true
            ssoProvider = IdpType.MICROSOFT.value!!
            AppUtils.setState(ssoProvider)
            OneTapSignIn.mAccount = authenticationResult.account
            idToken = authenticationResult.account.idToken
            // loginWithProvider reads the username from OneTapSignIn.mAccount, so it has to run
            // before signOut2.
            loginWithProvider(ssoProvider, OneTapSignIn.mAccount!!.username)
            OneTapSignIn.signOut2()
        }

        override fun onError(exception: MsalException) {
            if (exception is MsalClientException) {
                val error: String = exception.message!!
                if (error.contains("already signed in", true)) {
                    OneTapSignIn.signOut2()
                }
            } else if (exception is MsalServiceException) {
                Timber.tag(TAG)
                    .d("Service Exception: %s", exception.errorCode)
            }
        }

        override fun onCancel() {
        }
    }


    /**
     * Returns a new callback for each sign-in attempt.
     */
    private fun createAuthCallback(): AuthenticationCallback {

        return MicrosoftCallback()
    }

    /**
     * Saves the email as EMAIL_ID, sets IS_NOT_REGISTERED to true, and sends an auto-register
     * request. The request carries the provider id token as the credential, "sso" as the process
     * type, the provider name as appType and CURRENT_REGION as the region. The reply arrives as
     * RegisterSuccessEvent or AutoRegisterDataErrorEvent.
     */
    private fun loginWithProvider(appType: String, email: String) {
        isSsoLogin = false
        val registrationProcessType = "sso"
        preferenceManager.putString2(activity, "EMAIL_ID", email)
        preferenceManager.putBoolean(context, "IS_NOT_REGISTERED", true)
        loginService.autoRegisterSimple(
            context,
            "acmepro",
            AppUtils.getVersionCodeName(activity, false),
            getString(R.string.app_type),
            idToken,
            DeviceIdProvider().getDeviceId(activity),
            "Android",
            AppUtils.getDeviceName(),
            "Android",
            this,
            preferenceManager.getString2(context, "CURRENT_REGION"),
            registrationProcessType,
            appType
        )
    }

    /**
     * Declared after some methods that use it, but property initializers run when the instance is
     * built, so it exists before any method can be called.
     */
    private val loginService = AuthPresenter()


    private fun readArguments() {
        arguments?.let {
            if (requireArguments().containsKey("ORGANIZATION_MODEL")) {
                organisation = requireArguments().getParcelable<Organization>("ORGANIZATION_MODEL")!!
            }
        }
        arguments?.let {
            if (requireArguments().containsKey("EMAIL_ID")) {
                email = requireArguments().getString("EMAIL_ID")!!
                mEditTextVerificationInput.setText(email)
                if (mEditTextVerificationInput.text.toString().isNotEmpty()) {
                    mEditTextVerificationInput.isEnabled = false
                }
            }
        }
        arguments?.let {
            if (it.containsKey("REGION")) {
                regionCode = it.getString("REGION") ?: ""
            }
        }
        arguments?.let {
            if (requireArguments().containsKey("REGION_OBJECT")) {
                // From TIRAMISU on, the class-typed getParcelable is used; older versions use the
                // generic form. Both end in !!, so a key that is present with a null value throws.
                selectedRegion = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requireArguments().getParcelable(
                        "REGION_OBJECT",
                        Region::class.java
                    )
                } else {
                    requireArguments().getParcelable<Region>("REGION_OBJECT")
                })!!
                selectedRegion?.getName()?.let { tvRegion.text = it }
            }
        }
        arguments?.let {
            if (requireArguments().containsKey("LOGIN_EMAIL_DATA_RESPONSE")) {
                loginEmailResponse =
                    requireArguments().getParcelable<CheckUserSuccess>("LOGIN_EMAIL_DATA_RESPONSE")!!
            }
        }

        arguments?.let {
            if (requireArguments().containsKey("IS_LOGIN_DIALOG_IS_OFF")) {
                isLoginDialogOff =
                    requireArguments().getBoolean("IS_LOGIN_DIALOG_IS_OFF")
            }
        }
        arguments?.let {
            if (requireArguments().containsKey("IS_FROM_SSO_CREATE_CARD")) {
                isFromSsoCreateCard =
                    requireArguments().getBoolean("IS_FROM_SSO_CREATE_CARD")
            }
        }
        arguments?.let {
            if (requireArguments().containsKey("IS_FROM_ANOTHER_REGION")) {
                isFromAnotherRegion =
                    requireArguments().getBoolean("IS_FROM_ANOTHER_REGION")
            }
        }
    }

    /**
     * Lowercases the scope string and splits it on spaces, so "user.read" gives a one-element
     * array. Adding more space-separated scopes to the string adds entries.
     */
    private fun getGraphScopes(): Array<String> {
        val scopes = "user.read"
        return scopes.lowercase(Locale.getDefault()).split(" ").toTypedArray()
    }

    /**
     * Checks the email as an "email" identity in the CURRENT_REGION region. A reply reaches
     * onServerEvent as CheckUserSuccess, and a failure reaches onErrorEvent as
     * LoginEmailDataErrorEvent.
     */
    private fun sendVerificationCodeEmail(
        context: Context?,
        app: String,
        appVersion: String,
        appType: String,
        email: String,
        deviceId: String
    ) {
        loginService.checkUser(
            context,
            app,
            appVersion,
            appType,
            email,
            "email",
            deviceId,
            this,
            preferenceManager.getString2(context, "CURRENT_REGION")
        )
    }


    /**
     * Passes the search criteria through unchanged and adds CURRENT_REGION as the region. The
     * result is an OrganizationSearchEvent or an OrganizationErrorEvent.
     */
    private fun startLoginRequest(
        context: Context?,
        api: String,
        request: String,
        app: String,
        appVersion: String,
        model: String,
        ssoOptions: SsoOptions,
        appType: String,
        env: String,
        deviceBrand: String
    ) {
        loginRequest.searchOrganizationsWithCriteria(
            context,
            api,
            request,
            app,
            appVersion,
            model,
            ssoOptions,
            appType,
            env,
            deviceBrand,
            this,
            preferenceManager.getString2(context, "CURRENT_REGION")
        )
    }

    private fun startLoginWithDeviceInfo() {
        val ssoOptions = SsoOptions()
        ssoOptions.sso = true
        val domain =
            preferenceManager.getString2(activity, "EMAIL_ID")
        val domainName = domain.split("@".toRegex()).toTypedArray()
        ssoOptions.domain = domainName[1]
        startLoginRequest(
            activity,
            getString(R.string.app_type),
            getString(R.string.app_type),
            "acmepro",
            AppUtils.getVersionCodeName(activity, false),
            Build.MODEL,
            ssoOptions,
            "10",
            "0",
            Build.MANUFACTURER
        )
    }

    /**
     * Hides the dropdown arrow whenever a region code came in the arguments, which matches onClick
     * refusing to open the picker in that case.
     */
    private fun hideRegionArrow() {

        if (regionCode != null) {
                mImgArrow.visibility = View.GONE

        }
    }

    /**
     * Chooses the region shown in the label. If a user region list is stored and regionCode is
     * non-empty, selectedRegion wins; otherwise regionCode is looked up and the arrow hidden.
     * Every other case falls back to CURRENT_REGION, or, when that is empty, to the region mapped
     * from the device locale's country. Each path ends in setRegion, which rewrites
     * CURRENT_REGION.
     */
    private fun restoreRegion() {
        val listUserRegions = preferenceManager.contains2("USER_REGION_LIST", context)

        if (listUserRegions && !regionCode.isNullOrEmpty()) {
            if (selectedRegion != null) {
                selectedRegion!!.getName()?.let {
                    setRegion(
                        it, selectedRegion!!.getAbbr()
                    )
                }
                return
            }
            if (regionCode == null) {
                val abbr = CountryRepository().getRegionShortCode(
                    context,
                    resources.configuration.locale.country
                )
                val region = databaseHelperDashBoardInfo.getRegionByAbbr(abbr)
                region.getName()?.let { setRegion(it, region.getAbbr()) }
                return
            }
            val region = databaseHelperDashBoardInfo.getRegionByAbbr(regionCode)
            mImgArrow.visibility = View.GONE
            region.getName()?.let { setRegion(it, region.getAbbr()) }
            return
        }

        // Example: with CURRENT_REGION empty, the locale country is mapped to a short code and
        // that code's region abbreviation is used. getAbbr()!! throws if no region matches.
        var currentRegion = preferenceManager.getString2(context, "CURRENT_REGION")
        if (currentRegion.isEmpty()) {
            val abbr = CountryRepository().getRegionShortCode(
                context,
                resources.configuration.locale.country
            )
            currentRegion = databaseHelperDashBoardInfo.getRegionByAbbr(abbr).getAbbr()!!
        }

        val region = databaseHelperDashBoardInfo.getRegionByAbbr(currentRegion)
        region.getName()?.let {
            setRegion(
                it, region.getAbbr()
            )
        }

    }

    /**
     * Adds f over FragmentContainer rather than replacing, and records it on the back stack under
     * tag, so back returns to this screen. It writes INFO_KEY and ARGS_IS_REGION into the bundle
     * and overwrites any values already there.
     */
    private fun openFragment(f: Fragment, tag: String, bundle: Bundle, selectRegion: String, isFromAnotherRegion: Boolean) {
        val fragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        bundle.putString("INFO_KEY", selectRegion)
        bundle.putBoolean("ARGS_IS_REGION", isFromAnotherRegion)
        f.arguments = bundle
        fragmentTransaction.addToBackStack(tag)
        fragmentTransaction.add(R.id.FragmentContainer, f)
        fragmentTransaction.commit()
    }

    /**
     * Runs on every text change. An empty field gets the email hint with the mandatory-field
     * subtext, and a non-empty field is left unchanged.
     */
    private fun validateEmailInput(context: Context?, editText: EditText?) {
        val verificationInput = editText!!.text
        if (verificationInput.length == 0) {
            AppUtils.setHintWithSubtext(
                context,
                editText,
                getString(R.string.email_address),
                getString(R.string.id123_mandatory_field)
            )
        }
    }


    /**
     * Chooses the first panel, in this order: a passed user-check result is handled at once; a
     * passed organisation is shown as a one-item list, unless the app is locked; a passed email
     * with no region object starts a domain search. Only the last branch pushes the email page
     * directly; the others push their page when their result is shown.
     */
    private fun showLoginScreen() {

        if (loginEmailResponse != null) {
            mInstituteLayout.visibility = View.GONE
            mLinearListView.visibility = View.GONE
            mListViewOrganizationData.visibility = View.GONE
            mEmailLoginLayout.visibility = View.GONE
            onServerEvent(loginEmailResponse!!)
        } else if (organisation != null && !AppState.getInstance()!!.isLocked) {
            val modelList = arrayListOf<Organization>()
            modelList.add(organisation!!)
            showOrganisations(modelList)
        } else if (!email.isNullOrBlank() && selectedRegion == null) {
            mEmailLoginLayout.visibility = View.GONE
            startLoginWithDeviceInfo()
        } else {
            navigationStack.push(emailPage)
        }
    }

    /**
     * Branches on how many organisations the search returned. With none, it falls back to sending
     * the email verification check. With one, it shows the detail panel with the SSO URL and OTP
     * setting. With more, it shows a list whose taps come back through onItemSelected.
     */
    private fun showOrganisations(organizations: ArrayList<Organization>) {
        when (organizations.size) {
            0 -> {
                sendVerificationCodeEmail(
                    activity,
                    "acmepro",
                    AppUtils.getVersionCodeName(activity, false),
                    getString(R.string.app_type),
                    email ?: mEditTextVerificationInput.text.toString(),
                    DeviceIdProvider().getDeviceId(activity)
                )
            }
            1 -> {
                navigationStack.push(organisationDetailPage)
                // With a single organisation, index 0 selects it for the URL builders.
                ssoLoginUrl = if (isFromSsoCreateCard) {
                    AppUtils.getSsoCreateCardUrl(activity, 0, organizations, preferenceManager)
                } else {
                    AppUtils.getSsoLoginUrl(activity, 0, organizations, preferenceManager)
                }
                try {
                    // If either the card's or the organisation's flag is present, the card's flag
                    // is parsed. parseBoolean gives true only for "true" in any case, so null or
                    // other text gives false. A missing card or a failed cast throws into the
                    // catch, which logs and leaves isOtpRequired as it was.
                    if ((organizations[0].cards[0] as OrganizationItem).otpRequired != null || organizations[0].otpRequired != null) {
                        isOtpRequired =
                            java.lang.Boolean.parseBoolean((organizations[0].cards[0] as OrganizationItem).otpRequired)
                    }
                } catch (e: Exception) {
                    Timber.tag(TAG).d(e.toString())
                }
                if (isOtpRequired) {
                    mLinearOtp.visibility = View.GONE
                } else {
                    mLinearOtp.visibility = View.VISIBLE
                }

                mInstituteLayout.visibility = View.VISIBLE
                mLinearListView.visibility = View.GONE
                mListViewOrganizationData.visibility = View.GONE
                mEmailLoginLayout.visibility = View.GONE
                mTextViewInstituteName.text = organizations[0].name

                // Builds the location line and skips any empty part together with its separator.
                // For example, city "C", no state and country "K" gives "C, K".
                val sb = StringBuilder()
                sb.append(
                    if (!AppUtils.isNullOrEmpty(
                            organizations[0].city
                        )
                    ) organizations[0].city + ", " else ""
                )
                sb.append(
                    if (!AppUtils.isNullOrEmpty(
                            organizations[0].state
                        )
                    ) organizations[0].state + ", " else ""
                )
                sb.append(
                    if (!AppUtils.isNullOrEmpty(
                            organizations[0].country
                        )
                    ) organizations[0].country else ""
                )

                mTextViewInstituteCity.text = sb.toString()
            }
           else -> {
               navigationStack.add(organisationListPage)
                organizationList.clear()
                filteredOrganizations.clear()
                AppState.getInstance()!!
                    .sent = true
                AppState.getInstance()!!.saved = true
                mLinearListView.visibility = View.VISIBLE
                mListViewOrganizationData.visibility = View.VISIBLE
                mInstituteLayout.visibility = View.GONE
                mEmailLoginLayout.visibility = View.GONE
                organizationList.addAll(organizations)
                filteredOrganizations.clear()
                filteredOrganizations.addAll(
                    organizationList
                )
                val str = getString(R.string.select_your) + " " + getString(R.string.institution)
                mSelectInstituteName.text = str
                // The adapter shows filteredOrganizations and reports taps to this fragment
                // through onItemSelected(position).
                val adapter = OrganisationAdapter(
                    activity,
                    filteredOrganizations,
                    "",
                    this, true
                )
                mListViewOrganizationData.adapter = adapter
            }
        }
    }

    /**
     * Opens the detail panel for one listed organisation. position indexes the event's
     * organisation list; showOrganisations copied that list into the adapter in the same order, so
     * the positions match. The event must be non-null, or !! throws.
     */
    private fun selectOrganisation(position: Int, itemEvent: OrganizationSearchEvent?) {

        ssoLoginUrl = if (isFromSsoCreateCard) {
            AppUtils.getSsoCreateCardUrlForEvent(activity, position, itemEvent, preferenceManager)
        } else {
            AppUtils.getSsoLoginUrlForEvent(activity, position, itemEvent, preferenceManager)
        }
        // parseBoolean returns false for null or any text but "true", in any case, which leaves
        // the OTP row visible.
        isOtpRequired =
            java.lang.Boolean.parseBoolean(itemEvent!!.response.organizations[position].otpRequired)
        if (isOtpRequired) {
            mLinearOtp.visibility = View.GONE
        } else {
            mLinearOtp.visibility = View.VISIBLE
        }
        navigationStack.push(organisationDetailPage)
        mInstituteLayout.visibility = View.VISIBLE
        mLinearListView.visibility = View.GONE
        mListViewOrganizationData.visibility = View.GONE
        mEmailLoginLayout.visibility = View.GONE

        mTextViewInstituteName.text = itemEvent.response.organizations[position].name
        val sb = (itemEvent.response.organizations[position].city + ", " + itemEvent.response.organizations[position].state
                + ", " + itemEvent.response.organizations[position].country)

        mTextViewInstituteCity.text = sb
    }


    private fun resetState() {
    }


    /**
     * Builds the span-styled link texts once per view: the info text, About, Privacy Policy, Terms
     * and the send-code link. Each one is appended to its view, so a second call would duplicate
     * the text. Each click handler disables its view for 1000 ms, which turns a quick double tap
     * into one action.
     */
    private fun setupTextLinks() {
        //verification page

        val spannable = SpannableString(getString(R.string.your_email))
        val textMessage = SpannableString(getString(R.string.we_will_send_one_time_verification_code_to))

        mTextViewByClickNext.append(textMessage)
        mTextViewByClickNext.append("\n")
        mTextViewByClickNext.append(spannable)
        mTextViewByClickNext.movementMethod = LinkMovementMethod.getInstance()
        // Tells accessibility services that the info text is not clickable, even though it has a
        // link movement method.
        ViewCompat.setAccessibilityDelegate(mTextViewByClickNext, object : AccessibilityDelegateCompat() {
            @SuppressLint("RestrictedApi")
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.setClickable(false)
            }
        })

        val appInfoLink = SpannableString(getString(R.string.about_the_app))
        appInfoLink.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.blue_color)),
            0, appInfoLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        appInfoLink.setSpan(UnderlineSpan(), 0, appInfoLink.length, 0)
        mTextAboutTheApp.append(appInfoLink)
        mTextAboutTheApp.movementMethod = LinkMovementMethod.getInstance()
        // The spoken description is the label followed by the "link" string, with no separator.
        AppUtils.setAccessibilityDescription(
            mTextAboutTheApp,
            "${getString(R.string.about_the_app)}${getString(R.string.link)}"
        )

        mTextAboutTheApp.setOnClickListener {
            mTextAboutTheApp.isEnabled = false
            Handler().postDelayed({
                mTextAboutTheApp.isEnabled = true
            }, 1000)

            val informationFragment = AboutFragment()
            val bundle = Bundle()

            val args = "App Info"
            val temp = resources.getString(R.string.about_the_app)

            // Opens the About screen on top of this one, using "App Info" as the back-stack tag
            // and the label as INFO_KEY.
            openFragment(informationFragment, args, bundle, temp, false)

        }

        val privacyPolicyLink = SpannableString(getString(R.string.privacy_policy))
        privacyPolicyLink.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)),
            0, privacyPolicyLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacyPolicyLink.setSpan(UnderlineSpan(), 0, privacyPolicyLink.length, 0)
        mTextViewPrivacyPolicy.append(privacyPolicyLink)
        mTextViewPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
        mTextViewPrivacyPolicy.setOnClickListener {
            mTextViewPrivacyPolicy.isEnabled = false
            Handler().postDelayed({
                mTextViewPrivacyPolicy.isEnabled = true
            }, 1000)
            val informationFragment = InfoWebViewFragment()
            val args = InfoWebViewFragment.LOG_TAG
            val bundle = Bundle()

            val temp = resources.getString(R.string.privacy_policy)

            // The Privacy Policy and Terms links open the same web-view fragment. Only the
            // INFO_KEY label passed in differs.
            openFragment(informationFragment, args, bundle, temp, false)


        }

        val termsOfUseLink = SpannableString(getString(R.string.terms_and_conditions))
        termsOfUseLink.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)),
            0, termsOfUseLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        termsOfUseLink.setSpan(UnderlineSpan(), 0, termsOfUseLink.length, 0)
        mTextViewTermsOfUse.append(termsOfUseLink)
        mTextViewTermsOfUse.movementMethod = LinkMovementMethod.getInstance()
        mTextViewTermsOfUse.setOnClickListener {
            mTextViewTermsOfUse.isEnabled = false
            Handler().postDelayed({
                mTextViewTermsOfUse.isEnabled = true
            }, 1000)
            val informationFragment = InfoWebViewFragment()
            val tag = InfoWebViewFragment.LOG_TAG
            val bundle = Bundle()

            val temp = resources.getString(R.string.terms_and_conditions)

            openFragment(informationFragment, tag, bundle, temp, false)

        }

        val sendVerificationCodeLink =
            SpannableString(getString(R.string.send_a_one_time_verification_code))
        sendVerificationCodeLink.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.blue_color)),
            0, sendVerificationCodeLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sendVerificationCodeLink.setSpan(UnderlineSpan(), 0, sendVerificationCodeLink.length, 0)
        sendVerificationCodeLink.setSpan(StyleSpan(Typeface.BOLD), 0, sendVerificationCodeLink.length, 0)
        sendVerificationCodeLink.setSpan(StyleSpan(Typeface.BOLD), 0, sendVerificationCodeLink.length, 0)
        mTextViewSendVerificationCode.append(sendVerificationCodeLink)
        mTextViewSendVerificationCode.movementMethod = LinkMovementMethod.getInstance()
        // Sends the verification check for the passed email or, if there is none, for the typed
        // email. This does not set isRegisterAction, so onServerEvent takes whichever branch the
        // last button tap chose.
        mTextViewSendVerificationCode.setOnClickListener {
            mTextViewSendVerificationCode.isEnabled = false
            Handler().postDelayed({
                mTextViewSendVerificationCode.isEnabled = true
            }, 1000)
            sendVerificationCodeEmail(
                activity,
                "acmepro",
                AppUtils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                email ?: mEditTextVerificationInput.text.toString(),
                DeviceIdProvider().getDeviceId(activity)
            )
        }

    }

    /**
     * Copies credentials, cards, photo, name and auth token from the response into preferences. A
     * null prefs throws at the !!.
     */
    private fun saveLoginData(response: CheckUserSuccess, prefs: SecurePreferences?) {
        prefs!!.putString2(activity, "CREDENTIALS", response.response.data.credentials)
        prefs.putString2(activity, "CARDS", response.response.data.cards)
        prefs.putString2(activity, "PHOTO", response.response.data.photo)
        prefs.putString2(activity, "NAME", response.response.data.name)
        prefs.putString2(activity, "AUTH_TOKEN", response.response.data.authToken)
    }



    /**
     * Shows the name, stores the abbreviation as CURRENT_REGION, which every later request reads,
     * and re-applies the action bar.
     */
    private fun setRegion(name: String, abbr: String?) {
        tvRegion.text = name
        preferenceManager.putString2(context, "CURRENT_REGION", abbr)
        updateActionBar()
    }

    /**
     * Exposes the listener and the panel history to code that hosts this fragment.
     */
    fun getRegionListener(): Refreshable? = regionListener

    fun getNavigationStack(): Stack<String> = navigationStack

    /**
     * Called by the region picker. A region without a name is ignored and leaves the current
     * choice in place.
     */
    override fun onRegionChosen(region: Region) {
        region.getName()?.let { setRegion(it, region.getAbbr()) }
    }

    /**
     * Second half of authentication. It replays the values stashed by startAuthentication together
     * with the integrity token and the current region. The reply arrives as AuthSuccessEvent or
     * AuthenticateEmailErrorEvent.
     */
    override fun onResult(integrityToken: String) {
        loginService.authenticateUser(
            requireContext(),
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
            preferenceManager.getString2(requireContext(), "CURRENT_REGION")

        )
    }

    /**
     * Steps back one panel and never pops the last entry. With [EMAIL, LIST, DETAIL], DETAIL is
     * popped and the list is shown; with [EMAIL] nothing is popped and the email panel stays; an
     * empty stack changes nothing. It also sets lastMode, which onOrganisationErrorEvent checks.
     */
    fun handleBackNavigation() {

        LoginState.lastMode = AnalyticsEvent.MULTI_REGION_LOGIN_CLICKED
        if (navigationStack.isNotEmpty()) {
            if (navigationStack.size > 1) {
                navigationStack.pop()
            }
            val topElement = navigationStack.peek()
            if (topElement == organisationDetailPage) {
                mLinearListView.visibility = View.GONE
                mListViewOrganizationData.visibility = View.GONE
                mInstituteLayout.visibility = View.VISIBLE
                mEmailLoginLayout.visibility = View.GONE

            } else if (topElement == organisationListPage) {
                mLinearListView.visibility = View.VISIBLE
                mListViewOrganizationData.visibility = View.VISIBLE
                mInstituteLayout.visibility = View.GONE
                mEmailLoginLayout.visibility = View.GONE

            } else if (topElement == emailPage) {
                mLinearListView.visibility = View.GONE
                mListViewOrganizationData.visibility = View.GONE
                mInstituteLayout.visibility = View.GONE
                mEmailLoginLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Clears the AppState sent flag that showOrganisations set for a multi-item list, then opens
     * the tapped organisation.
     */
    override fun onItemSelected(position: Int) {
        AppState.getInstance()!!
            .sent = false
        selectOrganisation(position, mOrganisationResponseEvent)
    }

    /**
     * Binds every view field. It must run before any method that touches those lateinit views. The
     * info text starts hidden.
     */
    override fun onViewCreated2(view: View?) {
        mTextViewSendVerificationCode =
            view!!.findViewById(R.id.send_verification_code) //verification screen
        mImgArrow = view.findViewById(R.id.img_arrow)
        mLinearListView = view.findViewById(R.id.linear_list_view)
        mEmailLoginLayout = view.findViewById(R.id.email_login_layout)
        mInstituteLayout = view.findViewById(R.id.institute_layout)
        mListViewOrganizationData = view.findViewById(R.id.list_view)
        mSelectInstituteName = view.findViewById(R.id.select_institute_name)
        mLinearOtp = view.findViewById(R.id.linear_otp)
        mTextViewInstituteName = view.findViewById(R.id.institute_name)
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        mTextViewInstituteCity = view.findViewById(R.id.institute_city)
        mTextLoginButtonForSSO = view.findViewById(R.id.login_button_for_sso)
        mTextAboutTheApp = view.findViewById(R.id.about_the_app)
        layoutRegion = view.findViewById(R.id.layout_region)
        tvRegion = view.findViewById(R.id.tv_region)
        mTextLoginButton = view.findViewById(R.id.login_button)
        mTextRegisterButton = view.findViewById(R.id.register_button)
        mTextViewPrivacyPolicy = view.findViewById(R.id.privacy_policy_text)
        mTextViewTermsOfUse = view.findViewById(R.id.terms_of_use)
        mTextViewByClickNext = view.findViewById(R.id.text_by_click_next)
        mViewVerificationInputRoot =
            view.findViewById(R.id.view_verification_input_root)
        mEditTextVerificationInput = view.findViewById(R.id.verificationInput)
        ssoGoogleBtn = view.findViewById(R.id.sso_google_btn)
        ssoMicrosoftBtn = view.findViewById(R.id.sso_microsoft_btn)
        imgClose = view.findViewById(R.id.img_close)
        relativeRegionInfo = view.findViewById(R.id.relative_region_info)
        tvAnotherRegion = view.findViewById(R.id.tv_another_region)

        mTextViewByClickNext.visibility = View.GONE

    }

    /**
     * Order matters here. Views are bound before listeners are attached and arguments are written
     * into them. Arguments are read before restoreRegion and showLoginScreen use them. The
     * database is assigned before any region lookup. DEFAULT_REGION is captured after
     * restoreRegion, which writes only CURRENT_REGION.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater!!.inflate(R.layout.fragment_region_login, container, false)
        databaseHelperDashBoardInfo = DashboardDatabase.getInstance(
            activity
        )
        onViewCreated2(view)
        // Attaches the click and text listeners now that the views are bound.
        onPostResume()
        readArguments()
        restoreRegion()
        updateActionBar()
        setHasOptionsMenu(true)
        showLoginScreen()
        setupTextLinks()
        currentRegion = preferenceManager.getString2(context, "DEFAULT_REGION")
        imm =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        BaseActivity2.setNetWorkRegain(false)
        isSsoLogin = false
        updateRegionVisibility()

        return view

    }


    /**
     * Sends every wired button to onClick and attaches an email watcher. Each call adds another
     * watcher, so calling it again stacks duplicate validations.
     */
    override fun onPostResume() {

        mTextLoginButton.setOnClickListener(this)
        mTextRegisterButton.setOnClickListener(this)
        mViewVerificationInputRoot.setOnClickListener(this)
        mTextLoginButtonForSSO.setOnClickListener(this)
        layoutRegion.setOnClickListener(this)
        ssoGoogleBtn.setOnClickListener(this)
        ssoMicrosoftBtn.setOnClickListener(this)

        mEditTextVerificationInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                validateEmailInput(activity, mEditTextVerificationInput)

            }
        })
        imgClose.setOnClickListener(this)
    }

    /**
     * Shows the up arrow and a bold "log in" title. The host must be an AppCompatActivity with a
     * support action bar, or the !! throws. setRegion calls this, so each region change re-applies
     * it.
     */
    fun updateActionBar() {
        (activity as AppCompatActivity?)!!.supportActionBar!!
            .setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!
            .setDisplayShowHomeEnabled(true)

        val spannable = SpannableString(getString(R.string.log_in))
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(spannable)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeActionContentDescription(
            getString(R.string.log_in)
        )
    }

    /**
     * Two result sources are handled. Code 33 comes from verification or registration: OK pops
     * this screen and refreshes the listener; otherwise an empty stack dismisses and pops. The One
     * Tap code with OK reads the credential and auto-registers with the credential id as the
     * email; failures are logged by status code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 33 is the request code used when opening the verification and registration screens
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                requireActivity().supportFragmentManager.popBackStack()
                regionListener?.refresh()
            } else if (navigationStack.size == 0) {
                regionListener?.dismiss()
                requireActivity().supportFragmentManager.popBackStack()
            } else {
                // Only when galleryAsked is set, this goes back two panels: [EMAIL, LIST, DETAIL]
                // loses DETAIL here and LIST inside handleBackNavigation, which leaves the email
                // panel. The flag is then cleared.
                if (LoginState.galleryAsked) {
                    if (navigationStack.size > 1) {
                        navigationStack.pop()
                    }

                    handleBackNavigation()
                    LoginState.galleryAsked = false
                }
            }
        } else if (requestCode == ssoRequestCode && resultCode == Activity.RESULT_OK) {
            try {
                val credential = OneTapSignIn.oneTapClient
                    .getSignInCredentialFromIntent(data)
                isSsoLogin = true
                ssoProvider = IdpType.GOOGLE.value!!
                AppUtils.setState(ssoProvider)
                idToken = credential.googleIdToken

                loginWithProvider(ssoProvider, credential.id)
            } catch (e: ApiException) {
                when (e.statusCode) {
                    CommonStatusCodes.CANCELED -> {
                        Timber.tag(TAG).d("One-tap dialog was closed.")
                        isOneTapShown = false
                    }
                    CommonStatusCodes.NETWORK_ERROR -> {
                        Timber.tag(TAG).d("One-tap encountered a network error.")
                    }
                    else -> {
                        Timber.tag(TAG)
                            .d("Couldn't get credential from result. (${e.localizedMessage})")
                    }
                }
            }
        }
    }

    /**
     * Keeps the context in mContext; onServerEvent uses it to read dialog strings.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * When authentication succeeds, saves the email and the IS_FROM_LOGIN_EMAIL flag, then opens
     * the code-verification activity with request code 33. The OTP timestamp and sign-in type are
     * added only when the timestamp is non-empty. The activity's result comes back to
     * onActivityResult.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        if (authenticateEmailResponseEvent.response.status.equals("success", true)) {

            preferenceManager.putString2(
                activity,
                "EMAIL_ID", email ?: mEditTextVerificationInput.text.toString()
            )
            preferenceManager.putBoolean(
                activity,
                "IS_FROM_LOGIN_EMAIL", true
            )
            val bundle = Bundle()
            if (authenticateEmailResponseEvent.response.otpTimeStamp != null && authenticateEmailResponseEvent.response.otpTimeStamp!!.length > 0) {
                bundle.putString(
                    "OTP_TIME_STAMP",
                    authenticateEmailResponseEvent.response.otpTimeStamp
                )
                bundle.putString(
                    "SIGN_IN_TYPE",
                    AuthMode.REGION_LOGIN.value
                )
            }
            bundle.putBoolean("IS_NOT_REGISTERED", isRegistrationFlow)
            AppUtils.startActivityForResultWithStrings(
                activity,
                EmailVerifyCodeActivity::class.java,
                bundle,
                "CLASS_TAG",
                TAG,
                33, true
            )
        }
    }

    /**
     * Shows the mapped error at once and pops the back stack 1500 ms later. If the activity is
     * gone by then, the pop is skipped.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: AuthenticateEmailErrorEvent) {
        Handler().postDelayed({
            activity?.supportFragmentManager?.popBackStack()
        }, 1500)

        AppUtils.showSnackbarInLayout(
            mCoordinatorLayout, ErrorMessages.getErrorMessage(
                activity, authenticateEmailErrorEvent.code,
                authenticateEmailErrorEvent.message
            ), true
        )
    }

    /**
     * When auto-registration succeeds, records the mode, email and sign-in type, then moves the
     * region: CURRENT_REGION "X" becomes DEFAULT_REGION "X" and CURRENT_REGION is cleared. The
     * tokens are stored for "X" through the local copy, SUCCESS_DASHBOARD is marked, and the sync
     * starts with the new tokens.
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: RegisterSuccessEvent) {
        try {
            if (autoRegisterDataResponseEvent.registration.status.equals("success", true)) {
                LoginState.currentMode = AnalyticsEvent.SSO_REGION_CHANGE
                preferenceManager.putString2(
                    activity,
                    "EMAIL_ID", email ?: mEditTextVerificationInput.text.toString()
                )
                preferenceManager.putString2(
                    activity,
                    "SIGN_IN_TYPE", AuthMode.REGION_LOGIN.value
                )
                Bundle().putBoolean("IS_NOT_REGISTERED", isRegistrationFlow)
                val region = preferenceManager.getString2(activity, "CURRENT_REGION")
                if (region.isNotEmpty()) {
                    preferenceManager.putString2(activity, "DEFAULT_REGION", region)
                    preferenceManager.putString2(activity, "CURRENT_REGION", "")
                }
                preferenceManager.putStringForRegion(
                    activity,
                    "USER_TOKEN",
                    autoRegisterDataResponseEvent.registration.userToken, region
                )
                preferenceManager.putStringForRegion(
                    activity,
                    "DEVICE_TOKEN",
                    autoRegisterDataResponseEvent.registration.deviceToken, region
                )
                preferenceManager.putString2(activity, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                startRegionLogin(
                    requireContext(),
                    "acmepro",
                    AppUtils.getVersionCodeName(context, false),
                    resources.getString(R.string.app_type),
                    autoRegisterDataResponseEvent.registration.userToken,
                    autoRegisterDataResponseEvent.registration.deviceToken
                )


            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }


    /**
     * Clears CURRENT_REGION, shows the mapped error and pops the back stack 1500 ms later.
     */
    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent) {

        Handler().postDelayed({
            activity?.supportFragmentManager?.popBackStack()
        }, 1500)

        try {
            preferenceManager.putString2(activity, "CURRENT_REGION", "")
            LoginState.currentMode = AnalyticsEvent.SSO_REGION_CHANGE
            AppUtils.showSnackbar(
                ErrorMessages.getErrorMessage(
                    activity,
                    autoRegisterDataErrorEvent.code,
                    autoRegisterDataErrorEvent.message
                ), activity, true
            )

        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Register requires a non-empty, well-formed email before it checks the user. The flag
            // set first makes onServerEvent take its registration branch.
            R.id.register_button -> {
                isRegisterAction = true
                AppUtils.hideSoftInput(activity, view)
                if (mEditTextVerificationInput.text.toString().isEmpty()) {
                    AppUtils.showSnackbarInLayout(
                        mCoordinatorLayout,
                        getString(R.string.please_enter_email),
                        true
                    )
                } else if (mEditTextVerificationInput.text.toString().isNotEmpty()) {
                    if (!AppUtils.isValidEmail(
                            activity,
                            mEditTextVerificationInput.text.toString()
                        )
                    ) {
                        AppUtils.showSnackbarInLayout(
                            mCoordinatorLayout,
                            getString(R.string.please_enter_valid_email_id),
                            true
                        )
                    } else {
                        sendVerificationCodeEmail(
                            activity,
                            "acmepro",
                            AppUtils.getVersionCodeName(activity, false),
                            getString(R.string.app_type),
                            mEditTextVerificationInput.text.toString(),
                            DeviceIdProvider().getDeviceId(activity)
                        )
                    }
                }
            }
            // Log In checks, in order: a region is shown, that region is not already signed in,
            // which shows an info dialog whose callbacks do nothing, and the email is non-empty
            // and valid. Only then does it start an SSO organisation search for the email's
            // domain.
            R.id.login_button -> {
                isRegisterAction = false
                AppUtils.hideSoftInput(activity, view)
                LoginState.lastMode = AnalyticsEvent.MULTI_REGION_LOGIN_CLICKED
                if (tvRegion.text.toString().isEmpty()) {

                    AppUtils.showSnackbarInLayout(
                        mCoordinatorLayout,
                        requireActivity().resources.getString(R.string.please_select_region),
                        true
                    )

                } else if (databaseHelperDashBoardInfo.allUserRegions.contains(
                        preferenceManager.getString2(
                            activity,
                            "CURRENT_REGION"
                        )
                    )
                ) {
                    AppDialogs(
                        activity,
                        getString(R.string.oops_title),
                        getString(R.string.already_login_msg),
                        requireActivity().resources.getString(R.string.ok),
                        object : ActionCallback {
                            override fun onMessage(message: CharSequence) {
                            }


                            override fun onResult(
                                position: Int,
                                selectData: String,
                                selectDataUrl: String,
                                data: Organization
                            ) {
                            }

                            override fun onCancel() {

                            }

                            override fun onDone() {
                            }
                        })


                } else if (mEditTextVerificationInput.text.toString().isEmpty()) {
                    AppUtils.showSnackbarInLayout(
                        mCoordinatorLayout,
                        getString(R.string.please_enter_email),
                        true
                    )

                } else if (mEditTextVerificationInput.text.toString().isNotEmpty()) {
                    if (!AppUtils.isValidEmail(
                            activity,
                            mEditTextVerificationInput.text.toString()
                        )
                    ) {
                        AppUtils.showSnackbarInLayout(
                            mCoordinatorLayout,
                            getString(R.string.please_enter_valid_email_id),
                            true
                        )
                    } else {
                        // Looks the region up by the label's display name and overwrites
                        // CURRENT_REGION with its abbreviation just before the search.
                        preferenceManager.putString2(activity, "CURRENT_REGION", databaseHelperDashBoardInfo.getRegionByName(tvRegion.text.toString()).getAbbr())
                        val ssoOptions = SsoOptions()
                        ssoOptions.sso = true
                        val domain = mEditTextVerificationInput.text.toString()
                        val domainName = domain.split("@".toRegex()).toTypedArray()
                        ssoOptions.domain = domainName[1]
                        startLoginRequest(
                            activity,
                            getString(R.string.app_type),
                            getString(R.string.app_type),
                            "acmepro",
                            AppUtils.getVersionCodeName(activity, false),
                            Build.MODEL,
                            ssoOptions,
                            "10",
                            "0",
                            Build.MANUFACTURER
                        )
                    }
                }
            }

            // Opens the URL that showOrganisations or selectOrganisation last built.
            R.id.login_button_for_sso -> {
                AppUtils.openUrlOrStore(activity, ssoLoginUrl)
            }
            // The picker opens only when no region code was passed in; otherwise the row does not
            // respond.
            R.id.layout_region -> {
                if (regionCode == null) {
                    openFragment(
                        RegionListFragment(this),
                        RegionListFragment.TAG,
                        Bundle(),
                        resources.getString(R.string.region), false
                    )
                }
            }
            // One Tap sign-in runs the same region checks as Log In. On success it launches the
            // returned intent sender through this fragment with ssoRequestCode, so the credential
            // arrives in onActivityResult; start failures are only logged.
            R.id.sso_google_btn -> {
                AppUtils.disableViewBriefly(ssoGoogleBtn)
                if (tvRegion.text.toString().isEmpty()) {

                    AppUtils.showSnackbarInLayout(
                        mCoordinatorLayout,
                        requireActivity().resources.getString(R.string.please_select_region),
                        true
                    )

                } else if (databaseHelperDashBoardInfo.allUserRegions.contains(
                        preferenceManager.getString2(
                            activity,
                            "CURRENT_REGION"
                        )
                    )
                ) {
                    AppDialogs(
                        activity,
                        getString(R.string.oops_title),
                        getString(R.string.already_login_msg),
                        requireActivity().resources.getString(R.string.ok),
                        object : ActionCallback {
                            override fun onMessage(message: CharSequence) {
                            }


                            override fun onResult(
                                position: Int,
                                selectData: String,
                                selectDataUrl: String,
                                data: Organization
                            ) {
                            }

                            override fun onCancel() {

                            }

                            override fun onDone() {
                            }
                        })


                } else {
                    LoginState.fontsLoaded = true
                    // Set before the sign-in starts, so that the later sync result is handled by
                    // onDashboardDataResponseEvent.
                    isSsoInProgress = true
                    OneTapSignIn.oneTapClient.beginSignIn(
                        OneTapSignIn.signInRequest
                    )
                        .addOnSuccessListener(requireActivity()) { result ->
                            try {
                                LoginState.currentMode = AnalyticsEvent.SSO_REGION_CHANGE
                                startIntentSenderForResult(
                                    result.pendingIntent.intentSender, ssoRequestCode,
                                    null, 0, 0, 0, null
                                )
                            } catch (e: IntentSender.SendIntentException) {
                                Timber.tag(TAG)
                                    .d("Couldn't start One Tap UI: %s", e.localizedMessage)
                            }
                        }
                        .addOnFailureListener(requireActivity()) { e ->
                            Timber.tag(TAG)
                                .d("Couldn't start One Tap UI: %s", e.localizedMessage)
                        }

                }
            }
            // MSAL sign-in runs the same region checks, then starts a single-account sign-in with
            // no login hint, the user.read scope and a new MicrosoftCallback.
            R.id.sso_microsoft_btn -> {
                AppUtils.disableViewBriefly(ssoMicrosoftBtn)
                if (tvRegion.text.toString().isEmpty()) {
                    AppUtils.showSnackbarInLayout(
                        mCoordinatorLayout,
                        requireActivity().resources.getString(R.string.please_select_region),
                        true
                    )
                } else if (databaseHelperDashBoardInfo.allUserRegions.contains(
                        preferenceManager.getString2(
                            activity,
                            "CURRENT_REGION"
                        )
                    )
                ) {
                    AppDialogs(
                        activity,
                        getString(R.string.oops_title),
                        getString(R.string.already_login_msg),
                        requireActivity().resources.getString(R.string.ok),
                        object : ActionCallback {
                            override fun onMessage(message: CharSequence) {
                            }


                            override fun onResult(
                                position: Int,
                                selectData: String,
                                selectDataUrl: String,
                                data: Organization
                            ) {
                            }

                            override fun onCancel() {

                            }

                            override fun onDone() {
                            }
                        })


                } else {
                    isSsoInProgress = true
                    OneTapSignIn.mSingleAccountApp.signIn(
                        requireActivity(), null,
                        getGraphScopes(), createAuthCallback()
                    )

                }
            }
            // Tapping the input's container asks the keyboard to show for the email field.
            R.id.view_verification_input_root -> {
                imm.showSoftInput(mEditTextVerificationInput, InputMethodManager.SHOW_IMPLICIT)
            }
            // Hides the other-region banner; nothing else changes.
            R.id.img_close -> {
                relativeRegionInfo.visibility = View.GONE
            }
            R.id.text_contact_sales -> {
                AppUtils.openUrlOrStore(context, "https://vendor.example/app/contact-sales")
            }
        }
    }

    /**
     * Clears the menu before the default handling, so this screen shows no items added earlier.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)

    }

    /**
     * Unless AppUtils.sFlag is set, writes back the DEFAULT_REGION captured at creation and clears
     * CURRENT_REGION. A blocked code after SUCCESS_DASHBOARD was recorded shows a toast and pops;
     * any other error shows a snackbar. The flag is reset at the end, so a set flag suppresses
     * exactly one error.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        if (!AppUtils.sFlag) {
            preferenceManager.putString2(
                context,
                "DEFAULT_REGION",
                currentRegion
            )
            preferenceManager.putString2(activity, "CURRENT_REGION", "")
            if (ErrorMessages().getBlockedCodes()
                    .contains(dashboardErrorEvent.code)
            ) {
                // onAutoRegistrationEvent writes SUCCESS_DASHBOARD before starting the sync, so a
                // blocked code after SSO auto-registration takes the toast-and-pop path.
                if (preferenceManager.getString2(context, "SUCCESS_DASHBOARD").isNotEmpty()) {
                    AppUtils.showToast(dashboardErrorEvent.message, activity, true)
                    activity?.supportFragmentManager?.popBackStack()
                } else {
                    AppUtils.showSnackbarInLayout(
                        mCoordinatorLayout, ErrorMessages.getErrorMessage(
                            context,
                            dashboardErrorEvent.code,
                            dashboardErrorEvent.message
                        ), true
                    )
                }
            } else {
                AppUtils.showSnackbarInLayout(
                    mCoordinatorLayout, ErrorMessages.getErrorMessage(
                        context,
                        dashboardErrorEvent.code,
                        dashboardErrorEvent.message
                    ), true
                )
            }
        }
        AppUtils.sFlag = false

    }

    /**
     * Acts only on a successful sync while an SSO sign-in is in progress, and clears that flag
     * first, so a later sync event is ignored. It stores the profile fields; phone and email are
     * written even when null, and a null alternate-email list throws at the !!. It then replaces
     * this origin's stored user records.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(dashboardResponseEvent: SyncSuccessEvent) {
        if (dashboardResponseEvent.response.status.equals("success", true) && isSsoInProgress) {
            isSsoInProgress = false
            if (dashboardResponseEvent.response.user?.country != null) {
                preferenceManager.putString2(context,
                    "COUNTRY_NAME",
                    AppUtils.findLabelByKey(dashboardResponseEvent.response.user?.country)
                )
            } else {
                preferenceManager.putString2(context, "COUNTRY_NAME", "")
            }

            if (dashboardResponseEvent.response.user?.firstName != null) {
                preferenceManager.putString2(
                    context,
                    "USER_FIRST_NAME",
                    dashboardResponseEvent.response.user?.firstName
                )
            }
            if (dashboardResponseEvent.response.user?.lastName != null) {
                preferenceManager.putString2(
                    context,
                    "USER_LAST_NAME",
                    dashboardResponseEvent.response.user?.lastName
                )
            }
            preferenceManager.putString2(
                context,
                "PHONE_NUMBER",
                dashboardResponseEvent.response.user?.phone
            )

            preferenceManager.putString2(
                context,
                "EMAIL_ID_DASHBOARD",
                dashboardResponseEvent.response.user?.email
            )

            preferenceManager.putString2(
                context,
                "EMAIL_ID",
                dashboardResponseEvent.response.user?.email
            )

            preferenceManager.putStringList(
                context,
                "ALTERNATE_EMAILS",
                ArrayList(dashboardResponseEvent.response.user?.alternateEmails!!)
            )
            databaseHelperDashBoardInfo.deleteRegionRecords("iDeeDashboardUserInfo", dashboardResponseEvent.origin)
            val updateUserDataThread =
                DashboardInfoSyncThread(dashboardResponseEvent, this)
            updateUserDataThread.start()

            if (dashboardResponseEvent.response.user?.photo != null) {
                preferenceManager.putString2(
                    context,
                    "USER_PROFILE_PHOTO",
                    dashboardResponseEvent.response.user?.photo
                )
            }
            // When the app was locked, it unlocks, pops and opens the terms screen for the
            // organisation's first card; this path needs organisation to be set. Otherwise it only
            // pops.
            if (AppState.getInstance()!!.isLocked) {
                AppState.getInstance()!!.isLocked = false
                parentFragmentManager.popBackStack()
                AppUtils2.openTermsFragment(
                    CardTemplateListFragment(), TAG, requireActivity(), Bundle(), 0,
                    (organisation!!.cards[0] as OrganizationItem).cardName,
                    (organisation!!.cards[0] as OrganizationItem).termsConditions,
                    organisation!!
                )

            } else {
                parentFragmentManager.popBackStack()
            }

        }
    }

    /**
     * When the user check fails, shows the error, pops 1500 ms later, and dismisses the listener
     * if no organisation list was loaded.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        AppUtils.showSnackbarInLayout(
            mCoordinatorLayout,
            ErrorMessages.getErrorMessage(
                activity,
                loginEmailDataErrorEvent.code,
                loginEmailDataErrorEvent.message
            ), true
        )
        Handler().postDelayed({
            activity?.supportFragmentManager?.popBackStack()
        }, 1500)
        if (filteredOrganizations.size == 0) {
            regionListener?.dismiss()

        }

    }

    /**
     * For alternate codes reached from the login button, resets lastMode, sets
     * OPEN_ACCOUNT_REGIONS, shows a toast and pops; onResume then unwinds the panels on that mode.
     * Other alternate codes unlink the device after a delay. Any other code shows a snackbar and
     * pops 1500 ms later.
     */
    @Subscribe
    fun onOrganisationErrorEvent(organisationErrorEvent: OrganizationErrorEvent) {
        if (ErrorMessages().alternateCodes
                .contains(organisationErrorEvent.code)
        ) {

            if (LoginState.lastMode == AnalyticsEvent.MULTI_REGION_LOGIN_CLICKED) {
                LoginState.lastMode = AnalyticsEvent.NONE
                LoginState.currentMode = AnalyticsEvent.OPEN_ACCOUNT_REGIONS
                AppUtils.showToast(organisationErrorEvent.message, activity, true)
                activity?.supportFragmentManager?.popBackStack()
            } else {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    preferenceManager,
                    organisationErrorEvent.code,
                    organisationErrorEvent.message,
                    mCoordinatorLayout
                )
            }
        } else {
            AppUtils.showSnackbar(organisationErrorEvent.message, activity, true)
            Handler().postDelayed({
                activity?.supportFragmentManager?.popBackStack()
            }, 1500)
        }

    }

    /**
     * The event is stored before the status check, so onItemSelected can index into the latest
     * result. A non-success status changes no panel.
     */
    @Subscribe
    fun onOrganisationResponseEvent(organisationResponseEvent: OrganizationSearchEvent) {
        mOrganisationResponseEvent = organisationResponseEvent
        if (organisationResponseEvent.response.status.equals("success", true)) {
            val organizations = organisationResponseEvent.response.organizations
            showOrganisations(organizations)
        }

    }

    override fun onPause() {
        super.onPause()
        Timber.tag(TAG)
            .d(LogTags.LIFECYCLE_METHODS + " \n" + "onPause")
    }

    /**
     * Clears the network-regain flag each time the screen resumes. When OPEN_ACCOUNT_REGIONS is
     * set, the loop empties the stack: with [EMAIL, LIST], handleBackNavigation pops LIST, the
     * loop pops EMAIL, and the stack ends empty. Both modes are then reset to NONE.
     */
    override fun onResume() {
        super.onResume()
        Timber.tag(TAG)
            .d(LogTags.LIFECYCLE_METHODS + " \n" + "onResume")
        BaseActivity2.setNetWorkRegain(false)

        if (LoginState.currentMode == AnalyticsEvent.OPEN_ACCOUNT_REGIONS) {
            while (navigationStack.isNotEmpty()) {
                handleBackNavigation()
                navigationStack.pop()
            }

            LoginState.lastMode = AnalyticsEvent.NONE
            LoginState.currentMode = AnalyticsEvent.NONE
        }
    }

    /**
     * Handles a user-check result, including one passed in through arguments. It stores the auth
     * token and sets the granted flag when the name is null, empty or the text "null". It saves
     * the photo, or removes it under that same test. It then branches on the last tapped button,
     * Register or Log In.
     */
    @SuppressLint("StringFormatInvalid")
    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: CheckUserSuccess) {

        preferenceManager.putString2(
            activity, "AUTH_TOKEN",
            loginEmailDataResponseEvent.response.data.authToken
        )
        if (loginEmailDataResponseEvent.response.data.name == null || loginEmailDataResponseEvent.response.data.name.length <= 0 ||
            loginEmailDataResponseEvent.response.data.name.equals("null", true)
        ) {
            AppState.getInstance()!!.granted = true
        }
        if (loginEmailDataResponseEvent.response.data.photo != null && loginEmailDataResponseEvent.response.data.photo.length > 0 &&
            !loginEmailDataResponseEvent.response.data.photo.equals("null", true)
        ) {
            preferenceManager.putString2(
                activity,
                "USER_PROFILE_PHOTO",
                loginEmailDataResponseEvent.response.data.photo
            )
        } else {
            preferenceManager.remove2(activity, "USER_PROFILE_PHOTO")
        }

        // Registration: an unregistered email opens RegistrationActivity with request code 33. A
        // registered email with dialogs on asks first; with dialogs off it authenticates at once
        // with action "restore".
        if (isRegisterAction) {
            if (!loginEmailDataResponseEvent.response.data.registered.equals("true", true)) {
                AppUtils.startActivityForResultWithStrings(
                    activity,
                    RegistrationActivity::class.java,
                    Bundle(),
                    "EMAIL_ID_REGISTRATION",
                    email ?: mEditTextVerificationInput.text.toString(),
                    33, true
                )
            } else if (!isLoginDialogOff) {
                AppDialogs(
                    activity, getString(R.string.oops_title),
                    getString(
                        R.string.please_try_registered_with_different,
                        email ?: mEditTextVerificationInput.text.toString()
                    ),
                    getString(R.string.yes_continue), getString(R.string.no_cancel),
                    object : ActionCallback {
                        override fun onResult(
                            position: Int,
                            selectData: String,
                            selectDataUrl: String,
                            data: Organization
                        ) {
                        }

                        override fun onMessage(message: CharSequence) {
                        }

                        // The dialog's onCancel starts authentication with "restore". Its onDone,
                        // when a result was passed in, dismisses, puts DEFAULT_REGION back into
                        // CURRENT_REGION and pops.
                        override fun onCancel() {
                            startAuthentication(
                                "acmepro", AppUtils.getVersionCodeName(activity, false),
                                activity!!.resources.getString(R.string.app_type),
                                loginEmailDataResponseEvent.response.data.authToken,
                                "restore",
                                DeviceIdProvider().getDeviceId(activity), AppUtils.getDeviceName()
                            )
                        }

                        override fun onDone() {
                            if (loginEmailResponse != null) {
                                regionListener?.dismiss()
                                preferenceManager.putString2(
                                    activity, "CURRENT_REGION",
                                    preferenceManager.getString2(
                                        activity,
                                        "DEFAULT_REGION"
                                    )
                                )
                                activity?.supportFragmentManager?.popBackStack()

                            }
                        }
                    })
            } else {
                startAuthentication(
                    "acmepro", AppUtils.getVersionCodeName(activity, false),
                    getString(R.string.app_type), loginEmailDataResponseEvent.response.data.authToken,
                    "restore", DeviceIdProvider().getDeviceId(activity),
                    AppUtils.getDeviceName()
                )
            }
        } else {
            if (loginEmailDataResponseEvent.response.data.registered.equals("false", true)) {
                if ("acmepro".equals("acmeapp", true)) {

                    if (isLoginDialogOff) {
                        startAuthentication(
                            "acmepro", AppUtils.getVersionCodeName(activity, false),
                            getString(R.string.app_type), loginEmailDataResponseEvent.response.data.authToken,
                            "register", DeviceIdProvider().getDeviceId(activity),
                            AppUtils.getDeviceName()
                        )
                    } else {
                        val message =
                            requireActivity().resources.getString(R.string.an_account_does_not_exist)
                        if (loginEmailResponse != null) {
                            mContext.resources.getString(R.string.this_institution_belong_their_data_in_the)
                            databaseHelperDashBoardInfo.getRegionByAbbr(regionCode).getName()
                            mContext.resources.getString(R.string.region_name_would_you_like_to_register_in_this_region)
                        }
                        AppDialogs(activity, "",
                            message, getString(R.string.yes_continue),
                            getString(R.string.no_cancel),
                            object : ActionCallback {
                                override fun onResult(
                                    position: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    data: Organization
                                ) {
                                }

                                override fun onMessage(message: CharSequence) {
                                }

                                override fun onCancel() {
                                    startAuthentication(
                                        "acmepro", AppUtils.getVersionCodeName(activity, false),
                                        activity!!.resources.getString(R.string.app_type),
                                        loginEmailDataResponseEvent.response.data.authToken,
                                        "register",
                                        DeviceIdProvider().getDeviceId(activity),
                                        AppUtils.getDeviceName()
                                    )
                                }

                                override fun onDone() {
                                    if (loginEmailResponse != null) {
                                        regionListener?.dismiss()
                                        preferenceManager.putString2(
                                            activity, "CURRENT_REGION",
                                            preferenceManager.getString2(
                                                activity,
                                                "DEFAULT_REGION"
                                            )
                                        )
                                        activity?.supportFragmentManager?.popBackStack()


                                    }
                                }
                            })

                    }
                } else {
                    // An unregistered email on the login path shows an info dialog whose callbacks
                    // do nothing, so the user stays on this screen.
                    AppDialogs(
                        activity,
                        getString(R.string.account_found),
                        getString(R.string.an_account_does_not_exist),
                        getString(R.string.ok),
                        object : ActionCallback {
                            override fun onMessage(message: CharSequence) {
                            }

                            override fun onResult(
                                position: Int,
                                selectData: String,
                                selectDataUrl: String,
                                data: Organization
                            ) {
                            }

                            override fun onCancel() {

                            }

                            override fun onDone() {

                            }
                        })

                }
            } else {
                // Any registered value other than "false" saves the login data. A result passed in
                // with dialogs on asks first; otherwise authentication starts at once with
                // "restore".
                saveLoginData(loginEmailDataResponseEvent, preferenceManager)

                if (loginEmailResponse != null && !isLoginDialogOff) {
                    // The prompt is the institution text, then the region name, a space, the
                    // question text, the email and "?".
                    val message =
                        mContext.resources.getString(R.string.this_institution_belong_their_data_in_the) +
                            databaseHelperDashBoardInfo.getRegionByAbbr(regionCode).getName() + ' ' +
                            mContext.resources.getString(R.string.region_name_would_you_like_to_log_in_this_region) +
                            email + '?'
                    AppDialogs(
                        activity, "", message,
                        getString(R.string.yes_continue),
                        getString(R.string.no_cancel), object : ActionCallback {
                            override fun onResult(
                                position: Int,
                                selectData: String,
                                selectDataUrl: String,
                                data: Organization
                            ) {
                            }

                            override fun onMessage(message: CharSequence) {
                            }

                            override fun onCancel() {
                                startAuthentication(
                                    "acmepro", AppUtils.getVersionCodeName(activity, false),
                                    activity!!.resources.getString(R.string.app_type),
                                    loginEmailDataResponseEvent.response.data.authToken,
                                    "restore",
                                    DeviceIdProvider().getDeviceId(
                                        activity
                                    ), AppUtils.getDeviceName()
                                )
                            }

                            override fun onDone() {
                                if (loginEmailResponse != null) {
                                    regionListener?.dismiss()
                                    preferenceManager.putString2(
                                        activity, "CURRENT_REGION",
                                        preferenceManager.getString2(
                                            activity,
                                            "DEFAULT_REGION"
                                        )
                                    )
                                    activity?.supportFragmentManager?.popBackStack()

                                }
                            }
                        })
                } else {
                    startAuthentication(
                        "acmepro", AppUtils.getVersionCodeName(activity, false),
                        getString(R.string.app_type), loginEmailDataResponseEvent.response.data.authToken,
                        "restore", DeviceIdProvider().getDeviceId(activity),
                        AppUtils.getDeviceName()
                    )
                }


            }
        }
    }

    /**
     * Runs after createContentView. It hides the arrow when a region code was passed in and
     * applies the action bar again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hideRegionArrow()
        resetState()
        updateActionBar()
    }
}
