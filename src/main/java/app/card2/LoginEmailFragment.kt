/*
 * Runs an email sign-in screen that takes a typed address, a Google one-tap result or a Microsoft
 * sign-in, then steers it through region choice, organization lookup, account check,
 * device-integrity check and code entry. Each network step answers through an Otto @Subscribe
 * handler on this fragment, so control hops between a request and its handler: saveEmailAndProceed
 * leads to getRegisteredRegionEvent, the region list calls back onRegionChosen, and that starts
 * either an organization search or SSO auto-registration. An empty search falls back to
 * requestEmailOtp and onServerEvent. startLoginRequest parks its arguments in fields that onResult
 * reads once the integrity token arrives, so those two must run in that order. The shared loading
 * flag on BaseActivity2 tells onRegionChosen whether an SSO sign-in is pending, and request code
 * 33 brings the code or registration screen back to onActivityResult, which finishes the activity.
 */
package app.card2

import android.annotation.SuppressLint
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
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.BaseActivity as BaseActivity2
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.RegistrationActivity
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import io.id123.professionalid.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
import app.analytics.AnalyticsTracker
import app.dashboard.db.DashboardDatabase
import app.dashboard2.DashboardInteractor
import app.prefs.SecurePreferences
import app.region.ErrorResult2
import app.region.LoginSuccessListener
import app.region.RegionListFragment
import app.region.RegistrationResult
import app.region.RegistrationService
import app.region.api.Region
import app.settings.AboutFragment
import app.settings.InfoWebViewFragment
import app.ui.OrganisationAdapter
import app.util.AppDialogs
import app.util.AppUtils
import app.util.AppUtils2
import app.util.AuthMode
import app.util.CountryRepository
import app.util.DeviceIdProvider
import app.util.ActionCallback as DialogListener
import app.util.EncryptionHelper
import app.util.ErrorMessages
import app.util.IdentityCardPrefs
import util.LogTag
import org.ralmeno.OrganizationErrorEvent
import org.ralmeno.OrganizationSearchEvent
import org.ralmeno.OrganizationSearchService
import model.Organization
import organization.SearchCriteria as OrganizationRequest
import logging.Logger
import com.squareup.otto.Subscribe
import java.util.Locale

/**
 * Hosts the sign-in views and is its own listener for text edits, clicks, organization taps,
 * region choice and integrity tokens, so every callback lands back in this class. View fields are
 * bound in onViewCreated2 and must not be read before createContentView has run it.
 */
