/*
 * Runs a registration screen where the user picks a region and then registers by email address or
 * through Google or Microsoft sign-in. The email path searches organisations by the address's
 * domain, then shows one institution, offers a list to pick from, or goes straight to a user
 * check; the check leads through an integrity-token request to an authentication call whose
 * success opens the verification-code screen. The sign-in paths obtain an ID token, auto-register
 * with it, sync dashboard data and then hand off to the dashboard. Service replies come back as
 * Otto bus events handled by the @Subscribe methods, and values that must outlive one step are
 * carried in fields and in SecurePreferences keys such as CURRENT_REGION, DEFAULT_REGION and
 * SUCCESS_DASHBOARD.
 */
package app.card2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.DataPrivacyActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import app.region.RegionListFragment
import app.region.RegistrationService
import app.region.api.Region
import io.id123.professionalid.R
import app.dashboard2.DashboardErrorEvent
import app.dashboard2.DashboardInteractor
import app.dashboard2.SyncSuccessEvent as DashboardResponseEvent
import app.account.AuthPresenter
import app.account.AuthenticateEmailErrorEvent
import app.account.AuthSuccessEvent as AuthenticateEmailResponseEvent
import app.account.AutoRegisterDataErrorEvent
import app.account.RegisterSuccessEvent as AutoRegisterDataResponseEvent
import app.account.IdpType
import app.account.LoginEmailDataErrorEvent
import app.account.CheckUserSuccess as LoginEmailDataResponseEvent
import app.account.OneTapSignIn
import app.account.PlayIntegrityApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.prefs.SecurePreferences
import app.dashboard.db.DashboardDatabase
import app.ui.OrganisationAdapter
import app.util.AppDialogs
import app.util.AppUtils
import app.util.AuthMode
import app.util.CountryRepository as CountryRegionResolver
import app.util.DeviceIdProvider
import app.util.ActionCallback as DialogListener
import app.util.EncryptionHelper
import app.util.ErrorMessages
import app.util.Language
import app.analytics.AnalyticsTracker
import com.squareup.otto.Subscribe
import timber.log.Timber
import app.settings.AboutFragment
import app.settings.InfoWebViewFragment
import org.ralmeno.OrganizationErrorEvent as OrganisationErrorEvent
import org.ralmeno.OrganizationSearchEvent
import org.ralmeno.OrganizationSearchService
import organization.SearchCriteria as OrganisationSearchRequest
import model.Organization
import java.util.Locale
import androidx.core.view.AccessibilityDelegateCompat
import app.dashboard2.SyncSuccessEvent

/**
 * The fragment is its own listener for key, text, click, organisation-list, region-picker and
 * integrity-token callbacks, so each of those interface methods below is an entry point into the
 * flow.
 */
