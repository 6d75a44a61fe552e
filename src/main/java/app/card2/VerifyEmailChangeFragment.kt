/*
 * Lets a user confirm an email change by entering two codes, one sent to the old address and one
 * to the new. The addresses and any codes already received are read from SecurePreferences. Verify
 * joins the two codes as "old:new" and sends them through VerifyUserManager; the Otto @Subscribe
 * handlers then show the results. On success the new address is written to EMAIL_ID, the pending
 * keys are cleared, fresh tokens are saved and the back stack is popped. A separate path stores
 * AUTH_TOKEN from a CheckUserSuccess, requests a Play Integrity token and then calls
 * SessionApiClient from onResult, so startUpdateCredential must run before onResult.
 */
package app.card2

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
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
import androidx.fragment.app.FragmentManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import io.id123.professionalid.R
import app.account.AuthPresenter as AuthClient
import app.account.ErrorInfo
import app.account.CheckUserSuccess as LoginPhoneDataResponseEvent
import app.account.PlayIntegrityApi
import app.prefs.SecurePreferences
import logging.Logger
import com.squareup.otto.Subscribe
import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppDialogs
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.analytics.AnalyticsTracker
import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import app.verify.VerifyDataHolder
import app.verify.VerifyUserManager
import app.verify.VerifyUserResult
import app.settings.ChangeEmailFragment
import app.email.ProfileFragment
import model.Organization
import java.util.HashMap

/**
 * Binds the views in createContentView, dispatches every click through onClick and receives
 * integrity tokens through PlayIntegrityApi.TokenListener.
 */
class VerifyEmailChangeFragment : BaseProgressFragment(), View.OnClickListener, PlayIntegrityApi.TokenListener {
    private var prefs: SecurePreferences = SecurePreferences()
    private lateinit var toolbar: Toolbar
    private var verifyCodeSender: VerifyUserManager = VerifyUserManager()
    private var credentialUpdater: SessionApiClient = SessionApiClient()
    private var emailOtpSender: AuthClient = AuthClient()
    private lateinit var notReceivedText: TextView
    private lateinit var oldEmailText: TextView
    private lateinit var verifyButton: TextView
    private lateinit var newEmailText: TextView
    private lateinit var oldEmailCodeEdit: EditText
    private lateinit var newEmailCodeEdit: EditText
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * This and the other request strings below are set only by startUpdateCredential and read in
     * onResult; reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appName: String
    private lateinit var action: AnalyticsEvent
    private lateinit var appVersion: String
    private lateinit var appType: String
    private lateinit var authToken: String
    private lateinit var deviceId: String
    private lateinit var userToken: String
    private lateinit var deviceToken: String
    private lateinit var value: String
    private lateinit var newEmailLayout: LinearLayout
    private lateinit var oldEmailLayout: LinearLayout
    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Entered codes kept in memory by onSaveInstanceState and written back in onResume; null until
     * the first save.
     */
    private var savedOldCode: String? = null
    private var savedNewCode: String? = null
    /**
     * Reused analytics maps: each error overwrites the same "status" and "cause" keys and does not
     * build a new map.
     */
    private val verifyErrorParams = HashMap<String, Any>()
    private val changeErrorParams = HashMap<String, Any>()
    /**
     * Cached by populateEmailFields so the success handler can still write the new address after
     * clearStoredEmails has removed EMAIL_NEW_ID.
     */
    private var newEmailId: String = ""

    companion object {
        private var TAG: String = "VerifyEmailChange"

        fun getTag(): String = TAG
    }

    /**
     * Runs from a delayed Handler post, when the fragment may already be detached or the state
     * saved; requireActivity or popBackStackImmediate would throw then, so the exception is
     * swallowed.
     */
    private fun popBackStackDelayed() {
        try {
            val activity = requireActivity()
            activity.supportFragmentManager.popBackStackImmediate()
        } catch (_: Exception) {
        }
    }

    private fun popBackStack() {
        val activity = getActivity()!!
        // Taken once: after the first pop this fragment is detached and has no manager any more.
        val manager = activity.supportFragmentManager
        // With three or more entries this pops one entry, then pops again for each matching
        // fragment. With fewer entries it pops once and shows ProfileFragment instead.
        if (manager.backStackEntryCount >= 3) {
            manager.popBackStackImmediate()
            popVerificationFragments(manager)
        } else {
            manager.popBackStackImmediate()
            AppUtils.replaceFragment(ProfileFragment(), activity, ProfileFragment.TAG)
        }
    }

