/*
 * Runs three independent registration requests against one API. Each request builds its own OkHttp
 * client and Retrofit instance and reports its result on the event bus. registerUser fetches the
 * region list, registerEmails submits a region choice with email identifiers, and
 * requestKeyRegistration sends a region registration that carries an Authentication. Every
 * callback signals onFinish on a listener, then posts a typed success holder or one of three error
 * types (ErrorCodeHolder, ErrorResult or ErrorResult2), depending on the request and the path
 * taken. The HTTP-error path of the region request also reports to analytics through a reused map.
 */
package app.region

import android.app.Activity
import android.content.Context
import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls
import app.analytics.AnalyticsTracker
import app.prefs.SecurePreferences
import app.region.api.ApiResponse
import app.region.api.Authentication
import app.region.api.GetRegionsBody
import app.region.api.RegionRegistrationsBody
import app.region.api.RegionSelectionBody
import app.region.api.RegionsResponse
import app.region.api.RegistrationEmailsResponse
import app.util.ErrorMessages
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

/**
 * Each call replaces the stored listener and context. The email and key callbacks read the
 * listener from here, so a second request started before one of them answers makes that callback
 * report to the newer listener. The region callback reads only the stored context.
 */
class RegistrationService : WebUrls {
    private var listener: ProgressListener? = null

    /**
     * This map is reused across calls. Each HTTP error overwrites the same three keys before the
     * map is logged, so values from an earlier error are replaced rather than accumulated.
     */
    private val analyticsParams: HashMap<String, Any> = HashMap()
    private val regionFields: HashMap<String, Any> = HashMap()

    private var context: Context? = null
    /**
     * Only registerUser sets this, from the stored context.
     */
    private var activity: Activity? = null

