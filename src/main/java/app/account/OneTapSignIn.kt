package app.account

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import io.id123.professionalid.R
import java.util.Locale
import timber.log.Timber

/**
 * The object keeps MSAL and Google sign-in clients that are created from a Context and last as
 * long as the process.
 */
@SuppressLint("StaticFieldLeak")
object OneTapSignIn {

    /**
     * Assigned only in the MSAL creation callback, so reading it earlier throws; check
     * isInitialized() first.
     */
    lateinit var mSingleAccountApp: ISingleAccountPublicClientApplication
    val singleAccountApp: ISingleAccountPublicClientApplication get() = mSingleAccountApp
    var account: IAccount? = null
    var mAccount: IAccount? by ::account

    private fun getScopes(): Array<String> {
        // Yields the single scope "user.read": the string has no space, and it is already
        // lowercase, so the locale changes nothing.
        return "user.read".lowercase(Locale.getDefault()).split(" ").toTypedArray()
    }

    /**
     * Called only from onCreated, so mSingleAccountApp is set by the time this runs.
     */
    private fun loadCurrentAccount() {
        try {
            mSingleAccountApp.getCurrentAccountAsync(
                object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
                    override fun onError(exception: MsalException) {
                        Timber.tag("OneTapSignIn").e(exception)
                    }

                    override fun onAccountLoaded(newAccount: IAccount?) {
                        account = newAccount
                    }

                    override fun onAccountChanged(oldAccount: IAccount?, newAccount: IAccount?) {
                        // Only a sign-out is logged here; account is not updated on change.
                        if (newAccount == null)
                            Timber.tag("OneTapSignIn").i("AccountChanged")
                    }
                })
        } catch (e: Exception) {
            Timber.tag("OneTapSignIn").e(e)
        }
    }

    lateinit var oneTapClient: SignInClient
    lateinit var signInRequest: BeginSignInRequest
    /**
     * Failures are logged and swallowed, leaving both lateinit fields unset, so reading them
     * afterwards throws.
     */
    fun initOneTapClient(context: Context) {
        try {
            this.oneTapClient = Identity.getSignInClient(context)
            this.signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(
                    BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                        .setFilterByAuthorizedAccounts(false)
                        .build()
                )
                .build()
        } catch (e: Exception) {
            Timber.tag("OneTapSignIn").e(e)
        }
    }

    fun initSingleAccountApp(context: Context) {
        try {
            // Creation is asynchronous, so isInitialized() stays false until onCreated runs, and
            // for good if onError fires.
            PublicClientApplication.createSingleAccountPublicClientApplication(context,
                R.raw.auth_config_single_account,
                object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                    override fun onCreated(application: ISingleAccountPublicClientApplication) {
                        mSingleAccountApp = application
                        loadCurrentAccount()
                    }

                    override fun onError(exception: MsalException) {
                        Timber.tag("OneTapSignIn").e(exception)
                    }
                })
        } catch (e: Exception) {
            Timber.tag("OneTapSignIn").e(e)
        }
    }

    fun isInitialized(): Boolean {
        return ::mSingleAccountApp.isInitialized
    }

    fun signIn2(activity: Activity, authCallback: AuthenticationCallback) {
        // Returns without calling authCallback, so the caller gets no result at all.
        if (!isInitialized()) {
            Timber.tag("OneTapSignIn").d("Microsoft SignIn not initialized")
            return
        }
        val authParameters = null
        mSingleAccountApp.signIn(activity, authParameters, getScopes(), authCallback)
    }

    fun signOut2() {
        if (!isInitialized()) {
            Timber.tag("OneTapSignIn").d("Microsoft SignOut not initialized")
            return
        }
        mSingleAccountApp.signOut(
            object : ISingleAccountPublicClientApplication.SignOutCallback {
                override fun onSignOut() {
                    // The cached account is cleared only when MSAL confirms; on error it keeps its
                    // old value.
                    account = null
                }

                override fun onError(e: MsalException) {
                    Timber.tag("OneTapSignIn").e(e)
                }
            })
    }
}