    /**
     * Stores every argument in fields for onResult, then asks PlayIntegrityApi for a token bound
     * to authToken as the request hash. The context argument is ignored in favour of
     * requireContext().
     */
    private fun startUpdateCredential(
        context: Context?,
        appName: String,
        appVersion: String,
        appType: String,
        authToken: String,
        deviceId: String,
        userToken: String,
        deviceToken: String,
        value: String,
    ) {
        this.appName = appName
        this.appVersion = appVersion
        this.appType = appType
        this.authToken = authToken
        this.action = AnalyticsEvent.UPDATE_CREDENTIAL
        this.deviceId = deviceId
        this.userToken = userToken
        this.deviceToken = deviceToken
        this.value = value
        val playIntegrityApi = PlayIntegrityApi
        playIntegrityApi.requestHash = authToken
        playIntegrityApi.requestIntegrityToken(requireContext(), this)
    }

    /**
     * Asks AuthClient to send a code to the given address over the "email" channel, with the
     * stored DEFAULT_REGION; this fragment is passed as the callback target.
     */
    private fun sendEmailOtp(context: Context?, appName: String, appVersion: String, appType: String?, value: String, deviceId: String) {
        (emailOtpSender).sendOtp(
            context, appName, appVersion, appType,
            value, "email", deviceId, this, prefs.getString2(context, "DEFAULT_REGION")
        )
    }

    /**
     * Builds "<not received> <link> <resend>" in notReceivedText. Html.fromHtml turns the font and
     * b tags into spans, and a StyleSpan then bolds the whole link. The whole TextView is
     * clickable, not only the link.
     */
    private fun appendResendLinks() {
        val resendText = getString(R.string.click_here)
        val coloredText = wrapInBoldBlue(resendText)
        val coloredHtml = Html.fromHtml(coloredText)

        val spannable = SpannableString(
            coloredHtml
        )

// Apply bold
        spannable.setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length, 0)

