/*
 * Runs the welcome screen, where the user picks log in, register, an email or QR invite, or
 * contact sales, and it hosts the fragments placed in R.id.FragmentContainer over that screen.
 * onCreate binds the views, wires the click, toolbar and back-stack listeners, registers the
 * device with RegistrationService and starts a background thread that collects device info. This
 * activity is the registration ProgressListener, so onPrepare and onFinish show and dismiss the
 * loading dialog. Region data arrives as Otto bus events, delivered only between onResume and
 * onPause, and is stored through dbHelper. Login and register actions go ahead only once dbHelper
 * holds at least one region; otherwise they call registerDevice again.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.os.SystemClock
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat

import com.camera.overlay.CameraOverlayActivity

import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls

import app.analytics.AnalyticsTracker

import app.dashboard.db.DashboardDatabase as DatabaseHelperDashBoardInfo

import app.prefs.SecurePreferences

import app.region.ErrorCodeHolder
import app.region.RegionListFragment
import app.region.RegionsDataHolder
import app.region.RegistrationService

import app.card2.AddRequestFragment
import app.card2.CardCreationSuccessFragment
import app.card2.CardDetailFormFragment
import app.card2.CardEditFragment
import app.card2.CardFeedbackTermsFragment
import app.card2.CardFormFragment2
import cards.CardSelectionFragment
import app.card2.CardTemplateListFragment
import app.card2.DeepLinkNavigationFragment
import app.card2.EditPhoneFragment
import app.card2.FilterFragment
import app.card2.FragmentDigitalSignature
import app.card2.GetHelpFragment
import app.card2.OrganisationSearchFragment
import app.card2.OrganisationSearchFragment2
import app.card2.TermsConditionsFragment

import app.settings.AboutFragment
import app.settings.AddPhoneFragment
import app.settings.AppStatsFragment
import app.settings.InfoWebViewFragment
import app.settings.MyDevicesFragment
import app.settings.SettingsFragment

import app.email.AddAlternateEmailFragment
import app.email.ProfileFragment

import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppDialogs
import app.util.AppState
import app.util.AppUtils
import com.dorbedex.dorbedex.AppState as AppSession
import app.util.ClickListener
import app.util.CountryRepository
import app.util.DeviceIdProvider
import app.util.EncryptionHelper
import app.util.LanguageHelper
import app.util.LoadingDialog
import app.util.PermissionRequester

import io.id123.professionalid.R

import security.RootDetector

import location.LocationHelper

import logging.Logger

import com.squareup.otto.Subscribe

import model.Organization

/**
 * Welcome activity that implements View.OnClickListener for its own buttons and receives
 * registration progress callbacks. The static helpers in the companion object take the activity as
 * a parameter and read or write its private fields directly.
 */
class WelcomeAddIdCard : AppCompatActivity(), ProgressListener, View.OnClickListener {

    /**
     * Settings store read and written through getString2 and putString2 with keys such as
     * "EMAIL_ID", "DEFAULT_REGION" and "SUCCESS_DASHBOARD".
     */
    private val prefs = SecurePreferences()
    private val registrationService = RegistrationService()
    private val encryptionHelper = EncryptionHelper()
    /**
     * Key-value payload sent with the device info analytics event. It is filled on the background
     * thread that collectDeviceInfo starts, not on the main thread.
     */
    private val deviceInfo = HashMap<String, Any>()

    private lateinit var tRegisterButton: TextView
    private lateinit var tLoginButton: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var mImageViewMenuIcon: ImageView
    private lateinit var mImageViewAppIcon: ImageView
    private lateinit var mTextViewAppName: TextView
    private lateinit var mTextViewDigitalIdCards: TextView
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var layoutId123Logo: LinearLayout
    private lateinit var mTextContactSales: TextView
    private lateinit var tvDontHaveAcc: TextView
    private lateinit var mTvSignIn: TextView
    private lateinit var mTextViewCreateAccountMustHaveReceived: TextView
    private lateinit var mTextRegisterLearn: TextView
    private lateinit var mTextIdCards: TextView
    private lateinit var mRelativeLayoutLogin: RelativeLayout
    private lateinit var mRelativeLayoutRegister: RelativeLayout
    private lateinit var mRelativeReceivedEmailInvite: RelativeLayout
    private lateinit var mRelativeLayoutContactSales: RelativeLayout
    private lateinit var mRelativeQRInvite: RelativeLayout
    private lateinit var mClEmailInvite: ConstraintLayout
    private lateinit var mClQrInvite: ConstraintLayout
    private lateinit var mClRegisterAccount: ConstraintLayout
    private lateinit var mClContactSales: ConstraintLayout
    private lateinit var mLayoutWelcomeMenu: LinearLayout
    private lateinit var relativeLayoutParent: RelativeLayout
    private lateinit var mLinearLayoutParent: LinearLayout
    private lateinit var mProgressDialogBox: LoadingDialog

