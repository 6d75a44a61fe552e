/*
 * Shows the account's linked devices for one region and takes the user through revoking one of
 * them. The list is read from the local dashboard database and deduplicated by device id. It is
 * rebuilt on create, two seconds after a return from pause, and after a successful sync that
 * follows a revoke. A revoke is a chain of asynchronous steps: the adapter reports a chosen device
 * id, a check-user call gets an auth token, a Play Integrity token is requested, the unlink call
 * is sent, and an email code screen is opened for a result. Server results and errors arrive as
 * Otto bus events, and the region used throughout is the CURRENT_REGION argument, falling back to
 * the DEFAULT_REGION preference.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import app.account.AuthPresenter
import app.account.CheckUserSuccess
import app.account.LoginEmailDataErrorEvent
import app.account.PlayIntegrityApi
import addphone.DeviceIdListener
import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import app.analytics.AnalyticsTracker
import app.card.Device
import app.card2.BaseProgressFragment
import app.dashboard.db.DashboardDatabase
import app.dashboard2.DashboardErrorEvent
import app.dashboard2.DashboardInteractor
import app.dashboard2.SyncSuccessEvent
import logging.Logger
import app.prefs.SecurePreferences
import app.ui.DeviceListAdapter
import app.util.AnalyticsEvent
import app.util.AppUtils
import app.util.AuthMode
import app.util.DeviceIdProvider
import app.util.ErrorMessages

import com.dorbedex.dorbedex.EmailVerifyCodeActivity

import io.id123.professionalid.R

import com.squareup.otto.Subscribe

/**
 * Serves as the DeviceIdListener handed to each DeviceListAdapter it builds and as the Play
 * Integrity token listener, so both of those callbacks come back into this class.
 */
