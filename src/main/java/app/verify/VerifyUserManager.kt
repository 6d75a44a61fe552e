/*
 * Sends a signed verify-user request with Retrofit and reports the outcome on the Otto event bus;
 * nothing is returned to the caller. Each public method builds its own OkHttp client and Retrofit
 * instance, signs a VerifyUserRequest and enqueues it. The callback posts a VerifyDataHolder when
 * the status is "success" and a VerifyUserResult in every other case. Error and HTTP-error
 * outcomes are also logged to AnalyticsTracker through the shared resultMap. The ProgressListener
 * receives onStart2, then onPrepare, and later onFinish when the call completes or fails.
 */
package app.verify

import android.content.Context
import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls
import app.analytics.AnalyticsTracker
import app.model.VerifyUserRequest
import app.model.VerifyUserResponse
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.ErrorMessages
import app.util.LanguageHelper
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import logging.Logger
import com.squareup.otto.Produce
import okhttp3.logging.HttpLoggingInterceptor

class VerifyUserManager : WebUrls {
        /**
         * Replaced by each call. The callbacks read this field, so they use the listener of
         * whichever call set it last.
         */
        private var progressView: ProgressListener? = null
    /**
     * Kept so the callbacks can look up error text through ErrorMessages.
     */
    private var context: Context? = null
        /**
         * Shared across calls. Keys are overwritten on each call, and "status-code" is removed
         * when a call does not set it.
         */
        private val resultMap = HashMap<String, Any>()

    /**
     * Every caller in this class passes empty strings for authToken and validationTries.
     */
    @Produce
    private fun buildVerifyUserResult(
        status: String?,
        errorMessage: String?,
        errorCode: String?,
        authToken: String,
        validationTries: String,
    ): VerifyUserResult {
        // A null status, errorMessage or errorCode is passed on as an empty string.
        return VerifyUserResult(status ?: "", errorMessage ?: "", errorCode ?: "", authToken, validationTries)
    }

    /**
     * Returns null only for a null response. The callers pass a body already checked to be
     * non-null.
     */
    @Produce
    private fun buildVerifyDataHolder(verifyUserResponse: VerifyUserResponse?): VerifyDataHolder? {
        return if (verifyUserResponse != null) VerifyDataHolder(verifyUserResponse) else null
    }