    /**
     * Stays null if getInstance throws a NullPointerException in onCreate. Every later use goes
     * through !!, and each of those call sites sits inside a try block that logs the exception.
     */
    private var dbHelper: DatabaseHelperDashBoardInfo? = null
    /**
     * Set to true by the register buttons when no regions are stored yet, just before registration
     * is started again.
     */
    private var registerPending = false
    /**
     * Set to true by the login buttons when no regions are stored yet, just before registration is
     * started again.
     */
    private var loginPending = false
    /**
     * Time of the last accepted click, in SystemClock.elapsedRealtime milliseconds. All the
     * debounced buttons share this one value, so a tap on one of them also blocks a different
     * debounced button for the next second.
     */
    private var lastClickTime: Long = 0
    /**
     * Gates the toolbar navigation click. Only setToolbarState changes it.
     */
    private var navigationEnabled = false
    /**
     * Set when the widget intent opens the directory search. onBackPressed reads it and clears it
     * again.
     */
    private var fromWidgets = false

    companion object {
        private var TAG = "WelcomeAddIdCard"
        /**
         * Runs on the thread that collectDeviceInfo starts. It first checks RootDetector and, on a
         * rooted device, posts the warning dialog with runOnUiThread, because a dialog cannot be
         * built off the main thread. It then fills deviceInfo and logs it as one analytics event.
         * The rooted check does not stop the event from being sent.
         */
        private fun collectDeviceInfoWorker(card: WelcomeAddIdCard) {
            val rootDetector = RootDetector(card)
            if (rootDetector.isDeviceRooted()) {
                AppState.ratingShown = rootDetector.isDeviceRooted()
                card.runOnUiThread { showRootedDeviceWarning(card) }
            }

            card.deviceInfo["device-uuid"] = "android_id"
            card.deviceInfo["country-locale"] = card.resources.configuration.locale.country

            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_DEVICE_INFO, card.deviceInfo)
        }

        /**
         * Shows a one-button dialog with the warning and rooted-device strings. Every
         * ActionCallback method is empty, so closing the dialog only dismisses it.
         */
        private fun showRootedDeviceWarning(card: WelcomeAddIdCard) {
            AppDialogs(
                card,
                card.resources.getString(R.string.warning),
                card.resources.getString(R.string.rooted_phone_device),
                card.resources.getString(R.string.ok),
                object : ActionCallback {
                    override fun onResult(
                        selectId: Int, selectData: String, selectDataUrl: String, organization: Organization
                    ) {
                    }

                    override fun onDone() {}
                    override fun onCancel() {}
                    override fun onMessage(message: CharSequence) {}
                }
            )
        }

        /**
         * Back navigation from the toolbar works only while setToolbarState(true) is in effect.
         * Otherwise the tap is ignored.
         */
        private fun onToolbarNavigationClick(card: WelcomeAddIdCard, v: View) {
            if (card.navigationEnabled) {
                card.onBackPressed()
            }
        }

