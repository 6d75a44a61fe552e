/*
 * Runs the startup gate: it reads stored flags, then either launches PassCodeActivity, shows a
 * biometric prompt or a set-PIN dialog, or continues at once. Each path ends in
 * proceedToNextScreen, which registers with the server when a dashboard marker is stored and
 * otherwise schedules navigation after SPLASH_DELAY. Server results come back as bus events to the
 * @Subscribe methods, which store regions and users in DashboardDatabase and preferences and then
 * schedule navigation. The activity registers on the bus in onResume and unregisters in onPause,
 * so events arrive only while it is resumed. The ProgressListener callbacks create, show and
 * dismiss a loading dialog around the calls.
 */
package com.dorbedex.dorbedex

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.region.ErrorCodeHolder
import app.region.ErrorResult
import app.region.RegionsDataHolder
import app.region.RegistrationResponseHolder
import app.region.RegistrationService
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import io.id123.professionalid.R
import app.account.EventBus
import app.account.ProgressListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.card.UserProfile as DashboardInfo
import app.prefs.SecurePreferences
import logging.Logger
import app.dashboard.db.DashboardDatabase
import com.squareup.otto.Subscribe
import app.util.AnalyticsEvent as AppMode
import app.util.AppState
import app.util.AppUtils
import app.util.DateUtils
import app.util.DeviceIdProvider
import app.util.LanguageHelper
import app.util.LoadingDialog
import app.util.ResultCallback
import app.util.TwoButtonDialogFragment
import app.analytics.AnalyticsTracker
import app.analytics.BuildInfoTracker
import app.biometric.BiometricHelper
import java.util.Date

/**
 * Represents your splashscreen
 */
@SuppressLint("CustomSplashScreen")
class SplashScreen : AppCompatActivity(), ProgressListener, BiometricHelper.BiometricListener {
    /**
     * Created on first use; onCreate calls initPreferences on it before setSplashFunction reads
     * any key.
     */
    private val preferences by lazy { SecurePreferences() }

    /**
     * Created in onStart2, shown by onPrepare and dismissed by onFinish, so onStart2 must run
     * before onPrepare or the lateinit read throws.
     */
    private lateinit var mProgressDialogBox: LoadingDialog
    private lateinit var databaseHelperDashBoardInfo: DashboardDatabase
    private val apiClient = RegistrationService()
    /**
     * Together with selectedRegion, holds the latest user date seen in a registration response and
     * the region it came from; both start null, so the first parsed user sets them.
     */
    private var lastUpdated: Date? = null
    private var selectedRegion: String? = null
    /**
     * Resolves to the activity itself, which is why onPrepare can cast it back to Activity.
     */
    private val appContext: Context by lazy { this@SplashScreen }

    /**
     * A failed construction is logged and leaves session null; setSplashFunction treats null like
     * a disabled session and shows the set-PIN dialog instead.
     */
    private val session by lazy {
        try {
            BiometricHelper(appContext, this, this)
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; the passcode screen's result goes to
     * handleActivityResult.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { handleActivityResult(it) }


    /**
     * function to register device
     */
    private fun registerDevice() {
        run {
            try {
                // Alternate emails come first and the primary EMAIL_ID is appended last, so two
                // stored alternates give a three-item list.
                val emailList = ArrayList<String>().apply {
                    addAll(preferences.getRegionList("ALTERNATE_EMAILS"))
                    add(
                        preferences.getString2(
                            this@SplashScreen,
                            "EMAIL_ID"
                        )
                    )
                }
                val version = AppUtils.getAppVersion(this@SplashScreen, false)
                val appType = this@SplashScreen.resources.getString(R.string.app_type)
                // The outcome is not returned here; it arrives later through the bus subscribers.
                // An exception is only logged, and this method then schedules no navigation
                // itself.
                apiClient.registerEmails(
                    this@SplashScreen,
                    "YOUR_API_KEY",
                    version,
                    appType,
                    preferences.getString2(
                        this@SplashScreen,
                        "USER_TOKEN"
                    ),
                    preferences.getString2(
                        this@SplashScreen,
                        "DEVICE_TOKEN"
                    ),
                    DeviceIdProvider().getDeviceId(this@SplashScreen),
                    preferences.getString2(
                        this@SplashScreen,
                        "DEFAULT_REGION"
                    ),
                    emailList,
                    this@SplashScreen
                )
            } catch (e: Exception) {
                Logger.e(e)
            }
        }
    }

    /**
     * function to register user
     */
    private fun registerUserOnly() {
        val version = AppUtils.getAppVersion(this@SplashScreen, false)
        val appType = resources.getString(R.string.app_type)
        // As with registerEmails, the response is handled by the bus subscribers, which schedule
        // navigation.
        apiClient.registerUser(
            this@SplashScreen,
            "YOUR_API_KEY",
            version,
            appType,
            "",
            "phone",
            DeviceIdProvider().getDeviceId(this@SplashScreen),
            this@SplashScreen
        )
    }

    /**
     * function to handle result
     */
    private fun handleActivityResult(result: ActivityResult) {
        // Only OK and CANCELED are handled; any other result code leaves the splash on screen.
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                proceedToNextScreen()
            }

            Activity.RESULT_CANCELED -> {
                finish()
            }
        }
    }

