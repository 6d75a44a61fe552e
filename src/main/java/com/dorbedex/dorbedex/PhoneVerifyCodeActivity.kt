/*
 * Runs the phone code verification screen. The code arrives either typed into the six-character
 * field or as the "otp" query parameter of a deep link, and it is sent through emailVerifier.
 * Replies arrive through Otto @Subscribe handlers. On success the handlers save tokens and then
 * open the dashboard, sync the profile, or finish. Resending a code takes several steps: a
 * confirmation dialog, then loginPhone, then onCheckUserServerEvent, which may call
 * storeRequestParams. That stores the request values in the m* fields and asks Play Integrity for
 * a token, and onResult reads those fields back to call authenticateUser. classTag and phoneNumber
 * come from the intent and choose the label text and the analytics event used.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat

import com.utilities.OtpEditText

import app.account.AuthPresenter as AuthClient
import app.account.AuthSuccessEvent as AuthResponseEvent
import app.account.AuthenticateEmailErrorEvent as AuthenticatePhoneErrorEvent
import app.account.LoginEmailDataErrorEvent as ErrorInfo
import app.account.CheckUserSuccess as LoginPhoneDataResponseEvent
import app.account.PlayIntegrityApi

import app.analytics.AnalyticsTracker

import app.dashboard2.DashboardErrorEvent
import app.dashboard2.DashboardInteractor
import app.dashboard2.SyncSuccessEvent

import app.prefs.SecurePreferences

import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppState as AppConfig
import app.util.AppDialogs
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.FakeStyleTypefaceSpan
import app.util.LanguageHelper

import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse

import app.verify.VerifyDataHolder
import app.verify.VerifyUserManager
import app.verify.VerifyUserResult

import io.id123.professionalid.R

import logging.Logger

import com.squareup.otto.Subscribe

import model.Organization

/**
 * Phone OTP verification screen.
 *
 * <p>This activity collects the verification code, optionally validates it through Play Integrity,
 * and then completes either the add-phone flow or the login flow.
 */