class RegisterEmailAddressFragment() : BaseProgressFragment(), View.OnKeyListener, TextWatcher, View.OnClickListener, OrganisationAdapter.OrganisationClickListener,
    RegionListFragment.RegionSelectionListener, PlayIntegrityApi.TokenListener {
    private lateinit var tvNoPasswordNote: TextView
    private lateinit var tvByClickNext: TextView
    private lateinit var tvTermsOfUse: TextView
    private lateinit var btnNext: TextView
    private lateinit var tvPrivacyClickHere: TextView
    private lateinit var tvInstituteName: TextView
    private lateinit var tvInstituteCity: TextView
    private lateinit var btnLoginSso: TextView
    private lateinit var tvAboutTheApp: TextView
    private lateinit var tvSelectInstitute: TextView
    private lateinit var tvSendVerificationCode: TextView
    /**
     * Holds the address read by every email-based call; this fragment is both its key listener and
     * its text watcher.
     */
    private lateinit var etEmailVerify: EditText
    private lateinit var listViewOrganisations: ListView
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var layoutEmailVerifyTextRoot: LinearLayout
    private lateinit var layoutInstitute: LinearLayout
    private lateinit var layoutEmailLogin: LinearLayout
    private lateinit var layoutLinearListView: LinearLayout
    private lateinit var layoutLinearOtp: LinearLayout
    private lateinit var layoutId123Logo: LinearLayout
    private lateinit var tvRegion: TextView
    private lateinit var layoutRegion: RelativeLayout
    /**
     * Assigned in createContentView before initRegionText queries regions from it;
     * DashboardInfoSaveThread also reaches it from its worker thread.
     */
    private lateinit var databaseHelper: DashboardDatabase
    private lateinit var toolbar: Toolbar
    private lateinit var tvTermsRegistration: AppCompatTextView
    /**
     * Passed to startIntentSenderForResult for the Google one-tap intent; onActivityResult handles
     * only results carrying this value.
     */
    private val oneTapRequestCode = 2
    /**
     * Set to false when the one-tap result reports CommonStatusCodes.CANCELED.
     */
    private var oneTapDialogActive = true
    private lateinit var btnSsoGoogle: TextView
    private lateinit var btnSsoMicrosoft: TextView
    /**
     * Becomes true once a Google or Microsoft credential arrives, and authenticateWithSso resets
     * it to false as soon as it starts the auto-registration call.
     */
    private var isAccountSignedIn = false
    /**
     * Holds the IdpType value of the last provider used; the same value is persisted through
     * AppUtils.saveSignInType.
     */
    private var signInType = ""
    private var loginConfig = EncryptionHelper()
    private var regionPicker = RegistrationService()
    /**
     * ID token from the last Google or Microsoft sign-in; authenticateWithSso sends it to
     * autoRegisterSimple, so it must be set before that call.
     */
    private var idToken: String? = null
    /**
     * These seven lateinit fields are written together by postAuthenticationData and read by
     * onResult when the integrity token arrives; reading them before that write would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var appName: String
    private lateinit var appVersion: String
    private lateinit var appType: String
    private lateinit var authToken: String
    private lateinit var action: String
    private lateinit var deviceId: String
    private lateinit var deviceModel: String
    /**
     * Backing list handed to OrganisationAdapter; it is cleared and refilled from organisations
     * whenever a multi-organisation result arrives.
     */
    private val organisationAdapterItems = ArrayList<Organization>()
    private val organisations = ArrayList<Organization>()
    private var apiService = AuthPresenter()
    private var organisationService = OrganizationSearchService()
    private var autoRegistrationService = DashboardInteractor()
    /**
     * Last organisation search result; onItemSelected indexes into it, so
     * onOrganisationResponseEvent must have stored one before a list row can be picked.
     */
    private lateinit var organisationResponseEvent: OrganizationSearchEvent
    private var preferenceHelper = SecurePreferences()
    /**
     * True after postAuthenticationData runs with action "register", false for any other action;
     * forwarded as the IS_NOT_REGISTERED extra when the verification screen opens.
     */
    private var isRegisterFlow: Boolean = false
    /**
     * Parsed from the chosen organisation's ssoLoginRequired; while true the OTP link layout stays
     * hidden.
     */
    private var isSsoLoginRequired: Boolean = false
    /**
     * Assigned at the end of createContentView; only the email-container click in onClick uses it.
     */
    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Set only when a single organisation is shown or one is picked from the list; the
     * login_button_for_sso click reads it and so requires one of those to have happened first.
     */
    private lateinit var ssoUrl: String

    companion object {

        /**
         * Timber tag for this fragment's logs, also returned by getLogTag.
         */
        private var logTag = "RegisterEmailAddress"

        /**
         * <h1>getLogTag</h1>
         * @return [String] log tag of this fragment
         */
        fun getLogTag(): String {
            return logTag
        }
    }

    /**
     * Builds the screen in a fixed order: databaseHelper is obtained first because initRegionText
     * queries it, and onViewCreated2 binds the views before onPostResume, initRegionText,
     * setupSpannableTexts and setNextButtonDescription touch them. The inflater must be non-null.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(R.layout.fragment_register_email_address, container, false)
        databaseHelper = DashboardDatabase.getInstance(context)
        onViewCreated2(view)
        onPostResume()
        setupActionBar(requireActivity().resources.getString(R.string.register))
        initRegionText()
        // The service and preference objects are created anew each time the view is built,
        // replacing the ones made at field initialisation.
        apiService = AuthPresenter()
        organisationService = OrganizationSearchService()
        preferenceHelper = SecurePreferences()
        // Enter in the field runs onNextButtonClicked through onKey, and afterTextChanged restores
        // the mandatory hint whenever the field is emptied.
        etEmailVerify.setOnKeyListener(this)
        etEmailVerify.addTextChangedListener(this)
        AppUtils.setMandatoryFieldHint(
            activity,
            etEmailVerify,
            requireActivity().getString(R.string.email_address),
            requireActivity().getString(R.string.id123_mandatory_field)
        )
        setupSpannableTexts()
        setNextButtonDescription()
        inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return view
    }

    /**
     * Binds every view the rest of the fragment uses; the toolbar is looked up in the host
     * activity rather than in the inflated view, and the no-password note starts hidden.
     */
    override fun onViewCreated2(view: View?) {
        val nestedFragmentActivity = requireActivity()
        toolbar = nestedFragmentActivity.findViewById(R.id.toolbar)
        btnNext = view!!.findViewById(R.id.next_button)
        tvTermsOfUse = view.findViewById(R.id.terms_of_use)
        etEmailVerify = view.findViewById(R.id.email_verify_text)
        tvByClickNext = view.findViewById(R.id.text_by_click_next)
        tvAboutTheApp = view.findViewById(R.id.about_the_app)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        layoutEmailVerifyTextRoot = view.findViewById(R.id.layout_email_verify_text_root)
        tvNoPasswordNote = view.findViewById<TextView>(R.id.no_password_required_note)
        tvNoPasswordNote.visibility = View.GONE
        tvPrivacyClickHere = view.findViewById(R.id.tv_privacy_click_here)
        // Adds the underline flag on top of the paint flags the view already has.
        tvPrivacyClickHere.paintFlags = tvPrivacyClickHere.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        AppUtils.setLinkAccessibility(
            tvPrivacyClickHere,
            getString(R.string.data_privacy_commitment) + getString(R.string.link)
        )
        btnLoginSso = view.findViewById(R.id.login_button_for_sso)
        listViewOrganisations = view.findViewById(R.id.list_view)
        tvSendVerificationCode = view.findViewById(R.id.send_verification_code)
        layoutInstitute = view.findViewById(R.id.institute_layout)
        layoutEmailLogin = view.findViewById(R.id.email_login_layout)
        tvInstituteName = view.findViewById(R.id.institute_name)
        tvInstituteCity = view.findViewById(R.id.institute_city)
        layoutLinearListView = view.findViewById(R.id.linear_list_view)
        tvSelectInstitute = view.findViewById(R.id.select_institute_name)
        layoutLinearOtp = view.findViewById(R.id.linear_otp)
        layoutId123Logo = view.findViewById(R.id.layout_id123_logo)
        // Keeps accessibility services from reading or focusing the logo layout.
        layoutId123Logo.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        tvRegion = view.findViewById(R.id.tv_region)
        layoutRegion = view.findViewById(R.id.layout_region)
        btnSsoGoogle = view.findViewById(R.id.sso_google_btn)
        btnSsoMicrosoft = view.findViewById(R.id.sso_microsoft_btn)
        tvTermsRegistration = view.findViewById(R.id.register_note)
        // Called last because it writes into tvTermsRegistration, bound just above.
        setupTermsRegistrationText()
    }

    /**
     * Fills the static texts by appending to whatever the inflated layout already holds, so it has
     * to run exactly once per inflated view; the click listeners set here open fragments or start
     * the user check.
     */
    private fun setupSpannableTexts() {
        val spannableNoPasswordNote = SpannableString(getString(R.string.one_time_verification_code_to_your_email))
        val spannableBoldNoPassword = SpannableString(getString(R.string.no_password_required_we_will_send))
        tvNoPasswordNote.append(spannableBoldNoPassword)
        tvNoPasswordNote.append("\n")
        tvNoPasswordNote.append(spannableNoPasswordNote)
        tvNoPasswordNote.setMovementMethod(LinkMovementMethod.getInstance())
        // setMovementMethod with LinkMovementMethod leaves the TextView clickable and
        // long-clickable; the delegate clears those flags whenever an accessibility event is
        // initialised for it.
        ViewCompat.setAccessibilityDelegate(tvNoPasswordNote, ClickableOffDelegate())
        val spannableTerms = SpannableString(getString(R.string.terms_small))
        val spannableByClick = SpannableString(getString(R.string.by_registering_terms_condition))
        tvByClickNext.append(spannableByClick)
        tvByClickNext.append(" ")
        tvByClickNext.append(spannableTerms)
        tvByClickNext.append("\n")
        tvByClickNext.append(getString(R.string.confirm_thirteen_years_old))
        tvByClickNext.setMovementMethod(LinkMovementMethod.getInstance())
        ViewCompat.setAccessibilityDelegate(tvByClickNext, ClickableOffDelegateAlt())
        val spannableString = SpannableString(getString(R.string.privacy_policy))
        spannableString.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)),
            0,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val spannableString1 = SpannableString(getString(R.string.end_user_license))
        spannableString1.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)),
            0,
            spannableString1.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The license text is drawn black and underlined to look like a link, but it carries no
        // ClickableSpan, so taps are handled by the view's OnClickListener below.
        spannableString1.setSpan(UnderlineSpan(), 0, spannableString1.length, 0)
        tvTermsOfUse.append(spannableString1)
        tvTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance())
        AppUtils.setLinkAccessibility(tvTermsOfUse, getString(R.string.end_user_license) + getString(R.string.link))
        // Disabling the view for 1000 ms stops repeated taps within that second from pushing
        // several web-view fragments onto the back stack.
        tvTermsOfUse.setOnClickListener {
            tvTermsOfUse.isEnabled = false
            // A Handler made without a Looper binds to the calling thread's looper, here the main
            // thread, so the re-enable runs on the UI thread.
            val handler = Handler()
            handler.postDelayed({ tvTermsOfUse.isEnabled = true }, 1000)
            val manager = this@RegisterEmailAddressFragment
            val instance = InfoWebViewFragment()
            val tag = InfoWebViewFragment.LOG_TAG
            val bundle = Bundle()
            val title = resources.getString(R.string.end_user_license)
            // Opens the license page in InfoWebViewFragment; showFragment stores the title under
            // INFO_KEY and false under ARGS_IS_REGION.
            manager.showFragment(instance, tag, bundle, title, false)
        }
        val spannableStringAboutTheApp = SpannableString(getString(R.string.about_the_app))
        spannableStringAboutTheApp.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.blue_color)),
            0, spannableStringAboutTheApp.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringAboutTheApp.setSpan(
            UnderlineSpan(), 0, spannableStringAboutTheApp.length,
            0
        )
        tvAboutTheApp.append(spannableStringAboutTheApp)
        tvAboutTheApp.setMovementMethod(LinkMovementMethod.getInstance())
        AppUtils.setLinkAccessibility(tvAboutTheApp, getString(R.string.about_the_app) + getString(R.string.link))
        // Same one-second disable as the license link, then opens AboutFragment on the back stack
        // under the literal tag "App Info".
        tvAboutTheApp.setOnClickListener {
            tvAboutTheApp.isEnabled = false
            val handler = Handler()
            handler.postDelayed({ tvAboutTheApp.isEnabled = true }, 1000)
            val fragmentManager = this@RegisterEmailAddressFragment
            val instance = AboutFragment()
            val tag = "App Info"
            val bundle = Bundle()
            val title = resources.getString(R.string.about_the_app)
            fragmentManager.showFragment(instance, tag, bundle, title, false)
        }
        val spannableStringSendCode =
            SpannableString(getString(R.string.send_a_one_time_verification_code))
        spannableStringSendCode.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.blue_color)),
            0,
            spannableStringSendCode.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringSendCode.setSpan(
            UnderlineSpan(),
            0,
            spannableStringSendCode.length,
            0
        )
        spannableStringSendCode.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableStringSendCode.length,
            0
        )
        spannableStringSendCode.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableStringSendCode.length,
            0
        )
        tvSendVerificationCode.append(spannableStringSendCode)
        tvSendVerificationCode.setMovementMethod(LinkMovementMethod.getInstance())
        // Sends the user check directly, skipping the organisation search; it is the same call
        // made when the search returns no organisations, and it uses whatever text the email field
        // holds at that moment.
        tvSendVerificationCode.setOnClickListener {
            tvSendVerificationCode.isEnabled = false
            val handler = Handler()
            handler.postDelayed({ tvSendVerificationCode.isEnabled = true }, 1000)
            callEmailRegistrationApi(
                activity,
                "professionalid123",
                AppUtils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                etEmailVerify.text.toString(),
                DeviceIdProvider().getDeviceId(activity)
            )
        }
    }

    /**
     * <h1>showFragment<h2>
     * <h2>It shows [Fragment]<h2>
     * */
    private fun showFragment(
        fragmentToShow: Fragment,
        tag: String,
        bundle: Bundle,
        title: String,
        isRegion: Boolean
    ) {
        // Replaces the activity's FragmentContainer with the target and records the transaction
        // under tag, so Back pops it and restores this fragment. The given bundle is mutated
        // before it becomes the target's arguments. Since replace with addToBackStack destroys
        // only this fragment's view, onDestroy does not run and CURRENT_REGION survives a visit to
        // the shown fragment.
        val activityNameFragmentManager = requireActivity().supportFragmentManager
        val activityNameFragmentTransaction = activityNameFragmentManager.beginTransaction()
        bundle.putString("INFO_KEY", title)
        bundle.putBoolean("ARGS_IS_REGION", isRegion)
        fragmentToShow.arguments = bundle
        activityNameFragmentTransaction.addToBackStack(tag)
        activityNameFragmentTransaction.replace(R.id.FragmentContainer, fragmentToShow)
        activityNameFragmentTransaction.commit()
    }

    /**
     * createContentView calls this right after the views are bound; every listener is this
     * fragment, so onClick dispatches on the view id.
     */
    override fun onPostResume() {
        btnNext.setOnClickListener(this)
        layoutEmailVerifyTextRoot.setOnClickListener(this)
        tvPrivacyClickHere.setOnClickListener(this)
        btnLoginSso.setOnClickListener(this)
        layoutRegion.setOnClickListener(this)
        btnSsoGoogle.setOnClickListener(this)
        btnSsoMicrosoft.setOnClickListener(this)
    }

    /**
     * Only results for oneTapRequestCode with RESULT_OK are processed; other request or result
     * codes fall through silently. getSignInCredentialFromIntent throws ApiException when the
     * intent holds no usable credential, and the catch only logs it according to its status code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            oneTapRequestCode -> when (resultCode) {
                Activity.RESULT_OK -> try {
                    val credential = OneTapSignIn.oneTapClient.getSignInCredentialFromIntent(data)
                    isAccountSignedIn = true
                    // Records Google as the sign-in type and keeps its ID token for
                    // authenticateWithSso; the credential id is passed on as the email address to
                    // store.
                    signInType = IdpType.GOOGLE.value!!
                    AppUtils.saveSignInType(signInType)
                    idToken = credential.googleIdToken
                    val username = credential.id
                    authenticateWithSso(signInType, username)
                } catch (e: ApiException) {
                    when (e.statusCode) {
                        CommonStatusCodes.CANCELED -> {
                            Timber.tag(logTag).d("One-tap dialog was closed.")
                            // Marks the one-tap dialog as closed by the user; network and other
                            // errors are only logged.
                            oneTapDialogActive = false
                        }
                        CommonStatusCodes.NETWORK_ERROR -> Timber.tag(logTag)
                            .d("One-tap encountered a network error.")
                        else -> Timber.tag(logTag)
                            .d("Couldn't get credential from result." + " (${e.localizedMessage})")
                    }
                }
            }
        }
    }

    /**
     * Final step of the email path, reached after the authenticateUser call in onResult succeeds.
     * A status of "success" in any case saves the typed address as EMAIL_ID and opens
     * EmailVerifyCodeActivity; any other status does nothing here.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthenticateEmailResponseEvent) {

        val status = authenticateEmailResponseEvent.response.status
        if (status.equals("success", true)) {
            preferenceHelper.putString2(activity, "EMAIL_ID", etEmailVerify.text.toString())
            val bundle = Bundle()
            // OTP_TIME_STAMP and SIGN_IN_TYPE are put in the bundle only when the response carries
            // a non-empty timestamp; otherwise the bundle stays empty.
            if (authenticateEmailResponseEvent.response.otpTimeStamp != null) {
                if (authenticateEmailResponseEvent.response.otpTimeStamp!!.isNotEmpty()) {
                    val timeStamp = authenticateEmailResponseEvent.response.otpTimeStamp
                    bundle.putString("OTP_TIME_STAMP", timeStamp)
                    val signInType = AuthMode.REGISTER.value
                    bundle.putString("SIGN_IN_TYPE", signInType)
                }
            }
            // isRegisterFlow, set in postAuthenticationData, tells the next screen whether this
            // was a new registration (true) or a restore (false); IS_FROM_DEEP_LINKING is always
            // false from here.
            AppUtils.startActivityWithExtras(
                activity,
                EmailVerifyCodeActivity::class.java,
                bundle,
                "IS_NOT_REGISTERED",
                isRegisterFlow,
                "IS_FROM_DEEP_LINKING",
                false, 33, true
            )
        }
    }

    /**
     * Maps the authentication failure's code and message through ErrorMessages and shows the
     * result in a snackbar on the coordinator layout.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: AuthenticateEmailErrorEvent) {
        AppUtils.showSnackBar(
            coordinatorLayout,
            ErrorMessages.getErrorMessage(
                activity,
                authenticateEmailErrorEvent.errorCode,
                authenticateEmailErrorEvent.errorMessage
            ), true
        )
    }

    private fun focusRegionText() {
        layoutRegion.requestFocus()
    }

    private fun focusRegionLayout() {
        layoutRegion.requestFocus()
    }

    /**
     * Shared tail of the Google and Microsoft paths. It resets isAccountSignedIn, stores the
     * account email with IS_FROM_LOGIN_EMAIL and IS_NOT_REGISTERED set to true, then calls
     * autoRegisterSimple with the held idToken, mode "sso", the provider type and the
     * CURRENT_REGION preference. The reply arrives as RegisterSuccessEvent in
     * onAutoRegistrationEvent or as AutoRegisterDataErrorEvent; exceptions while making the call
     * are only logged.
     */
    private fun authenticateWithSso(signInType: String, email: String?) {
        try {
            isAccountSignedIn = false
            preferenceHelper.putString2(activity, "EMAIL_ID", email)
            preferenceHelper.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)
            preferenceHelper.putBoolean(context, "IS_NOT_REGISTERED", true)
            apiService.autoRegisterSimple(
                context, "professionalid123",
                AppUtils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type), idToken, DeviceIdProvider().getDeviceId(activity),
                "Android", AppUtils.getDeviceName(), "Android", this,
                preferenceHelper.getString2(context, "CURRENT_REGION"),
                "sso", signInType
            )
        } catch (e: Exception) {
            Timber.tag(logTag).e(e)
        }
    }

    /**
     * Builds the callback for the Microsoft single-account sign-in started in onClick; success
     * feeds the account's token and username into authenticateWithSso.
     */
    private fun createMicrosoftAuthCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                signInType = IdpType.MICROSOFT.value!!
                AppUtils.saveSignInType(signInType)
                isAccountSignedIn = true
                // The account is kept in OneTapSignIn.mAccount so its ID token and username can be
                // read; signOut runs only after authenticateWithSso has already used both.
                OneTapSignIn.mAccount = authenticationResult.account
                idToken = OneTapSignIn.mAccount!!.idToken
                authenticateWithSso(signInType, OneTapSignIn.mAccount!!.username)
                OneTapSignIn.signOut()
            }

            override fun onError(exception: MsalException) {

                // A client error whose message contains "already signed in" is answered by signing
                // that account out; service errors are only logged, and any other error is
                // ignored.
                if (exception is MsalClientException) {
                    if (exception.message!!.contains("already signed in", ignoreCase = true)) {
                        OneTapSignIn.signOut()
                    }
                } else if (exception is MsalServiceException) {
                    Timber.tag("Microsoft").e(exception)
                }
            }

            /**
             * Cancelling the Microsoft dialog leaves the screen unchanged.
             */
            override fun onCancel() {}
        }
    }

    /**
     * Lowercases the scope string and splits it on spaces; with "user.read" the result is the
     * single-element array ["user.read"].
     */
    private fun getMicrosoftScopes(): Array<String> {
        return "user.read".lowercase(Locale.getDefault())
            .split(" ").toTypedArray()
    }

    /**
     * <h1>callEmailRegistrationApi</h1>
     */
    private fun callEmailRegistrationApi(
        context: Context?,
        appName: String,
        appVersion: String,
        appType: String,
        email: String,
        deviceAddress: String
    ) {
        // Asks the server whether the email already has an account, using channel "email" and the
        // CURRENT_REGION preference; the reply comes back as CheckUserSuccess in onServerEvent or
        // LoginEmailDataErrorEvent in onErrorEvent.
        apiService.checkUser(
            context, appName, appVersion,
            appType, email, "email", deviceAddress, this,
            preferenceHelper.getString2(context, "CURRENT_REGION")
        )
    }

    /**
     * <h1>savePreferencesFromLogin</h1>
     */
    private fun savePreferencesFromLogin(
        event: LoginEmailDataResponseEvent,
        preferenceHelper: SecurePreferences?
    ) {
        // Copies five fields of the check-user response into secure preferences; the helper
        // argument must be non-null.
        preferenceHelper!!.putString2(activity, "CREDENTIALS", event.response.data.credentials)
        preferenceHelper.putString2(activity, "CARDS", event.response.data.cards)
        preferenceHelper.putString2(activity, "PHOTO", event.response.data.photo)
        preferenceHelper.putString2(activity, "NAME", event.response.data.name)
        preferenceHelper.putString2(activity, "AUTH_TOKEN", event.response.data.authToken)
    }

    /**
     * Branches the email path on whether the account exists. The auth token is stored first so it
     * is present in both branches. An alreadyExists of "false" in any case continues as a
     * registration; any other value opens a dialog, and only its onCancel callback continues, as a
     * restore with the same token, while its other callbacks do nothing.
     */
    @Subscribe
    @SuppressLint("StringFormatInvalid")
    fun onServerEvent(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        preferenceHelper.putString2(activity, "AUTH_TOKEN", loginEmailDataResponseEvent.response.data.authToken)
        if (loginEmailDataResponseEvent.response.data.alreadyExists.equals("false", true)) {
            savePreferencesFromLogin(loginEmailDataResponseEvent, preferenceHelper)
            postAuthenticationData(
                "professionalid123",
                AppUtils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                loginEmailDataResponseEvent.response.data.authToken, "register",
                DeviceIdProvider().getDeviceId(activity), AppUtils.getDeviceName()
            )
        } else {
            // The dialog message inserts the currently typed address into the
            // please_try_registered_with_different string.
            AppDialogs(activity, requireActivity().resources
                    .getString(R.string.oops_title),
                    requireActivity().resources.getString(R.string.please_try_registered_with_different,
                        etEmailVerify.text.toString()),
                    requireActivity().resources.getString(R.string.yes_continue),
                    requireActivity().resources.getString(R.string.no_cancel), object :
                    DialogListener {
                    override fun onResult(
                        i: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {

                    }

                    override fun onMessage(input: CharSequence) {
                    }

                    override fun onCancel() {
                        savePreferencesFromLogin(loginEmailDataResponseEvent, preferenceHelper)
                        postAuthenticationData(
                            "professionalid123",
                            AppUtils.getVersionCodeName(activity, false),
                            requireActivity().resources.getString(R.string.app_type),
                            loginEmailDataResponseEvent.response.data.authToken, "restore",
                            DeviceIdProvider().getDeviceId(activity),
                            AppUtils.getDeviceName()
                        )
                    }

                    override fun onDone() {
                    }
                })
        }
    }

    /**
     * Starts the authentication step by first fetching an integrity token: it records which flow
     * runs, logs an analytics attempt, stashes every argument in fields and hands control to
     * PlayIntegrityApi, whose callback onResult sends the real request. Example: "Register"
     * matches case-insensitively, so isRegisterFlow becomes true and EVENT_REGISTRATION is logged;
     * "restore" gives false and EVENT_LOGIN.
     */
    private fun postAuthenticationData(
        appName : String, appVersion: String, appType: String, authToken: String,
        action: String, deviceAddress: String, deviceModel : String
    )
    {
        val type = if (action.equals("register", true)) {
            isRegisterFlow = true
            AnalyticsTracker.EVENT_REGISTRATION
        } else {
            isRegisterFlow = false
            AnalyticsTracker.EVENT_LOGIN
        }
        AnalyticsTracker.logEvent(type, "status", "attempt")

        // Clears the dashboard success marker off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            // While SUCCESS_DASHBOARD is empty, the organisation and dashboard error handlers show
            // messages instead of routing blocked codes to session handling, until
            // onAutoRegistrationEvent sets it again.
            preferenceHelper.putString2(activity, "SUCCESS_DASHBOARD", "")
        }
        PlayIntegrityApi.requestHash = authToken
        // onResult reads these fields later, so all of them are written before the integrity
        // request starts.
        this.appName = appName
        this.appVersion = appVersion
        this.appType = appType
        this.authToken = authToken
        this.action = action
        this.deviceId = deviceAddress
        this.deviceModel = deviceModel
        // This fragment is passed as the TokenListener, so the token is delivered to onResult.
        PlayIntegrityApi.requestIntegrityToken(requireContext(), this)
    }

    /**
     * Syncs the user's dashboard data using the DEFAULT_REGION preference, which
     * onAutoRegistrationEvent has just filled from CURRENT_REGION; the result arrives as
     * SyncSuccessEvent in onDashboardDataResponseEvent or as DashboardErrorEvent in
     * onDashboardDataErrorEvent.
     */
    private fun requestDashboardData(
        context: Context, appName: String, appVersion: String, appType: String,
        userToken: String, deviceToken: String
    ) {
        autoRegistrationService.syncUserData(
            context, appName, appVersion, appType, userToken, deviceToken, this,
            preferenceHelper.getString2(context, "DEFAULT_REGION")
        )
    }

    /**
     * Handles a completed sign-in auto-registration. Tokens are saved under the CURRENT_REGION
     * value before that value is moved: with CURRENT_REGION "A", both tokens are stored for "A",
     * DEFAULT_REGION becomes "A" and CURRENT_REGION becomes empty. If CURRENT_REGION is already
     * empty, DEFAULT_REGION is kept. The dashboard sync then uses the tokens just received; a
     * non-success status does nothing and exceptions are only logged.
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: AutoRegisterDataResponseEvent) {
        try {
            val status = autoRegisterDataResponseEvent.registration.status
            if (status.equals("success", true)) {
                preferenceHelper.putStringForRegion(
                    activity, "USER_TOKEN",
                    autoRegisterDataResponseEvent.registration.userToken,
                    preferenceHelper.getString2(context, "CURRENT_REGION")
                )
                preferenceHelper.putStringForRegion(
                    activity, "DEVICE_TOKEN",
                    autoRegisterDataResponseEvent.registration.deviceToken,
                    preferenceHelper.getString2(context, "CURRENT_REGION")
                )
                // Marks that a registration has succeeded; the error handlers route blocked codes
                // to session handling only while this marker is non-empty.
                preferenceHelper.putString2(activity, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                if (preferenceHelper.getString2(context, "CURRENT_REGION").length > 0) {
                    preferenceHelper.putString2(
                        context, "DEFAULT_REGION",
                        preferenceHelper.getString2(context, "CURRENT_REGION")
                    )
                    preferenceHelper.putString2(context, "CURRENT_REGION", "")
                }
                requestDashboardData(
                    requireContext(),
                    "professionalid123",
                    AppUtils.getVersionCodeName(context, false),
                    resources.getString(R.string.app_type),
                    autoRegisterDataResponseEvent.registration.userToken,
                    autoRegisterDataResponseEvent.registration.deviceToken
                )
            }
        } catch (e: Exception) {
            Timber.tag(LoginEmailFragment.TAG).e(e)
        }
    }

    /**
     * Shows the auto-registration failure, mapped through ErrorMessages, via AppUtils.showMessage;
     * exceptions while showing it are only logged.
     */
    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegisterDataErrorEvent) {
        try {
            AppUtils.showMessage(
                ErrorMessages.getErrorMessage(
                    activity,
                    autoRegisterDataErrorEvent.errorCode,
                    autoRegisterDataErrorEvent.errorMessage
                ),
                activity, true
            )
        } catch (e: Exception) {
            Timber.tag(LoginEmailFragment.TAG).e(e)
        }
    }

    /**
     * <h1>onResult</h1>
     */
    override fun onResult(integrityToken: String) {
        // Called by PlayIntegrityApi with the token requested in postAuthenticationData, whose
        // fields it reads. When the fragment is no longer attached its context is null and the
        // application context is used instead. The reply arrives as AuthSuccessEvent in
        // onAuthenticationEvent or as AuthenticateEmailErrorEvent.
        try {
            val context = context ?: Id123Application.getAppContext()
            apiService.authenticateUser(context, appName,
                appVersion, appType, authToken,
                action, deviceId, "Android", deviceModel, "Android",
                this, integrityToken,
                preferenceHelper.getString2(context, "CURRENT_REGION")
            )
        } catch (e: Exception) {
            Timber.tag(logTag).e(e)
        }
    }

    /**
     * <h1>onItemSelected</h1>
     * <p>
     * Callback for an organisation picked from the list.
     * <p>
     *
     * @param position [Int] position of the selected organisation.
     */
    override fun onItemSelected(position: Int) {
        // The position indexes the organizations list of the stored search result, which is the
        // same list shown by the adapter.
        selectOrganisation(position, organisationResponseEvent)
    }

    private fun setNextButtonDescription() {
        val nextButtonDescription =
            resources.getString(R.string.id123_registration_button)
        // Gives the Next view a spoken label for accessibility services.
        btnNext.contentDescription = nextButtonDescription
    }

    /**
     * Shows the region name and makes sure CURRENT_REGION is filled: a non-empty stored
     * abbreviation is looked up in the database; otherwise the device locale's country is mapped
     * to a region short code, looked up, displayed and saved as CURRENT_REGION. Any exception is
     * swallowed, leaving the label and preference as they were.
     */
    private fun initRegionText() {
        try {
            if (preferenceHelper.contains2("CURRENT_REGION", context)
                && preferenceHelper.getString2(context, "CURRENT_REGION").length > 0
            ) {
                val region: Region = databaseHelper.getRegionByAbbr(
                    preferenceHelper.getString2(context, "CURRENT_REGION")
                )
                tvRegion.text = region.name
            } else {
                val region: Region = databaseHelper.getRegionByAbbr(
                    CountryRegionResolver().getRegionShortCode(
                        context, resources.configuration.locale.country
                    )
                )
                tvRegion.text = region.name
                // The same lookup is run again to obtain the abbreviation that gets stored.
                preferenceHelper.putString2(
                    context, "CURRENT_REGION",
                    databaseHelper.getRegionByAbbr(
                        CountryRegionResolver().getRegionShortCode(
                            context, resources.configuration.locale.country
                        )
                    ).abbr
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Reapplies the mandatory-field hint when the field becomes empty; non-empty text is left
     * untouched. The EditText must be non-null.
     */
    private fun validateEmailInput(activity: Context?, editText: EditText?) {
        if (editText!!.text.isEmpty()) {
            AppUtils.setMandatoryFieldHint(
                activity,
                editText,
                requireContext().getString(R.string.email_address),
                requireContext().getString(R.string.id123_mandatory_field)
            )
        }
    }

    /**
     * Validates the address and starts the organisation search; called from the Next button and
     * from Enter in the email field, after hiding the keyboard.
     */
    private fun onNextButtonClicked(view: View) {
        AppUtils.hideKeyboard(activity, view)
        // An empty field gets a snackbar and a spoken announcement, then after 3000 ms a focus
        // event is sent for the field so accessibility services move back to it once the
        // announcement has had time to play.
        if (etEmailVerify.text.toString().isEmpty()) {
            AppUtils.showSnackBar(
                coordinatorLayout,
                requireActivity().resources
                .getString(R.string.please_enter_email),
                true
            )
            coordinatorLayout.announceForAccessibility(
                requireActivity().resources.getString(R.string.please_enter_valid_email_id)
            )
            val handler = Handler()
            handler.postDelayed({
                etEmailVerify.sendAccessibilityEvent(
                    AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }, 3000)
        } else if(etEmailVerify.text.toString().isEmpty()){

        }else if (AppUtils.isValidEmail(activity, etEmailVerify.text.toString()))
         {
            val organization = OrganisationSearchRequest()
            organization.setSearchByDomain(true)
            // Search by the domain part of the entered address
            organization.setDomain(Regex("@").split(etEmailVerify.text.toString(), 0).toTypedArray()[1])
            // "10" and "0" are passed as the userId and langCode parameters and Build.MANUFACTURER
            // as deviceName; the result arrives in onOrganisationResponseEvent or
            // onOrganisationErrorEvent.
            startEmailOtpRequest(
                activity,
                requireActivity().resources.getString(R.string.app_type),
                requireActivity().resources.getString(R.string.app_type),
                "professionalid123",
                AppUtils.getVersionCodeName(activity, false),
                Build.MODEL, organization, "10", "0", Build.MANUFACTURER
            )
        } else {
            // A non-empty address that fails AppUtils.isValidEmail gets the same snackbar,
            // announcement and delayed refocus as an empty one.
            AppUtils.showSnackBar(
                coordinatorLayout,
                requireActivity().resources.getString(R.string.please_enter_valid_email_id),
                true
            )
            coordinatorLayout.announceForAccessibility(
                requireActivity().resources.getString(R.string.please_enter_email)
            )
            val handler = Handler()
            handler.postDelayed({
                etEmailVerify.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }, 3000)
        }
}


    /**
     * <h1>startEmailOtpRequest</h1>
     * <p>
     * Searches the organisation of the entered email address.
     */
    private fun startEmailOtpRequest(
        context: Context?, appName: String, appVersion: String, appType: String, deviceAddress: String,
        deviceModel: String, organization: OrganisationSearchRequest, userId: String, langCode: String, deviceName : String
    ) {
        // Forwards every argument, this fragment as receiver and the CURRENT_REGION preference to
        // the organisation search.
        organisationService.searchOrganizationsWithCriteria(
            context, appName, appVersion, appType, deviceAddress, deviceModel,
            organization, userId, langCode, deviceName,
            this, preferenceHelper.getString2(context, "CURRENT_REGION")
        )
    }

    /**
     * Shows a failed user check, mapped through ErrorMessages, in a snackbar.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        AppUtils.showSnackBar(
            coordinatorLayout,
            ErrorMessages.getErrorMessage(
                activity,
                loginEmailDataErrorEvent.errorCode,
                loginEmailDataErrorEvent.errorMessage
            ), true
        )
    }

    /**
     * A code in ErrorMessages.blockedCodes is treated as a session error only when
     * SUCCESS_DASHBOARD is non-empty, meaning onAutoRegistrationEvent set it and
     * postAuthenticationData has not cleared it since; otherwise the server's raw message is shown
     * without code mapping.
     */
    @Subscribe
    fun onOrganisationErrorEvent(organisationErrorEvent: OrganisationErrorEvent) {
        if (ErrorMessages().blockedCodes
                .contains(organisationErrorEvent.errorCode) && preferenceHelper.getString2(
                activity, "SUCCESS_DASHBOARD"
            ).length > 0
        ) {
            AppUtils.handleSessionError(
                activity,
                preferenceHelper,
                organisationErrorEvent.errorCode,
                organisationErrorEvent.errorMessage,
                coordinatorLayout
            )
        } else {
            AppUtils.showMessage(organisationErrorEvent.errorMessage, activity, true)
        }
    }

    /**
     * Chooses the next screen from the domain search: zero organisations go straight to the user
     * check, more than one shows a pickable list, exactly one shows that institution. The event is
     * stored first so onItemSelected can index it later; a non-success status changes nothing.
     */
    @Subscribe
    fun onOrganisationResponseEvent(organisationResponseEvent: OrganizationSearchEvent) {
        this.organisationResponseEvent = organisationResponseEvent
        if (organisationResponseEvent.response.status.equals("success", true)) {
            if (organisationResponseEvent.response.organizations.size == 0) {
                callEmailRegistrationApi(
                    activity,
                    "professionalid123",
                    AppUtils.getVersionCodeName(activity, false),
                    requireActivity().resources.getString(R.string.app_type),
                    etEmailVerify.text.toString(),
                    DeviceIdProvider().getDeviceId(activity)
                )

            } else if (organisationResponseEvent.response.organizations.size > 1) {
                // Both lists are cleared before refilling so that repeated searches don't
                // accumulate entries.
                organisations.clear()
                organisationAdapterItems.clear()
                // Records in the shared AppState that the address matched several organisations.
                AppState.getInstance()!!.isMultipleOrganisations = true
                layoutLinearListView.visibility = View.VISIBLE
                listViewOrganisations.visibility = View.VISIBLE
                layoutInstitute.visibility = View.GONE
                layoutEmailLogin.visibility = View.GONE
                organisations.addAll(organisationResponseEvent.response.organizations)
                organisationAdapterItems.clear()
                organisationAdapterItems.addAll(organisations)
                var selectInstitute : String = requireActivity().resources.getString(R.string.select_your) + " " + requireActivity().resources.getString(R.string.institution)
                tvSelectInstitute.text = selectInstitute
                val organisationsAdapter =
                    OrganisationAdapter(activity, organisationAdapterItems, "", this, null)
                // A new adapter is built for each result, and row clicks come back through
                // onItemSelected.
                listViewOrganisations.adapter = organisationsAdapter

            } else {
                // For the single result, index 0 supplies the SSO URL and the ssoLoginRequired
                // flag; Boolean.valueOf gives true only for "true" in any case, so null or any
                // other text keeps the OTP link visible.
                ssoUrl = AppUtils.loginSSOWithSSOUrl(activity, 0, organisationResponseEvent, preferenceHelper)
                isSsoLoginRequired = java.lang.Boolean.valueOf(organisationResponseEvent.response.organizations.get(0).ssoLoginRequired)
                layoutLinearOtp.visibility = if (isSsoLoginRequired) View.GONE else View.VISIBLE
                layoutInstitute.visibility = View.VISIBLE
                layoutLinearListView.visibility = View.GONE
                listViewOrganisations.visibility = View.GONE
                layoutEmailLogin.visibility = View.GONE
                tvInstituteName.text = organisationResponseEvent.response.organizations.get(0).name
                // City, state and country are joined with ", ", so "C", "S" and "K" show as "C, S,
                // K".
                tvInstituteCity.text = organisationResponseEvent.response.organizations.get(0).city + ", " + organisationResponseEvent.response.organizations.get(0).state + ", " + organisationResponseEvent.response.organizations.get(0).country
            }
        }
    }

    /**
     * Does for position i what the single-organisation branch does for index 0, hiding the list
     * and showing the chosen institution; event must be non-null and i inside its organizations
     * list.
     */
    private fun selectOrganisation(i: Int, event: OrganizationSearchEvent?) {
        ssoUrl = AppUtils.loginSSOWithSSOUrl(activity, i, event, preferenceHelper)
        isSsoLoginRequired = java.lang.Boolean.valueOf(event!!.response.organizations.get(i).ssoLoginRequired)
        layoutLinearOtp.visibility = if (isSsoLoginRequired) View.GONE else View.VISIBLE
        layoutInstitute.visibility = View.VISIBLE
        layoutLinearListView.visibility = View.GONE
        listViewOrganisations.visibility = View.GONE
        layoutEmailLogin.visibility = View.GONE

        tvInstituteName.text = event.response.organizations.get(i).name
        tvInstituteCity.text = event.response.organizations.get(i).city + ", " + event.response.organizations.get(i).state + ", " + event.response.organizations.get(i).country
    }

    /**
     * Makes one word of the localized registration note a link to the terms page. The word for the
     * current language is searched in the note and the span covers exactly its length: in English,
     * "terms" found at index 20 gives start 20 and end 25. For languages not listed, start and end
     * stay 0, so the span is empty and nothing is clickable.
     */
    private fun setupTermsRegistrationText() {
        val clickableSpan0 = object : ClickableSpan() {
            override fun onClick(view: View) {
                val manager = this@RegisterEmailAddressFragment
                val instance = InfoWebViewFragment()
                val tag = InfoWebViewFragment.LOG_TAG
                val bundle = Bundle()
                val title = manager.resources.getString(R.string.terms_and_conditions)
                manager.showFragment(instance, tag, bundle, title, false)
            }

            // Draws the link in black and underlined, overriding the link color that super
            // applies.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(
                    requireContext(),
                    R.color.black_color
                )
                ds.isUnderlineText = true
            }
        }
        val textRegister = getString(R.string.register_note)
        // Only the language code of the configuration locale picks the branch; the country part is
        // ignored here.
        val locale = resources.configuration.locale.language
        val fromLocale = Language.fromCode(locale)
        // Marks the localized "terms" word of the note as the clickable part
        var start = 0
        var end = 0
        when (fromLocale) {
            Language.ENGLISH -> {
                start = textRegister.indexOf("terms", ignoreCase = true)
                end = start + 5
            }
            Language.ARABIC -> {
                // The escaped search text has six characters, matching the six added to start.
                start = textRegister.indexOf("\u0634\u0631\u0648\u0637\u0646\u0627", ignoreCase = true)
                end = start + 6
            }
            Language.FRENCH -> {
                start = textRegister.indexOf("conditions", ignoreCase = true)
                end = start + 10
            }
            Language.SPANISH -> {
                start = textRegister.indexOf("t\u00e9rminos", ignoreCase = true)
                end = start + 8

            }
            Language.GERMAN -> {
                start = textRegister.indexOf("bedingungen", ignoreCase = true)
                end = start + 11

            }
            Language.ITALIAN -> {
                start = textRegister.indexOf("termini", ignoreCase = true)
                end = start + 7
            }
            Language.PORTUGUESE -> {
                start = textRegister.indexOf("termos", ignoreCase = true)
                end = start + 6
            }
            else -> {
            }
        }
        val fullStrSpan = SpannableString(textRegister)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link; the
        // LinkMovementMethod set below is what lets the ClickableSpan react to taps.
        fullStrSpan.setSpan(clickableSpan0, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvTermsRegistration.text = fullStrSpan
        tvTermsRegistration.movementMethod =
            LinkMovementMethod.getInstance()
    }


    /**
     * <h1>setupActionBar</h1>
     * <p>
     * Setup action bar.
     */
    private fun setupActionBar(title: String) {
        // Requires the host to be an AppCompatActivity with a support action bar, since each
        // lookup is force-unwrapped. The title is made bold over its full length and the toolbar
        // is flagged as an accessibility heading.
        var mActionBar =
            (activity as AppCompatActivity?)!!.supportActionBar
        mActionBar!!.setDisplayHomeAsUpEnabled(true)
        mActionBar = (activity as AppCompatActivity?)!!.supportActionBar
        mActionBar!!.setDisplayShowHomeEnabled(true)
        val titleText: Spannable = SpannableString(title)
        titleText.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            titleText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(titleText)
        toolbar.let {
            ViewCompat.setAccessibilityHeading(it, true)
        }
    }

    /**
     * Uses the same blocked-code rule as onOrganisationErrorEvent, but any other error is mapped
     * through ErrorMessages and shown in a snackbar.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        if (ErrorMessages().blockedCodes.contains(dashboardErrorEvent.errorCode) && preferenceHelper.getString2(
                context,
                "SUCCESS_DASHBOARD"
            ).length > 0
        ) {
            AppUtils.handleSessionError(
                context, preferenceHelper, dashboardErrorEvent.errorCode, dashboardErrorEvent.errorMessage,
                coordinatorLayout
            )
        } else {
            AppUtils.showSnackBar(
                coordinatorLayout,
                ErrorMessages.getErrorMessage(
                    context,
                    dashboardErrorEvent.errorCode,
                    dashboardErrorEvent.errorMessage
                ), true
            )
        }
    }

    /**
     * <h1>onDashboardDataResponseEvent</h1>
     * <p>
     * It is listening to the event bus while call back are received.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(dashboardResponseEvent: DashboardResponseEvent) {
        // Last step of the sign-in path: on success it copies the user's profile into preferences,
        // replaces the region's stored user row and hands off to DashboardNativeActivity; a
        // non-success status does nothing.
        if (dashboardResponseEvent.response.status.equals("success", true)) {
            // Moves CURRENT_REGION into DEFAULT_REGION only when AppState reports a region change
            // and a current region is set.
            if (AppState.getInstance()!!.isRegionChanged && preferenceHelper.getString2(
                    context,
                    "CURRENT_REGION"
                ).length > 0
            ) {
                preferenceHelper.putString2(
                    context, "DEFAULT_REGION",
                    preferenceHelper.getString2(context, "CURRENT_REGION")
                )
                preferenceHelper.putString2(context, "CURRENT_REGION", "")
            }
            // COUNTRY_NAME is always written, empty when the profile has no country, while first
            // and last names keep their earlier values when absent.
            if (dashboardResponseEvent.response.userInfo
                    ?.country != null
            ) {
                preferenceHelper.putString2(
                    context, "COUNTRY_NAME",
                    AppUtils.getCountryName(
                        dashboardResponseEvent.response.userInfo?.country
                    )
                )
            } else {
                preferenceHelper.putString2(
                    context, "COUNTRY_NAME",
                    ""
                )
            }
            if (dashboardResponseEvent.response.userInfo
                    ?.firstName != null
            ) preferenceHelper.putString2(
                context, "USER_FIRST_NAME",
                dashboardResponseEvent.response.userInfo
                    ?.firstName
            )
            if (dashboardResponseEvent.response.userInfo
                    ?.lastName != null
            ) preferenceHelper.putString2(
                context, "USER_LAST_NAME",
                dashboardResponseEvent.response.userInfo
                    ?.lastName
            )
            // Phone and email are written even when they are null.
            preferenceHelper.putString2(
                context, "PHONE_NUMBER",
                dashboardResponseEvent.response.userInfo?.phone
            )
            preferenceHelper.putString2(
                context, "EMAIL_ID_DASHBOARD",
                dashboardResponseEvent.response.userInfo?.email
            )
            preferenceHelper.putString2(
                context, "EMAIL_ID", dashboardResponseEvent.response.userInfo
                    ?.email
            )
            // userInfo and its alternateEmails must be non-null here; the list is copied into a
            // new ArrayList before it is stored.
            val arrayList = dashboardResponseEvent.response.userInfo?.alternateEmails
            preferenceHelper.putStringList(
                context,
                "ALTERNATE_EMAILS",
                ArrayList(arrayList!!)
            )
            // The region's old user row is cleared before the thread writes the new one.
            databaseHelper.deleteRegionRecords("iDeeDashboardUserInfo", dashboardResponseEvent.origin)
            // The deletion above runs on the calling thread before this thread starts, so it
            // cannot remove the row the thread inserts; the activity switch below does not wait
            // for the thread.
            DashboardInfoSaveThread(dashboardResponseEvent, this).start()
            if (dashboardResponseEvent.response.userInfo
                    ?.photo != null
            ) {
                preferenceHelper.putString2(
                    context, "USER_PROFILE_PHOTO",
                    dashboardResponseEvent.response.userInfo?.photo
                )
            }

            val bundle = Bundle()
            // Hands off to DashboardNativeActivity with an empty bundle.
            AppUtils.startActivityAndFinish(
                requireActivity(),
                DashboardNativeActivity::class.java, bundle,
                true
            )
        }
    }

    /**
     * Drops CURRENT_REGION and the GSANDMS_TOKEN entry when the fragment is destroyed, so a new
     * instance derives the region again in initRegionText.
     */
    override fun onDestroy() {
        preferenceHelper.remove2(context, "CURRENT_REGION")
        preferenceHelper.remove2(activity, "GSANDMS_TOKEN")
        super.onDestroy()
    }

    /**
     * Routes every click listener set in onPostResume by view id; unknown ids are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.login_button_for_sso -> {
                // Hands ssoUrl to AppUtils.openUrl and then finishes the host activity; ssoUrl
                // must already be set by an organisation result.
                AppUtils.openUrl(activity, ssoUrl)
                activity?.finish()
            }
            R.id.next_button -> onNextButtonClicked(v)
            R.id.sso_google_btn -> {
                AppUtils.preventDoubleClick(btnSsoGoogle)
                // beginSignIn returns a Task; on success its pending intent is launched with
                // oneTapRequestCode so the result returns to onActivityResult, and failures are
                // only logged.
                OneTapSignIn.oneTapClient.beginSignIn(OneTapSignIn.signInRequest)
                    .addOnSuccessListener(
                        requireActivity()
                    ) { result ->
                        try {
                            startIntentSenderForResult(
                                result.pendingIntent.intentSender, oneTapRequestCode,
                                null, 0, 0, 0, null
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            Timber.tag(getLogTag())
                                .d("Couldn't start One Tap UI: %s", e.localizedMessage)
                        }
                    }.addOnFailureListener(
                        requireActivity()
                    ) { e: Exception -> Timber.tag(logTag).e(e) }
            }
            R.id.sso_microsoft_btn -> {
                AppUtils.preventDoubleClick(btnSsoMicrosoft)
                // Microsoft single-account sign-in with the scopes from getMicrosoftScopes; the
                // outcome is delivered to the callback from createMicrosoftAuthCallback.
                OneTapSignIn.singleAccountApp
                    .signIn(
                        requireActivity(),
                        null, getMicrosoftScopes(), createMicrosoftAuthCallback()
                    )
            }
            R.id.layout_email_verify_text_root -> {
                // Tapping anywhere in the field's container asks for the soft keyboard on the
                // email field.
                inputMethodManager.showSoftInput(etEmailVerify, InputMethodManager.SHOW_IMPLICIT)
            }
            R.id.tv_privacy_click_here -> {
                requireActivity().startActivity(Intent(activity, DataPrivacyActivity::class.java))
            }
            R.id.layout_region -> {
                // The region list receives this fragment as its RegionSelectionListener, so a
                // choice comes back through onRegionChosen.
                showFragment(
                    RegionListFragment(this), RegionListFragment.TAG, Bundle(),
                    resources.getString(R.string.region),
                    false
                )
            }
            else -> {

            }
        }
    }

    /**
     * Only the key-down of Enter triggers validation, so one press runs it once rather than on
     * both down and up; returning false lets the EditText handle the key as well.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if(event.action == KeyEvent.ACTION_DOWN){
            when(keyCode){
                KeyEvent.KEYCODE_ENTER->{
                    onNextButtonClicked(view)
                }
            }
        }
        return false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Runs after every edit and restores the mandatory hint when the field has been emptied.
     */
    override fun afterTextChanged(s: Editable) {
        validateEmailInput(activity, etEmailVerify)
    }

    /**
     * Stores the chosen region as both CURRENT_REGION and DEFAULT_REGION, so the next organisation
     * search, user check and dashboard sync all use it. Focus events are sent at once, and focus
     * is requested again on the region layout after 1000 ms.
     */
    override fun onRegionChosen(region: Region) {
        tvRegion.text = region.name
        preferenceHelper.putString2(context, "CURRENT_REGION", region.abbr)
        preferenceHelper.putString2(context, "DEFAULT_REGION", region.abbr)
        layoutRegion.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        tvRegion.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        layoutRegion.postDelayed({
            focusRegionLayout()
        }, 1000)
        tvRegion.postDelayed({
            focusRegionText()
        }, 1000)
    }
    /**
     * Delegate for the no-password note: each time an accessibility event is initialised for the
     * host, it clears the clickable and long-clickable flags that LinkMovementMethod set, and the
     * event itself is left unfilled.
     */
    private class ClickableOffDelegate: AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            //not clickable
            host.isClickable = false
            host.isLongClickable = false
            //don't call super, fully override behavior
        }
    }
    /**
     * Behaves the same way, attached to the terms and age-confirmation text.
     */
    private class ClickableOffDelegateAlt: AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            //not clickable
            host.isClickable = false
            host.isLongClickable = false
            //don't call super, fully override behavior
        }
    }
    /**
     * Writes the synced user info into the dashboard database off the main thread, keyed by the
     * event's origin and reaching the database through the fragment it was given. When the profile
     * has a photo URL, the image is fetched through AppUtils.downloadBitmap and stored as PNG
     * bytes; without one, the row is inserted with null image data.
     */
    private class DashboardInfoSaveThread(private val event: SyncSuccessEvent, private val fragment: RegisterEmailAddressFragment): Thread() {
        override fun run() {
            val id = event.origin
            if (event.response.userInfo?.photo != null) {
                fragment.databaseHelper.insertUserInfo(
                    event.response.userInfo,
                    AppUtils.bitmapToPngBytes(AppUtils.downloadBitmap(event.response.userInfo?.photo)),
                    id
                )
            } else {
                fragment.databaseHelper.insertUserInfo(
                    event.response.userInfo,
                    null,
                    id
                )
            }
        }
    }
}
