/*
 * Does two things that share no state. saveCard keeps a card form's entries as a map in
 * savedValues and replaces the previous map on each call. requestToken posts a token request for a
 * card template to the region's server over a TLS client. It reports through the bus like the
 * invitation API: TokenResponseEvent on success and TokenErrorEvent otherwise, with the progress
 * listener called around the request.
 */
package f5

import android.content.Context
import androidx.fragment.app.Fragment
import app.account.EventBus
import app.account.ProgressListener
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

/** Posted with the server's answer to a card-request token request. */
class TokenResponseEvent(val response: TokenResponse)

/** Posted when a token request failed: the server's code and message, or "ENO01" with no answer. */
class TokenErrorEvent(val code: String?, val message: String?)

/**
 * Gson writes these fields under the hyphenated keys; the organizationId from requestToken fills
 * institution-id.
 */
class TokenRequest(
    @Expose @SerializedName("app") val app: String?,
    @Expose @SerializedName("app-version") val appVersion: String?,
    @Expose @SerializedName("app-type") val appType: String?,
    @Expose @SerializedName("user-token") val userToken: String?,
    @Expose @SerializedName("device-token") val deviceToken: String?,
    @Expose @SerializedName("institution-id") val institutionId: String?,
    @Expose @SerializedName("template-id") val templateId: String?,
    @Expose @SerializedName("region") val region: String?,
    @Expose @SerializedName("language") val language: String?
)

class TokenResponse(
    @Expose @SerializedName("status") val status: String?,
    @Expose @SerializedName("message") val message: String?,
    @Expose @SerializedName("error-code") val errorCode: String?,
    @Expose @SerializedName("token") val token: String?
)

/**
 * Keeps what a card form step (the fragment passed in) entered, for the step that submits the
 * card. The first commit's CardFormFragment.cardHelper is never given a CardSaver, so nothing
 * reads these yet.
 */
class CardSaver {
    /**
     * Readable from outside but only replaced by saveCard; it stays empty until the first call.
     */
    var savedValues: Map<String, String?> = emptyMap()
        private set

    fun saveCard(
        context: Context?,
        firstName: String?,
        middleName: String?,
        lastName: String?,
        additionalInfo: String?,
        selectedCountry: String?,
        location: String?,
        mainIssuanceType: String?,
        fragment: Fragment,
        photoData: String?
    ) {
        // Null entries stay in the map, so a blank middle name still appears under its key.
        savedValues = mapOf(
            "first-name" to firstName, "middle-name" to middleName, "last-name" to lastName,
            "additional-info" to additionalInfo, "country" to selectedCountry, "location" to location,
            "issuance-type" to mainIssuanceType, "photo" to photoData
        )
    }

    interface Service {
        @POST("v02/get-api-token")
        fun getApiToken(@Body request: TokenRequest): Call<TokenResponse>
    }

    /** Asks the server for the token that lets the user request a card of this template (v02/get-api-token). */
    fun requestToken(
        context: Context, appName: String?, appVersion: String?, appType: String?, userToken: String?, deviceToken: String?,
        organizationId: String?, templateId: String?, listener: ProgressListener, region: String?
    ) {
        // Called before the request is queued, so a BaseActivity listener has its spinner created
        // and shown first.
        listener.onStart2()
        listener.onPrepare()
        // If no system trust manager is returned, the !! throws here, after onPrepare and before
        // the request is queued, so no bus event follows.
        val client = OkHttpClient.Builder().retryOnConnectionFailure(false)
            .sslSocketFactory(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!).build()
        // Retrofit asks converter factories in the order they were added, so
        // ResponseBodyConverterFactory is offered each type before Gson.
        Retrofit.Builder().baseUrl(AppUtils.buildApiUrl(context, region)).client(client)
            .addConverterFactory(ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create())
            .build().create(Service::class.java)
            .getApiToken(TokenRequest(appName, appVersion, appType, userToken, deviceToken, organizationId, templateId, region,
                LanguageHelper.getLanguage(context)))
            .enqueue(object : Callback<TokenResponse> {
                override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                    listener.onFinish()
                    val body = response.body()
                    // A null status also fails this check and is reported as an error.
                    if (body != null && body.status.equals("success", ignoreCase = true)) {
                        EventBus.getBus().post(TokenResponseEvent(body))
                    } else {
                        // Code and message each fall back on their own: a 200 body whose status is
                        // not success and that has no error-code gives code "200" with the
                        // server's message, and a 404 with no body gives "404" with the HTTP
                        // message.
                        EventBus.getBus().post(TokenErrorEvent(body?.errorCode ?: response.code().toString(), body?.message ?: response.message()))
                    }
                }

                override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                    listener.onFinish()
                    // When there is no answer at all, the error uses the fixed code ENO01 and the
                    // exception message.
                    EventBus.getBus().post(TokenErrorEvent("ENO01", t.message))
                }
            })
    }
}