    fun registerUser(
        context: Context?, region: String?, userToken: String?,
        deviceToken: String?, email: String?,
        id: String?, deviceId: String?, listener: ProgressListener?
    ) {
        this.listener = listener
        this.context = context
        // registerUser needs a non-null listener, because the !! throws before any request is
        // made. The other two requests use ?. and accept null.
        listener!!.onStart2()
        this.listener!!.onPrepare()
        // A non-null context that is not an Activity throws ClassCastException here. A null
        // context passes through as null.
        activity = this.context as Activity?
        var okHttpClient: OkHttpClient? = OkHttpClient()
        val logging = HttpLoggingInterceptor()
        // BASIC level, so only the request line and response status are logged for every call on this client.
        logging.level = HttpLoggingInterceptor.Level.BASIC
        try {
            // The client stays null when no platform trust manager is available
            okHttpClient = TrustManagerProvider.getSystemTrustManager()
                ?.let { trustManager -> OkHttpClient.Builder().retryOnConnectionFailure(false).addInterceptor(logging).sslSocketFactory(TlsSocketFactory(), trustManager).build() }
        } catch (e: Exception) {
            // An exception while building skips the assignment, so the plain OkHttpClient()
            // created above stays in use.
            Timber.e(e)
        }

        val language = LanguageHelper.getLanguage(context)
        // userToken goes in as the app version, deviceToken as the app type, email as the
        // identifier and id as the identifier type.
        val regionMetaDataBody: GetRegionsBody =
            GetRegionsBody.GetRegionsBodyBuilder()
                .setContext(context)
                .setCallback(SecurePreferences())
                .setLanguage(LanguageHelper.getLanguage(context))
                .setLanguage(language)
                .setAppVersion(userToken).setAppType(deviceToken).setIdentifier(email).setIdentifierType(id).setDeviceId(deviceId)
                .applyDeviceTimezone()
                .applyRequestTimestamp().build()

        // Converter factories are consulted in the order they were added, so
        // ResponseBodyConverterFactory is tried before Gson for every type.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api-global.example/api/")
            .client(okHttpClient)
            .addConverterFactory(ResponseBodyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create()).build()

        val service: DeviceHelper = retrofit.create(DeviceHelper::class.java)
        val call: Call<RegionsResponse>? = service.getRegions(regionMetaDataBody)
        // enqueue returns immediately, and the callbacks below run once the request completes or
        // fails.
        call!!.enqueue(object : Callback<RegionsResponse?> {
            override fun onResponse(
                call: Call<RegionsResponse?>?,
                response: Response<RegionsResponse?>?
            ) {
                // This is the captured parameter, already required non-null at the start, so the
                // !! cannot throw here.
                listener!!.onFinish()
                if (response != null && response.body() != null) {
                    if (response.body()!!.getStatus() != null) {
                        // Only "success" and "failure" (in any case) post an event. A null status
                        // or any other status value posts nothing.
                        if (response.body()!!.getStatus().equals("success", true)) {
                            EventBus.getBus().post(buildRegionResult(response.body()))
                        } else if (response.body()!!.getStatus().equals("failure", true)) {
                            // A "failure" status is always reported with the fixed code ENO01 and
                            // a fixed message, whatever the server sent.
                            EventBus.getBus().post(buildFailureDetail("ENO01", "No Internet Connection!"))
                        }
                    }
                } else if (response != null) {
                    EventBus.getBus().post(buildFailureDetail(response.raw().code.toString(), response.message()))
                    analyticsParams["API"] = "region api"
                    // ErrorMessages turns the status code and reason phrase into the cause text,
                    // reading strings through the stored context.
                    val cause: String = ErrorMessages.getErrorMessage(
                        this@RegistrationService.context, response.raw().code.toString(), response.message()
                    )
                    analyticsParams["cause"] = cause
                    analyticsParams["status-code"] = response.raw().code.toString()
                    // The map is logged as it stands after these three writes, with the HTTP error
                    // event name.
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, analyticsParams)
                }
            }

            // Both arguments are nullable here. A null throwable or a null message still posts
            // ENO01, with an empty message.
            override fun onFailure(call: Call<RegionsResponse?>?, e: Throwable?) {
                listener!!.onFinish()
                Timber.e(e)
                EventBus.getBus().post(buildFailureDetail("ENO01", e?.message ?: ""))
            }
        })
    }

    /**
     * Submits a region choice together with the list of identifiers. The listener may be null
     * here, and the context is stored but never cast.
     */
    fun registerEmails(
        context: Context?, appName: String?, userToken: String?,
        deviceToken: String?, email: String?, id: String?,
        deviceId: String?, region: String, emailIdJson: ArrayList<String>, listener: ProgressListener?
    ) {
        this.listener = listener
        this.context = context
        listener?.onStart2()
        this.listener?.onPrepare()
        var okHttpClient: OkHttpClient? = OkHttpClient()
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        try {
            okHttpClient = TrustManagerProvider.getSystemTrustManager()
                ?.let { trustManager -> OkHttpClient.Builder().addInterceptor(logging).retryOnConnectionFailure(false).sslSocketFactory(TlsSocketFactory(), trustManager).build() }
        } catch (e: Exception) {
            Timber.e(e)
        }

        val retrofit = Retrofit.Builder()
            .baseUrl("https://api-global.example/api/")
            .client(okHttpClient)
            .addConverterFactory(ResponseBodyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create()).build()

        // region fills both the region field and the sign-in region field. email goes to the user
        // token setter and id to the device token setter.
        val regionSelectionBody: RegionSelectionBody =
            RegionSelectionBody.RegionSelectionBodyBuilder()
                .setContext(context).setCallback(SecurePreferences()).setRegion(region)
                .setIdentifiers(emailIdJson).setAppVersion(userToken)
                .setAppType(deviceToken).setUserToken(email).setDeviceToken(id)
                .setDeviceId(deviceId).applyDeviceTimezone().setSignInRegion(region).applyTimestamp()
                .build()

        val service: DeviceHelper = retrofit.create(DeviceHelper::class.java)
        val call: Call<RegistrationEmailsResponse>? = service.selectRegion(regionSelectionBody)
        call!!.enqueue(object : Callback<RegistrationEmailsResponse?> {
            override fun onResponse(
                call: Call<RegistrationEmailsResponse?>,
                response: Response<RegistrationEmailsResponse?>
            ) {
                this@RegistrationService.listener?.onFinish()
                // A body with a null status posts nothing, although onFinish has already run.
                if (response.body() != null) {
                    if (response.body()!!.status != null) {
                        // The status is compared ignoring case. Every value other than "success"
                        // is posted as an ErrorResult.
                        if (!response.body()!!.status.equals("success", true)) {
                            // A missing error code or message is posted as an empty string.
                            try {
                                EventBus.getBus()
                                    .post(buildErrorDetail(response.body()!!.errorCode ?: "", response.body()!!.errorMessage ?: ""))
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                        } else {
                            EventBus.getBus()
                                .post(buildResponseWrapper(response.body()))
                        }
                    }
                } else {
                    // With no body, the numeric HTTP code (for example "500") and its reason
                    // phrase are posted as an ErrorCodeHolder.
                    EventBus.getBus()
                        .post(buildFailureDetail(response.code().toString(), response.message()))
                }
            }

            override fun onFailure(call: Call<RegistrationEmailsResponse?>, error: Throwable) {
                this@RegistrationService.listener?.onFinish()
                Timber.e(error)
                // Transport failures use ErrorResult with code ENO01, the same type as the
                // non-success branch. A missing exception message becomes an empty string.
                EventBus.getBus().post(buildErrorDetail("ENO01", error.message ?: ""))
            }
        })
    }

    /**
     * Registers a key for the region. The caller's tag and algorithm travel in an Authentication
     * object inside the request body.
     */
    fun requestKeyRegistration(
        context: Context?, region: String?, userToken: String?, deviceToken: String?,
        email: String?, id: String?, deviceId: String?, device: String?, mDeviceModel: String,
        listener: ProgressListener?, mAlg: String, mTag: String
    ) {
        this.listener = listener
        this.context = context
        listener?.onStart2()
        this.listener?.onPrepare()
        var okHttpClient: OkHttpClient? = OkHttpClient()
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        try {
            okHttpClient = TrustManagerProvider.getSystemTrustManager()
                ?.let { trustManager -> OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(TlsSocketFactory(), trustManager).addInterceptor(logging).build() }
        } catch (e: Exception) {
            Timber.e(e)
        }

        val retrofit = Retrofit.Builder()
            .baseUrl("https://api-global.example/api/")
            .client(okHttpClient)
            .addConverterFactory(ResponseBodyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create()).build()

        val authentication = Authentication()
        authentication.setTag(mTag)
        authentication.setAlgorithm(mAlg)

        // region is sent as the identifier, deviceToken as the app version and email as the app
        // type, along with the device language and the authentication.
        val regionRegistrationsBody: RegionRegistrationsBody =
            RegionRegistrationsBody.RegionRegistrationsBodyBuilder()
                .setContext(context).setCallback(SecurePreferences())
                .setLanguage(LanguageHelper.getLanguage(context))
                .setIdentifier(region).setAppVersion(deviceToken).setAppType(email).applyDeviceTimezone()
                .applyTimestamp().setAuthentication(authentication).build()

        val service: DeviceHelper = retrofit.create(DeviceHelper::class.java)
        val call: Call<ApiResponse>? = service.registerRegions(regionRegistrationsBody)
        // The callbacks follow the same order as the email request: onFinish first, then exactly
        // one post, or none when the status is null.
        call!!.enqueue(object : Callback<ApiResponse?> {
            override fun onResponse(
                call: Call<ApiResponse?>,
                response: Response<ApiResponse?>
            ) {
                this@RegistrationService.listener?.onFinish()
                if (response.body() != null) {
                    // A body whose status is null posts nothing.
                    if (response.body()!!.getStatus() != null) {
                        // Same rule as the email request: missing error fields are posted as empty
                        // strings. Errors here are posted as ErrorResult2.
                        if (!response.body()!!.getStatus().equals("success", true)) {
                            try {
                                EventBus.getBus()
                                    .post(buildErrorResult(response.body()!!.getCode() ?: "", response.body()!!.getMessage() ?: ""))
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                        } else {
                            EventBus.getBus()
                                .post(buildRegistrationResult(response.body()))
                        }
                    }
                } else {
                    // A response with no body is posted as an ErrorCodeHolder carrying the numeric
                    // HTTP code and its reason phrase.
                    EventBus.getBus()
                        .post(buildFailureDetail(response.code().toString(), response.message()))
                }
            }

            override fun onFailure(call: Call<ApiResponse?>, error: Throwable) {
                this@RegistrationService.listener?.onFinish()
                Timber.e(error)
                // Transport failures post ErrorResult2 with code ENO01, the same type as the
                // non-success branch.
                EventBus.getBus().post(buildErrorResult("ENO01", error.message ?: ""))
            }
        })
    }

    @Produce
    private fun buildErrorDetail(
        errorCode: String,
        errorMessage: String?
    ): ErrorResult {
        // The !! throws on null, but both callers pass strings that already have empty-string
        // fallbacks.
        return ErrorResult(errorCode, errorMessage!!)
    }

    @Produce
    private fun buildResponseWrapper(data: RegistrationEmailsResponse?): RegistrationResponseHolder {
        // Only the success branch calls this, after the body was checked non-null.
        return RegistrationResponseHolder(data!!)
    }

    @Produce
    private fun buildErrorResult(
        errorCode: String,
        errorMessage: String?
    ): ErrorResult2 {
        // The !! throws on null, but both callers substitute an empty string for a missing
        // message.
        return ErrorResult2(errorCode, errorMessage!!)
    }

    /**
     * detail must be non-null. The no-body branches pass the HTTP reason phrase, and onFailure an
     * empty string for a missing message.
     */
    @Produce
    private fun buildFailureDetail(
        code: String,
        detail: String?
    ): ErrorCodeHolder {
        return ErrorCodeHolder(code, detail!!)
    }

    @Produce
    private fun buildRegionResult(data: RegionsResponse?): RegionsDataHolder {
        // The caller checked the body non-null before reaching the success branch.
        return RegionsDataHolder(data!!)
    }

    @Produce
    private fun buildRegistrationResult(data: ApiResponse?): RegistrationResult {
        // Only the success branch calls this, so data is the non-null body checked there.
        return RegistrationResult(data!!)
    }

    companion object
}
