/*
 * Sends two session requests, an authenticated action and a logout, and reports each outcome only
 * by posting events on the shared EventBus. Each call stores the progress listener and context in
 * fields, builds its own OkHttp client and Retrofit instance, and enqueues the request on
 * SessionService. Its callback first ends the listener, then posts either the wrapped body or an
 * error event, and logs analytics for error replies. Callbacks read the loader and mContext fields
 * when they run, so a later call that overwrites them also changes what an earlier pending
 * callback uses.
 */
package addphone

import app.analytics.AnalyticsTracker
import android.content.Context
import com.squareup.otto.Produce
import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls
import auth2.PlayIntegrityModel
import logging.Logger
import model.LogoutDataResponse
import api.request.RequestHeaders
import api.request.SecureActionRequest
import model.UnLinkDataResponse
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.ErrorMessages
import app.util.LanguageHelper
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider

class SessionApiClient : WebUrls {
    /**
     * Set by each public call and read later by its callbacks when resolving analytics error text.
     */
    private var mContext: Context? = null
    /**
     * Analytics parameters for logout errors; kept across calls, so a key stays until it is
     * overwritten or removed.
     */
    private val eventParams: HashMap<String, Any> = HashMap()
    /**
     * Same role for authenticateUser errors, kept apart from the logout map.
     */
    private val errorParams: HashMap<String, Any> = HashMap()
    /**
     * Stored in a field so the callbacks below reach it; a null listener throws at the first !!
     * use.
     */
    private var loader: ProgressListener? = null

    /**
     * Builds a SecureActionRequest from the arguments and returns before the server answers; the
     * result arrives only as a posted event.
     */
    fun authenticateUser(
        context: Context?,
        issuer_id : String?,
        appVersion: String?,
        applicationType: String?,
        authToken: String?,
        action: String?,
        deviceId: String?,
        userToken: String?,
        deviceToken: String?,
        value: String?,
        loader: ProgressListener?,
        integrityToken: String,
        region: String?
    ) {
        this.loader = loader
        this.mContext = context
        // The listener is told before any network work starts; a null loader throws here and no
        // request is sent.
        this.loader!!.onStart2()
        this.loader!!.onPrepare()
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        // BASIC logs only the request and response lines, not headers or bodies.
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        lateinit var okHttpClient: OkHttpClient
        // If the TLS socket factory or trust manager setup throws, including a null system trust
        // manager hitting !!, the plain default client is used, which has no logging interceptor
        // and keeps OkHttp's default retry on connection failure.
        try {
            okHttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .sslSocketFactory(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!)
                .addInterceptor(httpLoggingInterceptor)
                .build()
        } catch (e: Exception) {
            okHttpClient = OkHttpClient()
            Logger.error(e)
        }
        // Retrofit asks converter factories in the order added, so ResponseBodyConverterFactory
        // gets the first chance and Gson handles what it declines.
        val retrofit: Retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(AppUtils.getBaseUrl(context))
            .addConverterFactory(ResponseBodyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val appAttestation = PlayIntegrityModel(integrityToken, "")

        val languageCode = LanguageHelper.getLanguage(context)
        // value names what the action is about (a card id, a device id, a phone number or e-mail);
        // setRequestTimestamp takes no argument.
        val loginRequest = SecureActionRequest.Builder()
            .setContext(context)
            .setListener(SecurePreferences())
            .setLanguage(languageCode)
            .setRegion(region)
            .setAppVersion(appVersion)
            .setAppType(applicationType)
            .setAuthToken(authToken)
            .setAction(action)
            .setUserToken(userToken)
            .setDeviceToken(deviceToken)
            .setValue(value)
            .setDeviceTimezone()
            .setRequestTimestamp()
            .setAppAttestation(appAttestation)
            .build()
        // The service proxy is created per call; authenticate yields a Call typed to
        // UnLinkDataResponse.
        val submitLoginService = retrofit.create(SessionService::class.java)
        val unlinkDataResponseCall = submitLoginService.authenticate(loginRequest)
        // enqueue runs the request off the calling thread; on Android, Retrofit delivers these
        // callbacks on the main thread by default.
        unlinkDataResponseCall.enqueue(object : Callback<UnLinkDataResponse?> {
            override fun onResponse(
                call: Call<UnLinkDataResponse?>?,
                response: Response<UnLinkDataResponse?>?
            ) {
                // onFinish runs first so the listener ends even on the early returns below.
                this@SessionApiClient.loader!!.onFinish()
                // A null response posts nothing.
                if (response != null) {
                    if (response.body() != null) {
                        // A body without a status is dropped silently: no event and no analytics.
                        if (response.body()!!.status == null) {
                            return
                        }
                        // The comparison ignores case, so SUCCESS or Success also count as
                        // success.
                        if (response.body()!!.status.equals("success", true)) {
                            EventBus.getBus().post(wrapUnlinkData(response.body()))
                        } else {
                            EventBus.getBus().post(
                                newErrorInfo(
                                    response.body()!!.status,
                                    response.body()!!.message, response.body()!!.errorCode
                                )
                            )
                            // Clears a status code left by an earlier HTTP failure so this
                            // body-level error isn't reported with a stale code.
                            errorParams.remove("status-code")
                            errorParams["API"] = "Authenticate User API"
                            errorParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                                mContext,
                                response.body()!!.errorCode, response.body()!!.description
                            )
                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, errorParams)
                        }
                    } else {
                        // Retrofit leaves body() null for non-2xx replies, so this path reports
                        // the HTTP reason phrase and code with an empty status, e.g. a 503 reply
                        // becomes errorCode "503".
                        EventBus.getBus().post(
                            newErrorInfo(
                                "",
                                response.raw().message,
                                response.raw().code.toString()
                            )
                        )
                        errorParams["API"] = "Authenticate User API"
                        errorParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                            mContext,
                            response.raw().code.toString(), response.raw().message
                        )
                        // Set only on this path; the body-level branch above removes it.
                        errorParams["status-code"] = response.raw().code.toString()
                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR, errorParams)
                    }
                }
            }