class PhoneVerifyCodeActivity : BaseActivity(), View.OnKeyListener, TextWatcher,
    View.OnClickListener, PlayIntegrityApi.TokenListener{
    /**
     * The "send a new code" link. showResendText styles it, and a click opens the resend
     * confirmation dialog.
     */
    private lateinit var tResendLink:TextView
    private lateinit var toolbar:Toolbar
    private lateinit var tVerifyButton:TextView
    private lateinit var eVerificationEditText:OtpEditText
    /**
     * Set to true only by onNewIntent, after a deep-link otp of exactly six characters has been
     * submitted. afterTextChanged checks it so that setting the text does not submit the code a
     * second time. It is never reset, so six typed characters stop auto-submitting after that
     * point, though the button and Enter still submit.
     */
    private  var autoFilled:Boolean=false
    private lateinit var textPhoneVerify:TextView
    /**
     * Selects the flow. "AddAPhoneFragment", "EditPhoneFragmentForEditPhone" and
     * "LoginPhoneFragment" are compared case-insensitively, and any other value, null included,
     * takes the final else branch in updateVerifyLabel and in the analytics.
     */
    private var classTag: String? = ""
    private lateinit var coordinatorLayout:CoordinatorLayout
    /**
     * The fields from mApp to mValue are written only by storeRequestParams and read only by
     * onResult. They are lateinit, so a token callback that arrives before storeRequestParams
     * throws UninitializedPropertyAccessException, and onResult's catch logs it.
     */
    private lateinit var mApp:String
    private lateinit var mAppVersion:String
    private lateinit var mAppType:String
    private lateinit var mAuthToken:String
    private lateinit var mAction:String
    private lateinit var mDeviceId:String
    private lateinit var mUserToken:String
    private lateinit var mDeviceToken:String
    private lateinit var mValue:String
    private lateinit var relativeLayoutParent:RelativeLayout
    private lateinit var mLinearLayoutParent:LinearLayout
    /**
     * These maps are never cleared, so keys stay between events. For example, the "action" set in
     * the resend dialog is still in analyticsEventData when a later resend error is logged.
     */
    private val emailVerifyEventData=HashMap<String,Any>()
    private val phoneLoginEventData=HashMap<String,Any>()
    private val addPhoneEventData=HashMap<String,Any>()
    private val editPhoneEventData=HashMap<String,Any>()
    private val unlinkEventData=HashMap<String,Any>()
    private val analyticsEventData=HashMap<String,Any>()

    private val emailVerifier=VerifyUserManager()
    /**
     * Filled by loadPhoneNumber from the PHONE_NUMBER_BUNDLE_KEY extra or the "identifier" query
     * parameter, and may be null.
     */
    private var phoneNumber: String? = ""
    private val preferences = SecurePreferences()
    private val phoneAuthRequester = AuthClient()
    private val addPhoneService = SessionApiClient()
    private val dashboardRepository = DashboardInteractor()

    override fun getLayoutId(): Int =
        R.layout.activity_container_phone_verification

    /**
     * The order matters. setSupportActionBar needs toolbar, which init assigns, before
     * setupActionBar dereferences supportActionBar. loadPhoneNumber must set classTag before
     * updateVerifyLabel reads it. The catch is empty, so an exception skips all the remaining
     * steps with no log.
     */
    override fun onIntentReceived(savedInstanceState: Bundle?, intent: Intent?) {
        try {
            super.onIntentReceived(savedInstanceState, intent)
            setSupportActionBar(toolbar)
            setupActionBar()
            loadPhoneNumber()
            eVerificationEditText.setOnKeyListener(this)
            eVerificationEditText.addTextChangedListener(this)
            updateVerifyLabel()
            toolbar.setNavigationOnClickListener(View.OnClickListener { view ->
                AppUtils.closeActivity(this)
            })
            showResendText()
            val tempIntent = getIntent()
            // Passes the launch intent through onNewIntent so that a deep link with an otp is
            // handled at first launch the same way as when the activity is reused.
            onNewIntent(tempIntent)
            AppConfig.animationEnabled = false
        }catch (ex:Exception){

        }
    }

    override fun onSuspend() {
    }

    override fun onResumeActions() {
    }

    /**
     * Fills the field from a deep-link otp on each start. If autoFilled is still false and the otp
     * has exactly six characters, the resulting afterTextChanged submits it. If onNewIntent has
     * already submitted it, autoFilled blocks a second submission.
     */
    override fun onStartActions() {

        readOtpFromIntent()

    }

    /**
     * Play Integrity callback in the resend flow. It sends the values saved by storeRequestParams,
     * the integrity token and the stored DEFAULT_REGION to authenticateUser, passing this activity
     * as the listener, which also subscribes to UnlinkResponse and UnlinkErrorEvent.
     */
    override fun onResult(integrityToken: String) {
        try {
            addPhoneService.authenticateUser(
                applicationContext,
                mApp,
                mAppVersion,
                mAppType,
                mAuthToken, mAction,
                mDeviceId,
                mUserToken,
                mDeviceToken,
                mValue,
                this,
                integrityToken,
                preferences.getString2(applicationContext, "DEFAULT_REGION"))
        }catch (ex:Exception){
            Logger.logError(ex)
        }

    }

    /**
     * Submits only when the text length is exactly 6, so "12345" waits and "123456" submits. Any
     * later edit that leaves six characters submits again, unless autoFilled is set.
     */
    override fun afterTextChanged(s: Editable) {

        if (eVerificationEditText.text.toString().length == 6) {
            if (!autoFilled) {
                submitVerificationCode()
            }
        }
    }

    /**
     * Wraps the base context in the language stored by LanguageHelper so that the strings on this
     * screen use the app-selected locale.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(LanguageHelper.wrapContext(base, LanguageHelper.getLanguage(base)))
    }

    override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    /**
     * Binds every lateinit view. These lookups must run before onIntentReceived, onNewIntent or
     * onPause touch the views, or a lateinit access throws.
     */
    override fun init() {
        super.init()
        tResendLink = findViewById(R.id.resend_link)
        toolbar =  findViewById(R.id.toolbar)
        tVerifyButton = findViewById(R.id.verify_button)
        eVerificationEditText = findViewById(R.id.verificationInput)
        textPhoneVerify = findViewById(R.id.phone_verify_text)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        relativeLayoutParent = findViewById(R.id.relative_email_selection_popup)
        mLinearLayoutParent = findViewById(R.id.linear_email_selection_popup)
        setClickListeners()
    }

    /**
     * Handles the authenticateUser reply in the resend flow. On success it stores the new
     * AUTH_TOKEN, which submitVerificationCode then requires. The confirmation names the stored
     * EMAIL_ID when AppState's phone is "unlink-credential", and otherwise the number re-read from
     * the intent.
     */
    @Subscribe
    fun onAddPhoneEvent(unLinkResponseEvent: UnlinkResponse) {


        if (unLinkResponseEvent.unLinkDataResponse.status.equals("success", true)) {

            if (unLinkResponseEvent.unLinkDataResponse.status.equals("success", true)) {
                preferences.putString2( this, "AUTH_TOKEN", unLinkResponseEvent.unLinkDataResponse.authToken)
                val appMsg:String
                if(AppState.getInstance()!!.phone.equals("unlink-credential", true)){
                    appMsg= resources.getString(R.string.verification_has_been_resent) + ' ' + preferences.getString2(this, "EMAIL_ID")
                }else{
                     appMsg= resources.getString(R.string.verification_has_been_resent) + ' ' + (loadPhoneNumber() ?: "")
                }
                AppUtils.showSnackbar(appMsg,this,false)
                analyticsEventData["status"]="success"
            }

        }
    }

    /**
     * When the code is blocked and SUCCESS_DASHBOARD is non-empty, meaning a dashboard session was
     * already set up, it unlinks the device after a delay. Otherwise it shows the message that
     * ErrorMessages maps from the code. In both cases it logs a resend failure with that mapped
     * text as the cause.
     */
    @Subscribe
    fun onAddPhoneEventError(unlinkErrorEvent: UnlinkErrorEvent) {

        if(ErrorMessages().blockedCodes.contains(unlinkErrorEvent.errorCode) && preferences.getString2(this, "SUCCESS_DASHBOARD").isNotEmpty()){
            AppUtils.unlinkDeviceWithDelay(this,preferences,unlinkErrorEvent.errorCode,unlinkErrorEvent.errorMessage,coordinatorLayout)
        }else{
            AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(this, unlinkErrorEvent.errorCode,unlinkErrorEvent.errorMessage), true)
        }
        analyticsEventData["status"]="failure"
        val errorCause= ErrorMessages.getJsonErrorMsgFromAsset(this, unlinkErrorEvent.errorCode,unlinkErrorEvent.errorMessage)
        analyticsEventData["cause"]=errorCause
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_RESEND_OTP,analyticsEventData)

    }

    /**
     * Handles the authenticatePhone reply from the "restore" branch of onCheckUserServerEvent. It
     * stores the new AUTH_TOKEN and shows the resent message with the phone number.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticatePhoneResponseEvent: AuthResponseEvent) {


        if (authenticatePhoneResponseEvent.response.status.equals("success", true)) {
            preferences.putString2( this, "AUTH_TOKEN", authenticatePhoneResponseEvent.response.authToken)
            val appMsg=resources.getString(R.string.verification_has_been_resent) + ' ' + (loadPhoneNumber() ?: "")
            AppUtils.showSnackbar(appMsg,this,false)
            analyticsEventData["status"]="success"
        }
    }

    @Subscribe
    fun onAuthenticationEventError(authenticatePhoneErrorEvent: AuthenticatePhoneErrorEvent) {

        AppUtils.showSnackbarInLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(this, authenticatePhoneErrorEvent.errorCode,authenticatePhoneErrorEvent.errorMessage), true)

    }

    /**
     * Runs the default back handling first, then AppUtils.closeActivity, the same call that
     * toolbar navigation makes.
     */
    public override fun onBackPressed() {
        super.onBackPressed()
        AppUtils.closeActivity(this)
    }

    /**
     * Uses the same blocked-code rule as the other error handlers. The early return keeps a
     * snackbar from showing on top of the unlink.
     */
    @Subscribe
    fun onCheckUserErrorEvent( loginPhoneDataErrorEvent:ErrorInfo ) {
        if(ErrorMessages().blockedCodes.contains(loginPhoneDataErrorEvent.code) && preferences.getString2(this, "SUCCESS_DASHBOARD").isNotEmpty()){
            AppUtils.unlinkDeviceWithDelay(this,preferences,loginPhoneDataErrorEvent.code,loginPhoneDataErrorEvent.message,coordinatorLayout)
            return
        }
        AppUtils.showSnackbarInLayout(coordinatorLayout,ErrorMessages.getJsonErrorMsgFromAsset(this,loginPhoneDataErrorEvent.code,loginPhoneDataErrorEvent.message), true)

    }

    /**
     * Decides the next resend step. AUTH_TOKEN is saved first because storeRequestParams reads it
     * back from preferences. For add-credential or unlink-credential, whether registered is
     * "false" or "true", it goes through Play Integrity. For "restore" with registered "true", it
     * calls authenticatePhone directly with no integrity token. Any other combination does
     * nothing.
     */
    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent:LoginPhoneDataResponseEvent) {
        preferences.putString2( this, "AUTH_TOKEN", loginPhoneDataResponseEvent.response.getData().authToken)
        if (loginPhoneDataResponseEvent.response.getData().registered.equals("false", true)) {
            if (AppState.getInstance()!!.phone.equals(AnalyticsEvent.ADD_CREDENTIAL.getEventName(), true) ||
                AppState.getInstance()!!.phone.equals(AnalyticsEvent.UNLINK_CREDENTIAL.getEventName(), true)) {

                // Passes AppState's phone as the action and phoneNumber as the value. A null
                // phoneNumber becomes "" inside storeRequestParams.
                storeRequestParams(
                    this,
                    "professionalid123",
                    AppUtils.getVersionCodeName(this,false),
                    resources.getString(R.string.app_type),
                    preferences.getString2( this, "AUTH_TOKEN"),
                    AppState.getInstance()!!.phone,
                    DeviceIdProvider().getDeviceId(this),
                    preferences.getString2(
                        this,
                        "USER_TOKEN"
                    ),
                    preferences.getString2(
                        this,
                        "DEVICE_TOKEN"
                    ),
                    phoneNumber
                )
            }
        } else if (loginPhoneDataResponseEvent.response.getData().registered.equals("true", true)) {

            if (AppState.getInstance()!!.phone.equals(AnalyticsEvent.ADD_CREDENTIAL.getEventName(), true) ||
                AppState.getInstance()!!.phone.equals(AnalyticsEvent.UNLINK_CREDENTIAL.getEventName(), true)) {

                storeRequestParams(
                    this,
                    "professionalid123",
                    AppUtils.getVersionCodeName(this,false),
                    resources.getString(R.string.app_type),
                    preferences.getString2( this, "AUTH_TOKEN"),
                    AppState.getInstance()!!.phone,
                    DeviceIdProvider().getDeviceId(this),
                    preferences.getString2(
                        this,
                        "USER_TOKEN"
                    ),
                    preferences.getString2(
                        this,
                        "DEVICE_TOKEN"
                    ),
                    phoneNumber
                )
            } else if(AppState.getInstance()!!.phone.equals("restore", true)) {
                // Sends "Android" as both the device type and the OS name, along with the device
                // model from AppUtils.getDeviceName.
                sendPhoneAuthRequest(
                    this,
                    "professionalid123",
                    AppUtils.getVersionCodeName(this,false),
                    resources.getString(R.string.app_type),
                    preferences.getString2( this, "AUTH_TOKEN"),
                    AppState.getInstance()!!.phone,
                    DeviceIdProvider().getDeviceId(this),
                    "Android",
                    AppUtils.getDeviceName(),
                    "Android"
                )
            }
        }
    }

    /**
     * Calls authenticatePhone with this activity as the listener, then logs a login "attempt"
     * right away, whatever the outcome.
     */
    private fun sendPhoneAuthRequest(
        c: Context,
        app: String,
        appVersion: String,
        appType: String,
        authToken: String,
        action: String,
        deviceId: String,
        deviceType: String,
        deviceName: String,
        osName: String
    ) {
        phoneAuthRequester.authenticatePhone(
            c,
            app, appVersion,
            appType,
            authToken,
            action,
            deviceId,
            deviceType,
            deviceName,
            osName,
            this
        )
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_LOGIN, "status", "attempt")
    }

    /**
     * Starts a resend through loginPhone using the stored DEFAULT_REGION. The caller fills the
     * authToken parameter with phoneNumber.
     */
    private fun requestPhoneVerification(
        c: Context,
        app: String,
        appVersion: String,
        appType: String,
        authToken: String?,
        action: String,
        deviceId: String
    ) {
        phoneAuthRequester.loginPhone(
            c,
            app, appVersion,
            appType,
            authToken,
            action,
            deviceId,
            this,
            preferences.getString2( c, "DEFAULT_REGION")
        )

    }

    /**
     * The verify button submits the current text, whatever its length. The resend link asks for
     * confirmation first.
     */
    override fun onClick(view: View) {

        when (view.id) {
            R.id.verify_button -> submitVerificationCode()
            R.id.resend_link -> {

                AppDialogs(
                    this,
                    resources.getString(R.string.didnt_received_the_code_yet),
                    resources.getString(R.string.do_you_want_to_try_resending_the_code),
                    resources.getString(R.string.yes_continue),
                    resources.getString(R.string.cancel),
                            object : ActionCallback {
                                override fun onResult(i: Int, selectData: String, selectDataUrl: String, organization: Organization) {

                                }
                                override fun onMessage(input: CharSequence) {

                                }

                                // The resend request is sent from this onCancel callback, and the
                                // other three callbacks are empty. The analytics action is chosen
                                // from classTag, with the unlink label as the fallback for any
                                // other tag.
                                override fun onCancel() {

                                    try {
                                        if(classTag.equals("AddAPhoneFragment", true)){
                                            analyticsEventData["action"] = "Add Phone Number"
                                        }else if(classTag.equals("EditPhoneFragmentForEditPhone", true)){
                                            analyticsEventData["action"] = "Change Phone Number"
                                        }else{
                                            analyticsEventData["action"] = "Unlink Phone"
                                        }
                                    } catch (ex: Exception) {
                                        Logger.logWarning(ex)
                                    }
                                    // Sends phoneNumber in the authToken position and "phone" as
                                    // the action.
                                    requestPhoneVerification(
                                        this@PhoneVerifyCodeActivity,
                                        "professionalid123",
                                        AppUtils.getVersionCodeName(this@PhoneVerifyCodeActivity,false),
                                        resources.getString(R.string.app_type),
                                        phoneNumber,
                                        "phone",
                                        DeviceIdProvider().getDeviceId(this@PhoneVerifyCodeActivity)
                                    )
                                }

                                override fun onDone() {

                                }
                            })


            }
        }
    }

    /**
     * Handles a failed profile sync with the same blocked-code rule, returning early after the
     * unlink.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {

        if(ErrorMessages().blockedCodes.contains(dashboardErrorEvent.errorCode) && preferences.getString2(this, "SUCCESS_DASHBOARD").isNotEmpty()){
            AppUtils.unlinkDeviceWithDelay(this,preferences,dashboardErrorEvent.errorCode,dashboardErrorEvent.errorMessage,coordinatorLayout)
            return
        }
        AppUtils.showSnackbarInLayout(coordinatorLayout,ErrorMessages.getJsonErrorMsgFromAsset(this,dashboardErrorEvent.errorCode,dashboardErrorEvent.errorMessage), true)

    }

    /**
     * Handles a profile sync reply. Country, first name, last name and photo are written only when
     * non-null, so older values stay. Phone and both email keys are always written, even when
     * null. It finishes with OK only when the status is "success".
     */
    @Subscribe
    fun onDashboardDataResponseEvent(dashboardResponseEvent: SyncSuccessEvent) {
        if (dashboardResponseEvent.response.status.equals("success", true)) {

            if (dashboardResponseEvent.response.userProfile?.phoneCountryShortname!=null) {
                // Stores the label that AppUtils.findLabelByKey finds for the country short name,
                // not the short name itself.
                preferences.putString2(this, "COUNTRY_NAME", AppUtils.findLabelByKey(dashboardResponseEvent.response.userProfile?.phoneCountryShortname))
            }
            if (dashboardResponseEvent.response.userProfile?.firstName!=null) {
                preferences.putString2(this, "USER_FIRST_NAME", dashboardResponseEvent.response.userProfile?.firstName)
            }
            if (dashboardResponseEvent.response.userProfile?.lastName!=null) {
                preferences.putString2(this, "USER_LAST_NAME", dashboardResponseEvent.response.userProfile?.lastName)
            }
            preferences.putString2(this, "PHONE_NUMBER", dashboardResponseEvent.response.userProfile?.phone)
            preferences.putString2(this,"EMAIL_ID_DASHBOARD",dashboardResponseEvent.response.userProfile?.email)
            preferences.putString2(this,"EMAIL_ID",dashboardResponseEvent.response.userProfile?.email)

            if (dashboardResponseEvent.response.userProfile?.photo!=null) {
                preferences.putString2(this,"USER_PROFILE_PHOTO",dashboardResponseEvent.response.userProfile?.photo)
            }

            AppUtils.finishWithOk(this)
        }
    }

    /**
     * Re-reads the intent on every call and overwrites phoneNumber and classTag, so callers get
     * the current intent's value. If reading the extras throws, it falls back to deep-link query
     * parameters. With action=restore the tag becomes LoginPhoneFragment, add-credential or
     * unlink-credential gives EditPhoneFragmentForEditPhone, and anything else gives
     * AddAPhoneFragment.
     */
    private fun loadPhoneNumber():String? {
        try{
            if (intent != null) {
                phoneNumber = Bundle(intent.extras).getString("PHONE_NUMBER_BUNDLE_KEY")
                classTag = Bundle(intent.extras).getString("CLASS_TAG")
            }
        }catch (ex:Exception){
            phoneNumber= AppUtils.getQueryParam(this, "identifier")
            classTag =
                if (AppUtils.getQueryParam(this,"action").equals("restore",true)) {
                    "LoginPhoneFragment"
                } else if(AppUtils.getQueryParam(this,"action").equals("add-credential",true) || AppUtils.getQueryParam(this,"action").equals("unlink-credential",true)){
                    "EditPhoneFragmentForEditPhone"
                }else{
                    "AddAPhoneFragment"
                }

        }
    return phoneNumber
    }

    /**
     * Submits on the Enter key-down only, so one press does not submit twice. It returns false, so
     * the field still handles the key normally.
     */
    override fun onKey(view: View, i: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            when (i) {
                KeyEvent.KEYCODE_ENTER -> submitVerificationCode()
                else -> {
                }
            }
        }

        return false
    }
    /**
     * setIntent makes later getIntent calls, such as those in loadPhoneNumber and
     * readOtpFromIntent, read the new intent. The URI is first checked for "otp" anywhere in its
     * text, and the parameter must then be non-empty and exactly six characters. For example,
     * otp=123456 hides the email popup and submits once, while otp=12345 is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (getIntent().getData() != null) {
            val queryString = getIntent().getData().toString()
            if (queryString.contains("otp")) {
                val otp = AppUtils.getQueryParam(this, "otp")
                if (!AppUtils.isNullOrEmpty(otp) && otp.length == 6) {
                    relativeLayoutParent.setVisibility(View.GONE)
                    mLinearLayoutParent.setVisibility(View.GONE)
                    autoFilled = true
                    eVerificationEditText.setText(otp)
                    submitVerificationCode()
                }
            }
        }
    }

    /**
     * Hides the email-client popup views when the screen loses focus, so they do not stay visible
     * on return.
     */
    override fun onPause() {
        super.onPause()
        relativeLayoutParent.setVisibility(View.GONE)
        mLinearLayoutParent.setVisibility(View.GONE)
    }
    /**
     * Unlike onNewIntent, this accepts an otp of any non-empty length and only sets the text. Any
     * submission comes from afterTextChanged.
     */
    private fun readOtpFromIntent() {
        try {
            val intent: Intent = getIntent()
            val data: Uri? = intent.getData()
            // pick the otp from the intent
            if (data != null) {
                val otp = AppUtils.getQueryParam(this, "otp")
                if (!AppUtils.isNullOrEmpty(otp)) {
                    eVerificationEditText.setText(otp)
                }
            }
        } catch (ex: Exception) {
            Logger.logWarning(ex)
        }
    }

    override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    /**
     * Blocked codes unlink the device if SUCCESS_DASHBOARD is set, and otherwise show the mapped
     * message. For other codes, E302, E303 and E304 show the server's message unchanged, and the
     * rest show the message ErrorMessages maps.
     */
    @Subscribe
    fun onVerifyEmailErrorEvent(verifyErrorEvent: VerifyUserResult
    ) {


        if (ErrorMessages().blockedCodes.contains(verifyErrorEvent.errorCode)) {
            if (preferences.getString2( this, "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                    this,
                    preferences,
                    verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage,
                    coordinatorLayout
                )
            }
            else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getJsonErrorMsgFromAsset(
                        this,
                        verifyErrorEvent.errorCode,
                        verifyErrorEvent.errorMessage
                    ),
                    true
                )
            }
        } else {

            val errorMessage = if(verifyErrorEvent.errorCode.equals("E302", true) ||
                verifyErrorEvent.errorCode.equals("E303", true) ||
                verifyErrorEvent.errorCode.equals("E304", true)){
                if (verifyErrorEvent.errorMessage.equals(ErrorMessages.getJsonErrorMsgFromAsset(this,"E302", verifyErrorEvent.errorMessage),true)) {
                    coordinatorLayout
                } else {
                    coordinatorLayout
                }
                verifyErrorEvent.errorMessage
            }else{
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage
                )
            }

            AppUtils.showSnackbarInLayout(coordinatorLayout, errorMessage, true)
        }
        // Without SUCCESS_DASHBOARD the failure counts as a login. Otherwise classTag picks the
        // add, change or remove phone event, with remove as the fallback for any other tag.
        if(preferences.getString2( this, "SUCCESS_DASHBOARD").isEmpty()){
            emailVerifyEventData["status"]="failure"
            val cause= ErrorMessages.getJsonErrorMsgFromAsset(this,verifyErrorEvent.errorCode,verifyErrorEvent.errorMessage)
            emailVerifyEventData["cause"]=cause
            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_LOGIN,emailVerifyEventData)
        }else{
            if(classTag.equals("AddAPhoneFragment",true)){
                addPhoneEventData["status"]="failure"
                val cause= ErrorMessages.getJsonErrorMsgFromAsset(this,verifyErrorEvent.errorCode,verifyErrorEvent.errorMessage)
                addPhoneEventData["cause"]=cause
                AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ADD_PHONE_NUMBER,addPhoneEventData)
            } else if (classTag.equals("EditPhoneFragmentForEditPhone", true)) {
                editPhoneEventData["status"]="failure"
                val cause= ErrorMessages.getJsonErrorMsgFromAsset(this,verifyErrorEvent.errorCode,verifyErrorEvent.errorMessage)
                editPhoneEventData["cause"]=cause
                AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_CHANGE_PHONE_NUMBER,editPhoneEventData)
            }else{
                unlinkEventData["status"]="failure"
                val cause= ErrorMessages.getJsonErrorMsgFromAsset(this,verifyErrorEvent.errorCode,verifyErrorEvent.errorMessage)
                unlinkEventData["cause"]=cause
                AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_REMOVE_PHONE,unlinkEventData)
            }
        }
    }


    /**
     * Acts only when the status is "success" and saves the tokens first. If AppState is locked, it
     * unlocks, marks SUCCESS_DASHBOARD and syncs the profile, and onDashboardDataResponseEvent
     * finishes the screen. On a first login it opens the dashboard as a new task. Otherwise it
     * finishes with OK.
     */
    @Subscribe
    fun onVerifyEmailResponseEvent(verifyEmailDataResponse: VerifyDataHolder){


        if (verifyEmailDataResponse.verifyDataResponse.status.equals("success", true)) {
            //get tokens and save them to local db

            AppUtils.saveTokens(this@PhoneVerifyCodeActivity, verifyEmailDataResponse, preferences)

            if(AppState.getInstance()!!.isLocked){

                AppState.getInstance()?.isLocked=false
                // The flag is set before the sync, so a blocked code during that sync takes the
                // unlink path in onDashboardDataErrorEvent.
                preferences.putString2( this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                requestEmailVerification(
                    this,
                    "professionalid123",
                    AppUtils.getVersionCodeName(this,false),
                    resources.getString(R.string.app_type),
                    preferences.getString2(
                        this,
                        "USER_TOKEN"
                    ),
                    preferences.getString2(
                        this,
                        "DEVICE_TOKEN"
                    )
                )

            }else{

                if( preferences.getString2( this, "SUCCESS_DASHBOARD").isEmpty()){
                    // call dashboard
                    preferences.putString2( this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
                    // SUCCESS_DASHBOARD is written just before this, so any later verification in
                    // this install takes the finishWithOk branch instead of opening the dashboard
                    // again.
                    AppUtils.startActivityClearTask(this, DashboardNativeActivity::class.java,null,true)
                    phoneLoginEventData["credential"] = "phone"
                    phoneLoginEventData["status"]="success"
                    AnalyticsTracker.logEventMap(
                        AnalyticsTracker.EVENT_LOGIN,
                        phoneLoginEventData
                    )

                }else {
                    AppUtils.finishWithOk(this)
                }

            }

        }
    }


    /**
     * Calls syncUserData with the user and device tokens and the stored region. The reply reaches
     * onDashboardDataResponseEvent or onDashboardDataErrorEvent.
     */
    private fun requestEmailVerification(
        c: Context,
        app: String,
        appVersion: String,
        appType: String,
        usertoken: String,
        deviceToken: String
    ) {
        dashboardRepository.syncUserData(
            c, app, appVersion,
            appType,
            usertoken,
            deviceToken,
            this,
            preferences.getString2( this, "DEFAULT_REGION")
        )


    }
    /**
     * Saves the request values for onResult, with a null value stored as "". It sets the integrity
     * request hash to the auth token before requesting, so the token is bound to that value.
     */
    private fun storeRequestParams(c: Context, app: String, appVersion: String, appType: String,authToken: String,action:String,deviceId: String,userToken:String,deviceToken:String,value:String?){
        mApp=app
        mAppVersion=appVersion
        mAppType=appType
        mAuthToken=authToken
        mAction=action
        mDeviceId=deviceId
        mUserToken=userToken
        mDeviceToken=deviceToken
        mValue=value?:""

        PlayIntegrityApi.setRequestHash(authToken)
        PlayIntegrityApi.requestIntegrityToken(applicationContext, this)
    }


    /**
     * Hides the keyboard. An empty field shows "please enter the code", and a missing AUTH_TOKEN
     * shows "unauthorized". Otherwise it sends the code and returns before the snackbar, so result
     * is only ever an error message. The length is not checked here.
     */
    private fun submitVerificationCode() {
        AppUtils.hideKeyboardForContext(this)
       val result: String = if (!eVerificationEditText.text.toString().isEmpty()) {

            if(preferences.getString2(this,"AUTH_TOKEN").isNotEmpty()){
                sendIntegrityRequest(
                    this,
                    "professionalid123",
                    AppUtils.getVersionCodeName(this, false),
                    resources.getString(R.string.app_type),
                    preferences.getString2(this,"AUTH_TOKEN"),
                    eVerificationEditText.text.toString(),
                    DeviceIdProvider().getDeviceId(this)
                )
                return
            }else{
                resources.getString(R.string.unauthorized_access)
            }

        } else {
            resources.getString(R.string.please_enter_verification_code)
        }
        AppUtils.showSnackbarInLayout(coordinatorLayout, result, true)

    }

    /**
     * Forwards to emailVerifier.verifyUser with the typed code in the email parameter. Replies
     * arrive as VerifyDataHolder or VerifyUserResult.
     */
    private fun sendIntegrityRequest(
        c: Context,
        AppName: String,
        AppVersion: String,
        AppType: String,
        AuthToken: String,
        email: String,
        DeviceId: String
    ) {

            emailVerifier.verifyUser(c, AppName, AppVersion, AppType, AuthToken, email, DeviceId, this)
    }

    /**
     * Builds the link text in black with underlining, adding the Roboto span only when the font
     * loads. The text is appended, so a second call would show it twice. A null application
     * instance throws at the !! operator.
     */
    private fun showResendText() {
        val context = Id123Application.getInstance()


        //create a type face based on the font face
        val fontRonRegular = ResourcesCompat.getFont(context!!, R.font.roboto_regular)
        val textResend = SpannableString(getString(R.string.send_a_new_code))
        textResend.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)),
            0,
            textResend.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textResend.setSpan(
            (if (fontRonRegular != null) FakeStyleTypefaceSpan(
                "roboto_regular.ttf",
                fontRonRegular
            ) else null), 0, textResend.length, 0
        )
        val underlinedTextResend = UnderlineSpan()
        textResend.setSpan(underlinedTextResend, 0, textResend.length, 0)
        tResendLink.append(textResend)
    }

    /**
     * The three phone tags produce the same label, with the number as the bolded second item. Any
     * other tag, null included, shows the email message with the stored EMAIL_ID and opens the
     * email-client popup inside the two popup layouts.
     */
    private fun updateVerifyLabel() {

        if (classTag.equals("AddAPhoneFragment", true)) {
            AppUtils.appendBoldItem(
                textPhoneVerify,
                1,
                arrayOf(
                    resources.getText(R.string.please_enter_temperory_verification_code_phone)
                        .toString(),
                    loadPhoneNumber()
                ),
                "#" + Integer.toHexString(resources.getColor(R.color.black_color))
            )
        } else if (classTag.equals(
                "EditPhoneFragmentForEditPhone",
                true
            )
        ) {
            AppUtils.appendBoldItem(
                textPhoneVerify,
                1,
                arrayOf(
                    resources.getText(R.string.please_enter_temperory_verification_code_phone)
                        .toString(),
                    loadPhoneNumber()
                ),
                "#" + Integer.toHexString(resources.getColor(R.color.black_color))
            )
        } else if (classTag.equals("LoginPhoneFragment", true)) {
            AppUtils.appendBoldItem(
                textPhoneVerify,
                1,
                arrayOf(
                    resources.getText(R.string.please_enter_temperory_verification_code_phone)
                        .toString(),
                    loadPhoneNumber()
                ),
                "#" + Integer.toHexString(resources.getColor(R.color.black_color))
            )
        } else {
            AppUtils.appendBoldItem(
                textPhoneVerify,
                1,
                arrayOf(
                    resources.getText(R.string.verification_code_message).toString().trimIndent() + "\n",
                    preferences.getString2( this, "EMAIL_ID")
                            + ".",
                    "\n" + resources.getText(R.string.it_may_take_time).toString().trimIndent()
                ), "#" + Integer.toHexString(resources.getColor(R.color.black_color))
            )
            // show the dialog to read the email address
            val infoText =  resources.getString(R.string.open_email_client)
            val mailId = preferences.getString2(this,"EMAIL_ID")
            AppDialogs(this,infoText,mailId, relativeLayoutParent, mLinearLayoutParent)
        }
    }

    private fun setClickListeners() {
        tVerifyButton.setOnClickListener(this@PhoneVerifyCodeActivity)
        tResendLink.setOnClickListener(this@PhoneVerifyCodeActivity)
    }

    /**
     * The plain title is replaced right after by the bold spannable at 1.05 times size. The !!
     * operators throw if setSupportActionBar has not run first.
     */
    private fun setupActionBar() {
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(R.string.verify_code)
        val centeredTitle: Spannable = SpannableString(getString(R.string.verify_code))
        centeredTitle.setSpan(StyleSpan(Typeface.BOLD), 0, centeredTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        centeredTitle.setSpan(RelativeSizeSpan(1.05f), 0, centeredTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar!!.setTitle(centeredTitle)
    }

}
