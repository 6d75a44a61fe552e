/*
 * Screen for changing the account email: it checks the typed address, asks the server whether that
 * address is free, then gets a Play Integrity token and sends the credential update. Control
 * starts at the submit button or the Enter key and runs through submitEmail to a checkUser call;
 * the results come back to the subscriber methods as events. A free address leads to
 * startIntegrityCheck, which keeps the request values in fields that onResult reads once the token
 * arrives. A successful update stores the address and opens VerifyEmailChangeFragment, and
 * checkedEmail carries the submitted address across these asynchronous steps.
 */
package app.settings

import android.app.Activity
import android.content.Context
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
import androidx.fragment.app.Fragment
import io.id123.professionalid.R
import app.account.ErrorInfo
import app.account.AuthPresenter as LoginHelper
import app.account.CheckUserSuccess as LoginPhoneDataResponseEvent
import app.account.PlayIntegrityApi
import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import app.analytics.AnalyticsTracker
import app.card2.BaseProgressFragment
import app.card2.VerifyEmailChangeFragment
import com.squareup.otto.Subscribe as EventSubscriber
import logging.Logger
import model.Organization
import app.prefs.SecurePreferences
import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppDialogs
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages

/**
 * Acts as its own key, text, click and integrity-token listener, so the view setup registers this
 * instance on the EditText and buttons rather than separate objects.
 */
