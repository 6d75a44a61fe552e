/*
 * Runs the organisation directory search screen. The user picks an institution type, enters an
 * organisation name, an optional zip code and a country, then submits to a results fragment. The
 * country can come from three places, and each one writes the same fields: the device defaults,
 * the country picker result (request 18), and a reverse geocode of the current location that
 * SearchHandler receives. The selected country decides, through updateZipCodeVisibility, whether
 * the zip field is shown and which keyboard it uses. submitSearch packs these fields, plus the
 * coordinates shared in AppUtils.sValues, into a string map and replaces this fragment with the
 * results fragment on the back stack.
 */
package app.card2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.fragment.settings.accountsettings.countrysettings.CountrySelectionList
import com.dorbedex.dorbedex.QRCodeInviteActivity

import location.GeocodeUtils
import location.LocationHelper

import io.id123.professionalid.R

import logging.Logger

import app.util.AppState
import app.util.AppUtils
import app.util.ClickListener
import app.util.CountryRepository
import app.util.PermissionRequester

/**
 * Acts as the TextWatcher for the zip field and as the click listener for every tappable view, so
 * onClick dispatches on the view id.
 */
class OrganisationSearchFragment2 : BaseProgressFragment(), TextWatcher, View.OnClickListener {

    private lateinit var organisationInput: EditText
    private lateinit var zipCodeInput: EditText
    private lateinit var countryInput: TextView
    private lateinit var searchButton: TextView
    private lateinit var zipCodeButton: TextView
    private lateinit var relativeZipCode: RelativeLayout
    private lateinit var relativeScanQr: RelativeLayout
    private lateinit var viewLine: View
    private lateinit var subHeading: TextView
    private lateinit var institutionTypeLayout: LinearLayout
    private lateinit var searchFieldsLayout: LinearLayout
    private lateinit var requiredLayout: LinearLayout
    private lateinit var universityTextLinear: LinearLayout
    private lateinit var highSchoolTextLinear: LinearLayout
    private lateinit var businessTextLinear: LinearLayout
    private lateinit var membershipTextLinear: LinearLayout


    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var linearLayout: LinearLayout
    private lateinit var mandatoryStarText: TextView
    private lateinit var institutionTypeText: TextView
    private lateinit var selectInstituteNameLayout: LinearLayout

    /**
     * Country code from the last reverse geocode. It starts empty, becomes null when geocoding
     * fails, and is sent as ORGANISATION_COUNTRY_CODE.
     */
    private var countryCode: String? = ""
    /**
     * Short code of the country the search targets, which drives the zip field type. The picker
     * and the geocode replace it, but updateCountryText only fills it from the device while it is
     * empty.
     */
    private var countryShortName = ""
    /**
     * Device country code, refreshed on every updateCountryText call and sent as
     * PHONE_COUNTRY_SHORT_NAME.
     */
    private var userCountryShortName = ""
    /**
     * When non-empty, updateCountryText shows this name instead of the device country name.
     */
    private var countryFullName = ""
    private var institutionType = "1"
    /**
     * Empty (any type) until selectInstitutionType picks one. submitSearch reads it.
     */
    private var instituteValue = ""
    /**
     * Non-null once selectInstitutionType has recognised a type, which restoreSearchState relies
     * on.
     */
    private var instituteName: String? = null
    /**
     * Created fresh in createContentView and reused by every submit. openResultFragment stores the
     * search map in it under HASH_MAP_KEY, overwriting the previous search.
     */
    private var arguments: Bundle? = null
    /**
     * SearchHandler writes into the zip field only while this is true, and clears it after
     * handling one reply.
     */
    private var zipLookupRequested = false
    /**
     * True only while the selected country's zip type is numeric. afterTextChanged strips spaces
     * only in that case.
     */
    private var numericZipCode = false
    private lateinit var toolbar: Toolbar

