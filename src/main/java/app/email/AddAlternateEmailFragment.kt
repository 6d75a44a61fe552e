/*
 * Lets the user add an alternate email address. The typed address is checked on the device, then
 * checked with the server, confirmed on a one-time-code screen and finally saved. A submit goes
 * from onSubmitClicked to sendEmailRequest, and the server's answer arrives as an Otto event in
 * onCheckUserServerEvent. That handler stores the auth token and calls startEmailVerification,
 * which keeps the request values in fields until onResult gets an integrity token and sends them.
 * A success response opens EmailVerifyCodeActivity with request code 33, and its OK result reaches
 * onVerificationSuccess, which saves the address and leaves the screen.
 */
package app.email

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import app.account.AuthPresenter as AuthClient
import app.account.ErrorInfo
import app.account.CheckUserSuccess as LoginPhoneDataResponseEvent
import app.account.PlayIntegrityApi
import app.analytics.AnalyticsTracker
import app.card2.BaseProgressFragment
import app.dashboard.db.DashboardDatabase
import app.prefs.SecurePreferences
import app.util.AnalyticsEvent
import app.util.AppUtils
import app.util.AuthMode
import app.util.DeviceIdProvider
import app.util.ErrorMessages

import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse

import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application

import io.id123.professionalid.R

import logging.Logger
import com.squareup.otto.Subscribe