class MyDevicesFragment : BaseProgressFragment(), DeviceIdListener,
    PlayIntegrityApi.TokenListener {

    /**
     * Region from the CURRENT_REGION argument; while it is null, every lookup uses the
     * DEFAULT_REGION preference instead.
     */
    private var currentRegion: String? = null
    /**
     * Raw rows from the database, which may repeat a device id; the adapter is always given a
     * deduplicated copy, never this list itself.
     */
    private var devices = ArrayList<Device>()
    /**
     * Set only when the dashboard sync after a verified revoke starts, so the sync success and
     * error handlers ignore bus events from other syncs; each handler clears it before acting, so
     * one sync is handled at most once.
     */
    private var pendingRevoke = false

    private lateinit var deviceListView: ListView
    private lateinit var myDeviceAdapter: DeviceListAdapter
    private lateinit var databaseHelperDashBoardInfo: DashboardDatabase
    private lateinit var toolbar: Toolbar
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Reused for every logout analytics event; its keys are overwritten, not cleared.
     */
    private val eventParams = HashMap<String, Any>()
    /**
     * The request values from here down to mValue hold what initLogoutRequestWithToken captured
     * until onResult reads them; if onResult runs before they are set, the access throws and the
     * catch there logs it.
     */
    private lateinit var mApp: String
    private lateinit var mAppVersion: String
    private lateinit var mAppType: String
    private lateinit var mAuthToken: String
    private lateinit var mAction: AnalyticsEvent
    private lateinit var mDeviceId: String
    private lateinit var mUserToken: String
    private lateinit var mDeviceToken: String
    private lateinit var mValue: String
    private lateinit var lnrMyDevices: LinearLayout

    private var unlinkHelper = SessionApiClient()
    private var preferences = SecurePreferences()
    private var loginHelper = AuthPresenter()
    private var dashboardHelper = DashboardInteractor()

    /**
     * Device the user picked to revoke; after verification it is compared with this phone's own id
     * to choose between logout and a list refresh.
     */
    private var registeredDeviceId = ""
    /**
     * Set on pause so that the next onStart schedules a delayed reload of the list.
     */
    private var refreshOnResume = false

    private fun startLoginRequest(
        context: Context?, appName: String, appVersion: String, appType: String,
        emailId: String?, signinType: String, deviceIdValue: String?
    ) {
        // The argument region wins, else the stored default; the outcome returns as a
        // CheckUserSuccess or LoginEmailDataErrorEvent bus event.
        val region =currentRegion?: preferences.getString2(context, "DEFAULT_REGION")
        loginHelper.checkUser(
            context, appName, appVersion, appType,
            emailId, signinType, deviceIdValue, this, region
        )

    }

    private fun startDashboardRequest(
        context: Context?,
        appName: String,
        appVersion: String,
        appType: String,
        userToken: String?,
        deviceToken: String?
    ) {
        // The outcome returns as SyncSuccessEvent or DashboardErrorEvent, and is acted on only
        // while pendingRevoke is set.
        val region =currentRegion?: preferences.getString2(activity, "DEFAULT_REGION")
        dashboardHelper.syncUserData(
            context, appName, appVersion, appType,
            userToken, deviceToken, this, region
        )

    }

    private fun readCurrentRegion() {
        // Must run before any database query reads currentRegion; if the key is absent, the field
        // stays null.
        if (arguments != null &&
            requireArguments().containsKey("CURRENT_REGION")
        ) {
            currentRegion =
            requireArguments().getString("CURRENT_REGION")
        }
    }

    /**
     * Keeps the first device for each deviceId in its original order, because HashSet.add returns
     * false for a repeat. Example: ids A, B, A, C give A, B, C. Devices with a null id also
     * collapse to the first of them.
     */
    private fun removeDuplicateDevices(devices: ArrayList<Device>): ArrayList<Device> {
        val uniqueDevices = ArrayList<Device>()

        val seen = HashSet<Any?>()
        uniqueDevices.addAll(
            devices.filter { seen.add(it.deviceId) }
        )
        return uniqueDevices
    }

    private fun refreshDevices(
        frag: MyDevicesFragment
    ) {
        // This runs from a delayed post, so the activity check skips the reload if the fragment
        // has been detached before the two seconds pass.
        if (frag.activity != null) {
            frag.devices.clear()

            // With no stored devices the list stays empty, and an adapter over the empty list is
            // still installed.
            if (frag.databaseHelperDashBoardInfo.countDevices() > 0) {

                frag.devices = if (frag.currentRegion != null) {
                    frag.databaseHelperDashBoardInfo.getDevices(frag.currentRegion)
                } else {
                    frag.databaseHelperDashBoardInfo.getDevices(
                        frag.preferences.getString2(
                            frag.activity,
                            "DEFAULT_REGION"
                        )
                    )
                }
            }

            val uniqueEntries =
                frag.removeDuplicateDevices(frag.devices)

            // A new adapter is built each time instead of updating the old one, so the view shows
            // the latest query.
            frag.myDeviceAdapter = DeviceListAdapter(
                frag.requireContext(),
                uniqueEntries,
                frag
            )

            frag.deviceListView.adapter = frag.myDeviceAdapter
        }


    }

    /**
     * Needs the host to be an AppCompatActivity with a support action bar, because the !!
     * operators throw otherwise; it also needs toolbar to be bound by onViewCreated2 first.
     */
    private fun setupToolbar() {
        (activity as androidx.appcompat.app.AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(
            true
        )
        (activity as androidx.appcompat.app.AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(
            true
        )
        val mSpannableText: Spannable =
            SpannableString(getString(R.string.my_devices))
        // The bold span runs from 0 to the text length, so it covers the whole title; a
        // 10-character title gets a span from 0 to 10.
        mSpannableText.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            mSpannableText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as androidx.appcompat.app.AppCompatActivity?)?.supportActionBar?.title =
            mSpannableText
        // The plain title is set as the content description and the toolbar is marked as a
        // heading, so screen readers announce it as the screen heading.
        toolbar.contentDescription = getString(R.string.my_devices)

        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Saves every argument into fields because the unlink call can only be sent later, from
     * onResult, once the integrity token exists. A null newDeviceId becomes an empty string.
     */
    private fun initLogoutRequestWithToken(
        context: Context?, appName: String, appVersion: String, appType: String,
        AUTH_TOKEN: String, action: AnalyticsEvent, deviceIdValue: String,
        userToken: String, deviceToken: String, newDeviceId: String?
    ) {
        this.mApp = appName
        this.mAppVersion = appVersion
        this.mAppType = appType
        this.mAuthToken = AUTH_TOKEN
        this.mAction = action
        this.mDeviceId = deviceIdValue
        this.mUserToken = userToken
        this.mDeviceToken = deviceToken
        this.mValue = newDeviceId ?: ""
        val integrityApi: PlayIntegrityApi = PlayIntegrityApi
        // The auth token becomes the request hash on the shared PlayIntegrityApi object, which
        // binds the issued token to this request; the token is then delivered to onResult.
        integrityApi.requestHash = AUTH_TOKEN
        integrityApi.requestIntegrityToken(requireContext(), this)


    }

    /**
     * Start of a revoke. The chosen id is kept and saved as DEVICE_ID, then check-user is called
     * with this phone's own id and the saved email to get a fresh auth token.
     */
    override fun onDeviceIdReceived(deviceId: String) {
        registeredDeviceId = deviceId
        preferences.putString2(activity, "DEVICE_ID", registeredDeviceId)
        val appVersion = AppUtils.getVersionCodeName(activity, false)
        val appType = resources.getString(R.string.app_type)
        val emailId = preferences.getString2(activity, "EMAIL_ID")
        val signinType = "email"
        val deviceIdValue = DeviceIdProvider().getDeviceId(activity)
        startLoginRequest(
            activity, "professionalid123",
            appVersion, appType, emailId, signinType, deviceIdValue
        )
    }

    override fun onResult(integrityToken: String) {
        try {
            // Sends the unlink with the saved request values plus the new integrity token; success
            // or failure comes back as UnlinkResponse or UnlinkErrorEvent.
            unlinkHelper.authenticateUser(
                requireContext(),
                mApp, mAppVersion, mAppType, mAuthToken,
                mAction.eventName, mDeviceId, mUserToken, mDeviceToken, mValue,
                this, integrityToken, (currentRegion ?: preferences.getString2(
                    requireContext(),
                    "DEFAULT_REGION"
                ))
            )
        } catch (e: Exception) {
            Logger.error(e, "Error in onIntegrityTokenResponse while unlinking post")

        }

    }

    override fun onViewCreated2(view: View?) {
        // The toolbar belongs to the activity layout, not to this fragment's view, so it is looked
        // up on the activity; view itself must be non-null.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        deviceListView = view!!.findViewById(R.id.device_list_view)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        lnrMyDevices = view.findViewById(R.id.lnrMyDevices)
        

        AppUtils.setAccessibilityDescription(lnrMyDevices, getString(R.string.long_press_deauthrize) + getString(R.string.Heading))


    }

    override fun createContentView(
        inflator: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view: View = inflator!!.inflate(R.layout.fragment_my_device, container, false)

        // Order matters: views are bound first so setupToolbar and the adapter have targets, and
        // the region is read before the database query uses it.
        onViewCreated2(view)

        readCurrentRegion()

        onPostResume()
        setupToolbar()
        databaseHelperDashBoardInfo =
            DashboardDatabase.getInstance(activity)

        devices.clear()

        // Same query as refreshDevices: the argument region first, else DEFAULT_REGION.
        if (databaseHelperDashBoardInfo.countDevices() > 0) {
            devices = if (currentRegion != null) {
                databaseHelperDashBoardInfo.getDevices(currentRegion)
            } else {
                databaseHelperDashBoardInfo.getDevices(
                    preferences.getString2(
                        activity,
                        "DEFAULT_REGION"
                    )
                )
            }

        }

        val uniqueEntries = removeDuplicateDevices(devices)
        myDeviceAdapter =
            DeviceListAdapter(requireContext(), uniqueEntries, this)
        deviceListView.adapter = myDeviceAdapter

        // Without this call, onCreateOptionsMenu is not called, so the menu would not be cleared.
        setHasOptionsMenu(true)

        return view
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 33 is the one onUnlinkEvent uses to open the email code screen; only an OK
        // result continues the revoke.
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {

            // If the revoked device is this phone, comparing ids without regard to case, the
            // session ends here; otherwise the list is refreshed from the server.
            if (DeviceIdProvider().getDeviceId(activity).equals(
                    registeredDeviceId, ignoreCase = true
                )
            ) {

                /////////////  logout process ////////
                AppUtils.logoutSuccess(
                    activity,
                    resources.getString(R.string.device_revoked),
                    preferences, true
                )

                // Records this phone's id and a success status for the logout event.
                eventParams["device-id"] = DeviceIdProvider().getDeviceId(activity)
                eventParams["status"] = "success"
                AnalyticsTracker.logEventMap(
                    AnalyticsTracker.EVENT_LOGOUT,
                    eventParams
                )
                AnalyticsTracker.noOp()
            } else {
                // Marks the coming sync as driven by the revoke so that its success and error
                // handlers act on it.
                pendingRevoke = true
                ///////// dashboard call ////////
                val appVersion = AppUtils.getVersionCodeName(activity, false)
                val appType = resources.getString(R.string.app_type)

                val userToken = preferences.getString2(activity, "USER_TOKEN")
                val deviceToken = preferences.getString2(activity, "DEVICE_TOKEN")
                startDashboardRequest(
                    activity,
                    "professionalid123",
                    appVersion,
                    appType,
                    userToken,
                    deviceToken
                )

                myDeviceAdapter.notifyDataSetChanged()

            }
        }
    }
    //Login Unlink

    @Subscribe
    fun onCheckUserErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        // A blocked error code ends the session through unlinkDeviceWithDelay, but only when
        // SUCCESS_DASHBOARD holds a value; any other code, or an empty preference, only shows a
        // snackbar.
        if (ErrorMessages().blockedCodes
                .contains(
                    loginEmailDataErrorEvent.errorCode
                )
            && preferences.getString2(activity, "SUCCESS_DASHBOARD")
                .isNotEmpty()
        ) {
            AppUtils.unlinkDeviceWithDelay(
                activity,
                preferences,
                loginEmailDataErrorEvent.errorCode,
                loginEmailDataErrorEvent.errorMessage,
                coordinatorLayout
            )

        } else {
            AppUtils.showSnackbarInLayout(
                coordinatorLayout,
                ErrorMessages.getErrorMessage(
                    activity,
                    loginEmailDataErrorEvent.errorCode,
                    loginEmailDataErrorEvent.errorMessage
                ), true
            )
        }
    }

    @Subscribe
    fun onCheckUserServerEvent(loginEmailDataResponseEvent: CheckUserSuccess) {
        // Stores the fresh auth token, then reads it back from preferences for the unlink request.
        // The chosen device id goes in as the action value, while this phone's id is sent as the
        // device id.
        preferences.putString2(
            activity, "AUTH_TOKEN",
            loginEmailDataResponseEvent.getResponse().getData().authToken
        )
        val appVersion = AppUtils.getVersionCodeName(activity, false)
        val appType = resources.getString(R.string.app_type)
        val authToken = preferences.getString2(activity, "AUTH_TOKEN")
        val action = AnalyticsEvent.UNLINK_DEVICE
        var deviceIdValue = DeviceIdProvider().getDeviceId(activity)
        val userToken = preferences.getString2(activity, "USER_TOKEN")
        val deviceToken = preferences.getString2(activity, "DEVICE_TOKEN")
        val actionValue = registeredDeviceId
        initLogoutRequestWithToken(
            activity, "professionalid123", appVersion, appType, authToken,
            action, deviceIdValue, userToken, deviceToken, actionValue
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu, so this screen shows none of them.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)

    }

    @Subscribe
    fun onDeviceDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        if (pendingRevoke) {
            pendingRevoke = false
            // Same blocked-code rule as the other error handlers, applied only to a sync driven by
            // a revoke.
            if (ErrorMessages().blockedCodes
                    .contains(
                        dashboardErrorEvent.errorCode
                    )
                && preferences.getString2(activity, "SUCCESS_DASHBOARD")
                    .isNotEmpty()
            ) {
                AppUtils.unlinkDeviceWithDelay(
                    activity,
                    preferences,
                    dashboardErrorEvent.errorCode,
                    dashboardErrorEvent.errorMessage,
                    coordinatorLayout
                )


            } else {
                AppUtils.showSnackbarInLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity,
                        dashboardErrorEvent.errorCode,
                        dashboardErrorEvent.errorMessage
                    ), true
                )
            }
        }
    }


    @Subscribe
    fun onDeviceDataResponseEvent(dashboardResponseEvent: SyncSuccessEvent) {
        if (pendingRevoke) {
            pendingRevoke = false
            // A status other than success is consumed with no change to the list or to stored
            // data.
            if (dashboardResponseEvent.response.status.equals(
                    "success", ignoreCase = true
                )
            ) {
                // Profile fields may be null; they are stored as given.
                val profile = dashboardResponseEvent.response.user
                preferences.putString2(
                    activity,
                    "USER_FIRST_NAME",
                    profile?.firstName
                )
                preferences.putString2(
                    activity,
                    "USER_LAST_NAME",
                    profile?.lastName
                )
                preferences.putString2(activity, "USER_PROFILE_PHOTO", profile?.photo)

                devices.clear()
                val region = currentRegion ?: preferences.getString2(activity, "DEFAULT_REGION")
                // Replaces the region's stored devices with the server list by deleting, inserting
                // and reading back, so the list shown matches what is stored.
                databaseHelperDashBoardInfo.deleteRegionRecords(
                    "iDeeDashboardDeviceInfo",
                    region
                )
                databaseHelperDashBoardInfo.insertDevices(dashboardResponseEvent.response.devices, region)
                devices = databaseHelperDashBoardInfo.getDevices(region)

                // listview

                if (devices.size > 0) {
                    // If the server returns no devices, this block is skipped and the previous
                    // adapter stays in place.
                    val uniqueEntries = removeDuplicateDevices(devices)
                    myDeviceAdapter =
                        DeviceListAdapter(requireContext(), uniqueEntries, this)

                    deviceListView.adapter = myDeviceAdapter
                }
            }

        }
    }


    override fun onPause() {
        super.onPause()
        // Records that the screen was left, so the next onStart reloads the list.
        refreshOnResume = true
    }

    override fun onStart() {
        super.onStart()

        // Reload the device list shortly after coming back to this screen
        if (refreshOnResume) {
            refreshOnResume = false
            // Handler() binds to the looper of the thread running onStart, the main thread, and
            // the reload runs 2000 ms later.
            Handler().postDelayed({
                refreshDevices(
                    this
                )
            }, 2000)
        }
    }


    ////////////////////////////// UnLinkDevice Event ///////////////////////
    @Subscribe
    fun onUnlinkEvent(unLinkResponseEvent: UnlinkResponse) {
        // Only a success status moves on to verification; any other status does nothing.
        if (unLinkResponseEvent.unLinkDataResponse.status.equals(
                "success", ignoreCase = true
            )
        ) {
            val bundle = Bundle()
            // The OTP timestamp and sign-in type are passed only when the timestamp is non-empty;
            // otherwise the screen opens with an empty bundle.
            if (unLinkResponseEvent.unLinkDataResponse.otpTimeStamp != null && unLinkResponseEvent.unLinkDataResponse.otpTimeStamp!!.length > 0
            ) {
                bundle.putString(
                    "OTP_TIME_STAMP",
                    unLinkResponseEvent.unLinkDataResponse.otpTimeStamp
                )

                bundle.putString("SIGN_IN_TYPE", AuthMode.NOTA.value)
            }
            // Opens the email code screen with request code 33, the code onActivityResult checks
            // before it continues.
            AppUtils.startActivityForResultWithStrings(
                activity,
                EmailVerifyCodeActivity::class.java,
                bundle,
                "CLASS_TAG",
                "MyDevices",
                33,
                true
            )

        }
    }

    @Subscribe
    fun onUnlinkEventError(unlinkErrorEvent: UnlinkErrorEvent) {

        // Same rule as onCheckUserErrorEvent: a blocked code plus a stored SUCCESS_DASHBOARD ends
        // the session, and anything else shows a snackbar.
        if (ErrorMessages().blockedCodes
                .contains(
                    unlinkErrorEvent.errorCode
                )
            && preferences.getString2(activity, "SUCCESS_DASHBOARD")
                .isNotEmpty()
        ) {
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
                    activity,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                ), true
            )
        }
    }

    companion object
}
