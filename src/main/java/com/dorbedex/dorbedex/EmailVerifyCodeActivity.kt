/*
 * Runs the screen where a user submits a six-character emailed code, typed or taken from a link,
 * and routes the server's answer to login, registration, region switching, unlinking or a
 * dashboard sync. A code arrives by typing (auto-submit at six characters), the verify button, the
 * Enter key or an otp link handled in onNewIntent, and verifyOtp sends it through requestVerify,
 * whose reply comes back as an Otto event. A resend goes through checkUser, onServerEvent,
 * startRegistrationFlow or startUnlinkFlow, an integrity token in onResult, then authenticateUser,
 * whose success handlers restart the expiry timer kept in pendingNavigation. State is shared
 * through intent-derived fields, SecurePreferences keys and the AppFlags and AppState flags.
 */
package com.dorbedex.dorbedex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import com.utilities.OtpEditText

import io.id123.professionalid.R

import kotlinx.coroutines.launch

import timber.log.Timber

import com.squareup.otto.Subscribe

import model.Organization

import app.account.AuthPresenter
import app.account.AuthSuccessEvent
import app.account.AuthenticateEmailErrorEvent
import app.account.CheckUserSuccess
import app.account.PlayIntegrityApi as EmailVerificationManager
import app.account.IdpType
import app.account.LoginEmailDataErrorEvent

import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse

import app.analytics.AnalyticsTracker
import app.analytics.BuildInfoTracker

import app.card2.CardDetailFormFragment
import app.card2.CardEditFragment
import app.card2.CardFormFragment2
import app.card2.CreateCardAddSignatureFieldFragment

import app.dashboard.db.DashboardDatabase

import app.dashboard2.DashboardErrorEvent
import app.dashboard2.DashboardInteractor
import app.dashboard2.SyncSuccessEvent

import app.email.AddAlternateEmailFragment
import app.email.ProfileFragment

import app.card.UserProfile as Profile

import app.prefs.SecurePreferences

import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppDialogs
import app.util.AppState as AppFlags
import app.util.AppUtils
import app.util.AuthMode
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.FakeStyleTypefaceSpan
import app.util.LanguageHelper
import app.util.LogTags as LifecycleLogs
import app.util.ResultCallback
import app.util.TwoButtonDialogFragment

import app.verify.VerifyDataHolder
import app.verify.VerifyUserManager
import app.verify.VerifyUserResult

import kotlinx.coroutines.Dispatchers

