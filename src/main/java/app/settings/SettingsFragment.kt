/*
 * Drives the settings screen: one inflated layout holds the main list of rows plus hidden
 * sub-pages (security, notifications, theme, my data) that are swapped in by changing visibility,
 * and row taps either open other fragments on the back stack or run actions directly. Security has
 * a custom PIN switch and a device-credential switch; a tap records the requested change in the
 * companion's pendingPassAction, starts PassCodeActivity or the biometric prompt, and
 * setViewsOnPassUpdate applies or rolls back switches and stored lock flags when the result
 * arrives, updating currentPassMode. The companion keeps this pass state and the open sub-page
 * flags across fragment instances, so a recreated view can restore them. Card-data refresh and
 * logout pass this fragment as listener, and their results are handled by the @Subscribe methods,
 * which store synced data or finish the logout.
 */
package app.settings

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import app.account.ProgressListener as ApiResponseListener
import app.account.WebUrls
import app.analytics.AnalyticsTracker
import app.biometric.BiometricHelper
import app.card2.BaseProgressFragment
import app.card2.IdentityWidgetFragment
import app.cards.detail.MyCardsFragment
import app.dashboard.db.DashboardDatabase as DashboardDatabaseHelper
import app.dashboard2.DashboardErrorEvent
import app.dashboard2.DashboardInteractor
import app.dashboard2.SyncSuccessEvent
import app.dashboard2.SyncSuccessEvent as DashboardResponseEvent
import addphone.ApiError as MyDeviceErrorEvent
import addphone.SessionApiClient as MyDeviceInteractor
import addphone.LogoutResponse as MyDeviceResponseEvent
import app.email.ProfileFragment
import app.image.DiskCacheUtil
import logging.Logger
import app.login.region.RegionSwitchMenuFragment
import notifications.NotificationDataFragment
import model.Organization
import app.prefs.SecurePreferences as Prefs
import app.util.ActionCallback
import app.util.ActionType
import app.util.AppDialogs
import app.util.AnalyticsEvent as AppMode
import app.util.AppState
import app.util.AppUtils
import app.util.AppUtils2
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.LanguageHelper
import app.util.NotificationType
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.PassCodeActivity
import com.dorbedex.dorbedex.AppState as SessionState
import io.id123.professionalid.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.squareup.otto.Subscribe
import java.util.Objects