        /**
         * Called by the fragment manager after every back-stack change, so the toolbar and header
         * always follow the fragment now on top of R.id.FragmentContainer. A null fragment,
         * meaning the bare welcome screen, is not any of the listed types, so it takes the visible
         * branch.
         */
        private fun onBackStackChanged(card: WelcomeAddIdCard) {
            val fragment = card.supportFragmentManager.findFragmentById(R.id.FragmentContainer)
            card.updateActionBarForFragment()
            // The welcome header is shown only when none of these screens is on top
            if (fragment !is AboutFragment && fragment !is InfoWebViewFragment &&
                fragment !is OrganisationSearchFragment2 && fragment !is TermsConditionsFragment &&
                fragment !is FilterFragment && fragment !is OrganisationSearchFragment &&
                fragment !is FragmentDigitalSignature && fragment !is CardDetailFormFragment &&
                fragment !is CardCreationSuccessFragment && fragment !is CardSelectionFragment &&
                fragment !is CardTemplateListFragment && fragment !is AppStatsFragment &&
                fragment !is CardFeedbackTermsFragment && fragment !is RegionListFragment &&
                fragment !is CardEditFragment && fragment !is CardFormFragment2 &&
                fragment !is AddRequestFragment && fragment !is GetHelpFragment
            ) {
                card.mImageViewMenuIcon.visibility = View.GONE
                card.mTextIdCards.visibility = View.VISIBLE
                card.mTvSignIn.visibility = View.VISIBLE
                card.mLayoutWelcomeMenu.visibility = View.VISIBLE
            } else {
                card.mImageViewMenuIcon.visibility = View.GONE
                card.mTextIdCards.visibility = View.GONE
                card.mTvSignIn.visibility = View.GONE
                card.mLayoutWelcomeMenu.visibility = View.GONE
            }
        }
    }

    /**
     * Stores the intent with setIntent, so the requestCode property reads the newest intent's
     * extras. It then looks for the "FROM_WIDGETS_PENDING_INTENT" extra.
     */
    private fun handleIntent(intent: Intent) {
        setIntent(intent)
        if (intent.extras != null) {
            val fromWidget = intent.extras!!.getString("FROM_WIDGETS_PENDING_INTENT")
            if (fromWidget != null && "professionalid123".equals(
                    "id123", ignoreCase = true
                ) && fromWidget.equals("FROM_WIDGETS", ignoreCase = true)
            ) {
                setToolbarState(true)
                fromWidgets = true
                AppUtils.replaceFragment(OrganisationSearchFragment2(), this, "Search Directory")
            }
        }
    }

    /**
     * This must run before onPrepare. mProgressDialogBox is lateinit, and the !! throws if show
     * returns null.
     */
    override fun onStart2() {
        mProgressDialogBox = LoadingDialog.show(this)!!
    }

    /**
     * Wraps the base context with the language stored by LanguageHelper before the activity's
     * resources are created, so every later string lookup uses that language.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase, LanguageHelper.getLanguage(newBase)))
    }

    /**
     * Dismisses only while the dialog is showing and the activity is not destroyed. Any exception
     * is swallowed, including one from an unset mProgressDialogBox.
     */
    override fun onFinish() {
        try {
            if (mProgressDialogBox.isShowing && !isDestroyed) {
                mProgressDialogBox.dismiss()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Registration progress callback. It relies on mProgressDialogBox having been set by onStart2;
     * if it was not, the access throws UninitializedPropertyAccessException.
     */
    override fun onPrepare() {
        mProgressDialogBox.show()
    }

    /**
     * The try only guards creating and starting the thread. An exception thrown inside
     * collectDeviceInfoWorker is not caught here.
     */
    private fun collectDeviceInfo() {
        try {
            Thread { WelcomeAddIdCard.collectDeviceInfoWorker(this) }.start()
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Gathers the version name, the app type resource and the device id, then passes an empty
     * string as the app key to registerWithService.
     */
    private fun registerDevice() {
        val appVersion = AppUtils.getVersionCodeName(this, false)
        val appType = resources.getString(R.string.app_type)
        val deviceId = DeviceIdProvider().getDeviceId(this)
        registerWithService(
            this, "professionalid123", appVersion, appType, "", deviceId
        )
    }

    /**
     * Forwards to RegistrationService.registerUser, adding an empty string after appKey and this
     * activity as the ProgressListener.
     */
    private fun registerWithService(
        context: Context,
        appId: String,
        appVersion: String,
        appType: String,
        appKey: String,
        deviceId: String
    ) {
        registrationService.registerUser(
            context, appId, appVersion, appType,
            appKey, "", deviceId, this
        )
    }

    /**
     * Computed on every read from the current intent. It returns 0 when there are no extras, when
     * the key is missing (Bundle.getInt defaults to 0) or when the read throws. For example, a
     * launch with REQUEST_CODE 26 makes the login and register buttons start their activity for a
     * result.
     */
    private val requestCode: Int
        get() {
            try {
                if (intent.extras != null) {
                    return intent.extras!!.getInt("REQUEST_CODE")
                }
            } catch (e: Exception) {
            }
            return 0
        }

    /**
     * The two request-code checks run before the loop and do not stop it. A matching result is
     * still forwarded to any listed fragment that is currently added.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On success, pops the top fragment, clears isHidden on the shared session if one exists,
        // and restarts DashboardNativeActivity as a new task.
        if (requestCode == 37 && resultCode == RESULT_OK) {
            supportFragmentManager.popBackStack()
            val state = AppSession.instance
            state?.isHidden = false
            AppUtils.startActivityClearTask(
                this, DashboardNativeActivity::class.java, null, false
            )
        }
        // On success, pops the top fragment, clears isHidden and closes this activity instead of
        // opening the dashboard.
        if (requestCode == 26 && resultCode == RESULT_OK) {
            supportFragmentManager.popBackStack()
            val state = AppSession.instance
            state?.isHidden = false
            finish()
        }
        // The fragments are not started by this activity, so their results arrive here. Only the
        // listed fragment types get the result passed on.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is MyDevicesFragment || fragment is SettingsFragment ||
                fragment is ProfileFragment || fragment is AddPhoneFragment ||
                fragment is CardFormFragment2 || fragment is CardEditFragment ||
                fragment is EditPhoneFragment || fragment is CardDetailFormFragment ||
                fragment is CardCreationSuccessFragment || fragment is CardSelectionFragment ||
                fragment is FilterFragment || fragment is OrganisationSearchFragment2 ||
                fragment is AddAlternateEmailFragment || fragment is DeepLinkNavigationFragment ||
                fragment is GetHelpFragment
            ) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Otto handler for a failed regions request. Whatever the error code, it shows the
     * no-connection toast.
     */
    @Subscribe
    fun onGetRegionsErrorServerEvent(errorCodeHolder: ErrorCodeHolder?) {
        AppUtils.showToast(getString(R.string.no_internet_connection), this, true)
    }

    /**
     * Otto handler for received regions. It stores them, then sets DEFAULT_REGION from the device
     * locale. If the abbreviation matches no stored region, the exception is logged and
     * DEFAULT_REGION keeps its previous value.
     */
    @Subscribe
    fun onGetRegionsSuccessServerEvent(regionsDataHolder: RegionsDataHolder?) {
        try {
            // Throws and is logged if dbHelper or the holder is null, and nothing is stored.
            dbHelper!!.insertRegions(regionsDataHolder!!.regionsDataResponse.getRegions())
            // The device locale country is mapped to a region short code. The matching stored
            // region becomes the default.
            val region = CountryRepository().getRegionShortCode(
                this, resources.configuration.locale.country
            )
            prefs.putString2(
                this, "DEFAULT_REGION",
                dbHelper!!.getRegionByAbbr(region).abbr
            )
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Called directly from onCreate as well, so the launch intent and any later intents both go
     * through handleIntent.
     */
    protected override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Unregisters from the bus, so region events arriving while paused are not delivered. It also
     * hides both parts of the email selection popup so it is not open when the screen returns.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getBus().unregister(this)
        relativeLayoutParent.visibility = View.GONE
        mLinearLayoutParent.visibility = View.GONE
    }

    /**
     * Handles three request codes: 7 for storage or photo access, 8 for the camera and 9 for
     * location. Each code has the same three outcomes. If every permission was granted, the action
     * runs. If one was denied with no rationale, a dialog offers the app settings screen. If a
     * rationale is due, the permission is requested again through PermissionRequester.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The same message is used by the settings dialog and by the re-request prompt below.
        if (requestCode == 7) {
            val fragment = supportFragmentManager
                .findFragmentById(R.id.FragmentContainer)
            val isCardDetails = fragment is CardDetailFormFragment
            // The storage message is chosen only when CardDetailFormFragment is on top and the
            // session's isChecked is true. Every other case gets the photo message.
            val permissionMessage = if (isCardDetails) {
                val state = AppSession.instance!!
                if (state.isChecked) {
                    resources.getString(R.string.here_needs_read_and_write_storage_permission)
                } else {
                    resources.getString(R.string.this_permission_is_required_in_order_to_select_a_photo)
                }
            } else {
                resources.getString(R.string.this_permission_is_required_in_order_to_select_a_photo)
            }

            // Granted only when every permission is granted; a denied one stops the scan
            var permissionDenied = false
            var permissionGranted = false
            // For example, with two permissions where the first was granted and the second was
            // denied permanently, the first iteration sets permissionGranted and the second sets
            // permissionDenied, so the settings dialog is shown. An empty permissions array leaves
            // both flags false and leads to the re-request.
            for (permission in permissions) {
                // A true rationale means the user denied the permission but can still be asked.
                // The loop stops with both flags false, so the code falls through to
                // PermissionRequester.
                val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                if (showRationale) {
                    permissionGranted = false
                    break
                } else {
                    val permissionResult = ContextCompat.checkSelfPermission(this, permission)
                    // PackageManager.PERMISSION_GRANTED is 0, so any other value means the
                    // permission is not held.
                    if (permissionResult != 0) {
                        permissionDenied = true
                        break
                    }
                    permissionGranted = true
                }
            }
            // After the grant, the image picker opens only when the card details form is on top.
            // With any other fragment, nothing else happens.
            if (permissionGranted) {
                if (isCardDetails) {
                    AppUtils.pickImage(this, 1)
                    return
                } else {
                    return
                }
            } else if (permissionDenied) {
                // Both text buttons are wired to the callback. Only onCancel does anything: it
                // opens this app's system details settings page, where the user can grant the
                // permission by hand.
                AppDialogs(
                    this,
                    resources.getString(R.string.need_multiple_permissions),
                    permissionMessage,
                    resources.getString(R.string.give_permission),
                    resources.getString(R.string.cancel),
                    object : ActionCallback {
                        override fun onResult(i: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                        }

                        override fun onMessage(charSequence: CharSequence) {
                        }

                        override fun onCancel() {
                            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + this@WelcomeAddIdCard.packageName))
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            this@WelcomeAddIdCard.startActivity(intent)
                        }

                        override fun onDone() {
                        }
                    })
            } else {
                // Requests the storage permission set again with request code 7, so the answer
                // comes back to the same branch.
                PermissionRequester(
                    AppState.READ_STORAGE_PERMISSIONS, 7, this, true,
                    getString(R.string.grant_photo_access), permissionMessage,
                    object : ClickListener {
                        override fun onClose() {
                        }
                    })
            }
        } else if (requestCode == 8) {
            // Camera branch. It uses the same loop and three outcomes as the storage branch above.
            var permissionDenied = false
            var permissionGranted = false
            for (permission in permissions) {
                val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                if (showRationale) {
                    permissionGranted = false
                    break
                } else {
                    val permissionResult = ContextCompat.checkSelfPermission(this, permission)
                    if (permissionResult != 0) {
                        permissionDenied = true
                        break
                    }
                    permissionGranted = true
                }
            }
            // With the camera permission granted, CameraOverlayActivity starts for a result with
            // request code 2.
            if (permissionGranted) {
                AppUtils.startActivityForResultSimple(
                    this, CameraOverlayActivity::class.java,
                    2, true
                )
                return
            } else if (permissionDenied) {
                // The callback's onCancel opens this app's system details settings page. The other
                // callback methods do nothing.
                AppDialogs(
                    this, resources.getString(R.string.grant_camera_access),
                    resources.getString(R.string.here_needs_camera_scanner_permission),
                    resources.getString(R.string.give_permission),
                    resources.getString(R.string.cancel),
                    object : ActionCallback {
                        override fun onResult(i: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                        }

                        override fun onMessage(charSequence: CharSequence) {
                        }

                        override fun onCancel() {
                            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + this@WelcomeAddIdCard.packageName))
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            this@WelcomeAddIdCard.startActivity(intent)
                        }

                        override fun onDone() {
                        }
                    })
            } else {
                // Asks for the camera permissions again with code 8, so the answer returns to this
                // branch.
                PermissionRequester(
                    AppState.CAMERA_PERMISSIONS, 8, this, true,
                    getString(R.string.grant_camera_access),
                    getString(R.string.here_needs_camera_scanner_permission),
                    object : ClickListener {
                        override fun onClose() {
                        }
                    })
            }
        } else if (requestCode == 9) {
            // Location branch. It uses the same loop and three outcomes as the storage branch
            // above.
            var permissionDenied = false
            var permissionGranted = false
            for (permission in permissions) {
                val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                if (showRationale) {
                    permissionGranted = false
                    break
                } else {
                    val permissionResult = ContextCompat.checkSelfPermission(this, permission)
                    if (permissionResult != 0) {
                        permissionDenied = true
                        break
                    }
                    permissionGranted = true
                }
            }
            // The coordinates are stored only if LocationHelper already has a location. If it has
            // none, nothing is written and the method returns.
            if (permissionGranted) {
                val locationHelper = LocationHelper(this)
                if (locationHelper.hasLocation()) {
                    // Shared slots read elsewhere. Index 0 holds the latitude and index 1 the
                    // longitude.
                    AppUtils.sValues[0] = locationHelper.latitude
                    AppUtils.sValues[1] = locationHelper.longitude
                }
                return
            } else if (permissionDenied) {
                // The callback's onCancel opens this app's system details settings page. The other
                // callback methods do nothing.
                AppDialogs(
                    this,
                    resources.getString(R.string.need_multiple_permissions),
                    resources.getString(R.string.here_needs_location_permission),
                    resources.getString(R.string.give_permission),
                    resources.getString(R.string.cancel),
                    object : ActionCallback {
                        override fun onResult(i: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                        }

                        override fun onMessage(charSequence: CharSequence) {
                        }

                        override fun onCancel() {
                            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this@WelcomeAddIdCard.packageName))
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            this@WelcomeAddIdCard.startActivity(intent)
                        }

                        override fun onDone() {
                        }
                    })
            } else {
                val locationPermissions = AppState.LOCATION_PERMISSIONS
                val integer = 9
                // Asks for the location permissions again with code 9. When the prompt is closed
                // and device location services are off, a dialog asks the user to turn them on.
                PermissionRequester(
                    locationPermissions, integer, this, true,
                    getString(R.string.need_multiple_permissions),
                    resources.getString(R.string.here_needs_location_permission),
                    object : ClickListener {
                        override fun onClose() {
                            if (!AppUtils.isLocationEnabled(this@WelcomeAddIdCard)) {
                                AppUtils.showLocationDialog(this@WelcomeAddIdCard)
                            }
                        }
                    })
            }
        }
    }

    /**
     * Clears the session's busy flag and registers with the bus, so the Otto handlers receive
     * events only while the activity is resumed. The !! throws if the AppSession instance is null.
     */
    override fun onResume() {
        super.onResume()
        val state = AppSession.instance!!
        state.isBusy = false
        EventBus.getBus().register(this)
    }

    /**
     * Order matters here. bindViews must run before setupClickListeners and before any code that
     * touches the lateinit views. onNewIntent relies on the toolbar that bindViews sets.
     * registerDevice runs last, after the toolbar and the back-stack listener are in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.startWidgetsService(this)
        resetAppState()
        AppUtils.disableScreenshots(this)
        setContentView(R.layout.activity_welcome_id_addcard)

        try {
            // On a NullPointerException, dbHelper stays null. The later region checks then throw
            // inside their try blocks and are only logged.
            dbHelper = DatabaseHelperDashBoardInfo.getInstance(applicationContext)
        } catch (e: NullPointerException) {
            Logger.withTag(TAG).logDebug("Failed to get instance of DatabaseHelperDashBoardInfo")
        }

        // The policy is built before any detection is added, so an empty VM policy is installed
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()

        bindViews()
        setupClickListeners()
        val intent = intent
        // Sends the launch intent through the same path as later intents, so opening from a widget
        // and receiving a new intent are handled the same way.
        onNewIntent(intent)
        setupToolbar()
        toolbar.setNavigationOnClickListener { WelcomeAddIdCard.onToolbarNavigationClick(this, it) }
        // From here on, every fragment push or pop calls onBackStackChanged, which updates the
        // toolbar and the header.
        supportFragmentManager.addOnBackStackChangedListener { WelcomeAddIdCard.onBackStackChanged(this) }
        AppUtils.checkStateBundle(this, prefs)
        registerDevice()
        // Runs after registerDevice has been called. Collection continues on its own thread, so
        // onCreate does not wait for the rooted check or the analytics event.
        collectDeviceInfo()
    }

    /**
     * Sets both the current and the last mode to NONE each time the activity is created.
     */
    private fun resetAppState() {
        AppState.currentMode = AnalyticsEvent.NONE
        AppState.lastMode = AnalyticsEvent.NONE
    }

    /**
     * Looks up every lateinit view and sets the accessibility descriptions. Each description joins
     * a label, a subtitle and a role word such as the button string, so a screen reader reads the
     * whole card as one control.
     */
    private fun bindViews() {
        tRegisterButton = findViewById(R.id.register_button)
        tLoginButton = findViewById(R.id.login_button)
        toolbar = findViewById(R.id.toolbar)
        mImageViewMenuIcon = findViewById(R.id.menu_icon)
        mImageViewAppIcon = findViewById(R.id.app_icon)
        mTextViewAppName = findViewById(R.id.app_name_text)
        mTextViewDigitalIdCards = findViewById(R.id.digital_id_cards_text)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        layoutId123Logo = findViewById(R.id.layout_id123_logo)
        mTextContactSales = findViewById(R.id.text_contact_sales)
        mTvSignIn = findViewById(R.id.txtSignIn)
        AppUtils.setAccessibilityDescription(
            mTvSignIn,
            this.getString(R.string.log_in) + this.getString(R.string.button)
        )

        mTextViewCreateAccountMustHaveReceived = findViewById(R.id.tvRegisterAccountSubLabel)
        mTextRegisterLearn = findViewById(R.id.text_register_learn)
        mTextIdCards = findViewById(R.id.text_id_cards)

        if (!"professionalid123".equals(
                "id123", ignoreCase = true
            )
        ) {
            mTextIdCards.text = getString(R.string.app_name)
        }

        // Marks the title as an accessibility heading, so screen-reader users can jump straight to
        // it.
        ViewCompat.setAccessibilityHeading(mTextIdCards, true)
        mRelativeLayoutLogin = findViewById(R.id.relative_parent_login)
        mRelativeLayoutRegister = findViewById(R.id.relative_parent_register)
        mRelativeReceivedEmailInvite =
            findViewById(R.id.relative_received_an_email_invite)
        mRelativeLayoutContactSales =
            findViewById(R.id.relative_parent_contact_sales)

        mRelativeQRInvite = findViewById(R.id.relative_scan_qr)
        mClEmailInvite = findViewById(R.id.cl_received_an_email_invite)
        mClQrInvite = findViewById(R.id.cl_qr_invite)
        mClRegisterAccount = findViewById(R.id.cl_register_account)
        mClContactSales = findViewById(R.id.cl_contact_sales)

        mLayoutWelcomeMenu = findViewById(R.id.layout_welcome_menu)
        relativeLayoutParent = findViewById(R.id.relative_email_selection_popup)
        mLinearLayoutParent = findViewById(R.id.linear_email_selection_popup)

        AppUtils.setAccessibilityDescription(
            mRelativeReceivedEmailInvite,
            "${this.getString(R.string.received_an_email_invite)} " + "${this.getString(R.string.welcome_go_back_to_the_email)} " + this.getString(
                R.string.email
            ) + this.getString(R.string.button)
        )

        AppUtils.setAccessibilityDescription(
            mRelativeQRInvite,
            "${this.getString(R.string.qr_invite_label)} " + "${this.getString(R.string.scan_qr_to_begin)} " + this.getString(
                R.string.scan
            ) + this.getString(R.string.button)
        )

        AppUtils.setAccessibilityDescription(
            mRelativeLayoutLogin,
            this.getString(R.string.log_in) + this.getString(R.string.button)
        )

        AppUtils.setAccessibilityDescription(
            mRelativeLayoutRegister,
            "${this.getString(R.string.welcome_dont_have_an_account)} " + "${this.getString(R.string.welcome_create_an_account_for_free)} " + this.getString(
                R.string.register
            ) + this.getString(R.string.button)
        )

        AppUtils.setAccessibilityDescription(
            mRelativeLayoutContactSales,
            "${this.getString(R.string.welcome_looking_to_issue_id_cards)} " + "${this.getString(R.string.welcome_request_access_to_the_id_management_system)} " + this.getString(
                R.string.contact_sales
            ) + this.getString(R.string.link)
        )

        tvDontHaveAcc = findViewById(R.id.tv_dont_have_acc)
        if (!"professionalid123".equals(
                "id123",
                ignoreCase = true
            )
        ) {
            mClRegisterAccount.visibility = View.VISIBLE
            mTextViewCreateAccountMustHaveReceived.text =
                resources.getString(R.string.welcome_you_must_receive_card_invitation_email)
            mTextRegisterLearn.text =
                resources.getString(R.string.welcome_learn_more)
        }

        // The span covers from index 0 to the full length, so the whole appended login text is
        // underlined. append keeps any text that txtSignIn already has from the layout and adds
        // this after it.
        val signInSpannable = SpannableString(getString(R.string.log_in))
        signInSpannable.setSpan(UnderlineSpan(), 0, signInSpannable.length, 0)
        mTvSignIn.append(signInSpannable)
    }

    /**
     * Both branches set a white toolbar and hide the menu icon. The only difference is
     * navigationEnabled, which decides whether toolbar navigation calls onBackPressed.
     */
    private fun setToolbarState(showCancel: Boolean) {
        if (showCancel) {
            toolbar.setBackgroundColor(
                ResourcesCompat
                    .getColor(this.resources, R.color.white, null)
            )
            mImageViewMenuIcon.visibility = View.GONE
            navigationEnabled = true
        } else {
            toolbar.setBackgroundColor(
                ResourcesCompat
                    .getColor(this.resources, R.color.white, null)
            )
            mImageViewMenuIcon.visibility = View.GONE
            navigationEnabled = false
        }
    }

    /**
     * Applies one importance value to the fixed welcome views. updateActionBarForFragment uses it
     * so that a screen reader skips these views while a fragment covers them.
     */
    private fun setAccessibilityImportance(importance: Int) {
        tLoginButton.importantForAccessibility = importance
        mImageViewMenuIcon.importantForAccessibility = importance
        mImageViewAppIcon.importantForAccessibility = importance
        mTextViewAppName.importantForAccessibility = importance
        mTextViewDigitalIdCards.importantForAccessibility = importance
        layoutId123Logo.importantForAccessibility = importance
        tRegisterButton.importantForAccessibility = importance
    }

    /**
     * Every view sends its clicks to onClick, which picks the action by view id.
     */
    private fun setupClickListeners() {
        tLoginButton.setOnClickListener(this)
        tRegisterButton.setOnClickListener(this)
        mImageViewMenuIcon.setOnClickListener(this)
        mTextContactSales.setOnClickListener(this)
        mRelativeLayoutLogin.setOnClickListener(this)
        mRelativeLayoutRegister.setOnClickListener(this)
        mRelativeReceivedEmailInvite.setOnClickListener(this)
        mRelativeLayoutContactSales.setOnClickListener(this)
        mRelativeQRInvite.setOnClickListener(this)
        mClEmailInvite.setOnClickListener(this)
        mClQrInvite.setOnClickListener(this)
        mClRegisterAccount.setOnClickListener(this)
        mClContactSales.setOnClickListener(this)
        mTvSignIn.setOnClickListener(this)
    }

    /**
     * With no fragment in the container, the title and up arrow are hidden, the toolbar cannot
     * take focus and its title is cleared, and the welcome views become accessible again. With a
     * fragment on top, the title and up arrow are shown, focus moves to the toolbar and the
     * welcome views are hidden from accessibility.
     */
    private fun updateActionBarForFragment() {
        val fragment =
            supportFragmentManager.findFragmentById(R.id.FragmentContainer)
        if (fragment == null) {
            if (supportActionBar != null) {
                supportActionBar!!.setDisplayShowTitleEnabled(false)
                supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            }
            toolbar.clearFocus()
            toolbar.isFocusable = false
            toolbar.isFocusableInTouchMode = false
            toolbar.requestFocus()
            toolbar.title = null
            setAccessibilityImportance(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        } else {
            if (supportActionBar != null) {
                supportActionBar!!.setDisplayShowTitleEnabled(true)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
            toolbar.clearFocus()
            toolbar.isFocusable = true
            toolbar.isFocusableInTouchMode = true
            toolbar.requestFocus()
            setAccessibilityImportance(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
    }

    private fun setupToolbar() {
        toolbar.setBackgroundColor(ResourcesCompat.getColor(this.resources, R.color.white, null))
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle("")

        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Register, login, sign-in and account buttons are debounced with a one-second window. For
     * example, a tap at 5000 ms is accepted, a tap at 5600 ms is ignored, and a tap at 6000 ms is
     * accepted because 6000 minus 5000 is not below 1000. The menu, invite, QR and contact-sales
     * buttons are not debounced.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.register_button -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                AppUtils.startActivityWithExtras(this, RegistrationActivity::class.java, null, true, "Register")
            }

            R.id.login_button -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                AppUtils.startActivityWithExtras(
                    this, LoginEmailPhoneActivity::class.java,
                    null, true, "Log In"
                )
            }

            // Turns on toolbar back navigation before showing AboutFragment, so the toolbar can
            // close it. onBackPressed turns navigation off again when AboutFragment is on top.
            R.id.menu_icon -> {
                setToolbarState(true)
                AppUtils.replaceFragment(AboutFragment(), this, "App Info")
            }

            // Login goes ahead only when at least one region is stored. If none is stored, it sets
            // loginPending and starts registration again instead of opening the login screen.
            R.id.relative_parent_login -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()

                try {
                    if (dbHelper!!.allRegions.size > 0) {
                        // When this activity was opened with REQUEST_CODE 26, login starts for a
                        // result with the same code. onActivityResult then pops the top fragment
                        // and finishes on RESULT_OK.
                        if (requestCode == 26) {
                            AppUtils.startActivityForResultWithBundle(
                                this,
                                LoginEmailPhoneActivity::class.java, null, true, 26,
                                "Log In"
                            )
                        } else {
                            AppUtils.startActivityWithExtras(
                                this, LoginEmailPhoneActivity::class.java,
                                null, true, "Log In"
                            )
                        }
                    } else {
                        // Runs when dbHelper holds no regions. The login screen does not open on
                        // this tap.
                        loginPending = true
                        registerDevice()
                    }
                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }

            R.id.relative_parent_register -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()

                try {
                    // Same region check and code-26 handling as login. The non-26 case then picks
                    // between opening the register URL built from WebUrls.registerUrl and the URL
                    // parameters, and starting RegistrationActivity.
                    if (dbHelper!!.allRegions.size > 0) {
                        if (requestCode == 26) {
                            AppUtils.startActivityForResultWithBundle(
                                this,
                                RegistrationActivity::class.java, null, true, 26, "Register"
                            )
                        } else {
                            if (!"professionalid123".equals(
                                    "id123", ignoreCase = true
                                )
                            ) {
                                try {
                                    val urlBuilder = StringBuilder()
                                    urlBuilder.append(WebUrls.registerUrl)
                                    urlBuilder.append("?app=professionalid123")
                                    urlBuilder.append(AppUtils.buildUrlParams())
                                    AppUtils.openUrlOrStore(this, urlBuilder.toString())
                                } catch (e: Exception) {
                                    Logger.logError(e)
                                }
                            } else {
                                try {
                                    AppUtils.startActivityWithExtras(
                                        this,
                                        RegistrationActivity::class.java, null, true, "Register"
                                    )
                                } catch (e: Exception) {
                                    Logger.logError(e)
                                }
                            }
                        }
                    } else {
                        registerPending = true
                        registerDevice()
                    }
                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }

            // Both invite views open the same dialog with the saved EMAIL_ID. The dialog is given
            // the two popup containers that onPause hides.
            R.id.relative_received_an_email_invite, R.id.cl_received_an_email_invite -> {
                val title = resources.getString(R.string.open_email_client)
                val email = prefs.getString2(this, "EMAIL_ID")
                AppDialogs(this, title, email, relativeLayoutParent, mLinearLayoutParent)
            }

            // The card and its inner layout open the same contact-sales page, with the app query
            // parameter added.
            R.id.relative_parent_contact_sales, R.id.cl_contact_sales -> {
                val url = "https://vendor.example/app/contact-sales" + "?app=professionalid123"
                AppUtils.openUrlOrStore(this, url)
            }

            R.id.text_contact_sales -> {
                val url = "https://vendor.example/app/contact-sales"
                AppUtils.openUrlOrStore(this, url)
            }

            // Starts QRCodeInviteActivity with an empty Bundle and the QR invite title, without a
            // debounce.
            R.id.cl_qr_invite, R.id.relative_scan_qr -> {
                AppUtils.startActivityWithExtras(
                    this,
                    QRCodeInviteActivity::class.java,
                    Bundle(),
                    true
                    , getString(R.string.qr_code_invite_title)
                )
            }

            // Same steps as the relative_parent_register case: a debounce, the region check,
            // code-26 handling and a re-registration fallback that sets registerPending.
            R.id.cl_register_account -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()

                try {
                    if (dbHelper!!.allRegions.size > 0) {
                        if (requestCode == 26) {
                            AppUtils.startActivityForResultWithBundle(
                                this,
                                RegistrationActivity::class.java, null, true, 26, "Register"
                            )
                        } else {
                            if (!"professionalid123".equals(
                                    "id123", ignoreCase = true
                                )
                            ) {
                                try {
                                    val urlBuilder = StringBuilder()
                                    urlBuilder.append(WebUrls.registerUrl)
                                    urlBuilder.append("?app=professionalid123")
                                    urlBuilder.append(AppUtils.buildUrlParams())
                                    AppUtils.openUrlOrStore(this, urlBuilder.toString())
                                } catch (e: Exception) {
                                    Logger.logError(e)
                                }
                            } else {
                                try {
                                    AppUtils.startActivityWithExtras(
                                        this,
                                        RegistrationActivity::class.java, null, true, "Register"
                                    )
                                } catch (e: Exception) {
                                    Logger.logError(e)
                                }
                            }
                        }
                    } else {
                        registerPending = true
                        registerDevice()
                    }
                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }

            // Same steps as the relative_parent_login case, for the underlined sign-in text.
            R.id.txtSignIn -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()

                try {
                    if (dbHelper!!.allRegions.size > 0) {
                        if (requestCode == 26) {
                            AppUtils.startActivityForResultWithBundle(
                                this,
                                LoginEmailPhoneActivity::class.java, null, true, 26,
                                "Log In"
                            )
                        } else {
                            AppUtils.startActivityWithExtras(
                                this, LoginEmailPhoneActivity::class.java,
                                null, true, "Log In"
                            )
                        }
                    } else {
                        loginPending = true
                        registerDevice()
                    }
                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }
        }
    }

    /**
     * Acts on the fragment currently on top of the container before the default back handling.
     * Only the SUCCESS_DASHBOARD path returns early; every other path reaches super.onBackPressed.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.FragmentContainer)
        // Leaving AboutFragment turns toolbar back navigation off for the welcome screen.
        if (fragment is AboutFragment) {
            setToolbarState(false)
        } else if (fragment is OrganisationSearchFragment2 || fragment is CardCreationSuccessFragment || fragment is CardSelectionFragment) {
            // A non-empty SUCCESS_DASHBOARD value means back leaves this screen entirely instead
            // of popping the fragment.
            val successDashboard = prefs.getString2(this, "SUCCESS_DASHBOARD")
            if (successDashboard.length > 0) {
                val state = AppSession.instance!!
                // If the session is hidden, it is shown again and the dashboard restarts as a new
                // task. Otherwise the activity just finishes. The !! throws if the AppSession
                // instance is null.
                if (state.isHidden) {
                    val stateFinal = AppSession.instance
                    if (stateFinal != null) {
                        stateFinal.isHidden = false
                    }
                    AppUtils.startActivityClearTask(
                        this,
                        DashboardNativeActivity::class.java, null, false
                    )
                } else {
                    finish()
                }
                return
            } else if (!fromWidgets) {
                setToolbarState(true)
            } else {
                fromWidgets = false
                setToolbarState(false)
            }
        } else if (requestCode == 26) {
            // When launched with REQUEST_CODE 26, the caller gets result code 27 on back. This
            // applies only when the top fragment is none of the types checked above.
            setResult(27)
        }
        // Pops the top fragment if there is one, which fires onBackStackChanged. With an empty
        // back stack, it finishes the activity.
        super.onBackPressed()
    }
}