class EmailVerifyCodeActivity : BaseActivity(), View.OnKeyListener,
    TextWatcher, View.OnClickListener,
    EmailVerificationManager.IntegrityTokenCallback {
    /**
     * mApp through mDeviceToken are filled by startRegistrationFlow or startUnlinkFlow and read
     * back in onResult when the integrity token arrives; being lateinit, each throws if read
     * before one of those flows has set it.
     */
    private lateinit var mApp: String
    private lateinit var mAppType: String
    /**
     * Token from the launching intent's AUTH_TOKEN extra, set in readIntentExtras. verifyOtp uses
     * it first and falls back to the AUTH_TOKEN preference only while it is null;
     * startRegistrationFlow also hands it to EmailVerificationManager.
     */
    private var authToken: String? = null
    private lateinit var mAppVersion: String
    /**
     * From the IS_NOT_REGISTERED extra; it picks the Register analytics action, the registration
     * analytics map on failure, and the security-tip dialog after a first successful verification.
     */
    private var isNotRegistered = false
    /**
     * From the IS_FROM_DEEP_LINKING extra. When true, the email-client popup is not shown on
     * start, and a first successful verification returns OK to the caller instead of opening the
     * dashboard.
     */
    private var isFromDeepLinking = false
    /**
     * Taken from TEMP_ALTERNATE_EMAIL_ADDRESS. When non-empty it replaces the EMAIL_ID preference
     * in the on-screen message and the unlink resend notice, and it is the value sent by the
     * alternate-email unlink flows.
     */
    private var alternateEmail: String = ""
    /**
     * Expiry timestamp text from the OTP_TIME_STAMP extra; when non-empty, onIntentReceived starts
     * the expiry timer from it.
     */
    private var otpTimeStamp: String = ""
    /**
     * Value the unlink request acts on, such as the card id, alternate email or device id chosen
     * in onServerEvent; only startUnlinkFlow sets it and only the unlink branch of onResult reads
     * it.
     */
    private lateinit var mValue: String
    /**
     * Compared in scheduleNavigation against AuthMode values to choose where the screen goes when
     * the code expires.
     */
    private var signInType: String = ""
    /**
     * Set once a six-character link code has been submitted. While true, afterTextChanged no
     * longer auto-submits, so the setText used for the link code does not send it a second time;
     * it is never cleared, so later typed codes need the button or Enter.
     */
    private var isOtpFromLink: Boolean = false
    /**
     * Token sent to authenticateUser, taken from the check-user reply's accountInfo.
     */
    private lateinit var mAuthToken: String
    /**
     * Its eventName is sent as the action of authenticateUser, for example REGISTER, RESTORE or
     * UNLINK_DEVICE.
     */
    private lateinit var mAction: AnalyticsEvent
    private lateinit var mDeviceId: String
    /**
     * Set only by startRegistrationFlow and read only in the non-unlink branch of onResult.
     */
    private lateinit var mDeviceModel: String
    /**
     * mUserToken and mDeviceToken come from the USER_TOKEN and DEVICE_TOKEN preferences and are
     * set only by startUnlinkFlow, for the unlink branch of onResult.
     */
    private lateinit var mUserToken: String
    private lateinit var mDeviceToken: String
    /**
     * Chooses which client onResult calls: true after startUnlinkFlow, false after
     * startRegistrationFlow.
     */
    private var isUnlinkFlow = false
    private var isNewUser = false
    /**
     * Guards requestVerify against a second submission while one is in flight, for example the
     * auto-submit at six characters followed by Enter. Only the two verify event handlers clear
     * it, so if neither event arrives, later submissions from this instance are ignored.
     */
    private var isRequestInProgress = false

    /**
     * Main-looper handler, so the expiry runnable runs on the main thread where it can start
     * activities and call onBackPressed.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The expiry runnable most recently built by scheduleNavigation. Handlers that restart the
     * timer remove the previous one first, so at most one stays posted.
     */
    private var pendingNavigation: Runnable? = null

    companion object {
        /**
         * Set to true in onPause. Held in the companion object, so it is shared by every instance
         * of this activity and keeps its value after one is destroyed.
         */
        private var isPaused = false
    }

    /**
     * Analytics payloads, one per event kind. onVerifyEmailErrorEvent fills status and cause in
     * exactly one of the first four, and success paths add their own keys before logging.
     */
    private val loginTrackingParams = HashMap<String, Any>()
    private val registrationTrackingParams = HashMap<String, Any>()
    private val deviceTrackingParams = HashMap<String, Any>()
    private val cardTrackingParams = HashMap<String, Any>()
    /**
     * Payload for resend analytics: the resend dialog sets action, and the authenticate and unlink
     * handlers add status, plus cause on failure, before logging EVENT_RESEND_OTP.
     */
    private val analyticsParams = HashMap<String, Any>()
    /**
     * Tag of the screen that opened this one, from the CLASS_TAG extra or, when reading extras
     * throws, derived from the link's action parameter. It decides which unlink action a resend
     * starts and which analytics event a failure is logged under.
     */
    private var classTag = ""

    /**
     * UI handles
     */
    private lateinit var tVerifyButton: TextView
    /**
     * This activity is the field's key listener and text watcher, so typing six characters or
     * pressing Enter submits through verifyOtp.
     */
    private lateinit var eVerifyEdit: OtpEditText

    /**
     * Tapping this wrapper, like tapping the field, asks for the soft keyboard in onClick.
     */
    private lateinit var mLayoutVerificationInputRoot: LinearLayout
    /**
     * setupResendText appends its styled text, and tapping it opens the resend dialog in onClick.
     */
    private lateinit var tNotReceivedCode: TextView

    private lateinit var resendTimerView: TextView
    private lateinit var textEmailVerify: TextView

    /**
     * Keyboard helper
     */
    private lateinit var imm: InputMethodManager

    /**
     * Used to show message at particular layout
     */
    lateinit var coordinatorLayout: CoordinatorLayout

    /**
     * Action bar
     */
    lateinit var toolbar: Toolbar

    /**
     * Relative layout parent
     */
    private lateinit var relativeLayoutParent: RelativeLayout
    /**
     * With relativeLayoutParent, the container of the email-client popup; both are hidden when a
     * link code is used and on every pause.
     */
    private lateinit var mLinearLayoutParent: LinearLayout

    /**
     * Database
     */
    private lateinit var databaseHelperDashBoardInfo: DashboardDatabase

    /**
     * Api calls
     */
    private var verifyApi = VerifyUserManager()
    /**
     * Single preference store for every key read and written here, shared by all handlers and
     * flows in this class.
     */
    private var prefs = SecurePreferences()
    /**
     * Serves checkUser for resends and authenticateUser for the register and restore flows.
     */
    private var loginApi = AuthPresenter()
    /**
     * Used only by the unlink branch of onResult.
     */
    private var unlinkApi = SessionApiClient()
    /**
     * Syncs dashboard data after verification; its results are handled by the SyncSuccessEvent and
     * DashboardErrorEvent handlers.
     */
    private var dashboardApi = DashboardInteractor()

    override fun getLayoutId() = R.layout.activity_container_email_verification

    /**
     * Sets up the screen from the launching intent and relies on the views bound in init, since
     * each lateinit view throws before binding and the whole body sits inside one try. Extras are
     * read before setEmailMessage and the popup so alternateEmail and isFromDeepLinking are known,
     * and onNewIntent runs after imm and the listeners exist so a link code can be entered and
     * submitted at once. Any exception is logged and skips the remaining steps.
     */
    override fun onIntentReceived(saved: Bundle?, intent: Intent?) {
        try {
            super.onIntentReceived(saved, intent)
            val logTag = "EmailVerifyCodeActivity"
            Timber.tag(logTag).d("${LifecycleLogs.LIFECYCLE_METHODS} \nonCreateActivityView")
            setSupportActionBar(toolbar)
            setupActionBar()
            // Any non-null Bundle serves here: readIntentExtras only checks its argument for null
            // and reads the values from the activity's intent.
            var bundle = Bundle()
            readIntentExtras(bundle)
            setupResendText()
            AppFlags.animationEnabled = false

            // Shared dashboard database, also used by the dashboard and verify error handlers and
            // by DashboardSaverThread.
            databaseHelperDashBoardInfo =
                DashboardDatabase.getInstance(
                    applicationContext
                )
            eVerifyEdit.setOnKeyListener(this)
            eVerifyEdit.addTextChangedListener(this)

            setEmailMessage()
            // The popup shows only when the user did not arrive from a link, and its text is the
            // EMAIL_ID preference, not alternateEmail.
            if (!isFromDeepLinking) {
                AppDialogs(
                    this@EmailVerifyCodeActivity,
                    resources.getString(R.string.open_email_client),
                    prefs.getString2(
                        this@EmailVerifyCodeActivity,
                        "EMAIL_ID"
                    ), relativeLayoutParent, mLinearLayoutParent
                )
            }

            toolbar.setNavigationOnClickListener { onBackPressed() }

            imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager


            // Handles an otp link already present in the launching intent the same way a later
            // intent would be handled.
            onNewIntent(getIntent())

            // An empty timestamp starts no timer; an unparsable one is logged in
            // initiateTwoFactorProcess and also starts none.
            if (otpTimeStamp.isNotEmpty()) {
                initiateTwoFactorProcess(otpTimeStamp)
            }


        } catch (exception: Exception) {
            Timber.e(exception)
        }
    }

    /**
     * Second half of a resend, called with the integrity token after startRegistrationFlow or
     * startUnlinkFlow asked EmailVerificationManager for it. isUnlinkFlow picks the client and the
     * fields that flow stored. The unlink call sends the DEFAULT_REGION preference, while the
     * login call sends CURRENT_REGION along with fixed platform text for the device fields.
     * Exceptions are logged and nothing is retried.
     */
    override fun onResult(integrityToken: String) {
        try {
            if (isUnlinkFlow) {
                unlinkApi.authenticateUser(
                    Id123Application.getAppContext(),
                    mApp,
                    mAppVersion,
                    mAppType,
                    mAuthToken,
                    mAction.eventName,
                    mDeviceId,
                    mUserToken,
                    mDeviceToken,
                    mValue,
                    this,
                    integrityToken,
                    prefs.getString2(Id123Application.getAppContext(), "DEFAULT_REGION")
                )
            } else {
                loginApi.authenticateUser(
                    this@EmailVerifyCodeActivity,
                    mApp,
                    mAppVersion,
                    mAppType,
                    mAuthToken,
                    mAction.eventName,
                    mDeviceId,
                    "Android",
                    mDeviceModel,
                    "Android",
                    this,
                    integrityToken,
                    prefs.getString2(Id123Application.getAppContext(), "CURRENT_REGION")
                )
            }
        } catch (exception: Exception) {
            Timber.e(exception)
        }
    }

    override fun onSuspend() {
    }

    override fun onResumeActions() {
    }

    override fun onStartActions() {
        // Runs on each start, so a link value still in the intent is placed in the field.
        readOtpFromIntent()
    }

    /**
     * After text changed listener on edit text field
     */
    override fun afterTextChanged(s: Editable) {
        // Called after every edit, including setText from links. Hint and padding are refreshed
        // first, then exactly six characters submit unless a link code was already handled.
        // Example: typing the sixth digit of 123456 submits once; a seven-character paste does not
        // submit.
        updateHintAndPadding(
            Id123Application.instance!!.baseContext,
            eVerifyEdit
        )

        if (eVerifyEdit.text?.length == 6 && !isOtpFromLink) {
            verifyOtp()
        }
    }

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with the saved language before anything else uses it, so
        // resources and getString calls in this activity resolve in that language.
        super.attachBaseContext(LanguageHelper.updateContext(base, LanguageHelper.getSavedLanguage(base)))
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Not in use
    }

    /**
     * Binds every view and sets the click listeners. Because the views are lateinit, this has to
     * run before onIntentReceived, which uses the toolbar, the field and the popup layouts. Each
     * accessibility description joins two strings with no separator between them.
     */
    override fun init() {
        super.init()
        tNotReceivedCode = findViewById(R.id.not_receive_code)
        resendTimerView = findViewById(R.id.resend_code_timer)
        AppUtils.setAccessibilityDescription(
            tNotReceivedCode,
            getString(R.string.send_a_new_code) + getString(R.string.link)
        )
        toolbar = findViewById(R.id.toolbar)
        tVerifyButton = findViewById(R.id.verify_button)
        AppUtils.setAccessibilityDescription(tVerifyButton, getString(R.string.verify) + getString(R.string.button))
        eVerifyEdit = findViewById(R.id.verificationInput)
        coordinatorLayout =
            findViewById(R.id.coordinatorLayout)
        textEmailVerify =
            findViewById(R.id.email_verify_text)
        relativeLayoutParent =
            findViewById(R.id.relative_email_selection_popup)
        mLinearLayoutParent =
            findViewById(R.id.linear_email_selection_popup)
        mLayoutVerificationInputRoot = findViewById(R.id.layout_verification_input_root)

        setClickListeners()

    }


    /**
     * Add phone number response event
     */
    @Subscribe
    fun onAddPhoneEvent(unLinkResponseEvent: UnlinkResponse) {
        // Success reply to an unlink-flow resend; any status other than success, compared
        // case-insensitively, is ignored. The old expiry timer is removed before the new one
        // starts, and the new token goes to the AUTH_TOKEN preference, which verifyOtp uses only
        // when the intent gave no token.
        if (unLinkResponseEvent.unLinkDataResponse.status.equals(
                "success",
                true
            )
        ) {
            pendingNavigation?.let { mainHandler.removeCallbacks(it) }
            Timber.tag("EmailVerifyCodeActivity")
                .d(" initiateTwoFactorProcess onAddPhoneEvent called")
            // A null expiryTimestamp throws here, before the token is stored or the notice shown.
            initiateTwoFactorProcess(unLinkResponseEvent.unLinkDataResponse.expiryTimestamp!!)

            prefs.putString2(
                this,
                "AUTH_TOKEN",
                unLinkResponseEvent.unLinkDataResponse.authToken
            )
            // The notice names alternateEmail when it is non-empty, otherwise the EMAIL_ID
            // preference, followed by a period.
            AppUtils.showSnackbar(
                resources.getString(R.string.we_have_sent_verification_code_to) + " " + (if (AppUtils.isNullOrEmpty(
                        alternateEmail
                    )
                ) prefs.getString2(this, "EMAIL_ID") else alternateEmail) + ".",
                this,
                false
            )
            analyticsParams["status"] = "success"
            AnalyticsTracker.logEventMap(
                AnalyticsTracker.EVENT_RESEND_OTP,
                analyticsParams
            )
        }
    }

    /**
     * Add phone number api error event
     */
    @Subscribe
    fun onAddPhoneEventError(
        unlinkErrorEvent: UnlinkErrorEvent
    ) {
        // Blocked codes from ErrorMessages unlink the device after a delay. GE011 and E203,
        // compared case-insensitively, show the mapped message and close the screen after 2000 ms;
        // any other code only shows the message. Every branch then logs a resend failure with the
        // mapped message as cause.
        if (ErrorMessages().getBlockedCodes().contains(unlinkErrorEvent.errorCode)) {
            AppUtils.unlinkDeviceWithDelay(
                this,
                prefs,
                unlinkErrorEvent.errorCode,
                unlinkErrorEvent.errorMessage,
                coordinatorLayout
            )
        } else if (unlinkErrorEvent.errorCode.equals(
                "GE011",
                true
            ) || unlinkErrorEvent.errorCode.equals(
                "E203",
                true
            )
        ) {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                ), true
            )
            // Handler() with no argument binds to the calling thread's looper, so this needs a
            // thread that has one, such as the main thread.
            Handler().postDelayed({
                AppUtils.closeActivity(this)
            }, 2000)
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                ), true
            )
        }
        analyticsParams["status"] = "failure"
        analyticsParams["cause"] =
            ErrorMessages.getJsonErrorMsgFromAsset(
                this,
                unlinkErrorEvent.errorCode,
                unlinkErrorEvent.errorMessage
            )
        AnalyticsTracker.logEventMap(
            AnalyticsTracker.EVENT_RESEND_OTP,
            analyticsParams
        )
    }

    /**
     * Authentication api success callback
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        // Success reply to a register or restore resend. Only a success status with a non-null
        // authToken acts: the token is stored as AUTH_TOKEN, the notice names the EMAIL_ID
        // preference, a resend success is logged and the timer restarts. The local authToken
        // shadows the field of the same name, which stays unchanged.
        try {
            val checkUserSuccessResponse = authenticateEmailResponseEvent.response
            if (checkUserSuccessResponse.status.equals("success", true)) {
                val authToken = checkUserSuccessResponse.authToken
                if (authToken != null) {
                    val accountId = prefs.getString2(this, "EMAIL_ID")

                    prefs.putString2(this, "AUTH_TOKEN", authToken)

                    AppUtils.showSnackbar(
                        resources.getString(R.string.we_have_sent_verification_code_to) +
                                " " + accountId + ".",
                        this,
                        false
                    )
                    analyticsParams["status"] = "success"
                    AnalyticsTracker.logEventMap(
                        AnalyticsTracker.EVENT_RESEND_OTP,
                        analyticsParams
                    )

                    // The old timer is removed first; when otpTimeStamp is null nothing replaces
                    // it, so no expiry timer remains.
                    pendingNavigation?.let { mainHandler.removeCallbacks(it) }
                    Timber.tag("EmailVerifyCodeActivity").d("initiateTwoFactorProcess called")
                    checkUserSuccessResponse.otpTimeStamp?.let {
                        initiateTwoFactorProcess(
                            it
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error handling authentication event: $e")
        }
    }

    /**
     * Authentication api error callback
     */
    @Subscribe
    fun onAuthenticationEventError(
        authenticateEmailErrorEvent: AuthenticateEmailErrorEvent
    ) {
        // For blocked codes the SUCCESS_DASHBOARD preference, set after a successful verification,
        // decides: empty unlinks the device after a delay, set shows the raw server message and
        // goes back after 1500 ms. GE011 and E203 close the screen after 2000 ms, others only show
        // the mapped message, and every branch logs a resend failure.
        if (ErrorMessages().getBlockedCodes()
                .contains(authenticateEmailErrorEvent.errorCode)
        ) {
            if (prefs.getString2(this, "SUCCESS_DASHBOARD")
                    .isEmpty()
            ) {
                AppUtils.unlinkDeviceWithDelay(
                    this,
                    prefs,
                    authenticateEmailErrorEvent.errorCode,
                    authenticateEmailErrorEvent.errorMessage,
                    coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    authenticateEmailErrorEvent.errorMessage,
                    true
                )
                Handler().postDelayed({
                    onBackPressed()
                }, 1500)

            }
        } else if (authenticateEmailErrorEvent.errorCode.equals(
                "GE011",
                true
            ) || authenticateEmailErrorEvent.errorCode.equals(
                "E203",
                true
            )
        ) {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    authenticateEmailErrorEvent.errorCode,
                    authenticateEmailErrorEvent.errorMessage
                ), true
            )
            Handler().postDelayed({
                AppUtils.closeActivity(this)
            }, 2000)
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    authenticateEmailErrorEvent.errorCode,
                    authenticateEmailErrorEvent.errorMessage
                ), true
            )
        }
        analyticsParams["status"] = "failure"
        analyticsParams["cause"] =
            ErrorMessages.getJsonErrorMsgFromAsset(
                this,
                authenticateEmailErrorEvent.errorCode,
                authenticateEmailErrorEvent.errorMessage
            )
        AnalyticsTracker.logEventMap(
            AnalyticsTracker.EVENT_RESEND_OTP,
            analyticsParams
        )
    }

    /**
     * Back press implementation
     */
    override fun onBackPressed() {
        // Each exit through this method returns RESULT_CANCELED with an empty intent, including
        // the delayed exits from error handlers and the expiry timer. The keyboard is hidden first
        // so it does not stay over the previous screen.
        AppUtils.hideKeyboardForContext(this)
        super.onBackPressed()
        setResult(
            Activity.RESULT_CANCELED,
            Intent()
        )
        finish()
    }

    /**
     * Dispatches taps on the four views registered in setClickListeners.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.not_receive_code -> {
                AppUtils.hideKeyboardForContext(this)
                // The resend work runs in the dialog's onCancel callback; onResult, onMessage and
                // onDone do nothing.
                AppDialogs(
                    this,
                    resources.getString(R.string.didnt_received_the_code_yet),
                    resources.getString(R.string.do_you_want_to_try_resending_the_code),
                    resources.getString(R.string.yes_continue),
                    resources.getString(R.string.no_cancel),
                    object : ActionCallback {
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
                            try {
                                // The action starts as Register or Login from isNotRegistered and
                                // is overwritten for the card screen tags and for MyDevices; a
                                // failure here is logged and the resend still goes ahead.
                                analyticsParams["action"] =
                                    if (isNotRegistered) {
                                        "Register"
                                    } else {
                                        "Login"
                                    }
                                if (classTag.equals(
                                        CardDetailFormFragment.CARD_CREATE_FIELD,
                                        true
                                    ) || classTag.equals(
                                        "CardDetailNativeFragment",
                                        true
                                    ) ||
                                    classTag.equals(
                                        CardFormFragment2.TAG,
                                        true
                                    ) || classTag.equals(
                                        CardEditFragment.TAG,
                                        true
                                    ) || classTag.equals(
                                        CardEditFragment.TAG,
                                        true
                                    ) || classTag.equals(
                                        CardEditFragment.TAG,
                                        true
                                    ) || classTag.equals(
                                        CreateCardAddSignatureFieldFragment.logTag,
                                        true
                                    ) || classTag.equals(
                                        "CardDetailFragment",
                                        true
                                    )
                                ) {
                                    analyticsParams["action"] = "Unlink Card"
                                }

                                if (classTag.equals(
                                        "MyDevices",
                                        true
                                    )
                                ) {
                                    analyticsParams["action"] = "Unlink Device"
                                }
                            } catch (exception: Exception) {
                                Timber.e(exception)
                            }
                            // Builds the checkUser request: the EMAIL_ID preference goes in the
                            // storedAuthToken position and the device id comes from
                            // DeviceIdProvider.
                            val verifyVersion = AppUtils.getVersionCodeName(
                                this@EmailVerifyCodeActivity,
                                false
                            )
                            val appType = resources.getString(R.string.app_type)
                            val storedAuthToken = prefs.getString2(
                                this@EmailVerifyCodeActivity,
                                "EMAIL_ID"
                            )
                            val deviceId = DeviceIdProvider().getDeviceId(
                                this@EmailVerifyCodeActivity
                            )
                            verifyWithRegion(
                                this@EmailVerifyCodeActivity,
                                "professionalid123",
                                verifyVersion,
                                appType,
                                storedAuthToken,
                                deviceId
                            )
                        }

                        override fun onDone() {

                        }
                    })
            }
            R.id.verify_button -> {
                verifyOtp()
            }
            // Tapping the wrapper or the field requests the soft keyboard implicitly, which the
            // system may decline.
            R.id.layout_verification_input_root -> {
                eVerifyEdit.let {
                    imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
                }

            }
            R.id.verificationInput -> {
                eVerifyEdit.let {
                    imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
                }

            }
        }
    }

    /**
     * Dashboard api error event
     */
    @Subscribe
    fun onDashboardDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        // For blocked codes with exactly one row in the dashboard table, the user is logged out of
        // DEFAULT_REGION, every activity in the task is finished and the dashboard starts fresh;
        // with zero or several rows the device is unlinked at once, without the delay used
        // elsewhere. Other codes show the mapped message and stay on screen.
        if (ErrorMessages().getBlockedCodes()
                .contains(dashboardErrorEvent.errorCode)
        ) {
            if (databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo") == 1) {
                var errorMsg = dashboardErrorEvent.errorMessage
                AppUtils.logoutRegion(
                    this,
                    errorMsg,
                    prefs,
                    prefs.getString2(this, "DEFAULT_REGION")
                )
                finishAffinity()
                startActivity(Intent(this, DashboardNativeActivity::class.java))

            } else {
                AppUtils.unlinkDevice(
                    this,
                    prefs,
                    dashboardErrorEvent.errorCode,
                    dashboardErrorEvent.errorMessage
                )
            }
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    dashboardErrorEvent.errorCode,
                    dashboardErrorEvent.errorMessage
                ), true
            )
        }
    }

    /**
     * Dashboard api success event
     */
    @Subscribe
    fun onDashboardDataResponseEvent(dashboardResponseEvent: SyncSuccessEvent) {
        // Sync reply after verification. On success it copies profile fields into preferences,
        // replaces this origin's dashboard rows and returns OK; other statuses change nothing
        // besides the final log.
        val syncStatus = dashboardResponseEvent.response.status

        if (syncStatus.equals(
                "success",
                true
            )
        ) {

            // Promotion needs both the region-changed flag and a non-empty CURRENT_REGION, which
            // is then cleared so it is not applied twice.
            if (AppState.getInstance()!!
                    .isRegionChanged && prefs.getString2(
                    this,
                    "CURRENT_REGION"
                ).isNotEmpty()
            ) {
                prefs.putString2(
                    this,
                    "DEFAULT_REGION",
                    prefs.getString2(this, "CURRENT_REGION")
                )
                prefs.putString2(this, "CURRENT_REGION", "")
            }
            // Most profile reads below tolerate a null profile, but alternateEmails is forced with
            // !!, so a missing profile or list throws before the rows are replaced.
            var profile: Profile? = dashboardResponseEvent.response.profile

            // COUNTRY_NAME gets the label for the profile's country key, or an empty string when
            // the country is null.
            prefs.putString2(
                this, "COUNTRY_NAME", if (profile?.country != null) {
                    AppUtils.findLabelByKey(profile?.country)
                } else {
                    ""
                }
            )

            // First and last names are written only when present, so earlier values survive a
            // reply without them; phone and both email keys are written unconditionally.
            if (profile?.firstName != null) {
                prefs.putString2(
                    this,
                    "USER_FIRST_NAME",
                    profile?.firstName
                )
            }

            if (profile?.lastName != null) {
                prefs.putString2(
                    this,
                    "USER_LAST_NAME",
                    profile?.lastName
                )
            }

            prefs.putString2(
                this,
                "PHONE_NUMBER",
                profile?.phone
            )
            prefs.putString2(
                this,
                "EMAIL_ID_DASHBOARD",
                profile?.email
            )
            // The profile email also replaces EMAIL_ID, which the popup, on-screen message and
            // resend notices read.
            prefs.putString2(
                this,
                "EMAIL_ID",
                profile?.email
            )
            prefs.putStringList(
                this,
                "ALTERNATE_EMAILS",
                ArrayList(profile?.alternateEmails!!)
            )
            // This origin's old rows are deleted on the main thread before the saver thread
            // starts, so the row it inserts is not removed by this delete.
            databaseHelperDashBoardInfo.deleteRegionRecords(
                "iDeeDashboardUserInfo",
                dashboardResponseEvent.origin
            )
            // The insert runs in the background because it may download the photo; the activity
            // finishes right after without waiting for it.
            DashboardSaverThread(dashboardResponseEvent, this).start()
            if (profile?.photo != null)
                prefs.putString2(
                    this,
                    "USER_PROFILE_PHOTO",
                    profile?.photo
                )
            AppUtils.finishWithOk(this)
        }
        if (AppState.getInstance()!!.isRegionChanged) {
            Timber.e("isRegionChange")
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the runnable keeps a pending expiry from starting activities or calling
        // onBackPressed after the screen is gone.
        pendingNavigation?.let { mainHandler.removeCallbacks(it) }
    }

    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        // Applies the same blocked-code rule as onAuthenticationEventError with the test inverted:
        // a set SUCCESS_DASHBOARD shows the raw message and goes back after 1500 ms, an empty one
        // unlinks after a delay. Other codes show the mapped message, and unlike the other error
        // handlers nothing is logged to analytics.
        if (ErrorMessages().getBlockedCodes().contains(loginEmailDataErrorEvent.errorCode)) {
            if (prefs.getString2(this, "SUCCESS_DASHBOARD")
                    .isNotEmpty()
            ) {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    loginEmailDataErrorEvent.errorMessage,
                    true
                )
                Handler().postDelayed({
                    onBackPressed()
                }, 1500)

            } else {
                AppUtils.unlinkDeviceWithDelay(
                    this,
                    prefs,
                    loginEmailDataErrorEvent.errorCode,
                    loginEmailDataErrorEvent.errorMessage,
                    coordinatorLayout
                )
            }
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    loginEmailDataErrorEvent.errorCode,
                    loginEmailDataErrorEvent.errorMessage
                ), true
            )
        }

    }

    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Only an Enter key-down submits, and returning false in every case lets the field handle
        // the key normally. With six characters typed the auto-submit may already have fired, in
        // which case isRequestInProgress drops this second request.
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Perform action on key press
                verifyOtp()
                return false
            }
        }
        return false
    }


    /**
     * OnNewIntent method
     */
    override fun onNewIntent(intent: Intent) {
        // setIntent comes first because getQueryParam is given only the activity, so it can only
        // read the link set on it. The link text is matched by a plain substring test for otp, and
        // only a value of exactly six characters is used: otp=123456 hides the popup, marks
        // isOtpFromLink so the watcher fired by setText does not submit, then submits once. A
        // value of another length is left in the intent.
        super.onNewIntent(intent)
        setIntent(intent)
        if (getIntent().data != null) {
            var url = getIntent().data.toString()
            if (url.contains("otp")) {
                var otp =
                    AppUtils.getQueryParam(
                        this,
                        "otp"
                    )

                if (!AppUtils.isNullOrEmpty(otp)) {
                    if (otp.length == 6) {
                        relativeLayoutParent.visibility = View.GONE
                        mLinearLayoutParent.visibility = View.GONE
                        isOtpFromLink = true
                        eVerifyEdit.setText(otp)
                        verifyOtp()
                        // The link code is handled once; later resumes find no data to submit.
                        getIntent().data = null
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.tag("EmailVerifyCodeActivity").d("${LifecycleLogs.LIFECYCLE_METHODS} \nonPause")
        try {
            // Hides the email-client popup on every pause so it is not still showing when the user
            // returns.
            relativeLayoutParent.visibility = View.GONE
            mLinearLayoutParent.visibility = View.GONE
            isPaused = true
        } catch (exception: Exception) {
            Timber.e(exception)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-runs link handling with the current intent on every resume. A link code already
        // handled has been cleared from the intent, so it is not submitted again.
        onNewIntent(intent)
    }

    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: CheckUserSuccess) {
        // Reply to the resend's checkUser; accountInfo is forced with !!, so a reply without it
        // throws here. The flag is compared case-insensitively: "false" registers a new user, and
        // "true" with both SUCCESS_DASHBOARD and CURRENT_REGION set restores into the new region.
        // Otherwise classTag picks an unlink action and its value, and no match, or any other flag
        // text, falls through to a RESTORE registration flow.
        val registeredFlag =
            loginEmailDataResponseEvent.response.accountInfo!!.registeredFlag
        val checkUserSuccessResponse = loginEmailDataResponseEvent.response

        if (registeredFlag.equals(
                "false",
                true
            )
        ) {
            isNewUser = true
            startRegistrationFlow(
                appName = "professionalid123",
                appVersion = AppUtils.getVersionCodeName(this, false),
                appType = resources.getString(R.string.app_type),
                storedAuthToken = checkUserSuccessResponse.accountInfo!!.authToken,
                action = AnalyticsEvent.REGISTER,
                deviceId = DeviceIdProvider().getDeviceId(this),
                deviceModel = AppUtils.getDeviceName()
            )
            return
        }
        if (registeredFlag.equals(
                "true",
                true
            ) && prefs.getString2(
                this, "SUCCESS_DASHBOARD"
            ).isNotEmpty() && prefs.getString2(
                this, "CURRENT_REGION"
            ).isNotEmpty()
        ) {
            startRegistrationFlow(
                appName = "professionalid123",
                appVersion = AppUtils.getVersionCodeName(this, false),
                appType = resources.getString(R.string.app_type),
                storedAuthToken = checkUserSuccessResponse.accountInfo!!.authToken,
                action = AnalyticsEvent.RESTORE,
                deviceId = DeviceIdProvider().getDeviceId(this),
                deviceModel = AppUtils.getDeviceName()
            )
            return
        } else {
            // Card screens unlink the card identified by the CARD_ID preference.
            if (classTag.equals(
                    CardDetailFormFragment.CARD_CREATE_FIELD,
                    true
                ) || classTag.equals(
                    "CardDetailNativeFragment",
                    true
                ) ||
                classTag.equals(
                    CardFormFragment2.TAG,
                    true
                ) || classTag.equals(
                    CreateCardAddSignatureFieldFragment.logTag,
                    true
                ) || classTag.equals(
                    CardEditFragment.TAG,
                    true
                ) || classTag.equals(
                    "CardDetailFragment",
                    true
                )
            ) {

                startUnlinkFlow(
                    appName = "professionalid123",
                    appVersion = AppUtils.getVersionCodeName(
                        this,
                        false
                    ),
                    appType = resources.getString(R.string.app_type),
                    storedAuthToken = checkUserSuccessResponse.accountInfo!!.authToken,
                    action = AnalyticsEvent.UNLINK_CARD,
                    deviceId = DeviceIdProvider().getDeviceId(
                        this
                    ),
                    userToken = prefs.getString2(
                        this,
                        "USER_TOKEN"
                    ),
                    deviceToken = prefs.getString2(
                        this,
                        "DEVICE_TOKEN"
                    ),
                    otpValue = prefs.getString2(
                        this,
                        "CARD_ID"
                    )
                )
                return
            }
            // Adding an alternate email sends alternateEmail as the value.
            if (classTag.equals(
                    AddAlternateEmailFragment.fragmentTag,
                    true
                )
            ) {

                startUnlinkFlow(
                    appName = "professionalid123",
                    appVersion = AppUtils.getVersionCodeName(
                        this,
                        false
                    ),
                    appType = resources.getString(R.string.app_type),
                    storedAuthToken = checkUserSuccessResponse.accountInfo!!.authToken,
                    action = AnalyticsEvent.ADD_ALTERNATE_EMAIL,
                    deviceId = DeviceIdProvider().getDeviceId(
                        this
                    ),
                    userToken = prefs.getString2(this, "USER_TOKEN"),
                    deviceToken = prefs.getString2(
                        this,
                        "DEVICE_TOKEN"
                    ),
                    otpValue = alternateEmail

                )
                return
            }
            // The profile screen unlinks the address held in alternateEmail.
            if (classTag.equals(
                    ProfileFragment.TAG,
                    true
                )
            ) {

                startUnlinkFlow(
                    appName = "professionalid123",
                    appVersion = AppUtils.getVersionCodeName(
                        this,
                        false
                    ),
                    appType = resources.getString(R.string.app_type),
                    storedAuthToken = checkUserSuccessResponse.accountInfo!!.authToken,
                    action = AnalyticsEvent.UNLINK_ALTERNATE_EMAIL,
                    deviceId = DeviceIdProvider().getDeviceId(
                        this
                    ),
                    userToken = prefs.getString2(this, "USER_TOKEN"),
                    deviceToken = prefs.getString2(
                        this,
                        "DEVICE_TOKEN"
                    ),
                    otpValue = alternateEmail
                )
                return
            }
            // MyDevices sends the DEVICE_ID preference as the value, while deviceId is this
            // device's id from DeviceIdProvider.
            if (classTag.equals(
                    "MyDevices",
                    true
                )
            ) {
                startUnlinkFlow(
                    appName = "professionalid123",
                    appVersion = AppUtils.getVersionCodeName(
                        this,
                        false
                    ),
                    appType = resources.getString(R.string.app_type),
                    storedAuthToken = checkUserSuccessResponse.accountInfo!!.authToken,
                    action = AnalyticsEvent.UNLINK_DEVICE,
                    deviceId = DeviceIdProvider().getDeviceId(
                        this
                    ),
                    userToken = prefs.getString2(this, "USER_TOKEN"),
                    deviceToken = prefs.getString2(
                        this,
                        "DEVICE_TOKEN"
                    ),
                    otpValue = prefs.getString2(
                        this,
                        "DEVICE_ID"
                    )
                )
                return
            }
        }

        // Fallback for every case not returned above.
        startRegistrationFlow(
            appName = "professionalid123",
            appVersion = AppUtils.getVersionCodeName(
                this,
                false
            ),
            appType = resources.getString(R.string.app_type),
            storedAuthToken = checkUserSuccessResponse.accountInfo!!.authToken,
            action = AnalyticsEvent.RESTORE,
            deviceId = DeviceIdProvider().getDeviceId(
                this
            ),
            deviceModel = AppUtils.getDeviceName()
        )
    }

    override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Not in use
    }

    @Subscribe
    fun onVerifyEmailErrorEvent(verifyErrorEvent: VerifyUserResult) {
        // Failure reply to verifyOtp. isRequestInProgress is cleared first so the user can try
        // again, then the code decides the reaction and one analytics event is logged at the end.
        isRequestInProgress = false
        if (ErrorMessages().getBlockedCodes().contains(verifyErrorEvent.errorCode)) {
            // During a multi-region login with exactly one dashboard row, lastMode is reset,
            // currentMode becomes OPEN_ACCOUNT_REGIONS, a toast shows and the screen goes back;
            // every other blocked case unlinks the device after a delay.
            if (AppFlags.lastMode === AnalyticsEvent.MULTI_REGION_LOGIN_CLICKED) {
                if (databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo") == 1) {
                    AppFlags.lastMode = AnalyticsEvent.NONE
                    AppFlags.currentMode = AnalyticsEvent.OPEN_ACCOUNT_REGIONS
                    Toast.makeText(
                        this,
                        verifyErrorEvent.errorMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                    onBackPressed()
                } else {
                    AppUtils.unlinkDeviceWithDelay(
                        this,
                        prefs,
                        verifyErrorEvent.errorCode,
                        verifyErrorEvent.errorMessage,
                        coordinatorLayout
                    )
                }
            } else {
                AppUtils.unlinkDeviceWithDelay(
                    this,
                    prefs,
                    verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage,
                    coordinatorLayout
                )
            }
        } else if (verifyErrorEvent.errorCode.equals(
                "E302",
                true
            )
            || verifyErrorEvent.errorCode.equals(
                "E303",
                true
            )
            || verifyErrorEvent.errorCode.equals(
                "E304",
                true
            )
        ) {
            // E302 shows the server message and after 1200 ms returns OK when opened from
            // RegistrationFragment, otherwise closes the screen; E303 and E304 only show the
            // message and leave the screen open for another try.
            if (verifyErrorEvent.errorCode.equals(
                    "E302",
                    true
                )
            ) {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    verifyErrorEvent.errorMessage,
                    true
                )
                Handler().postDelayed({
                    if (classTag.equals(
                            "RegistrationFragment",
                            true
                        )
                    ) {
                        AppUtils.finishWithOk(this)

                    } else {
                        AppUtils.closeActivity(this)
                    }


                }, 1200)

            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    verifyErrorEvent.errorMessage,
                    true
                )
            }
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage
                ), true
            )
        }

        // Exactly one event is logged, chosen in this order: registration when isNotRegistered,
        // card removal for the two card detail tags, device deauthorization for MyDevices, else
        // login. Example: an unregistered user who came from MyDevices is logged as a registration
        // failure.
        val eventName: String
        val parameters: HashMap<String, Any>
        if (isNotRegistered) {
            registrationTrackingParams["status"] = "failure"
            registrationTrackingParams["cause"] =
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    verifyErrorEvent.errorMessage,
                    ""
                )
            eventName = AnalyticsTracker.EVENT_REGISTRATION
            parameters = registrationTrackingParams
        } else if (
            classTag.equals(
                "CardDetailNativeFragment",
                true
            ) || classTag.equals(
                "CardDetailFragment",
                true
            )
        ) {
            cardTrackingParams["status"] = "failure"
            cardTrackingParams["cause"] =
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    verifyErrorEvent.errorMessage,
                    ""
                )
            eventName = AnalyticsTracker.EVENT_REMOVE_CARD
            parameters = cardTrackingParams
        } else if (classTag.equals(
                "MyDevices",
                true
            )
        ) {
            deviceTrackingParams["status"] = "failure"
            deviceTrackingParams["cause"] =
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    verifyErrorEvent.errorMessage,
                    ""
                )
            eventName = AnalyticsTracker.EVENT_DEAUTHORIZE_DEVICE
            parameters = deviceTrackingParams
        } else {
            loginTrackingParams["status"] = "failure"
            loginTrackingParams["cause"] =
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    verifyErrorEvent.errorMessage,
                    ""
                )
            eventName = AnalyticsTracker.EVENT_LOGIN
            parameters = loginTrackingParams
        }
        AnalyticsTracker.logEventMap(eventName, parameters)


    }

    /**
     * Verify success call back
     */
    @Subscribe
    fun onVerifyEmailResponseEvent(verifyEmailDataResponse: VerifyDataHolder) {
        // Success reply to verifyOtp; other statuses only clear the two flags. The way out depends
        // on the action, region state and AppState flags, and every path that does not return
        // early reaches startRegionVerify, whose sync reply finishes the screen in
        // onDashboardDataResponseEvent.
        AppFlags.debugEnabled = false
        isRequestInProgress = false
        if (verifyEmailDataResponse.verifyDataResponse.status.equals(
                "success",
                true
            )
        ) {
            AppUtils.setState(IdpType.OTP.value)
            val verifyIntent = Intent()
            // These three actions set the result with the server message, but the method does not
            // return, so the region and token steps below still run for them.
            if (verifyEmailDataResponse.verifyDataResponse.action.equals(
                    "unlink-alternate-email",
                    true
                )
            ) {
                verifyIntent.putExtra(
                    "VERYFY_OTP_SUCCESS_MSG",
                    verifyEmailDataResponse.verifyDataResponse.message
                )
                AppUtils.finishWithResult(this, verifyIntent)
            } else if (verifyEmailDataResponse.verifyDataResponse.action!!.equals(
                    AnalyticsEvent.UNLINK_DEVICE.eventName,
                    true
                )
            ) {
                verifyIntent.putExtra(
                    "VERYFY_OTP_SUCCESS_MSG",
                    verifyEmailDataResponse.verifyDataResponse.message
                )
                AppUtils.finishWithResult(this, verifyIntent)
            } else if (verifyEmailDataResponse.verifyDataResponse.action!!.equals(
                    AnalyticsEvent.UPDATE_CREDENTIAL.eventName,
                    true
                )
            ) {
                verifyIntent.putExtra(
                    "VERYFY_OTP_SUCCESS_MSG",
                    verifyEmailDataResponse.verifyDataResponse.message
                )
                AppUtils.finishWithResult(this, verifyIntent)
            }
            // A pending CURRENT_REGION becomes DEFAULT_REGION, and the new tokens are saved before
            // it is cleared.
            val regionName =
                prefs.getString2(this, "CURRENT_REGION")
            if (regionName.isNotEmpty()) {

                prefs.putString2(this, "DEFAULT_REGION", regionName)
                saveTokens(verifyEmailDataResponse, prefs)
                prefs.putString2(this, "CURRENT_REGION", "")
            }
            // After a region change the tokens are saved and SUCCESS_DASHBOARD is set, then the
            // sync below runs, except that a device unlink by a registered user stops here with
            // the result already set above.
            if (AppState.getInstance()!!.isRegionChanged) {
                saveTokens(verifyEmailDataResponse, prefs)
                prefs.putString2(
                    this,
                    "SUCCESS_DASHBOARD",
                    "SUCCESS_DASHBOARD"
                )
                AppFlags.storageAsked = true
                if (isNotRegistered) {
                    prefs.putBoolean(
                        this, "IS_NOT_REGISTERED", true
                    )
                } else if (verifyEmailDataResponse.verifyDataResponse.action!!.equals(
                        AnalyticsEvent.UNLINK_DEVICE.eventName,
                        true
                    )
                ) {
                    return
                }
            } else {
                // In the locked state the tokens are saved and the dashboard marked, then the sync
                // below also runs.
                if (AppState.getInstance()!!.isLocked) {
                    saveTokens(verifyEmailDataResponse, prefs)
                    prefs.putString2(
                        this,
                        "SUCCESS_DASHBOARD",
                        "SUCCESS_DASHBOARD"
                    )
                    AppFlags.storageAsked = true
                } else {
                    // Otherwise the tokens are always saved, and what follows depends on whether
                    // SUCCESS_DASHBOARD was already set.
                    saveTokens(verifyEmailDataResponse, prefs)
                    // An empty SUCCESS_DASHBOARD marks the first success; it is set at once, so
                    // every branch below leaves it set.
                    if (prefs.getString2(this, "SUCCESS_DASHBOARD")
                            .isEmpty()
                    ) {
                        BuildInfoTracker.logBuildEnvInstance(this)
                        prefs.putString2(
                            this,
                            "SUCCESS_DASHBOARD",
                            "SUCCESS_DASHBOARD"
                        )
                        // In the blocked state, or opened from a link whose screen waits for the
                        // sign-in (request 33), this clears the flag, logs a registration success
                        // and returns OK to that screen.
                        if (AppState.getInstance()!!.isBlocked || isFromDeepLinking) {
                            AppState.getInstance()?.isBlocked = false
                            registrationTrackingParams["status"] = "success"
                            AnalyticsTracker.logEventMap(
                                AnalyticsTracker.EVENT_REGISTRATION,
                                registrationTrackingParams
                            )
                            AppUtils.finishWithOk(this)
                            return
                        }
                        // A new registration shows the security tip dialog and returns, and the
                        // screen stays open under the dialog until one of its buttons starts the
                        // dashboard.
                        if (isNotRegistered) {
                            val notificationTitle = getString(R.string.security_tip)
                            val notificationDescription = getString(R.string.security_tip_desc)
                            val notificationButton =
                                getResources().getString(R.string.enable_now)
                            val skipButton = getResources().getString(R.string.maybe_later)
                            TwoButtonDialogFragment(this,
                                notificationTitle,
                                notificationDescription,
                                notificationButton,
                                skipButton,
                                true,
                                0, resultCallback = object : ResultCallback {
                                    override fun onRetry() {

                                        // Starts the dashboard with CLEAR_TOP and NEW_TASK and
                                        // leaves every mode unchanged.
                                        val intent =
                                            Intent(
                                                applicationContext,
                                                DashboardNativeActivity::class.java
                                            ).addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                            )
                                        startActivity(intent)

                                    }

                                    // Unlike onRetry, this records OPEN_SECURITY_SETTINGS as the
                                    // pending mode before the dashboard starts.
                                    override fun onConfirm() {
                                        val intent =
                                            Intent(
                                                applicationContext,
                                                DashboardNativeActivity::class.java
                                            ).addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                            )

                                        // The preference writes run on the IO dispatcher while
                                        // startActivity below runs at once, so the dashboard may
                                        // start before they finish.
                                        lifecycleScope.launch(Dispatchers.IO) {
                                            prefs.putBoolean(
                                                applicationContext,
                                                "IS_NOT_REGISTERED",
                                                true
                                            )
                                            prefs.putString2(
                                                applicationContext,
                                                "SUCCESS_DASHBOARD",
                                                "SUCCESS_DASHBOARD"
                                            )
                                        }
                                        AppFlags.currentMode = AnalyticsEvent.OPEN_SECURITY_SETTINGS

                                        startActivity(intent)
                                    }

                                }).show(supportFragmentManager, null)
                            return
                        }


                        // A returning user's first success logs the login, clears
                        // IS_NOT_REGISTERED and starts the dashboard as a new task.
                        loginTrackingParams["status"] = "success"
                        loginTrackingParams["credential"] = "email"
                        AnalyticsTracker.logEventMap(
                            AnalyticsTracker.EVENT_LOGIN,
                            loginTrackingParams
                        )
                        prefs.putBoolean(
                            this, "IS_NOT_REGISTERED", false
                        )
                        prefs.putString2(
                            this,
                            "SUCCESS_DASHBOARD",
                            "SUCCESS_DASHBOARD"
                        )
                        AppUtils.startActivityNewTask(
                            this, DashboardNativeActivity::class.java,
                            Bundle(),
                            "IS_NOT_REGISTERED",
                            false,
                            true
                        )
                        return

                    } else if (verifyEmailDataResponse.verifyDataResponse.action.equals(
                            "unlink-alternate-email",
                            true
                        ) || verifyEmailDataResponse.verifyDataResponse.action.equals(
                            "add-alternate-email",
                            true
                        ) || verifyEmailDataResponse.verifyDataResponse.action.equals(
                            AnalyticsEvent.UPDATE_CREDENTIAL.eventName,
                            true
                        )
                    ) {
                        // Alternate-email and credential actions carry the server message back in
                        // the result; every other action gets an empty result intent.
                        verifyIntent.putExtra(
                            "VERYFY_OTP_SUCCESS_MSG",
                            verifyEmailDataResponse.verifyDataResponse.message
                        )
                    }
                    // Any later success ends here with a result for the caller and never reaches
                    // the sync below.
                    AppUtils.finishWithResult(this, verifyIntent)
                    return
                }

            }
            // Reached after a region change or in the locked state; the sync is given the saved
            // USER_TOKEN as the auth token and DEVICE_TOKEN in the device-id position.
            val appVersion = AppUtils.getVersionCodeName(this, false)
            val appType = resources.getString(R.string.app_type)
            startRegionVerify(
                this, "professionalid123", appVersion, appType, prefs.getString2(
                    this, "USER_TOKEN"
                ), prefs.getString2(
                    this, "DEVICE_TOKEN"
                )
            )
        }
    }

    /**
     * Verifies the entered code with the available auth token
     */
    private fun verifyOtp() {
        // Picks a token: the intent's authToken first, else the AUTH_TOKEN preference, and with
        // neither an unauthorized notice shows. An empty field shows a prompt instead; no length
        // is checked here, so a shorter code submitted with the button or Enter is still sent.
        AppUtils.hideKeyboardForContext(this)
        if (eVerifyEdit.text.toString().isNotEmpty()) {
            if (authToken != null) {
                val verifyVersion = AppUtils.getVersionCodeName(this, false)
                val appType = resources.getString(R.string.app_type)
                val tempAuthToken =
                    authToken
                val enteredOtpCode = eVerifyEdit.text.toString()
                val deviceId = DeviceIdProvider().getDeviceId(this)
                requestVerify(
                    this, "professionalid123", verifyVersion, appType, tempAuthToken!!, enteredOtpCode, deviceId
                )
            } else if (prefs.getString2(
                    this,
                    "AUTH_TOKEN"
                ).isNotEmpty()
            ) {
                val verifyVersion = AppUtils.getVersionCodeName(this, false)
                val appType = resources.getString(R.string.app_type)
                val tempAuthToken =
                    prefs.getString2(this, "AUTH_TOKEN")
                val enteredOtpCode = eVerifyEdit.text.toString()
                val deviceId = DeviceIdProvider().getDeviceId(this)
                requestVerify(
                    this, "professionalid123", verifyVersion, appType, tempAuthToken, enteredOtpCode, deviceId
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    resources.getString(R.string.unauthorized_access), true
                )
            }

        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                resources.getString(R.string.please_enter_verification_code), true
            )
        }
    }

    /**
     * Copies the user and device tokens from a verify reply into preferences, where
     * startRegionVerify and the unlink resend read them back. The prefs parameter shadows the
     * field of the same name.
     */
    private fun saveTokens(
        verifyEmailDataResponse: VerifyDataHolder,
        prefs: SecurePreferences,
    ) {
        prefs.putString2(
            this,
            "USER_TOKEN",
            verifyEmailDataResponse.verifyDataResponse.userToken
        )
        prefs.putString2(
            this,
            "DEVICE_TOKEN",
            verifyEmailDataResponse.verifyDataResponse.deviceToken
        )
    }

    /**
     * Builds the resend text, underlined, in the regular font and colored with black_color, then
     * appends it to whatever the view already shows, so it must run only once for the view.
     */
    private fun setupResendText() {
        //Span builder to show resend code link
        val typefaceRegular: Typeface? = ResourcesCompat.getFont(
            Id123Application.instance!!, R.font.roboto_regular
        )
        val resendCodeSpan = SpannableString(getString(R.string.send_a_new_code))
        resendCodeSpan.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)),
            0,
            resendCodeSpan.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        resendCodeSpan.setSpan(
            typefaceRegular?.let {
                FakeStyleTypefaceSpan(
                    "roboto_regular.ttf", it
                )
            },
            0,
            resendCodeSpan.length,
            0
        )
        resendCodeSpan.setSpan(UnderlineSpan(), 0, resendCodeSpan.length, 0)

        tNotReceivedCode.append(resendCodeSpan)

    }

    /**
     * Copies launch extras into fields: missing booleans read as false, missing strings keep their
     * defaults, and a missing SIGN_IN_TYPE becomes the text "null" through toString. If reading
     * throws, classTag comes from the link's action value instead: Unlink Card maps to one of the
     * two card detail tags by AppState.isActive, Unlink Device to MyDevices, anything else to
     * empty.
     */
    private fun readIntentExtras(bundle: Bundle?) {
        if (bundle != null) {
            try {
                val extras = Bundle(intent.extras)
                isNotRegistered = extras.getBoolean("IS_NOT_REGISTERED")
                isFromDeepLinking = extras.getBoolean("IS_FROM_DEEP_LINKING")
                if (extras.getString("CLASS_TAG") != null) {
                    classTag = extras.getString("CLASS_TAG")!!
                }
                if (extras.getString("TEMP_ALTERNATE_EMAIL_ADDRESS") != null) {
                    alternateEmail =
                        extras.getString("TEMP_ALTERNATE_EMAIL_ADDRESS")
                            .toString()
                }
                if (extras.getString("OTP_TIME_STAMP") != null) {
                    otpTimeStamp = extras.getString("OTP_TIME_STAMP")!!
                }
                signInType = extras.getString("SIGN_IN_TYPE").toString()
            } catch (exception: Exception) {
                classTag = if (AppUtils.getQueryParam(this@EmailVerifyCodeActivity, "action").equals(
                        "Unlink Card",
                        true
                    )
                ) {
                    if (AppState.getInstance()!!.isActive) {
                        "CardDetailNativeFragment"
                    } else {
                        "CardDetailFragment"
                    }

                } else if (AppUtils.getQueryParam(this@EmailVerifyCodeActivity, "action").equals(
                        "Unlink Device",
                        true
                    )
                ) {
                    "MyDevices"
                } else {
                    ""
                }

            }
        }

        // Read in its own try so a failure above does not skip it; with no extras at all the !!
        // throws and authToken stays null.
        try {
            if (intent.extras!!.containsKey("AUTH_TOKEN")) {
                authToken = intent.extras!!.getString("AUTH_TOKEN").toString()
            }

        } catch (exception: Exception) {
            // Extras are optional
        }
    }

    /**
     * Converts the expiry text to epoch millis and schedules the expiry navigation; a parse
     * failure is logged at debug level and nothing is scheduled.
     */
    private fun initiateTwoFactorProcess(otpTime: String) {
        try {
            scheduleNavigation(AppUtils.parseIsoDate(otpTime))
        } catch (e: Exception) {
            Timber.tag("EmailVerifyCodeActivity").d("Exception in initiateTwoFactorProcess: $e")
        }

    }

    /**
     * Sends the resend's checkUser with credential type email to CURRENT_REGION when one is
     * pending, else to DEFAULT_REGION.
     */
    private fun verifyWithRegion(
        context: Context, appName: String, appVersion: String, appType: String,
        authToken: String, deviceId: String,
    ) {
        val region = if (prefs.getString2(this, "CURRENT_REGION").isNotEmpty()
        ) {
            prefs.getString2(context, "CURRENT_REGION")
        } else {
            prefs.getString2(context, "DEFAULT_REGION")
        }

        loginApi.checkUser(
            context,
            appName,
            appVersion,
            appType,
            authToken,
            "email",
            deviceId,
            this,
            region
        )

    }

    /**
     * Syncs user data in DEFAULT_REGION with the tokens the caller passes, which saveTokens has
     * just written.
     */
    private fun startRegionVerify(
        context: Context, appName: String, appVersion: String, appType: String,
        authToken: String, deviceId: String,
    ) {
        dashboardApi.syncUserData(
            context, appName, appVersion, appType, authToken, deviceId, this, prefs.getString2(
                this, "DEFAULT_REGION"
            )
        )
    }

    /**
     * Internal thread to save dashboard data in background
     */
    class DashboardSaverThread(
        private val event: SyncSuccessEvent, private val activity: EmailVerifyCodeActivity,
    ) :
        Thread() {
        /**
         * Runs off the main thread because fetching the photo is network work. With a photo URL
         * the image is downloaded, encoded as PNG and stored with the profile; otherwise the
         * profile is stored without an image. Both inserts use the event's origin, the same origin
         * whose rows were deleted just before the thread started.
         */
        override fun run() {

            val origin = event.origin
            val profile = event.response.profile
            if (profile?.photo != null) {
                activity.databaseHelperDashBoardInfo.insertUserInfo(
                    profile,
                    AppUtils.bitmapToPngBytes(AppUtils.downloadBitmap(profile?.photo)),
                    origin
                )
            } else {
                activity.databaseHelperDashBoardInfo.insertUserInfo(event.response.profile, null, origin)
            }

        }
    }

    private fun requestVerify(
        context: Context,
        appName: String,
        appVersion: String,
        appType: String,
        authToken: String,
        enteredOtpCode: String,
        deviceId: String,
    ) {
        // The flag is set before the call, so a second trigger arriving while the request runs is
        // dropped until a verify event clears it.
        if (!isRequestInProgress) {
            isRequestInProgress = true
            verifyApi.verifyUser(
                context, appName, appVersion, appType, authToken, enteredOtpCode, deviceId, this
            )
        }

    }

    /**
     * Leaves this screen according to [signInType] once the code expires.
     *
     * @param triggerAtEpochMillis  the UTC time in millis at which the code expires
     */
    private fun scheduleNavigation(triggerAtEpochMillis: Long) {
        // Builds one runnable and posts it with a delay of expiry minus the current UTC time.
        // Example: expiry at T and now at T minus 300000 gives a 300000 ms, five-minute delay; an
        // expiry already past gives a negative delay, and the handler runs the runnable as soon as
        // possible. The delay is counted in uptime, which stops during deep sleep, so the runnable
        // can fire after the expiry.
        try {
            // Captured once, so the runnable checks the state of this activity's fragment manager
            // at the moment it fires.
            val fragmentManager: FragmentManager = supportFragmentManager
            pendingNavigation = Runnable {

                Timber.tag("EmailVerifyCodeActivity").d(
                    "$signInType Scheduled notification and navigation"
                )
                var intent: Intent
                // On expiry, signInType decides where to go. Registration and login reopen their
                // own entry screen, REGION_LOGIN sets the gallery flag and goes back, and anything
                // else just goes back. When the state is saved, the rest of that branch is skipped.
                when (signInType) {
                    AuthMode.REGISTER.value -> {
                        intent = Intent(this, RegistrationActivity::class.java)
                        intent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                        );
                        startActivity(intent)
                        finish()
                        if (fragmentManager.isStateSaved) {
                            return@Runnable

                        }
                        // popBackStack throws IllegalStateException once state is saved, which is
                        // why the isStateSaved check comes before it.
                        fragmentManager.popBackStack()
                    }

                    AuthMode.LOGIN.value -> {
                        intent = Intent(this, LoginEmailPhoneActivity::class.java)
                        intent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                        );
                        startActivity(intent)
                        finish()
                        if (fragmentManager.isStateSaved) {
                            return@Runnable

                        }
                        fragmentManager.popBackStack()
                    }
                    AuthMode.REGION_LOGIN.value -> {
                        // galleryAsked is set even when saved state stops the back navigation that
                        // follows.
                        AppFlags.galleryAsked = true
                        if (fragmentManager.isStateSaved) {
                            return@Runnable

                        }
                        onBackPressed()
                    }
                    else -> {
                        if (fragmentManager.isStateSaved) {
                            return@Runnable

                        }
                        onBackPressed()
                    }
                }

            }

            pendingNavigation?.let {
                mainHandler.postDelayed(
                    it,
                    triggerAtEpochMillis - AppUtils.getUtcMillis()
                )
            }


        } catch (e: IllegalStateException) {
            // These catches cover building and posting the runnable; exceptions thrown inside it
            // when it later runs are not caught here.
            Timber.tag("EmailVerifyCodeActivity").e("IllegalStateException in scheduleNotificationAndNavigation: $e")
        } catch (e: Exception) {
            Timber.tag("EmailVerifyCodeActivity").e("Exception in scheduleNotificationAndNavigation: $e")
        }
    }

    private fun startRegistrationFlow(
        appName: String,
        appVersion: String,
        appType: String,
        storedAuthToken: String,
        action: AnalyticsEvent,
        deviceId: String,
        deviceModel: String,
    ) {
        // Prepares a register or restore resend: it clears isUnlinkFlow, stores what onResult
        // needs, then asks EmailVerificationManager for an integrity token, which arrives in
        // onResult. The manager gets the intent's authToken, or an empty string when none was
        // given, while storedAuthToken goes into mAuthToken for authenticateUser.
        isUnlinkFlow = false

        EmailVerificationManager.setAuthToken(authToken ?: "")

        this.mApp = appName
        this.mAppVersion = appVersion
        this.mAppType = appType
        this.mAuthToken = storedAuthToken
        this.mAction = action
        this.mDeviceId = deviceId
        this.mDeviceModel = deviceModel

        EmailVerificationManager.startVerification(applicationContext, this)
    }

    private fun startUnlinkFlow(
        appName: String,
        appVersion: String,
        appType: String,
        storedAuthToken: String,
        action: AnalyticsEvent,
        deviceId: String,
        userToken: String,
        deviceToken: String,
        otpValue: String?,
    ) {
        // Unlink counterpart of startRegistrationFlow: it sets isUnlinkFlow, stores the fields the
        // unlink branch of onResult reads, turns a null value into an empty string, and gives the
        // manager storedAuthToken before requesting the token.
        isUnlinkFlow = true

        this.mApp = appName
        this.mAppVersion = appVersion
        this.mAppType = appType
        this.mAuthToken = storedAuthToken
        this.mAction = action
        this.mDeviceId = deviceId
        this.mUserToken = userToken
        this.mDeviceToken = deviceToken
        this.mValue = otpValue ?: ""

        EmailVerificationManager.setAuthToken(storedAuthToken)
        EmailVerificationManager.startVerification(applicationContext, this)
    }

    /**
     * Method to get verification code from mail
     */
    private fun readOtpFromIntent() {
        // Puts the link's otp value into the field whenever the intent still has data. setText
        // fires afterTextChanged, so a six-character value submits at once unless isOtpFromLink is
        // already set; onNewIntent clears the data after using a six-character link code, so that
        // code is not placed here again.
        try {
            val linkUri = intent.data
            if (null != intent.data) {
                eVerifyEdit.setText(
                    AppUtils.getQueryParam(
                        this,
                        "otp"
                    )
                )
            }

        } catch (exception: Exception) {
            Timber.e(exception)
        }
    }

    /**
     * Method to set email Id
     */
    private fun setEmailMessage() {
        // Shows the code message with the target address, alternateEmail or else the EMAIL_ID
        // preference, as item 1 of the three passed to appendBoldItem. The color goes in as # plus
        // the hex ARGB value, so a color int of 0xFF112233 becomes #ff112233.
        val email = if (AppUtils.isNullOrEmpty(alternateEmail)) prefs.getString2(
            this,
            "EMAIL_ID"
        ) else alternateEmail
        AppUtils.appendBoldItem(
            textEmailVerify, 1, arrayOf(
                resources.getText(R.string.verification_code_message).toString().trim() + "\n", email, ".\n" +
                    resources.getText(R.string.it_may_take_time).toString().trim()
            ), "#" + Integer.toHexString(resources.getColor(R.color.black_color))
        )
    }

    /**
     * Update hint and padding of text field
     *
     * @param context  context used to update the text field
     * @param editText The edit text view which hint is to be updated
     */
    private fun updateHintAndPadding(
        context: Context,
        editText: EditText,
    ) {
        // With text present the hint is removed and padding set to 8, 15, 8 and 14 dp for left,
        // top, right and bottom; when empty only the hint comes back, and the padding stays as
        // last set.
        if (editText.text.isNotEmpty()) {
            editText.hint = ""
            editText.setPadding(
                AppUtils.dpToPxRounded(this, 8),
                AppUtils.dpToPxRounded(this, 15),
                AppUtils.dpToPxRounded(this, 8),
                AppUtils.dpToPxRounded(this, 14)
            )
        } else {
            editText.hint = context.getString(R.string.verification_code)
        }
    }

    private fun setClickListeners() {
        // Registers this activity for taps on the four views onClick handles; init calls it after
        // all of them are bound.
        tVerifyButton.setOnClickListener(this)
        mLayoutVerificationInputRoot.setOnClickListener(this)
        tNotReceivedCode.setOnClickListener(this)
        eVerifyEdit.setOnClickListener(this)
    }

    private fun setupActionBar() {
        // setSupportActionBar must already have run, since supportActionBar is forced with !!; the
        // toolbar is then marked as an accessibility heading.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(R.string.email_verify)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }
}
