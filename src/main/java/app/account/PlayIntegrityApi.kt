package app.account

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

object PlayIntegrityApi {
    /**
     * Must be set before requestIntegrityToken. It is read again after the provider is prepared,
     * so clearing it in between yields "".
     */
    var requestHash: String? = null
        @JvmName("assignRequestHash") set
    /**
     * Turns a Play services Task into a suspending call. Success resumes with the result, and
     * failure is thrown in the caller.
     */
    private suspend fun <T> awaitTaskResult(task: Task<T>): T =
        suspendCancellableCoroutine { cont ->
            task.addOnSuccessListener { cont.resume(it, null) }
            task.addOnFailureListener { cont.resumeWithException(it) }
        }

    interface TokenListener {
        fun onResult(token: String)
    }

    /** The name some callers implement; the same listener. */
    interface IntegrityTokenCallback : TokenListener

    // Other names callers use for the members here
    @JvmField val instance: PlayIntegrityApi = this
    @JvmStatic fun getInstance(): PlayIntegrityApi = this
    fun setRequestHash(hash: String?) { requestHash = hash }
    fun setNonce(nonce: String?) = setRequestHash(nonce)
    fun setAuthToken(token: String?) = setRequestHash(token)
    fun requestToken(context: Context, listener: TokenListener) = requestIntegrityToken(context, listener)
    fun startVerification(context: Context, listener: TokenListener) = requestIntegrityToken(context, listener)

    /** Whether verification may start without the user asking; the app turns it off at start-up. */
    var autoVerifyEnabled = true
        private set
    fun setAutoVerifyEnabled(enabled: Boolean) { autoVerifyEnabled = enabled }

    /**
     * Request an integrity token.
     * An empty string is provided in case of an error.
     *
     * @param context Context
     * @param listener Callback with token
     */
    fun requestIntegrityToken(context: Context, listener: TokenListener) {
        if (requestHash == null) {
            listener.onResult("")
            return
        }
        val cloudProjectNumber = try {
            "000000000000".toLong()
        } catch (e: Exception) {
            Timber.tag("PlayIntegrityToken").e(e, "Error parsing cloud project number")
            listener.onResult("")
            return
        }
        // The listener runs on the main thread, where the Play tasks answer and its callers build their UI.
        CoroutineScope(Dispatchers.Main).launch {
            getIntegrityToken(context, cloudProjectNumber, listener)
        }
    }


    private suspend fun getIntegrityToken(
        context: Context,
        cloudProjectNumber: Long,
        listener: TokenListener
    ) {

        try {
            val tokenProvider = awaitTaskResult(
                IntegrityManagerFactory.createStandard(context).prepareIntegrityToken(
                    StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                        .setCloudProjectNumber(cloudProjectNumber)
                        .build()
                )
            )

            // requestHash is re-read because it is a shared mutable field that may change while
            // the prepare step is awaited.
            val hashValue = requestHash
            if (hashValue == null) {
                listener.onResult("")
                return
            }
            val integrityTokenResponse = awaitTaskResult(
                tokenProvider.request(
                    StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(hashValue)
                        .build()
                )
            )

            listener.onResult(integrityTokenResponse.token())

        } catch (e: Exception) {
            Timber.tag("PlayIntegrityToken").e(e, "Error getting integrity token")

            listener.onResult("")
        }
    }
}