    /**
     * method to proceed to next screen
     */
    private fun proceedToNextScreen() {
        // With a stored dashboard marker, navigation waits for the registration event; without
        // one, it is scheduled directly using the delay set in setSplashFunction.
        AppState.permissionCheckEnabled = false
        if (preferences.getString2(
                this,
                "SUCCESS_DASHBOARD"
            ).isNotEmpty()
        ) {
            registerUserOnly()
        } else {
            scheduleNavigation()
        }
    }

    /**
     * method to manage splash screen
     */
    private fun setSplashFunction() {
        AppUtils.initCrashlytics(this@SplashScreen)
        // A stored dashboard marker gives a 1000 ms delay, otherwise 3000 ms; the registration
        // event handlers later reset it to 1000.
        SPLASH_DELAY =
            if (preferences.getString2(this, "SUCCESS_DASHBOARD")
                    .isNotEmpty()
            )
                1000
            else 3000
        // Preferences are read on the Default dispatcher, and every UI step hops back to Main,
        // because launching activities and showing dialogs needs the main thread.
        lifecycleScope.launch(Dispatchers.Default) {
            val isBiometricPin = preferences.getString2(applicationContext, "KEY_IS_DEVICE_PIN")
                .equals("IS_LOCKED", true)
            // The passcode lock is checked first, so it wins even when the device PIN flag is also
            // set.
            if (preferences.getString2(
                    applicationContext,
                    "KEY_IS_LOCKED"
                ).equals("IS_LOCKED", true)
            ) {
                lifecycleScope.launch(Dispatchers.Main) {
                    val intent = Intent(applicationContext, PassCodeActivity::class.java)
                    permissionLauncher.launch(intent)
                }
            } else if (isBiometricPin) {
                // When the session is enabled, continuing is left to the listener callbacks:
                // onBiometricSucceeded proceeds and onBiometricError finishes.
                if (session?.isEnabled == true)
                    lifecycleScope.launch(Dispatchers.Main) {
                        showUnlockPrompt()
                    }
                else {
                    lifecycleScope.launch(Dispatchers.Main) {
                        // Both buttons clear the device PIN flag and continue, so the next launch
                        // skips this branch; they differ only in onRetry setting currentMode.
                        TwoButtonDialogFragment(
                            this@SplashScreen,
                            getString(R.string.attention),
                            getString(R.string.set_pin_message),
                            resources.getString(R.string.continue_text),
                            resources.getString(R.string.set_app_pin),
                            showImage = true,

                            btnPosition = 1,
                            iconResId = R.drawable.ic_warning,
                            resultCallback = object : ResultCallback {
                                override fun onRetry() {
                                    // The write is launched on IO and not awaited, so
                                    // proceedToNextScreen runs right away.
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        preferences.putString2(
                                            applicationContext, "KEY_IS_DEVICE_PIN",
                                            "IS_NOT_LOCKED"
                                        )
                                    }
                                    AppState.currentMode = AppMode.OPEN_SECURITY_SETTINGS
                                    proceedToNextScreen()
                                }

                                override fun onConfirm() {
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        preferences.putString2(
                                            applicationContext, "KEY_IS_DEVICE_PIN",
                                            "IS_NOT_LOCKED"
                                        )
                                    }
                                    proceedToNextScreen()
                                }

                            }).show(supportFragmentManager, null)
                    }
                }
            } else {
                lifecycleScope.launch(Dispatchers.Main) {
                    proceedToNextScreen()
                }
            }
        }
    }

    private fun showUnlockPrompt() {
        // Reached only after setSplashFunction has seen session non-null and enabled.
        session!!.authenticate()
    }

    /**
     * function to navigate to next screen
     * after splash screen
     */
    private fun scheduleNavigation() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one.
        Handler().postDelayed({ navigateAfterSplash() }, SPLASH_DELAY)
    }

    /**
     * function for navigation
     */
    private fun navigateAfterSplash() {
        // There are three outcomes: no dashboard marker opens WelcomeAddIdCard; a marker with a
        // missing name opens the dashboard as unregistered; otherwise the dashboard opens with the
        // task cleared.
        if (preferences.getString2(
                this,
                "SUCCESS_DASHBOARD"
            ).isNotEmpty()
        ) {
            AppUtils.logCrashlyticsInfo(this@SplashScreen, preferences)
            val messageBundle = Bundle()
            // A push payload from the launching intent is copied into the bundle under the same
            // key, so the dashboard receives it.
            val pushNotification = intent.getBundleExtra(
                "PUSH_NOTIFICATION_PAYLOAD"
            )
            if (pushNotification != null) {
                messageBundle.putParcelable(
                    "PUSH_NOTIFICATION_PAYLOAD",
                    pushNotification.getParcelable(
                        "PUSH_NOTIFICATION_PAYLOAD"
                    )
                )
            }
            // An empty first name or an empty last name is enough to take the unregistered path.
            if (preferences.getString2(
                    this,
                    "USER_FIRST_NAME"
                ).isEmpty() || preferences.getString2(
                    this,
                    "USER_LAST_NAME"
                ).isEmpty()
            ) {
                // These flags are stored before the dashboard starts so that it can read the
                // unregistered state.
                preferences.putBoolean(
                    this,
                    "IS_PIN_NOT_SET",
                    false
                )
                preferences.putBoolean(
                    this,
                    "IS_NOT_REGISTERED",
                    true
                )
                AppUtils.startActivityNewTask(
                    this, DashboardNativeActivity::class.java,
                    messageBundle, "IS_NOT_REGISTERED", false, true
                )
                finish()
                BuildInfoTracker.logBuildEnvInstance(this)
                AnalyticsTracker.logEvent(
                    AnalyticsTracker.EVENT_APP_LAUNCHED,
                    "state",
                    "User Not Logged in/Registered"
                )
            } else {
                AppUtils.startActivityClearTask(
                    this,
                    DashboardNativeActivity::class.java,
                    messageBundle,
                    true
                )
                BuildInfoTracker.logBuildEnv(this)
                AnalyticsTracker.logEvent(
                    AnalyticsTracker.EVENT_APP_LAUNCHED,
                    "state",
                    "User Already Logged in"
                )
            }
        } else {
            AppUtils.startActivityClearTask(
                this,
                WelcomeAddIdCard::class.java,
                null,
                true
            )
        }
    }

    /**
     * shows the loader unless
     * the screen is finishing
     */
    override fun onPrepare() {
        // Skips showing the dialog when the activity is finishing, to avoid showing a window on a
        // closing activity.
        if (!(appContext as Activity).isFinishing) {
            mProgressDialogBox.show()
        }
    }

    /**
     * function for showing api dialog
     */
    override fun onStart2() {
        if (!isFinishing) {
            // Reassigns the dialog on each call, so the instance shown and dismissed later is the
            // one from the latest onStart2.
            mProgressDialogBox = LoadingDialog.show(this)!!
        }
    }

    /**
     * override function
     * for base activity
     */
    override fun attachBaseContext(newBase: Context) {
        // The stored language is applied to the base context before super, so resources load in
        // that locale.
        val lang = LanguageHelper.getLanguage(newBase)
        val context = LanguageHelper.wrap(newBase, lang)
        super.attachBaseContext(context)
    }

    override fun onBiometricFailed() {
        Logger.d("Fingerprint authentication failed")
    }

    override fun onBiometricSucceeded() {
        // The flag is cleared before continuing along the same path as the other unlock routes.
        AppState.debugEnabled = false
        proceedToNextScreen()
    }

    override fun onBiometricError(errorCode: Int, error: String) {
        // Any error code closes the app; there is no retry here.
        finish()
    }

    /**
     * function to close loader
     */
    override fun onFinish() {
        try {
            if (!isDestroyed) {
                // The isInitialized check covers onFinish running when onStart2 never created the
                // dialog, and the try block keeps a failed dismiss from crashing.
                if (::mProgressDialogBox.isInitialized && mProgressDialogBox.isShowing) mProgressDialogBox.dismiss()
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    /**
     * on activity result
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 12 continues the flow; other codes do nothing beyond the super call.
        if (requestCode == 12) {
            proceedToNextScreen()
        }
    }

    /**
     * on create method for splash screen
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Failures while setting up preferences, the database or the theme are swallowed so the
        // splash still appears.
        try {
            preferences.initPreferences(appContext)
            preferences.remove2(
                this@SplashScreen,
                "CURRENT_REGION"
            )
            databaseHelperDashBoardInfo = DashboardDatabase.getInstance(applicationContext)
            AppUtils.applyAppTheme(
                preferences,
                this
            )
        } catch (_: Exception) {
        }
        // The splash screen, analytics and screenshot blocking are set up before the layout and splash
        // flow start.
        installSplashScreen()
        AnalyticsTracker.init(this)
        AppUtils.disableScreenshots(this)
        setContentView(R.layout.activity_splash_screen)
        // Runs last, after initPreferences, so the flag reads inside it see initialized
        // preferences.
        setSplashFunction()
    }

    /**
     * function for getting region list
     * error
     */

    @Subscribe
    fun onGetRegionsErrorServerEvent(data: ErrorCodeHolder?) {
        // Keeps whatever SPLASH_DELAY was last set, unlike the other handlers, which force 1000.
        scheduleNavigation()
    }

    /**
     * function for getting region list
     * error
     */
    @Subscribe
    fun onGetRegionsRegistrationErrorServerEvent(data: ErrorResult?) {
        SPLASH_DELAY = 1000
        scheduleNavigation()
    }

    /**
     * function for getting region list success
     */
    @Subscribe
    fun onGetRegionsRegistrationSuccessServerEvent(data: RegistrationResponseHolder?) {
        try {
            // The status match ignores case, so "SUCCESS" also counts; a null holder or another
            // status skips storage but still navigates through finally.
            if (data != null && data.registrationResponseBody.status.equals(
                    "success",
                    true
                )
            ) {
                val dataList = ArrayList<String?>()
                val regionList = data.registrationResponseBody.regions
                if (regionList != null) {
                    for (region in regionList) {
                        val name = region.name
                        // A region with a null name is left out of dataList, but its users are
                        // still inserted with a null region.
                        if (name != null) dataList.add(name)
                        val userList = region.users
                        if (userList != null) {
                            for (user in userList) {
                                val info = DashboardInfo()
                                info.email = user.email
                                databaseHelperDashBoardInfo.insertUserInfo(
                                    info,
                                    null,
                                    region.name
                                )
                                // Each user's email is inserted before its date is compared, so
                                // every user is stored whether or not its region is chosen.
                                val parsedDate = DateUtils().parseIsoUtc(user.date)
                                // before() is strict, so on equal dates the earlier region stays.
                                // For example, if a user in region A is older than a user in
                                // region B, the later date wins and selectedRegion becomes B.
                                if (lastUpdated == null || lastUpdated!!.before(parsedDate)) {
                                    lastUpdated = parsedDate
                                    selectedRegion = region.name
                                }
                            }
                        }
                    }
                }
                // Saves every named region along with the region of the newest user.
                preferences.saveRegions(this, dataList, selectedRegion)
            }
        } catch (e: Exception) {
            Logger.e(e)
        } finally {
            // Runs on success, on a non-success status and on an exception, so the splash always
            // moves on after this event.
            SPLASH_DELAY = 1000
            scheduleNavigation()
        }
    }


    /**
     * function for getting region list success
     */
    @Subscribe
    fun onGetRegionsSuccessServerEvent(data: RegionsDataHolder?) {
        try {
            if (data != null) {
                val list = data.regionsDataResponse.getRegions()
                // A null list skips the insert, but the DEFAULT_REGION check below still runs.
                if (list != null) databaseHelperDashBoardInfo.insertRegions(list)
            }
            // Without a stored DEFAULT_REGION, registerDevice runs and navigation waits for its
            // registration event; otherwise navigation is scheduled after 1000 ms.
            if (!preferences.contains2(
                    "DEFAULT_REGION",
                    applicationContext
                )
            ) {
                registerDevice()
            } else {
                SPLASH_DELAY = 1000
                scheduleNavigation()
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    /**
     * function for event bus
     */
    override fun onPause() {
        super.onPause()
        // Paired with the register in onResume, so no subscriber runs while the activity is
        // paused.
        EventBus.getBus().unregister(this)
    }

    /**
     * function for event bus
     */
    override fun onResume() {
        super.onResume()
        EventBus.getBus().register(this)
    }

    companion object {
        /**
         * Kept in the companion, so the value is shared by every instance in the process and is
         * rewritten by setSplashFunction and the event handlers.
         */
        private var SPLASH_DELAY: Long = 3000
    }
}
