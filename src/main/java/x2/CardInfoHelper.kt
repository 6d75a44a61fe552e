/*
 * Sends one POST with a card id and the account's tokens to the region's API, and hands the answer
 * out as an event on the app's bus instead of returning it. requestCardInfo calls the listener's
 * start hooks, builds a new OkHttp client and Retrofit service for this call, and enqueues the
 * request. Both callbacks call listener.onFinish before posting. A body whose status is "success"
 * in any case becomes a CardInfoServerEvent. Any other answer becomes a CardInfoErrorEvent, and so
 * does a network failure, with code ENO01.
 */
package x2

import android.content.Context
import app.account.EventBus
import app.account.ProgressListener
import app.card.CardInfo
import app.util.AppUtils
import app.util.LanguageHelper
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider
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

/** Posted with the server's answer to a card-info request. */
class CardInfoServerEvent(val response: CardInfoResponse) { fun getResult() = response }

/** Posted when a card-info request failed: the server's code and message, or "ENO01" with no answer. */
class CardInfoErrorEvent(val code: String?, val message: String?)

/**
 * The constructor is called by position in requestCardInfo, so reordering its parameters would
 * silently put values under the wrong JSON keys.
 */
class CardInfoRequest(
    @Expose @SerializedName("app") val app: String?,
    @Expose @SerializedName("app-version") val appVersion: String?,
    @Expose @SerializedName("app-type") val appType: String?,
    @Expose @SerializedName("institution-name") val institutionName: String?,
    @Expose @SerializedName("card-id") val cardId: String?,
    @Expose @SerializedName("user-token") val userToken: String?,
    @Expose @SerializedName("device-token") val deviceToken: String?,
    @Expose @SerializedName("region") val region: String?,
    @Expose @SerializedName("language") val language: String?
)

class CardInfoResponse(
    @Expose @SerializedName("status") val status: String?,
    @Expose @SerializedName("message") val message: String?,
    @Expose @SerializedName("error-code") val errorCode: String?,
    @Expose @SerializedName("card-info") val cardInfo: CardInfo?
) { fun getCard() = cardInfo }

/** Asks the server for one card's details (v02/get-card-info); the answer goes out on the app's bus. */
class CardInfoHelper {

    interface Service {
        @POST("v02/get-card-info")
        fun getCardInfo(@Body request: CardInfoRequest): Call<CardInfoResponse>
    }

    fun requestCardInfo(
        context: Context, appName: String?, appVersion: String?, appType: String?, institutionName: String?,
        cardId: String?, userToken: String?, deviceToken: String?, listener: ProgressListener, region: String?
    ) {
        listener.onStart2()
        listener.onPrepare()
        // With retries off, a dropped connection goes straight to onFailure instead of being
        // retried by OkHttp.
        val client = OkHttpClient.Builder().retryOnConnectionFailure(false)
            .sslSocketFactory(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!).build()
        // Retrofit asks converter factories in the order they were added. Gson therefore handles
        // only the types for which ResponseBodyConverterFactory returns no converter.
        Retrofit.Builder().baseUrl(AppUtils.buildApiUrl(context, region)).client(client)
            .addConverterFactory(ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create())
            .build().create(Service::class.java)
            .getCardInfo(CardInfoRequest(appName, appVersion, appType, institutionName, cardId, userToken, deviceToken, region,
                LanguageHelper.getLanguage(context)))
            .enqueue(object : Callback<CardInfoResponse> {
                override fun onResponse(call: Call<CardInfoResponse>, response: Response<CardInfoResponse>) {
                    listener.onFinish()
                    val body = response.body()
                    // Kotlin's String?.equals with ignoreCase gives false for a null status, so a
                    // body without a status counts as an error.
                    if (body != null && body.status.equals("success", ignoreCase = true)) {
                        EventBus.getBus().post(CardInfoServerEvent(body))
                    } else {
                        // For a non-2xx reply Retrofit's body() is null, so an HTTP 500 gives code
                        // "500" and the HTTP reason phrase. A 200 reply with status "failure"
                        // gives its error-code and message, and each falls back to the HTTP value
                        // when it is null.
                        EventBus.getBus().post(CardInfoErrorEvent(body?.errorCode ?: response.code().toString(), body?.message ?: response.message()))
                    }
                }

                override fun onFailure(call: Call<CardInfoResponse>, t: Throwable) {
                    listener.onFinish()
                    EventBus.getBus().post(CardInfoErrorEvent("ENO01", t.message))
                }
            })
    }
}
