/*
 * Sends a card-invitation request and turns its reply into bus events. requestLanleRia stores the
 * progress listener and context in fields, builds a new OkHttp client and Retrofit instance on
 * each call, assembles a LanleRiaRequest and enqueues it. The asynchronous callbacks later read
 * those fields to finish progress and to resolve analytics causes. A success status posts a
 * LanleRiaResult; any other status, or an HTTP reply without a body, posts a LanleRiaError and
 * logs an analytics event; a transport failure posts only a LanleRiaError.
 */
package app.lanleria

import android.content.Context
import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls
import app.analytics.AnalyticsTracker
import app.lanleria.api.LanleRiaDataResponse
import app.lanleria.api.LanleRiaRequest
import app.prefs.SecurePreferences
import app.util.ErrorMessages
import app.util.LanguageHelper
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider
import com.squareup.otto.Produce
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * Sends one card-invitation request per call. The outcome is posted on the shared bus as a
 * LanleRiaResult or LanleRiaError, not returned.
 */
class LanleRiaPresenter : WebUrls {
    /**
     * Set on every request and read by the callbacks, so a later request on the same presenter
     * replaces this and context for any callback still pending.
     */
    private var progressView: ProgressListener? = null
    private var context: Context? = null
    /**
     * Analytics parameters kept across requests; each error branch overwrites API and cause, and
     * only the HTTP branch adds status-code.
     */
    private val eventParams = HashMap<String, Any>()

    fun requestLanleRia(context: Context?, accessToken: String?, firstName: String?, lastName: String?, phone: String?, email: String?, cardTypeId: Int?, zoneId: Int?, region: String, emailIdJson: ArrayList<String>, progressListener: ProgressListener?) {
        this.progressView = progressListener
        this.context = context
        // progressListener must be non-null here; onStart2 and then onPrepare run before any
        // network setup.
        progressListener!!.onStart2()
        progressView!!.onPrepare()

        var okHttpClient = OkHttpClient()
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        // If building the configured client throws, the error is logged and the default client
        // created above is used instead.
        try {
            // Connection failures are not retried by OkHttp, so a single attempt goes straight to
            // onFailure.
            okHttpClient = OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .addInterceptor(interceptor)
                    .sslSocketFactory(
                            TlsSocketFactory(),
                            TrustManagerProvider.getSystemTrustManager())
                    .build()
        } catch (e: Exception) {
            Timber.e(e)
        }

        // Retrofit consults converter factories in the order they are added, so
        // ResponseBodyConverterFactory is asked before Gson.
        val builder = Retrofit.Builder()
                .baseUrl("https://api-global.service.example/api/")
                .client(okHttpClient)
                .addConverterFactory(ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
        val retrofit = builder.build()

        val requestBuilder = LanleRiaRequest.LanleRiaRequestBuilder()
                .context(context)
                .preferences(SecurePreferences())
                .region(region)
                .emailIdJson(emailIdJson)
                .firstName(firstName)
                .lastName(lastName)
                .phone(phone)
                .email(email)
                .withDeviceInfo()
                .withAppInfo()
                .cardTypeId(cardTypeId)
                .zoneId(zoneId)
                .language(LanguageHelper.getLanguage(context))
                .serverRegion(region)

        val request = requestBuilder.build()

        val call = retrofit.create(LanleRiaService::class.java)
                .getLanleRia(request)

        // The callbacks run asynchronously after this method has returned.
        call!!.enqueue(object : Callback<LanleRiaDataResponse> {
            override fun onResponse(call: Call<LanleRiaDataResponse>, response: Response<LanleRiaDataResponse>) {
                progressView!!.onFinish()

                if (response.body() != null) {
                    // A body without a status ends handling here: progress has finished, but no
                    // event is posted and nothing is logged.
                    if (response.body()!!.status == null) {
                        return
                    }
                    // The match ignores case, so SUCCESS also counts as success.
                    if (response.body()!!.status.equals("success", true)) {
                        EventBus.getBus().post(buildResult(response.body()))
                    } else {
                        EventBus.getBus().post(buildError(response.body()!!.status, response.body()!!.errorMessage, response.body()!!.errorCode))
                        eventParams.put("API", "Get Card Invitation API")
                        // cause is resolved by ErrorMessages from the body's error code and
                        // message, using the context stored for this presenter.
                        eventParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(this@LanleRiaPresenter.context, response.body()!!.errorCode, response.body()!!.errorMessage))

                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, eventParams)
                    }
                } else {
                    // With no body, e.g. HTTP 500 with reason Server Error, this posts a
                    // LanleRiaError with an empty status, message Server Error and code 500.
                    EventBus.getBus().post(buildError("", response.raw().message, response.raw().code.toString()))
                    eventParams.put("API", "Get Card Invitation API")
                    eventParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(this@LanleRiaPresenter.context, response.raw().code.toString(), response.message()))
                    eventParams.put("status-code", response.raw().code.toString())

                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, eventParams)
                }
            }

            override fun onFailure(call: Call<LanleRiaDataResponse>, error: Throwable) {
                progressView!!.onFinish()
                Timber.e(error)

                // Transport errors carry the exception message and the fixed code ENO01, and no
                // analytics event is logged for them.
                EventBus.getBus().post(buildError("", error.message, "ENO01"))
            }
        })
    }

    @Produce
    private fun buildResult(lanleRiaDataResponse: LanleRiaDataResponse?): LanleRiaResult? {
        // Requires a non-null response; the only caller passes a body it has already checked is
        // non-null.
        return LanleRiaResult(lanleRiaDataResponse!!)
    }

    @Produce
    private fun buildError(status: String?, errorMessage: String?, errorCode: String?): LanleRiaError? {
        // status must be non-null; callers pass either a body status already checked non-null or
        // an empty string.
        return LanleRiaError(status!!, errorMessage, errorCode)
    }
}
