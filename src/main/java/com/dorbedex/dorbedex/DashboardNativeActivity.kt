package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.viewpager.widget.ViewPager
import addphone.SessionApiClient
import addphone.UnlinkErrorEvent
import addphone.UnlinkResponse
import app.account.AuthPresenter
import app.account.CheckUserSuccess
import app.account.EventBus
import app.account.LoginEmailDataErrorEvent
import app.account.OneTapSignIn
import app.account.PlayIntegrityApi
import app.account.ProgressListener
import app.cache.CardSubmitter
import app.cache.CardSuccess
import app.cache.CardView2
import app.card.Card
import app.card2.CardFeedbackTermsFragment
import app.card2.CardInfoFragment
import app.card2.DeepLinkNavigationFragment
import app.card2.GetHelpFragment
import app.card2.OrganisationSearchFragment
import app.card2.OrganisationSearchFragment2
import app.card2.VerifyEmailChangeFragment
import model.CredentialResponse
import app.dashboard.DashboardViewModel
import app.dashboard.db.DashboardDatabase
import app.dashboard2.DashboardErrorEvent
import app.dashboard2.DashboardInteractor
import app.dashboard2.DashboardUtils
import app.dashboard2.DashboardView
import app.dashboard2.DeviceRegistrationInteractor
import app.dashboard2.SsoTokenRefresher
import app.dashboard2.SyncResponseEvent
import app.dashboard2.SyncSuccessEvent
import app.email.ProfileFragment
import app.navigation.IntentBuilder
import app.profile.model.MigrationInfo
import model.Organization
import app.prefs.SecurePreferences
import app.profile.ProfileUpdatePresenter
import app.region.Refreshable
import app.settings.SettingsFragment
import app.util.ActionCallback
import app.util.AnalyticsEvent
import app.util.AppDialogs
import app.util.AppState as AppFlags
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.LanguageHelper
import app.util.LoadingDialog
import app.util.ResultCallback
import app.ui.DashboardCardAdapter
import com.google.firebase.messaging.FirebaseMessaging
import com.scanner.view.BarCodeScannerActivity
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import com.squareup.otto.Subscribe
import io.id123.professionalid.R
import kotlin.jvm.internal.FunctionAdapter
import logging.Logger
import notifications.PushNotificationFragment
import notifications.network.MetaDataWrapper
import notifications.network.NotificationRepository

/**
 * The signed-in user's home screen (the PIN-lock helpers ClearPin/ResumeLock/ShowPinDialog know it
 * as ParentActivity). Under the toolbar and the user's header it shows the cards of DEFAULT_REGION
 * in a pager (DashboardCardAdapter), synced from the server on open, and it hosts the app's
 * fragments in R.id.FragmentContainer above them. It hears the app's bus while resumed.
 */
class DashboardNativeActivity : AppCompatActivity(), ProgressListener, DashboardView, CardView2, PlayIntegrityApi.TokenListener {

    companion object {
        const val TAG = "DashboardNativeActivity"

        /** Set while one of the push or rating dialogs shows, so only one of them shows at a time. */
        var isFlagSet = false
    }

    private val prefs = SecurePreferences()

    val databaseHelperDashBoardInfo: DashboardDatabase by lazy { DashboardDatabase.getInstance(applicationContext) }

    private val cardController = DashboardUtils()

    private val cards = ArrayList<Card>()

    /** The card whose unlink was asked (Delete card), until its integrity token comes. */
    private var unlinkCardId = ""

    private lateinit var toolbar: Toolbar
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var viewPager: ViewPager
    private lateinit var mainContentLayout: RelativeLayout
    private lateinit var emptyDashboardLayout: LinearLayout
    private lateinit var progressZoomLayout: LinearLayout
    private var progressDialog: LoadingDialog? = null