class LoginEmailFragment() : BaseProgressFragment(), TextWatcher, View.OnClickListener,
    OrganisationAdapter.OrganisationClickListener, RegionListFragment.RegionSelectionListener,
    PlayIntegrityApi.TokenListener {
    /** The screen that opened this one to sign in for it (the invitation list); kept, not called here. */
    private var loginSuccessListener: LoginSuccessListener? = null

    /**
     * Lets a caller pass a listener. The no-argument constructor stays because the system
     * recreates fragments through it, and in that case the listener is null.
     */
    constructor(listener: LoginSuccessListener?) : this() {
        loginSuccessListener = listener
    }
    /**
     * SSO sign-in address built from the shown organization and opened by the SSO login button in
     * onClick. It stays null until an organization has been shown.
     */
    private var mSsoUrl: String? = null
    /**
     * Copy of the shown organization's isLoginRequired flag. When it is true, the one-time-code
     * section is hidden and only the SSO route remains.
     */
    private var mLoginRequired = false
    /**
     * Region picked in the region list, or else derived from the device locale in
     * saveCurrentRegion. isInitialized is checked there because nothing assigns it before the
     * first pass.
     */
    private lateinit var region: Region
    private lateinit var toolbar: Toolbar
    /**
     * Request code 2, passed to startIntentSenderForResult for the Google one-tap intent and
     * matched again in onActivityResult.
     */
    private val RC_GOOGLE_SIGN_IN = 0x02
    /**
     * Cleared when the user closes the one-tap dialog without choosing an account.
     */
    private var mOneTapEnabled = true
    /**
     * Provider value of the last SSO sign-in, set in onActivityResult or in the Microsoft
     * callback. onRegionChosen sends it with auto-registration.
     */
    private var mSsoProvider = ""
    /**
     * ID token of whichever provider signed in, Microsoft as well as Google. It is handed to
     * autoRegisterSimple in onRegionChosen.
     */
    private var mGoogleIdToken: String? = null
    /**
     * Arguments that startLoginRequest parks here for onResult, which runs later when the
     * integrity token arrives. Reading any of them before startLoginRequest has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mApp: String
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String
    private lateinit var mAction: String
    private lateinit var mDeviceId: String
    private lateinit var mDeviceModel: String
    /**
     * Organizations backing the selection list's adapter. After auto-registration on a locked app,
     * its first entry's first card picks the terms screen.
     */
    private val organizationArrayList = ArrayList<Organization>()
    /**
     * Staging copy of a multi-result search. It is cleared and refilled for each such response,
     * then copied into organizationArrayList.
     */
    private val mOrganizationData = ArrayList<Organization>()
    /**
     * Storage, cipher and service helpers created with the fragment. The request methods below
     * pass this fragment to them as the listener argument.
     */
    private val mPrefs = SecurePreferences()
    private val mCipher = EncryptionHelper()
    private val mApiService = AuthPresenter()
    private val mOrganisationApi = OrganizationSearchService()
    private val mRegistrationApi = RegistrationService()
    private val mCredentialHelper = DashboardInteractor()
    /**
     * Last organization search response, kept so a later list tap in onItemSelected can find the
     * organization by row position. The list adapter is created only after this has been assigned.
     */
    private lateinit var mOrganisationResponseEvent: OrganizationSearchEvent
    /**
     * True when the register button started the flow. onServerEvent then runs the account-exists
     * check instead of signing straight in.
     */
    private var mCheckingAccount = false
    /**
     * Set by startLoginRequest from its action, true only for "register". It is forwarded to the
     * code-entry screen as IS_NOT_REGISTERED.
     */
    private var mIsRegisterAction = false

    /**
     * Builds the Microsoft sign-in scopes by lowercasing the string and splitting it on spaces.
     * "user.read" yields the one-element array ["user.read"].
     */
    private fun getScopes(): Array<String> {
        val scopes: String = "user.read"
        return scopes.lowercase(Locale.getDefault()).split(
            " "
        ).toTypedArray()
    }

    /**
     * Asks the server whether the email belongs to an account, tagged as an email lookup and sent
     * with the stored current region. CheckUserSuccess is handled in onServerEvent and
     * LoginEmailDataErrorEvent in onErrorEvent.
     */
    private fun requestEmailOtp(
        context: Context?, app: String, appVersion: String, appType: String,
        email: String, deviceId: String
    ) {
        mApiService.checkUser(
            context, app, appVersion,
            appType, email, "email", deviceId,
            this, mPrefs.getString2(context, "CURRENT_REGION")
        )
    }

    /**
     * Runs 3000 ms after the empty-email snackbar and sends a focus event from the input, so
     * accessibility services return to the field after the message.
     */
    private fun notifyEmptyInput() {
        mEditTextVerificationInput.sendAccessibilityEvent(
            AccessibilityEvent.TYPE_VIEW_FOCUSED
        )
    }

    /**
     * Sends the same focus event, scheduled 3000 ms after the invalid-email snackbar instead of
     * the empty one.
     */
    private fun notifyInvalidInput() {
        mEditTextVerificationInput.sendAccessibilityEvent(
            AccessibilityEvent.TYPE_VIEW_FOCUSED
        )
    }

    /**
     * Failure path of the Google one-tap request started in onClick. It logs the reason under the
     * one-tap tag and shows a generic retry snackbar.
     */
    private fun onSignInFailure(e: Exception) {
        Logger.forest.tag(TAG).debug(
            "%s: addOnFailureListener: %s",
            LogTag.ONE_TAP_SIGN_IN.value, e.localizedMessage
        )
        AppUtils.showSnackbarInLayout(
            mCoordinatorLayout,
            getString(R.string.oops_something_went_wrong_try_again), true
        )
    }

    /**
     * Posted 300 ms after createContentView builds the screen, so the input has been laid out
     * before it takes focus.
     */
    private fun requestVerificationFocus() {
        mEditTextVerificationInput.requestFocus()
    }

    /**
     * Searches for organizations matching the criteria in the stored current region. The answer
     * reaches onOrganisationResponseEvent on success or onOrganisationErrorEvent on failure.
     */
    private fun startRegistrationFlow(
        context: Context?, app: String, appTypeVersion: String,
        appType: String, appVersion: String, deviceModel: String,
        organizationRequest: OrganizationRequest, osType: String,
        osVersion: String, manufacturer: String
    ) {
        mOrganisationApi.searchOrganizationsWithCriteria(
            context, app, appTypeVersion, appType, appVersion,
            deviceModel, organizationRequest, osType, osVersion,
            manufacturer, this,
            mPrefs.getString2(context, "CURRENT_REGION")
        )
    }

    /**
     * Sets the login button's spoken label to the plain "next" text. createContentView calls this
     * after onViewCreated2, so it replaces the "next" plus "button" label set there.
     */
    private fun updateLoginButtonDescription() {
        val nextButtonDesc = resources.getString(R.string.next)
        mTextLoginButton.contentDescription = nextButtonDesc
    }

    /**
     * Shows and stores the current region. A region already held in the field wins; otherwise the
     * device locale's country is mapped to a region code and looked up in the dashboard database.
     * A failure in any lookup is only logged, and nothing is stored after the step that threw.
     */
    private fun saveCurrentRegion() {
        try {
            // The lateinit field is assigned only by an earlier pass through this method or by
            // onRegionChosen, so it is checked before use.
            if (this::region.isInitialized) {
                tvRegion.text = region.name
                mPrefs.putString2(context, "CURRENT_REGION", region.abbr)
            } else {
                // The same locale-to-region lookup runs three times, once each for the label, the
                // field and the stored abbreviation. Whichever call throws first stops the rest.
                val locale = resources.configuration.locale
                tvRegion.text =
                    databaseHelperDashBoardInfo.getRegionByAbbr(
                        CountryRepository().getRegionShortCode(
                            context, locale.country
                        )
                    ).name
                region =
                    databaseHelperDashBoardInfo.getRegionByAbbr(
                        CountryRepository().getRegionShortCode(
                            context,
                            resources.configuration.locale.country
                        )
                    )
                mPrefs.putString2(
                    context, "CURRENT_REGION",
                    databaseHelperDashBoardInfo.getRegionByAbbr(
                        CountryRepository().getRegionShortCode(
                            context,
                            resources.configuration.locale.country
                        )
                    ).abbr
                )
            }
        } catch (e: Exception) {
            Logger.forest.error(e)
        }
    }

    /**
     * Adds the fragment on top of this one in FragmentContainer instead of replacing it, so this
     * fragment keeps its views and state and shows again on back. The title goes into the
     * arguments under INFO_KEY and overwrites any value the caller put there.
     */
    private fun openFragment(
        fragment: Fragment, backStack: String, args: Bundle,
        info: String?
    ) {
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        args.putString("INFO_KEY", info)
        fragment.arguments = args
        ft.addToBackStack(backStack)
        ft.add(R.id.FragmentContainer, fragment)
        ft.commit()
    }

    /**
     * Puts the mandatory-field hint back on the email input once it is emptied. Non-empty text
     * leaves the hint as it is, and a null view throws at the !!.
     */
    private fun validateEmailField(context: Context?, editText: EditText?) {
        val verificationText = editText!!.text
        if (verificationText.length == 0) {
            AppUtils.setHintWithSubtext(
                context, editText,
                requireContext().getString(R.string.email_address),
                requireContext().getString(R.string.id123_mandatory_field)
            )
        }
    }

    /**
     * Shows one organization tapped in the list. It builds the SSO address, hides the list and
     * email layouts, and hides the code section when login is required. The location is joined as
     * given, so city Leeds, state Yorkshire, country UK reads "Leeds, Yorkshire, UK".
     */
    private fun showOrganisationOptions(
        position: Int,
        organizationSearchEvent: OrganizationSearchEvent?
    ) {
        mSsoUrl = AppUtils.buildSsoSignInUrlFromEvent(
            activity, position, organizationSearchEvent, mPrefs
        )
        // The position indexes the response list, which holds the same organizations the adapter
        // shows. The !! throws if no response is passed.
        val organization = organizationSearchEvent!!
            .response.organizations[position]
        mLoginRequired = organization.isLoginRequired
        if (mLoginRequired) {
            mLinearOtp.visibility = View.GONE
        } else {
            mLinearOtp.visibility = View.VISIBLE
        }
        mInstituteLayout.visibility = View.VISIBLE
        mLinearListView.visibility = View.GONE
        mListViewOrganizationData.visibility = View.GONE
        mEmailLoginLayout.visibility = View.GONE
        mTextViewInstituteName.text = organization.name
        val organizationLocation =
            organization.city + ", " + organization.state + ", " + organization.country
        mTextViewInstituteCity.text = organizationLocation
    }


    /**
     * Works like openFragment, and also passes the registered-region list under ARGS_REGION and a
     * true ARGS_IS_REGION flag for the region screen to read.
     */
    private fun openRegionFragment(
        fragment: Fragment, backStack: String, args: Bundle,
        info: String?, mData: ArrayList<String>, mIsRegion: Boolean
    ) {
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        args.putString("INFO_KEY", info)
        args.putStringArrayList("ARGS_REGION", mData)
        args.putBoolean("ARGS_IS_REGION", mIsRegion)
        fragment.arguments = args
        ft.addToBackStack(backStack)
        ft.add(R.id.FragmentContainer, fragment)
        ft.commit()
    }

    /**
     * Turns on the up arrow and home display, sets the given title bold across its whole length,
     * and marks the toolbar as an accessibility heading. It throws if the host is not an
     * AppCompatActivity with a support action bar.
     */
    private fun setupActionBar(title: String) {
        (activity as AppCompatActivity?)!!.getSupportActionBar()!!
            .setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        val actionBarText = SpannableString(title)
        actionBarText.setSpan(
            StyleSpan(Typeface.BOLD), 0, actionBarText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar!!.title = actionBarText
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Builds styled text for the instruction line and for the about, privacy, terms and send-code
     * links. Each link gets colour and underline spans plus LinkMovementMethod. Its click handler
     * disables it for one second to absorb repeated taps.
     */
    private fun setupLinks() {
        val greenText = SpannableString(getString(R.string.your_email))
        val redText = SpannableString(
            getString(R.string.we_will_send_one_time_verification_code_to)
        )
        // The sending notice comes first, and the email label follows on a new line.
        mTextViewByClickNext.append(redText)
        mTextViewByClickNext.append("\n")
        mTextViewByClickNext.append(greenText)
        mTextViewByClickNext.movementMethod = LinkMovementMethod.getInstance()
        ViewCompat.setAccessibilityDelegate(
            mTextViewByClickNext,
            FeedbackClickableOffDelegate()
        )
        // A blue span and an underline across the full string make it read as a link. Its spoken
        // label appends the localized "link" word.
        val aboutText = SpannableString(getString(R.string.about_the_app))
        aboutText.setSpan(
            ForegroundColorSpan(
                resources.getColor(R.color.blue_color)
            ), 0, aboutText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        aboutText.setSpan(UnderlineSpan(), 0, aboutText.length, 0)
        mTextAboutTheApp.append(aboutText)
        mTextAboutTheApp.movementMethod = LinkMovementMethod.getInstance()
        AppUtils.setAccessibilityDescription(
            mTextAboutTheApp, getString(R.string.about_the_app) +
                    getString(R.string.link)
        )
        mTextAboutTheApp.setOnClickListener { openAboutTheAppWithDelay(it) }
        val privacyPolicyString = SpannableString(getString(R.string.privacy_policy))
        privacyPolicyString.setSpan(
            ForegroundColorSpan(
                resources.getColor(R.color.blue_color)
            ), 0, privacyPolicyString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacyPolicyString.setSpan(UnderlineSpan(), 0, privacyPolicyString.length, 0)
        mTextViewPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
        mTextViewPrivacyPolicy.setOnClickListener { onPrivacyPolicyClick(it) }
        mTextViewPrivacyPolicy.append(privacyPolicyString)
        mTextViewPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
        mTextViewPrivacyPolicy.setOnClickListener { openPrivacyPolicyWithDelay(it) }
        val termsOfUseString = SpannableString(getString(R.string.terms_and_conditions))
        termsOfUseString.setSpan(
            ForegroundColorSpan(
                resources.getColor(R.color.blue_color)
            ), 0, termsOfUseString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        termsOfUseString.setSpan(UnderlineSpan(), 0, termsOfUseString.length, 0)
        mTextViewTermsOfUse.append(termsOfUseString)
        mTextViewTermsOfUse.movementMethod = LinkMovementMethod.getInstance()
        mTextViewTermsOfUse.setOnClickListener { openTermsOfUseWithDelay(it) }
        // The send-code link is black, underlined and bold rather than blue.
        val sendVerificationCodeString = SpannableString(
            getString(R.string.send_a_one_time_verification_code)
        )
        sendVerificationCodeString.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)),
            0, sendVerificationCodeString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sendVerificationCodeString.setSpan(
            UnderlineSpan(), 0, sendVerificationCodeString.length, 0
        )
        sendVerificationCodeString.setSpan(
            StyleSpan(Typeface.BOLD), 0, sendVerificationCodeString.length, 0
        )
        sendVerificationCodeString.setSpan(
            StyleSpan(Typeface.BOLD), 0, sendVerificationCodeString.length, 0
        )
        mTextViewSendVerificationCode.append(sendVerificationCodeString)
        mTextViewSendVerificationCode.movementMethod = LinkMovementMethod.getInstance()
        AppUtils.setAccessibilityDescription(
            mTextViewSendVerificationCode,
            getString(R.string.send_a_one_time_verification_code) +
                    getString(R.string.link)
        )
        mTextViewSendVerificationCode.setOnClickListener { sendVerificationCodeClick(it) }
    }

    /**
     * Disables the privacy link, schedules it to re-enable 1000 ms later, and opens the policy
     * page on top with its title under INFO_KEY. The pause stops a quick double tap from stacking
     * two pages. Handler() binds to the current thread's looper, the main thread here.
     */
    private fun openPrivacyPolicyWithDelay(view: View) {
        mTextViewPrivacyPolicy.isEnabled = false
        val handlerPrivacyPolicy = Handler()
        handlerPrivacyPolicy.postDelayed({ enablePrivacyPolicyLink() }, 1000)
        val fragmentInfo = InfoWebViewFragment()
        openFragment(
            fragmentInfo,
            InfoWebViewFragment.LOG_TAG, Bundle(),
            resources.getString(R.string.privacy_policy)
        )
    }

    private fun enablePrivacyPolicyLink() {
        mTextViewPrivacyPolicy.isEnabled = true
    }

    /**
     * Gives the terms-of-use link the same one-second guard before the terms page opens.
     */
    private fun openTermsOfUseWithDelay(view: View) {
        mTextViewTermsOfUse.isEnabled = false
        val handlerTermsOfUse = Handler()
        handlerTermsOfUse.postDelayed({ enableTermsOfUseLink() }, 1000)
        val fragmentInfo = InfoWebViewFragment()
        openFragment(
            fragmentInfo,
            InfoWebViewFragment.LOG_TAG, Bundle(),
            resources.getString(R.string.terms_and_conditions)
        )
    }

    private fun enableTermsOfUseLink() {
        mTextViewTermsOfUse.isEnabled = true
    }

    /**
     * Disables the link for one second and sends the typed email straight to the account lookup,
     * bypassing the region and organization steps. The text is sent as typed, without the format
     * check the login button applies.
     */
    private fun sendVerificationCodeClick(view: View) {
        mTextViewSendVerificationCode.isEnabled = false
        val handlerSendVerificationCode = Handler()
        handlerSendVerificationCode.postDelayed({ enableSendVerificationCode() }, 1000)
        val context = activity
        val appVersion = AppUtils.getAppVersion(activity, false)
        requestEmailOtp(
            context, "professionalid123",
            appVersion, requireActivity().resources
                .getString(R.string.app_type), mEditTextVerificationInput.text.toString(),
            DeviceIdProvider().getDeviceId(activity)
        )
    }

    private fun enableSendVerificationCode() {
        mTextViewSendVerificationCode.isEnabled = true
    }

    /**
     * Gives the about link the same one-second guard, then opens the about screen under the
     * back-stack name "App Info".
     */
    private fun openAboutTheAppWithDelay(view: View) {
        mTextAboutTheApp.isEnabled = false
        val handlerAboutTheApp = Handler()
        handlerAboutTheApp.postDelayed({ enableAboutTheApp() }, 1000)
        val fragmentAboutApp = AboutFragment()
        openFragment(
            fragmentAboutApp,
            "App Info", Bundle(),
            resources.getString(R.string.about_the_app)
        )
    }

    private fun enableAboutTheApp() {
        mTextAboutTheApp.isEnabled = true
    }

    /**
     * Opens the privacy page with the same one-second guard as openPrivacyPolicyWithDelay,
     * re-enabling the link through enablePrivacyPolicy.
     */
    private fun onPrivacyPolicyClick(view: View) {
        mTextViewPrivacyPolicy.isEnabled = false
        val handlerPrivacyPolicy = Handler()
        handlerPrivacyPolicy.postDelayed({ enablePrivacyPolicy() }, 1000)
        val fragmentInfo = InfoWebViewFragment()
        openFragment(
            fragmentInfo,
            InfoWebViewFragment.LOG_TAG, Bundle(),
            resources.getString(R.string.privacy_policy)
        )
    }

    private fun enablePrivacyPolicy() {
        mTextViewPrivacyPolicy.isEnabled = true
    }

    /**
     * Stores the credentials, cards, photo, name and auth token returned for an existing account,
     * each under its own key. The mPrefs parameter shadows the field of the same name.
     */
    private fun saveUserCredentials(
        event: CheckUserSuccess, mPrefs: SecurePreferences
    ) {
        mPrefs.putString2(
            activity, "CREDENTIALS",
            event.response.data.credentials
        )
        mPrefs.putString2(activity, "CARDS", event.response.data.cards)
        mPrefs.putString2(activity, "PHOTO", event.response.data.photo)
        mPrefs.putString2(activity, "NAME", event.response.data.name)
        mPrefs.putString2(
            activity, "AUTH_TOKEN",
            event.response.data.authToken
        )
    }


    /**
     * Binds every view field from the inflated root, and the toolbar from the host activity. It
     * must run before onPostResume and before any other use of these fields, as createContentView
     * arranges.
     */
    override fun onViewCreated2(root: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        // The !! throws if no root view is passed.
        mTextLoginButton = root!!.findViewById(
            R.id.login_button
        )
        AppUtils.setAccessibilityDescription(
            mTextLoginButton,
            getString(R.string.next) + getString(R.string.button)
        )
        mEditTextVerificationInput = root.findViewById(
            R.id.verificationInput
        )
        mTextRegisterButton = root.findViewById(
            R.id.register_button
        )
        mTextLoginButtonForSSO = root.findViewById(
            R.id.login_button_for_sso
        )
        mTextAboutTheApp = root.findViewById(
            R.id.about_the_app
        )
        AppUtils.setAccessibilityDescription(
            mTextLoginButtonForSSO,
            getString(R.string.log_in_with_sso) + getString(R.string.button)
        )
        mCoordinatorLayout = root.findViewById(
            R.id.coordinatorLayout
        )
        mTextViewByClickNext = root.findViewById(
            R.id.text_by_click_next
        )
        // setupLinks fills this instruction text later, but it stays hidden.
        mTextViewByClickNext.visibility = View.GONE
        mViewVerificationInputRoot = root.findViewById(
            R.id.view_verification_input_root
        )
        mTextViewPrivacyPolicy = root.findViewById(
            R.id.privacy_policy_text
        )
        AppUtils.setAccessibilityDescription(
            mTextViewPrivacyPolicy,
            getString(R.string.privacy_policy) + getString(R.string.link)
        )
        mTextViewTermsOfUse = root.findViewById(
            R.id.terms_of_use
        )
        AppUtils.setAccessibilityDescription(
            mTextViewTermsOfUse,
            getString(R.string.terms_of_use) + getString(R.string.link)
        )
        getString(R.string.terms_and_conditions)
        mTextViewSendVerificationCode = root.findViewById(
            R.id.send_verification_code
        )
        mInstituteLayout = root.findViewById(
            R.id.institute_layout
        )
        mEmailLoginLayout = root.findViewById(
            R.id.email_login_layout
        )
        mTextViewInstituteName = root.findViewById(
            R.id.institute_name
        )
        mTextViewInstituteCity = root.findViewById(
            R.id.institute_city
        )
        mListViewOrganizationData = root.findViewById(
            R.id.list_view
        )
        mLinearListView = root.findViewById(
            R.id.linear_list_view
        )
        mSelectInstituteName = root.findViewById(
            R.id.select_institute_name
        )
        mLinearOtp = root.findViewById(
            R.id.linear_otp
        )
        tvRegion = root.findViewById(
            R.id.tv_region
        )
        layoutRegion = root.findViewById(
            R.id.layout_region
        )
        ssoGoogleBtn = root.findViewById(
            R.id.sso_google_btn
        )
        ssoMicrosoftBtn = root.findViewById(
            R.id.sso_microsoft_btn
        )
    }

    /**
     * Builds the screen in a fixed order: views are bound, listeners attached, then region, text
     * watcher, links and focus are set up. Later steps read fields set by earlier ones, so
     * reordering them fails on unset lateinit fields. The database handle comes first because
     * saveCurrentRegion reads it.
     */
    override fun createContentView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater!!.inflate(
            R.layout.fragment_login_email, container,
            false
        )
        databaseHelperDashBoardInfo = DashboardDatabase.getInstance(activity)
        onViewCreated2(root)
        // Attaches the click listeners right after the views are bound.
        onPostResume()
        val mTitle = getString(R.string.log_in)
        setupActionBar(mTitle)
        saveCurrentRegion()
        IdentityCardPrefs().allowIdentityFields(
            activity,
            mPrefs
        )
        mEditTextVerificationInput.addTextChangedListener(this)
        AppUtils.setHintWithSubtext(
            activity, mEditTextVerificationInput,
            requireActivity().getString(R.string.email_address),
            requireActivity().getString(R.string.id123_mandatory_field)
        )
        setupLinks()
        updateLoginButtonDescription()
        ViewCompat.setAccessibilityHeading(toolbar, true)
        imm = requireActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        mEditTextVerificationInput.sendAccessibilityEvent(
            AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
        )
        // The 300 ms delay comes after the accessibility focus event sent just above.
        mEditTextVerificationInput.postDelayed({
            requestVerificationFocus()
        }, 300)
        // Clears the shared loading flag. Until an SSO callback sets it again, a region choice
        // starts an organization search rather than SSO auto-registration.
        BaseActivity2.loadingState.setLoading(false)
        AppUtils.printHashKey2(requireActivity())
        return root
    }

    /**
     * Sends taps on both buttons, the SSO login button, the input row, the region row and both SSO
     * provider buttons to onClick.
     */
    public override fun onPostResume() {
        mTextLoginButton.setOnClickListener(this)
        mTextRegisterButton.setOnClickListener(this)
        mViewVerificationInputRoot.setOnClickListener(this)
        mTextLoginButtonForSSO.setOnClickListener(this)
        layoutRegion.setOnClickListener(this)
        ssoGoogleBtn.setOnClickListener(this)
        ssoMicrosoftBtn.setOnClickListener(this)
    }

    /**
     * Every edit re-checks for an empty field and clears the input row's background resource; 0
     * means no background.
     */
    override fun afterTextChanged(s: Editable) {
        validateEmailField(activity, mEditTextVerificationInput)
        mViewVerificationInputRoot.setBackgroundResource(0)
    }

    /**
     * Only afterTextChanged does work; this callback and onTextChanged are empty.
     */
    override fun beforeTextChanged(
        s: CharSequence, start: Int, count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Error answer to the region request sent by saveEmailAndProceed. Codes in blockedCodes unlink
     * the device after a delay; any other code shows its mapped message in a snackbar.
     */
    @Subscribe
    fun getRegisteredRegionErrorEvent(registeredRegionsEvent: ErrorResult2) {
        if (ErrorMessages().blockedCodes
                .contains(registeredRegionsEvent.errorCode)
        ) {
            AppUtils.unlinkDeviceWithDelay(
                context, mPrefs,
                registeredRegionsEvent.errorCode, registeredRegionsEvent.errorMsg,
                mCoordinatorLayout
            )
        } else {
            AppUtils.showSnackbarInLayout(
                mCoordinatorLayout, ErrorMessages.getErrorMessage(
                    activity, registeredRegionsEvent.errorCode,
                    registeredRegionsEvent.errorMsg
                ), true
            )
        }
    }

    /**
     * Region answer to saveEmailAndProceed. Either way, the region list opens on top with this
     * fragment as its listener, and this view is hidden from accessibility until onRegionChosen or
     * onStart restores it. When the account already has registered regions, they are passed to the
     * list. The !! throws if accountRegions or its list is null.
     */
    @Subscribe
    fun getRegisteredRegionEvent(
        registeredRegionsEvent: RegistrationResult
    ) {
        if (registeredRegionsEvent.registrationResponseBody.accountRegions
                ?.registeredRegions!!.isEmpty()
        ) {
            requireView().importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            openFragment(
                RegionListFragment(this), RegionListFragment.TAG, Bundle(),
                resources.getString(R.string.region)
            )
        } else {
            requireView().importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            openRegionFragment(
                RegionListFragment(this), RegionListFragment.TAG, Bundle(),
                resources.getString(
                    R.string.region
                ),
                registeredRegionsEvent.registrationResponseBody.accountRegions
                    ?.registeredRegions!!, true
            )
        }
    }

    /**
     * Handles results from screens started here. Codes 33 (code entry and registration) and 26
     * close the whole sign-in activity with RESULT_OK when they succeed; other result codes are
     * ignored. Only code 33 records the one-time-code identity state first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            33, 26 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 33) AppUtils.setState(IdpType.OTP.value)
                    requireActivity().setResult(Activity.RESULT_OK)
                    // Unlocks the app before the activity finishes; the !! throws if no AppState
                    // instance exists.
                    val appState = AppState.instance!!
                    appState.isLocked = false
                    requireActivity().finish()
                }
            }

            // One-tap answer: the credential id is used as the email and its ID token is kept for
            // auto-registration. Loading is set to true before saveEmailAndProceed, so the later
            // region choice takes the SSO branch of onRegionChosen.
            RC_GOOGLE_SIGN_IN -> {
                try {
                    val credential = OneTapSignIn.oneTapClient.getSignInCredentialFromIntent(data)
                    BaseActivity2.loadingState.setLoading(true)
                    mSsoProvider = IdpType.GOOGLE.value!!
                    AppUtils.setState(mSsoProvider)
                    mGoogleIdToken = credential.googleIdToken
                    val email = credential.id
                    saveEmailAndProceed(email)
                } catch (e: ApiException) {
                    // Every failure here is only logged; a closed dialog also clears
                    // mOneTapEnabled.
                    when (e.statusCode) {
                        CommonStatusCodes.CANCELED -> {
                            Logger.forest.tag(TAG).info("One-tap dialog was closed.")
                            mOneTapEnabled = false
                        }

                        CommonStatusCodes.NETWORK_ERROR -> Logger.forest.tag(TAG)
                            .info("One-tap encountered a network error.")

                        else -> Logger.forest.tag(TAG).info(
                            "Couldn't get credential from result." +
                                    " (" + e.localizedMessage + ")"
                        )
                    }
                }
            }
        }
    }

    /**
     * Answer to autoRegisterSimple. A "success" status in any letter case stores the user and
     * device tokens and the dashboard flag, then finishes the activity. A locked app is unlocked
     * and, after 1000 ms, opens the terms screen for the first card of the first listed
     * organization; otherwise the native dashboard starts. Any other status is ignored.
     */
    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: RegisterSuccessEvent) {
        try {
            if (autoRegisterDataResponseEvent.registration.status
                    .equals("success", ignoreCase = true)
            ) {
                mPrefs.putString2(
                    activity, "USER_TOKEN",
                    autoRegisterDataResponseEvent.registration.userToken
                )
                mPrefs.putString2(
                    activity, "DEVICE_TOKEN",
                    autoRegisterDataResponseEvent.registration.deviceToken
                )
                mPrefs.putString2(activity, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                requireActivity().finish()
                val appState = AppState.instance!!
                if (appState.isLocked) {
                    val appStateLocked = AppState.instance!!
                    appStateLocked.isLocked = false
                    lifecycleScope.launch {
                        delay(1000)
                        AppUtils2.openTermsFragment(
                            CardTemplateListFragment(),
                            TAG,
                            requireActivity(),
                            Bundle(),
                            0,
                            organizationArrayList[0].cards[0].cardName,
                            organizationArrayList[0].cards[0].termsConditions,
                            organizationArrayList[0]
                        )
                    }
                } else {
                    requireActivity().startActivity(
                        Intent(
                            requireActivity(),
                            DashboardNativeActivity::class.java
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Logger.forest.tag(TAG).error(e)
        }
    }

    /**
     * Error answer to auto-registration. Blocked codes unlink the device, other codes show the
     * mapped message in a plain snackbar, and exceptions are only logged.
     */
    @Subscribe
    fun onAutoRegistrationEventError(
        autoRegisterDataErrorEvent:
        AutoRegisterDataErrorEvent
    ) {
        try {
            if (ErrorMessages().blockedCodes
                    .contains(
                        autoRegisterDataErrorEvent.code
                    )
            ) {
                AppUtils.unlinkDeviceWithDelay(
                    context, mPrefs,
                    autoRegisterDataErrorEvent.code,
                    autoRegisterDataErrorEvent.message,
                    mCoordinatorLayout
                )
            } else {
                val errorMessage =
                    ErrorMessages.getErrorMessage(
                        activity,
                        autoRegisterDataErrorEvent.code, autoRegisterDataErrorEvent.message
                    )
                AppUtils.showSnackbar(
                    errorMessage,
                    activity, true
                )
            }
        } catch (e: Exception) {
            Logger.forest.tag(TAG).error(e)
        }
    }

    /**
     * First half of the login call. It records whether the action registers, logs an "attempt"
     * analytics event, parks every argument in fields and requests an integrity token. The actual
     * request leaves from onResult when the token returns, which is why the fields must be set
     * first.
     */
    private fun startLoginRequest(
        app: String, appVersion: String, appType: String, authToken: String,
        action: String, deviceId: String, deviceModel: String
    ) {
        val logEventName: String
        // "register" in any letter case picks the registration event and sets the flag; every
        // other action, such as "restore", counts as a login.
        if (action.equals("register", ignoreCase = true)) {
            mIsRegisterAction = true
            logEventName = AnalyticsTracker.EVENT_REGISTRATION
        } else {
            mIsRegisterAction = false
            logEventName = AnalyticsTracker.EVENT_LOGIN
        }
        AnalyticsTracker.logEvent(logEventName, "status", "attempt")
        mApp = app
        mAppVersion = appVersion
        mAppType = appType
        mAuthToken = authToken
        mAction = action
        mDeviceId = deviceId
        mDeviceModel = deviceModel
        PlayIntegrityApi.requestIntegrityToken(
            requireContext(), this
        )
    }

    /**
     * Shared entry for typed and SSO addresses. It stores the email and a from-login flag,
     * encrypts the email, and sends both encrypted parts with device details and a cipher label in
     * the region request. The answer reaches getRegisteredRegionEvent or
     * getRegisteredRegionErrorEvent.
     */
    private fun saveEmailAndProceed(email: String) {
        try {
            mPrefs.putString2(activity, "EMAIL_ID", email)
            mPrefs.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)
            // The encrypted value holds two parts separated by "|"
            val encryptedParts = mCipher.encrypt(email)!!.split("|")
            // Devices above VERSION_CODES.O (API 26) send "aes-256-gcm", and API 26 or lower send
            // "aes-gcm"; for example, SDK 28 sends "aes-256-gcm".
            val algorithm: String = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                "aes-256-gcm"
            } else {
                "aes-gcm"
            }
            mRegistrationApi.requestKeyRegistration(
                requireContext(), encryptedParts[0],
                "professionalid123",
                AppUtils.getAppVersion(requireContext(), false),
                resources.getString(R.string.app_type),
                resources.getString(R.string.app_type),
                Build.MANUFACTURER, DeviceIdProvider().getDeviceId(requireContext()),
                Build.MODEL, this, algorithm, encryptedParts[1]
            )
        } catch (e: ApiException) {
            Logger.forest.tag(TAG).error(e)
        }
    }

    /**
     * Callback for the Microsoft sign-in started in onClick. On success it records the provider,
     * sets the loading flag so onRegionChosen auto-registers, keeps the account and its ID token,
     * continues with the account username as the email, then signs out. onCancel does nothing.
     */
    private fun createMicrosoftCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                try {
                    Logger.forest.tag(TAG).info(
                        "%s: onSuccess",
                        LogTag.ONE_TAP_SIGN_IN.value
                    )
                    mSsoProvider = IdpType.MICROSOFT.value!!
                    AppUtils.setState(mSsoProvider)
                    BaseActivity2.loadingState.setLoading(true)
                    OneTapSignIn.mAccount = authenticationResult.account
                    // The Microsoft token goes into the same field a Google token would use, so
                    // auto-registration reads one field for either provider.
                    mGoogleIdToken = OneTapSignIn.mAccount!!.idToken
                    val email = OneTapSignIn.mAccount!!.username
                    saveEmailAndProceed(email)
                    // Signs out as soon as the email has been taken; onError below handles a
                    // client error saying an account is already signed in the same way.
                    OneTapSignIn.signOut2()
                } catch (e: Exception) {
                    Logger.forest.tag(TAG).debug(
                        "%s: Error_Catch: %s",
                        LogTag.ONE_TAP_SIGN_IN.value, e.message
                    )
                }
            }

            /**
             * Logs the error and, for a client error whose message mentions "already signed in",
             * signs out so the next attempt starts without a cached account. Every error ends with
             * the generic retry snackbar.
             */
            override fun onError(exception: MsalException) {
                Logger.forest.tag(TAG).debug(
                    "%s: onError: %s",
                    LogTag.ONE_TAP_SIGN_IN.value,
                    exception.localizedMessage
                )
                if (exception is MsalClientException) {
                    if (exception.message!!.contains(
                            "already signed in",
                            ignoreCase = true
                        )
                    ) {
                        OneTapSignIn.signOut2()
                    }
                } else if (exception is MsalServiceException) {
                    Logger.forest.tag(TAG).debug(
                        "%s: onError: %s",
                        LogTag.ONE_TAP_SIGN_IN.value,
                        exception.localizedMessage
                    )
                }
                AppUtils.showSnackbarInLayout(
                    mCoordinatorLayout,
                    getString(R.string.oops_something_went_wrong_try_again), true
                )
            }

            override fun onCancel() {

            }
        }
    }

    /**
     * Second half of startLoginRequest: sends the parked fields and the integrity token to
     * authenticateUser in the stored region. The token can arrive after the fragment has detached,
     * so a null context falls back to the application instance. Errors are only logged, and
     * success reaches onAuthenticationEvent.
     */
    override fun onResult(integrityToken: String) {
        try {
            val context: Context? = if (context != null) {
                context
            } else {
                Id123Application.getInstance()
            }
            mApiService.authenticateUser(
                context, mApp, mAppVersion,
                mAppType, mAuthToken, mAction, mDeviceId, "Android", mDeviceModel,
                "Android", this, integrityToken, mPrefs.getString2(context, "CURRENT_REGION")
            )
        } catch (e: Exception) {
            Logger.forest.tag(TAG).logException(e)
        }
    }

    /**
     * When the login or register button is pressed, empty input and invalid email each show a
     * snackbar, announce it, and move accessibility focus back to the field after 3000 ms. Only a
     * valid email reaches saveEmailAndProceed; register first checks that no account has it.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.login_button, R.id.register_button -> {
                // The flag set here is read only later, in onServerEvent, after the region and
                // organization steps have run.
                mCheckingAccount = view.id == R.id.register_button
                AppUtils.hideSoftInput(activity, view)
                if (mEditTextVerificationInput.text.toString().isEmpty()) {
                    AppUtils.showSnackbarInLayout(
                        mCoordinatorLayout,
                        requireActivity().resources.getString(R.string.please_enter_email), true
                    )
                    mCoordinatorLayout.announceForAccessibility(
                        requireActivity().resources.getString(R.string.please_enter_email)
                    )
                    val handlerEmptyInput = Handler()
                    handlerEmptyInput
                        .postDelayed({ notifyEmptyInput() }, 3000)
                } else if (mEditTextVerificationInput.text
                        .toString().isNotEmpty()
                ) {
                    if (AppUtils.isValidEmail(
                            activity,
                            mEditTextVerificationInput.text.toString()
                        )
                    ) {
                        saveEmailAndProceed(
                            mEditTextVerificationInput.text.toString()
                        )
                    } else {
                        AppUtils.showSnackbarInLayout(
                            mCoordinatorLayout,
                            requireActivity().resources.getString(R.string.please_enter_valid_email_id), true
                        )
                        mCoordinatorLayout.announceForAccessibility(
                            requireActivity().resources.getString(R.string.please_enter_valid_email_id)
                        )
                        val handlerInvalidInput = Handler()
                        handlerInvalidInput
                            .postDelayed({ notifyInvalidInput() }, 3000)
                    }
                }
            }

            // Opens the shown organization's SSO address, which is null until an organization has
            // been shown.
            R.id.login_button_for_sso -> AppUtils.openUrlOrStore(
                activity,
                mSsoUrl
            )

            // Disables the button briefly and asks the one-tap client to begin sign-in. On
            // success, the pending intent is launched with RC_GOOGLE_SIGN_IN so the result comes
            // back to onActivityResult here. The listeners are tied to the activity, so the Tasks
            // API drops them when it stops.
            R.id.sso_google_btn -> {
                AppUtils.disableViewBriefly(ssoGoogleBtn)
                val mTask = OneTapSignIn.oneTapClient
                    .beginSignIn(OneTapSignIn.signInRequest)
                mTask.addOnSuccessListener(requireActivity()) { result ->
                        try {
                            Logger.forest.tag(TAG).info(
                                "%s: addOnSuccessListener",
                                LogTag.ONE_TAP_SIGN_IN.value
                            )
                            startIntentSenderForResult(
                                result.pendingIntent.intentSender, RC_GOOGLE_SIGN_IN,
                                null, 0,
                                0, 0, null
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            Logger.forest.tag(TAG).debug(
                                "%s: Error_Catch: %s",
                                LogTag.ONE_TAP_SIGN_IN.value, e.localizedMessage
                            )
                        }
                    }
                    .addOnFailureListener(requireActivity()) { e -> onSignInFailure(e) }
            }

            // Starts Microsoft sign-in when the client is ready. Otherwise it starts initialising
            // the client and shows a retry toast, so a later tap can go through once
            // initialisation is done.
            R.id.sso_microsoft_btn -> {
                AppUtils.disableViewBriefly(ssoMicrosoftBtn)
                if (OneTapSignIn.isInitialized()) {
                    OneTapSignIn.singleAccountApp.signIn(
                        requireActivity(), null,
                        getScopes(),
                        createMicrosoftCallback()
                    )
                } else {
                    OneTapSignIn.initSingleAccountApp(requireContext())
                    Toast.makeText(
                        requireContext(),
                        requireContext().getString(R.string.oops_something_went_wrong_try_again),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // The region row opens the full region list, without a registered-region filter.
            R.id.layout_region -> openFragment(
                RegionListFragment(this), RegionListFragment.TAG,
                Bundle(), resources.getString(R.string.region)
            )

            R.id.text_contact_sales -> {
                AppUtils.openUrlOrStore(
                    context,
                    "https://company.example/app/contact-sales"
                )
            }

            // Tapping anywhere on the input row shows the keyboard for the email field.
            R.id.view_verification_input_root -> imm.showSoftInput(
                mEditTextVerificationInput,
                InputMethodManager.SHOW_IMPLICIT
            )
        }
    }

    /**
     * Removes the value stored under GSANDMS_TOKEN when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mPrefs.remove2(activity, "GSANDMS_TOKEN")
    }

    public override fun onResume() {
        super.onResume()
        BaseActivity2.loadingState.isLoading
    }

    /**
     * Organization list tap; the int is used as a row position in the last search response.
     */
    override fun onItemSelected(viewId: Int) {
        showOrganisationOptions(viewId, mOrganisationResponseEvent)
    }

    /**
     * Error answer to the account lookup sent by requestEmailOtp. Blocked codes unlink the device;
     * otherwise the top back-stack entry is popped and the mapped message shown.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        if (ErrorMessages().blockedCodes
                .contains(
                        loginEmailDataErrorEvent.code
                )
        ) {
            AppUtils.unlinkDeviceWithDelay(
                context, mPrefs,
                loginEmailDataErrorEvent.code, loginEmailDataErrorEvent.message,
                mCoordinatorLayout
            )
        } else {
            activity?.supportFragmentManager?.popBackStackImmediate()
            AppUtils.showSnackbarInLayout(
                mCoordinatorLayout, ErrorMessages.getErrorMessage(
                    activity,
                    loginEmailDataErrorEvent.code, loginEmailDataErrorEvent.message
                ), true
            )
        }
    }

    /**
     * Answer to requestEmailOtp. It stores the auth token, also as the integrity request hash, and
     * the photo, and sets the granted flag when no name came back. In the register flow it checks
     * alreadyExists; in the login flow "false" reports that no account exists. Any other value
     * saves the returned credentials and continues with a "restore" login.
     */
    @Subscribe
    @SuppressLint("StringFormatInvalid")
    fun onServerEvent(loginEmailDataResponseEvent: CheckUserSuccess) {
        val data = loginEmailDataResponseEvent.response.data
        // Set before any branch below can call startLoginRequest and request an integrity token.
        PlayIntegrityApi.requestHash = data.authToken
        mPrefs.putString2(activity, "AUTH_TOKEN", data.authToken)
        // A null, empty or literal "null" name in any letter case sets the granted flag.
        if (data.name == null || data.name.isEmpty() || data.name.equals(
                "null",
                ignoreCase = true
            )
        ) {
            val appState = AppState.instance!!
            appState.granted = true
        }
        // The same three checks decide between storing the photo and removing one left from an
        // earlier sign-in.
        if (data.photo != null && data.photo.isNotEmpty() && !data
                .photo.equals("null", ignoreCase = true)
        ) {
            mPrefs.putString2(
                activity, "USER_PROFILE_PHOTO",
                data.photo
            )
        } else {
            mPrefs.remove2(activity, "USER_PROFILE_PHOTO")
        }
        if (mCheckingAccount) {
            val alreadyExist = data.alreadyExists
                .equals("true", ignoreCase = true)
            // If the account exists, a dialog opens whose onCancel callback signs in to that
            // account with "restore", while onDone does nothing. Otherwise RegistrationActivity
            // opens with the email under request code 33, which onActivityResult handles.
            if (alreadyExist) {
                AppDialogs(
                    activity,
                    requireActivity().resources.getString(R.string.oops_title),
                    requireActivity().resources
                        .getString(R.string.an_account_already_exist) +
                            requireActivity().resources
                                .getString(
                                    R.string.please_try_registered_with_different,
                                    mEditTextVerificationInput.text.toString()
                                ),
                    requireActivity().resources.getString(R.string.yes_continue),
                    requireActivity().resources.getString(R.string.no_cancel),
                    object : DialogListener {
                        override fun onCancel() {
                            val appVersion: String = AppUtils.getAppVersion(activity, false)
                            val appType: String = requireActivity().resources
                                .getString(R.string.app_type)
                            val deviceId: String = DeviceIdProvider().getDeviceId(activity)
                            val deviceModel: String = AppUtils.getDeviceName()
                            startLoginRequest(
                                "professionalid123",
                                appVersion,
                                appType,
                                loginEmailDataResponseEvent.response.data.authToken,
                                "restore", deviceId, deviceModel
                            )
                        }

                        override fun onDone() {}
                        override fun onResult(
                            i: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }

                        override fun onMessage(input: CharSequence) {}
                    })
            } else {
                AppUtils.startActivityForResultWithStrings(
                    activity, RegistrationActivity::class.java, Bundle(),
                    "EMAIL_ID_REGISTRATION", mEditTextVerificationInput.text.toString(), 33, true
                )
            }
        } else if (data.alreadyExists
                .equals("false", ignoreCase = true)
        ) {
            AppDialogs(
                activity,
                requireActivity().resources.getString(R.string.account_found),
                requireActivity().resources
                    .getString(R.string.an_account_does_not_exist),
                requireActivity().resources.getString(R.string.ok),
                object : DialogListener {
                    override fun onCancel() {
                        activity?.supportFragmentManager?.popBackStackImmediate()
                    }

                    override fun onDone() {
                        activity?.supportFragmentManager?.popBackStackImmediate()
                    }

                    override fun onResult(
                        i: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }

                    override fun onMessage(input: CharSequence) {}
                })
        } else {
            // Existing account in the login flow: the returned data is saved before the "restore"
            // login starts.
            saveUserCredentials(loginEmailDataResponseEvent, mPrefs)
            val appVersion: String = AppUtils.getAppVersion(activity, false)
            val appType: String = requireActivity().resources.getString(R.string.app_type)
            val authToken = data.authToken
            val deviceId: String = DeviceIdProvider().getDeviceId(activity)
            val deviceModel: String = AppUtils.getDeviceName()
            startLoginRequest(
                "professionalid123", appVersion,
                appType,
                authToken, "restore", deviceId, deviceModel
            )
        }
    }

    /**
     * Answer to authenticateUser. On "success" it stores the email and from-login flag, then opens
     * the code-entry screen with request code 33 and IS_NOT_REGISTERED taken from
     * mIsRegisterAction. The OTP timestamp and login sign-in type are passed only when the server
     * sent a non-empty timestamp. Other statuses are ignored.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        val status = authenticateEmailResponseEvent.response.status
        if (status.equals("success", ignoreCase = true)) {
            mPrefs.putString2(activity, "EMAIL_ID", mEditTextVerificationInput.text.toString())
            mPrefs.putBoolean(activity, "IS_FROM_LOGIN_EMAIL", true)
            val args = Bundle()
            if (authenticateEmailResponseEvent.response.otpTimeStamp != null &&
                authenticateEmailResponseEvent.response.otpTimeStamp!!.isNotEmpty()
            ) {
                args.putString(
                    "OTP_TIME_STAMP", authenticateEmailResponseEvent.response.otpTimeStamp
                )
                args.putString("SIGN_IN_TYPE", AuthMode.LOGIN.value)
            }
            AppUtils.startActivityForResultBooleans(
                activity, EmailVerifyCodeActivity::class.java, args,
                "IS_NOT_REGISTERED", mIsRegisterAction, "IS_FROM_DEEP_LINKING",
                false, 33, true
            )
        }
    }

    /**
     * Error answer to authenticateUser. Blocked codes unlink the device; other codes show the
     * mapped message.
     */
    @Subscribe
    fun onAuthenticationEventError(
        authenticateEmailErrorEvent:
        AuthenticateEmailErrorEvent
    ) {
        if (ErrorMessages().blockedCodes
                .contains(
                        authenticateEmailErrorEvent.code
                )
        ) {
            AppUtils.unlinkDeviceWithDelay(
                context, mPrefs,
                authenticateEmailErrorEvent.code, authenticateEmailErrorEvent.message,
                mCoordinatorLayout
            )
        } else {
            AppUtils.showSnackbarInLayout(
                mCoordinatorLayout, ErrorMessages.getErrorMessage(
                    activity, authenticateEmailErrorEvent.code,
                    authenticateEmailErrorEvent.message
                ), true
            )
        }
    }

    /**
     * Organization search error. Unlike the other handlers, this one checks alternateCodes and
     * shows the server's own message rather than a mapped one.
     */
    @Subscribe
    fun onOrganisationErrorEvent(organisationErrorEvent: OrganizationErrorEvent) {
        if (ErrorMessages().alternateCodes
                .contains(organisationErrorEvent.code)
        ) {
            AppUtils.unlinkDeviceWithDelay(
                activity, mPrefs,
                organisationErrorEvent.code, organisationErrorEvent.message,
                mCoordinatorLayout
            )
        } else {
            AppUtils.showSnackbar(
                organisationErrorEvent.message,
                activity, true
            )
        }
    }

    /**
     * Organization search answer, stored for later list taps. When the status is success, the
     * result count decides the path: 0 falls back to the email account lookup, 1 shows that
     * institution directly, and more show a selection list. A non-success status does nothing.
     */
    @Subscribe
    fun onOrganisationResponseEvent(
        organisationResponseEvent:
        OrganizationSearchEvent
    ) {
        mOrganisationResponseEvent = organisationResponseEvent
        if (organisationResponseEvent
                .response.status.equals(
                    "success", ignoreCase = true
                )
        ) {
            when (organisationResponseEvent.response.organizations.size) {
                0 -> {
                    requestEmailOtp(
                        activity, "professionalid123",
                        AppUtils.getAppVersion(activity, false),
                        requireActivity().resources
                            .getString(R.string.app_type),
                        mEditTextVerificationInput.text.toString(),
                        DeviceIdProvider().getDeviceId(activity)
                    )
                }

                1 -> {
                    // Pops the top back-stack entry before the institution is shown in this
                    // screen.
                    activity?.supportFragmentManager?.popBackStackImmediate()
                    mSsoUrl = AppUtils.buildSsoSignInUrlFromEvent(
                        activity, 0,
                        organisationResponseEvent, mPrefs
                    )
                    val organization = organisationResponseEvent.response.organizations[0]
                    mLoginRequired = organization.isLoginRequired
                    if (mLoginRequired) {
                        mLinearOtp.visibility = View.GONE
                    } else {
                        mLinearOtp.visibility = View.VISIBLE
                    }
                    mInstituteLayout.visibility = View.VISIBLE
                    mLinearListView.visibility = View.GONE
                    mListViewOrganizationData.visibility = View.GONE
                    mEmailLoginLayout.visibility = View.GONE
                    mTextViewInstituteName.text = organization.name
                    // Empty parts are dropped along with their separator, so city Leeds, no state
                    // and country UK gives "Leeds, UK".
                    val city = if (!AppUtils.isNullOrEmpty(organization.city))
                        organization.city + ", "
                    else
                        ""
                    val state = if (!AppUtils.isNullOrEmpty(organization.state))
                        organization.state + ", "
                    else
                        ""
                    val country = if (!AppUtils.isNullOrEmpty(organization.country))
                        organization.country
                    else
                        ""
                    val organizationLocation = city + state + country
                    mTextViewInstituteCity.text = organizationLocation
                }

                else -> {
                    // Two or more results: the lists are refilled and the list view replaces the
                    // institute and email layouts. Three organizations give three rows, and a
                    // tapped row comes back through onItemSelected because this fragment is the
                    // adapter's listener.
                    activity?.supportFragmentManager?.popBackStackImmediate()
                    mOrganizationData.clear()
                    organizationArrayList.clear()
                    val appState = AppState.instance!!
                    // Sets the sent and confirmed flags on the shared AppState before the list is
                    // shown.
                    appState.sent = true
                    val appStateConfirmed = AppState.instance!!
                    appStateConfirmed.isConfirmed = true
                    mLinearListView.visibility = View.VISIBLE
                    mListViewOrganizationData.visibility = View.VISIBLE
                    mInstituteLayout.visibility = View.GONE
                    mEmailLoginLayout.visibility = View.GONE
                    mOrganizationData
                        .addAll(organisationResponseEvent.response.organizations)
                    organizationArrayList.clear()
                    organizationArrayList.addAll(mOrganizationData)
                    val mTitle: String =
                        requireActivity().resources.getString(R.string.select_your) + " " +
                                requireActivity().resources.getString(R.string.institution)
                    AppUtils.setAccessibilityDescription(
                        mSelectInstituteName,
                        mTitle + getString(R.string.Heading)
                    )
                    mSelectInstituteName.text = mTitle
                    val mAdapter = OrganisationAdapter(
                        activity, organizationArrayList, "",
                        this, null
                    )
                    mListViewOrganizationData.adapter = mAdapter
                }
            }
        }
    }

    /**
     * Region list callback. It restores accessibility, saves the region as both current and
     * default, and updates the label when the database has a name for it. With no SSO pending and
     * an "@" in the input, it searches organizations by domain; with SSO pending, it
     * auto-registers with the provider token; otherwise it does nothing else. Any exception clears
     * loading, re-initialises preferences and shows a toast.
     */
    override fun onRegionChosen(region: Region) {
        try {
            requireView().importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            this.region = region
            if (databaseHelperDashBoardInfo
                    .getRegionByAbbr(
                            region.abbr
                    ).name != null
            ) {
                tvRegion.text = databaseHelperDashBoardInfo
                    .getRegionByAbbr(
                            region.abbr
                    ).name
            }
            mPrefs.putString2(context, "CURRENT_REGION", region.abbr)
            mPrefs.putString2(context, "DEFAULT_REGION", region.abbr)
            // Without a pending SSO sign-in, look up organizations by the email domain
            if (!BaseActivity2.loadingState.isLoading && mEditTextVerificationInput.text.contains("@")) {
                val mOrganizationRequest = OrganizationRequest()
                mOrganizationRequest.isLoginRequired = true
                // The domain is the second piece after splitting on every "@": "a@b" gives "b",
                // and "a@b@c" also gives "b".
                mOrganizationRequest.domain = "@".toRegex().split(
                    mEditTextVerificationInput.text.toString(), 0
                ).toTypedArray()[1]
                val appType: String = requireActivity().resources.getString(R.string.app_type)
                val appTypeVersion: String = requireActivity().resources.getString(R.string.app_type)
                val appVersion: String = AppUtils.getAppVersion(activity, false)
                val deviceModel: String = Build.MODEL
                val manufacturer: String = Build.MANUFACTURER
                startRegistrationFlow(
                    activity,
                    appType,
                    appTypeVersion,
                    "professionalid123",
                    appVersion,
                    deviceModel,
                    mOrganizationRequest, "10", "0",
                    manufacturer
                )
            } else if (BaseActivity2.loadingState.isLoading) {
                // Auto-registers with the SSO token, the "sso" marker and the provider; the answer
                // reaches onAutoRegistrationEvent or onAutoRegistrationEventError.
                try {
                    mApiService.autoRegisterSimple(
                        context, "professionalid123",
                        AppUtils.getAppVersion(activity, false),
                        requireActivity().resources.getString(R.string.app_type), mGoogleIdToken,
                        DeviceIdProvider().getDeviceId(activity), "Android", AppUtils.getDeviceName(),
                        "Android", this, mPrefs.getString2(context, "CURRENT_REGION"), "sso",
                        mSsoProvider
                    )
                } catch (e1: Exception) {
                    Logger.forest.tag(TAG).error(e1)
                }
            }
        } catch (e: Exception) {
            BaseActivity2.loadingState.setLoading(false)
            mPrefs.initPreferences(context)
            Toast.makeText(
                context,
                "Something went wrong!, please try again.",
                Toast.LENGTH_SHORT
            ).show()
            Logger.forest.tag(TAG).error(e)
        }
    }

    /**
     * Each start makes this view visible to accessibility again and announces it with a focus
     * event.
     */
    override fun onStart() {
        super.onStart()
        requireView().importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        requireView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }


    /**
     * View references bound in onViewCreated2; touching any of them before createContentView has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mEditTextVerificationInput: EditText
    private lateinit var mListViewOrganizationData: ListView
    private lateinit var mTextViewInstituteName: TextView
    private lateinit var tvRegion: TextView
    /**
     * Dashboard database opened in createContentView and used for region name lookups.
     */
    private lateinit var databaseHelperDashBoardInfo: DashboardDatabase
    /**
     * Input method manager fetched in createContentView; onClick uses it to show the keyboard.
     */
    private lateinit var imm: InputMethodManager
    private lateinit var mTextRegisterButton: TextView
    private lateinit var mTextLoginButton: TextView
    private lateinit var mTextViewByClickNext: TextView
    private lateinit var mTextViewSendVerificationCode: TextView
    private lateinit var mTextAboutTheApp: TextView
    private lateinit var mTextViewTermsOfUse: TextView
    private lateinit var mTextViewPrivacyPolicy: TextView
    private lateinit var mViewVerificationInputRoot: LinearLayout
    private lateinit var mTextViewInstituteCity: TextView
    private lateinit var mTextLoginButtonForSSO: TextView
    private lateinit var mInstituteLayout: LinearLayout
    private lateinit var mEmailLoginLayout: LinearLayout
    private lateinit var mSelectInstituteName: TextView
    private lateinit var mLinearListView: LinearLayout
    private lateinit var mLinearOtp: LinearLayout
    private lateinit var layoutRegion: RelativeLayout
    private lateinit var ssoGoogleBtn: TextView
    private lateinit var ssoMicrosoftBtn: TextView
    companion object {
        /**
         * Log tag, also used as the back-stack name when the terms screen opens after
         * auto-registration.
         */
        @JvmField
        val TAG = "LoginEmailFragment"
    }
}