    /**
     * Uses request code 9. When onClose fires, location services that are off lead to the location
     * dialog. Otherwise the current fix is written into AppUtils.sValues slots 0 and 1 as latitude
     * and longitude, which submitSearch later sends, and is reverse geocoded with the reply going
     * to a new SearchHandler. If LocationHelper reports no fix, nothing further happens and the
     * zip field stays as it was.
     */
    private fun requestLocationPermission() {
        PermissionRequester(
            AppState.LOCATION_PERMISSIONS,
            9,
            requireActivity(),
            false,
            getString(R.string.need_multiple_permissions),
            getString(R.string.here_needs_location_permission),
            object : ClickListener {
                override fun onClose() {
                    if (!AppUtils.isLocationEnabled(activity)) {
                        AppUtils.showLocationDialog(activity)
                    } else {
                        val locationHelper = LocationHelper(activity)
                        if (locationHelper.isAvailable) {
                            AppUtils.sValues[0] = locationHelper.latitude
                            AppUtils.sValues[1] = locationHelper.longitude
                            GeocodeUtils.reverseGeocode(
                                AppUtils.sValues[0]!!.toDouble(),
                                AppUtils.sValues[1]!!.toDouble(),
                                activity!!.applicationContext,
                                SearchHandler()
                            )
                        }
                    }
                }
            })
    }