    private val dashboardViewModel: DashboardViewModel by ViewModelLazy(
        DashboardViewModel::class,
        ViewModelStoreProvider(this),
        DefaultViewModelFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    private val settingsRequest: SettingsRequestModel by ViewModelLazy(
        SettingsRequestModel::class,
        ViewModelStoreProvider(this),
        DefaultViewModelFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    /** Whether the app PIN lock is on (KEY_IS_LOCKED), as last read. */
    var isPinLocked = false
        private set

    /** A PIN entry launched from here: cancelling it leaves the app, like on the splash screen. */
    private val passCodeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_CANCELED) finish() else refreshPinState()
    }

    private val authenticationCallback = object : AuthenticationCallback {
        override fun onSuccess(authenticationResult: IAuthenticationResult?) {
            refreshProfile()
        }

        override fun onError(exception: MsalException?) {
            Logger.e(exception)
        }

        override fun onCancel() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_native)
        toolbar = findViewById(R.id.toolbar)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        viewPager = findViewById(R.id.view_pager)
        mainContentLayout = findViewById(R.id.relative_main_content)
        emptyDashboardLayout = findViewById(R.id.linear_empty_dashboard)
        progressZoomLayout = findViewById(R.id.linear_progress_zoom)
        cardController.setupToolbar(this, toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<View>(R.id.text_add_card).setOnClickListener { openOrganisationSearch() }
        // The cards show while no hosted screen covers them; back on the cards, the toolbar is the
        // dashboard's again.
        supportFragmentManager.addOnBackStackChangedListener {
            val onCards = onCards()
            mainContentLayout.visibility = if (onCards) View.VISIBLE else View.GONE
            if (onCards) cardController.setupToolbar(this, toolbar)
            // The card form saved a card (isRefreshDashboard): the cards are synced again.
            if (onCards && AppState.getSharedInstance()?.isRefreshDashboard == true) {
                AppState.getSharedInstance()?.isRefreshDashboard = false
                syncCards()
            }
            invalidateOptionsMenu()
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                (viewPager.adapter as? DashboardCardAdapter)?.selectPage(position, cards)
            }
        })
        dashboardViewModel.getCards().observe(this, FunctionObserver { showCards() })
        refreshPinState()
        // Set by the PIN dialog's "set app PIN" button: the settings open on their security part.
        settingsRequest.getLiveData().observe(this, FunctionObserver { open ->
            if (open == true) {
                settingsRequest.getLiveData().value = false
                openSettings()
            }
        })
        // The splash's PIN dialog asked for the security settings before it opened this screen.
        if (AppFlags.currentMode == AnalyticsEvent.OPEN_SECURITY_SETTINGS) settingsRequest.getLiveData().value = true
        refreshProfile()
        reloadCards()
        // Signed out, the dashboard only hosts a link's screen: the account's requests wait for the sign-in.
        if (prefs.getString2(this, "SUCCESS_DASHBOARD").isNotEmpty()) {
            syncCards()
            registerDevice()
            refreshBadgeCounts()
        }
        if (savedInstanceState == null) handleExtras()
    }

    /** The screen shows in the language the user chose (the language list restarts it). */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase, LanguageHelper.getLanguage(newBase)))
    }

    override fun onResume() {
        super.onResume()
        EventBus.getBus().register(this)
        resumeLockCoroutine(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getBus().unregister(this)
    }

    /**
     * A widget, a push message or a deep link opens this screen without the splash: the PIN is
     * asked as there, then the card, message or link that it carries is handed on.
     */
    private fun handleExtras() {
        val extras = intent.extras ?: return
        val bypassedSplash = extras.containsKey("FROM_WIDGETS_PENDING_INTENT") || extras.containsKey("FROM_WIDGETS_PENDING_INTENT_CARD_VIEW") ||
            extras.containsKey(IntentBuilder.EXTRA_MODE)
        if (bypassedSplash && isPinLocked) {
            clearPinLaunchCoroutine(this)
        } else if (bypassedSplash && prefs.getString2(this, "KEY_IS_DEVICE_PIN").equals("IS_LOCKED", true)) {
            showPinDialogCoroutine(this)
        }
        if (extras.getParcelable<android.os.Parcelable>("PUSH_NOTIFICATION_PAYLOAD") != null) {
            AppUtils.showDeepLinkFragment(PushNotificationFragment(), this, null, Bundle(extras), false)
        }
        // A link opens its screen here: an organisation link (an invitation) the deep-link screen,
        // which reads the link from this intent; a search link the search results; the profile
        // link the profile; the e-mail change link the change's code screen, which reads the codes
        // the link carried.
        if (!extras.containsKey(IntentBuilder.EXTRA_MODE)) return
        when {
            extras.getParcelable<android.os.Parcelable>(IntentBuilder.EXTRA_ORGANIZATION) != null ->
                AppUtils.showDeepLinkFragment(DeepLinkNavigationFragment(), this, DeepLinkNavigationFragment.TAG, extras, true)
            extras.containsKey(IntentBuilder.EXTRA_CRITERIA) ->
                AppUtils.showDeepLinkFragment(OrganisationSearchFragment(), this, OrganisationSearchFragment.TAG, extras.getBundle(IntentBuilder.EXTRA_CRITERIA), true)
            intent.data?.host == "profile123" ->
                AppUtils.showDeepLinkFragment(ProfileFragment(), this, ProfileFragment.TAG, Bundle(), true)
            intent.data?.getQueryParameter("action") == "update-credential" ->
                AppUtils.showDeepLinkFragment(VerifyEmailChangeFragment(), this, VerifyEmailChangeFragment.getTag(), Bundle(), true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_dashboard, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /** The dashboard's own items show only over the cards; the unread count rides on Settings. */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val onCards = onCards()
        val unread = prefs.getInt2(this, "UNREAD_APP_NOTIFICATION_COUNT")
        menu.findItem(R.id.menu_add_card)?.isVisible = onCards
        menu.findItem(R.id.menu_settings)?.let {
            it.isVisible = onCards
            it.title = getString(R.string.settings) + if (unread > 0) " ($unread)" else ""
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> openSettings()
            R.id.menu_add_card -> openOrganisationSearch()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun openSettings() {
        AppUtils.replaceFragment(SettingsFragment(), this, getString(R.string.settings))
    }

    private fun openOrganisationSearch() {
        AppUtils.replaceFragment(OrganisationSearchFragment2(), this, "Search Directory")
    }

    /**
     * Results of screens started for a result (camera, cropper, country picker, code screens)
     * belong to the screen shown in the container. A confirmed card unlink (request 37) re-syncs.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 37 && resultCode == RESULT_OK) syncCards()
        supportFragmentManager.findFragmentById(R.id.FragmentContainer)?.onActivityResult(requestCode, resultCode, data)
    }

    fun getCardHelper(): SecurePreferences = prefs

    fun getLockManager(): SecurePreferences = prefs

    fun getPresenter(): DashboardViewModel = dashboardViewModel

    fun getViewModel(): SettingsRequestModel = settingsRequest

    fun getPassCodeLauncher(): ActivityResultLauncher<Intent> = passCodeLauncher

    fun getAuthenticationCallback(): AuthenticationCallback = authenticationCallback

    fun refreshPinState() {
        isPinLocked = prefs.getString2(this, "KEY_IS_LOCKED").equals("IS_LOCKED", true)
    }

    /** The code LoginCallback stored in AppState was confirmed: the PIN state may have changed. */
    fun onCodeConfirmed() {
        refreshPinState()
    }

    /** The code entry was declined: no code is kept. */
    fun onCodeCancelled() {
        AppState.getSharedInstance()?.code = ""
    }

    /** Asks the server for the user's data of DEFAULT_REGION; the answer comes as SyncSuccessEvent. */
    private fun syncCards() {
        cardController.requestVerification(
            this, coordinatorLayout, DashboardInteractor(), "professionalid123", AppUtils.getAppVersion(this, false),
            getString(R.string.app_type), prefs.getString2(this, "USER_TOKEN"), prefs.getString2(this, "DEVICE_TOKEN"), this,
        )
    }

    /** Registers this device for push messages with the token the messaging service hands out. */
    private fun registerDevice() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            DeviceRegistrationInteractor().registerDevice(
                this, AppUtils.getAppVersion(this, false), getString(R.string.app_type), "professionalid123",
                "Android", AppUtils.getDeviceName(), prefs.getString2(this, "USER_TOKEN"), AppUtils.getDeviceName(),
                prefs.getString2(this, "DEVICE_TOKEN"), token, DeviceIdProvider().getDeviceId(this),
                prefs.getString2(this, "DEFAULT_REGION"),
            )
        }
    }

    /** Reloads the cards that the last sync stored for DEFAULT_REGION into the presenter. */
    fun reloadCards() {
        val region = prefs.getString2(this, "DEFAULT_REGION")
        val stored = cardController.loadCardsFromStorage(this, databaseHelperDashBoardInfo, ArrayList())
        dashboardViewModel.refreshCards(this, stored, databaseHelperDashBoardInfo, region)
    }

    /** Binds the presenter's cards to the pager; the card a widget was tapped on comes first in view. */
    private fun showCards() {
        cards.clear()
        cards.addAll(dashboardViewModel.getCards().value ?: emptyList())
        setEmptyState(cards.isEmpty())
        viewPager.adapter = DashboardCardAdapter(this, cards, this, this, false, false, "")
        if (intent.hasExtra("FROM_WIDGETS_PENDING_INTENT") || intent.hasExtra("FROM_WIDGETS_PENDING_INTENT_CARD_VIEW")) {
            val widgetCardId = prefs.getString2(this, "ID_CARD_WIDGETS_CARD_ID")
            viewPager.currentItem = maxOf(0, cards.indexOfFirst { it.cardId.equals(widgetCardId, true) })
        }
    }

    fun refreshDashboardIfNeeded() {
        syncCards()
    }

    /**
     * A successful sync: the user's row, devices and cards are stored for the region it was sent for
     * (the screens that ask by region, such as the card invitations, read the user table), then shown.
     */
    fun showCardActions(event: SyncSuccessEvent) {
        databaseHelperDashBoardInfo.deleteRegionRecords("iDeeDashboardUserInfo", event.origin)
        databaseHelperDashBoardInfo.insertUserInfo(event.response.userInfo, null, event.origin)
        databaseHelperDashBoardInfo.deleteRegionRecords("iDeeDashboardDeviceInfo", event.origin)
        databaseHelperDashBoardInfo.insertDevices(event.response.devices, event.origin)
        dashboardViewModel.storeCardWithFieldsData(applicationContext, event.response.cards ?: ArrayList(), databaseHelperDashBoardInfo, event.origin)
        // The header and the profile read the user's names, e-mail, phone and photo from the
        // preferences, where the code screens store them from a sync of their own.
        event.response.user?.let { user ->
            prefs.putString2(this, "USER_FIRST_NAME", user.firstName ?: "")
            prefs.putString2(this, "USER_LAST_NAME", user.lastName ?: "")
            prefs.putString2(this, "USER_FULL_NAME", user.fullName ?: "")
            prefs.putString2(this, "EMAIL_ID_DASHBOARD", user.email)
            prefs.putString2(this, "PHONE_NUMBER", user.phone)
            user.phoneCountryShortname?.let { prefs.putString2(this, "COUNTRY_ALPHABETIC_CODE", it) }
            if (user.photo != null) prefs.putString2(this, "USER_PROFILE_PHOTO", user.photo)
            refreshProfile()
        }
        reloadCards()
        cardController.submitCardDetails(
            this, coordinatorLayout, SsoTokenRefresher(), "professionalid123", AppUtils.getAppVersion(this, false),
            getString(R.string.app_type), "", databaseHelperDashBoardInfo.allSsoTokens, prefs.getString2(this, "USER_TOKEN"),
            prefs.getString2(this, "DEVICE_TOKEN"), "", "", "", DeviceIdProvider().getDeviceId(this), databaseHelperDashBoardInfo,
        )
    }

    @Subscribe
    fun onSyncSuccess(event: SyncSuccessEvent) {
        showSyncSuccessActions(this, event)
    }

    @Subscribe
    fun onSyncResponse(event: SyncResponseEvent) {
        saveSyncResultCards(this, event.dashboardDataResponse?.cards, event)
        reloadCards()
    }

    @Subscribe
    fun onSyncError(event: DashboardErrorEvent) {
        cardController.handleDashboardResult(
            this, progressZoomLayout, emptyDashboardLayout, mainContentLayout, false, event,
            databaseHelperDashBoardInfo, prefs, this, coordinatorLayout,
        )
    }

    /** Whether the cards show (no hosted screen over them): the card rows' answers are the dashboard's own then. */
    private fun onCards() = supportFragmentManager.findFragmentById(R.id.FragmentContainer) == null

    @Subscribe
    fun onIssueCard(event: CardSuccess) {
        if (onCards()) cardController.onIssueCardServerEvent(event)
    }

    @Subscribe
    fun onCheckUser(event: CheckUserSuccess) {
        if (onCards()) cardController.onTokenUpdated(event)
    }

    @Subscribe
    fun onCheckUserError(event: LoginEmailDataErrorEvent) {
        if (onCards()) cardController.onDashboardResult(event)
    }

    @Subscribe
    fun onUnlink(event: UnlinkResponse) {
        if (onCards()) cardController.onOtpSuccess(event)
    }

    @Subscribe
    fun onUnlinkError(event: UnlinkErrorEvent) {
        if (onCards()) cardController.onOtpFailure(event)
    }

    /** The inbox answer: the unread and invitation counts are kept and the toolbar shows them. */
    @Subscribe
    fun onMetaData(event: MetaDataWrapper) {
        val metaData = event.notificationMetaDataResponse.metaData ?: return
        prefs.putInt(this, "UNREAD_APP_NOTIFICATION_COUNT", metaData.count ?: 0)
        prefs.putInt(this, "NEW_CARD_INVITATION_COUNT", metaData.lanleRia ?: 0)
        invalidateOptionsMenu()
    }

    /** Shows the user's name and photo in the header. */
    fun refreshProfile() {
        cardController.bindUserHeader(
            this, findViewById<TextView>(R.id.tv_user_name), findViewById<ImageView>(R.id.img_user_photo), prefs,
            databaseHelperDashBoardInfo,
        )
    }

    /** Asks the server for the inbox counts; the answer comes as MetaDataWrapper. */
    fun refreshBadgeCounts() {
        cardController.fetchDashboardCards(
            coordinatorLayout, NotificationRepository(), "professionalid123", "", AppUtils.getAppVersion(this, false),
            getString(R.string.app_type), prefs.getString2(this, "USER_TOKEN"), prefs.getString2(this, "DEVICE_TOKEN"), null,
        )
    }

    /** Signs in again with the identity provider; a success refreshes the header. */
    fun startGoogleSignIn() {
        OneTapSignIn.signIn2(this, authenticationCallback)
    }

    /** A signature was saved for a card: its page shows it. */
    fun onSignatureSaved() {
        setupImages()
    }

    /** The card pages are drawn again from the cards shown, with the signatures saved now. */
    fun setupImages() {
        (viewPager.adapter as? DashboardCardAdapter)?.refreshCards()
    }

    override fun onPrepare() {
        if (!isFinishing) progressDialog?.show()
    }

    override fun onStart2() {
        if (!isFinishing && progressDialog == null) progressDialog = LoadingDialog.create(this)
    }

    override fun onFinish() {
        if (progressDialog?.isShowing == true) progressDialog?.dismiss()
    }

    override fun setLoading(loading: Boolean) {}

    /** A card to activate with Google or Microsoft: the user signs in with the provider. */
    override fun setBadgeCount(badgeCount: Int) {
        startGoogleSignIn()
    }

    override fun setEmptyState(show: Boolean) {
        emptyDashboardLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The adapter moves the pager one card toward a tapped card. */
    override fun showError(message: Int) {
        viewPager.setCurrentItem(message, true)
    }

    /** Edit card: the card is initialised at the server, whose answer opens its form (onIssueCard). */
    override fun showCard(card: Card) {
        cardController.initializeCard(this, prefs, CardSubmitter(), "professionalid123", AppUtils.getAppVersion(this, false), getString(R.string.app_type),
            card, prefs.getString2(this, "USER_TOKEN"), prefs.getString2(this, "DEVICE_TOKEN"), true, this, coordinatorLayout, this)
    }

    /** Send data: the card is shown to a reader through the scanner. */
    override fun showCardList(card: Card) {
        AppUtils.startActivityWithBundle(this, BarCodeScannerActivity::class.java, Bundle(), "SCANNER_CARD_ID", card.cardId, true,
            getString(R.string.send_data) + getString(R.string.Heading))
    }

    /** Feedback: the card's feedback page. */
    override fun showCardDetail(card: Card) {
        AppUtils.showFeedbackFragment(this, CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenTag, Bundle(), card.cardCompany, "")
    }

    /** Card information: the card's organisation, fields, media and signature. */
    override fun showCardError(card: Card) {
        AppUtils.showCardModelFragment(this, CardInfoFragment(), CardInfoFragment.TAG, Bundle(), false, card)
    }

    override fun showCardAdded(card: Card) {
        AppUtils.showContactFragment(GetHelpFragment(), this, Bundle(), card.supportDetails, card.helpInfo, card.cardCompany,
            GetHelpFragment.heading, card.helpNote)
    }

    /** Delete card: on Yes (AppDialogs reports it as onCancel) a code is asked for the unlink (onCheckUser). */
    override fun showCardRemoved(card: Card) {
        AppDialogs(this, getString(R.string.delete_card), getString(R.string.are_you_sure_you_want_to_delete_), getString(R.string.yes_continue),
            getString(R.string.no_cancel), object : ActionCallback {
                override fun onResult(int: Int, selectData: String, selectDataUrl: String, organization: Organization) {}

                override fun onMessage(input: CharSequence) {}

                override fun onCancel() {
                    val activity = this@DashboardNativeActivity
                    cardController.requestEmailCode(activity, prefs, AuthPresenter(), "professionalid123", AppUtils.getAppVersion(activity, false),
                        getString(R.string.app_type), prefs.getString2(activity, "EMAIL_ID"), DeviceIdProvider().getDeviceId(activity), card.cardId,
                        coordinatorLayout, activity, activity)
                }

                override fun onDone() {}
            })
    }

    override fun setEnabled2(isEnabled: Boolean) {}

    /** Terms of use: the card's terms page. */
    override fun showCardUpdated(card: Card) {
        AppUtils.showFeedbackFragment(this, CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenTag, Bundle(), "", card.cardReference)
    }

    /** The check-user answer for a card's unlink (the card id): the unlink is asked with an integrity token (onResult). */
    override fun showMessage(message: String) {
        unlinkCardId = message
        PlayIntegrityApi.requestHash = prefs.getString2(this, "AUTH_TOKEN")
        PlayIntegrityApi.requestIntegrityToken(this, this)
    }

    override fun onResult(token: String) {
        cardController.unlinkCard(this, SessionApiClient(), "CardDetailNativeFragment", "professionalid123", AppUtils.getAppVersion(this, false),
            getString(R.string.app_type), prefs.getString2(this, "AUTH_TOKEN"), DeviceIdProvider().getDeviceId(this), prefs.getString2(this, "USER_TOKEN"),
            prefs.getString2(this, "DEVICE_TOKEN"), unlinkCardId, this, token)
    }

    /** Asks the dashboard to open the settings (set true by the PIN dialog). */
    class SettingsRequestModel : ViewModel() {
        private val liveData = MutableLiveData<Boolean>()

        fun getLiveData(): MutableLiveData<Boolean> = liveData
    }

    /**
     * Wraps a plain function so it can be registered as a LiveData observer.
     */
    class FunctionObserver(private val function: Function1<Any?, Unit>) :
        Observer<Any?>,
        FunctionAdapter {
        override fun onChanged(p0: Any?) {
            function.invoke(p0)
        }

        override fun getFunctionDelegate(): Function<*> = function

        /**
         * Two wrappers around the same function compare equal, so removing an observer through a
         * fresh wrapper still matches the registered one.
         */
        override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter &&
            this.functionDelegate == other.functionDelegate

        /**
         * Hashes the delegate so the hash stays consistent with equals.
         */
        override fun hashCode(): Int = functionDelegate.hashCode()
    }

    private fun callUpdateUserApi(
        presenter: ProfileUpdatePresenter,
        activity: DashboardNativeActivity,
        migrationInfo: MigrationInfo,
        nonceOrKey: String,
    ) {
        // Both tokens are read for the migration entry's region, not the current one; a null entry
        // or region throws here before any request is made.
        val version = AppUtils.getAppVersion(activity, false)
        val type = activity.getString(R.string.app_type)
        val userToken =
            activity.getCardHelper().getStringForRegion(
                activity,
                "USER_TOKEN",
                migrationInfo.entry!!.region!!,
            )
        val deviceToken =
            activity.getCardHelper().getStringForRegion(
                activity,
                "DEVICE_TOKEN",
                migrationInfo.entry!!.region!!,
            )
        // Only the migration info and the nonce or key are sent; every other profile field is
        // passed as null.
        presenter.performUpdate(
            activity,
            "exampleapp",
            version,
            type,
            userToken,
            deviceToken,
            "update-migration-info",
            null,
            null,
            null,
            null,
            null,
            nonceOrKey,
            migrationInfo,
        )
    }

    private fun showSyncSuccessActions(
        activity: DashboardNativeActivity,
        event: SyncSuccessEvent,
    ) {
        activity.showCardActions(event)
    }

    private fun saveSyncResultCards(
        activity: DashboardNativeActivity,
        cards: ArrayList<Card>?,
        event: SyncResponseEvent,
    ) {
        // A null card list is stored as an empty one; the cards are stored under the region carried
        // by the sync response.
        activity.getPresenter().storeCardWithFieldsData(
            activity.applicationContext,
            cards ?: ArrayList(),
            activity.databaseHelperDashBoardInfo,
            event.region,
        )
    }

    /**
     * Ignores the credential response.
     */
    class NoOpResultHandler : Function1<CredentialResponse, Unit> {
        override fun invoke(p1: CredentialResponse) {
        }
    }

    /**
     * Returns its input unchanged, as a string-to-text transform.
     */
    class StringIdentityMapper : Function1<String, CharSequence> {
        override fun invoke(p1: String): CharSequence = p1
    }

    class StringIdentityConverter : Function1<String, CharSequence> {
        override fun invoke(p1: String): CharSequence = p1
    }

    class StringIdentityFormatter : Function1<String, CharSequence> {
        override fun invoke(p1: String): CharSequence = p1
    }

    class SelectionListener : ActionCallback {
        override fun onResult(
            int: Int,
            selectData: String,
            selectDataUrl: String,
            organization: Organization,
        ) {
        }

        override fun onDone() {}

        override fun onCancel() {}

        override fun onMessage(input: CharSequence) {}
    }

    /**
     * On dismiss, clears the app-wide scanning flag; AppState.instance must already be set.
     */
    class SessionDialogCallback(private val activity: DashboardNativeActivity) : Refreshable {
        override fun refresh() {
            activity.reloadCards()
        }

        override fun dismiss() {
            AppState.instance!!.isScanning = false
        }
    }

    class ExitCallback(private val activity: DashboardNativeActivity) : ResultCallback {
        override fun onConfirm() {}

        /**
         * Sign-in is started before the profile is refreshed.
         */
        override fun onRetry() {
            activity.startGoogleSignIn()
            activity.refreshProfile()
        }
    }

    class ConsentCallback(private val activity: DashboardNativeActivity) : ResultCallback {
        override fun onConfirm() {}

        override fun onRetry() {
            OneTapSignIn.signIn2(
                activity,
                activity.getAuthenticationCallback(),
            )
        }
    }

    class ViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class CreationExtrasProvider(
        private val initializer: Function0<CreationExtras>?,
        private val activity: ComponentActivity,
    ) : Function0<CreationExtras> {
        /**
         * Falls back to the activity's default extras only when no initializer is given.
         */
        override fun invoke(): CreationExtras = initializer?.invoke() ?: activity.defaultViewModelCreationExtras
    }

    class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }
}
