/*
 * Runs a registration form and turns it into one authentication request. createContentView
 * inflates the layout, binds every view in onViewCreated2 and attaches click listeners in
 * onPostResume, in that order, because every view field is lateinit. It then fills the email and
 * optional Gravatar name and picture from the arguments. Gender, country and the profile photo
 * (camera or gallery, then a crop step) update shared fields such as mCountryShortNameString,
 * mImagePath and mProfileImageSet. submitRegistration reads those fields into UserAuthData for
 * AuthPresenter, and the Otto @Subscribe handlers either open email verification with request code
 * 33 or show an error snackbar.
 */
package app.card2

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.camera.overlay.CameraOverlayActivity
import com.fragment.settings.accountsettings.countrysettings.CountrySelectionList
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.CropperActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.WelcomeAddIdCard

import io.id123.professionalid.R

import java.io.File

import app.account.AuthPresenter
import app.account.AuthSuccessEvent
import app.account.AuthenticateEmailErrorEvent

import auth2.UserAuthData

import app.prefs.SecurePreferences

import logging.Logger

import com.squareup.otto.Subscribe

import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppUtils
import app.util.AuthMode
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.FakeStyleTypefaceSpan
import app.util.IdentityCardPrefs
import app.util.NavigationListener
import app.util.PermissionRequester

import app.analytics.AnalyticsTracker

import app.image.ImageLoader

import app.settings.InfoWebViewFragment

import model.Organization

/**
 * The fragment is its own TextWatcher for both name fields, its own click listener for every view
 * wired in onPostResume, and the NavigationListener handed to the profile-photo dialog.
 */
class RegistrationFragment : BaseProgressFragment(), TextWatcher, NavigationListener, View.OnClickListener {
	private lateinit var mDateOfBirthTableLayout: TableRow
	private lateinit var mTableLayoutCountry: TableRow
	private lateinit var mDateofBirthText: TextView
	private lateinit var mTextViewCountryShortName: TextView
	private lateinit var mTextViewGender: TextView
	private lateinit var mTextViewEmailAddress: TextView
	private lateinit var mTextCancelButton: TextView
	private lateinit var mTextAcceptButton: TextView
	private lateinit var mEditTextLastName: EditText
	private lateinit var mTextViewByClickNext: TextView
	private lateinit var mTextViewPrivacyPolicy: TextView
	private lateinit var mTextViewChangeText: TextView
	private lateinit var mLinearLayoutGender: LinearLayout
	private lateinit var mLinearLayoutEmailAddress: LinearLayout
	private lateinit var mLinearLayoutUpdate: LinearLayout
	private lateinit var mLinearRotateLeft: LinearLayout
	private lateinit var mLinearRotateRight: LinearLayout
	private lateinit var mImageViewProfile: ImageView
	private lateinit var mImageTakeProfile: ImageView
	/**
	 * Set to true by acceptPhoto or when a Gravatar image URL arrives. While it is false,
	 * registerUser sends a null image and saveRegisteredData stores null in the image slot.
	 */
	private var mProfileImageSet = false
	private lateinit var mTextViewNextButton: TextView
	/**
	 * Selects the source startPhotoPicker reopens: request 1 for the gallery, 2 for the camera.
	 * onActivityResult sets it from the last source that returned, and it starts false, so the
	 * first "change" opens the camera.
	 */
	private var mFromGallery = false
	private var namesValid = false
	private lateinit var mEditTextFirstName: EditText
	private val mDateofBirth = ""
	/**
	 * Used as the country code until setCountryFromLocale or a country-list result (request 18)
	 * replaces it.
	 */
	private var mCountryShortNameString = "US"
	private var mEmailAddressString: String? = ""
	/**
	 * Empty until styleImageView first runs. After that it always names filesDir/Image.jpg.
	 */
	private var mImagePath = ""
	private lateinit var mCoordinatorLayout: CoordinatorLayout
	private var preferenceStore = SecurePreferences()
	private var registrationApi = AuthPresenter()
	/**
	 * Each call sets the same fixed path, so whichever image was saved last is what acceptPhoto
	 * decodes and submitRegistration sends. It is called after every rotation, on accept and on
	 * cancel.
	 */
	private fun styleImageView(imageView: ImageView) {
		AppUtils.createAppFolder(activity)

		// The current bitmap on the image view is saved, and mImagePath names the saved file
		AppUtils.saveImageToFile(activity, AppUtils.getImageViewBitmap(imageView))
		mImagePath = File(requireActivity().filesDir, "Image.jpg").path
	}