    /**
     * The name is tested after trimming every character up to a space, so input of only spaces or
     * control characters counts as empty. In that case the field is cleared and a snackbar asks
     * for a name; a valid name is sent untrimmed. Latitude and longitude come from
     * AppUtils.sValues only when slot 0 is non-null, otherwise both are empty strings. Because
     * sValues is shared state, they hold whatever was last stored there. The radius is fixed at
     * "5".
     */
    private fun submitSearch() {
        val organisationName: String = organisationInput.text.toString()
        if (organisationName.trim { it <= ' ' }.isNotEmpty()) {
            //Submit
            val country = AppUtils.sValues
            openResultFragment(
                OrganisationSearchFragment(),
                OrganisationSearchFragment.TAG,
                arguments,
                buildSearchParams(
                    instituteValue,
                    instituteName,
                    organisationInput,
                    countryCode,
                    if (country != null && country[0] != null) country[0].toString() else "",
                    if (country != null && country[0] != null) country[1].toString() else "",
                    zipCodeInput,
                    "5",
                    countryShortName,
                    userCountryShortName,
                    countryInput.text.toString()
                )
            )
        } else {
            organisationInput.setText("")
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                resources.getString(R.string.please_enter_institution_name), true
            )
        }
    }

    /**
     * Only zipCodeInput registers this watcher. The identity check against its editable still
     * confines space stripping to that field, and only for numeric zip countries.
     */
    override fun afterTextChanged(mEditable: Editable) {
        if (numericZipCode) {
            if (mEditable === zipCodeInput.editableText) {
                AppUtils.removeSpaces(mEditable, zipCodeInput)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Binds every view. This must run before onPostResume, which attaches listeners to these same
     * lateinit fields and would otherwise throw UninitializedPropertyAccessException. The
     * descriptions set below for the school, business and membership layouts are later replaced by
     * updateContentDescriptions.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById<View>(R.id.toolbar) as Toolbar
        searchButton = view!!.findViewById(R.id.search_button)
        AppUtils.setAccessibilityDescription(
            searchButton,
            getString(R.string.search_button) + getString(R.string.button)
        )
        organisationInput = view.findViewById(R.id.organization_input)
        zipCodeInput = view.findViewById(R.id.zip_code_input)
        countryInput = view.findViewById(R.id.country_input)
        relativeScanQr = view.findViewById(R.id.relative_scan_qr)
        viewLine = view.findViewById(R.id.view_line)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        zipCodeButton = view.findViewById(R.id.zipcode_button)
        progressBar = view.findViewById(R.id.progressBar)
        linearLayout = view.findViewById(R.id.linearLayout)
        subHeading = view.findViewById(R.id.tv_sub_heading)
        relativeZipCode = view.findViewById(R.id.relative_zip_code)
        institutionTypeLayout = view.findViewById(R.id.layout_institution_type)
        searchFieldsLayout = view.findViewById(R.id.layout_search_fields)
        requiredLayout = view.findViewById(R.id.lnrRequired)
        mandatoryStarText = view.findViewById(R.id.text_view_name_mandatory_star)
        institutionTypeText = view.findViewById(R.id.tv_institution_type)
        universityTextLinear = view.findViewById(R.id.university_text_linear)
        highSchoolTextLinear = view.findViewById(R.id.high_school_text_linear)
        AppUtils.setAccessibilityDescription(
            highSchoolTextLinear,
            getString(R.string.schools_pre) + getString(R.string.button)
        )
        businessTextLinear = view.findViewById(R.id.business_text_linear)
        AppUtils.setAccessibilityDescription(
            businessTextLinear,
            getString(R.string.business) + getString(R.string.button)
        )
        membershipTextLinear = view.findViewById(R.id.membership_text_linear)
        AppUtils.setAccessibilityDescription(
            membershipTextLinear,
            getString(R.string.membership) + getString(R.string.button)
        )
        selectInstituteNameLayout = view.findViewById(R.id.linear_select_institute_name)
        ViewCompat.setAccessibilityHeading(selectInstituteNameLayout, true)
        // The two literals differ, so this test is always true and the screen opens in
        // search-fields mode rather than the type chooser.
        if (!"variantalpha".equals(
                "variantbeta",
                ignoreCase = true
            )
        ) setSearchMode(false)

    }


    /**
     * The setup order matters. Views are bound before listeners are attached, and arguments must
     * hold a Bundle before any submit, because openResultFragment dereferences it with !!.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(
            R.layout.fragment_add_card_search_organization,
            container, false
        )
        onViewCreated2(view)
        onPostResume()
        val actionTitle = getString(R.string.search_directory)
        setupActionBar(actionTitle)
        arguments = Bundle()
        zipCodeInput.addTextChangedListener(this)
        setKeyListeners(organisationInput, zipCodeInput)
        // Must run before updateZipCodeVisibility, because it fills countryShortName, which
        // getZipType reads to pick the zip field type.
        updateCountryText(countryInput)
        updateZipCodeVisibility()
        restoreSearchState()
        setHasOptionsMenu(true)
        return view
    }

    /**
     * Makes this fragment the click listener for every tappable view, then applies the fuller
     * accessibility labels, overwriting the ones set in onViewCreated2.
     */
    override fun onPostResume() {
        searchButton.setOnClickListener(this)
        zipCodeButton.setOnClickListener(this)
        searchFieldsLayout.setOnClickListener(this)
        universityTextLinear.setOnClickListener(this)
        highSchoolTextLinear.setOnClickListener(this)
        businessTextLinear.setOnClickListener(this)
        membershipTextLinear.setOnClickListener(this)
        countryInput.setOnClickListener(this)
        relativeScanQr.setOnClickListener(this)


        updateContentDescriptions()
    }


    /**
     * With true, only the institution type chooser is shown: the search fields, QR entry and
     * search button are hidden, both inputs are cleared and the keyboard closes. With false, the
     * fields, button and QR entry return and the hints are rebuilt.
     */
    @SuppressLint("SetTextI18n", "StringFormatInvalid")
    fun setSearchMode(isInstitutionTypeMode: Boolean) {
        if (isInstitutionTypeMode) {
            institutionTypeLayout.visibility = View.VISIBLE
            searchButton.visibility = View.GONE
            relativeScanQr.visibility = View.GONE
            searchFieldsLayout.visibility = View.GONE
            requiredLayout.visibility = View.GONE
            zipCodeInput.setText("")
            subHeading.text = getString(R.string.select_institution_type)
            AppUtils.setAccessibilityDescription(
                selectInstituteNameLayout,
                getString(R.string.select_institution_type)
            )
            organisationInput.setText("")
            AppUtils.hideKeyboardForContext(activity)
        } else {
            institutionTypeLayout.visibility = View.GONE
            searchButton.visibility = View.VISIBLE
            searchFieldsLayout.visibility = View.VISIBLE
            requiredLayout.visibility = View.VISIBLE
            relativeScanQr.visibility = View.VISIBLE
            subHeading.text = getString(R.string.search_criteria)
            AppUtils.setAccessibilityDescription(
                selectInstituteNameLayout,
                getString(R.string.search_criteria)
            )
            // The literals differ, so the else branch runs and the hints use the generic
            // institution word rather than instituteName.
            if ("variantalpha" == "variantbeta") {
                institutionTypeText.text =
                    getString(R.string.name_of_the, instituteName)
                organisationInput.hint = getString(R.string.enter_the) + " " +
                        getString(R.string.name_of_the, instituteName)
                zipCodeInput.hint = "${getString(R.string.enter_zip_code_of_the)} ${instituteName}"
            } else {
                institutionTypeText.text =
                    getString(R.string.name_of_the, getString(R.string.institution))
                organisationInput.hint = getString(R.string.enter_the) + " " +
                        getString(R.string.name_of_the, getString(R.string.institution))
                zipCodeInput.hint = "${getString(R.string.enter_zip_code_of_the)} ${
                    getString(R.string.institution)
                }"
            }
            // Must follow the hint assignments above, because it reads organisationInput.hint and
            // adds the mandatory-field subtext to it.
            AppUtils.setHintWithSubtext(
                context,
                organisationInput,
                organisationInput.hint.toString(),
                getString(R.string.id123_mandatory_field)
            )

        }

    }

    /**
     * Only GONE, which setSearchMode(true) applies, makes this false; INVISIBLE still counts as
     * visible.
     */
    val isSearchFieldsVisible: Boolean
        get() = searchFieldsLayout.visibility != View.GONE

    /**
     * Request code 18 matches the country picker started in onClick. On RESULT_OK the
     * KEY_ARRAY_DATA list supplies the short code at index 0 and the full name at index 3. Any
     * other result leaves the country unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                countryShortName = data!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
                countryFullName = data.getStringArrayListExtra("KEY_ARRAY_DATA")!![3]
                countryInput.text = data.getStringArrayListExtra("KEY_ARRAY_DATA")!![3]
                countryInput.contentDescription =
                    StringBuilder().append(resources.getString(R.string.selected_country_is))
                        .append(" ").append(countryInput.text).append(".\n\n").append(
                            resources.getString(R.string.id123_double_tap_to_change_country)
                        ).append(".").append(getString(R.string.button)).toString()
                // Re-applies the zip rules for the newly picked country.
                updateZipCodeVisibility()
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // The four type layouts map to the codes 1, 6, 3 and 5, which become INSTITUTE_VALUE
            // in the search map.
            R.id.university_text_linear -> selectInstitutionType("1")
            R.id.high_school_text_linear -> selectInstitutionType("6")
            R.id.business_text_linear -> selectInstitutionType("3")
            R.id.membership_text_linear -> selectInstitutionType("5")
            R.id.country_input -> {
                AppUtils.hideSoftInput(activity, view)
                AppUtils.startActivityForResultSimple(
                    activity,
                    CountrySelectionList::class.java,
                    18,
                    true
                )
            }
            R.id.relative_scan_qr -> AppUtils.startActivityWithExtras(
                activity, QRCodeInviteActivity::class.java,
                Bundle(), true, getString(R.string.qr_code_invite_title)
            )
            R.id.search_button -> {
                AppUtils.hideSoftInput(activity, view)
                submitSearch()
            }
            R.id.zipcode_button -> {
                // The flag is set after the request starts. SearchHandler fills the zip field only
                // while it is true.
                requestLocationPermission()
                zipLookupRequested = true
            }
            R.id.linearLayout -> AppUtils.hideSoftInput(activity, view)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items already in the menu before the base class handles it, so earlier entries do
        // not show on this screen.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Puts the activity title back to the dashboard string when this fragment is destroyed.
        requireActivity().title = getString(R.string.dashboard)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    ///Helper Methods
    //Create Data Map
    private fun buildSearchParams(
        instituteValue: String?, instituteName: String?, organisationInput: EditText?,
        countryCode: String?, latitude: String?, longitude: String?, zipCodeInput: EditText?,
        radius: String?, siteCountry: String?, phoneCountry: String?, phoneCountryName: String?
    ): HashMap<String, String?> {
        // Values can be null, for example INSTITUTE_NAME before any type is picked or the country
        // code after a failed geocode. The organisation and zip values are the raw field text. The
        // parameters map to keys as follows: siteCountry to USER_COUNTRY_SHORT_NAME, phoneCountry
        // to PHONE_COUNTRY_SHORT_NAME, and phoneCountryName (the visible country text) to
        // PHONE_COUNTRY_FULL_NAME.
        val dataMap = HashMap<String, String?>()
        dataMap["INSTITUTE_VALUE"] = instituteValue
        dataMap["INSTITUTE_NAME"] = instituteName
        dataMap["ORGANISATION_NAME"] = organisationInput!!.text.toString()
        dataMap["ORGANISATION_COUNTRY_CODE"] = countryCode
        dataMap["ORGANISATION_LATITUDE"] = latitude
        dataMap["ORGANISATION_LONGITUDE"] = longitude
        dataMap["ORGANISATION_ZIP_CODE"] = zipCodeInput!!.text.toString()
        dataMap["ORGANISATION_RADIUS"] = radius
        dataMap["USER_COUNTRY_SHORT_NAME"] = siteCountry
        dataMap["PHONE_COUNTRY_SHORT_NAME"] = phoneCountry
        dataMap["PHONE_COUNTRY_FULL_NAME"] = phoneCountryName
        return dataMap
    }

    //Handle Click or KeyDownEvent
    private fun onEnterKey(view: View, keyCode: Int, event: KeyEvent) {
        // Both arms of the inner if test the same thing. So on either field, an Enter key-down
        // hides the keyboard and submits; key-up and other keys do nothing.
        if (if (view.id == R.id.zip_code_input) event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER else event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER
        ) {
            AppUtils.hideKeyboardForContext(activity)
            submitSearch()
        }
    }

    /**
     * Runs after onViewCreated2 and overwrites the descriptions set there, adding each sub-type
     * text. The university layout gets no description here.
     */
    private fun updateContentDescriptions() {
        highSchoolTextLinear.contentDescription = (getString(R.string.schools_pre) + " " +
                getString(R.string.school_sub_type))
        businessTextLinear.contentDescription = (getString(R.string.business) + " " +
                getString(R.string.business_sub_type))
        membershipTextLinear.contentDescription = (getString(R.string.membership) + " " +
                getString(R.string.membership_sub_type))
    }

    //Update Country Text
    private fun updateCountryText(countryInput: TextView?) {
        // The parameter and this.countryInput are the same view, so the label built below reads
        // the text just set.
        countryInput!!.text =
            if (countryFullName.isNotEmpty()) countryFullName else AppUtils.getCountryName(activity)
        // Only filled when empty, so a country chosen earlier by the picker or geocode survives a
        // rebuild of the view.
        if (countryShortName.isEmpty()) {
            countryShortName = AppUtils.getCountryCode(activity)
        }
        userCountryShortName = AppUtils.getCountryCode(activity)
        val countryInputText = (resources.getString(R.string.selected_country_is) + " " +
                this.countryInput.text + ".\n\n") +
                resources.getString(R.string.id123_double_tap_to_change_country) + ". " + getString(
            R.string.button
        ) + " " + requireContext().getString(R.string.id123_mandatory_field)
        this.countryInput.contentDescription = countryInputText
    }

    //Open Search Result Fragment
    private fun openResultFragment(
        fragment: Fragment,
        stackName: String, bundle: Bundle?,
        dataMap: HashMap<String, String?>
    ) {
        // replace plus addToBackStack under stackName means Back returns to this search screen.
        val fragmentManager = requireActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // The same Bundle instance is reused across submits, so each search overwrites
        // HASH_MAP_KEY in it.
        bundle!!.putSerializable("HASH_MAP_KEY", dataMap)
        fragment.arguments = bundle
        transaction.addToBackStack(stackName)
        transaction.replace(R.id.FragmentContainer, fragment)
        transaction.commit()
    }

    //Select Institution Type
    private fun selectInstitutionType(type: String) {
        // Each recognised code sets both the localised name and instituteValue. An unrecognised
        // code keeps the previous values but still switches to the search fields and is stored in
        // institutionType.
        if (type.equals("1", ignoreCase = true)) {
            instituteName = resources.getString(R.string.university)
            instituteValue = "1"
        } else if (type.equals("6", ignoreCase = true)) {
            instituteName = resources.getString(R.string.schools_pre)
            instituteValue = "6"
        } else if (type.equals("3", ignoreCase = true)) {
            instituteName = resources.getString(R.string.business)
            instituteValue = "3"
        } else if (type.equals("5", ignoreCase = true)) {
            instituteName = resources.getString(R.string.membership)
            instituteValue = "5"
        }
        setSearchMode(false)
        institutionType = type
    }

    //Handle SetOnKeyListeners
    private fun setKeyListeners(organisationInput: EditText?, zipCodeInput: EditText?) {
        organisationInput!!.setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            onEnterKey(v, keyCode, event)
            // Returning false lets the field still handle the key itself, such as typing a newline
            // or moving focus.
            false
        }
        zipCodeInput!!.setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            onEnterKey(v, keyCode, event)
            false
        }

    }

    //Setup ActionBar
    private fun setupActionBar(title: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val s = SpannableString(title)
        // Both spans cover the whole title, making it bold and 5 percent larger.
        s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(RelativeSizeSpan(1.05f), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar?.setTitle(s)
        // The toolbar gets the plain title as its description and is marked as an accessibility
        // heading.
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    //Restores States
    private fun restoreSearchState() {
        // Reopens the search fields if a type had been picked.
        if (instituteName != null) setSearchMode(false)
    }

    /**
     * Handles reverse-geocode replies. A what of 1 carries an address to parse, and any other
     * value is handled as failure.
     */
    @SuppressLint("HandlerLeak")
    private inner class SearchHandler : Handler() {
        override fun handleMessage(msg: Message) {
            var zipCode = ""
            when (msg.what) {
                // The address is "<zip code>&@<country code>#<country name>"
                1 -> try {
                    val bundle = msg.data
                    if (zipLookupRequested) {
                        // For example "10001&@US#United States" gives zip 10001, US as both
                        // countryCode and countryShortName, and United States as countryFullName.
                        // If a part is missing, an index exception is thrown and logged, and only
                        // the fields assigned before it change.
                        zipCode = bundle.getString("address")!!.split("&@".toRegex())
                            .toTypedArray()[0]
                        // A zip part that is the literal text null becomes the failure message, so
                        // the block below treats it as a failure.
                        if (zipCode.equals("null", ignoreCase = true)) {
                            zipCode =
                                activity!!.resources.getString(R.string.unable_to_get_zip_code)
                        }
                    }
                    countryCode = bundle.getString("address")!!.split("&@".toRegex())
                        .toTypedArray()[1].split("#".toRegex())
                        .toTypedArray()[0]
                    countryShortName = bundle.getString("address")!!.split("&@".toRegex())
                        .toTypedArray()[1].split("#".toRegex())
                        .toTypedArray()[0]
                    countryFullName = bundle.getString("address")!!.split("&@".toRegex())
                        .toTypedArray()[1].split("#".toRegex())
                        .toTypedArray()[1]
                    // The visible country and zip rules follow the geocoded country even when no
                    // zip lookup was requested.
                    countryInput.text = countryFullName
                    updateZipCodeVisibility()
                } catch (e: Exception) {
                    Logger.logError(e)
                }
                else -> {
                    // On failure the country code is cleared, so the next submit sends a null
                    // ORGANISATION_COUNTRY_CODE.
                    zipCode = activity!!.resources.getString(R.string.unable_to_get_zip_code)
                    countryCode = null
                }
            }
            if (zipLookupRequested) {
                // Consumes the request so that a later reply does not overwrite the field unasked.
                zipLookupRequested = false
                if (zipCode.equals(
                        activity!!.resources.getString(R.string.unable_to_get_zip_code),
                        ignoreCase = true
                    )
                ) {
                    // The failure text is shown in the field, then cleared 2500 ms later by a
                    // Handler on the same thread.
                    zipCodeInput.setText(zipCode)
                    val handler = Handler()
                    handler.postDelayed({ zipCodeInput.setText("") }, 2500)
                } else {
                    zipCodeInput.setText(zipCode)
                }
            }
        }

    }

    /**
     * The zip field follows the country's zip type. "numeric" shows it with a number keyboard and
     * space stripping, "alpha-numeric" shows it with a text keyboard, and any other type hides it.
     * A null type changes nothing, keeping the previous visibility and numeric flag.
     */
    private fun updateZipCodeVisibility() {
        // If new country don't require zip codes, we hide the zip code input
        val countryZipCode = CountryRepository.getZipType(activity, countryShortName)

        if (countryZipCode != null) {
            if (countryZipCode.equals("numeric", true)) {
                numericZipCode = true
                zipCodeInput.inputType = InputType.TYPE_CLASS_NUMBER
                relativeZipCode.visibility = View.VISIBLE
            } else {
                if (countryZipCode.equals("alpha-numeric", true)) {
                    zipCodeInput.inputType = InputType.TYPE_CLASS_TEXT
                    relativeZipCode.visibility = View.VISIBLE
                } else {
                    relativeZipCode.visibility = View.GONE
                }
                numericZipCode = false
            }
        }
    }

    companion object

}