            // Reached when no HTTP response arrives, such as a connection or timeout error; t is
            // assumed non-null, and no analytics event is logged here.
            override fun onFailure(call: Call<UnLinkDataResponse?>?, t: Throwable?) {
                this@SessionApiClient.loader!!.onFinish()
                Logger.error(t)
                EventBus.getBus().post(newErrorInfo("", t!!.message, "ENO01"))
            }
        })
    }


    /**
     * Same flow as authenticateUser, but the RequestHeaders request carries no auth token, action,
     * value or attestation, and errors are posted as ApiError.
     */
    fun logout(
        context: Context?,
        sessionId: String?,
        appVersion: String?,
        applicationType: String?,
        userToken: String?,
        deviceToken: String?,
        loader: ProgressListener?,
        region: String?
    ) {
        this.loader = loader
        this.mContext = context
        this.loader!!.onStart2()
        this.loader!!.onPrepare()
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        lateinit var okHttpClient: OkHttpClient
        try {
            okHttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .sslSocketFactory(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!)
                .addInterceptor(httpLoggingInterceptor)
                .build()
        } catch (e: Exception) {
            okHttpClient = OkHttpClient()
            Logger.error(e)
        }

        val retrofit: Retrofit =
            Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(AppUtils.getBaseUrl(context))
                .addConverterFactory(ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()


        val languageCode = LanguageHelper.getLanguage(context)
        val loginRequest = RequestHeaders.Builder()
            .setContext(context)
            .setListener(SecurePreferences())
            .setRegion(region)
            .setLanguage(languageCode)
            .setAppVersion(appVersion)
            .setAppType(applicationType)
            .setUserToken(userToken)
            .setDeviceToken(deviceToken)
            .setDeviceTimezone()
            .setRequestTimestamp()
            .build()

        val submitLoginService = retrofit.create(SessionService::class.java)
        val unlinkDataResponseCall = submitLoginService.logout(loginRequest)
        unlinkDataResponseCall.enqueue(object : Callback<LogoutDataResponse?> {
            override fun onResponse(
                call: Call<LogoutDataResponse?>?,
                response: Response<LogoutDataResponse?>?
            ) {
                this@SessionApiClient.loader!!.onFinish()
                // The response is assumed non-null; a null one throws here after onFinish has
                // already run.
                if (response!!.body() != null) {
                    if (response.body()!!.status == null) {
                        return
                    }
                    if (response.body()!!.status.equals("success", true)) {
                        EventBus.getBus().post(wrapLogoutData(response.body()))
                    } else {
                        // Errors go out as ApiError rather than UnlinkErrorEvent, so Otto delivers
                        // them only to subscribers of that type; the status is always empty here.
                        EventBus.getBus().post(
                            newApiError(
                                "", response.body()!!.errorMessage, response.body()!!
                                    .errorCode
                            )
                        )
                        // Same stale status-code removal as in authenticateUser, applied to the
                        // logout map.
                        eventParams.remove("status-code")
                        eventParams["API"] = "Logout API"
                        eventParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                            mContext,
                            response.body()!!.errorCode, response.body()!!.errorMessage
                        )
                        AnalyticsTracker.logEventMap(
                            AnalyticsTracker.EVENT_ERROR,
                            eventParams
                        )
                    }
                } else {
                    // The HTTP reason phrase fills both status and message; the code becomes
                    // errorCode as text.
                    EventBus.getBus().post(
                        newApiError(
                            response.raw().message,
                            response.raw().message, response.raw().code.toString()
                        )
                    )
                    eventParams["API"] = "Logout API"
                    eventParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                        mContext,
                        response.raw().code.toString(), response.raw().message
                    )
                    eventParams["status-code"] = response.raw().code.toString()
                    AnalyticsTracker.logEventMap(
                        AnalyticsTracker.EVENT_HTTP_ERROR,
                        eventParams
                    )
                }
            }

            override fun onFailure(call: Call<LogoutDataResponse?>?, t: Throwable?) {
                this@SessionApiClient.loader!!.onFinish()
                Logger.error(t)
                // Transport failures post the fixed code ENO01 with the throwable's message, which
                // newApiError turns into an empty string if null.
                EventBus.getBus().post(newApiError("", t!!.message, "ENO01"))

            }
        })
    }

    /**
     * Callers pass a body already checked non-null, so they always get an UnlinkResponse back.
     */
    @Produce
    private fun wrapUnlinkData(unLinkDataResponse: UnLinkDataResponse?): UnlinkResponse? {
        if (unLinkDataResponse != null) {
            return UnlinkResponse(unLinkDataResponse)
        }
        return null
    }

    /**
     * As with wrapUnlinkData, the logout callback never reaches the null branch.
     */
    @Produce
    private fun wrapLogoutData(logoutDataResponse: LogoutDataResponse?): LogoutResponse? {
        if (logoutDataResponse != null) {
            return LogoutResponse(logoutDataResponse)
        }
        return null
    }

    /**
     * Passes a null status, message or code through unchanged, unlike newApiError.
     */
    @Produce
    private fun newErrorInfo(
        status: String?,
        errorMessage: String?,
        errorCode: String?
    ): UnlinkErrorEvent {
        return UnlinkErrorEvent(status, errorMessage, errorCode)
    }

    /**
     * A null errorMessage or errorCode is passed to ApiError as an empty string.
     */
    @Produce
    private fun newApiError(status: String, errorMessage: String?, errorCode: String?): ApiError {
        return ApiError(status, errorMessage ?: "", errorCode ?: "")
    }
}