        // append adds to whatever text is already there, so this must run only once per inflated
        // view.
        notReceivedText.append(getString(R.string.not_received_yet_yor_code) + " ")
        notReceivedText.append(spannable)
        notReceivedText.append(" " + getString(R.string.resend_code))
    }

    private fun wrapInBoldBlue(text: String): String {
        return "<font color=#1374df><b>$text</b></font>"
    }

    // Pops this fragment and the change-email fragment off the back stack
    private fun popVerificationFragments(manager: FragmentManager) {
        // Goes through manager.fragments and makes one immediate pop for each ChangeEmailFragment
        // or VerifyEmailChangeFragment found, whatever its position on the stack.
        for (fragment in manager.fragments) {
            if (fragment is ChangeEmailFragment || fragment is VerifyEmailChangeFragment) {
                manager.popBackStackImmediate()
            }
        }
    }

    /**
     * Takes the toolbar from the activity rather than from this view, so the activity layout must
     * contain R.id.toolbar.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)

        notReceivedText = view!!.findViewById<TextView>(R.id.not_receive_code)

        oldEmailText = view.findViewById<TextView>(R.id.old_email_id)
        newEmailText = view.findViewById<TextView>(R.id.new_email_id)
        oldEmailCodeEdit = view.findViewById<EditText>(R.id.edit_old_email_verify_code)
        newEmailCodeEdit = view.findViewById<EditText>(R.id.edit_new_email_verify_code)

        verifyButton = view.findViewById<TextView>(R.id.verify_button)
        AppUtils.setAccessibilityDescription(
            verifyButton,
            resources.getString(R.string.verify) + " Button"
        )
        coordinatorLayout = view.findViewById<CoordinatorLayout>(R.id.coordinatorLayout)

        newEmailLayout = view.findViewById<LinearLayout>(R.id.layout_edit_new_email_verify_code_root)
        oldEmailLayout = view.findViewById<LinearLayout>(R.id.layout_edit_old_email_verify_code_root)
    }

    /**
     * Views must be bound before onPostResume attaches listeners and before populateEmailFields
     * and appendResendLinks use them, which fixes the order of the first calls.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_verify_email_change, container, false)
        onViewCreated2(view)
        onPostResume()
        val verifyEmailString = getString(R.string.verify_change_email)
        setToolbarTitle(verifyEmailString)

        populateEmailFields(oldEmailText, newEmailText, prefs)
        appendResendLinks()

        setHasOptionsMenu(true)

        // Assigned after the listeners are attached. This is fine because clicks can only arrive
        // once the view is returned and shown.
        inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Watchers are added after populateEmailFields has set the stored codes, so that initial
        // setText does not call updateHint.
        addCodeTextWatchers()
        return view
    }

    /**
     * Called directly from createContentView to wire clicks on the button, the resend text and
     * both field containers to onClick.
     */
    override fun onPostResume() {
        this.verifyButton?.setOnClickListener(this)
        this.notReceivedText?.setOnClickListener(this)

        oldEmailLayout.setOnClickListener(this)
        newEmailLayout.setOnClickListener(this)
    }

    /**
     * Removes the pending new address and both stored codes, so a later visit starts with empty
     * fields.
     */
    private fun clearStoredEmails(prefs: SecurePreferences) {
        prefs.remove2(getActivity(), "EMAIL_NEW_ID")
        prefs.remove2(getActivity(), "NEW_EMAIL_ID_OTP")
        prefs.remove2(getActivity(), "OLD_EMAIL_ID_OTP")
    }

    private fun populateEmailFields(oldEmailText: TextView, newEmailText: TextView, prefs: SecurePreferences) {
        val oldEmailId = prefs.getString2(getActivity(), "EMAIL_ID")
        // The old address is shown in brackets on its own line under the prompt.
        oldEmailText.text = resources.getString(R.string.enter_code_to_your_old_email) + "\n" + "(" + oldEmailId + ")"
        oldEmailCodeEdit.setText(prefs.getString2(getActivity(), "OLD_EMAIL_ID_OTP"))

        newEmailId = prefs.getString2(getActivity(), "EMAIL_NEW_ID")
        val newEmailString = (
            "\n" +
                    "             " + resources.getString(R.string.enter_code_to_your_new_email) + "\n" +
                    "             " + "(" + newEmailId + ")\n" +
                    "             "
        ).trimIndent()
        newEmailText.text = newEmailString
        newEmailCodeEdit.setText(prefs.getString2(getActivity(), "NEW_EMAIL_ID_OTP"))
    }

    /**
     * An empty field shows the hint. Any text clears the hint and sets padding of 8, 15, 8 and 14
     * dp (left, top, right, bottom); that padding stays if the field is emptied again.
     */
    private fun updateHint(context: Context?, editText: EditText) {
        if (editText.text.isEmpty()) {
            editText.hint = getString(R.string.enter_code_here)
        } else {
            editText.hint = ""
            editText.setPadding(
                AppUtils.dpToPxRounded(requireContext(), 8),
                AppUtils.dpToPxRounded(requireContext(), 15),
                AppUtils.dpToPxRounded(requireContext(), 8),
                AppUtils.dpToPxRounded(requireContext(), 14)
            )
        }
    }

    private fun addCodeTextWatchers() {
        newEmailCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateHint(getActivity(), newEmailCodeEdit)
            }
        })

        oldEmailCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateHint(getActivity(), oldEmailCodeEdit)
            }
        })
    }

    private fun setToolbarTitle(string: String) {
        (getActivity() as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (getActivity() as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Bolds the whole title with a span covering index 0 to its length.
        val spannable: Spannable = SpannableString(string)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val activity = (getActivity() as AppCompatActivity?)
        activity?.supportActionBar!!.setTitle(spannable)

        // update toolbar content description
        toolbar.contentDescription = string

        // mark it as an accessibility heading
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Copies the user and device tokens from a successful verify response into preferences; prefs
     * must not be null.
     */
    private fun saveTokens(it: VerifyDataHolder, prefs: SecurePreferences?) {
        prefs!!.putString2(
            getActivity(),
            "USER_TOKEN",
            it.verifyDataResponse.userToken
        )
        prefs.putString2(
            getActivity(),
            "DEVICE_TOKEN",
            it.verifyDataResponse.deviceToken
        )
    }

    private fun sendVerifyCodeRequest(
        context: Context?,
        appName: String,
        appVersion: String,
        appType: String?,
        accessToken: String?,
        combinedCode: String?,
        deviceId: String,
    ) {
        // The combined code goes out as a single "old:new" string, and the outcome arrives through
        // the VerifyDataHolder and VerifyUserResult handlers.
        verifyCodeSender.verifyUser(
            context, appName, appVersion, appType,
            accessToken, combinedCode, deviceId, this@VerifyEmailChangeFragment
        )
    }

    /**
     * Integrity token callback: sends the token as response, together with the fields stored by
     * startUpdateCredential and the event name of UPDATE_CREDENTIAL.
     */
    override fun onResult(response: String) {
        credentialUpdater.authenticateUser(
            requireContext(),
            appName, appVersion, appType, authToken,
            action.eventName, deviceId, userToken, deviceToken,
            value, this, response, prefs.getString2(requireContext(), "DEFAULT_REGION")
        )
    }

    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResponse) {
        // A null status compares unequal to "success", so nothing is shown for a null or
        // non-success response.
        if (unLinkResponseEvent.unLinkDataResponse?.status.equals("success", ignoreCase = true)) {
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_RESEND_OTP, "status", "success")
            // The message names both the current and the pending address, read from preferences at
            // the time the event arrives.
            val snackBarText =
                getActivity()!!
                    .resources
                    .getString(R.string.verification_has_been_resent) + ' ' + prefs.getString2(
                getActivity(),
                "EMAIL_ID"
            ) + " and " + prefs.getString2(getActivity(), "EMAIL_NEW_ID")
            AppUtils.showSnackbar(snackBarText, getActivity(), false)
        }
    }

    private fun popFragmentBackStackDelayed() {
        try {
            // Uses the fragment's own manager, which is null once detached; the safe call and the
            // catch cover detaching during the 1200 ms delay.
            val fragmentManager = fragmentManager;
            fragmentManager?.popBackStackImmediate();
        } catch (_: Exception) {
        }
    }

    /**
     * Empty callback for the information-only dialog raised when the address is already linked.
     */
    class NoOpDialogListener : ActionCallback {
        override fun onResult(requestCode: Int, selectData: String, selectedDataUrl: String, organization: Organization) {
        }

        override fun onMessage(message: CharSequence) {
        }

        override fun onCancel() {
        }

        override fun onDone() {
        }
    }

    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        // Blocked codes unlink the device only when SUCCESS_DASHBOARD holds a value; otherwise
        // they get the same snackbar as other errors.
        val isBlockedError = (ErrorMessages()).getBlockedCodes().contains(unlinkErrorEvent.errorCode)

        if (isBlockedError) {
            if (prefs.getString2(getActivity(), "SUCCESS_DASHBOARD").isNotEmpty() ) {
                AppUtils.unlinkDeviceWithDelay(
                    getActivity(),
                    prefs,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage,
                    coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                        getActivity(), unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            // Only GE011 and E203 also leave the screen, 2000 ms after the snackbar appears; other
            // codes keep the user here to retry.
            if (unlinkErrorEvent.errorCode.equals("GE011", ignoreCase = true) ||
                unlinkErrorEvent.errorCode.equals("E203", ignoreCase = true)
            ) {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                        getActivity(), unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                    ), true
                )
                Handler().postDelayed({ popBackStackDelayed() }, 2000)
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getJsonErrorMsgFromAsset(
                        getActivity(), unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                    ), true
                )
            }
        }
        // Logged for every unlink error, blocked or not, under the resend event, with the same
        // text the snackbar used.
        changeErrorParams["status"] = "failure"
        changeErrorParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
            getActivity(), unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
        )
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_RESEND_OTP, changeErrorParams)
    }

    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: ErrorInfo) {
        // Here ErrorInfo.message is the value checked against the blocked codes and passed first
        // to the lookups, with code second.
        val isBlockedError = (ErrorMessages()).getBlockedCodes().contains(loginPhoneDataErrorEvent.message)

        if (isBlockedError) {
            if (prefs.getString2(getActivity(), "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                    getActivity(),
                    prefs,
                    loginPhoneDataErrorEvent.message,
                    loginPhoneDataErrorEvent.code,
                    coordinatorLayout
                )
                // Returning stops the snackbar below after an unlink; a blocked code without
                // SUCCESS_DASHBOARD falls through to that same snackbar.
                return
            }
        }
        AppUtils.showSnackbarInLayout(
            coordinatorLayout,
            ErrorMessages.getJsonErrorMsgFromAsset(
                getActivity(),
                loginPhoneDataErrorEvent.message,
                loginPhoneDataErrorEvent.code
            ),
            true
        )
    }

    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent) {
        // Only registered "false" (ignoring case) continues. It saves the returned auth token and
        // starts the credential update for the EMAIL_NEW_ID address using the stored user and
        // device tokens.
        if (loginPhoneDataResponseEvent.response.data.registered.equals("false", ignoreCase = true)) {
            prefs.putString2(
                getActivity(), "AUTH_TOKEN", loginPhoneDataResponseEvent.response.data
                    .authToken
            )
            val appVersion = AppUtils.getVersionCodeName(getActivity(), false)
            val appType = getActivity()!!.resources.getString(R.string.app_type)
            val accessToken = loginPhoneDataResponseEvent.response.data.authToken
            val deviceId = (DeviceIdProvider()).getDeviceId(getActivity())

            startUpdateCredential(
                getActivity(), "professionalid123",
                appVersion, appType, accessToken, deviceId, prefs.getString2(getActivity(), "USER_TOKEN"), prefs.getString2(
                    getActivity(),
                    "DEVICE_TOKEN"
                ), prefs.getString2(getActivity(), "EMAIL_NEW_ID")
            )
        } else {
            // The dialog needs an attached activity, so it is skipped if the fragment was removed
            // before the event arrived.
            if (isAdded()) {
                AppDialogs(
                    getActivity(),
                    getActivity()!!.resources.getString(R.string.error_title),
                    getActivity()!!.resources.getString(
                        R.string.this_email_id_already_linked
                    ), "", NoOpDialogListener()
                )
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Tapping anywhere in a code container asks the keyboard to open for that container's
            // field.
            R.id.layout_edit_old_email_verify_code_root -> {
                this.inputMethodManager.showSoftInput(
                    this.oldEmailCodeEdit,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }

            R.id.layout_edit_new_email_verify_code_root -> {
                this.inputMethodManager.showSoftInput(
                    this.newEmailCodeEdit,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }

            R.id.not_receive_code -> {
                if (this.isAdded) {
                    AppDialogs(
                        getActivity(),
                        resources.getString(R.string.didnt_received_the_code_yet),
                        resources
                            .getString(R.string.do_you_want_to_try_resending_the_code),
                        resources.getString(R.string.yes_continue),
                        resources.getString(R.string.cancel), object : ActionCallback {
                            override fun onDone() {
                            }

                            override fun onResult(requestCode: Int, selectData: String, selectedDataUrl: String, organization: Organization) {
                            }

                            override fun onMessage(message: CharSequence) {
                            }

                            // The resend request is sent from onCancel; the other three callbacks
                            // of this dialog do nothing.
                            override fun onCancel() {
                                try {
                                    AnalyticsTracker.logEvent(
                                        AnalyticsTracker.EVENT_RESEND_OTP,
                                        "action",
                                        "Change Email"
                                    )
                                } catch (e: Exception) {
                                    Logger.logError(e)
                                }
                                sendEmailOtp(
                                    getActivity(), "professionalid123", AppUtils.getVersionCodeName(
                                        getActivity(),
                                        false
                                    ), getActivity()!!.resources.getString(R.string.app_type), prefs.getString2(
                                        getActivity(),
                                        "EMAIL_NEW_ID"
                                    ),
                                    DeviceIdProvider().getDeviceId(getActivity())
                                )
                            }
                        })
                }
            }

            // Both fields must be non-empty; if either is empty, control falls past the nested ifs
            // to the snackbar.
            R.id.verify_button -> {
                val activity = getActivity()!!

                AppUtils.hideSoftInput(activity, view)
                if (this.oldEmailCodeEdit.text.toString().isNotEmpty()) {
                    if (this.newEmailCodeEdit.text.toString().isNotEmpty()) {
                        val appVersion = AppUtils.getVersionCodeName(
                            activity, false
                        )
                        val appType = activity.resources.getString(R.string.app_type)
                        val accessToken = prefs.getString2(
                            activity, "AUTH_TOKEN"
                        )
                        // For example, codes 123456 and 654321 are sent as "123456:654321", old
                        // code first.
                        val combinedCode = oldEmailCodeEdit.text.toString() + ":" + newEmailCodeEdit.text.toString()

                        val deviceId = (DeviceIdProvider()).getDeviceId(activity)

                        sendVerifyCodeRequest(activity, "professionalid123", appVersion, appType, accessToken, combinedCode, deviceId)
                        return
                    }
                }
                AppUtils.showSnackbarInLayout(
                    this.coordinatorLayout,
                    getActivity()!!.resources.getString(R.string.please_enter_verification_code),
                    true
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items added by the activity or other fragments so this screen shows no menu
        // actions.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Subscribe
    fun onVerifyErrorEvent(verifyErrorEvent: VerifyUserResult) {
        val isBlockedError = (ErrorMessages()).getBlockedCodes().contains(verifyErrorEvent.errorCode)
        if (isBlockedError) {
            if (prefs.getString2(getActivity(), "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                    getActivity(),
                    prefs,
                    verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage,
                    coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                        getActivity(), verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            // For E302 or E304 the server message is shown as it is. The screen is left after 1200
            // ms only when that message matches the asset text for E302, ignoring case.
            if (verifyErrorEvent.errorCode.equals("E302", ignoreCase = true) ||
                verifyErrorEvent.errorCode.equals("E304", ignoreCase = true)
            ) {
                if (verifyErrorEvent.errorMessage.equals(
                        ErrorMessages.getJsonErrorMsgFromAsset(
                            getActivity(), "E302", verifyErrorEvent.errorMessage
                        ), ignoreCase = true
                    )
                ) {
                    AppUtils.showSnackbarInLayout(
                        coordinatorLayout,
                        verifyErrorEvent.errorMessage, true
                    )
                    Handler().postDelayed({ popFragmentBackStackDelayed() }, 1200)
                } else {
                    AppUtils.showSnackbarInLayout(
                        coordinatorLayout,
                        verifyErrorEvent.errorMessage, true
                    )
                }
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                        getActivity(), verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
                    ), true
                )
            }
        }
        // Every verify failure is logged under the change-email event, including blocked codes
        // that unlink the device.
        verifyErrorParams["status"] = "failure"
        verifyErrorParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
            getActivity(), verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
        )
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_CHANGE_EMAIL, verifyErrorParams)
    }

    @Subscribe
    fun onVerifyResponseEvent(verifyEmailDataResponse: VerifyDataHolder) {
        // Any status other than "success", ignoring case, is ignored here; failures come through
        // onVerifyErrorEvent.
        if (verifyEmailDataResponse.verifyDataResponse.status.equals("success", ignoreCase = true)
        ) {
        // Step 1: Clear the pending new email and stored codes
            clearStoredEmails(prefs)

            // Step 2: Save new email id as the current email id
            prefs.putString2(getActivity(), "EMAIL_ID", newEmailId)

            // Step 3: Store new tokens
            saveTokens(verifyEmailDataResponse, prefs)

            // Step 4: Show snackbar
            val snackBarText =
                getActivity()!!.resources.getString(R.string.success_your_codes_for_both_emails_have_been)
            AppUtils.showSnackbar(snackBarText, getActivity(), false)

            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_CHANGE_EMAIL, "status", "success")

            // Step 5: Pop backstack
            popBackStack()

        }
    }

    override fun onResume() {
        super.onResume()

        // This restores codes from preferences, then the two lines below overwrite them with the
        // values kept in onSaveInstanceState, when there are any.
        populateEmailFields(oldEmailText, newEmailText, prefs)

        // Restore entered codes
        savedOldCode?.let { oldEmailCodeEdit.setText(it) }
        savedNewCode?.let { newEmailCodeEdit.setText(it) }
    }

    /**
     * The codes are kept in instance fields rather than outState, so they come back only when this
     * same instance resumes.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Keep entered codes
        savedOldCode = oldEmailCodeEdit.text.toString()
        savedNewCode = newEmailCodeEdit.text.toString()
    }


}
