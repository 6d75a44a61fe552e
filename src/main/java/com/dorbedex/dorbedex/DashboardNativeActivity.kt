package com.dorbedex.dorbedex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import app.account.OneTapSignIn
import app.card.Card
import model.CredentialResponse
import app.dashboard.DashboardViewModel
import app.dashboard.db.DashboardDatabase
import app.dashboard2.SyncResponseEvent
import app.dashboard2.SyncSuccessEvent
import app.profile.model.MigrationInfo
import model.Organization
import app.prefs.SecurePreferences
import app.profile.ProfileUpdatePresenter
import app.region.Refreshable
import app.settings.SettingsFragment
import app.util.ActionCallback
import app.util.AppUtils
import app.util.ResultCallback
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import io.id123.professionalid.R
import kotlin.jvm.internal.FunctionAdapter
import logging.Logger

/**
 * The signed-in user's home screen (the PIN-lock helpers ClearPin/ResumeLock/ShowPinDialog know it
 * as ParentActivity). It hosts the app's fragments in R.id.FragmentContainer under the top header.
 * The first commit holds only pieces of it: the members below are what its callers and those
 * pieces use. Its profile header, badge counts, Google re-sign-in and signature views are not in
 * the first commit, so refreshProfile, refreshBadgeCounts, startGoogleSignIn, onSignatureSaved and
 * setupImages do nothing here.
 */
class DashboardNativeActivity : AppCompatActivity() {

    companion object {
        const val TAG = "DashboardNativeActivity"

        /** Set while one of the push or rating dialogs shows, so only one of them shows at a time. */
        var isFlagSet = false
    }

    private val prefs = SecurePreferences()

    val databaseHelperDashBoardInfo: DashboardDatabase by lazy { DashboardDatabase.getInstance(applicationContext) }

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
        refreshPinState()
        // Set by the PIN dialog's "set app PIN" button: the settings open on their security part.
        settingsRequest.getLiveData().observe(this, FunctionObserver { open ->
            if (open == true) {
                settingsRequest.getLiveData().value = false
                supportFragmentManager.beginTransaction()
                    .replace(R.id.FragmentContainer, SettingsFragment())
                    .addToBackStack(null)
                    .commit()
            }
        })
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

    fun onCodeCancelled() {}

    /** Reloads the cards of the current region from the database into the presenter. */
    fun reloadCards() {
        val region = prefs.getString2(this, "CURRENT_REGION")
        dashboardViewModel.refreshCards(this, databaseHelperDashBoardInfo.getCards(region), databaseHelperDashBoardInfo, region)
    }

    fun refreshDashboardIfNeeded() {
        reloadCards()
    }

    fun showCardActions(event: SyncSuccessEvent) {
        reloadCards()
    }

    fun refreshProfile() {}

    fun refreshBadgeCounts() {}

    fun startGoogleSignIn() {}

    fun onSignatureSaved() {}

    fun setupImages() {}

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
        // A null card list throws here; the cards are stored under the region carried by the sync
        // response.
        activity.getPresenter().storeCardWithFieldsData(
            activity.applicationContext,
            cards!!,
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
