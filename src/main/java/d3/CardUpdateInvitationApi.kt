/*
 * Posts a card invitation's action to the region's server with Retrofit and reports the result on
 * the event bus, not to the caller. The optional listener brackets the call: onStart2 and
 * onPrepare run before it is queued and onFinish runs when it answers or fails. With a
 * BaseActivity as listener, these calls create, show and dismiss its spinner. The result is a
 * CardUpdateInvitationResponseEvent on success and a CardUpdateInvitationErrorEvent otherwise.
 */
package d3

import android.content.Context
import app.account.EventBus
import app.account.ProgressListener
import app.util.AppUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import timber.log.Timber

/** The card-invitation list, as the progress listener of an invitation update. */
interface CardUpdateInvitationListener : ProgressListener

/** Answer of v02/update-lanle-ria. */
class CardUpdateInvitationResponse {
    @Expose @SerializedName("status") var status: String? = null
    @Expose @SerializedName("action") var action: String? = null
    @Expose @SerializedName("message") var message: String? = null
    @Expose @SerializedName("error-code") var errorCode: String? = null
    @Expose @SerializedName("error-message") var errorMessage: String? = null
}

/** Bus event: the server took an invitation's new status. */
class CardUpdateInvitationResponseEvent(val response: CardUpdateInvitationResponse)

/** Bus event: an invitation update failed. */
class CardUpdateInvitationErrorEvent(val errorCode: String?, val errorMessage: String?)

/**
 * Sends a card invitation's new status ("view", "archive") in the user's region. The outcome is
 * posted on the bus.
 */
class CardUpdateInvitationApi {
    /**
     * Retrofit builds this interface at runtime, and the Gson converter sends the map body as a
     * JSON object.
     */
    private interface Service {
        @POST("v02/update-lanle-ria")
        fun update(@Body body: Map<String, String?>): Call<CardUpdateInvitationResponse>
    }

    fun updateLanleRia(
        context: Context?, appId: String, appVersion: String, appType: String, userToken: String,
        deviceToken: String, invitationId: String, action: String, listener: CardUpdateInvitationListener?,
        region: String
    ) {
        listener?.onStart2()
        listener?.onPrepare()
        // The keys are the server's hyphenated field names, and action is passed on as given.
        val body = mapOf(
            "app-id" to appId, "app-version" to appVersion, "app-type" to appType, "user-token" to userToken,
            "device-token" to deviceToken, "invitation-id" to invitationId, "action" to action, "region" to region
        )
        // A new client and Retrofit instance are built for each call, with the base URL taken from
        // the region and connection retries turned off.
        Retrofit.Builder()
            .baseUrl(AppUtils.buildApiUrl(context, region))
            .client(OkHttpClient.Builder().retryOnConnectionFailure(false).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Service::class.java)
            .update(body)
            .enqueue(object : Callback<CardUpdateInvitationResponse> {
                override fun onResponse(call: Call<CardUpdateInvitationResponse>, response: Response<CardUpdateInvitationResponse>) {
                    listener?.onFinish()
                    val answer = response.body()
                    // Retrofit gives no body for a non-2xx answer, so a 500 posts an error with
                    // code "500" and the HTTP message.
                    if (answer == null) {
                        EventBus.getBus().post(CardUpdateInvitationErrorEvent(response.code().toString(), response.message()))
                    } else if (answer.status.equals("success", true)) {
                        EventBus.getBus().post(CardUpdateInvitationResponseEvent(answer))
                    } else {
                        // A body whose status is not success, matched ignoring case, posts the
                        // server's own codes; a null status ends up here too.
                        EventBus.getBus().post(CardUpdateInvitationErrorEvent(answer.errorCode, answer.errorMessage))
                    }
                }

                override fun onFailure(call: Call<CardUpdateInvitationResponse>, error: Throwable) {
                    listener?.onFinish()
                    Timber.e(error)
                    // When there is no answer at all, for example no network or a timeout, the
                    // error carries the fixed code ENO01 and the exception message.
                    EventBus.getBus().post(CardUpdateInvitationErrorEvent("ENO01", error.message))
                }
            })
    }
}
