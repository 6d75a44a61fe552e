/*
 * Sends one region metadata request per call and reports its outcome on the event bus instead of
 * returning it. fetchRegionMeta stores the listener and context, signals start and prepare, builds
 * an OkHttp client and a Retrofit instance, assembles a RegionMetaDataBody and enqueues the call.
 * The callback signals onFinish, then posts a RegionMetaDataHolder for a "success" status or an
 * ErrorInfo that carries the server or transport error. Results arrive asynchronously, and only
 * subscribers registered on the bus receive them.
 */
package app.region

import android.content.Context
import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls
import app.prefs.SecurePreferences
import app.region.api.RegionMetaDataBody
import app.region.api.RegionMetaResponse
import app.util.LanguageHelper
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.ArrayList
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import com.squareup.otto.Produce

class RegionService : WebUrls {
    private var listener: ProgressListener? = null

    private val analyticsParams: HashMap<String, Any> = HashMap()
    private val regionFields: HashMap<String, Any> = HashMap()

    private var context: Context? = null

    fun fetchRegionMeta(
        context: Context?, appName: String?, userToken: String?,
        deviceToken: String?, email: String?,
        id: String?, deviceId: String?, region: String, emailIdJson: ArrayList<String>, listener: ProgressListener?
    ) {
        this.listener = listener
        this.context = context
        // The listener must be non-null. The !! throws before any client or request is built.
        listener!!.onStart2()
        this.listener!!.onPrepare()
        var okHttpClient: OkHttpClient = OkHttpClient()
        val logging = HttpLoggingInterceptor()
        // Level NONE makes the interceptor log nothing, so no request from this client is logged.
        logging.level = HttpLoggingInterceptor.Level.NONE
        // A missing trust manager throws inside the try, so the default OkHttpClient() is kept. The client
        // is never null here.
        try {
            okHttpClient = OkHttpClient.Builder().retryOnConnectionFailure(false)
                .sslSocketFactory(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!).addInterceptor(logging).build()
        } catch (e: Exception) {
            Timber.e(e)
        }

        // Retrofit consults converter factories in the order they were added, so
        // ResponseBodyConverterFactory gets the first chance at each type and Gson handles the
        // types it declines.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api-global.example/api/")
            .client(okHttpClient)
            .addConverterFactory(ResponseBodyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create()).build()

        val language = LanguageHelper.getLanguage(this.context)

        val regionMetaDataBody: RegionMetaDataBody =
            RegionMetaDataBody.RegionMetaDataBodyBuilder()
                .setContext(this.context)
                .setCallback(SecurePreferences())
                .setLanguage(language)
                .setRegion(region)
                .setIdentifiers(emailIdJson)
                .setAppVersion(userToken)
                .setAppType(deviceToken)
                .setUserToken(email)
                .setDeviceToken(id)
                .setDeviceId(deviceId)
                .applyDeviceTimezone()
                .applyTimestamp()
                .setSignInRegion(region).build()

        val service: DeviceHelper = retrofit.create(DeviceHelper::class.java)
        val call: Call<RegionMetaResponse>? = service.getRegionMeta(regionMetaDataBody)
        // enqueue returns at once. The request runs off the calling thread, and on Android
        // Retrofit delivers the callback on the main thread.
        call!!.enqueue(object : Callback<RegionMetaResponse?> {
            override fun onResponse(
                call: Call<RegionMetaResponse?>,
                response: Response<RegionMetaResponse?>
            ) {
                this@RegionService.listener!!.onFinish()
                if (response.body() != null) {
                    // A body whose status is null posts nothing, so subscribers get no event for
                    // that response even though onFinish has already run.
                    if (response.body()!!.status != null) {
                        // The comparison ignores case, so "SUCCESS" also counts as success. Any
                        // other value is treated as a server error.
                        if (!response.body()!!.status.equals("success", true)) {
                            try {
                                this@RegionService.listener!!.onFinish()
                                // The !! on errorCode and errorMessage throws if the server left
                                // either one out. The catch logs the exception and no event is
                                // posted.
                                EventBus.getBus()
                                    .post(buildErrorResult(response.body()!!.errorCode!!, response.body()!!.errorMessage!!))
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                        } else {
                            EventBus.getBus()
                                .post(buildRegionResult(response.body()))
                        }
                    }
                } else {
                    this@RegionService.listener!!.onFinish()
                    // Without a parsed body, the HTTP reason phrase from the raw response becomes
                    // the error code and the message is empty.
                    EventBus.getBus().post(buildErrorResult(response.raw().message, ""))
                }
            }

            override fun onFailure(call: Call<RegionMetaResponse?>, error: Throwable) {
                this@RegionService.listener!!.onFinish()
                Timber.tag("RegionMeta").e(error)
                // Transport failures use the fixed code ENO01 with the exception message, or an
                // empty string when the exception has none.
                EventBus.getBus().post(buildErrorResult("ENO01", error.message ?: ""))
            }
        })
    }

    @Produce
    private fun buildErrorResult(errorCode: String, errorMessage: String?): ErrorInfo {
        // The !! throws on null, but every caller here passes a non-null message.
        return ErrorInfo(errorCode, errorMessage!!)
    }

    @Produce
    private fun buildRegionResult(data: RegionMetaResponse?): RegionMetaDataHolder {
        // Only the success branch calls this, after the body was checked non-null, so the !!
        // holds.
        return RegionMetaDataHolder(data!!)
    }

    companion object
}