class SettingsFragment : BaseProgressFragment(),
    CompoundButton.OnCheckedChangeListener,
    View.OnClickListener,
    BiometricHelper.BiometricListener {

    // ── Rows ───────────────────────────────────────────────────────────────────
    private lateinit var mTableLayoutChangePass:         TableRow
    private lateinit var mTableRowIdentity:              TableRow
    private lateinit var mTableRowIdCard:                TableRow
    private lateinit var mTableRowMyDevices:             TableRow
    private lateinit var mTableRowAccountRegions:        TableRow
    private lateinit var mTableLogOut:                   TableRow
    private lateinit var mTableAboutId123:               TableRow
    private lateinit var mTableAddInstitute:             TableRow
    private lateinit var mTableClaimInstitute:           TableRow
    private lateinit var mTableLayoutMyProfile:          TableRow
    private lateinit var mTableLayoutPinCode:            TableRow
    private lateinit var mTableLayoutDeleteAccount:      TableRow
    private lateinit var mTablePushNotificationAccount:  TableRow
    private lateinit var mTableFeedback:                 TableRow
    private lateinit var mTableClearCache:               TableRow
    private lateinit var mTableRefresh:                  TableRow
    private lateinit var mTableMyData:                   TableRow
    private lateinit var mTableAppStats:                 TableRow
    private lateinit var mTableAppTheme:                 TableRow
    private lateinit var mTableLanguage:                 TableRow
    private lateinit var mTableLayoutPushNotification:   TableRow
    private lateinit var mMyCards:                       TableRow
    private lateinit var mMyAccount:                     TableRow
    private lateinit var tableRowDevicePin:              TableRow
    private lateinit var tableMessages:                  TableRow

    /**
     * Divider under the change-PIN row; wherever it changes, it is shown or hidden together with
     * mTableLayoutChangePass.
     */
    private lateinit var mViewLayoutChangePassLine:      View
    private lateinit var mViewLayoutProfileViewLine:     View
    private lateinit var dividerDevicePin:               View
    /**
     * Snackbar host for the refresh result and for logout error messages.
     */
    private lateinit var mCoordinatorLayout:             CoordinatorLayout

    // ── Layout containers ──────────────────────────────────────────────────────
    private lateinit var mLinearFingerChangePin:         LinearLayout
    /**
     * Main list of rows; each show* sub-page method hides it, and hideThemeSettings brings it
     * back.
     */
    private lateinit var mLinearSettings:                LinearLayout
    private lateinit var mLinearMyData:                  LinearLayout
    private lateinit var mLayoutTheme:                   LinearLayout
    private lateinit var mLayoutDevice:                  LinearLayout
    private lateinit var mLayoutAccount:                 LinearLayout
    private lateinit var mLinearPushNotificationEnable:  LinearLayout
    /**
     * Its background turns white while a sub-page is open and light_gray_button when the theme
     * page is closed.
     */
    private lateinit var mLinearParentSettings:          RelativeLayout
    private lateinit var scrollView:                     ScrollView

    // ── Text views ─────────────────────────────────────────────────────────────
    private lateinit var mTvRegion:                      TextView
    private lateinit var mTvRegionAccount:               TextView
    private lateinit var mSelectedLang:                  TextView
    private lateinit var txtSecurity:                    TextView
    private lateinit var tvMyDataDesc:                   TextView

    private lateinit var toolbar:                        Toolbar

    // ── Switches ───────────────────────────────────────────────────────────────
    private lateinit var switchCompatToggle:                 SwitchCompat
    private lateinit var switchDevicePinToggle:              SwitchCompat
    private lateinit var switchCompatSmsNotificationToggle:  SwitchCompat
    private lateinit var switchCompatAppNotificationToggle:  SwitchCompat
    /**
     * Manual dark-mode switch; it is disabled, unclickable and unfocusable while the automatic
     * switch is checked.
     */
    private lateinit var switchDarkMode:                     SwitchCompat
    private lateinit var switchEnableText:                   SwitchCompat
    private lateinit var switchSystemDefaultDarkMode:        SwitchCompat

    // ── Data ───────────────────────────────────────────────────────────────────
    private val currentRegion: String? get() = arguments?.getString("CURRENT_REGION")

    // Language list — loaded from resources for the language picker.
    private lateinit var mLanguageArrayListValue: Array<String>
    /**
     * Display names, index-aligned with the codes in mLanguageArrayListValue; setLanguageText
     * relies on that pairing.
     */
    private lateinit var mLanguageArrayList:      Array<String>

    private var isPinNotSet = false

    // Set when a card data refresh was requested from this screen.
    private var isSyncPending = false

    /**
     * Assigned in setUpViews; internal so DashboardSaveThread can write user info through it.
     */
    internal lateinit var databaseHelperDashBoardInfo: DashboardDatabaseHelper

    /**
     * Reused for every logout result, so each new event overwrites the same keys before
     * logEventMap sends the map.
     */
    private val successEventParams = HashMap<String, Any>()
    private val failureEventParams = HashMap<String, Any>()
    private var prefs = Prefs()
    private var myDeviceInteractor = MyDeviceInteractor()
    private var prefsHelper = Prefs()

    // ── Helpers ────────────────────────────────────────────────────────────────
    private val biometricHelper by lazy {
        // Lazy because requireContext and requireActivity throw until the fragment is attached;
        // the helper is first built when the device PIN switch is tapped.
        BiometricHelper(requireContext(), requireActivity(), this)
    }

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the fragment is created. RESULT_OK applies the pending action as requested;
     * RESULT_CANCELED turns it into CANCELLED so setViewsOnPassUpdate restores currentPassMode;
     * any other result code changes nothing.
     */
    private val passCodeLauncher1: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                Activity.RESULT_OK -> setViewsOnPassUpdate()
                Activity.RESULT_CANCELED -> {
                    pendingPassAction = ActionType.CANCELLED
                    setViewsOnPassUpdate()
                }
            }
        }

    // ─────────────────────────────────────────────────────────────────────────
    //  Fragment Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    override fun createContentView(
        inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // inflater is nullable in this override, but onCreateView always passes one.
        val view = inflater!!.inflate(R.layout.fragment_settings, container, false)
        // setUpViews binds every lateinit view, so it has to run before the toolbar, switch and
        // sub-page steps below that touch them.
        setUpViews(view)
        setToolbarTitle()
        initPinState()
        setupSwitchListeners()
        // The push switch mirrors whether the system allows notifications for the app at the
        // moment the view is built; it is not re-read later in this class.
        syncPushSwitch()

        // Reopen the sub-page that was shown before the view was recreated.
        if (isMyDataPending)        showMyData()
        if (isNotificationsPending) showNotifications()
        if (isThemePending)         showThemeSettings()

        // Jump directly to Security settings when requested.
        if (AppState.currentMode == AppMode.OPEN_SECURITY_SETTINGS) {
            AppState.currentMode = AppMode.NONE
            mTableLayoutPinCode.callOnClick()
        }

        return view
    }

    private fun setUpViews(view: View) {
        // Order: views are bound before listeners are set, the language arrays are loaded before
        // setLanguageText reads them, and the database helper is assigned before showRegionName
        // queries it.
        initViews(view)
        setClickListeners()
        mLanguageArrayListValue = resources.getStringArray(R.array.locale_values)
        mLanguageArrayList = resources.getStringArray(R.array.locale_names)
        setLanguageText()
        databaseHelperDashBoardInfo = DashboardDatabaseHelper.getInstance(requireActivity())
        showRegionName()
        // The switch states are set here, before the two listeners are attached on the next lines,
        // so restoring them causes no onCheckedChanged call.
        setSecuritySwitchState()
        switchCompatToggle.setOnCheckedChangeListener(this)
        switchDevicePinToggle.setOnCheckedChangeListener(this)
        // These two switches stay disabled; only their accessibility text is set in initViews.
        switchCompatAppNotificationToggle.isEnabled = false
        switchCompatSmsNotificationToggle.isEnabled = false
    }

    override fun initViews(view: View?) {
        // The toolbar comes from the host activity, while every other view is looked up in the
        // inflated layout.
        toolbar = requireActivity().findViewById(R.id.toolbar)

        switchDarkMode = view!!.findViewById(R.id.switch_dark_mode)
        AppUtils.setAccessibilityText(switchDarkMode, getString(R.string.dark_mode) + getString(R.string.switch_button))
        switchEnableText = view.findViewById(R.id.switch_enable_text)
        AppUtils.setAccessibilityText(switchEnableText, getString(R.string.push_notifications) + getString(R.string.switch_button))
        switchSystemDefaultDarkMode = view.findViewById(R.id.switch_system_setting)
        AppUtils.setAccessibilityText(switchSystemDefaultDarkMode, getString(R.string.automatic) + getString(R.string.switch_button))

        switchCompatToggle = view.findViewById(R.id.switch_compat)
        switchDevicePinToggle = view.findViewById(R.id.switch_device_pin)
        AppUtils.setAccessibilityText(switchCompatToggle, getString(R.string.security_pin) + getString(R.string.switch_button))
        switchCompatSmsNotificationToggle = view.findViewById(R.id.switch_compat_sms_notification)
        AppUtils.setAccessibilityText(switchCompatSmsNotificationToggle, getString(R.string.sms_notifications) + getString(R.string.switch_button))
        switchCompatAppNotificationToggle = view.findViewById(R.id.switch_compat_app_notification)
        AppUtils.setAccessibilityText(switchCompatAppNotificationToggle, getString(R.string.app_notifications) + getString(R.string.switch_button))

        mTableLayoutChangePass = view.findViewById(R.id.table_layout_change_pass)
        AppUtils.setAccessibilityText(mTableLayoutChangePass, getString(R.string.change_id123_pin_code) + getString(R.string.button))
        mViewLayoutChangePassLine = view.findViewById(R.id.table_layout_change_pass_line)
        mTableRowIdentity = view.findViewById(R.id.identity_table)
        mTableRowIdCard = view.findViewById(R.id.id_card_table)
        AppUtils.setAccessibilityText(mTableRowIdCard, getString(R.string.id_card_widget) + getString(R.string.button))
        mTableRowMyDevices = view.findViewById(R.id.table_layout_my_devices)
        AppUtils.setAccessibilityText(mTableRowMyDevices, getString(R.string.my_devices) + getString(R.string.button))
        mTableRowAccountRegions = view.findViewById(R.id.table_layout_account_regions)
        AppUtils.setAccessibilityText(mTableRowAccountRegions, getString(R.string.account_regions) + getString(R.string.button))
        mTableLogOut = view.findViewById(R.id.table_logout)
        AppUtils.setAccessibilityText(mTableLogOut, getString(R.string.logout_) + getString(R.string.button))
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        mTableAboutId123 = view.findViewById(R.id.table_about_id123)
        AppUtils.setAccessibilityText(mTableAboutId123, getString(R.string.app_info) + getString(R.string.button))
        mTableAddInstitute = view.findViewById(R.id.table_add_request_institute)
        mTableClaimInstitute = view.findViewById(R.id.table_claim_institute)
        mTableLayoutMyProfile = view.findViewById(R.id.table_layout_my_profile)
        mViewLayoutProfileViewLine = view.findViewById(R.id.table_layout_my_profile_view_line)
        mTableLayoutMyProfile.visibility = View.GONE
        mViewLayoutProfileViewLine.visibility = View.GONE
        mTableLayoutPinCode = view.findViewById(R.id.table_layout_pin_code)
        AppUtils.setAccessibilityText(mTableLayoutPinCode, getString(R.string.security) + getString(R.string.button))
        mTableLayoutDeleteAccount = view.findViewById(R.id.table_delete_account)
        AppUtils.setAccessibilityText(mTableLayoutDeleteAccount, getString(R.string.delete_app_account) + getString(R.string.button))
        mTablePushNotificationAccount = view.findViewById(R.id.table_push_notification_account)
        mLinearFingerChangePin = view.findViewById(R.id.linear_finger_change_pin)
        mLayoutTheme = view.findViewById(R.id.layout_theme)
        mLayoutDevice = view.findViewById(R.id.lnrDeviceSetting)
        AppUtils.setAccessibilityText(mLayoutDevice, getString(R.string.device_setting) + getString(R.string.Heading))
        mLayoutAccount = view.findViewById(R.id.lnrAccountSetting)
        AppUtils.setAccessibilityText(mLayoutAccount, getString(R.string.account_setting) + getString(R.string.Heading))
        mLinearMyData = view.findViewById(R.id.linear_my_data)
        mLinearPushNotificationEnable = view.findViewById(R.id.linear_push_notification_enable)
        mLinearSettings = view.findViewById(R.id.linear_settings)
        mLinearParentSettings = view.findViewById(R.id.parent_setting_layout)
        mTableFeedback = view.findViewById(R.id.table_feedback)
        mTableClearCache = view.findViewById(R.id.table_clear_cache)
        AppUtils.setAccessibilityText(mTableClearCache, getString(R.string.clear_card_cache) + getString(R.string.button))
        mTableRefresh = view.findViewById(R.id.table_refresh)
        AppUtils.setAccessibilityText(mTableRefresh, getString(R.string.refresh_card_data) + getString(R.string.button))
        mTableMyData = view.findViewById(R.id.table_my_data)
        AppUtils.setAccessibilityText(mTableMyData, getString(R.string.my_data) + getString(R.string.button))
        mTableAppStats = view.findViewById(R.id.table_app_stats)
        mTableAppTheme = view.findViewById(R.id.table_layout_app_theme)
        AppUtils.setAccessibilityText(mTableAppTheme, getString(R.string.app_theme) + getString(R.string.button))
        mTableLanguage = view.findViewById(R.id.table_layout_language)
        mTvRegion = view.findViewById(R.id.tv_region)
        mTvRegionAccount = view.findViewById(R.id.tv_region_account)
        mSelectedLang = view.findViewById(R.id.txt_selected)
        txtSecurity = view.findViewById(R.id.txtSecurity)
        // The heading's accessibility text starts from the label text the layout already holds, so
        // it follows whatever string the layout sets.
        AppUtils.setAccessibilityText(txtSecurity, "${txtSecurity.text}${getString(R.string.Heading)}")
        mTableLayoutPushNotification = view.findViewById(R.id.table_layout_notification)
        AppUtils.setAccessibilityText(mTableLayoutPushNotification, getString(R.string.notifications) + getString(R.string.button))
        mMyCards = view.findViewById(R.id.table_my_cards)
        mMyAccount = view.findViewById(R.id.table_my_accounts)
        AppUtils.setAccessibilityText(mMyCards, getString(R.string.my_cards) + getString(R.string.button))
        AppUtils.setAccessibilityText(mMyAccount, getString(R.string.my_account) + getString(R.string.button))
        // The theme row appears only on API level 28 and above and is removed from the layout
        // below that.
        if (Build.VERSION.SDK_INT >= 28) {
            mTableAppTheme.visibility = View.VISIBLE
        } else {
            mTableAppTheme.visibility = View.GONE
        }
        scrollView = view.findViewById(R.id.scrollview)
        tvMyDataDesc = view.findViewById(R.id.tv_my_data_desc)
        tableMessages = view.findViewById(R.id.table_my_messages)
        tableRowDevicePin = view.findViewById(R.id.table_row_device_pin)
        dividerDevicePin = view.findViewById(R.id.divider_device_pin)
    }

    fun setClickListeners() {
        // Each row in this array routes its taps to onClick; this array is the only place in the
        // class where row click listeners are set.
        val rows = arrayOf(
            mTableLayoutChangePass, mTableRowMyDevices, mTableRowAccountRegions, mTableRowIdentity,
            mTableRowIdCard, mTableLogOut, mTableAboutId123, mTableAddInstitute, mTableClaimInstitute,
            mTableFeedback, mTableLayoutMyProfile, mTableLayoutPinCode, mTableClearCache, mTableRefresh,
            mTableMyData, mTableLayoutDeleteAccount, mTableAppStats, mTableAppTheme, mTableLanguage,
            mTableLayoutPushNotification, mMyCards, mMyAccount, tableMessages
        )
        for (row in rows) {
            row.setOnClickListener(this)
        }
    }

    private fun initPinState() {
        // DARK_MODE_SYSTEM_DEFAULT is seeded to true only when the key is absent, so a first run
        // follows the system theme; this must come before setupSwitchListeners, whose
        // showDarkModeState reads it.
        isPinNotSet = prefsHelper.getBoolean2(requireContext(), "IS_PIN_NOT_SET")
        if (!prefs.contains("DARK_MODE_SYSTEM_DEFAULT", requireContext())) {
            prefs.putBoolean(requireActivity(), "DARK_MODE_SYSTEM_DEFAULT", true)
        }
    }

    private fun setupSwitchListeners() {
        // While automatic mode is checked, the manual dark switch is disabled, unclickable and
        // unfocusable; unchecking re-enables all three.
        switchSystemDefaultDarkMode.setOnCheckedChangeListener { _, toggled ->
            switchDarkMode.isEnabled   = !toggled
            switchDarkMode.isClickable = !toggled
            switchDarkMode.isFocusable = !toggled
        }
        // Called after the listener above is attached, so restoring a checked automatic switch
        // also disables the manual one. If the automatic switch stays unchecked, its state does
        // not change and the listener is not called, leaving the manual switch's enabled state
        // untouched.
        showDarkModeState()
        switchDarkMode.setOnClickListener {
            // In manual mode a tap flips the stored DARK_MODE and sets the switch to the new
            // stored value, so the widget and the preference stay equal; in automatic mode the tap
            // stores nothing, yet the theme is still re-applied.
            if (!switchSystemDefaultDarkMode.isChecked) {
                val darkMode = prefs.getBoolean2(requireActivity(), "DARK_MODE")
                prefs.putBoolean(requireActivity(), "DARK_MODE", !darkMode)
                switchDarkMode.isChecked = !darkMode
            }
            AppUtils.applyTheme(prefs, requireContext())
        }
        switchSystemDefaultDarkMode.setOnClickListener { toggleSystemDarkMode() }
    }

    private fun syncPushSwitch() {
        switchEnableText.isChecked = NotificationManagerCompat.from(requireActivity()).areNotificationsEnabled()
    }

    private fun showDarkModeState() {
        // Worked case: automatic on and the configuration reports UI_MODE_NIGHT_YES gives a
        // checked dark switch and rewrites DARK_MODE to true; with automatic off, the switch shows
        // the stored DARK_MODE unchanged.
        val systemDefault = prefs.getBoolean2(activity, "DARK_MODE_SYSTEM_DEFAULT")
        val darkMode      = prefs.getBoolean2(activity, "DARK_MODE")
        val nightFlag     = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        switchSystemDefaultDarkMode.isChecked = systemDefault
        switchDarkMode.isChecked = when {
            systemDefault -> nightFlag == Configuration.UI_MODE_NIGHT_YES
            else          -> darkMode
        }
        if (systemDefault) {
            prefs.putBoolean(activity, "DARK_MODE", nightFlag == Configuration.UI_MODE_NIGHT_YES)
        }
    }

    private fun setToolbarTitle() {
        toolbar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // The title string is resolved through the toolbar's resources, then styled by
        // setActionBarTitle.
        setActionBarTitle(toolbar.resources.getString(R.string.settings))
    }

    private fun setActionBarTitle(title: String) {
        // Returns without changes when the host is not an AppCompatActivity or has no support
        // action bar.
        val appCompat = activity as? AppCompatActivity ?: return
        val actionBar: ActionBar = appCompat.supportActionBar ?: return

        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        // The plain title is set first and then replaced by the styled one; the content
        // description keeps the unstyled text for screen readers.
        actionBar.setTitle(title)

        // The whole title is colored black_color, made bold and drawn 5% larger (RelativeSizeSpan
        // 1.05).
        val spannable = SpannableString(title).apply {
            setSpan(
                ForegroundColorSpan(requireActivity().getColor(R.color.black_color)),
                0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            setSpan(StyleSpan(Typeface.BOLD),           0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(RelativeSizeSpan(1.05f),            0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        actionBar.setTitle(spannable)
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Initial PIN / Credential State
    // ─────────────────────────────────────────────────────────────────────────

    private fun setSecuritySwitchState() {
        // Both flags compare case-insensitively with IS_LOCKED, and any other value counts as not
        // locked. The custom PIN wins: if both flags are locked, the result is CUSTOM with the
        // device switch unchecked. The chosen mode seeds currentPassMode, which CANCELLED later
        // restores.
        val locked       = prefs.getString2(activity, "KEY_IS_LOCKED").equals("IS_LOCKED", true)
        val deviceLocked = prefs.getString2(activity, "KEY_IS_DEVICE_PIN").equals("IS_LOCKED", true)
        currentPassMode = if (locked) {
            switchCompatToggle.isChecked = true
            switchDevicePinToggle.isChecked = false
            mTableLayoutChangePass.visibility = View.VISIBLE
            mViewLayoutChangePassLine.visibility = View.VISIBLE
            ActionType.CUSTOM
        } else if (deviceLocked) {
            switchCompatToggle.isChecked = false
            switchDevicePinToggle.isChecked = true
            mTableLayoutChangePass.visibility = View.GONE
            mViewLayoutChangePassLine.visibility = View.GONE
            ActionType.DEVICE
        } else {
            switchCompatToggle.isChecked = false
            switchDevicePinToggle.isChecked = false
            mTableLayoutChangePass.visibility = View.GONE
            mViewLayoutChangePassLine.visibility = View.GONE
            ActionType.NONE
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  setViewsOnPassUpdate
    //
    //  Applies the pending credential action after the PIN screen or the
    //  biometric prompt returns, and updates switches and stored flags.
    // ─────────────────────────────────────────────────────────────────────────

    private fun setViewsOnPassUpdate() {
        // Dispatches on pendingPassAction, which a tap on either switch or on the change-PIN row
        // sets before the PIN screen or biometric prompt starts. Branches update switches, the
        // change-PIN row, stored flags and currentPassMode; every named branch ends with
        // pendingPassAction back at NONE, while an unlisted value returns with nothing changed.
        // Switch listeners are detached around each programmatic isChecked change so
        // onCheckedChanged is not re-entered.
        when (pendingPassAction) {

            ActionType.CUSTOM -> {
                // Preference writes run on Dispatchers.Default inside lifecycleScope, so the
                // switch changes below happen at once without waiting for them.
                lifecycleScope.launch(Dispatchers.Default) {
                    prefs.putString2(activity, "KEY_IS_LOCKED",     "IS_LOCKED")
                    prefs.putString2(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                }
                // Custom PIN on: its switch is checked and the change-PIN row shown, while the
                // device switch is unchecked.
                switchCompatToggle.setOnCheckedChangeListener(null); switchCompatToggle.isChecked = true; switchCompatToggle.setOnCheckedChangeListener(this)
                mTableLayoutChangePass.visibility = View.VISIBLE; mViewLayoutChangePassLine.visibility = View.VISIBLE
                switchDevicePinToggle.setOnCheckedChangeListener(null); switchDevicePinToggle.isChecked = false; switchDevicePinToggle.setOnCheckedChangeListener(this)
                // SessionState.dirty is cleared in every branch that ends with a lock enabled, and
                // in CANCELLED.
                SessionState.getInstance()!!.dirty = false
                pendingPassAction = ActionType.NONE
                currentPassMode   = ActionType.CUSTOM
            }

            ActionType.DEVICE -> {
                lifecycleScope.launch(Dispatchers.Default) {
                    // Device mode removes the stored PASS_CODE along with turning the custom flag
                    // off.
                    prefs.putString2(activity, "KEY_IS_DEVICE_PIN", "IS_LOCKED")
                    prefs.putString2(activity, "KEY_IS_LOCKED",     "IS_NOT_LOCKED")
                    prefs.remove2(activity, "PASS_CODE")
                }
                switchDevicePinToggle.setOnCheckedChangeListener(null); switchDevicePinToggle.isChecked = true;  switchDevicePinToggle.setOnCheckedChangeListener(this)
                switchCompatToggle.setOnCheckedChangeListener(null);    switchCompatToggle.isChecked = false;    switchCompatToggle.setOnCheckedChangeListener(this)
                mTableLayoutChangePass.visibility = View.GONE; mViewLayoutChangePassLine.visibility = View.GONE
                SessionState.getInstance()!!.dirty = false
                pendingPassAction = ActionType.NONE
                currentPassMode   = ActionType.DEVICE
            }

            // Unlike CUSTOM, this branch and DEVICE_FROM_CUSTOM write their flags synchronously on
            // the calling thread. pendingPassAction is public in the companion, so these two
            // values can be set from outside this class.
            ActionType.CUSTOM_FROM_DEVICE -> {
                prefs.putString2(activity, "KEY_IS_LOCKED", "IS_LOCKED")
                mTableLayoutChangePass.visibility = View.VISIBLE; mViewLayoutChangePassLine.visibility = View.VISIBLE
                SessionState.getInstance()!!.dirty = false
                prefs.putString2(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                switchDevicePinToggle.setOnCheckedChangeListener(null)
                switchDevicePinToggle.isChecked = false
                switchDevicePinToggle.setOnCheckedChangeListener(this)
                currentPassMode   = ActionType.CUSTOM
                pendingPassAction = ActionType.NONE
            }

            ActionType.DEVICE_FROM_CUSTOM -> {
                prefs.putString2(activity, "KEY_IS_DEVICE_PIN", "IS_LOCKED")
                switchDevicePinToggle.setOnCheckedChangeListener(null); switchDevicePinToggle.isChecked = true; switchDevicePinToggle.setOnCheckedChangeListener(this)
                prefs.putString2(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
                switchCompatToggle.setOnCheckedChangeListener(null);    switchCompatToggle.isChecked = false;   switchCompatToggle.setOnCheckedChangeListener(this)
                mTableLayoutChangePass.visibility = View.GONE; mViewLayoutChangePassLine.visibility = View.GONE
                SessionState.getInstance()!!.dirty = false
                currentPassMode   = ActionType.DEVICE
                pendingPassAction = ActionType.NONE
            }

            // Only the device flag and switch change; the change-PIN row and the custom flag are
            // not touched.
            ActionType.DISABLE_DEVICE -> {
                prefs.putString2(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                switchDevicePinToggle.setOnCheckedChangeListener(null); switchDevicePinToggle.isChecked = false; switchDevicePinToggle.setOnCheckedChangeListener(this)
                currentPassMode   = ActionType.NONE
                pendingPassAction = ActionType.NONE
            }

            // With no action pending, the call resets to no lock at all: both flags are cleared,
            // PASS_CODE is removed and both switches are unchecked.
            ActionType.NONE -> {
                lifecycleScope.launch(Dispatchers.Default) {
                    prefs.putString2(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
                    prefs.remove2(activity, "PASS_CODE")
                    prefs.putString2(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                }
                switchDevicePinToggle.setOnCheckedChangeListener(null); switchDevicePinToggle.isChecked = false; switchDevicePinToggle.setOnCheckedChangeListener(this)
                switchCompatToggle.setOnCheckedChangeListener(null);    switchCompatToggle.isChecked = false;    switchCompatToggle.setOnCheckedChangeListener(this)
                mTableLayoutChangePass.visibility = View.GONE; mViewLayoutChangePassLine.visibility = View.GONE
                currentPassMode   = ActionType.NONE
                pendingPassAction = ActionType.NONE
            }

            // Custom PIN off: the flag is cleared and PASS_CODE removed in the background; the
            // device flag is left as stored.
            ActionType.DISABLE_CUSTOM -> {
                lifecycleScope.launch(Dispatchers.Default) {
                    prefs.putString2(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
                    prefs.remove2(activity, "PASS_CODE")
                }
                switchCompatToggle.setOnCheckedChangeListener(null); switchCompatToggle.isChecked = false; switchCompatToggle.setOnCheckedChangeListener(this)
                mTableLayoutChangePass.visibility = View.GONE; mViewLayoutChangePassLine.visibility = View.GONE
                currentPassMode   = ActionType.NONE
                pendingPassAction = ActionType.NONE
            }

            // Restore the views and stored flags of the mode that was active before.
            ActionType.CANCELLED -> {
                // Worked case: the custom PIN was on, the user taps its switch off, then cancels
                // the PIN screen; currentPassMode is CUSTOM, so the switch is rechecked and
                // KEY_IS_LOCKED rewritten to IS_LOCKED. currentPassMode itself changes only in the
                // else branch.
                when (currentPassMode) {
                    ActionType.CUSTOM -> {
                        lifecycleScope.launch(Dispatchers.Default) {
                            prefs.putString2(activity, "KEY_IS_LOCKED",     "IS_LOCKED")
                            prefs.putString2(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                        }
                        switchCompatToggle.setOnCheckedChangeListener(null); switchCompatToggle.isChecked = true; switchCompatToggle.setOnCheckedChangeListener(this)
                        mTableLayoutChangePass.visibility = View.VISIBLE; mViewLayoutChangePassLine.visibility = View.VISIBLE
                        SessionState.getInstance()!!.dirty = false
                        switchDevicePinToggle.setOnCheckedChangeListener(null); switchDevicePinToggle.isChecked = false; switchDevicePinToggle.setOnCheckedChangeListener(this)
                    }
                    ActionType.DEVICE -> {
                        lifecycleScope.launch(Dispatchers.Default) {
                            prefs.putString2(activity, "KEY_IS_DEVICE_PIN", "IS_LOCKED")
                            prefs.putString2(activity, "KEY_IS_LOCKED",     "IS_NOT_LOCKED")
                            prefs.remove2(activity, "PASS_CODE")
                        }
                        switchDevicePinToggle.setOnCheckedChangeListener(null); switchDevicePinToggle.isChecked = true;  switchDevicePinToggle.setOnCheckedChangeListener(this)
                        switchCompatToggle.setOnCheckedChangeListener(null);    switchCompatToggle.isChecked = false;    switchCompatToggle.setOnCheckedChangeListener(this)
                        mTableLayoutChangePass.visibility = View.GONE; mViewLayoutChangePassLine.visibility = View.GONE
                        SessionState.getInstance()!!.dirty = false
                    }
                    else -> {
                        // Any mode other than CUSTOM or DEVICE restores the no-lock state and sets
                        // currentPassMode to NONE.
                        lifecycleScope.launch(Dispatchers.Default) {
                            prefs.putString2(activity, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
                            prefs.putString2(activity, "KEY_IS_LOCKED",     "IS_NOT_LOCKED")
                            prefs.remove2(activity, "PASS_CODE")
                        }
                        switchDevicePinToggle.setOnCheckedChangeListener(null); switchDevicePinToggle.isChecked = false; switchDevicePinToggle.setOnCheckedChangeListener(this)
                        switchCompatToggle.setOnCheckedChangeListener(null);    switchCompatToggle.isChecked = false;    switchCompatToggle.setOnCheckedChangeListener(this)
                        mTableLayoutChangePass.visibility = View.GONE; mViewLayoutChangePassLine.visibility = View.GONE
                        SessionState.getInstance()!!.dirty = false
                        currentPassMode = ActionType.NONE
                    }
                }
                pendingPassAction = ActionType.NONE
            }

            // User pressed "Change PIN" — the custom PIN stays active
            ActionType.CHANGE_PIN -> {
                // Change PIN keeps custom mode and writes no preferences here; KEY_IS_LOCKED was
                // removed before the PIN screen opened, and if that screen is cancelled instead,
                // CANCELLED with currentPassMode CUSTOM writes it back to IS_LOCKED.
                pendingPassAction = ActionType.NONE
                currentPassMode   = ActionType.CUSTOM
            }

            else -> return
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  onCheckedChanged  (Switch listener)
    // ─────────────────────────────────────────────────────────────────────────

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // isPressed separates a finger tap from programmatic isChecked changes, which also call
        // this listener; when neither switch is pressed, nothing happens. isChecked already holds
        // the new state, so switching on requests CUSTOM and switching off requests
        // DISABLE_CUSTOM; both open PassCodeActivity.
        if (switchCompatToggle.isPressed) {
            // User toggled the custom PIN switch
            val intent: Intent
            if (switchCompatToggle.isChecked) {
                pendingPassAction = ActionType.CUSTOM
                intent = Intent(requireContext(), PassCodeActivity::class.java)
            } else {
                pendingPassAction = ActionType.DISABLE_CUSTOM
                intent = Intent(requireContext(), PassCodeActivity::class.java)
            }
            passCodeLauncher1.launch(intent)
        } else if (switchDevicePinToggle.isPressed) {
            // User toggled the device PIN/biometric switch
            biometricHelper.setUp()
            // The biometric helper is set up before each prompt, and the result comes back through
            // onBiometricSucceeded or onBiometricError, which read the action stored here.
            pendingPassAction = if (switchDevicePinToggle.isChecked) ActionType.DEVICE else ActionType.DISABLE_DEVICE
            startDeviceAuth()
        }
    }

    /**
     * Replaces the content of FragmentContainer and adds the step to the back stack under the
     * given tag, so Back returns to settings.
     */
    private fun openFragment(old: Fragment, swiftTAG: String) {
        val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.addToBackStack(swiftTAG)
        fragmentTransaction.replace(R.id.FragmentContainer, old)
        fragmentTransaction.commit()
    }

    /**
     * Like openFragment, but it first fills the given bundle: INFO_KEY gets the heading, and
     * INSTITUTE_TYPE_REQUEST gets swiftInfo only when the heading equals the
     * request_to_add_an_institution string, ignoring case. Example: the feedback row passes its
     * heading and null, so only INFO_KEY is set.
     */
    private fun openFragmentWithExeArg(old: Fragment, swiftTAG: String, swift: Bundle, swiftHead: String, swiftInfo: String?) {
        val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        swift.putString("INFO_KEY", swiftHead)
        if (swiftHead.equals(resources.getString(R.string.request_to_add_an_institution), true)) {
            swift.putString("INSTITUTE_TYPE_REQUEST", swiftInfo)
        }
        old.arguments = swift
        fragmentTransaction.addToBackStack(swiftTAG)
        fragmentTransaction.replace(R.id.FragmentContainer, old)
        fragmentTransaction.commit()
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  onClick  (row taps)
    // ─────────────────────────────────────────────────────────────────────────

    override fun onClick(view: View) {
        // Routes row taps by view id. Rows that open a region-aware screen pass CURRENT_REGION on
        // when this fragment was opened with one, and otherwise open the screen without it.
        when (view.id) {

            R.id.id_card_table -> {
                // currentRegion re-reads the fragment arguments on each access, so it is null when
                // settings was opened without CURRENT_REGION.
                val region = currentRegion
                if (region != null) {
                    AppUtils.openFragmentWithRegion(IdCardWidgetFragment(), IdCardWidgetFragment.TAG, activity, Bundle(), "CURRENT_REGION", region)
                } else {
                    openFragment(IdCardWidgetFragment(), IdCardWidgetFragment.TAG)
                }
            }

            R.id.identity_table -> openFragment(IdentityWidgetFragment(), IdentityWidgetFragment.TAG)

            R.id.linear_deleting_account_bottom, R.id.linear_deleting_account_upper -> {
                openFragmentWithExeArg(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, Bundle(), resources.getString(R.string.delete_app_account), null)
            }

            R.id.table_about_id123 -> AppUtils.replaceFragment(AboutFragment(), requireActivity(), "App Info")

            R.id.table_add_request_institute -> {
                // The dialog lists institution types; the chosen type arrives as selectData and
                // becomes INSTITUTE_TYPE_REQUEST, because the heading used matches the check in
                // openFragmentWithExeArg.
                AppDialogs(
                    activity,
                    resources.getString(R.string.select_type),
                    AppUtils.getInstituteTypes(requireActivity()), object : ActionCallback {

                        override fun onResult(
                            i1: Int,
                            selectData: String,
                            selectDataUrl: String?,
                            organization: Organization?
                        ) {
                            openFragmentWithExeArg(
                                InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, Bundle(),
                                resources.getString(R.string.request_to_add_an_institution), selectData
                            )
                        }

                        override fun onMessage(input: CharSequence) {}
                        override fun onDone() {}
                        override fun onCancel() {}
                    })
            }

            R.id.table_app_stats -> {
                openFragmentWithExeArg(AppStatsFragment(), AppStatsFragment.message, Bundle(), resources.getString(R.string.app_stats), null)
            }

            R.id.table_claim_institute -> openClaimInstitute()

            R.id.table_clear_cache -> {
                // The confirmation dialog gets OK and Cancel labels; the clearing itself runs from
                // the callback's onCancel, and the other callbacks do nothing.
                AppDialogs(
                    activity,
                    resources.getString(R.string.clear_card_cache),
                    resources.getString(R.string.clearing_card_cache_popup_message),
                    resources.getString(R.string.ok),
                    resources.getString(R.string.cancel),
                    object : ActionCallback {
                        override fun onResult(i1: Int, selectData: String, selectDataUrl: String?, organization: Organization?) {}
                        override fun onMessage(input: CharSequence) {}
                        override fun onDone() {}
                        override fun onCancel() {
                            onStart2()
                            onPrepare()
                            val applicationContext = activity!!.applicationContext
                            // A WebView built on the application context clears the app's WebView
                            // cache, disk files included, before the app and image caches are
                            // cleared.
                            WebView(applicationContext).clearCache(true)
                            AppUtils.clearAppCache(activity)
                            DiskCacheUtil.clearImageCache()
                            // The two image-cache tables are emptied on the UI thread; a failure
                            // is reported and does not stop the rest of the clearing.
                            activity!!.runOnUiThread {
                                try {
                                    databaseHelperDashBoardInfo.deleteFromTable("iDeeDashboardCardImageCache")
                                    databaseHelperDashBoardInfo.deleteFromTable("iDeeDashboardBarCodeImageCache")
                                } catch (e: Exception) {
                                    Logger.report(e)
                                }
                            }
                            SessionState.getInstance()!!.isCacheCleared = true
                            // One second later onFinish runs and the success message is shown, but
                            // only if the fragment still has an activity; the analytics event
                            // below is logged at once, not after the delay.
                            Handler().postDelayed({
                                onFinish()
                                val host = activity ?: return@postDelayed
                                AppUtils.showMessage(
                                    host.resources.getString(R.string.cleared_cache_successfully_message),
                                    host, false
                                )
                            }, 1000L)
                            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_CLEAR_CARD_CACHE, null, null)
                        }
                    },
                )
            }

            R.id.table_delete_account -> {
                openFragmentWithExeArg(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, Bundle(), resources.getString(R.string.delete_app_account), null)
            }

            R.id.table_feedback -> {
                openFragmentWithExeArg(InfoWebViewFragment(), InfoWebViewFragment.LOG_TAG, Bundle(), resources.getString(R.string.feedback), null)
            }

            R.id.table_layout_account_regions -> AppUtils.replaceFragment(RegionSwitchMenuFragment(), requireActivity(), RegionSwitchMenuFragment.TAG)

            R.id.table_layout_app_theme -> showThemeSettings()

            R.id.table_layout_change_pass -> {
                // Acts only when the custom PIN is on: the session is marked dirty and
                // KEY_IS_LOCKED removed before PassCodeActivity opens with CHANGE_PIN pending.
                if (prefs.getString2(activity, "KEY_IS_LOCKED").equals("IS_LOCKED", true)) {
                    SessionState.getInstance()!!.dirty = true
                    prefs.remove2(activity, "KEY_IS_LOCKED")
                    pendingPassAction = ActionType.CHANGE_PIN
                    val intent = Intent(requireContext(), PassCodeActivity::class.java)
                    passCodeLauncher1.launch(intent)
                }
            }

            R.id.table_layout_language -> {
                // The language screen goes on the back stack under LanguageFragment.screenName,
                // with the language heading in INFO_KEY.
                openFragmentWithExeArg(LanguageFragment(), LanguageFragment.screenName, Bundle(), resources.getString(R.string.language), null)
            }

            R.id.table_layout_my_devices -> {
                val region = currentRegion
                if (region != null) {
                    AppUtils.openFragmentWithRegion(MyDevicesFragment(), "MyDevices", activity, Bundle(), "CURRENT_REGION", region)
                } else {
                    AppUtils.replaceFragment(MyDevicesFragment(), requireActivity(), "MyDevices")
                }
            }

            R.id.table_layout_my_profile -> AppUtils2.addFragmentIfAbsent(ProfileFragment(), requireActivity(), ProfileFragment.TAG)

            R.id.table_layout_notification -> { isNotificationsPending = true; showNotifications() }

            R.id.table_layout_pin_code -> showSecurity()

            R.id.table_logout -> {
                var message = resources.getString(R.string.are_you_sure_you_want_logout)
                // When user-info rows exist, the generic prompt is replaced by a region-specific
                // one built from the region's name; the region is the CURRENT_REGION argument,
                // else the stored DEFAULT_REGION.
                if (databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo") > 0) {
                    val region = currentRegion ?: prefs.getString2(activity, "DEFAULT_REGION")
                    val name   = databaseHelperDashBoardInfo.getRegionByAbbr(region).name!!
                    message = getString(R.string.region_logout_firest_part, name) +
                            getString(R.string.region_logout_message_2nd_part)
                }

                AppDialogs(
                    activity,
                    resources.getString(R.string.logout_),
                    message,
                    resources.getString(R.string.yes_continue),
                    resources.getString(R.string.no_cancel),
                    object : ActionCallback {
                        override fun onResult(i1: Int, selectData: String, selectDataUrl: String?, organization: Organization?) {}
                        override fun onMessage(input: CharSequence) {}
                        override fun onDone() {}
                        // Logout is sent from onCancel; with a CURRENT_REGION argument the user
                        // and device tokens stored for that region are used, otherwise the tokens
                        // stored without a region.
                        override fun onCancel() {
                            AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_LOGOUT, "status", "attempt")
                            if (currentRegion != null) {
                                val ver     = AppUtils.getVersionCodeName(activity, false)
                                val appType = resources.getString(R.string.app_type)
                                val userToken = prefs.getStringForRegion(activity, "USER_TOKEN", currentRegion!!)
                                sendRequest(activity, "professionalid123", ver, appType, userToken,
                                    prefs.getStringForRegion(activity, "DEVICE_TOKEN", currentRegion!!))
                            } else {
                                val ver     = AppUtils.getVersionCodeName(activity, false)
                                val appType = resources.getString(R.string.app_type)
                                sendRequest(activity, "professionalid123", ver, appType,
                                    prefs.getString2(activity, "USER_TOKEN"),
                                    prefs.getString2(activity, "DEVICE_TOKEN"))
                            }
                        }
                    }
                )
            }

            R.id.table_my_accounts -> openFragment(ProfileFragment(), ProfileFragment.TAG)

            R.id.table_my_cards -> {
                val region = currentRegion
                if (region != null) {
                    AppUtils.openFragmentWithRegion(MyCardsFragment(), "MyCardsFragment", activity, Bundle(), "CURRENT_REGION", region)
                } else {
                    openFragment(MyCardsFragment(), "MyCardsFragment")
                }
            }

            R.id.table_my_data -> { isMyDataPending = true; showMyData() }

            R.id.table_my_messages -> {
                // The messages screen is opened with NOTIFICATION_TYPE set to the message-inbox
                // value.
                val args = Bundle()
                args.putString("NOTIFICATION_TYPE", NotificationType.MESSAGE_INBOX.value)
                AppUtils.showFragment(requireContext(), NotificationDataFragment(), "My Messages", args, false, null)
            }

            R.id.table_refresh -> refreshDashboard()
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Biometric callbacks  (device credential mode)
    // ─────────────────────────────────────────────────────────────────────────

    override fun onBiometricError(i1: Int, error: String) {
        // Any biometric error rolls the request back through CANCELLED, restoring the switches for
        // currentPassMode; error code 11 also shows the no_device_biometric message first.
        if (i1 == 11) {
            AppUtils.showMessage(getString(R.string.no_device_biometric), activity, true)
        }
        pendingPassAction = ActionType.CANCELLED
        setViewsOnPassUpdate()
    }

    override fun onBiometricSucceeded() {
        // CUSTOM_FROM_DEVICE clears the custom flag and PASS_CODE and hands over to
        // AppUtils.applyPinChange without calling setViewsOnPassUpdate; DEVICE and DISABLE_DEVICE
        // are applied through setViewsOnPassUpdate; any other pending action is left as it is.
        if (pendingPassAction == ActionType.CUSTOM_FROM_DEVICE) {
            prefs.putString2(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
            prefs.remove2(activity, "PASS_CODE")
            AppUtils.applyPinChange(activity, false, prefs)
        } else if (pendingPassAction == ActionType.DISABLE_DEVICE || pendingPassAction == ActionType.DEVICE) {
            setViewsOnPassUpdate()
        }
    }

    override fun onBiometricFailed() {}

    // ─────────────────────────────────────────────────────────────────────────
    //  onActivityResult  (PIN entry result)
    // ─────────────────────────────────────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results carrying a PASS_CODE_KEY extra are handled: request code 15 goes to
        // setPassCodeResult and 17 to setDevicePassResult; other codes are ignored.
        super.onActivityResult(requestCode, resultCode, data)
        data?.getStringExtra("PASS_CODE_KEY")?.let { passCode ->
            when (requestCode) {
                15 -> setPassCodeResult(passCode)
                17 -> setDevicePassResult(passCode)
            }
        }
    }

    private fun setPassCodeResult(passCode: String) {
        // An "OK" result in any letter case turns the custom PIN off and removes PASS_CODE; any
        // other value keeps it on, with its switch rechecked while detached. onCheckedChanged
        // still runs for the uncheck but does nothing, as the switch is not pressed.
        // setViewsOnPassUpdate then applies whatever action is still pending.
        if (passCode.equals("OK", true)) {
            prefs.putString2(activity, "KEY_IS_LOCKED", "IS_NOT_LOCKED")
            prefs.remove2(activity, "PASS_CODE")
            switchCompatToggle.isChecked = false
            mTableLayoutChangePass.visibility    = View.GONE
            mViewLayoutChangePassLine.visibility = View.GONE
        } else {
            switchCompatToggle.setOnCheckedChangeListener(null)
            switchCompatToggle.isChecked = true
            switchCompatToggle.setOnCheckedChangeListener(this)
            mTableLayoutChangePass.visibility    = View.VISIBLE
            mViewLayoutChangePassLine.visibility = View.VISIBLE
        }
        SessionState.getInstance()?.dirty = false
        setViewsOnPassUpdate()
    }

    private fun setDevicePassResult(passCode: String) {
        // Here "OK" in any letter case turns the custom PIN on: switch checked, change-PIN row
        // shown and KEY_IS_LOCKED set to IS_LOCKED; anything else turns it off. The switch changes
        // with its listener attached, which onCheckedChanged ignores because nothing is pressed.
        val enabled = passCode.equals("OK", true)
        switchCompatToggle.isChecked = enabled
        mTableLayoutChangePass.visibility    = if (enabled) View.VISIBLE else View.GONE
        mViewLayoutChangePassLine.visibility = if (enabled) View.VISIBLE else View.GONE
        prefs.putString2(activity, "KEY_IS_LOCKED", if (enabled) "IS_LOCKED" else "IS_NOT_LOCKED")
        SessionState.getInstance()?.dirty = false
        setViewsOnPassUpdate()
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Sub-pages
    // ─────────────────────────────────────────────────────────────────────────

    private fun showMyData() {
        // Sets its pending flag so createContentView reopens this page after view recreation, and
        // stores IS_REFRESH as true.
        isMyDataPending = true
        prefsHelper.putBoolean(activity, "IS_REFRESH", true)
        mLinearMyData.visibility   = View.VISIBLE
        mLinearSettings.visibility = View.GONE
        mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.white))
        setActionBarTitle(resources.getString(R.string.my_data))
        toolbar.isFocusable = true
        val regionName = getRegionName()
        // The description names the default region and bolds that name; for example, a string
        // ending in "stored in East" gets "East" in bold.
        tvMyDataDesc.text = boldRegion(getString(R.string.this_profile_data_is_stored_in, regionName), regionName)
    }

    private fun showSecurity() {
        isSecurityPending = true
        mLinearFingerChangePin.visibility = View.VISIBLE
        mLinearSettings.visibility        = View.GONE
        mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.white))
        setActionBarTitle(resources.getString(R.string.security))
    }

    private fun showNotifications() {
        isNotificationsPending = true
        mLinearPushNotificationEnable.visibility = View.VISIBLE
        mLinearSettings.visibility               = View.GONE
        mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.white))
        setActionBarTitle(resources.getString(R.string.notifications))
    }

    private fun showThemeSettings() {
        isThemePending = true
        mLayoutTheme.visibility    = View.VISIBLE
        mLinearSettings.visibility = View.GONE
        mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.white))
        setActionBarTitle(resources.getString(R.string.app_theme))
    }

    /**
     * Reverses showThemeSettings: it clears the flag, shows the main list, restores a bold
     * Settings title and the gray background. It requires an AppCompatActivity with a support
     * action bar, otherwise the !! throws.
     */
    fun hideThemeSettings() {
        isThemePending             = false
        mLayoutTheme.visibility    = View.GONE
        mLinearSettings.visibility = View.VISIBLE
        val title: Spannable = SpannableString(getString(R.string.settings))
        title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val appCompat = activity as AppCompatActivity?
        val supportActionBar = appCompat?.supportActionBar
        supportActionBar!!.setTitle(title)
        mLinearParentSettings.setBackgroundColor(resources.getColor(R.color.light_gray_button))
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Region Helpers
    // ─────────────────────────────────────────────────────────────────────────

    /** Makes the first occurrence of [text] in [source] bold. */
    private fun boldRegion(source: String, text: String): SpannableString {
        // Worked example: for source "Data is stored in East" and text "East", indexOf gives 18,
        // so characters 18 to 22 become bold. Only the first match is styled.
        val content = SpannableString(source)
        val start   = source.indexOf(text)
        content.setSpan(StyleSpan(Typeface.BOLD), start, start + text.length, 0)
        return content
    }

    private fun getRegionName(): String {
        // Returns the DEFAULT_REGION's display name, or an empty string when no region row or name
        // is found.
        val id = prefsHelper.getString2(activity, "DEFAULT_REGION")
        return databaseHelperDashBoardInfo.getRegionByAbbr(id)?.name ?: ""
    }

    private fun showRegionName() {
        // A CURRENT_REGION argument with a known name wins. Otherwise the default region's name is
        // shown only when more than one user-info row exists; with one row or none, the labels get
        // an empty string.
        val defaultRegion = prefs.getString2(activity, "DEFAULT_REGION")
        val region = currentRegion
        if (region != null) {
            val name = databaseHelperDashBoardInfo.getRegionByAbbr(region)?.name
            if (name != null) {
                setRegionText(name)
                return
            }
        }
        var name: String? = null
        if (databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo") > 1) {
            name = databaseHelperDashBoardInfo.getRegionByAbbr(defaultRegion)?.name
        }
        setRegionText(name ?: "")
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Claim institution
    // ─────────────────────────────────────────────────────────────────────────

    private fun openClaimInstitute() {
        // First name, last name and email are joined as a query string, passed through
        // AppUtils.encode and appended as the ui parameter of the claim URL, followed by
        // AppUtils.getUrlSuffix.
        val firstName  = prefs.getString2(activity, "USER_FIRST_NAME")
        val lastName   = prefs.getString2(activity, "USER_LAST_NAME")
        val email      = prefs.getString2(activity, "EMAIL_ID")
        val url        = WebUrls.urls.ciUrl + "&app=professionalid123&ui=" +
                AppUtils.encode("fname=$firstName&lname=$lastName&email=$email") + AppUtils.getUrlSuffix()
        AppUtils.openUrl(activity, url)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Dashboard Sync
    // ─────────────────────────────────────────────────────────────────────────

    fun refreshDashboard() {
        // isSyncPending is raised before the request, so saveSyncData later accepts the response
        // as one started here. The tokens are the ones stored for DEFAULT_REGION, and this
        // fragment is passed as listener.
        isSyncPending = true
        DashboardInteractor().syncUserData(
            activity, "professionalid123",
            AppUtils.getVersionCodeName(activity, false),
            resources.getString(R.string.app_type),
            prefsHelper.getStringForRegion(activity, "USER_TOKEN",   prefsHelper.getString2(activity, "DEFAULT_REGION")),
            prefsHelper.getStringForRegion(activity, "DEVICE_TOKEN", prefsHelper.getString2(activity, "DEFAULT_REGION")),
            this,
            prefsHelper.getString2(context, "DEFAULT_REGION")
        )
    }

    /**
     * Storage runs on a standalone CoroutineScope on Dispatchers.IO, so it is not cancelled with
     * the fragment; resetSyncPending then runs on the main thread.
     */
    private fun setSyncApiSuccessResponseData(response: DashboardResponseEvent, listener: ApiResponseListener, region: String) {
        CoroutineScope(Dispatchers.IO).launch {
            saveSyncData(response, region)
            launch(Dispatchers.Main) {
                resetSyncPending()
            }
        }
    }

    private fun saveSyncData(response: DashboardResponseEvent, region: String) {
        // The pending check ignores responses to syncs this screen did not start, and it clears
        // the flag at once, so a second delivery of the same response stores nothing. A
        // non-success status ends here after the flag is cleared.
        if (!isSyncPending) return
        isSyncPending = false
        if (!response.response.status.equals("success", true)) return

        AppUtils.showSnackbarInLayout(mCoordinatorLayout, resources.getString(R.string.card_data_refresh_completed), false)
        // Country and phone country code are written only when present; names default to empty
        // strings; phone and email are written even when null; the photo only when present.
        if (response.response.user?.country != null) {
            prefsHelper.putString2(activity, "COUNTRY_NAME", AppUtils.formatText(response.response.user?.country))
        }
        if (response.response.user?.phoneCountryShortname != null) {
            prefsHelper.putString2(activity, "COUNTRY_ALPHABETIC_CODE", response.response.user?.phoneCountryShortname)
        }
        val applicationContext = Id123Application.getInstance()!!.applicationContext
        // A null alternate-email list is stored as an empty list.
        val alternateEmails = if (response.response.user?.alternateEmails != null) {
            ArrayList(response.response.user?.alternateEmails!!)
        } else {
            ArrayList()
        }
        prefsHelper.putStringList(applicationContext, "ALTERNATE_EMAILS", alternateEmails)

        if (response.response.user?.firstName != null) {
            prefsHelper.putString2(activity, "USER_FIRST_NAME", response.response.user?.firstName)
        } else {
            prefsHelper.putString2(activity, "USER_FIRST_NAME", "")
        }
        if (response.response.user?.fullName != null) {
            prefsHelper.putString2(activity, "USER_FULL_NAME", response.response.user?.fullName)
        } else {
            prefsHelper.putString2(activity, "USER_FULL_NAME", "")
        }
        if (response.response.user?.lastName != null) {
            prefsHelper.putString2(activity, "USER_LAST_NAME", response.response.user?.lastName)
        } else {
            prefsHelper.putString2(activity, "USER_LAST_NAME", "")
        }
        prefsHelper.putString2(activity, "PHONE_NUMBER", response.response.user?.phone)
        prefsHelper.putString2(activity, "EMAIL_ID_DASHBOARD", response.response.user?.email)
        prefsHelper.putString2(activity, "EMAIL_ID", response.response.user?.email)
        if (response.response.user?.photo != null) {
            prefsHelper.putString2(activity, "USER_PROFILE_PHOTO", response.response.user?.photo)
        }

        // Device rows are cleared for the stored DEFAULT_REGION, user info is inserted for the
        // response's region, and the device list is inserted on a separate thread that is not
        // awaited.
        databaseHelperDashBoardInfo.deleteRegionRecords("iDeeDashboardDeviceInfo", prefsHelper.getString2(activity, "DEFAULT_REGION"))
        databaseHelperDashBoardInfo.insertUserInfo(response.response.user, null, region)
        object : Thread() {
            override fun run() {
                databaseHelperDashBoardInfo.insertDevices(response.response.devices, region)
            }
        }.start()

        val cards = response.response.cards
        // An empty, non-null card list deletes the region's cards and sets both no-card flags; a
        // null or non-empty list clears the no-card flag and replaces the region's cards with the
        // converted ones. Example: cards = [] takes the first branch; cards = null takes the
        // second.
        if (cards != null && cards.size == 0) {
            databaseHelperDashBoardInfo.deleteRegionRecords("iDeeDashboardCardInfo", region)
            prefsHelper.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD", true)
            prefsHelper.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD_FIRST", true)
        } else {
            prefsHelper.putBoolean(activity, "ID_CARD_WIDGETS_NO_CARD", false)
            databaseHelperDashBoardInfo.deleteRegionRecords("iDeeDashboardCardInfo", region)
            databaseHelperDashBoardInfo.insertCards(AppUtils.convertCards(response.response.cards), region)
        }
        // saveCardData receives the raw card list in both cases, after the card table has been
        // rewritten.
        AppUtils.saveCardData(response.response.cards, databaseHelperDashBoardInfo, region)
    }

    /**
     * Called on the main thread after storage finishes, and from syncSuccessCoroutine.
     */
    internal fun resetSyncPending() {
        isSyncPending = false
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Dark Mode
    // ─────────────────────────────────────────────────────────────────────────

    private fun toggleSystemDarkMode() {
        // Runs on a click on the automatic switch. If the preference exists and is false,
        // automatic mode is turned on, DARK_MODE is stored as true and both switches are checked.
        // Otherwise, including when the key is missing, automatic mode is turned off and DARK_MODE
        // is copied from the current configuration. The theme is re-applied in both cases.
        val hasSystemDefault = prefs.contains("DARK_MODE_SYSTEM_DEFAULT", requireContext())
        if (hasSystemDefault && !prefs.getBoolean2(requireActivity(), "DARK_MODE_SYSTEM_DEFAULT")) {
            prefs.putBoolean(requireActivity(), "DARK_MODE_SYSTEM_DEFAULT", true)
            prefs.putBoolean(requireActivity(), "DARK_MODE", true)
            switchDarkMode.isChecked              = true
            switchSystemDefaultDarkMode.isChecked = true
        } else {
            prefs.putBoolean(requireActivity(), "DARK_MODE_SYSTEM_DEFAULT", false)
            switchSystemDefaultDarkMode.isChecked = false
            syncDarkModeFromConfig()
        }
        AppUtils.applyTheme(prefs, requireContext())
    }

    private fun syncDarkModeFromConfig() {
        // Only NIGHT_NO and NIGHT_YES are handled; an undefined night mode leaves DARK_MODE and
        // the switch as they are.
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (night) {
            Configuration.UI_MODE_NIGHT_NO -> {
                prefs.putBoolean(requireActivity(), "DARK_MODE", false)
                switchDarkMode.isChecked = false
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                prefs.putBoolean(requireActivity(), "DARK_MODE", true)
                switchDarkMode.isChecked = true
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Device Credential Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private fun startDeviceAuth() {
        // pendingPassAction must be set before this call, as onCheckedChanged does, because the
        // biometric callbacks decide what to apply from it.
        biometricHelper.authenticate()
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Logout Request
    // ─────────────────────────────────────────────────────────────────────────

    private fun sendRequest(
        context: Context?, appName: String, version: String,
        appType: String, userToken: String?, deviceToken: String?
    ) {
        // The region sent with the logout is the CURRENT_REGION argument when present, else the
        // stored DEFAULT_REGION; this fragment is passed as listener.
        val region = currentRegion
        myDeviceInteractor.logout(
            context, appName, version, appType, userToken, deviceToken, this,
            region ?: prefs.getString2(context, "DEFAULT_REGION")
        )
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Display Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private fun setRegionText(region: String?) {
        // showRegionName always passes a non-null string, empty when no name applies, so both
        // labels stay visible and the logout row's accessibility text names the region.
        val hasRegion  = region != null
        val visibility = if (hasRegion) View.VISIBLE else View.GONE
        mTvRegion.text        = region
        mTvRegionAccount.text = region
        mTvRegion.visibility        = visibility
        mTvRegionAccount.visibility = visibility

        if (hasRegion) {
            val logoutText = getString(R.string.logout_) +
                    getString(R.string.button) +
                    getString(R.string.logged_out_region, region)
            AppUtils.setAccessibilityText(mTableLogOut, logoutText)
        }
    }

    private fun setLanguageText() {
        // Looks up the current language code in the code array and shows the name at the same
        // index; a code not in the array leaves the label and accessibility text unchanged.
        // Example: a code at index 2 of locale_values shows locale_names[2].
        val langCode = LanguageHelper.getLanguage(requireContext())
        val idx      = mLanguageArrayListValue.indexOf(langCode)
        if (idx == -1) return
        mSelectedLang.text = mLanguageArrayList[idx]
        AppUtils.setAccessibilityText(
            mTableLanguage,
            getString(R.string.language) + getString(R.string.button) + getString(R.string.selected_language) + mSelectedLang.text
        )
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Events
    // ─────────────────────────────────────────────────────────────────────────

    @Subscribe
    fun onDashboardDataErrorEvent(event: DashboardErrorEvent?) {
        // As Otto handlers, these methods run only while this fragment is registered on a bus.
        // Every dashboard error ends with onFinish; isSyncPending stays set, so it is cleared only
        // by onResume or a later response.
        onFinish()
        if (event!!.errorCode == "ENO01") {
        }
    }

    @Subscribe
    fun onDashboardDataResponseEvent(mDashboardResponseEvent: DashboardResponseEvent) {
        // The event's origin names the region the sync was for and is passed down as the storage
        // region.
        val region = mDashboardResponseEvent.origin
        setSyncApiSuccessResponseData(mDashboardResponseEvent, this, region)
    }

    @Subscribe
    fun onLogoutAfterErrorEvent(myDeviceErrorEvent: MyDeviceErrorEvent) {
        try {
            // For codes in ErrorMessages.blockedCodes, AppUtils.handleSessionError takes over when
            // SUCCESS_DASHBOARD is non-empty; otherwise, and for all other codes, the message
            // mapped from assets is shown in a snackbar. The failure is then logged with that
            // mapped message as cause; any exception is reported instead.
            if (ErrorMessages().blockedCodes.contains(myDeviceErrorEvent.errorCode)) {
                if (prefs.getString2(activity, "SUCCESS_DASHBOARD").length > 0) {
                    AppUtils.handleSessionError(
                        activity, prefs, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage, mCoordinatorLayout
                    )
                } else {
                    val message = ErrorMessages.getJsonErrorMsgFromAsset(activity, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage)
                    AppUtils.showSnackbarInLayout(mCoordinatorLayout, message, true)
                }
            } else {
                val message = ErrorMessages.getJsonErrorMsgFromAsset(activity, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage)
                AppUtils.showSnackbarInLayout(mCoordinatorLayout, message, true)
            }
            failureEventParams["status"] = "failure"
            failureEventParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                activity, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage
            )
            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_LOGOUT, failureEventParams)
        } catch (e: Exception) {
            Logger.report(e)
        }
    }

    @Subscribe
    fun onLogoutAfterResponseEvent(myDeviceResponseEvent: MyDeviceResponseEvent) {
        // A non-success status returns before anything changes. On success all of the app's
        // notifications are cancelled; with more than one user-info row only one region is signed
        // out, otherwise AppUtils.onLogout runs a full logout.
        if (!myDeviceResponseEvent.logoutDataResponse!!.status.equals("success", true)) return
        try {
            // The literal "notification" is the Context.NOTIFICATION_SERVICE name.
            val manager = requireActivity().getSystemService("notification") as NotificationManager
            Objects.requireNonNull(manager)
            manager.cancelAll()
            if (databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo") > 1) {
                // The signed-out region is the CURRENT_REGION argument, else DEFAULT_REGION; its
                // SSO rows are deleted before AppUtils.onRegionLogout runs.
                val region = currentRegion
                if (region != null) {
                    databaseHelperDashBoardInfo.deleteSsoByRegion(region)
                    AppUtils.onRegionLogout(activity, myDeviceResponseEvent.logoutDataResponse!!.message, prefs, region)
                } else {
                    databaseHelperDashBoardInfo.deleteSsoByRegion(prefs.getString2(activity, "DEFAULT_REGION"))
                    AppUtils.onRegionLogout(
                        activity, myDeviceResponseEvent.logoutDataResponse!!.message, prefs,
                        prefs.getString2(activity, "DEFAULT_REGION")
                    )
                }
                SessionState.getInstance()!!.isRegionLoggedOut = true
                // When opened for a specific region, the stored CURRENT_REGION pref is removed and
                // the top back-stack entry is popped; the region label is then recomputed.
                if (currentRegion != null) {
                    prefs.remove2(activity, "CURRENT_REGION")
                    requireActivity().supportFragmentManager.popBackStack()
                }
                showRegionName()
            } else {
                AppUtils.onLogout(activity, myDeviceResponseEvent.logoutDataResponse!!.message, prefs, true)
            }
            // Success analytics carry the device id, and the tracker is reset afterwards.
            successEventParams["device-id"] = DeviceIdProvider().getDeviceId(activity)
            successEventParams["status"] = "success"
            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_LOGOUT, successEventParams)
            AnalyticsTracker.reset()
        } catch (e: Exception) {
            Logger.report(e)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    override fun onResume() {
        // Clearing isSyncPending on each resume drops any refresh started before it, so a response
        // arriving afterwards is not stored.
        super.onResume()
        isSyncPending = false
    }

    override fun onDestroy() {
        // CURRENT_REGION is written as an empty string before super.onDestroy. The badge refresh
        // and title reset need an attached DashboardNativeActivity; any other case throws and is
        // logged.
        prefs.putString2(activity, "CURRENT_REGION", "")
        super.onDestroy()
        try {
            (activity as DashboardNativeActivity).refreshBadgeCounts()
            requireActivity().setTitle(getString(R.string.dashboard))
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Companion — state shared across fragment instances
    // ─────────────────────────────────────────────────────────────────────────

    companion object {
        /**
         * Lock mode last applied, which this class sets only to CUSTOM, DEVICE or NONE. Living in
         * the companion, it is shared by all instances and survives fragment recreation while the
         * PIN screen is in front.
         */
        var currentPassMode: ActionType = ActionType.NONE
        /**
         * Requested change waiting for the PIN screen or biometric result; setViewsOnPassUpdate
         * reads it and resets it to NONE.
         */
        var pendingPassAction: ActionType = ActionType.NONE

        // The names the passcode screen reads and sets it under
        var passAction: ActionType
            get() = pendingPassAction
            set(value) { pendingPassAction = value }
        val passMode: ActionType get() = pendingPassAction
        var settingsTitle = "Settings"

        /** The back-stack name the settings screen is opened under. */
        fun getTag(): String = settingsTitle

        // Sub-page that was open, reopened when the view is recreated.
        var isSecurityPending = false
        /**
         * hideThemeSettings resets isThemePending; the other flags are set to true by their show
         * methods and are not reset in this class.
         */
        var isMyDataPending = false
        var isNotificationsPending = false
        private var isThemePending = false
    }
}

/**
 * Resets the given fragment's pending-sync flag from outside the class.
 */
internal fun syncSuccessCoroutine(fragment: SettingsFragment) {
    fragment.resetSyncPending()
}

/**
 * Stores the synced dashboard info, with the photo as PNG bytes when one is present.
 */
class DashboardSaveThread(private val event: SyncSuccessEvent, private val fragment: SettingsFragment, private val key: String) :
    Thread() {
    /**
     * Runs on its own thread, so downloading the photo and encoding it as PNG stay off the
     * caller's thread; key goes where saveSyncData passes the region.
     */
    override fun run() {
        if (event.response.user?.photo != null) {
            fragment.databaseHelperDashBoardInfo.insertUserInfo(event.response.user,AppUtils.bitmapToPngBytes(
                AppUtils.downloadBitmap(event.response.user?.photo)),key)
        } else {
            fragment.databaseHelperDashBoardInfo.insertUserInfo(event.response.user,null,key)
        }
    }
}
