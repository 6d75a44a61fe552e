package com.dorbedex.dorbedex

import androidx.activity.ComponentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import app.account.OneTapSignIn
import app.card.Card
import app.credential.CredentialResponse
import app.dashboard2.SyncResponseEvent
import app.dashboard2.SyncSuccessEvent
import app.migration.MigrationInfo
import model.Organization
import app.profile.ProfileUpdatePresenter
import app.region.Refreshable
import app.util.ActionCallback
import app.util.AppUtils
import app.util.ResultCallback
import io.id123.professionalid.R
import kotlin.jvm.internal.FunctionAdapter

/**
 * Wraps a plain function so it can be registered as a LiveData observer.
 */
class DashboardNativeActivity {
    class FunctionObserver(private val function: Function1<Any?, Unit>) :
        Observer<Any?>,
        FunctionAdapter {
        override fun onChanged(p0: Any?) {
            function.invoke(p0)
        }

        override val functionDelegate: Function<*>
            get() = function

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
        cards: ArrayList<Card?>?,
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
     * On stop, clears the app-wide scanning flag; AppState.instance must already be set.
     */
    class SessionDialogCallback(private val activity: DashboardNativeActivity) : Refreshable {
        override fun refresh() {
            activity.reloadCards()
        }

        override fun stop() {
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