class ChangeEmailFragment : BaseProgressFragment(), View.OnKeyListener, TextWatcher, View.OnClickListener,
    PlayIntegrityApi.TokenListener {

    /**
     * Read for DEFAULT_REGION, SUCCESS_DASHBOARD and the user and device tokens, and written with
     * AUTH_TOKEN and EMAIL_NEW_ID.
     */
    private val prefs = SecurePreferences()

    /**
     * loginRepository runs the email availability check; credentialUpdater sends the final update
     * once the integrity token is in hand.
     */
    private val loginRepository = LoginHelper()
    private val credentialUpdater = SessionApiClient()

    /**
     * Recomputed after every text change by updateEmailValidity, and always false while the field
     * is empty.
     */
    private var isEmailValid = false

    /**
     * Address captured at submit time; the later response handlers use it instead of the field
     * text, which the user may edit while the requests are in flight.
     */
    private var checkedEmail = ""

    /**
     * Request values held between startIntegrityCheck and onResult; they must be assigned before
     * the token callback fires, or the read throws inside onResult's try and is only logged.
     */
    private lateinit var authToken: String
    private lateinit var deviceId: String
    private lateinit var userToken: String
    private lateinit var deviceToken: String
    private lateinit var value: String
    private lateinit var appName: String
    private lateinit var appVersion: String
    private lateinit var appType: String
    private lateinit var action: AnalyticsEvent


    /**
     * Obtained in createContentView and used only to show the keyboard when the input row is
     * tapped.
     */
    private lateinit var inputMethodManager: InputMethodManager

    private lateinit var layoutEditEmailInput: LinearLayout
    private lateinit var editEmailTextView: EditText
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var toolbar: Toolbar
    private lateinit var submitButton: TextView
    private lateinit var noteTextView: TextView
    private lateinit var astrickNameTextView: TextView


    // Stores the request parameters until the integrity token arrives in onResult.
    private fun startIntegrityCheck(
        app: String,
        appVersion: String,
        appType: String,
        authToken: String,
        deviceId: String,
        userToken: String,
        deviceToken: String,
        value: String
    ) {
        appName = app
        this.appVersion = appVersion
        this.appType = appType
        this.authToken = authToken
        // The action is fixed to UPDATE_CREDENTIAL, and onResult sends its eventName as the
        // request action.
        action = AnalyticsEvent.UPDATE_CREDENTIAL

        this.deviceId = deviceId
        this.userToken = userToken
        this.deviceToken = deviceToken
        this.value = value
        // The static request hash is assigned before requestIntegrityToken is called; this
        // instance is passed as the listener, so the token arrives in onResult.
        PlayIntegrityApi.requestHash = authToken
        PlayIntegrityApi.requestIntegrityToken(requireContext(), this)

    }

    /**
     * Asks the server whether the email is already registered, passing "email" as the identifier
     * type, this fragment as the target and the stored DEFAULT_REGION; the handlers below take the
     * CheckUserSuccess and ErrorInfo events for this check.
     */
    private fun requestEmailUpdate(
        context: Context?,
        app: String,
        appVersion: String,
        appType: String,
        email: String,
        deviceId: String
    ) {
        loginRepository.checkUser(
            context, app, appVersion, appType, email, "email",
            deviceId, this, prefs.getString2(
                context,
                "DEFAULT_REGION"
            )
        )

    }

    /**
     * Appends rather than replaces, so the localized "note" label, a space and the change-email
     * note follow any text already in the view.
     */
    private fun appendNote() {
        noteTextView.append(
            "${requireActivity().getString(R.string.note)} ${
                requireActivity().getString(
                    R.string.change_email_note
                )
            }",
        )
    }

    private fun setSubmitContentDescription() {
        submitButton.contentDescription = resources.getString(R.string.submit)
    }

    /**
     * Empty text is always invalid without calling the validator; any other text is judged by
     * AppUtils.isValidEmail.
     */
    private fun updateEmailValidity() {
        if (editEmailTextView.text
                .toString().length == 0
        ) {
            isEmailValid = false
        } else {
            if (editEmailTextView.text.toString().length > 0) {
                isEmailValid = AppUtils.isValidEmail(
                    activity, editEmailTextView
                        .text.toString()
                )
            }
        }
    }

    /**
     * The transaction goes on the back stack under the given tag, so Back returns here; a null
     * bundle skips the IS_DEEP_LINK flag and leaves the new fragment's arguments untouched.
     */
    private fun replaceFragment(
        fragment: Fragment,
        tag: String?,
        bundle: Bundle?,
        isDeepLink: Boolean
    ) {
        val fragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (bundle != null) {
            bundle.putBoolean("IS_DEEP_LINK", isDeepLink)
            fragment.arguments = bundle
        }
        fragmentTransaction.addToBackStack(tag)
        fragmentTransaction.replace(R.id.FragmentContainer, fragment)
        fragmentTransaction.commit()
    }

    private fun updateEditTextPadding(context: Context?, text: EditText) {
        if (text.text.isEmpty()) {
            AppUtils.setHintWithSubtext(
                context,
                text,
                "${requireContext().getString(R.string.enter_your_new_email_id)}",
                requireContext().getString(R.string.id123_mandatory_field)
            )
        } else {
            text.hint = ""
            text.setPadding(
                AppUtils.dpToPxRounded(
                    requireContext(),
                    if ((text.text.length > 10)) 8 else 24
                ),
                AppUtils.dpToPxRounded(requireContext(), 15),
                AppUtils.dpToPxRounded(
                    requireContext(),
                    if ((text.text.length > 10)) 8 else 24
                ),
                AppUtils.dpToPxRounded(requireContext(), 14)
            )
        }
    }

    /**
     * Hides the keyboard first, then shows a snackbar for empty or malformed input; only a valid
     * address is stored in checkedEmail and sent to requestEmailUpdate with the app version, app
     * type and device id.
     */
    private fun submitEmail(view: View, emailValid: Boolean) {
        AppUtils.hideSoftInput(activity, view)
        if (editEmailTextView.text.isNotEmpty()) {
            if (editEmailTextView.text.isNotEmpty()) {
                if (AppUtils.isValidEmail(activity, editEmailTextView.text.toString())) {
                    val appVersion = AppUtils.getAppVersion(activity, false)
                    val appType: String =
                        requireActivity().resources.getString(R.string.app_type)
                    val value: String = editEmailTextView.text.toString()
                    checkedEmail = value
                    val deviceId = DeviceIdProvider().getDeviceId(activity)
                    requestEmailUpdate(
                        activity,
                        "sampleapp",
                        appVersion, appType, value, deviceId
                    )
                } else {
                    AppUtils.showSnackbarInLayout(
                        coordinatorLayout,
                        requireActivity().resources.getString(
                            R.string.please_enter_valid_email_id
                        ), true
                    )
                }
            }
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                requireActivity().resources.getString(R.string.please_enter_email), true
            )
        }
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar, or the non-null
     * assertions throw. The title is bolded over its full length, and the toolbar gets the title
     * as its description and is marked as an accessibility heading.
     */
    private fun setupToolbar(title: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val spannableTitle = SpannableString(title)
        spannableTitle.setSpan(
            StyleSpan(Typeface.BOLD), 0,
            spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(spannableTitle)
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Runs when the token request started in startIntegrityCheck completes, combining the token
     * with the stored fields and DEFAULT_REGION into the credential update. Any exception is
     * logged and swallowed, so a failure here shows nothing to the user.
     */
    override fun onResult(integrityToken: String) {
        try {
            credentialUpdater.authenticateUser(
                requireContext(),
                appName,
                appVersion, appType, authToken, action.eventName, deviceId, userToken, deviceToken,
                value, this, integrityToken, prefs.getString2(
                    requireContext(),
                    "DEFAULT_REGION"
                )
            )
        } catch (error: Exception) {
            Logger.e(error)
        }
    }


    /**
     * Order matters: onViewCreated2 binds the views that onPostResume, setupToolbar, appendNote
     * and the listener calls use, so it runs first; the layout is inflated without attaching to
     * the container.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(
            R.layout.fragment_change_email, container, false
        )
        onViewCreated2(view)
        onPostResume()
        setupToolbar(requireActivity().resources.getString(R.string.change_email_address))
        appendNote()
        editEmailTextView.setOnKeyListener(this)
        editEmailTextView.addTextChangedListener(this)
        AppUtils.setHintWithSubtext(
            activity, editEmailTextView, ("${
                requireActivity().getString(R.string.enter_your_new_email_id)
            }"),
            requireActivity().getString(R.string.id123_mandatory_field)
        )
        setSubmitContentDescription()
        setHasOptionsMenu(true)

        inputMethodManager =
            requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager


        return view
    }

    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        submitButton = view!!.findViewById(R.id.submit_button)
        AppUtils.setAccessibilityDescription(
            submitButton,
            submitButton.text.toString() + " Button"
        )
        editEmailTextView = view.findViewById(R.id.edit_email_nput)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        noteTextView = view.findViewById(R.id.text_view_note)
        astrickNameTextView = view.findViewById(R.id.text_view_name_mandatory_star)
        layoutEditEmailInput = view.findViewById(R.id.layout_edit_email_input)
    }

    /**
     * Called directly from createContentView to wire the submit button and the input row to
     * onClick.
     */
    override fun onPostResume() {
        submitButton.setOnClickListener(this)
        layoutEditEmailInput.setOnClickListener(this)
    }

    /**
     * After every edit this adjusts hint and padding, recomputes validity, and shows the asterisk
     * only while the field is empty.
     */
    override fun afterTextChanged(str: Editable) {
        updateEditTextPadding(activity, editEmailTextView)
        updateEmailValidity()
        if (str.toString() == "") {
            astrickNameTextView.visibility = View.VISIBLE
        } else {
            astrickNameTextView.visibility = View.GONE
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}


    /**
     * Only a status of "success", in any case, proceeds: the submitted address is saved as
     * EMAIL_NEW_ID, an attempt is logged, and the verification screen replaces this one. Other
     * statuses are ignored here.
     */
    @EventSubscriber
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResponse) {
        if (unLinkResponseEvent.unLinkDataResponse.status.equals(
                "success", ignoreCase = true
            )
        ) {
            prefs.putString2(
                activity, "EMAIL_NEW_ID",
                checkedEmail
            )
            AnalyticsTracker.logEvent(
                AnalyticsTracker.EVENT_CHANGE_EMAIL, "status",
                "attempt"
            )
            replaceFragment(
                VerifyEmailChangeFragment(),
                VerifyEmailChangeFragment.getTag(),
                Bundle(), false
            )
        }
    }

    /**
     * A blocked error code unlinks the device only when SUCCESS_DASHBOARD is non-empty, and then
     * returns early; every other case, including a blocked code without that flag, falls through
     * to a snackbar with the mapped message.
     */
    @EventSubscriber
    fun onChangeEmailEventError(
        unlinkErrorEvent: UnlinkErrorEvent
    ) {
        if (ErrorMessages().blockedCodes.contains(
                unlinkErrorEvent.errorCode
            )
        ) {
            if ((prefs.getString2(activity, "SUCCESS_DASHBOARD")).isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    prefs, unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage, coordinatorLayout
                )
                return
            }
        }
        AppUtils.showSnackbarInLayout(
            coordinatorLayout, ErrorMessages.getErrorMessage(
                activity,
                unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
            ), true
        )
    }

    /**
     * Same blocked-code rule as onChangeEmailEventError, applied to failures of the email check,
     * with blockedCodes matched against the event's message field.
     */
    @EventSubscriber
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: ErrorInfo) {
        if (ErrorMessages().blockedCodes.contains(
                loginPhoneDataErrorEvent.message
            )
        ) {
            if ((prefs.getString2(activity, "SUCCESS_DASHBOARD")).isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    prefs,
                    loginPhoneDataErrorEvent.message, loginPhoneDataErrorEvent.code, coordinatorLayout
                )
                return
            }
        }
        AppUtils.showSnackbarInLayout(
            coordinatorLayout,
            ErrorMessages.getErrorMessage(
                activity, loginPhoneDataErrorEvent.message, loginPhoneDataErrorEvent.code
            ), true
        )
    }

    /**
     * A registered value of "false" means the email is free: the returned auth token is stored,
     * then read back with the stored user and device tokens to start the integrity step for
     * checkedEmail. Any other value shows the already-linked dialog, whose button does nothing.
     */
    @EventSubscriber
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent) {
        if (loginPhoneDataResponseEvent
                .response.data.registered.equals(
                "false", ignoreCase = true
            )
        ) {
            prefs.putString2(
                activity, "AUTH_TOKEN",
                loginPhoneDataResponseEvent.response.data.authToken
            )
            val version = AppUtils.getAppVersion(activity, false)
            val type = requireActivity().resources.getString(R.string.app_type)
            // Read from preferences right after the write above, so the integrity step uses the
            // stored value.
            val token = prefs.getString2(activity, "AUTH_TOKEN")
            val id = DeviceIdProvider().getDeviceId(activity)
            val userToken = prefs.getString2(activity, "USER_TOKEN")
            val deviceToken = prefs.getString2(activity, "DEVICE_TOKEN")
            this.startIntegrityCheck(
                "sampleapp",
                version, type, token, id, userToken, deviceToken, checkedEmail
            )
        } else {
            AppDialogs(
                activity,
                requireActivity().resources.getString(R.string.error_title),
                requireActivity().resources.getString(
                    R.string.this_email_id_already_linked
                ),
                requireActivity().resources.getString(android.R.string.ok),
                NoOpCallback()
            )
        }
    }

    /**
     * Tapping the input row opens the keyboard on the EditText, and the submit button runs
     * submitEmail.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.layout_edit_email_input -> inputMethodManager.showSoftInput(
                editEmailTextView, 1
            )

            R.id.submit_button -> submitEmail(view, isEmailValid)
        }
    }

    /**
     * Clears every item before calling super, so this screen shows an empty options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Submits only on the ENTER key-down, so the matching key-up does not submit again; returning
     * false lets the EditText still handle the key.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            submitEmail(v, isEmailValid)
        }
        return false
    }

    /**
     * Sets the activity title again on each resume, for example when this fragment returns from
     * the back stack.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity?)!!.setTitle(
            requireActivity().resources.getString(
                R.string.change_email_address
            )
        )
    }

    companion object {
        var changeEmailTag: String = "ChangeEmail"
    }

    /**
     * Ignores every callback, so the dialog's buttons trigger no follow-up action in this
     * fragment.
     */
    class NoOpCallback : ActionCallback {
        override fun onResult(
            result: Int,
            selectData: String,
            selectDataUrl: String,
            organization: Organization
        ) {
        }

        override fun onMessage(input: CharSequence) {}

        override fun onCancel() {}

        override fun onDone() {}
    }
}