	/**
	 * Assumes the host is an AppCompatActivity with a support action bar. The !! operators throw
	 * if either is missing.
	 */
	private fun setActionBarTitle(value: String) {
		// Get the support action bar
		(activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		(activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
		// Set te title
		val ss1 = SpannableString(value)
		ss1.setSpan(
			StyleSpan(Typeface.BOLD), 0, ss1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		(activity as AppCompatActivity?)?.supportActionBar!!.title = ss1
	}

	/**
	 * Uses untrimmed text, so a field holding only spaces counts as filled here. The next-button
	 * click trims before it submits.
	 */
	private fun validateNames() {
		/**
		 * Enabled the next button depending on the values in the field
		 */
		updateNextState(
			!mEditTextFirstName.text.toString().isEmpty() && !mEditTextLastName.text.toString().isEmpty()
		)
	}

	/**
	 * The request goes through AuthPresenter with the fragment itself passed along. The region is
	 * read from the preference key CURRENT_REGION.
	 */
	private fun registerUser(
		context: Context?,
		appId: String,
		appVersionNo: String,
		appType: String,
		accessToken: String,
		emailId: String,
		deviceId: String,
		deviceName: String,
		userAuthenticationData: UserAuthData,
		profileImage: String
	) {
		// Only the emailId value picks the analytics event. submitRegistration always passes
		// "register", so this logs EVENT_REGISTRATION with status "attempt".
		AnalyticsTracker.logEvent(
			if (emailId.equals("register", ignoreCase = true)) AnalyticsTracker.EVENT_REGISTRATION else AnalyticsTracker.EVENT_LOGIN,
			"status",
			"attempt"
		)
		var image: String? = profileImage
		// Without a chosen photo the image path is dropped even if mImagePath is non-empty, for
		// example after a rotate followed by cancel.
		if (!mProfileImageSet) {
			image = null
		}
		registrationApi.authenticateUserWithPhoto(
			context, appId, appVersionNo, appType,
			accessToken, emailId, deviceId, "Android",
			deviceName, "Android", userAuthenticationData, image, this,
			preferenceStore.getString2(
				context, "CURRENT_REGION"
			)
		)
	}

	/**
	 * Reads the current form state (name fields, gender label, country code, image path) at the
	 * moment Next is pressed.
	 */
	private fun submitRegistration() {
		try {
			//Build the user data for the registration request
			val applicationId = "YOUR_APP_ID"
			val userAuthenticationData = UserAuthData.Builder()
				.firstName(mEditTextFirstName.text.toString()).lastName(
					mEditTextLastName.text.toString()
				).gender(mTextViewGender.text.toString()).dateOfBirth(
					mDateofBirth
				).countryCode(mCountryShortNameString).build()
			val versionName = AppUtils.getVersionCodeName(activity, false)
			//We need to get the app type
			val appType = getString(R.string.app_type)
			// The access token comes from the preference key AUTH_TOKEN, not from the arguments.
			val accessToken =
				preferenceStore.getString2(activity, "AUTH_TOKEN")
			val deviceId = DeviceIdProvider().getDeviceId(activity)
			val deviceName = AppUtils.getDeviceName()
			registerUser(
				activity,
				applicationId,
				versionName,
				appType,
				accessToken,
				"register",
				deviceId,
				deviceName,
				userAuthenticationData,
				mImagePath
			)
			// The data is stored locally right after the request is started, before any server
			// response. It is written whether or not registration later succeeds, and the last
			// slot is null when no photo was chosen.
			if (!mProfileImageSet) {
				saveRegisteredData(
					mEditTextFirstName.text.toString(),
					mEditTextLastName.text.toString(),
					mTextViewGender.text.toString(),
					mDateofBirth,
					mCountryShortNameString,
					null
				)
			} else {
				saveRegisteredData(
					mEditTextFirstName.text.toString(),
					mEditTextLastName.text.toString(),
					mTextViewGender.text.toString(),
					mDateofBirth,
					mCountryShortNameString,
					mImagePath
				)
			}
		} catch (ex: Exception) {
			// Any failure while building or sending the request is logged and shown to the user
			// in a snackbar.
			Logger.logError(ex)
			AppUtils.showSnackbarInLayout(
				mCoordinatorLayout,
				getString(R.string.oops_something_went_wrong_try_again),
				true
			)
		}
	}

	/**
	 * Builds the consent sentence as: intro text, space, styled terms text, space, age
	 * confirmation. The terms span is coloured, set in the bundled font and given a span with no
	 * underline.
	 */
	private fun setupTermsText() {
		val robotoBold = ResourcesCompat.getFont(requireActivity(), R.font.roboto_regular)
		val termsAndCondition = SpannableString(getString(R.string.terms_and_conditions))
		termsAndCondition.setSpan(
			NoUnderlineClickableSpan(),
			0,
			termsAndCondition.length,
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		termsAndCondition.setSpan(
			ForegroundColorSpan(resources.getColor(R.color.link_color)),
			0,
			termsAndCondition.length,
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		termsAndCondition.setSpan(
			if (robotoBold != null) FakeStyleTypefaceSpan(
				"roboto_regular.ttf",
				robotoBold
			) else null, 0, termsAndCondition.length, 0
		)
		mTextViewByClickNext.append(getString(R.string.by_clicking_next_terms_condition))
		mTextViewByClickNext.append(" ")
		mTextViewByClickNext.append(termsAndCondition)
		mTextViewByClickNext.append(" ")
		mTextViewByClickNext.append(getString(R.string.confirm_thirteen_years))
		// LinkMovementMethod routes touches to the clickable span. That span's onClick is empty,
		// so navigation comes from the TextView's own click listener below.
		mTextViewByClickNext.movementMethod = LinkMovementMethod.getInstance()
		mTextViewByClickNext.setOnClickListener {
			// Disabling the view for 1000 ms stops a quick second tap from pushing a second
			// InfoWebViewFragment onto the back stack.
			mTextViewByClickNext.isEnabled = false
			Handler().postDelayed({ mTextViewByClickNext.isEnabled = true }, 1000)
			openFragment(
				InfoWebViewFragment(),
				InfoWebViewFragment.LOG_TAG,
				Bundle(),
				resources.getString(R.string.terms_and_conditions_not_amp)
			)
		}
		// The privacy text gets only colour and bold spans. Its click listener opens the same
		// InfoWebViewFragment with the privacy-policy title.
		val privacyPolicy = SpannableString(getString(R.string.privacy_policy))
		privacyPolicy.setSpan(
			ForegroundColorSpan(resources.getColor(R.color.link_color)),
			0,
			privacyPolicy.length,
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		privacyPolicy.setSpan(StyleSpan(Typeface.BOLD), 0, privacyPolicy.length, 0)
		privacyPolicy.setSpan(StyleSpan(Typeface.BOLD), 0, privacyPolicy.length, 0)
		mTextViewPrivacyPolicy.append(privacyPolicy)
		mTextViewPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
		mTextViewPrivacyPolicy.setOnClickListener {
			mTextViewPrivacyPolicy.isEnabled = false
			Handler().postDelayed({ mTextViewPrivacyPolicy.isEnabled = true }, 1000)
			openFragment(
				InfoWebViewFragment(),
				InfoWebViewFragment.LOG_TAG,
				Bundle(),
				resources.getString(R.string.privacy_policy)
			)
		}
	}

	/**
	 * A missing EMAIL_ID_REGISTRATION argument leaves mEmailAddressString null. The Gravatar
	 * arguments are read only when the fragment has arguments.
	 */
	private fun loadRegistrationArgs() {
		/*
		 * Load the email address of the email address as the login email address
		 */
		if (arguments != null) {
			mEmailAddressString = requireArguments().getString("EMAIL_ID_REGISTRATION")
			mTextViewEmailAddress.text = mEmailAddressString
			loadGravatarArgs()
		}
	}

	/**
	 * Any exception in here is only logged, so the form can be left partly filled.
	 */
	private fun loadGravatarArgs() {
		try {
			/**
			 * Load the Gravatar picture and name into the profile
			 */
			if (requireArguments().getString("GRAVATAR_NAME_REGISTRATION") != null) {
				val name: String = requireArguments().getString("GRAVATAR_NAME_REGISTRATION")!!
				if (name.contains(" ")) {
					// Splits on single spaces and keeps the first two pieces. "Ada Lovelace" gives
					// "Ada"/"Lovelace", "A B C" gives "A"/"B" with "C" unused, and "Ada " gives
					// "Ada" with an empty last name.
					val separated = name.split(" ".toRegex()).toTypedArray()
					val firstName = separated[0]
					val lastName = separated[1]
					mEditTextFirstName.setText(firstName)
					mEditTextLastName.setText(lastName)
				} else {
					mEditTextFirstName.setText(name)
				}
			}
			if (requireArguments().getString("GRAVATAR_IMAGE_URL_REGISTRATION") != null) {
				// Posting runs the load after the view is laid out, so the height and width passed
				// in are measured sizes rather than 0.
				mImageViewProfile.post {
					ImageLoader.getInstance().load(
						requireArguments().getString("GRAVATAR_IMAGE_URL_REGISTRATION"),
						mImageViewProfile,
						mImageViewProfile.height,
						mImageViewProfile.width,
						R.drawable.bg_rectangle_white
					)
				}
				//Save the image from the Gravatar property
				preferenceStore.putString2(
					activity,
					"GRAVATAR_IMAGE_URL_REGISTRATION",
					requireArguments().getString("GRAVATAR_IMAGE_URL_REGISTRATION")
				)
				// The Gravatar picture counts as a chosen photo for registerUser and
				// saveRegisteredData.
				mProfileImageSet = true
			}
		} catch (ex: Exception) {
			Logger.logError(ex)
		}
	}

	/**
	 * Discards the preview. Rotation 360 looks the same as 0 but resets the angle that the rotate
	 * buttons add to.
	 */
	private fun cancelPhotoEdit() {
		mImageTakeProfile.setImageBitmap(null)
		mImageTakeProfile.rotation = 360F
		mLinearLayoutUpdate.visibility = View.GONE
		setActionBarTitle(getString(R.string.register))
		// The rotate buttons overwrite the saved file with the rotated preview, so re-saving from
		// the accepted profile image restores the file to the accepted photo.
		if (mProfileImageSet) {
			styleImageView(mImageViewProfile)
		}
	}

	/**
	 * Update the next button description based on the alpha value of the next button
	 */
	private fun updateNextButtonDescription() {
		// An alpha of exactly 0.5 counts as dimmed, and the dim prefix is then spoken before the
		// normal description.
		mTextViewNextButton.contentDescription =
				if (mTextViewNextButton.alpha == 0.5f) resources.getString(R.string.id123_register_by_clicking_dim) + " " + resources.getString(
					R.string.id123_register_by_clicking_next_button
				) else resources.getString(R.string.id123_register_by_clicking_next_button)
	}

	/**
	 * Set the country for shortname and the country name region
	 */
	private fun setCountryFromLocale(countryShortName: TextView?) {
		// The label shows the full country name, while the field keeps the short code sent to the
		// server.
		countryShortName!!.text = AppUtils.getCountryName(activity)
		mCountryShortNameString = AppUtils.getCountryShortName(activity)
	}

	//Store the registration data in the preferences
	private fun saveRegisteredData(
		firstName: String,
		lastName: String,
		gender: String,
		dateOfBirth: String,
		countryShortName: String,
		profileImage: String?
	) {
		// The slots are positional: 0 first name, 1 last name, 2 gender, 3 date of birth, 4
		// country code, 5 image path or null. Anything reading REGISTERED_DATA depends on this
		// order.
		val arrayList = ArrayList<String?>()
		arrayList.add(firstName)
		arrayList.add(lastName)
		arrayList.add(gender)
		arrayList.add(dateOfBirth)
		arrayList.add(countryShortName)
		arrayList.add(profileImage)
		preferenceStore.putStringList(
			activity, "REGISTERED_DATA", arrayList
		)
	}

	/**
	 * The description is refreshed before namesValid is stored.
	 */
	@Throws(IllegalStateException::class)
	private fun updateNextState(enabled: Boolean) {
		/**
		 * Update the next button description and store the state
		 */
		updateNextButtonDescription()
		namesValid = enabled
	}

	private fun openFragment(newFragment: Fragment, log_tag: String, args: Bundle, title: String) {
		val fragmentManager = requireActivity().supportFragmentManager
		val transaction = fragmentManager.beginTransaction()
		// The caller's bundle is modified in place: the title is added under INFO_KEY before it
		// becomes the new fragment's arguments.
		args.putString("INFO_KEY", title)
		// Set the arguments
		newFragment.arguments = args
		// Adding to the back stack lets Back return to this form. replace then swaps the contents
		// of FragmentContainer.
		transaction.addToBackStack(log_tag)
		transaction.replace(R.id.FragmentContainer, newFragment)
		transaction.commit()
	}

	/**
	 * The preview is saved to file first, then decoded back from mImagePath, so the profile view
	 * shows exactly the file that will be uploaded. If decoding fails, decodeFile returns null and
	 * the profile image is cleared.
	 */
	private fun acceptPhoto() {
		mProfileImageSet = true
		setActionBarTitle(getString(R.string.register))
		styleImageView(mImageTakeProfile)
		val bitmap: Bitmap? = BitmapFactory.decodeFile(File(mImagePath).absolutePath)
		mImageViewProfile.setImageBitmap(bitmap)
		mLinearLayoutUpdate.visibility = View.GONE
		// Re-runs the name check so the Next state is refreshed after the photo panel closes.
		validateNames()
	}

	/**
	 * The camera activity leaves its bitmap in the AppState singleton. A missing instance throws
	 * at !!, and the exception is logged with the preview panel left hidden.
	 */
	private fun onCameraPhotoReady() {
		try {
			val inst = AppState.getInstance()!!
			val bitmap =
				inst.photo
			mImageTakeProfile.setImageBitmap(bitmap)
			mLinearLayoutUpdate.visibility = View.VISIBLE
			setActionBarTitle(getString(R.string.update_photo))
		} catch (ex: Exception) {
			Logger.logError(ex)
		}
	}

	/**
	 * Results come back to onActivityResult: request 1 goes on to the cropper, and request 2 goes
	 * straight to onCameraPhotoReady.
	 */
	private fun startPhotoPicker() {
		if (mFromGallery) {
			AppUtils.pickImage(activity, 1)
		} else {
			//Else is coming from launching camera
			AppUtils.startActivityForResultSimple(
				activity,
				CameraOverlayActivity::class.java,
				2, true
			)
		}
	}

	/**
	 * Receives the cropped image's Uri. If loading fails, the error is only logged and the update
	 * panel stays hidden.
	 */
	private fun onGalleryImagePicked(path: Uri?) {
		try {
			val bitmap = MediaStore.Images.Media.getBitmap(
				requireActivity().contentResolver,
				path
			)
			mImageTakeProfile.setImageBitmap(bitmap)
			mLinearLayoutUpdate.visibility = View.VISIBLE
			setActionBarTitle(getString(R.string.update_photo))
		} catch (ex: Exception) {
			Logger.logError(ex)
		}
	}

	/**
	 * Must run before onPostResume or any handler, because reading a lateinit field before
	 * assignment throws UninitializedPropertyAccessException.
	 */
	override fun onViewCreated2(view: View?) {
		//Dates of birth
		mDateOfBirthTableLayout = view!!.findViewById(R.id.table_layout)
		mTableLayoutCountry = view.findViewById(R.id.table_layout_country)
		mDateofBirthText = view.findViewById(R.id.date_of_birth_text)
		mTextViewCountryShortName = view.findViewById(R.id.country_short_name)

		//Gender
		mTextViewGender = view.findViewById(R.id.gender_text)
		mLinearLayoutGender = view.findViewById(R.id.gender_linear_layout)
		mTextViewEmailAddress = view.findViewById(R.id.email_address_text)
		mLinearLayoutEmailAddress = view.findViewById(R.id.email_address_linear)
		mImageViewProfile = view.findViewById(R.id.profile_image)
		mEditTextFirstName = view.findViewById(R.id.first_name_text)
		mEditTextLastName = view.findViewById(R.id.last_name_text)
		mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)
		mLinearLayoutUpdate = view.findViewById(R.id.layout_update)
		mImageTakeProfile = view.findViewById(R.id.take_profile)
		mLinearRotateLeft = view.findViewById(R.id.linear_rotate_left)
		mLinearRotateRight = view.findViewById(R.id.linear_rotate_right)
		mTextCancelButton = view.findViewById(R.id.text_cancel)
		mTextAcceptButton = view.findViewById(R.id.text_accept)
		mTextViewNextButton = view.findViewById(R.id.next_button)
		mTextViewByClickNext = view.findViewById(R.id.text_by_click_next)
		mTextViewPrivacyPolicy = view.findViewById(R.id.privacy_policy_text)
		mTextViewChangeText = view.findViewById(R.id.text_change)
	}

	override fun createContentView(
		inflater: LayoutInflater?,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view = inflater!!.inflate(R.layout.fragment_register, container, false)
		onViewCreated2(view)
		// Called directly so listeners are attached as soon as the views are bound, on both
		// branches below.
		onPostResume()
		// Setup runs on every view creation that is not from saved state, including the return
		// from the back stack. If the fragment is rebuilt from saved state, the task is cleared
		// and the app restarts at WelcomeAddIdCard instead of restoring this form.
		if (savedInstanceState == null) {
			//Set the title
			setActionBarTitle(getString(R.string.register))

			IdentityCardPrefs().allowIdentityFields(activity, preferenceStore)

			//Set the Gravatar information based on the arguments
			loadRegistrationArgs()

			//Run the validation software every time there is an edit
			mEditTextFirstName.addTextChangedListener(this)
			mEditTextLastName.addTextChangedListener(this)

			//Set the hints with the mandatory field note
			AppUtils.setHintWithSubtext(
				activity, mEditTextFirstName, getString(R.string.first_name_small),
				getString(R.string.id123_mandatory_field)
			)
			AppUtils.setHintWithSubtext(
				activity, mEditTextLastName, getString(R.string.last_name_small),
				getString(R.string.id123_mandatory_field)
			)

			//Set the country from locale
			setCountryFromLocale(mTextViewCountryShortName)
			setupTermsText()
			//The content description should be set by the email address
			mLinearLayoutEmailAddress.contentDescription =
					resources.getString(R.string.id123_email_address) +
					" " +
					mEmailAddressString
		} else {
			AppUtils.startActivityClearTask(
				activity,
				WelcomeAddIdCard::class.java,
				null,
				true
			)
		}
		return view
	}

	/**
	 * Every view here goes to onClick. The date-of-birth row, the preview image and the update
	 * panel match no branch there, so their clicks are consumed and do nothing.
	 */
	override fun onPostResume() {
		mDateOfBirthTableLayout.setOnClickListener(this)
		mTableLayoutCountry.setOnClickListener(this)
		mLinearLayoutGender.setOnClickListener(this)
		mImageViewProfile.setOnClickListener(this)
		mTextViewChangeText.setOnClickListener(this)
		mLinearRotateLeft.setOnClickListener(this)
		mLinearRotateRight.setOnClickListener(this)
		mTextCancelButton.setOnClickListener(this)
		mTextAcceptButton.setOnClickListener(this)
		mImageTakeProfile.setOnClickListener(this)
		mLinearLayoutUpdate.setOnClickListener(this)
		mTextViewNextButton.setOnClickListener(this)
	}

	override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
		/**
		 * Not implemented
		 */
	}

	override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
		/**
		 * Not implemented
		 */
	}

	/**
	 * The editable is matched by identity to find which field changed. Its background is cleared,
	 * and text made only of characters at or below space, such as "   ", is passed to removeSpaces
	 * before the Next state is recomputed.
	 */
	override fun afterTextChanged(editable: Editable) {
		/**
		 * Update the namesValid field
		 */
		if (editable === mEditTextFirstName.editableText) {
			//Check to see if the field if empty
			mEditTextFirstName.setBackgroundResource(0)
			if (mEditTextFirstName.text.toString().trim { it <= ' ' }.isEmpty()) {
				AppUtils.removeSpaces(editable, mEditTextFirstName)
			}
		} else if (editable === mEditTextLastName.editableText) {
			mEditTextLastName.setBackgroundResource(0)
			if (mEditTextLastName.text.toString().trim { it <= ' ' }.isEmpty()) {
				AppUtils.removeSpaces(editable, mEditTextLastName)
			}
		}
		validateNames()
	}

	/**
	 * Only constructs a PermissionRequester with true and does not keep it; onNext does the same
	 * with false.
	 */
	override fun onEdit() {
		PermissionRequester(requireActivity(), true)
	}

	override fun onNext() {
		PermissionRequester(requireActivity(), false)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, mData: Intent?) {
		super.onActivityResult(requestCode, resultCode, mData)
		// Request codes: 2 camera, 1 gallery pick, 16 crop, 18 country list, 33 email
		// verification.
		when (requestCode) {
			2 -> {
				if (resultCode == AppCompatActivity.RESULT_OK) {
					mFromGallery = false
					onCameraPhotoReady()
				}
			}
			1 -> {
				if (resultCode == AppCompatActivity.RESULT_OK && activity != null) {
					// The user picked an image.
					mFromGallery = true
					// The picked Uri goes to CropperActivity under request 16. A result with no
					// intent throws at mData!!.
					AppUtils.startCameraActivity(
						activity,
						CropperActivity::class.java,
						mData!!.data,
						16,
						true, false
					)
				}
			}
			16 -> {
				if (resultCode == AppCompatActivity.RESULT_OK) {
					val inst = AppState.getInstance()!!
					onGalleryImagePicked(inst.photoUri)
				}
			}
			18 -> {
				//Return the internationalization region settings back
				if (resultCode == AppCompatActivity.RESULT_OK) {
					// The list holds the short code at index 0 and the display name at index 3. A
					// list shorter than four items throws IndexOutOfBoundsException.
					val countryShortName = mData!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
					mCountryShortNameString = countryShortName
					mTextViewCountryShortName.text = mData.getStringArrayListExtra("KEY_ARRAY_DATA")!![3]
				}
			}
			// When the app is locked, an OK result finishes the host with OK. Otherwise an OK
			// result closes the activity if this is the only back-stack entry, or pops the back
			// stack. A non-OK result does nothing.
			33 -> {
				val appState = AppState.getInstance()!!
				if (appState.isLocked) {
					if (resultCode == AppCompatActivity.RESULT_OK) {
						//User is successfully logged in
						AppUtils.finishWithOk(activity)
					}
				} else {
					//If there is any case the user wishes to leave this screen
					if (resultCode == AppCompatActivity.RESULT_OK) {
						if (requireActivity().supportFragmentManager.backStackEntryCount == 1) {
							//If this is the only fragment, close the activity
							requireActivity().finish()
						} else {
							requireFragmentManager().popBackStack()
						}
					}
				}
			}
		}
	}

	/**
	 * Runs when the Otto bus posts AuthSuccessEvent. Only the status "success", in any letter
	 * case, leads anywhere; other statuses are ignored without feedback.
	 */
	@Subscribe
	fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
		val authenticateEmailResponse = authenticateEmailResponseEvent.response
		val status = authenticateEmailResponse.status
		if (status.equals("success", ignoreCase = true)) {
			//Get the email id for the field as the sign in email address
			preferenceStore.putString2(activity, "EMAIL_ID", mTextViewEmailAddress.text.toString())
			val bundle = Bundle()
			val otpTimeStamp = authenticateEmailResponse.otpTimeStamp
			// A null or empty OTP timestamp sends an empty bundle, with no sign-in type either.
			if (otpTimeStamp != null && otpTimeStamp.isNotEmpty()) {
				//Pass the OTP time stamp and the sign in type to the verification screen
				bundle.putString("OTP_TIME_STAMP", otpTimeStamp)
				bundle.putString(
					"SIGN_IN_TYPE",
					AuthMode.REGISTER.value
				)
			}
			//Start the email verification process once the resulting email address are registered
			AppUtils.startActivityForResultWithStrings(
				activity,
				EmailVerifyCodeActivity::class.java, bundle,
				"CLASS_TAG", "RegistrationFragment",
				33, true
			)
		}
	}

	/**
	 * The error code and message are turned into display text by ErrorMessages and shown in the
	 * coordinator layout.
	 */
	@Subscribe
	fun onAuthenticationEventError(authenticateEmailErrorEvent: AuthenticateEmailErrorEvent) {
		/**
		 * Display the login error message for the authentication
		 */
		AppUtils.showSnackbarInLayout(
			mCoordinatorLayout,
			ErrorMessages.getErrorMessage(
				activity,
				authenticateEmailErrorEvent.code,
				authenticateEmailErrorEvent.message
			),
			true
		)
	}

	override fun onClick(view: View) {
		/**
		 * On state changes take the user to the action
		 */
		when (view.id) {
			// The chosen option text is written to the gender label, which is what
			// submitRegistration sends. Cancelling leaves the label unchanged.
			R.id.gender_linear_layout -> {
				AppDialogs(
					activity,
					requireActivity().resources.getString(R.string.gender),
					AppUtils.getGenderOptions(),
					object : ActionCallback {
						override fun onDone() {
						}

						override fun onResult(
							code: Int,
							selectData: String,
							selectDataUrl: String?,
							organization: Organization?
						) {
							val state =
								selectData
							mTextViewGender.text = state
						}

						override fun onCancel() {}
						override fun onMessage(input: CharSequence) {}
					}
				)
			}
			R.id.table_layout_country -> {

				//Start the activity to update the country
				AppUtils.hideSoftInput(activity, view)
				AppUtils.startActivityForResultSimple(
					activity, CountrySelectionList::class.java,
					18, true
				)
			}
			R.id.profile_image -> {
				// The fragment is passed as the NavigationListener, so the dialog's choices reach
				// onEdit or onNext.
				AppDialogs(activity, this)
			}
			R.id.next_button -> {
				// The check trims first, so "  " in either field shows the blank-name snackbar
				// instead of submitting.
				if (mEditTextFirstName.text.toString().trim { it <= ' ' }.isNotEmpty() &&
						mEditTextLastName.text.toString().trim { it <= ' ' }.isNotEmpty()) {
					//Save all the registration information
					submitRegistration()
				} else {
					AppUtils.showSnackbarInLayout(
						mCoordinatorLayout,
						getString(R.string.first_name_and_last_name_should_not_be_blank),
						true
					)
				}
			}
			R.id.text_change -> {
				startPhotoPicker()
			}
			R.id.linear_rotate_left -> {
				// The angle accumulates, for example 0, -90, -180. Each step re-saves the rotated
				// preview to mImagePath.
				mImageTakeProfile.rotation = mImageTakeProfile.rotation - 90
				styleImageView(mImageTakeProfile)
			}
			R.id.linear_rotate_right -> {
				mImageTakeProfile.rotation = mImageTakeProfile.rotation + 90
				styleImageView(mImageTakeProfile)
			}
			R.id.text_cancel -> {
				cancelPhotoEdit()
			}
			R.id.text_accept -> {
				acceptPhoto()
			}
		}
	}

	/**
	 * The ClickableSpan styles the terms as a link, while updateDrawState turns the underline off
	 * after the default link drawing. Its onClick is empty because the TextView's own listener
	 * handles the tap.
	 */
	private class NoUnderlineClickableSpan : ClickableSpan() {
		override fun onClick(widget: View) {}

		override fun updateDrawState(mTextPaint: TextPaint) {
			super.updateDrawState(mTextPaint)
			mTextPaint.isUnderlineText = false
		}
	}

	companion object
}