    fun verifyUser(
        context: Context?,
        app: String?,
        appVersion: String?,
        appType: String?,
        authToken: String?,
        code: String?,
        deviceId: String?,
        progressListener: ProgressListener?,
    ) {
        // The listener must be non-null: onStart2 and onPrepare both run before any network setup.
        progressView = progressListener
        progressView!!.onStart2()
        this.context = context
        progressView!!.onPrepare()
        val okHttpClient: OkHttpClient

        // BASIC logs only request and response lines, not headers or bodies.
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        // If building the TLS client throws, for example when no system trust manager is found and
        // the !! fails, a default OkHttpClient is used without the logging interceptor or the
        // custom socket factory.
        okHttpClient = try {
            OkHttpClient.Builder()
                .addInterceptor(logging)
                .retryOnConnectionFailure(false)
                .sslSocketFactory(
                    TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!
                ).build()
        } catch (e: Exception) {
            Logger.logException(e)
            OkHttpClient()
        }
        // Retrofit tries converters in the order they are added, so ResponseBodyConverterFactory
        // gets the first chance and Gson handles the rest.
        val retrofit1 = Retrofit.Builder().baseUrl(AppUtils.getBaseUrl(context)).client(okHttpClient)
            .addConverterFactory(ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build()
        val retrofit = retrofit1
        // Every field is set before sign(). The region is added afterwards, on the builder that
        // finish() returns.
        val verifyUserRequest = VerifyUserRequest.Builder()
            .setContext(context)
            .setPreferences(SecurePreferences())
            .setLanguage(LanguageHelper.getLanguage(context))
            .setAppVersion(appVersion)
            .setAppType(appType)
            .setCode(code)
            .setToken(authToken)
            .setDeviceId(deviceId)
            .sign()
        val request = verifyUserRequest.finish().setRegion(AppUtils.getCurrentRegion(context)).build()
        val userApi = retrofit.create(
            VerifyUserApi::class.java,
        )
        val callback = userApi.verifyUser(request)
        // Retrofit runs the callback after the call finishes; this method returns as soon as the
        // call is queued.
        callback!!.enqueue(object : retrofit2.Callback<VerifyUserResponse?> {
            override fun onResponse(
                call: Call<VerifyUserResponse?>?,
                response: Response<VerifyUserResponse?>?,
            ) {
                // Runs first, so progress ends on every response branch.
                progressView!!.onFinish()
                val event: String
                // Retrofit gives no body for an unsuccessful HTTP response, so the else branch
                // handles HTTP errors.
                if (response!!.body() != null) {
                    // A body with a null status posts a VerifyUserResult and returns without
                    // logging analytics.
                    if (response.body()!!.status == null) {
                        EventBus.getBus().post(
                            buildVerifyUserResult(
                                "", response.body()!!.errorMessage, response.body()!!.errorCode, "", "",
                            ),
                        )
                        return
                    }
                    val status = response.body()!!.status
                    // The match ignores case, so "SUCCESS" and "Success" both count. No analytics
                    // are logged for success.
                    if (status.equals("success", true)) {
                        EventBus.getBus().post(
                            buildVerifyDataHolder(
                                response.body(),
                            ),
                        )
                        return
                    } else {
                        val errorMessage = response.body()!!.errorMessage
                        // Clears a status code left by an earlier HTTP-error call, so this error
                        // event does not carry it.
                        resultMap.remove("status-code")
                        EventBus.getBus().post(
                            buildVerifyUserResult(
                                status, errorMessage, response.body()!!.errorCode, "", "",
                            ),
                        )
                        resultMap["API"] = "Verify User API"
                        // The cause is looked up from the error code, with the server's message
                        // passed alongside.
                        resultMap["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                            this@VerifyUserManager.context, response.body()!!.errorCode, response.body()!!.errorMessage,
                        )
                        event = AnalyticsTracker.EVENT_ERROR
                    }
                } else {
                    // The HTTP reason phrase becomes the message and the status code becomes the
                    // error code; for example a 503 response posts errorCode "503".
                    EventBus.getBus().post(
                        buildVerifyUserResult(
                            "", response.message(), response.raw().code.toString(), "", "",
                        ),
                    )
                    resultMap["API"] = "Verify User API"
                    resultMap["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                        this@VerifyUserManager.context, response.raw().code.toString(), response.message(),
                    )
                    resultMap["status-code"] = response.raw().code.toString()
                    event = AnalyticsTracker.EVENT_HTTP_ERROR
                }
                // Reached only from the error and HTTP-error branches, because the other branches
                // return early.
                AnalyticsTracker.logEventMap(event, resultMap)
            }

            // Runs when no HTTP response arrives. It posts the fixed code "ENO01" with the
            // throwable's message and logs no analytics.
            override fun onFailure(call: Call<VerifyUserResponse?>?, t: Throwable?) {
                progressView!!.onFinish()
                Logger.logException(t)
                EventBus.getBus().post(buildVerifyUserResult("", t!!.message, "ENO01", "", ""))
            }
        })
    }

    /**
     * Same flow as verifyUser, but instead of a code the request carries an action for a sign-in
     * whose code was already checked, with the user's and device's tokens.
     */
    fun verifyUserWithDetails(
        context: Context?,
        app: String?,
        authToken: String?,
        action: String?,
        deviceId: String?,
        userToken: String?,
        deviceToken: String?,
        appVersion: String?,
        appType: String?,
        progressListener: ProgressListener?,
    ) {
        progressView = progressListener
        progressView!!.onStart2()
        this.context = context
        progressView!!.onPrepare()
        val okHttpClient: OkHttpClient

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        okHttpClient = try {
            OkHttpClient.Builder()
                .addInterceptor(logging)
                .retryOnConnectionFailure(false)
                .sslSocketFactory(
                    TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!
                ).build()
        } catch (e: Exception) {
            Logger.logException(e)
            OkHttpClient()
        }
        val retrofit1 = Retrofit.Builder().baseUrl(AppUtils.getBaseUrl(context)).client(okHttpClient)
            .addConverterFactory(ResponseBodyConverterFactory()).addConverterFactory(GsonConverterFactory.create()).build()
        val retrofit = retrofit1
        val verifyUserRequest = VerifyUserRequest.Builder()
        // Unlike verifyUser, the request carries no code. It carries an action plus user and
        // device tokens, and is signed after they are set.
        verifyUserRequest.setLanguage(LanguageHelper.getLanguage(context)).setContext(context).setPreferences(
            SecurePreferences(),
        ).setToken(authToken).setAction(action).setUserToken(userToken).setDeviceToken(deviceToken)
            .setAppVersion(appVersion).setAppType(appType).setDeviceId(deviceId)
            .sign()

        val request = verifyUserRequest.finish().setRegion(AppUtils.getCurrentRegion(context)).build()
        val userApi = retrofit.create(
            VerifyUserApi::class.java,
        )
        val callback = userApi.verifyUser(request)
        // Same handling as verifyUser's callback: success posts the data holder, every other
        // outcome posts a VerifyUserResult.
        callback!!.enqueue(object : retrofit2.Callback<VerifyUserResponse?> {
            override fun onResponse(
                call: Call<VerifyUserResponse?>?,
                response: Response<VerifyUserResponse?>?,
            ) {
                progressView!!.onFinish()
                val event: String
                if (response!!.body() != null) {
                    if (response.body()!!.status == null) {
                        EventBus.getBus().post(
                            buildVerifyUserResult(
                                "", response.body()!!.errorMessage, response.body()!!.errorCode, "", "",
                            ),
                        )
                        return
                    }
                    val status = response.body()!!.status
                    if (status.equals("success", true)) {
                        // A success status here also skips analytics and returns.
                        EventBus.getBus().post(buildVerifyDataHolder(response.body()))
                        return
                    } else {
                        val errorMessage = response.body()!!.errorMessage
                        // Clears a status code left by an earlier HTTP-error call on this shared
                        // map.
                        resultMap.remove("status-code")
                        EventBus.getBus().post(
                            buildVerifyUserResult(
                                status, errorMessage, response.body()!!.errorCode, "", "",
                            ),
                        )
                        resultMap["API"] = "Verify User API"
                        resultMap["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                            this@VerifyUserManager.context, response.body()!!.errorCode, response.body()!!.errorMessage,
                        )
                        event = AnalyticsTracker.EVENT_ERROR
                    }
                } else {
                    // For example, a 401 response posts its reason phrase with errorCode "401".
                    EventBus.getBus().post(
                        buildVerifyUserResult(
                            "", response.message(), response.raw().code.toString(), "", "",
                        ),
                    )
                    resultMap["API"] = "Verify User API"
                    resultMap["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                        this@VerifyUserManager.context, response.raw().code.toString(), response.message(),
                    )
                    resultMap["status-code"] = response.raw().code.toString()
                    event = AnalyticsTracker.EVENT_HTTP_ERROR
                }
                // Logged only for error and HTTP-error outcomes.
                AnalyticsTracker.logEventMap(event, resultMap)
            }

            override fun onFailure(call: Call<VerifyUserResponse?>?, t: Throwable?) {
                // The progress listener ends first, then the failure is logged and posted with
                // code "ENO01".
                progressView!!.onFinish()
                Logger.logException(t)
                EventBus.getBus().post(buildVerifyUserResult("", t!!.message, "ENO01", "", ""))
            }
        })
    }
}
