/*
 * Screen for adding a phone number to the account: the user picks a country, types digits, and the
 * joined country code and digits are checked against the server and then verified. On submit,
 * sendPhoneVerification calls checkUser with this fragment as listener. Results come back as
 * @Subscribe bus events: onCheckUserServerEvent starts either the Play Integrity path
 * (startCredentialFlow, then onResult, then authenticateUser) or verifyUserWithDetails. An
 * UnlinkResponse success opens the code-entry activity, and its OK result reaches saveAndClose
 * through onActivityResult. Shared state is the selected country, minimumDigits, inputValid and
 * the lateinit request fields that onResult reads.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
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
import com.squareup.otto.Subscribe
import logging.Logger
import model.Organization
import app.prefs.SecurePreferences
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
import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import com.fragment.settings.accountsettings.countrysettings.CountrySelectionList
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity
import io.id123.professionalid.R
import java.io.IOException

/**
 * Lets the user add a phone number to the account and verify it.
 */
class AddPhoneFragment : BaseProgressFragment(), View.OnClickListener, TextWatcher,
        PlayIntegrityApi.TokenListener {

    /**
     * Looked up in the host activity rather than in the inflated fragment view, so the activity
     * layout must contain this id.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var notReceiveCodeText: TextView
    private lateinit var submitButton: TextView
    private lateinit var flagImage: ImageView
    private lateinit var countryCodeText: TextView
    private lateinit var verifyInput: EditText
    private lateinit var relativeParentLayout: RelativeLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var countryCodeLayout: LinearLayout
    /**
     * Starts from a lookup of the layout's initial code text in createContentView, is replaced by
     * index 0 of a country-picker result, and is persisted by saveAndClose.
     */
    private var countryAlphabeticCode: String = ""
    /**
     * Kept as text and parsed with toInt at each length check, so it must always hold a decimal
     * integer; the default "10" is set in createContentView.
     */
    private var minimumDigits: String = ""
    private lateinit var requiredStarText: TextView
    /**
     * Written only through setInputValid; the submit branch of onClick reads it to decide between
     * sending and the invalid-number snackbar.
     */
    private var inputValid: Boolean = false
    private var addPhoneRequest: AuthClient = AuthClient()
    private var preferences: SecurePreferences = SecurePreferences()
    /**
     * One map reused across errors; each failure overwrites the same "status" and "cause" keys
     * before logging.
     */
    private val addPhoneErrorData: HashMap<String, Any> = HashMap()

    /**
     * These lateinit fields are filled by startCredentialFlow and read by onResult; reading any of
     * them before that call throws UninitializedPropertyAccessException, which onResult's catch
     * logs.
     */
    private lateinit var app: String
    private lateinit var appVersion: String
    private lateinit var appType: String
    private lateinit var authToken: String
    private lateinit var action: AnalyticsEvent
    private lateinit var deviceId: String
    private lateinit var userToken: String
    private lateinit var deviceToken: String
    private lateinit var value: String

    /**
     * Used only by onResult, once an integrity token has arrived.
     */
    private var verifyRequest: SessionApiClient = SessionApiClient()

    /**
     * Saves the request parameters, fixes the action to ADD_CREDENTIAL, then sets the integrity
     * request hash to the auth token before asking for a token with this fragment as
     * TokenListener.
     */
    private fun startCredentialFlow(
        context: Context?,
        app: String,
        appVersion: String,
        appType: String,
        authToken: String,
        deviceId: String,
        userToken: String,
        deviceToken: String,
        inputBox: String,
    ) {
        // Stored on the fragment because onResult receives only the token string and has to
        // rebuild the authenticateUser call from these values.
        this.app = app
        this.appVersion = appVersion
        this.appType = appType
        this.authToken = authToken
        this.action = AnalyticsEvent.ADD_CREDENTIAL
        this.deviceId = deviceId
        this.userToken = userToken
        this.deviceToken = deviceToken
        this.value = inputBox

        // requireContext throws IllegalStateException if the fragment is no longer attached when
        // the check-user response arrives.
        val ctx = requireContext()


        PlayIntegrityApi.requestHash = authToken
        PlayIntegrityApi.requestIntegrityToken(ctx, this)

    }

    /**
     * Asks the server about the full number with identifier type "phone" and the stored
     * "DEFAULT_REGION" value; the answer arrives later as a CheckUserSuccess or ErrorInfo event
     * handled below.
     */
    private fun sendPhoneVerification(
        context: Context?, appShortName: String,
        identity_version: String,
        app_type: String, phoneNumber: String, deviceId: String,
    ) {
        addPhoneRequest.checkUser(context, appShortName, identity_version, app_type, phoneNumber,
            "phone", deviceId, this,preferences.getString2(context, "DEFAULT_REGION"))
    }

    /**
     * Used by onCheckUserServerEvent when no credential step is required.
     */
    private var linkRequest: VerifyUserManager = VerifyUserManager()

    /**
     * Builds the note line as a bold, colored prefix followed by plain explanatory text; because
     * it appends, each call adds another copy to the view.
     */
    private fun showNoteText() {
        var fullString = requireActivity().getString(R.string.note)
        fullString = applyNoteColor(fullString)
        // Parses the font and bold tags added by applyNoteColor into spans; a whole-length bold
        // StyleSpan is then added on top.
        var spanned: Spanned? = Html.fromHtml(fullString)

        val spanText = SpannableString(spanned)
        val typefaceSpan = StyleSpan(Typeface.BOLD)
        spanText.setSpan(typefaceSpan, 0, spanText.length, 0)
        notReceiveCodeText.append(spanText)
        val normalText = " " + requireActivity().getString(R.string.note_we_will_be_sending)
        notReceiveCodeText.append(normalText)
    }

    private fun applyNoteColor(text: String): String {
        // toHexString of the ARGB int keeps the alpha byte, e.g. an opaque color 0xFF333333
        // becomes "ff333333" inside the font tag.
        return "<font color=#" + Integer.toHexString(requireContext().resources.getColor(R.color.dark_gray_invert_white)) + "><b>" + text + "</b></font>"
    }

    /**
     * Reads assets/flags/<code>.png; `use` closes the stream, an IOException is logged and yields
     * null (an empty image), and a null context fails at the !! before the try.
     */
    private fun loadFlagDrawable(context: Context?, flagPath: String): Drawable? {
        val assetManager = context!!.assets
        var drawable: Drawable? = null
        try {
            val istr = assetManager.open("flags/$flagPath.png")
            drawable = istr.use { Drawable.createFromStream(it, null) }
        } catch (ex: IOException) {
            Logger.logException(ex)
        }
        return drawable
    }

    /**
     * Persists country code, raw digits, minimum digit count and dial code, pops this fragment off
     * the back stack, then logs success; it runs after the code activity returns OK or after a
     * successful verify event.
     */
    private fun saveAndClose() {
        preferences.putString2(activity, "COUNTRY_ALPHABETIC_CODE", countryAlphabeticCode)
        preferences.putString2(activity, "PHONE_NUMBER", verifyInput.text.toString())
        preferences.putString2(activity, "COUNTRY_PHONE_MINIMUM_DIGITS", minimumDigits)
        preferences.putString2(activity, "COUNTRY_PHONE_CODE", countryCodeText.text.toString())
        // save and close
        requireFragmentManager().popBackStack()

        AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_PHONE_NUMBER, "status", "success")
    }

    /**
     * Joins the double-tap hint and the selected-country label with a newline, then appends the
     * country name after a space.
     */
    private fun updateCountryDescription(countryName: String) {
        countryCodeLayout.contentDescription =
            requireActivity().resources.getString(R.string.id123_double_tap_select_country) + "\n" +
                    requireActivity().resources.getString(R.string.current_selected_country_is) + " " + countryName
    }


    /**
     * Order matters: onViewCreated2 binds every lateinit view used by the later steps, and
     * onPostResume here only attaches click listeners.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater!!.inflate(R.layout.fragment_add_phone, container, false)
        onViewCreated2(view)
        onPostResume()
        setupToolbar()
        this.showNoteText()
        verifyInput.addTextChangedListener(this)

        // Set before any typing so afterTextChanged can parse it; the initial country code comes
        // from the layout text, and the description below names the United States string whatever
        // that text is.
        minimumDigits = "10"
        countryAlphabeticCode = CountryRepository.lookupCountry(activity,countryCodeText.text.toString(), false)

        preferences.putString2(activity, "COUNTRY_ALPHABETIC_CODE", countryAlphabeticCode)

        setHasOptionsMenu(true)
        updateCountryDescription(requireActivity().resources.getString(R.string.united_states))
        return view
    }

    /**
     * Binds views by id with casts; a missing id makes findViewById return null and the cast
     * throw.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar) as Toolbar
        notReceiveCodeText = view!!.findViewById(R.id.not_receive_code) as TextView
        submitButton = view.findViewById(R.id.submit_button) as TextView
        // Reads the button's label and appends " Button" for the accessibility description.
        AppUtils.setAccessibilityDescription(submitButton, submitButton.text.toString() + " Button")
        flagImage = view.findViewById(R.id.flag_image) as ImageView
        countryCodeText = view.findViewById(R.id.country_code) as TextView
        requiredStarText = view.findViewById(R.id.text_view_name_mandatory_star) as TextView
        verifyInput = view.findViewById(R.id.verificationInput) as EditText
        relativeParentLayout = view.findViewById(R.id.relative_parent) as RelativeLayout
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout) as CoordinatorLayout
        countryCodeLayout = view.findViewById(R.id.layout_county_code) as LinearLayout
    }


    /**
     * Wires all three clickables to onClick; the parent layout has no branch there, so a tap on it
     * matches no case.
     */
    override fun onPostResume() {
        submitButton.setOnClickListener(this)
        countryCodeLayout.setOnClickListener(this)
        relativeParentLayout.setOnClickListener(this)
    }


    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Validity is only a length check, e.g. with minimumDigits "10", nine digits give false and a
     * tenth gives true; the required star shows only while the field is empty.
     */
    override fun afterTextChanged(s: Editable) {
        if (verifyInput.text.toString().length >= minimumDigits.toInt()) {
            setInputValid(true)
        } else {
            setInputValid(false)
        }
        if (s.toString() == "") {
            requiredStarText.visibility = View.VISIBLE
        } else {
            requiredStarText.visibility = View.GONE
        }
    }

    /**
     * Request code 18 is the country picker, 32 is the phone code activity; other codes are
     * ignored after super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                // Clears any background so only the flag drawable set next shows.
                flagImage.setBackground(null)
                /*
             * 0-> country abbreviated
             * 1-> country code
             * 2-> minimum number of digits for the number
             * 3-> country name
             * */
                countryCodeText.text =
                    data!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![1]
                flagImage.setImageDrawable(
                    loadFlagDrawable(
                        activity, data.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
                    )
                )
                // Each index is read again from the intent's list; a list shorter than four
                // entries throws on the missing index.
                countryAlphabeticCode = data.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
                minimumDigits = data.getStringArrayListExtra("KEY_ARRAY_DATA")!![2]

                // A non-numeric minimum from the picker is caught and logged here, leaving
                // inputValid at its previous value.
                try {
                    if (verifyInput.text.toString().length >= minimumDigits.toInt()
                    ) {
                        setInputValid(true)
                    } else {
                        setInputValid(false)
                    }
                } catch (ex: Exception) {
                    Logger.logException(ex)
                }

                updateCountryDescription(data.getStringArrayListExtra("KEY_ARRAY_DATA")!![3])

            }
        } else if (requestCode == 32 && resultCode == Activity.RESULT_OK) {
            saveAndClose()
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        // Clears items added by the activity so this screen shows an empty options menu.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onClick(view: View) {

        when (view.id) {
            R.id.layout_county_code -> {
                // Hides the keyboard before opening the picker under request code 18, matched in
                // onActivityResult.
                AppUtils.hideSoftInput(activity, view)
                AppUtils.startActivityForResultSimple(
                    activity, CountrySelectionList::class.java,
                    18, true
                )
            }

            R.id.submit_button -> {
                AppUtils.hideKeyboardForContext(activity)
                // The empty check comes first so an empty field gets its own message; non-empty
                // but too short gets the invalid-number message.
                if (verifyInput.text.toString().isEmpty()) {
                    AppUtils.showSnackbarInLayout(
                        coordinatorLayout,
                        getString(R.string.please_enter_phone_number),
                        true
                    )
                } else if (inputValid) {

                    // The number sent is the country code text followed directly by the digits,
                    // with no separator added.
                    sendPhoneVerification(
                        activity,
                        "example-app",
                        AppUtils.getAppVersion(activity, false),
                        requireActivity().resources.getString(R.string.app_type),
                        countryCodeText.text.toString() + verifyInput.text.toString(),
                        DeviceIdProvider().getDeviceId(activity)
                    )

                } else {
                    AppUtils.showSnackbarInLayout(
                        coordinatorLayout,
                        requireActivity().resources.getString(R.string.invalid_phone_number_msg),
                        true
                    )
                }
            }
        }
    }

    private val verifyErrorData: HashMap<String, Any> = HashMap()

    /**
     * Only codes in blockedCodes produce a visible reaction: unlinkDeviceWithDelay when
     * "SUCCESS_DASHBOARD" is non-empty, else a snackbar; other codes are only logged to analytics.
     */
    @Subscribe
    fun onVerifyErrorEvent(verifyErrorEvent: VerifyUserResult) {
        if (ErrorMessages().blockedCodes.contains(
                verifyErrorEvent.errorCode
            )
        ) {
            if (preferences.getString2(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                    activity, preferences,
                    verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage, coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity,
                        verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
                    ), true
                )
            }
        }
        verifyErrorData["status"] = "failure"
        verifyErrorData["cause"] = ErrorMessages.getErrorMessage(
            activity,
            verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
        )
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ADD_PHONE_NUMBER, verifyErrorData)
    }


    /**
     * Status is matched case-insensitively; on success tokens are saved before saveAndClose pops
     * the fragment, and other statuses are ignored.
     */
    @Subscribe
    fun onVerifyResponseEvent(verifyEmailDataResponse: VerifyDataHolder) {

        if (verifyEmailDataResponse.verifyDataResponse.status.equals(
                "success",
                ignoreCase = true
            )
        ) {
            AppUtils.saveTokens(this.activity, verifyEmailDataResponse, preferences)
            saveAndClose()
        }
    }

    /**
     * On success, logs an attempt and opens the code activity with the full number and a class tag
     * under request code 32, whose OK result triggers saveAndClose.
     */
    @Subscribe
    fun onAddPhoneEvent(unLinkResponseEvent: UnlinkResponse) {

        if (unLinkResponseEvent.unLinkDataResponse.status.equals(
                "success",
                ignoreCase = true
            )
        ) {
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_PHONE_NUMBER, "status", "attempt");

            AppUtils.startActivityForResultTwoStrings(
                activity,
                PhoneVerifyCodeActivity::class.java,
                Bundle(),
                "PHONE_NUMBER_BUNDLE_KEY",
                countryCodeText.text.toString() + verifyInput.text.toString(),
                "CLASS_TAG",
                "AddAPhoneFragment",
                32,
                true
            )
        }

    }

    /**
     * Same blocked-code choice as onVerifyErrorEvent, but non-blocked codes also get a snackbar;
     * every error is then logged with status and cause.
     */
    @Subscribe
    fun onAddPhoneEventError(unlinkErrorEvent: UnlinkErrorEvent) {

        if (ErrorMessages().blockedCodes.contains(
                unlinkErrorEvent.errorCode
            )
        ) {
            if (preferences.getString2(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
                AppUtils.unlinkDeviceWithDelay(
                    activity, preferences,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage,
                    coordinatorLayout
                )
            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity,
                        unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getErrorMessage(
                    activity,
                    unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                ), true
            )
        }

        addPhoneErrorData["status"] = "failure"
        addPhoneErrorData["cause"] = ErrorMessages.getErrorMessage(
            activity,
            unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
        )
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ADD_PHONE_NUMBER, addPhoneErrorData)

    }

    /**
     * registered "false" (any case) means the number is free; otherwise an error dialog says it is
     * already linked.
     */
    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent) {
        if (loginPhoneDataResponseEvent.response.data.registered.equals(
                "false",
                ignoreCase = true
            )
        ) {
            // The auth token is written first because the credential branch reads it back from
            // preferences rather than from the response.
            preferences.putString2(
                activity,
                "AUTH_TOKEN",
                loginPhoneDataResponseEvent.response.data.authToken
            )
            // isCredentialRequired picks the Play Integrity path; without it,
            // verifyUserWithDetails is called directly with the response token.
            if (loginPhoneDataResponseEvent.response.isCredentialRequired){
                startCredentialFlow(
                    activity,
                    "example-app",
                    AppUtils.getAppVersion(activity, false),
                    requireActivity().resources.getString(R.string.app_type),
                    preferences.getString2(activity, "AUTH_TOKEN"),
                    DeviceIdProvider().getDeviceId(activity),
                    preferences.getString2(activity, "USER_TOKEN"),
                    preferences.getString2(activity, "DEVICE_TOKEN"),
                    countryCodeText.text.toString() + verifyInput.text.toString()
                )
            }
            else {
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_ADD_PHONE_NUMBER, "status", "attempt");

                linkRequest.verifyUserWithDetails(
                activity, "example-app",
                loginPhoneDataResponseEvent.response.data.authToken,
                "add-credential",
                DeviceIdProvider().getDeviceId(activity),
                preferences.getString2(activity, "USER_TOKEN"),
                preferences.getString2(activity, "DEVICE_TOKEN"),
                AppUtils.getAppVersion(activity, false),
                resources.getString(R.string.app_type),
                this
                )}
            // Set after either branch, so both paths mark AppState with "add-credential".
            AppState.getInstance()!!.phone = "add-credential"
        } else {

            AppDialogs(
                activity, requireActivity().resources.getString(R.string.error_title),
                requireActivity().resources.getString(R.string.this_phone_number_already_linked),
                requireActivity().resources.getString(android.R.string.ok), NoOpDialogCallback()
            )
        }

    }

    /**
     * A snackbar shows when the message is null, is not a blocked code, or "SUCCESS_DASHBOARD" is
     * empty; only a blocked message with a non-empty dashboard value leads to
     * unlinkDeviceWithDelay.
     */
    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: ErrorInfo) {

        if ((loginPhoneDataErrorEvent.message == null || !ErrorMessages().blockedCodes.contains(
                loginPhoneDataErrorEvent.message

            ) || preferences.getString2(
                activity,
                "SUCCESS_DASHBOARD"
            ).isEmpty())
        ) {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getErrorMessage(
                    activity,
                    loginPhoneDataErrorEvent.message, loginPhoneDataErrorEvent.code
                ), true
            )
        } else {
            AppUtils.unlinkDeviceWithDelay(

                activity, preferences,
                loginPhoneDataErrorEvent.message,
                loginPhoneDataErrorEvent.code,
                coordinatorLayout
            )
        }
    }

    /**
     * Dialog callback that does nothing, so the dialog just closes.
     */
    class NoOpDialogCallback : ActionCallback {
        override fun onResult(
            index: Int, selectData: String, selectDataUrl: String,
            organization: Organization
        ) {
            // Nothing to do here - just closing the dialog!
        }

        override fun onMessage(input: CharSequence) {
        }

        override fun onCancel() {
        }

        override fun onDone() {
        }
    }

    /**
     * Single write point for inputValid, used by afterTextChanged and the picker result.
     */
    private fun setInputValid(valid: Boolean) {
        this.inputValid = valid
    }

    /**
     * Both !! casts throw if the host is not an AppCompatActivity with a support action bar.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // A bold span over the full title; SPAN_EXCLUSIVE_EXCLUSIVE keeps it from extending over
        // text inserted at either end.
        val s: Spannable = SpannableString(
            getString(R.string.add_phone_number)
        )
        s.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            s.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar!!.title = s
        // The plain string is given as content description so screen readers get the title text,
        // and the toolbar is flagged as a heading.
        toolbar.contentDescription = getString(R.string.add_phone_number)

        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Rebuilds the authenticate call from the fields stored by startCredentialFlow plus this token
     * and the "DEFAULT_REGION" value, sending action.eventName as the action.
     */
    override fun onResult(integrityToken: String) {
        try {
            verifyRequest.authenticateUser(
                requireContext(),
                app,
                appVersion,
                appType,
                authToken,
                action.eventName,
                deviceId,
                userToken,
                deviceToken,
                value,
                this,
                integrityToken,preferences.getString2(requireContext(), "DEFAULT_REGION"))
        }catch (e:Exception){
            // Any exception, such as an unset lateinit field or a detached fragment in
            // requireContext, is logged and not rethrown, so the user sees no message from this
            // path.
            Logger.logError(e)
        }
    }

    companion object
}
