/*
 * Shows and edits the user's profile: name, address, gender, country, photo, phone and a list of
 * email addresses. createContentView binds the views and fills them through populateProfile, first
 * from secure preferences and the local database and later from server responses. handleClick
 * sends each tap to a section toggle, a dialog, another screen or a save. Saving builds an
 * ApiRequestConfig from the form and passes it through sendProfileUpdate to
 * ProfileUpdatePresenter; results come back to the @Subscribe handlers. Removing an alternate
 * email runs as a chain: a confirm dialog, a user check, an auth token, an integrity token, an
 * unlink request, then a code-verification screen whose result rewrites the stored list.
 */
package app.email

import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.AuthPresenter as AuthClient
import app.account.LoginEmailDataErrorEvent as LoginPhoneDataErrorEvent
import app.account.CheckUserSuccess as LoginPhoneDataResponseEvent
import app.account.PlayIntegrityApi
import app.analytics.AnalyticsTracker
import app.analytics.BuildInfoTracker
import app.card2.BaseProgressFragment
import app.card2.EditPhoneFragment
import app.dashboard.db.DashboardDatabase
import app.image.ImageLoader
import app.login.region.RegionSwitchMenuFragment
import model.Organization
import app.prefs.SecurePreferences
import app.profile.ErrorInfo
import app.profile.ProfileDataResult
import app.profile.ProfileUpdatePresenter
import app.profile.model.ApiRequestConfig as Config
import app.settings.AddPhoneFragment
import app.settings.ChangeEmailFragment
import app.settings.InfoWebViewFragment
import app.ui.EmailListAdapter
import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppDialogs
import app.util.AppUtils
import app.util.AuthMode
import app.util.CountryRepository
import app.util.DateUtils
import app.util.DeviceIdProvider
import app.util.PhotoRemoveListener as EmailPickListener
import app.util.ErrorMessages
import app.util.NavigationListener
import app.util.PermissionRequester
import app.util.AppState as SessionState
import com.camera.overlay.CameraOverlayActivity
import com.fragment.settings.accountsettings.countrysettings.CountrySelectionList
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.CropperActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import io.id123.professionalid.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import com.squareup.otto.Subscribe
import java.io.File