class AddAlternateEmailFragment : BaseProgressFragment(),
        View.OnKeyListener, TextWatcher, View.OnClickListener,
    PlayIntegrityApi.TokenListener {
    /**
     * Recomputed on every text change by validateEmailInput; false while the field is empty.
     */
    private var mIsEmailValid: Boolean = false
    /**
     * The address that was submitted. It is set in sendEmailRequest and read again when the token
     * request goes out, when the verify screen is opened, and when EMAIL_NEW_ID is saved, so later
     * edits to the field do not change it.
     */
    private var mCheckedEmail = ""
    private var sharedPreferenceData = SecurePreferences()
    private var deviceHelper = SessionApiClient()
    private var loginHelper = AuthClient()

    private lateinit var mEditEmailInput: EditText
    private lateinit var mTextSubmitButton: TextView
    private lateinit var mTextAsterics: TextView

    /**
     * The fields from mApp through mAction are set only by startEmailVerification and read only by
     * onResult, because the integrity token arrives in a separate callback.
     */
    private lateinit var mApp: String
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String
    private lateinit var mDeviceId: String
    private lateinit var mUserToken: String
    private lateinit var mDeviceToken: String
    private lateinit var mValue: String
    private lateinit var mAction: AnalyticsEvent

    private lateinit var mTextNote: TextView

    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var toolbar: Toolbar
    private lateinit var mLayoutEditEmailInput: LinearLayout
    private lateinit var imm: InputMethodManager
    private lateinit var mDatabaseHelperDashBoardInfo: DashboardDatabase

    /**
     * Saves every request value in a field before asking for the token. onResult reads these
     * fields with no arguments of its own, so the assignments must happen before
     * requestIntegrityToken runs.
     */
    private fun startEmailVerification(
        context: Context?, app: String, appVersion: String, appType: String,
        authToken: String, deviceId: String, userToken: String,
        deviceToken: String, value: String
    ) {
        mApp = app
        mAppVersion = appVersion
        mAppType = appType
        mAuthToken = authToken
        mAction = AnalyticsEvent.ADD_ALTERNATE_EMAIL
        mDeviceId = deviceId
        mUserToken = userToken
        mDeviceToken = deviceToken
        mValue = value
        // the request continues in onResult once the integrity token arrives
        PlayIntegrityApi.instance.setRequestHash(authToken)
        PlayIntegrityApi.instance.requestIntegrityToken(requireContext(), listener = this)
    }

    /**
     * Sends the checkUser request with the "email" type and the saved DEFAULT_REGION. It passes
     * this fragment along, and the reply comes back through onCheckUserServerEvent or
     * onCheckUserErrorEvent.
     */
    private fun sendEmailRequest(
        context: Context?, app: String, appVersion: String,
        appType: String, value: String, deviceId: String
    ) {
        mCheckedEmail = value
        loginHelper.checkUser(
            context, app, appVersion, appType, value,
            "email", deviceId, this, sharedPreferenceData.getString(
                context, "DEFAULT_REGION"
            )
        )
    }


    /**
     * Runs after the verify screen returns OK. It adds the address to the stored ALTERNATE_EMAILS
     * list, writes the list into the dashboard user info and shows the message sent back by that
     * screen.
     */
    private fun onVerificationSuccess(data: Intent?) {
        try {
            val email = sharedPreferenceData.getRegionList("ALTERNATE_EMAILS")
            // Uses the text that is in the field right now, not mCheckedEmail. If the address is
            // already in the list, it is not added a second time, so the list holds no duplicates.
            if (!email.contains(mEditEmailInput.text.toString())) {
                email.add(mEditEmailInput.text.toString())
            }

            sharedPreferenceData.putStringList(
                Id123Application.getInstance()!!.applicationContext,
                "ALTERNATE_EMAILS", ArrayList(email)
            )

            // store the updated email list with the user info
            val newUserInfo = mDatabaseHelperDashBoardInfo.getUserInfo(sharedPreferenceData)
            newUserInfo.alternateEmails = email

            // Stores the user info again together with the stored photo bytes, so the photo is
            // kept when the user record is rewritten.
            mDatabaseHelperDashBoardInfo.insertUserInfo(
                newUserInfo, mDatabaseHelperDashBoardInfo.getUserBlob("user_photo_byte_array"),
                sharedPreferenceData.getString(activity, "DEFAULT_REGION")
            )

            // logging analytics event
            AnalyticsTracker.logEvent(
                AnalyticsTracker.EVENT_ADD_ALTERNATE_EMAIL, "status", "success"
            )
            AppUtils.showToast(
                data!!.getStringExtra("VERYFY_OTP_SUCCESS_MSG"), activity, false
            )
        } catch (e: java.lang.Exception) {

        }
        // Outside the try block, so the screen is popped even if any step above throws.
        requireActivity().supportFragmentManager.popBackStack()
    }

    private fun updateSubmitDescription() {
        // Replaces the description that onViewCreated2 set from the button text plus the button
        // string, because createContentView calls this later.
        mTextSubmitButton.contentDescription = resources.getString(R.string.submit)
    }

    /**
     * The field's text decides the result. Empty text gives false, and any other text gives
     * whatever AppUtils.isValidEmail returns.
     */
    private fun validateEmailInput() {
        if (mEditEmailInput.text.toString().length != 0) {
            if (mEditEmailInput.text.toString().isNotEmpty()) {
                //Email validation
                mIsEmailValid = AppUtils.isValidEmail(
                    activity,
                    mEditEmailInput.text.toString()
                )
            }
        } else {
            mIsEmailValid = false
        }
    }

    /**
     * Shows the hint with its mandatory-field subtext again once the field has been cleared. A
     * null editText throws at the first line.
     */
    private fun checkEmailNotEmpty(context: Context?, editText: EditText?) {
        val username = editText!!.text
        if (username.isEmpty()) {
            AppUtils.setHintWithSubtext(
                context,
                editText, requireContext().getString(R.string.enter_your_email_address),
                requireContext().getString(R.string.id123_mandatory_field)
            )
        }
    }

    /**
     * Shared by a tap on the submit button and by Enter in onKey. It checks the current text again
     * instead of trusting a cached result, then either shows a snackbar or starts the server
     * request.
     */
    private fun onSubmitClicked(v: View, isEmailValid: Boolean) {
        // The keyboard is hidden first, so the snackbar is not covered by it.
        AppUtils.hideSoftInput(activity, v)

        if (mEditEmailInput.text.toString().isEmpty()) {
            AppUtils.showSnackbarInLayout(
                mCoordinatorLayout, requireActivity().resources.getString(
                    R.string.please_enter_email
                ), true
            )
        } else if (mEditEmailInput.text.toString().isNotEmpty()) {
            //Email validation
            if (AppUtils.isValidEmail(
                    activity,
                    mEditEmailInput.text.toString()
                )
            ) {
                sendEmailRequest(
                    activity, "example-app", AppUtils.getVersionCodeName(
                        activity, false
                    ), requireActivity().resources.getString(R.string.app_type),
                    mEditEmailInput.text.toString(), DeviceIdProvider().getDeviceId(activity)
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    mCoordinatorLayout,
                    requireActivity().resources.getString(R.string.please_enter_valid_email_id),
                    true
                )
            }
        }
    }

    /**
     * Turns on the up arrow and sets a bold title. The toolbar is also marked as an accessibility
     * heading, so screen readers announce the title as a heading.
     */
    private fun setToolbarTitle(title: String) {
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setHomeButtonEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.title = title

        val s: Spannable = SpannableString(title)
        // The bold style covers the whole title. For example, a title of 17 characters is styled
        // from index 0 to 17.
        s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.title = s
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }


    /**
     * Integrity-token callback. It sends the values saved by startEmailVerification plus the
     * token. If this runs before those lateinit fields are set, the access throws and the error is
     * only logged.
     */
    override fun onResult(integrityToken: String) {
        try {
            deviceHelper.authenticateUser(
                requireContext(), mApp, mAppVersion,
                mAppType, mAuthToken, mAction.eventName, mDeviceId,
                mUserToken, mDeviceToken, mValue, this, integrityToken,
                sharedPreferenceData.getString(requireContext(), "DEFAULT_REGION"))
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    /**
     * Only finds views and sets the submit button's first content description. It must run before
     * onPostResume and the listener setup, which use the lateinit views found here.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        mTextSubmitButton = view!!.findViewById(R.id.submit_button)
        AppUtils.setContentDescription(
            mTextSubmitButton,
            mTextSubmitButton.text.toString() + getString(R.string.button)
        )

        mEditEmailInput = view.findViewById(R.id.edit_email_input)

        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)

        mTextNote = view.findViewById(R.id.text_view_note)

        mLayoutEditEmailInput = view.findViewById(R.id.layout_edit_email_input)

        mTextAsterics = view.findViewById(R.id.text_view_name_mandatory_star)

    }

    /**
     * Builds the screen in order: database, views, click listeners, toolbar title, text and key
     * listeners, hint, accessibility description, menu and keyboard service.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view: View = inflater!!.inflate(
            R.layout.fragment_add_alternate_email, container, false
        )

        mDatabaseHelperDashBoardInfo = DashboardDatabase.getInstance(activity)

        onViewCreated2(view)

        // Called here directly, so the click listeners are attached as soon as the views exist.
        onPostResume()

        val mTextHeaderTitle = requireActivity().resources.getString(R.string.add_email_address)

        setToolbarTitle(mTextHeaderTitle)

        mEditEmailInput.setOnKeyListener(this)
        mEditEmailInput.addTextChangedListener(this)

        AppUtils.setHintWithSubtext(
            activity,
            mEditEmailInput, requireActivity().getString(R.string.enter_your_email_address),
            requireActivity().getString(R.string.id123_mandatory_field)
        )

        updateSubmitDescription()

        setHasOptionsMenu(true)

        // Kept for onClick, where a tap anywhere on the input's surrounding layout opens the
        // keyboard.
        imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        return view
    }

    override fun onPostResume() {
        mTextSubmitButton.setOnClickListener(this)
        mLayoutEditEmailInput.setOnClickListener(this)
    }

    /**
     * Runs on every edit. It updates the hint and the valid flag, and shows the asterisk only when
     * the text is exactly empty.
     */
    override fun afterTextChanged(s: Editable) {
        checkEmailNotEmpty(activity, mEditEmailInput)
        validateEmailInput()
        mTextAsterics.visibility = if (s.toString() == "") View.VISIBLE else View.GONE
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * 33 matches the request code passed in onChangeEmailEvent. A cancel or any other result
     * changes nothing and leaves the screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 33 is the request code used to start EmailVerifyCodeActivity
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            onVerificationSuccess(data)
        }
    }

    /**
     * Otto handler for the token request's response. Anything other than a case-insensitive
     * "success" status is ignored.
     */
    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResponse) {
        val status = unLinkResponseEvent.unLinkDataResponse.status

        if (status.equals("success", ignoreCase = true)) {
            // Saves the pending address under EMAIL_NEW_ID and logs the attempt before the code
            // screen opens.
            sharedPreferenceData.putString(
                    activity,
                    "EMAIL_NEW_ID", mCheckedEmail
            )
            AnalyticsTracker.logEvent(
                    AnalyticsTracker.EVENT_ADD_ALTERNATE_EMAIL,
                    "status",
                    "attempt"
            )
            val bundle = Bundle()
            // The timestamp and sign-in type are added only when the timestamp is non-null and
            // non-empty. The temporary address is always added.
            if ((unLinkResponseEvent.unLinkDataResponse.otpTimeStamp != null)
                    && (unLinkResponseEvent.unLinkDataResponse.otpTimeStamp!!.length > 0)
            ) {
                bundle.putString(
                        "OTP_TIME_STAMP", unLinkResponseEvent.unLinkDataResponse.otpTimeStamp
                )
                bundle.putString(
                        "SIGN_IN_TYPE",
                        AuthMode.NOTA.value
                )
            }
            bundle.putString(
                    "TEMP_ALTERNATE_EMAIL_ADDRESS", mCheckedEmail
            )
            // fragmentTag goes under CLASS_TAG, and 33 is the request code that onActivityResult
            // checks for.
            AppUtils.startActivityForResultWithStrings(
                    activity,
                    EmailVerifyCodeActivity::class.java,
                    bundle,
                    "CLASS_TAG",
                    fragmentTag,
                    33,
                    true
            )
        }
    }

    /**
     * Error handler for the token request. A blocked code on a device with SUCCESS_DASHBOARD set
     * starts the delayed unlink and skips the snackbar. Every other error shows a mapped message.
     */
    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        if (ErrorMessages().blockedCodes.contains(unlinkErrorEvent.errorCode)) {
            if (sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                        activity,
                        sharedPreferenceData,
                        unlinkErrorEvent.errorCode,
                        unlinkErrorEvent.errorMessage,
                        mCoordinatorLayout
                )
                return
            }
        }
        AppUtils.showSnackbarInLayout(
                mCoordinatorLayout,
                ErrorMessages.getErrorMessage(
                        activity,
                        unlinkErrorEvent.errorCode,
                        unlinkErrorEvent.errorMessage
                ), true
        )
    }


    /**
     * Error handler for the checkUser step. Here the event's message, not its code, is compared
     * with the blocked codes, and it is passed first to both helpers.
     */
    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: ErrorInfo) {
        if (ErrorMessages().blockedCodes.contains(loginPhoneDataErrorEvent.message)) {
            if (sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                        activity,
                        sharedPreferenceData,
                        loginPhoneDataErrorEvent.message,
                        loginPhoneDataErrorEvent.code,
                        mCoordinatorLayout
                )
                return
            }
        }
        AppUtils.showSnackbarInLayout(
                mCoordinatorLayout,
                ErrorMessages.getErrorMessage(
                        activity,
                        loginPhoneDataErrorEvent.message,
                        loginPhoneDataErrorEvent.code
                ), true
        )
    }


    /**
     * The checkUser step succeeded. The new auth token is stored first, because the next line
     * reads AUTH_TOKEN back from storage to start verification.
     */
    @Subscribe
    fun onCheckUserServerEvent(
        loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent
    ) {
        sharedPreferenceData.putString(
                activity,
                "AUTH_TOKEN", loginPhoneDataResponseEvent.response.data.authToken
        )
        startEmailVerification(
            activity, "example-app",
            AppUtils.getVersionCodeName(activity, false),
            requireActivity().resources.getString(R.string.app_type),
            sharedPreferenceData.getString(activity, "AUTH_TOKEN"),
            DeviceIdProvider().getDeviceId(activity),
            sharedPreferenceData.getString(activity, "USER_TOKEN"),
            sharedPreferenceData.getString(activity, "DEVICE_TOKEN"),
            mCheckedEmail
        )
    }

    /**
     * The submit button sends the form, and a tap on the input layout opens the keyboard. Any
     * other view id is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.submit_button -> {
                onSubmitClicked(view, mIsEmailValid)
            }
            R.id.layout_edit_email_input -> {
                imm.showSoftInput(mEditEmailInput, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any menu items that were already in the menu, so this screen shows none of them.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Submits only on the key-down of Enter, so the matching key-up does not send a second
     * request.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {

        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    onSubmitClicked(view, mIsEmailValid)
                    // Returns false even after submitting, so the key event is not marked as
                    // consumed.
                    return false
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Exposed as a field for Java callers. It is sent to the verify screen as CLASS_TAG.
         */
        @JvmField
        var fragmentTag = "AddAlternateEmail"
    }

    override fun onResume() {
        super.onResume()

        (activity as AppCompatActivity).title =
            requireActivity().resources.getString(R.string.add_email_address)

    }
}
