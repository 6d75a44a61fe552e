/*
 * Lets the user change, unlink or clear the phone number kept in SecurePreferences, and reacts to
 * the server's replies in the @Subscribe handlers. Changing starts from the menu item and
 * unlinking from a long press or the delete button. Both call linkPhone, with updatingPhone
 * telling the later handlers which flow is running. The check-user reply then leads either through
 * an integrity token to authenticateUser, or straight to verifyUserWithDetails. A successful
 * UnlinkResponse opens PhoneVerifyCodeActivity; its OK result, like a successful verify response,
 * ends in finishWithPhoneSaved, while confirming an empty field sends a profile update with a null
 * value instead.
 */
package app.card2

import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.MenuItemCompat
import androidx.core.view.ViewCompat
import app.account.AuthPresenter as AuthClient
import app.account.PlayIntegrityApi as EmailVerificationManager
import app.account.PlayIntegrityApi.IntegrityTokenCallback
import app.account.ErrorInfo
import app.account.CheckUserSuccess as LoginPhoneDataResponseEvent
import app.analytics.AnalyticsTracker
import app.prefs.SecurePreferences
import app.profile.ProfileDataResult
import app.profile.ErrorInfo as ProfileErrorEvent
import app.profile.ProfileUpdatePresenter
import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppDialogs
import app.util.AppUtils
import app.util.CountryRepository
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.verify.VerifyDataHolder
import app.verify.VerifyUserManager
import app.verify.VerifyUserResult
import com.fragment.settings.accountsettings.countrysettings.CountrySelectionList
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity
import io.id123.professionalid.R
import logging.Logger
import model.Organization
import app.profile.model.ApiRequestConfig
import com.squareup.otto.Subscribe

/**
 * Fragment is responsible for user updating phone number.
 *
 * It handles phone number UI, validations, update request, success/error states, and navigation.
 */