class ProfileFragment : BaseProgressFragment(), TextWatcher, NavigationListener, View.OnClickListener, EmailPickListener,
    EmailListAdapter.EmailActionListener, PlayIntegrityApi.TokenListener {
    /**
     * Failure analytics map for profile-info updates; its "status" and "cause" entries are
     * overwritten on each failure rather than rebuilt.
     */
    private val analyticsParams = HashMap<String, Any>()
    /**
     * Failure analytics map used when the saved and typed first names match, which
     * onProfileUpdateErrorEvent reports as a picture update.
     */
    private val nameAnalyticsParams = HashMap<String, Any>()
    /**
     * Success analytics map for photo updates; handleProfileUpdate overwrites "status" and
     * "picture_source" on each use.
     */
    private val successAnalyticsParams = HashMap<String, Any>()
    private var preferences: SecurePreferences? = null
    /**
     * Assigned only in onCreateOptionsMenu. uploadPhoto, showCapturedPhoto, showGalleryPhoto and
     * resetPhotoEdit dereference it with !!, so they throw if the menu has not been created yet.
     */
    var optionsMenu: Menu? = null
        private set
    private var userDatabase: DashboardDatabase? = null
    /**
     * Holds the last request built by uploadPhoto or saveProfileChanges. onRemove resends it with
     * the "unlink-photo" action, so it is null there if no save has run yet.
     */
    private var profileRequest: Config? = null
    private val profileUploader = ProfileUpdatePresenter()
    private val emailRemover = AuthClient()
    private val tokenRequester = SessionApiClient()
    /**
     * Passed as dob by both request builders; the date shown in dateOfBirthText is never read back
     * into a request.
     */
    private val dateOfBirth = ""
    /**
     * Starts at "US". populateProfile replaces it from the database when showing cached data, and
     * onCountryPicked replaces it with element 0 of the picker result.
     */
    private var countryCode: String? = "US"
    /**
     * Set only by onCountryPicked, from element 3 of the picker result, and shown in
     * countryNameText.
     */
    private var countryName = "US"
    private var addressCollapsed = true
    private var nameCollapsed = true
    /**
     * True after a gallery pick and false after a camera capture. It decides where the Change
     * button sends the user and the "picture_source" analytics value.
     */
    private var photoFromLibrary = false
    /**
     * Set by trimEditedField, together with cityEdited, zipEdited and stateEdited, when the user
     * types a value that differs from the stored one.
     */
    private var streetEdited = false
    private var cityEdited = false
    private var zipEdited = false
    private var stateEdited = false
    /**
     * Set when a captured or picked photo is shown in the preview. Accept uploads only while it is
     * true and clears it first, so a second tap does not send the photo again.
     */
    private var photoUpdated = false
    /**
     * uploadPhoto sets it and resetPhotoEdit clears it. saveProfileChanges attaches photoPath to
     * the request only while it is true.
     */
    private var editing = false
    private var profileLoaded = false
    /**
     * Set by onRemove before the photo-unlink request. populateProfile consumes it once, when a
     * response arrives without a photo.
     */
    private var photoRemoved = false
    /**
     * Set by persistProfileImage to Image.jpg under the app's files directory; both the decode in
     * uploadPhoto and the upload read it.
     */
    private var photoPath = ""
    private var emailCollapsed = true
    /**
     * Only the update button sets this, so only a save started there shows the server's success
     * message. handleProfileUpdate clears it after showing the message.
     */
    private var updateClicked = false
    private lateinit var firstNameInput: EditText
    private lateinit var lastNameInput: EditText
    private lateinit var streetInput: EditText
    private lateinit var townCityInput: EditText
    private lateinit var zipCodeInput: EditText
    private lateinit var stateInput: EditText
    private lateinit var editEmailRow: TableRow
    private lateinit var editPhoneRow: TableRow
    private lateinit var countryRow: TableRow
    private lateinit var addressRow: TableRow
    private lateinit var fullNameRow: TableRow
    private lateinit var genderLayout: LinearLayout
    private lateinit var addressCompleteLayout: LinearLayout
    private lateinit var rotateLeftLayout: LinearLayout
    private lateinit var rotateRightLayout: LinearLayout
    private lateinit var updateLayout: LinearLayout
    private lateinit var nameLayout: LinearLayout
    private lateinit var userEmailText: TextView
    private lateinit var userPhoneText: TextView
    private lateinit var genderText: TextView
    private lateinit var dateOfBirthText: TextView
    private lateinit var countryNameText: TextView
    private lateinit var cancelButton: TextView
    private lateinit var acceptButton: TextView
    private lateinit var profileDataText: TextView
    private lateinit var changeButton: TextView
    private lateinit var updateButton: TextView
    private lateinit var fullNameText: TextView
    private lateinit var profileImage: ImageView
    private lateinit var takeProfileImage: ImageView
    private lateinit var arrowSignImage: ImageView
    private lateinit var arrowIconImage: ImageView
    private lateinit var lockIcon: ImageView
    private lateinit var cameraIcon: ImageView
    private lateinit var emailArrowImage: ImageView
    private lateinit var scrollView: ScrollView
    private lateinit var fullNameBottomView: View
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var emailRecycler: RecyclerView
    /**
     * Holds the primary email at index 0, then the alternates, then the "LAST_LIST_ITEM" entry
     * last. onRemove(position) depends on this order. It is null until initView creates it.
     */
    private var emailList: MutableList<String?>? = null
    /**
     * Set by onEdit(position, email) and read through the whole unlink chain: the user check, the
     * unlink request, the verify screen extras and the removal from the stored list.
     */
    private var selectedEmail: String? = null
    private lateinit var toolbar: Toolbar
    private lateinit var adapter: EmailListAdapter
    private lateinit var deleteAccountText: TextView
    private lateinit var defaultRegion: String
    private lateinit var appName: String
    private lateinit var appVersion: String
    private lateinit var appType: String
    /**
     * This field and the other lateinit fields through unlinkValue are filled by startEmailUnlink
     * and read in onResult. The token callback must arrive after that call, or the reads throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var authToken: String
    private lateinit var action: AnalyticsEvent
    private lateinit var deviceId: String
    private lateinit var userToken: String
    private lateinit var deviceToken: String
    private lateinit var unlinkValue: String

    /**
     * Runs when the user accepts a previewed photo. It writes the preview to file, shows it as the
     * profile image, returns to the form and sends an update that includes the file. Because
     * editing is set to true first, the request branch below runs on every call.
     */
    private fun uploadPhoto() {
        editing = true
        setHasOptionsMenu(true)
        // Keeps the save item hidden while the form is shown again.
        optionsMenu!!.findItem(R.id.menu_save_item).isVisible = false
        setToolbarTitle(requireActivity().resources.getString(R.string.edit_profile))
        // Must run before the decode, because it sets photoPath to the file that is decoded and
        // uploaded next.
        persistProfileImage(takeProfileImage)
        val bitmap = BitmapFactory.decodeFile(File(photoPath).absolutePath)
        profileImage.setImageBitmap(bitmap)
        scrollView.visibility = View.VISIBLE
        updateLayout.visibility = View.GONE
        if (editing) {
            // The request reflects the current form. Gender becomes null when genderText still
            // shows the placeholder label, so the placeholder is never sent as a value.
            profileRequest = Config.Builder()
                .firstName(firstNameInput.text.toString())
                .lastName(lastNameInput.text.toString())
                .fileName(File(photoPath).name)
                .gender(genderText.text.toString().takeUnless { it == getString(R.string.gender) })
                .dob(dateOfBirth)
                .street(streetInput.text.toString())
                .city(townCityInput.text.toString())
                .zip(zipCodeInput.text.toString())
                .state(stateInput.text.toString())
                .countryCode(countryCode)
                .build()

            sendProfileUpdate(
                activity,
                "your-app-id",
                AppUtils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                preferences!!.getString2(activity, "USER_TOKEN"),
                preferences!!.getString2(activity, "DEVICE_TOKEN"),
                "update",
                profileRequest,
                photoPath
            )
        }
    }

    /**
     * All six fields share this one TextWatcher. trimEditedField tells them apart by comparing
     * Editable identity.
     */
    private fun addTextWatchers() {
        firstNameInput.addTextChangedListener(this)
        lastNameInput.addTextChangedListener(this)
        streetInput.addTextChangedListener(this)
        townCityInput.addTextChangedListener(this)
        zipCodeInput.addTextChangedListener(this)
        stateInput.addTextChangedListener(this)
    }

    /**
     * Flips the address section. An expanded section turns the arrow to -90 degrees and a
     * collapsed one to 90. Visibility changes at once, so the alpha animation runs on a view that
     * is already shown or gone.
     */
    private fun toggleAddressSection() {
        if (addressCollapsed) {
            addressCollapsed = false
            addressCompleteLayout.visibility = View.VISIBLE
            addressCompleteLayout.animate().alpha(1f)
            arrowSignImage.rotation = -90f
        } else {
            addressCollapsed = true
            addressCompleteLayout.visibility = View.GONE
            addressCompleteLayout.animate().alpha(0f)
            arrowSignImage.rotation = 90f
        }
    }

    /**
     * Fills the form from cached values (freshData false, called by createContentView) or from a
     * server user (freshData true, called by handleProfileUpdate). Each call clears and rebuilds
     * the email list and gives the recycler a new adapter.
     */
    private fun populateProfile(
        photo: String?,
        fullName: String?,
        firstName: String?,
        lastName: String?,
        email: String?,
        phone: String?,
        street: String?,
        city: String?,
        zip: String?,
        state: String?,
        gender: String?,
        dob: String?,
        country: String?,
        phoneCountryCode: String?,
        freshData: Boolean,
        alternateEmails: ArrayList<String>?
    ) {
        // With a photo and cached data, stored bytes in the database are preferred over a
        // download. With fresh data only the rotation is reset; the bitmap already in the view,
        // set by uploadPhoto, stays.
        if (photo != null) {
            profileImage.rotation = 360f
            if (!freshData) {
                val bytes = userDatabase?.getUserBlob("user_photo_byte_array")
                if (bytes != null) {
                    profileImage.setImageBitmap(AppUtils.decodeBitmap(bytes))
                } else {
                    // Posted so that the view has been laid out and its height and width are real
                    // sizes when passed to the loader.
                    profileImage.post {
                        ImageLoader.getInstance()
                            .displayImage(photo, profileImage, profileImage.height, profileImage.width, 0)
                    }
                }
            }
        } else if (photoRemoved) {
            // Reached only when the user asked for removal and the response has no photo. The flag
            // is reset, the files directory is cleared and the placeholder image is shown.
            photoRemoved = false
            AppUtils.clearFilesDir(activity)
            profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background)
        }

        // Order of choice: a non-empty full name; else the "add your name" label when both parts
        // are empty; else both parts joined. Example: fullName "", first "Ann", last "Lee" gives
        // "Ann Lee".
        if (!AppUtils.isNullOrEmpty(fullName)) {
            fullNameText.text = fullName
        } else if (AppUtils.isNullOrEmpty(firstName) && AppUtils.isNullOrEmpty(lastName)) {
            fullNameText.text = resources.getString(R.string.add_your_name)
        } else {
            fullNameText.text = "$firstName $lastName"
        }

        userEmailText.text = email

        // Skipped while the list is null, that is before initView has run.
        emailList?.let { list ->
            list.clear()
            list.add(email)
            if (alternateEmails != null) {
                list.addAll(alternateEmails)
            }
            // Appended after the alternates so that it is always the final position, which
            // onRemove(position) treats as the add-email entry.
            list.add("LAST_LIST_ITEM")
        }

        adapter = EmailListAdapter(requireContext(), emailList, this)
        emailRecycler.adapter = adapter

        if (phone != null) {
            // An empty value (none stored) and the strings "null" and "false" (any case) count as no
            // phone number, so only the hint is shown. A null phone changes neither text nor hint.
            if (phone.isNotEmpty() && !phone.equals("null", true) && !phone.equals("false", true)) {
                // Prefixes the dial code looked up from phoneCountryCode, separated by a space.
                // Example: phone "5551234" shows as the dial code, a space, then "5551234".
                userPhoneText.text = "${CountryRepository.getDialCode(activity, phoneCountryCode)} $phone"
            } else {
                userPhoneText.hint = requireActivity().resources.getString(R.string.phone_number_hint)
            }
        }

        streetInput.setText(street)
        townCityInput.setText(city)
        zipCodeInput.setText(zip)
        stateInput.setText(state)
        // Any casing of "non-conforming" is shown as "Non-Conforming". An empty or null gender
        // shows the placeholder label, which the request builders turn back into null.
        genderText.text = when {
            gender.equals("Non-conforming", true) -> "Non-Conforming"
            !AppUtils.isNullOrEmpty(gender) -> gender
            else -> requireActivity().resources.getString(R.string.gender)
        }
        // If the date conversion throws, the error is logged and the date text keeps whatever it
        // showed before.
        try {
            dateOfBirthText.text = DateUtils().convertMddyyyyToMonth(dob)
        } catch (e: Exception) {
            Logger.logException(e)
        }

        // An empty or missing country label falls back to the "select country" prompt.
        countryNameText.text = if (!country.isNullOrEmpty()) {
            country
        } else requireActivity().resources.getString(R.string.select_country)

        // For cached data, countryCode is reloaded from the database here, whatever country label
        // was passed in. After a server response, the code that was just sent is kept.
        if (!freshData) {
            // With cached data, countryCode is read from the database whatever country label was
            // passed in. After a server response, the code that was just sent is kept.
            countryCode = userDatabase?.getUserString("user_country_code")
        }
        AppUtils.hideKeyboardForContext(activity)
    }

    // Fields left empty (or only blank) get their whitespace stripped; a changed address field with focus is marked as edited.
    private fun trimEditedField(editable: Editable) {
        // Only the name and address fields are handled; any other Editable returns unchanged. For
        // an address field with non-blank text, the trimmed value is compared case-insensitively
        // with the stored value. It counts as edited only while the field has focus, so setText
        // calls from populateProfile do not set the flags.
        val editText: EditText
        when {
            editable === firstNameInput.editableText -> {
                if (firstNameInput.text.toString().trim().isNotEmpty()) return
                editText = firstNameInput
            }

            editable === lastNameInput.editableText -> {
                if (lastNameInput.text.toString().trim().isNotEmpty()) return
                editText = lastNameInput
            }

            editable === streetInput.editableText -> {
                if (streetInput.text.toString().trim().isNotEmpty()) {
                    val street = streetInput.text.toString().trim()
                    if (!street.equals(userDatabase?.getUserString("user_street"), true) && streetInput.hasFocus()) {
                        streetEdited = true
                    }
                    return
                }
                editText = streetInput
            }

            editable === townCityInput.editableText -> {
                if (townCityInput.text.toString().trim().isNotEmpty()) {
                    val city = townCityInput.text.toString().trim()
                    if (!city.equals(userDatabase?.getUserString("user_city"), true) && townCityInput.hasFocus()) {
                        cityEdited = true
                    }
                    return
                }
                editText = townCityInput
            }

            editable === zipCodeInput.editableText -> {
                if (zipCodeInput.text.toString().trim().isNotEmpty()) {
                    val zip = zipCodeInput.text.toString().trim()
                    if (!zip.equals(userDatabase?.getUserString("user_zip"), true) && zipCodeInput.hasFocus()) {
                        zipEdited = true
                    }
                    return
                }
                editText = zipCodeInput
            }

            editable === stateInput.editableText -> {
                if (stateInput.text.toString().trim().isNotEmpty()) {
                    val state = stateInput.text.toString().trim()
                    if (!state.equals(userDatabase?.getUserString("user_state"), true) && stateInput.hasFocus()) {
                        stateEdited = true
                    }
                    return
                }
                editText = stateInput
            }

            else -> return
        }
        // Reached only when the matched field is empty or blank; that field's text is then passed
        // to AppUtils.removeSpaces.
        AppUtils.removeSpaces(editable, editText)
    }

    /**
     * Same pattern as the address toggle. It also shows or hides the divider under the name row
     * and updates the row's accessibility text to say expanded or collapsed.
     */
    private fun toggleNameSection() {
        if (nameCollapsed) {
            nameCollapsed = false
            nameLayout.visibility = View.VISIBLE
            nameLayout.animate().alpha(1f)
            arrowIconImage.rotation = -90f
            fullNameBottomView.visibility = View.VISIBLE
            AppUtils.setAccessibilityDescription(fullNameRow, getString(R.string.full_name) + getString(R.string.expanded))
        } else {
            nameCollapsed = true
            nameLayout.visibility = View.GONE
            nameLayout.animate().alpha(0f)
            arrowIconImage.rotation = 90f
            fullNameBottomView.visibility = View.GONE
            AppUtils.setAccessibilityDescription(fullNameRow, getString(R.string.full_name) + getString(R.string.collapsed))
        }
    }

    /**
     * The transaction is added to the back stack under fragmentTag, so Back returns to this
     * screen.
     */
    private fun replaceFragment(f: Fragment, fragmentTag: String) {
        val fragmentManager = requireActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.addToBackStack(fragmentTag)
        transaction.replace(R.id.FragmentContainer, f)
        transaction.commit()
    }

    /**
     * Puts the info label into the bundle under INFO_KEY before attaching it.
     * INSTITUTE_TYPE_REQUEST is added only when the label matches the "request to add an
     * institution" string, ignoring case.
     */
    private fun replaceFragmentWithInfo(
        f: Fragment,
        fragmentTag: String,
        bundle: Bundle,
        info: String,
        instituteType: String?
    ) {
        val fragmentManager = requireActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        bundle.putString("INFO_KEY", info)
        if (info.equals(resources.getString(R.string.request_to_add_an_institution), true)) {
            bundle.putString("INSTITUTE_TYPE_REQUEST", instituteType)
        }
        f.arguments = bundle
        transaction.addToBackStack(fragmentTag)
        transaction.replace(R.id.FragmentContainer, f)
        transaction.commit()
    }

    /**
     * The name fields start unfocusable so they do not take focus when the screen opens. A tap
     * enables focus in touch mode, which also makes the field focusable. handleProfileUpdate locks
     * them again after a successful save.
     */
    private fun setupNameFields() {
        firstNameInput.isFocusable = false
        lastNameInput.isFocusable = false
        firstNameInput.setOnClickListener { firstNameInput.isFocusableInTouchMode = true }
        lastNameInput.setOnClickListener { lastNameInput.isFocusableInTouchMode = true }
    }

    /**
     * Shows the camera bitmap held by the AppState singleton and switches from the form to the
     * photo preview layout. Any failure, such as a missing instance or menu, is logged and the
     * screen stays as it was.
     */
    private fun showCapturedPhoto() {
        try {
            val instance = AppState.getInstance()
            takeProfileImage.setImageBitmap(instance!!.photo)
            photoUpdated = true
            setToolbarTitle(requireActivity().resources.getString(R.string.update_photo))
            scrollView.visibility = View.GONE
            updateLayout.visibility = View.VISIBLE
            setHasOptionsMenu(true)
            optionsMenu!!.findItem(R.id.menu_save_item).isVisible = false
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Same preview switch as showCapturedPhoto, but the bitmap is loaded from a content Uri
     * through the activity's ContentResolver.
     */
    private fun showGalleryPhoto(uri: Uri?) {
        try {
            val bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri)
            takeProfileImage.setImageBitmap(bitmap)
            photoUpdated = true
            setToolbarTitle(requireActivity().resources.getString(R.string.update_photo))
            scrollView.visibility = View.GONE
            updateLayout.visibility = View.VISIBLE
            setHasOptionsMenu(true)
            optionsMenu!!.findItem(R.id.menu_save_item).isVisible = false
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Every listener is this fragment; onClick passes the view on to handleClick, which dispatches
     * on the view id.
     */
    private fun setClickListeners() {
        addressRow.setOnClickListener(this)
        editEmailRow.setOnClickListener(this)
        editPhoneRow.setOnClickListener(this)
        genderLayout.setOnClickListener(this)
        countryRow.setOnClickListener(this)
        profileImage.setOnClickListener(this)
        changeButton.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
        rotateLeftLayout.setOnClickListener(this)
        rotateRightLayout.setOnClickListener(this)
        acceptButton.setOnClickListener(this)
        updateLayout.setOnClickListener(this)
        updateButton.setOnClickListener(this)
        cameraIcon.setOnClickListener(this)
        fullNameRow.setOnClickListener(this)
        profileDataText.setOnClickListener(this)
        deleteAccountText.setOnClickListener(this)
    }

    /**
     * After saving the bitmap, photoPath is set to Image.jpg in the files directory; uploadPhoto
     * decodes and uploads that path.
     */
    private fun persistProfileImage(imageView: ImageView) {
        AppUtils.saveImageToFile(activity, AppUtils.getImageViewBitmap(imageView))
        photoPath = File(requireActivity().filesDir, "Image.jpg").path
    }

    /**
     * The action bar title is a bold span. The toolbar also gets the plain string as its content
     * description and is marked as an accessibility heading, so screen readers announce it once as
     * a heading.
     */
    private fun setToolbarTitle(s: String) {
        toolbar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val spannable: Spannable = SpannableString(s)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.title = spannable
        toolbar.contentDescription = s
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Asks the user to confirm removing selectedEmail. The chain goes on from the callback's
     * onCancel, while onDone does nothing. Errors while building the dialog are swallowed.
     */
    private fun showRemoveEmailDialog() {
        try {
            AppDialogs(
                activity,
                resources.getString(R.string.remove_email_address),
                resources.getString(R.string.remove_email_dialog_msg),
                resources.getString(R.string.remove),
                resources.getString(R.string.cancel),
                resources.getColor(R.color.destructive_button_bck_color),
                resources.getColor(R.color.black_color),
                object : ActionCallback {
                    override fun onResult(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
                    override fun onMessage(input: CharSequence) {}
                    override fun onCancel() {
                        val instance = AppState.getInstance()
                        // Clears the shared busy flag on AppState before the check-user request is
                        // sent.
                        instance!!.isBusy = false
                        // Checks the selected address with type "email". Success arrives at
                        // onCheckUserServerEvent and failure at onCheckUserErrorEvent.
                        emailRemover.checkUser(
                            activity,
                            "your-app-id",
                            AppUtils.getVersionCodeName(activity, false),
                            requireActivity().resources.getString(R.string.app_type),
                            selectedEmail,
                            "email",
                            DeviceIdProvider().getDeviceId(activity),
                            this@ProfileFragment,
                            preferences!!.getString2(context, "DEFAULT_REGION")
                        )
                    }

                    override fun onDone() {}
                })
        } catch (_: Exception) {
        }
    }

    /**
     * Stores every argument in fields because the integrity token arrives later in onResult, which
     * needs them to send the unlink request. The auth token is also set as
     * PlayIntegrityApi.requestHash before the token is requested.
     */
    private fun startEmailUnlink(
        context: Context?,
        appName: String,
        appVersion: String,
        appType: String,
        authToken: String,
        deviceId: String,
        userToken: String,
        deviceToken: String,
        value: String?
    ) {
        this.appName = appName
        this.appVersion = appVersion
        this.appType = appType
        this.authToken = authToken
        this.action = AnalyticsEvent.UNLINK_ALTERNATE_EMAIL
        this.deviceId = deviceId
        this.userToken = userToken
        this.deviceToken = deviceToken
        // A null address is stored as an empty string.
        this.unlinkValue = value ?: ""

        PlayIntegrityApi.requestHash = authToken
        PlayIntegrityApi.requestIntegrityToken(requireContext(), this)
    }

    /**
     * Builds the request from the form. While editing, the photo file at photoPath goes with the
     * request; otherwise null is passed so only the field values are sent. Both branches check
     * isAdded before requireActivity, which would throw once the fragment is detached.
     */
    private fun saveProfileChanges() {
        AppUtils.hideKeyboard(activity)

        val builder = Config.Builder()
            .firstName(firstNameInput.text.toString())
            .lastName(lastNameInput.text.toString())
            .fileName(File(photoPath).name)
            .gender(genderText.text.toString().takeUnless { it == getString(R.string.gender) })
            .dob(dateOfBirth)
            .street(streetInput.text.toString())
            .city(townCityInput.text.toString())
            .zip(zipCodeInput.text.toString())
            .state(stateInput.text.toString())
            .countryCode(countryCode)

        profileRequest = builder.build()

        if (editing) {
            if (!isAdded) return
            sendProfileUpdate(
                activity,
                "your-app-id",
                AppUtils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                preferences!!.getString2(activity, "USER_TOKEN"),
                preferences!!.getString2(activity, "DEVICE_TOKEN"),
                "update",
                profileRequest,
                photoPath
            )
        } else {
            if (!isAdded) return
            sendProfileUpdate(
                activity,
                "your-app-id",
                AppUtils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                preferences!!.getString2(activity, "USER_TOKEN"),
                preferences!!.getString2(activity, "DEVICE_TOKEN"),
                "update",
                profileRequest,
                null
            )
        }
    }

    /**
     * Reads the stored full and thumbnail photo URLs and the default region, then hands everything
     * to the presenter with this as listener. When no region is stored, no request is made and
     * nothing is shown to the user.
     */
    private fun sendProfileUpdate(
        context: Context?,
        appName: String,
        appVersion: String,
        appType: String,
        userToken: String?,
        deviceToken: String?,
        action: String,
        profileRequest: Config?,
        photoPath: String?
    ) {
        val photoFullUrl = preferences?.getString2(activity, "USER_PROFILE_PHOTO")
        val photoThumbUrl = preferences?.getString2(activity, "USER_PROFILE_THUMB_PHOTO")
        val region = preferences?.getString2(context, "DEFAULT_REGION")
        region?.let {
            profileUploader.performUpdate(
                context, appName, appVersion, appType, userToken, deviceToken,
                action, profileRequest, photoFullUrl, photoThumbUrl, photoPath, this, it
            )
        }
    }

    /**
     * Flips the email list. It runs once in createContentView and again in every onResume.
     * Example: on first display, true becomes false (expanded) in createContentView, then true
     * again (collapsed) in onResume.
     */
    private fun toggleEmailSection() {
        if (emailCollapsed) {
            emailCollapsed = false
            emailRecycler.visibility = View.VISIBLE
            emailArrowImage.rotation = -90f
            AppUtils.setAccessibilityDescription(
                editEmailRow,
                getString(R.string.id123_double_tap_to_change_your_email) + getString(R.string.expanded)
            )
        } else {
            emailCollapsed = true
            emailRecycler.visibility = View.GONE
            emailArrowImage.rotation = 90f
            AppUtils.setAccessibilityDescription(
                editEmailRow,
                getString(R.string.id123_double_tap_to_change_your_email) + getString(R.string.collapsed)
            )
        }
    }

    /**
     * Cancels a photo edit. The preview bitmap is cleared, its rotation is reset (360 degrees
     * looks the same as 0), editing is cleared and the form is shown again.
     */
    private fun resetPhotoEdit() {
        takeProfileImage.setImageBitmap(null)
        takeProfileImage.rotation = 360f
        editing = false
        scrollView.visibility = View.VISIBLE
        updateLayout.visibility = View.GONE
        setHasOptionsMenu(true)
        optionsMenu!!.findItem(R.id.menu_save_item).isVisible = false
        setToolbarTitle(requireActivity().resources.getString(R.string.edit_profile))
    }

    /**
     * Handles request code 16; -1 is Activity.RESULT_OK. The image to preview is read from
     * AppState.photoUri.
     */
    private fun onOverlayPhotoResult(resultCode: Int) {
        if (resultCode == -1) {
            val instance = AppState.getInstance()
            showGalleryPhoto(instance?.photoUri)
        }
    }

    /**
     * The picker returns a string list: element 0 becomes countryCode and element 3 the shown
     * name. Missing elements become empty strings instead of throwing.
     */
    private fun onCountryPicked(resultCode: Int, data: Intent?) {
        if (resultCode == -1 && data != null) {
            val countryData = data.getStringArrayListExtra("KEY_ARRAY_DATA")
            if (countryData != null) {
                countryName = countryData.getOrNull(3) ?: ""
                countryCode = countryData.getOrNull(0) ?: ""
                countryNameText.text = countryName
            }
        }
    }

    /**
     * Handles request code 1, a gallery pick. It marks the photo as coming from the library and
     * launches CropperActivity with the picked Uri under request code 16.
     */
    private fun onCropResult(resultCode: Int, data: Intent?) {
        if (resultCode == -1 && activity != null && data != null) {
            photoFromLibrary = true
            AppUtils.startCameraActivity(activity, CropperActivity::class.java, data.data, 16, true, false)
        }
    }

    /**
     * Handles request code 2, the camera overlay. It marks the photo as taken with the camera and
     * previews the bitmap from AppState.
     */
    private fun onCameraPhotoResult(resultCode: Int) {
        if (resultCode == -1) {
            photoFromLibrary = false
            showCapturedPhoto()
        }
    }

    /**
     * Handles request code 33 after the address is verified. It removes selectedEmail from the
     * stored alternates, deletes its SSO rows and rewrites the user record with the same photo
     * blob. It then saves the list, logs success, rebuilds the email list and shows the returned
     * message.
     */
    private fun onEmailVerifiedResult(resultCode: Int, data: Intent?) {
        if (resultCode == -1) {
            val alternateEmails = preferences?.getRegionList("ALTERNATE_EMAILS") ?: ArrayList()
            try {
                alternateEmails.remove(selectedEmail)
                userDatabase?.deleteSsoByEmail(selectedEmail)
                // The return leaves the whole method, so without stored user info the preferences,
                // the list and the message are not updated.
                val info = userDatabase?.getUserInfo(preferences) ?: return
                info.setAlternateEmails(alternateEmails)
                userDatabase?.let {
                    val userBlob = it.getUserBlob("user_photo_byte_array")
                    it.insertUserInfo(info, userBlob, preferences?.getString2(activity, "DEFAULT_REGION"))
                }
            } catch (e: Exception) {
                Logger.tag(TAG).log("Exception: %s", e.message)
            }
            // The list is written with the application context, so this does not depend on the
            // fragment's activity.
            preferences?.putStringList(
                Id123Application.getInstance()?.applicationContext,
                "ALTERNATE_EMAILS",
                ArrayList(alternateEmails)
            )
            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_UNLINK_ALTERNATE_EMAIL, "status", "success")
            // Rebuilt in the same order populateProfile uses: primary email, alternates, then
            // "LAST_LIST_ITEM".
            emailList?.let { list ->
                list.clear()
                list.add(preferences?.getString2(activity, "EMAIL_ID") ?: "")
                list.addAll(alternateEmails)
                list.add("LAST_LIST_ITEM")
            }
            adapter = EmailListAdapter(requireContext(), emailList, this)
            emailRecycler.adapter = adapter
            if (data != null) {
                val successMsg = data.getStringExtra("VERYFY_OTP_SUCCESS_MSG")
                if (successMsg != null) {
                    AppUtils.showSnackbarInLayout(coordinatorLayout, successMsg, false)
                }
            }
        }
    }

    /**
     * The UI half of a profile response; it runs on the main thread after mResponseInBackground.
     * Only a "success" status with a user is acted on.
     */
    private fun handleProfileUpdate(mProfileResponseEvent: ProfileDataResult) {
        if (mProfileResponseEvent.profileDataResponse.status.equals("success", true)) {
            val profile = mProfileResponseEvent.profileDataResponse.user
            if (profile != null) {
                if (updateClicked) {
                    AppUtils.showSnackbarInLayout(coordinatorLayout, mProfileResponseEvent.profileDataResponse.message, false)
                    updateClicked = false
                }
                profileLoaded = true
                populateProfile(
                    profile.photo,
                    profile.fullName ?: "",
                    profile.firstName ?: "",
                    profile.lastName ?: "",
                    profile.email ?: "",
                    profile.phone ?: "",
                    profile.street ?: "",
                    profile.city ?: "",
                    profile.zip ?: "",
                    profile.state ?: "",
                    profile.gender ?: "",
                    profile.dob ?: "",
                    AppUtils.findLabelByKey(profile.country),
                    profile.phoneCountryShortname ?: "",
                    true,
                    ArrayList(profile.alternateEmails ?: emptyList())
                )
                // Locks the name fields again, since a tap may have made them focusable.
                firstNameInput.isFocusable = false
                lastNameInput.isFocusable = false
                BuildInfoTracker.logBuildEnvInstance(requireActivity())
                // Chooses the analytics event. When the server first name is non-empty and equals
                // the typed one after trimming and ignoring case, it logs a picture update;
                // otherwise a profile-info update. Example: typed "Ann" and server "ann " count as
                // equal.
                val serverFirstName = (profile.firstName ?: "").trim()
                val inputFirstName = firstNameInput.text.toString().trim()
                if (!AppUtils.isNullOrEmpty(serverFirstName) && serverFirstName.equals(inputFirstName, true)) {
                    successAnalyticsParams["status"] = "success"
                    successAnalyticsParams["picture_source"] = if (photoFromLibrary) "library" else "camera"
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_UPDATE_PROFILE_PICTURE, successAnalyticsParams)
                    return
                }
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_UPDATE_PROFILE_INFO, "status", "success")
            }
        }
    }

    /**
     * Called on the IO dispatcher. It copies the response into preferences, then saves it to the
     * database in a new IO coroutine. The first insert has no photo bytes, so text data is stored
     * before the photo download finishes; the second insert adds the PNG bytes.
     */
    internal fun mResponseInBackground(mProfileResponseEvent: ProfileDataResult) {
        if (mProfileResponseEvent.profileDataResponse.status.equals("success", true)) {
            val profile = mProfileResponseEvent.profileDataResponse.user
            if (profile != null) {
                preferences?.let { prefs ->
                    val applicationContext = Id123Application.getInstance()?.applicationContext
                    prefs.putString2(applicationContext, "COUNTRY_NAME", AppUtils.findLabelByKey(profile.country))
                    prefs.putString2(applicationContext, "COUNTRY_ALPHABETIC_CODE", profile.phoneCountryShortname ?: "")
                    prefs.putString2(applicationContext, "USER_FULL_NAME", profile.fullName ?: "")
                    prefs.putString2(applicationContext, "USER_FIRST_NAME", profile.firstName ?: "")
                    prefs.putString2(applicationContext, "USER_LAST_NAME", profile.lastName ?: "")
                    prefs.putStringList(
                        applicationContext, "ALTERNATE_EMAILS", ArrayList(profile.alternateEmails ?: emptyList())
                    )
                    prefs.putString2(applicationContext, "PHONE_NUMBER", profile.phone ?: "")
                    prefs.putString2(applicationContext, "USER_PROFILE_PHOTO", profile.photo ?: "")
                    prefs.putString2(applicationContext, "USER_PROFILE_THUMB_PHOTO", profile.thumb ?: "")
                }

                // This scope is not tied to the fragment's lifecycle, so the database writes go on
                // after the fragment is gone.
                CoroutineScope(Dispatchers.IO).launch {
                    userDatabase?.let { database ->
                        database.insertUserInfo(profile, null, defaultRegion)
                        val photo = profile.photo
                        if (photo != null) {
                            val photoBytes = AppUtils.bitmapToPngBytes(AppUtils.downloadBitmap(photo))
                            database.insertUserInfo(profile, photoBytes, defaultRegion)
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads stored first and last names into the inputs, then opens the photo dialog with the full
     * name and the current image. This is passed as both listeners; onEdit(), onNext() and
     * onRemove() receive the dialog's choices.
     */
    private fun showPhotoOptions() {
        val firstName = preferences!!.getString2(activity, "USER_FIRST_NAME")
        if (!AppUtils.isNullOrEmpty(firstName)) {
            firstNameInput.setText(firstName)
        }
        val lastName = preferences!!.getString2(activity, "USER_LAST_NAME")
        if (!AppUtils.isNullOrEmpty(lastName)) {
            lastNameInput.setText(lastName)
        }
        AppDialogs(activity, "$firstName $lastName", AppUtils.getImageViewBitmap(profileImage), true, this, this)
    }

    /**
     * Callback for the integrity token. It sends the unlink request using the values stored by
     * startEmailUnlink, with action.eventName as the action. The outcome is handled by
     * onChangeEmailEvent or onChangeEmailEventError; a thrown error is only logged.
     */
    override fun onResult(integrityToken: String) {
        try {
            tokenRequester.authenticateUser(
                requireContext(),
                appName,
                appVersion,
                appType,
                authToken,
                action.eventName,
                deviceId,
                userToken,
                deviceToken,
                unlinkValue,
                this,
                integrityToken,
                preferences?.getString2(requireContext(), "DEFAULT_REGION")
            )
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Adapter callback for an address row: it records which address is being removed and opens the
     * confirmation.
     */
    override fun onEdit(position: Int, email: String) {
        try {
            selectedEmail = email
            showRemoveEmailDialog()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Binds every view; view must not be null, and the toolbar comes from the activity.
     * preferences must already be set, because the coroutine below reads it.
     */
    fun initView(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        firstNameInput = view!!.findViewById(R.id.first_name_text)
        lastNameInput = view.findViewById(R.id.last_name_text)
        editEmailRow = view.findViewById(R.id.table_layout_edit_email)
        AppUtils.setAccessibilityDescription(
            editEmailRow,
            getString(R.string.id123_double_tap_to_change_your_email) + getString(R.string.collapsed)
        )
        editPhoneRow = view.findViewById(R.id.table_layout_edit_phone)
        AppUtils.setAccessibilityDescription(
            editPhoneRow,
            getString(R.string.id123_double_tap_to_change_your_phone_number) + getString(R.string.button)
        )
        genderLayout = view.findViewById(R.id.gender_linear_layout)
        addressRow = view.findViewById(R.id.address_table_layout)
        addressCompleteLayout = view.findViewById(R.id.address_complete_layout)
        countryRow = view.findViewById(R.id.table_layout_country)
        AppUtils.setAccessibilityDescription(
            countryRow,
            getString(R.string.id123_double_tap_to_change_your_country) + getString(R.string.button)
        )
        userEmailText = view.findViewById(R.id.user_email)
        userPhoneText = view.findViewById(R.id.user_phone)
        profileImage = view.findViewById(R.id.profile_image)
        AppUtils.setAccessibilityDescription(
            profileImage,
            getString(R.string.id123_double_tap_to_change_cards_photo) + getString(R.string.button_image)
        )
        genderText = view.findViewById(R.id.gender_text)
        dateOfBirthText = view.findViewById(R.id.date_of_birth_text)
        countryNameText = view.findViewById(R.id.country_name)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        takeProfileImage = view.findViewById(R.id.take_profile)
        rotateLeftLayout = view.findViewById(R.id.linear_rotate_left)
        rotateRightLayout = view.findViewById(R.id.linear_rotate_right)
        cancelButton = view.findViewById(R.id.text_cancel)
        acceptButton = view.findViewById(R.id.text_accept)
        profileDataText = view.findViewById(R.id.tv_profile_data)
        changeButton = view.findViewById(R.id.text_change)
        updateButton = view.findViewById(R.id.update_button)
        updateLayout = view.findViewById(R.id.layout_update)
        streetInput = view.findViewById(R.id.street_text)
        townCityInput = view.findViewById(R.id.town_city_text)
        zipCodeInput = view.findViewById(R.id.zip_code_text)
        stateInput = view.findViewById(R.id.state_text)
        arrowSignImage = view.findViewById(R.id.arrow_sign)
        arrowIconImage = view.findViewById(R.id.arrow_icon)
        emailArrowImage = view.findViewById(R.id.img_email_arrow_icon)
        scrollView = view.findViewById(R.id.scroll_view_profile)
        lockIcon = view.findViewById(R.id.icon_lock)
        nameLayout = view.findViewById(R.id.linear_name)
        fullNameBottomView = view.findViewById(R.id.full_name_bottom_view)
        fullNameText = view.findViewById(R.id.full_name_text)
        fullNameRow = view.findViewById(R.id.full_name_table_layout)
        AppUtils.setAccessibilityDescription(fullNameRow, getString(R.string.full_name) + getString(R.string.collapsed))
        cameraIcon = view.findViewById(R.id.icon_camera)
        cameraIcon = view.findViewById(R.id.icon_camera)
        emailRecycler = view.findViewById(R.id.rv_additional_email_address)
        deleteAccountText = view.findViewById(R.id.tv_delete_account)
        val deleteText = SpannableString(getString(R.string.delete_app_account))
        deleteText.setSpan(UnderlineSpan(), 0, deleteText.length, 0)
        deleteAccountText.text = deleteText
        emailList = ArrayList()
        emailRecycler.layoutManager = LinearLayoutManager(context)

        // Splits the stored full name into the first and last name fields
        lifecycleScope.launch {
            val fullName = preferences?.getString2(context, "USER_FULL_NAME") ?: ""
            fullNameText.text = fullName
            val nameParts = fullName.split(" ")
            when (nameParts.size) {
                0 -> {
                    firstNameInput.setText("")
                    lastNameInput.setText("")
                }

                1 -> firstNameInput.setText(nameParts[0])

                else -> {
                    firstNameInput.setText(nameParts[0])
                    lastNameInput.setText(nameParts.subList(1, nameParts.size).joinToString(" "))
                }
            }
        }
    }

    /**
     * Order matters here. Preferences are created before initView reads them, and the database is
     * fetched before populateProfile uses it. Text watchers and click listeners are attached only
     * after populateProfile, so its setText calls do not reach trimEditedField.
     */
    override fun createContentView(inflater: LayoutInflater?, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_my_identity, group, false)
        preferences = SecurePreferences()
        initView(view)
        setToolbarTitle(requireActivity().resources.getString(R.string.my_account))
        try {
            defaultRegion = preferences!!.getString2(activity, "DEFAULT_REGION")
            userDatabase = DashboardDatabase.getInstance(activity)
            // The region name is looked up from its abbreviation and bolded inside the message.
            // Any failure, such as an unknown region, is logged; the flags below are then not
            // written and the text stays unset.
            val regionName = userDatabase!!.getRegionByAbbr(preferences!!.getString2(activity, "DEFAULT_REGION")).name!!
            val message = getString(R.string.this_profile_data_is_registered_in, regionName)
            preferences!!.putBoolean(activity, "IS_NOT_REGISTERED", false)
            preferences!!.putBoolean(activity, "IS_PIN_NOT_SET", false)
            val styledText = SpannableString(message)
            styledText.setSpan(
                StyleSpan(Typeface.BOLD),
                message.indexOf(regionName),
                message.indexOf(regionName) + regionName.length,
                0
            )
            profileDataText.text = styledText
        } catch (e: Exception) {
            Logger.tag(TAG).log("Exception: %s", e.message)
        }
        setupNameFields()
        AppUtils.setMandatoryFieldDescription(
            activity,
            firstNameInput,
            requireActivity().getString(R.string.first_name_small),
            requireActivity().getString(R.string.id123_mandatory_field)
        )
        AppUtils.setMandatoryFieldDescription(
            activity,
            lastNameInput,
            requireActivity().getString(R.string.last_name_small),
            requireActivity().getString(R.string.id123_mandatory_field)
        )
        populateProfile(
            preferences!!.getString2(activity, "USER_PROFILE_PHOTO"),
            preferences!!.getString2(activity, "USER_FULL_NAME"),
            preferences!!.getString2(activity, "USER_FIRST_NAME"),
            preferences!!.getString2(activity, "USER_LAST_NAME"),
            preferences!!.getString2(activity, "EMAIL_ID"),
            preferences!!.getString2(activity, "PHONE_NUMBER"),
            userDatabase!!.getUserString("user_street"),
            userDatabase!!.getUserString("user_city"),
            userDatabase!!.getUserString("user_zip"),
            userDatabase!!.getUserString("user_state"),
            userDatabase!!.getUserString("user_gender"),
            userDatabase!!.getUserString("user_dob"),
            preferences!!.getString2(activity, "COUNTRY_NAME"),
            preferences!!.getString2(activity, "COUNTRY_ALPHABETIC_CODE"),
            false,
            preferences!!.getRegionList("ALTERNATE_EMAILS")
        )
        // Options menu creation is requested here; the menu itself is built in
        // onCreateOptionsMenu.
        setHasOptionsMenu(true)
        addTextWatchers()
        toggleEmailSection()
        setClickListeners()
        return view
    }

    /**
     * Position 0, the primary email, opens the change-email screen. The last position,
     * "LAST_LIST_ITEM", opens the add-alternate screen. Other positions do nothing here.
     */
    override fun onRemove(position: Int) {
        if (position == 0) {
            replaceFragment(ChangeEmailFragment(), ChangeEmailFragment.changeEmailTag)
        }
        if (position == emailList!!.size - 1) {
            replaceFragment(AddAlternateEmailFragment(), AddAlternateEmailFragment.fragmentTag)
        }
    }

    /**
     * Every edit in the six watched fields goes through trimEditedField.
     */
    override fun afterTextChanged(editable: Editable) {
        trimEditedField(editable)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Photo dialog callback; starts PermissionRequester with true, while onNext uses false.
     */
    override fun onEdit() {
        PermissionRequester(requireActivity(), true)
    }

    /**
     * Photo-dialog removal. The flag is set before the request so populateProfile can clear the
     * image once the response has no photo. The last built request is reused with the
     * "unlink-photo" action and no file; errors are swallowed.
     */
    override fun onRemove() {
        try {
            photoRemoved = true
            if (isAdded) {
                sendProfileUpdate(
                    activity,
                    "your-app-id",
                    AppUtils.getVersionCodeName(activity, false),
                    requireActivity().resources.getString(R.string.app_type),
                    preferences!!.getString2(activity, "USER_TOKEN"),
                    preferences!!.getString2(activity, "DEVICE_TOKEN"),
                    "unlink-photo",
                    profileRequest,
                    null
                )
            }
        } catch (_: Exception) {
        }
    }

    override fun onNext() {
        PermissionRequester(requireActivity(), false)
    }

    /**
     * Recreates preferences if they are null and initialises them with the current context before
     * dispatching. The request codes are 1 (gallery), 2 (camera overlay), 16 (cropper), 18
     * (country list) and 33 (email verification).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val prefs = preferences ?: SecurePreferences()
        preferences = prefs
        try {
            prefs.initPreferences(context)
        } catch (e: Exception) {
            Logger.tag(TAG).log("Exception during sharedPreferenceData initialization: %s", e.message)
        }
        // 1: gallery pick, 2: camera overlay, 16: cropper, 18: country list, 33: email verification
        when (requestCode) {
            1 -> onCropResult(resultCode, data)
            2 -> onCameraPhotoResult(resultCode)
            16 -> onOverlayPhotoResult(resultCode)
            18 -> onCountryPicked(resultCode, data)
            33 -> onEmailVerifiedResult(resultCode, data)
        }
    }

    /**
     * When the unlink request succeeds, it opens the code-verification screen with the address
     * and, if present, the OTP timestamp and sign-in type. The screen uses request code 33, so its
     * result reaches onEmailVerifiedResult.
     */
    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResponse) {
        try {
            if (unLinkResponseEvent.unLinkDataResponse.status.equals("success", true)) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_UNLINK_ALTERNATE_EMAIL, "status", "attempt")
                val extras = Bundle()
                extras.putString("TEMP_ALTERNATE_EMAIL_ADDRESS", selectedEmail)

                val timeStamp = unLinkResponseEvent.unLinkDataResponse.otpTimeStamp
                if (!timeStamp.isNullOrEmpty()) {
                    extras.putString("OTP_TIME_STAMP", timeStamp)
                    extras.putString("SIGN_IN_TYPE", AuthMode.NOTA.value)
                }

                AppUtils.startActivityForResultWithStrings(
                    activity, EmailVerifyCodeActivity::class.java, extras, "CLASS_TAG", TAG, 33, true
                )
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Blocked error codes are silenced once SUCCESS_DASHBOARD holds a non-empty value. Other
     * errors are turned into text from the asset error table and shown as an error snackbar.
     */
    @Subscribe
    fun onChangeEmailEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        try {
            if (ErrorMessages().getBlockedCodes().contains(unlinkErrorEvent.errorCode) &&
                preferences!!.getString2(activity, "SUCCESS_DASHBOARD").length > 0
            ) {
                return
            }
            val errorMessage = ErrorMessages.getJsonErrorMsgFromAsset(
                activity, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
            )
            AppUtils.showSnackbarInLayout(coordinatorLayout, errorMessage, true)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Same filtering as onChangeEmailEventError, for the user check that starts the unlink chain;
     * exceptions here are swallowed.
     */
    @Subscribe
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: LoginPhoneDataErrorEvent) {
        try {
            if (ErrorMessages().getBlockedCodes().contains(loginPhoneDataErrorEvent.errorCode) &&
                preferences!!.getString2(activity, "SUCCESS_DASHBOARD").length > 0
            ) {
                return
            }
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    activity, loginPhoneDataErrorEvent.errorCode, loginPhoneDataErrorEvent.errorMessage
                ),
                true
            )
        } catch (_: Exception) {
        }
    }

    /**
     * On success, it stores the returned auth token and reads it back as the token that starts the
     * integrity and unlink step for selectedEmail. Other statuses are ignored.
     */
    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent) {
        if (loginPhoneDataResponseEvent.response.status.equals("success", true)) {
            preferences!!.putString2(activity, "AUTH_TOKEN", loginPhoneDataResponseEvent.response.data.authToken)
            startEmailUnlink(
                activity,
                "your-app-id",
                AppUtils.getVersionCodeName(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                preferences!!.getString2(activity, "AUTH_TOKEN"),
                DeviceIdProvider().getDeviceId(activity),
                preferences!!.getString2(activity, "USER_TOKEN"),
                preferences!!.getString2(activity, "DEVICE_TOKEN"),
                selectedEmail
            )
        }
    }

    override fun onClick(v: View) {
        handleClick(v)
    }

    /**
     * The menu is cleared and rebuilt, then kept in optionsMenu for the methods that hide the save
     * item. The save item always starts hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.fragment_edit_profile, menu)
        optionsMenu = menu
        super.onCreateOptionsMenu(menu, inflater)
        AppUtils.tintMenuIcons(activity, menu)
        menu.findItem(R.id.menu_save_item).isVisible = false
    }

    /**
     * Resets the activity title to the dashboard label once this fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as AppCompatActivity?)!!.title = requireActivity().resources.getString(R.string.dashboard)
    }

    /**
     * A save from the menu goes through saveProfileChanges without setting updateClicked, so no
     * success snackbar follows.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save_item) {
            saveProfileChanges()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Blocked codes set the pending dashboard mode and start a delayed device unlink; other errors
     * show a snackbar. For analytics, if the saved first name equals the typed one (ignoring
     * case), the failure is logged as a picture update, otherwise as a profile-info update.
     */
    @Subscribe
    fun onProfileUpdateErrorEvent(profileErrorEvent: ErrorInfo) {
        val errorCode = profileErrorEvent.errorCode
        val errorMessage = profileErrorEvent.errorMessage
        val savedFirstName = preferences?.getString2(activity, "USER_FIRST_NAME")
        val inputFirstName = firstNameInput.text.toString().trim()
        if (ErrorMessages().getBlockedCodes().contains(errorCode)) {
            SessionState.pendingMode = AnalyticsEvent.OPEN_DASHBOARD
            AppUtils.unlinkDeviceWithDelay(context, preferences, errorCode, errorMessage, coordinatorLayout)
        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(activity, errorCode, errorMessage),
                true
            )
        }
        val params: HashMap<String, Any>
        if (savedFirstName.equals(inputFirstName, true)) {
            nameAnalyticsParams["status"] = "failure"
            nameAnalyticsParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(activity, errorCode, errorMessage)
            params = nameAnalyticsParams
        } else {
            analyticsParams["status"] = "failure"
            analyticsParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(activity, errorCode, errorMessage)
            params = analyticsParams
        }
        AnalyticsTracker.logEventMap(
            if (savedFirstName.equals(inputFirstName, true)) AnalyticsTracker.EVENT_UPDATE_PROFILE_PICTURE
            else AnalyticsTracker.EVENT_UPDATE_PROFILE_INFO,
            params
        )
    }

    /**
     * Preferences and database work runs on IO first. The UI is updated on the main thread
     * afterwards, only if the fragment is still added.
     */
    @Subscribe
    @SuppressLint("StaticFieldLeak")
    fun onProfileUpdateResponseEvent(mProfileResponseEvent: ProfileDataResult) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                mResponseInBackground(mProfileResponseEvent)
            }
            if (isAdded) {
                handleProfileUpdate(mProfileResponseEvent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        toggleEmailSection()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Central tap dispatcher, keyed by view id, for every view that setClickListeners registers.
     */
    fun handleClick(view: View) {
        when (view.id) {
            R.id.address_table_layout -> toggleAddressSection()
            R.id.full_name_table_layout -> toggleNameSection()
            R.id.gender_linear_layout -> AppDialogs(
                activity,
                requireActivity().resources.getString(R.string.gender),
                AppUtils.getGenderOptions(),
                object : ActionCallback {
                    override fun onResult(position: Int, selectData: String, selectDataUrl: String?, organization: Organization?) {
                        genderText.text = selectData
                    }

                    override fun onMessage(input: CharSequence) {}

                    override fun onCancel() {}

                    override fun onDone() {}
                }
            )

            R.id.icon_camera, R.id.profile_image -> showPhotoOptions()
            R.id.linear_rotate_left -> {
                // Each tap turns the preview by 90 degrees and saves the image file again, so
                // photoPath follows every turn.
                takeProfileImage.rotation = takeProfileImage.rotation - 90
                persistProfileImage(takeProfileImage)
            }

            R.id.linear_rotate_right -> {
                takeProfileImage.rotation = takeProfileImage.rotation + 90
                persistProfileImage(takeProfileImage)
            }

            R.id.table_layout_country -> {
                AppUtils.hideKeyboardFromView(activity, view)
                AppUtils.startActivityForResultSimple(activity, CountrySelectionList::class.java, 18, true)
            }

            R.id.table_layout_edit_email -> toggleEmailSection()
            R.id.table_layout_edit_phone -> {
                val fragment: BaseProgressFragment
                val fragmentTag: String
                // With only the hint set, the phone text is empty and the add-phone screen opens;
                // any shown number opens the edit screen.
                if (userPhoneText.text.toString().isNotEmpty()) {
                    fragment = EditPhoneFragment()
                    fragmentTag = EditPhoneFragment.classTag!!
                } else {
                    fragment = AddPhoneFragment()
                    fragmentTag = "AddAPhoneFragment"
                }
                replaceFragment(fragment, fragmentTag)
            }

            // Accept does nothing unless a new photo is being previewed.
            R.id.text_accept -> if (photoUpdated) {
                photoUpdated = false
                uploadPhoto()
            }

            R.id.text_cancel -> resetPhotoEdit()
            // Change goes back to the source of the last photo: the gallery (request 1) or the
            // camera overlay (request 2).
            R.id.text_change -> if (photoFromLibrary) {
                AppUtils.openGallery(activity, 1)
            } else {
                AppUtils.startActivityForResultSimple(activity, CameraOverlayActivity::class.java, 2, true)
            }

            R.id.tv_delete_account -> {
                val bundle = Bundle()
                replaceFragmentWithInfo(
                    InfoWebViewFragment(),
                    InfoWebViewFragment.LOG_TAG,
                    bundle,
                    resources.getString(R.string.delete_app_account),
                    null
                )
            }

            R.id.tv_profile_data -> AppUtils.replaceFragment(
                RegionSwitchMenuFragment(), requireActivity(), RegionSwitchMenuFragment.TAG
            )

            // updateClicked is set before saving, so the success response shows its message in
            // handleProfileUpdate.
            R.id.update_button -> {
                updateClicked = true
                if (isAdded) {
                    saveProfileChanges()
                }
            }
        }
    }

    companion object {
        /**
         * Passed to the verification screen as the "CLASS_TAG" extra and used as the log tag.
         */
        @JvmField
        var TAG = "UserProfile"
    }
}