class EditPhoneFragment : BaseProgressFragment(), View.OnLongClickListener, TextWatcher,
    View.OnClickListener, IntegrityTokenCallback {
    /**
     * Looked up in the host activity, not in this fragment's layout, so it is the activity's
     * shared toolbar.
     */
    private lateinit var toolbar: Toolbar
    /**
     * Mode flag: true once the user confirms a new number, false once they confirm unlinking. It
     * is set in the dialog callbacks before sendLinkRequest. The check-user, unlink, verify and
     * finish handlers read it to choose the credential action, analytics tag and what gets stored.
     */
    private var updatingPhone = false
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var phoneNumberRow: TableRow
    private lateinit var countryNameRow: TableRow
    private lateinit var noteText: TextView
    private lateinit var phoneNumberInput: EditText
    private lateinit var deleteButton: ImageView
    private lateinit var countryNameText: TextView
    private lateinit var countryCodeText: TextView
    /**
     * Analytics map for failed add-credential verification. onVerifyErrorEvent overwrites its
     * status and cause keys on each failure, so it holds only the latest one.
     */
    private val addCredentialData: HashMap<String, Any> = HashMap<String, Any>()
    /**
     * Same as addCredentialData, but for failed unlink-credential verification.
     */
    private val unlinkData: HashMap<String, Any> = HashMap<String, Any>()
    /**
     * Sends the linkPhone request that starts both the change and the unlink flow.
     */
    private var phoneRequester = AuthClient()
    /**
     * Sends the profile update used only to clear the number.
     */
    private var profileUpdater = ProfileUpdatePresenter()
    private var preferences = SecurePreferences()
    /**
     * Sends authenticateUser once an integrity token has arrived in onResult.
     */
    private var unlinkClient = SessionApiClient()
    /**
     * Sends verifyUserWithDetails when the check-user reply does not require an integrity token.
     */
    private var verifyClient = VerifyUserManager()
    /**
     * Stored dial code and stored digits joined with no separator, e.g. "+1" and "5551234" give
     * "+15551234". It is compared case-insensitively with the on-screen dial code plus input to
     * tell whether the user changed anything.
     */
    private var originalPhone: String = ""
    /**
     * Minimum digit count kept as a string, from preferences, a country lookup or the picker's
     * result. updateOptionsMenu parses it with toInt, but onOptionsItemSelected uses toIntOrNull
     * and falls back to 0.
     */
    private var minimumDigits: String = ""
    /**
     * Empty until the country picker returns. finishWithPhoneSaved writes it only when non-empty,
     * and otherwise falls back to a lookup.
     */
    private var countryAlphabeticCode: String = ""
    /**
     * These nine lateinit fields are filled by startVerification and read by onResult when the
     * token arrives. If onResult ran before any startVerification call, reading them would throw.
     */
    private lateinit var appName : String
    private lateinit var appVersion : String
    private lateinit var appType : String
    private lateinit var authToken : String
    private lateinit var action : AnalyticsEvent
    private lateinit var deviceId : String
    private lateinit var userToken : String
    private lateinit var deviceToken : String
    private lateinit var value : String

    @Subscribe
    fun onVerifyResponseEvent(verifyEmailDataResponse: VerifyDataHolder) {
        if (verifyEmailDataResponse.verifyDataResponse
                .status
                .equals("success", ignoreCase = true)
        ) {
            AppUtils.saveTokens(this.activity, verifyEmailDataResponse, this.preferences)
            this.finishWithPhoneSaved()
        }
    }

    /**
     * Shared first request of the change and unlink flows. The full number goes to linkPhone as a
     * "phone" credential, together with the stored default region and this fragment as the
     * callback. The check-user handlers below continue from its reply.
     */
    private fun sendLinkRequest(
        context: Context?,
        appName: String,
        appVersion: String,
        appType: String,
        value: String,
        deviceId: String,
    ) {
        phoneRequester.linkPhone(
            context,
            appName,
            appVersion,
            appType,
            value,
            "phone",
            deviceId,
            this,
            preferences.getString2(context, "DEFAULT_REGION")
        )
    }


    private fun setNoteText() {
        // Appends rather than sets, so the note is added after any text the layout already gives
        // the view. Calling it twice would duplicate the note.
        noteText.append("${activity!!.getString(R.string.note)} ${activity!!.getString(R.string.long_press_to_unlink)}")
    }

    /**
     * Keeps the request data and asks for an integrity token; the request itself is sent from [onResult].
     */
    private fun startVerification(
        context: Context?,
        appName: String,
        appVersion: String,
        appType: String,
        authToken: String,
        action: AnalyticsEvent,
        deviceId: String,
        userToken: String,
        deviceToken: String,
        value: String
    ) {
        // The values are kept in fields because the integrity token arrives later in onResult,
        // which has no other route to them.
        this.appName = appName
        this.appVersion = appVersion
        this.appType = appType
        this.authToken = authToken
        this.action = action
        this.deviceId = deviceId
        this.userToken = userToken
        this.deviceToken = deviceToken
        this.value = value

        // The auth token is set as requestHash on the shared EmailVerificationManager object
        // before the token request is started.
        EmailVerificationManager.requestHash = authToken
        EmailVerificationManager.requestIntegrityToken(requireContext(), this)
    }

    /**
     * Second half of startVerification. It forwards the saved request plus the fresh integrity
     * token to authenticateUser, passing the saved action's eventName rather than the enum.
     * requireContext throws if the fragment is detached when the token arrives.
     */
    override fun onResult(integrityToken: String) {
        unlinkClient.authenticateUser(
            requireContext(),
            appName,
            appVersion,
            appType,
            authToken,
            action.eventName,
            deviceId,
            userToken,
            deviceToken,
            value,
            this,
            integrityToken,
            preferences.getString2(requireContext(), "DEFAULT_REGION")
        )
    }


    /**
     * Final step of both flows. In change mode it stores the country, the dial code shown and the
     * digits typed. In unlink mode it clears only PHONE_NUMBER, leaving the dial code and country
     * keys as they were. Either way it logs success under the matching tag and leaves the screen.
     */
    private fun finishWithPhoneSaved() {
        val tag: String
        if (this.updatingPhone) {
            if (countryAlphabeticCode.length == 0) {
                // No country was picked in this session, so the field takes the result of a lookup
                // on the stored code, and nothing is written for the country.
                countryAlphabeticCode = CountryRepository.lookupCountry(
                    activity, preferences.getString2(
                        activity,
                        "COUNTRY_ALPHABETIC_CODE"
                    ), false
                )
            } else {
                preferences.putString2(
                    activity, "COUNTRY_ALPHABETIC_CODE",
                    countryAlphabeticCode
                )
            }
            // Both values come from the views, so the dial code and digits are stored separately,
            // exactly as they were on screen at this moment.
            preferences.putString2(
                activity,
                "COUNTRY_PHONE_CODE",
                countryCodeText.text.toString()
            )
            preferences.putString2(
                activity,
                "PHONE_NUMBER",
                phoneNumberInput.text.toString()
            )
            tag = AnalyticsTracker.EVENT_CHANGE_PHONE_NUMBER
        } else {
            preferences.putString2(activity, "PHONE_NUMBER", null)
            tag = AnalyticsTracker.EVENT_REMOVE_PHONE
        }
        AnalyticsTracker.logEvent(tag, "status", "success")
        // Removes this fragment from the back stack. activity!! throws if the fragment is no
        // longer attached.
        activity!!.supportFragmentManager.popBackStack()
    }

    /**
     * Used when the done item is pressed with an empty field. The dialog callback's onCancel sends
     * a profile update with a null value, and onProfileUpdateResponseEvent then clears the stored
     * number. The other callbacks do nothing.
     */
    private fun showEmptyPhoneDialog() {
        AppUtils.hideKeyboardForContext(activity)
        AppDialogs(
            activity,
            resources.getString(R.string.confirmed_required),
            resources.getString(R.string.set_empty_phone_no_dialog_message),
            activity!!.resources.getString(R.string.yes_continue),
            activity!!.resources.getString(android.R.string.cancel),
            object : ActionCallback {
                override fun onMessage(input: CharSequence) {
                }

                override fun onCancel() {
                    // Leaves updatingPhone untouched; the profile update handlers this path leads
                    // to never read it.
                    sendUpdateRequest(
                        context = activity,
                        appName = "sampleapp",
                        appVersion = AppUtils.getAppVersion(activity, false),
                        appType = activity!!.resources.getString(R.string.app_type),
                        userToken = preferences.getString2(
                            activity,
                            "USER_TOKEN"
                        ),
                        deviceToken = preferences.getString2(
                            activity,
                            "DEVICE_TOKEN"
                        ),
                        requestConfig = ApiRequestConfig.Builder().setTag("").build(),
                        value = null
                    )
                }

                override fun onDone() {
                }

                override fun onResult(
                    i: Int,
                    selectData: String,
                    selectDataUrl: String,
                    organization: Organization
                ) {
                }
            }
        )
    }

    /**
     * Runs after every edit and after a country pick. It refreshes originalPhone from preferences,
     * then compares it with the screen. When they match or parsing succeeds, the method ends by
     * calling setHasOptionsMenu(true). toInt runs only when the numbers differ. If minimumDigits
     * is then not a number, e.g. empty, it throws, and the catch logs it and skips the final call.
     */
    private fun updateOptionsMenu() {
        originalPhone = "${preferences.getString2(activity, "COUNTRY_PHONE_CODE")}${
            preferences.getString2(activity, "PHONE_NUMBER")
        }"
        val savedPhone = originalPhone
        try {
            if (!savedPhone.equals(
                    "${countryCodeText.text}${phoneNumberInput.text}",
                    ignoreCase = true
                )
            ) {
                if (phoneNumberInput.text.toString().length >= minimumDigits.toInt()) {
                    setHasOptionsMenu(false)
                } else {
                    setHasOptionsMenu(false)
                }
            } else {
                setHasOptionsMenu(false)
            }
            setHasOptionsMenu(true)
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /** The stored dial code, or (a phone that came from the server) that of the phone's stored country. */
    private fun dialCode() = preferences.getString2(activity, "COUNTRY_PHONE_CODE").ifEmpty {
        CountryRepository.getDialCode(activity, preferences.getString2(activity, "COUNTRY_ALPHABETIC_CODE"))
    }

    /**
     * Fills in the dial code (with dialCode's fallback), the stored digits, and the country name
     * found from the stored alphabetic code. setText here fires afterTextChanged because the
     * watcher is already attached.
     */
    private fun populateFields(
        textView: TextView, editText: EditText, preferences: SecurePreferences,
    ) {
        textView.text = dialCode()
        editText.setText(preferences.getString2(activity, "PHONE_NUMBER"))
        countryNameText.text = CountryRepository.lookupCountry(
            activity,
            preferences.getString2(activity, "COUNTRY_ALPHABETIC_CODE"),
            false
        )
    }

    /**
     * Turns on up navigation and sets a title that is bold over its whole length. The casts and !!
     * throw unless the host is an AppCompatActivity that has a support action bar.
     */
    private fun setupActionBar() {
        val supportActionBar = (activity as AppCompatActivity?)!!.supportActionBar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        ((activity as AppCompatActivity?)!!.supportActionBar)!!.setDisplayShowHomeEnabled(true)
        val spannableString: Spannable = SpannableString(getString(R.string.update_phone_number))
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ((activity as AppCompatActivity?)?.supportActionBar)!!.setTitle(spannableString)
        // The toolbar gets the same text as its content description and is marked as an
        // accessibility heading, so screen readers announce it as the title.
        toolbar.setContentDescription(getString(R.string.update_phone_number))
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Reached by a long press on the number row or input, or by the delete button. The callback's
     * onCancel switches to unlink mode and sends the stored dial code plus stored digits, not what
     * is currently typed.
     */
    private fun showUnlinkDialog() {
        AppUtils.hideKeyboardForContext(activity)
        AppDialogs(
            activity,
            resources.getString(
                R.string.confirmed_required
            ),
            resources.getString(R.string.this_number_is_currently_set_as),
            activity!!.resources.getString(R.string.yes_continue),
            activity!!.resources.getString(
                android.R.string.cancel
            ),
            object : ActionCallback {
                override fun onMessage(input: CharSequence) {
                }

                override fun onCancel() {
                    // Must be set before the request, because the check-user and later handlers
                    // read it to take the unlink branch.
                    this@EditPhoneFragment.updatingPhone = false
                    sendLinkRequest(
                        activity,
                        "sampleapp",
                        AppUtils.getAppVersion(activity, false),
                        activity!!.resources.getString(R.string.app_type),
                        ("${preferences.getString2(activity, "COUNTRY_PHONE_CODE")}${
                            preferences.getString2(
                                activity,
                                "PHONE_NUMBER"
                            )
                        }"),
                        DeviceIdProvider().getDeviceId(activity)
                    )
                }

                override fun onDone() {
                }

                override fun onResult(
                    i: Int,
                    selectData: String,
                    selectDataUrl: String,
                    organization: Organization
                ) {
                }
            }
        )
    }

    /**
     * Only used by the clear-number path. It sends action "update" with the caller's config and
     * value, empty strings for two further arguments, and the stored default region.
     */
    private fun sendUpdateRequest(
        context: Context?,
        appName: String,
        appVersion: String,
        appType: String,
        userToken: String,
        deviceToken: String,
        requestConfig: ApiRequestConfig,
        value: String?,
    ) {
        profileUpdater.performUpdate(
            context,
            appName,
            appVersion,
            appType,
            userToken,
            deviceToken,
            "update",
            requestConfig,
            "",
            "",
            value,
            this,
            preferences.getString2(context, "DEFAULT_REGION")
        )
    }

    /**
     * Binds every lateinit view. It must run before onPostResume, setupActionBar or anything else
     * touches them. view!! throws if no view is passed.
     */
    override fun onViewCreated2(view : View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        coordinatorLayout = view!!.findViewById(R.id.coordinatorLayout)
        phoneNumberInput = view.findViewById(R.id.edit_phone_input)
        phoneNumberRow = view.findViewById(R.id.phone_number_table)
        deleteButton = view.findViewById(R.id.delete_button)
        noteText = view.findViewById(R.id.note_text)
        countryNameRow = view.findViewById(R.id.country_name_table)
        countryNameText = view.findViewById(R.id.text_country_name)
        countryCodeText = view.findViewById(R.id.country_code)
    }

    /**
     * Builds the screen in a fixed order: bind views, attach click listeners, set up the action
     * bar and note, set minimumDigits, attach the number's listeners, fill fields, then record
     * originalPhone. If the text watcher were attached after populateFields, the initial setText
     * would no longer run updateOptionsMenu.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View{
        val view = inflater!!.inflate(
            R.layout.fragment_edit_phone_unlink,
            container,
            false
        )

        onViewCreated2(view)
        // Called directly here rather than left to a lifecycle callback, so the click listeners
        // exist as soon as the views are bound.
        onPostResume()
        setupActionBar()
        setNoteText()
        // Set before the watcher fires in populateFields, because updateOptionsMenu parses it. The
        // stored value wins when it is non-empty; otherwise it is looked up by the dial code.
        minimumDigits =
            if (preferences.getString2(activity, "COUNTRY_PHONE_MINIMUM_DIGITS").length > 0) {
                preferences.getString2(activity, "COUNTRY_PHONE_MINIMUM_DIGITS")
            } else {
                CountryRepository.lookupCountry(
                    activity, dialCode(),
                    true
                )
            }
        // Long presses on both the row and the input open the unlink dialog through onLongClick.
        phoneNumberRow.setOnLongClickListener(this)
        phoneNumberInput.setOnLongClickListener(this)
        phoneNumberInput.addTextChangedListener(this)
        populateFields(countryCodeText, phoneNumberInput, preferences)
        // Uses the raw stored dial code, not dialCode(), so when COUNTRY_PHONE_CODE is empty this
        // holds only the digits.
        originalPhone = ("${preferences.getString2(activity, "COUNTRY_PHONE_CODE")}${
            preferences.getString2(
                activity, "PHONE_NUMBER"
            )
        }")

        return view
    }
    /**
     * Attaches the delete button and country row clicks. deleteButton must already be bound by
     * onViewCreated2, or the lateinit read throws.
     */
    override fun onPostResume() {
        deleteButton.setOnClickListener(this)
        countryNameRow.setOnClickListener(this)
    }

    override fun beforeTextChanged(
        s: CharSequence, start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence, start: Int,
        before: Int,
        count: Int
    ) {
    }

    /**
     * Every edit reruns updateOptionsMenu, including the programmatic setText in populateFields.
     */
    override fun afterTextChanged(s: Editable) {
        updateOptionsMenu()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            18 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // KEY_ARRAY_DATA holds, by index: 0 the alphabetic code, 1 the dial code, 2
                    // the minimum digits, 3 the country name. A missing extra or a list shorter
                    // than four entries throws.
                    countryCodeText.text = data!!.getStringArrayListExtra(
                        "KEY_ARRAY_DATA"
                    )!![1]
                    countryNameText.text = data.getStringArrayListExtra(
                        "KEY_ARRAY_DATA"
                    )!![3]
                    countryAlphabeticCode =
                        data.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
                    minimumDigits = data.getStringArrayListExtra("KEY_ARRAY_DATA")!![2]
                    // Rechecks the menu against the new dial code and minimum digit count.
                    updateOptionsMenu()
                }
            }

            33 -> if (resultCode == Activity.RESULT_OK) {
                // An OK from the code screen leads to finishWithPhoneSaved, which stores or clears
                // the number according to updatingPhone's current value.
                finishWithPhoneSaved()
            }
        }
    }

    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: ErrorInfo) {
        val blockedCodes = ErrorMessages().blockedCodes
        if (blockedCodes.contains(loginPhoneDataErrorEvent.message)) {
            if (preferences.getString2(activity, "SUCCESS_DASHBOARD").length > 0) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    preferences,
                    loginPhoneDataErrorEvent.message,
                    loginPhoneDataErrorEvent.code,
                    coordinatorLayout
                )
                return
            }
        }
        AppUtils.showSnackbarInLayout(
            coordinatorLayout,
            ErrorMessages.getErrorMessage(
                activity,
                loginPhoneDataErrorEvent.message,
                loginPhoneDataErrorEvent.code
            ),
            true
        )
    }

    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent) {
        val appState: AppState
        val credentialAction: String
        if (this.updatingPhone) {
            if (!loginPhoneDataResponseEvent.response.data.alreadyLinked.equals(
                    "false",
                    ignoreCase = true
                )
            ) {
                // Example: alreadyLinked "true", or even an empty string, lands here, since only
                // "false" (any case) lets the change flow continue.
                AppDialogs(
                    activity,
                    activity!!.resources.getString(R.string.error_title),
                    activity!!.resources.getString(R.string.this_phone_number_already_linked),
                    activity!!.resources.getString(android.R.string.ok),
                    EmptyDialogListener()
                )
                return
            }
            // Written first because the integrity branch below reads AUTH_TOKEN back from
            // preferences as its authToken.
            preferences.putString2(
                activity, "AUTH_TOKEN",
                loginPhoneDataResponseEvent.response.data.authToken
            )
            if (loginPhoneDataResponseEvent.response.isIntegrityRequired) {
                // The value passed on is the on-screen dial code plus input; it is kept for
                // onResult.
                startVerification(
                    activity,
                    "sampleapp",
                    AppUtils.getAppVersion(activity, false),
                    activity!!.resources.getString(R.string.app_type),
                    preferences.getString2(activity, "AUTH_TOKEN"),
                    AnalyticsEvent.ADD_CREDENTIAL,
                    DeviceIdProvider().getDeviceId(activity),
                    preferences.getString2(
                        activity,
                        "USER_TOKEN"
                    ),
                    preferences.getString2(
                        activity,
                        "DEVICE_TOKEN"
                    ), ("${countryCodeText.text}${phoneNumberInput.text}")
                )
            } else {
                AnalyticsTracker.logEvent(
                    AnalyticsTracker.EVENT_CHANGE_PHONE_NUMBER,
                    "status",
                    "attempt"
                )
                // Without an integrity check, the auth token is taken straight from the response,
                // and the action string "add-credential" is sent.
                verifyClient.verifyUserWithDetails(
                    activity,
                    "sampleapp",
                    loginPhoneDataResponseEvent.response.data.authToken,
                    "add-credential",
                    DeviceIdProvider().getDeviceId(activity),
                    preferences.getString2(
                        activity,
                        "USER_TOKEN"
                    ),
                    preferences.getString2(
                        activity,
                        "DEVICE_TOKEN"
                    ),
                    AppUtils.getAppVersion(activity, false),
                    resources.getString(R.string.app_type),
                    this
                )
            }
            // Set after the request is sent. onEditPhoneEvent later hands classTag to the code
            // screen under CLASS_TAG.
            classTag = "EditPhoneFragmentForEditPhone"
            appState = AppState.getInstance()!!
            credentialAction = "add-credential"
        } else {
            preferences.putString2(
                activity, "AUTH_TOKEN",
                loginPhoneDataResponseEvent.response.data.authToken
            )
            if (loginPhoneDataResponseEvent.response.isIntegrityRequired) {
                // Unlink branch, same shape as above but with UNLINK_CREDENTIAL. The number sent
                // here is the on-screen one, not the stored number that showUnlinkDialog sent to
                // linkPhone.
                startVerification(
                    activity,
                    "sampleapp",
                    AppUtils.getAppVersion(activity, false),
                    activity!!.resources.getString(R.string.app_type),
                    preferences.getString2(activity, "AUTH_TOKEN"),
                    AnalyticsEvent.UNLINK_CREDENTIAL,
                    DeviceIdProvider().getDeviceId(activity),
                    preferences.getString2(
                        activity,
                        "USER_TOKEN"
                    ),
                    preferences.getString2(
                        activity,
                        "DEVICE_TOKEN"
                    ), ("${countryCodeText.text}${phoneNumberInput.text}")
                )
            } else {
                AnalyticsTracker.logEvent(
                    AnalyticsTracker.EVENT_REMOVE_PHONE,
                    "status",
                    "attempt"
                )
                verifyClient.verifyUserWithDetails(
                    activity,
                    "sampleapp",
                    loginPhoneDataResponseEvent.response.data.authToken,
                    "unlink-credential",
                    DeviceIdProvider().getDeviceId(activity),
                    preferences.getString2(
                        activity,
                        "USER_TOKEN"
                    ),
                    preferences.getString2(
                        activity,
                        "DEVICE_TOKEN"
                    ),
                    AppUtils.getAppVersion(activity, false),
                    resources.getString(R.string.app_type),
                    this
                )
            }
            classTag = "EditPhoneFragmentForUnLink"
            appState = AppState.getInstance()!!
            credentialAction = "unlink-credential"
        }
        // A single write for both branches. The early return for an already-linked number skips
        // it, so AppState keeps its previous value.
        appState.phone = credentialAction
    }

    /**
     * The country row hides the keyboard and opens the picker with request code 18. The delete
     * button opens the unlink dialog. Other ids do nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.country_name_table -> {
                AppUtils.hideSoftInput(activity, view)
                AppUtils.startActivityForResultSimple(
                    activity,
                    CountrySelectionList::class.java,
                    18,
                    true
                )
            }

            R.id.delete_button -> showUnlinkDialog()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the menu first, so inflating replaces the items rather than adding to them.
        menu.clear()
        inflater.inflate(R.menu.fragment_edit_phone, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // The done item's content description is the done string followed directly by the button
        // string.
        MenuItemCompat.setContentDescription(
            menu.findItem(R.id.edit_phone_menu_item),
            "${getString(R.string.done)}${getString(R.string.button)}"
        )
        AppUtils.styleMenuItems(activity, menu)
    }

    @Subscribe
    fun onEditPhoneEvent(unLinkResponseEvent: UnlinkResponse) {
        val tag: String
        if (unLinkResponseEvent.unLinkDataResponse?.status.equals("success", ignoreCase = true)) {
            tag = if (updatingPhone) {
                AnalyticsTracker.EVENT_CHANGE_PHONE_NUMBER
            } else {
                AnalyticsTracker.EVENT_REMOVE_PHONE
            }
            AnalyticsTracker.logEvent(tag, "status", "attempt")
            AppUtils.startActivityForResultTwoStrings(
                activity,
                PhoneVerifyCodeActivity::class.java,
                Bundle(),
                "PHONE_NUMBER_BUNDLE_KEY",
                ("${countryCodeText.text}${phoneNumberInput.text}"),
                "CLASS_TAG",
                classTag,
                33,
                true
            )
        }
    }

    @Subscribe
    fun onEditPhoneEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        val tag: String
        if (ErrorMessages().blockedCodes.contains(unlinkErrorEvent.errorCode)) {
            if (preferences.getString2(activity, "SUCCESS_DASHBOARD").length > 0) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    preferences,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage,
                    coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity, unlinkErrorEvent.errorCode,
                        unlinkErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getErrorMessage(
                    activity, unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                ), true
            )
        }
        tag = if (updatingPhone) {
            AnalyticsTracker.EVENT_CHANGE_PHONE_NUMBER
        } else {
            AnalyticsTracker.EVENT_REMOVE_PHONE
        }
        AnalyticsTracker.logEvent(tag, "status", "failure")
    }

    /**
     * Returns true so the long press is consumed here and no further long-press handling runs on
     * the view.
     */
    override fun onLongClick(view: View): Boolean {
        showUnlinkDialog()
        return true
    }

    @SuppressLint("StringFormatInvalid")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.edit_phone_menu_item) {
            return super.onOptionsItemSelected(item)
        }
        AppUtils.hideKeyboardForContext(activity)
        if (phoneNumberInput.text.toString().length == 0) {
            showEmptyPhoneDialog()
            return true
        }
        if (!originalPhone.equals(
                ("${countryCodeText.text}${phoneNumberInput.text}"),
                ignoreCase = true
            )
        ) {
            if (phoneNumberInput.text.toString().length >= (minimumDigits.toIntOrNull() ?: 0)) {
                // The message shows the dial code and digits with a space between them, while the
                // request below sends them joined.
                AppDialogs(
                    activity,
                    resources.getString(R.string.confirmed_required),
                    resources.getString(
                        R.string.are_you_sure_you_want_to_update_your_phone_number_to,
                        ("${countryCodeText.text} ${phoneNumberInput.text}")
                    ),
                    activity!!.resources.getString(R.string.yes_continue),
                    activity!!.resources.getString(R.string.edit_cancel),
                    object : ActionCallback {
                        override fun onMessage(input: CharSequence) {}

                        override fun onCancel() {
                            // Change mode must be set before sendLinkRequest, so the check-user
                            // handler takes the add-credential branch.
                            updatingPhone = true
                            sendLinkRequest(
                                activity,
                                "sampleapp",
                                AppUtils.getAppVersion(activity, false),
                                activity!!.resources.getString(R.string.app_type),
                                "${countryCodeText.text}${phoneNumberInput.text}",
                                DeviceIdProvider().getDeviceId(activity)
                            )
                        }

                        override fun onDone() {}
                        override fun onResult(
                            i: Int, selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }
                    }
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    activity!!.resources.getString(R.string.invalid_phone_number_msg), true
                )
            }
        }
        return true
    }

    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: ProfileErrorEvent) {
        if (ErrorMessages().blockedCodes.contains(profileErrorEvent.errorCode)) {
            if (preferences.getString2(activity, "SUCCESS_DASHBOARD").length > 0) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    preferences,
                    profileErrorEvent.errorCode,
                    profileErrorEvent.errorMessage,
                    coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity, profileErrorEvent.errorCode,
                        profileErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getErrorMessage(
                    activity, profileErrorEvent.errorCode,
                    profileErrorEvent.errorMessage
                ), true
            )
        }
        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_UPDATE_PROFILE_INFO, "status", "failure")
    }

    @SuppressLint("StaticFieldLeak")
    @Subscribe
    fun onProfileUpdateResponseEvent(mProfileResponseEvent: ProfileDataResult) {
        if (mProfileResponseEvent.profileDataResponse.status.equals(
                "success",
                ignoreCase = true
            )
        ) {
            preferences.putString2(activity, "PHONE_NUMBER", null)
            AnalyticsTracker.logEvent(
                AnalyticsTracker.EVENT_REMOVE_PHONE,
                "status",
                "success"
            )
            activity!!.supportFragmentManager.popBackStack()
        }
    }

    @Subscribe
    fun onVerifyErrorEvent(verifyErrorEvent: VerifyUserResult) {
        val tag: String
        val verifyData: HashMap<String, Any>
        if (ErrorMessages().blockedCodes.contains(verifyErrorEvent.errorCode)) {
            if (preferences.getString2(activity, "SUCCESS_DASHBOARD").length > 0) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    preferences,
                    verifyErrorEvent.errorCode,
                    verifyErrorEvent.errorMessage,
                    coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity,
                        verifyErrorEvent.errorCode,
                        verifyErrorEvent.errorMessage
                    ), true
                )
            }
        }
        if (updatingPhone) {
            addCredentialData["status"] = "failure"
            addCredentialData["cause"] = ErrorMessages.getErrorMessage(
                activity,
                verifyErrorEvent.errorCode,
                verifyErrorEvent.errorMessage
            )
            tag = AnalyticsTracker.EVENT_CHANGE_PHONE_NUMBER
            verifyData = addCredentialData
        } else {
            unlinkData["status"] = "failure"
            unlinkData["cause"] = ErrorMessages.getErrorMessage(
                activity,
                verifyErrorEvent.errorCode,
                verifyErrorEvent.errorMessage
            )
            tag = AnalyticsTracker.EVENT_REMOVE_PHONE
            verifyData = unlinkData
        }
        AnalyticsTracker.logEventMap(tag, verifyData)
    }

    /**
     * A callback that does nothing, used for the already-linked error dialog, where no button
     * should start any further step.
     */
    private class EmptyDialogListener : ActionCallback {
        override fun onMessage(input: CharSequence) {
        }

        override fun onCancel() {
        }

        override fun onDone() {
        }

        override fun onResult(
            i: Int, selectData: String,
            selectDataUrl: String,
            organization: Organization
        ) {
        }
    }

    /**
     * classTag lives in the companion, so it is shared by every instance and outlives any one
     * fragment. It keeps its initial value until onCheckUserServerEvent overwrites it.
     */
    companion object {
        /** Tag handed to the verification screen to tell which flow started it. */
        @JvmField
        var classTag: String? = "EditPhone"
    }
}
