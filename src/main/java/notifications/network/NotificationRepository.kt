/*
 * Sends notification detail, metadata and invitation-count requests through Retrofit and reports
 * the outcome. Each request method builds its own OkHttp client and Retrofit instance, fills a
 * MessageListRequest from its arguments plus device language, timezone and request time, and
 * enqueues the call. Detail and metadata results are posted to the EventBus as
 * NotificationResponseEvent, MetaDataWrapper, ErrorResponse or FailureResponse, while the count
 * request writes straight to SecurePreferences. Metadata requests share AppState's isSynced flag
 * and counter with their callbacks, and progress goes through one listener field that the latest
 * detail or metadata call overwrites.
 */
package notifications.network

import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.Id123Application
import okhttp3.OkHttpClient
import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory
import app.prefs.SecurePreferences
import logging.Logger
import com.squareup.otto.Produce
import app.util.AppUtils
import app.util.LanguageHelper
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider
import okhttp3.logging.HttpLoggingInterceptor
import app.inbox.MessageListRequest
import app.inbox.NotificationDetailResponse
import app.inbox.NotificationMetaDataResponse

class NotificationRepository : WebUrls {
    /**
     * Callbacks read this field when they complete rather than capturing it per call, so a
     * response notifies whichever listener the most recent detail or metadata request stored; null
     * means no progress calls at all.
     */
    private var listener: ProgressListener? = null

    /**
     * Substitutes an empty string for a null message, e.g. a Throwable without a message still
     * yields an ErrorResponse whose errorMessage is "".
     */
    @Produce
    private fun createErrorResponse(
        status: String,
        errorMessage: String?,
        errorCode: String,
    ): ErrorResponse = ErrorResponse(status, errorMessage ?: "", errorCode)

    /**
     * Besides building the event, clears AppState.isMetaDataLoaded, so each metadata path that
     * posts a FailureResponse marks metadata as not loaded before subscribers receive it.
     */
    @Produce
    private fun createFailureResponse(
        status: String,
        errorMessage: String?,
        errorCode: String,
    ): FailureResponse {
        AppState.get()!!.isMetaDataLoaded = false
        return FailureResponse(status, errorMessage ?: "", errorCode)
    }

    /**
     * Wrapping the body in a dedicated type lets bus subscribers receive metadata results
     * separately from detail results.
     */
    @Produce
    private fun createMetaDataWrapper(notificationMetaDataResponse: NotificationMetaDataResponse): MetaDataWrapper = MetaDataWrapper(notificationMetaDataResponse)

    @Produce
    private fun createResultWrapper(notificationDetailResponse: NotificationDetailResponse): NotificationResponseEvent = NotificationResponseEvent(notificationDetailResponse)

    fun requestNotificationDetail(
        appId: String?,
        appVersion: String?,
        appType: String?,
        userToken: String?,
        deviceToken: String?,
        action: String?,
        timestamp: String?,
        limitCount: Int?,
        offset: Int?,
        listener: ProgressListener?,
        region: String,
        messageCategory: String,
    ) {
        // Stored before the start callbacks so the enqueued callback reports to this listener
        // unless a later request replaces the field first.
        this.listener = listener
        listener?.let {
            it.onStart2()
        }
        // onPrepare always follows onStart2, and both reach the same listener because the field
        // was just set from the parameter.
        this.listener?.let {
            it.onPrepare()
        }
        val logging = HttpLoggingInterceptor()
        // Level NONE keeps the interceptor in the chain without logging anything.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE)
        // This default client is kept if the builder below throws, for example when
        // getSystemTrustManager returns null and !! fails, so the request still goes out, only
        // without the custom TLS socket factory.
        var okHttpClient = OkHttpClient()
        try {
            okHttpClient =
                OkHttpClient
                    .Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(
                        TlsSocketFactory(),
                        TrustManagerProvider.getSystemTrustManager()!!,
                    ).addInterceptor(logging)
                    .build()
        } catch (e: Exception) {
            Logger.instance.log(e)
        }
        // ResponseBodyConverterFactory is registered first and Retrofit consults factories in
        // order, so it gets the first chance at each body and Gson handles what it declines.
        val apiClient: Retrofit =
            Retrofit
                .Builder()
                .baseUrl(
                    AppUtils.getBaseUrl(
                        Id123Application.context,
                    ),
                ).client(okHttpClient)
                .addConverterFactory(ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val language =
            LanguageHelper.getLanguage(
                Id123Application.context,
            )
        // Apart from the caller's arguments, the request gets the device language, a new
        // SecurePreferences instance, and the timezone and request time set by the builder.
        val args =
            MessageListRequest
                .Builder()
                .setContext(Id123Application.context)
                .setCallback(SecurePreferences())
                .setLanguage(language)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setAction(action)
                .setTimestamp(timestamp)
                .setLimit(limitCount)
                .setOffset(offset)
                .setDeviceTimezoneToCurrent()
                .setRequestTimestampNow()
                .setRegion(region)
                .setMessageCategory(messageCategory)
                .build()
        val api = apiClient.create(NotificationApi.Service::class.java)
        // Creating the Call sends nothing; enqueue runs it asynchronously and returns at once, so
        // this method reports results only through the listener and the bus.
        val call = api.fetchDetail(args)
        call.enqueue(
            object : Callback<NotificationDetailResponse?> {
                override fun onResponse(
                    call: Call<NotificationDetailResponse?>,
                    response: Response<NotificationDetailResponse?>,
                ) {
                    // onFinish runs first for every HTTP response, whatever the body holds.
                    this@NotificationRepository.listener?.onFinish()
                    if (response.body() != null) {
                        // A body without a status is dropped: neither a result nor an error event
                        // is posted.
                        if (response.body()!!.status == null) return
                        // The match ignores case, so "Success" or "SUCCESS" post the
                        // NotificationResponseEvent; any other status, e.g. "error", goes to the
                        // else branch.
                        if (response.body()!!.status!!.equals("success", ignoreCase = true)) {
                            EventBus.getBus().post(createResultWrapper(response.body()!!))
                        } else {
                            // Status is left empty and the error carries the HTTP reason phrase
                            // and status code as text, so a 200 response with a non-success status
                            // yields errorCode "200".
                            this@NotificationRepository.listener?.onFinish()
                            EventBus.getBus().post(
                                createErrorResponse(
                                    "",
                                    response.message(),
                                    response.raw().code.toString(),
                                ),
                            )
                        }
                    } else {
                        // Reached when Retrofit parsed no body, which includes non-2xx responses;
                        // e.g. a 404 posts an ErrorResponse with errorCode "404".
                        this@NotificationRepository.listener?.onFinish()
                        EventBus.getBus().post(
                            createErrorResponse(
                                "",
                                response.message(),
                                response.raw().code.toString(),
                            ),
                        )
                    }
                }

                override fun onFailure(
                    call: Call<NotificationDetailResponse?>,
                    error: Throwable,
                ) {
                    // No HTTP response exists on this path, so the fixed code "ENO01" stands in
                    // for a status and a null throwable message becomes "".
                    this@NotificationRepository.listener?.onFinish()
                    Logger.instance.log(error)
                    EventBus.getBus().post(createErrorResponse("", error.message, "ENO01"))
                }
            },
        )
    }

    /**
     * Fetches notification metadata with at most one request in flight: while AppState.isSynced is
     * true, further calls return before touching the listener or counter. The request is built
     * like the detail request but without action, timestamp, paging or message category.
     */
    fun requestNotificationMetaData(
        appId: String?,
        subApp: String?,
        appVersion: String?,
        appType: String?,
        userToken: String?,
        deviceToken: String?,
        listener: ProgressListener?,
        region: String,
    ) {
        // AppState.get() must return a non-null state here, since !! throws otherwise.
        val state = AppState.get()!!
        if (state.isSynced) {
            return
        }
        this.listener = listener
        listener?.let {
            it.onStart2()
        }
        this.listener?.let {
            it.onPrepare()
        }
        // Raised once for each request that passes the isSynced check and lowered once in
        // whichever callback runs, so progress finishes only when the count returns to zero.
        AppState
            .get()!!
            .incrementCounter()
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.NONE)
        var okHttpClient = OkHttpClient()
        try {
            okHttpClient =
                OkHttpClient
                    .Builder()
                    .retryOnConnectionFailure(false)
                    .addInterceptor(logging)
                    .sslSocketFactory(
                        TlsSocketFactory(),
                        TrustManagerProvider.getSystemTrustManager()!!,
                    ).build()
        } catch (e: Exception) {
            Logger.instance.log(e)
        }
        val apiClient: Retrofit =
            Retrofit
                .Builder()
                .baseUrl(
                    AppUtils.getBaseUrl(
                        Id123Application.Companion.context,
                    ),
                ).client(okHttpClient)
                .addConverterFactory(ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val language =
            LanguageHelper.getLanguage(
                Id123Application.Companion.context,
            )
        val args =
            MessageListRequest
                .Builder()
                .setContext(Id123Application.Companion.context)
                .setCallback(SecurePreferences())
                .setLanguage(language)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setDeviceTimezoneToCurrent()
                .setRequestTimestampNow()
                .setRegion(region)
                .build()
        val api = apiClient.create(NotificationApi.Service::class.java)
        val call = api.fetchMetaData(args)
        // Set just before enqueueing so calls made while this request is in flight are skipped;
        // each callback clears it before anything else.
        AppState
            .get()!!
            .isSynced = true
        call.enqueue(
            object : Callback<NotificationMetaDataResponse?> {
                override fun onResponse(
                    call: Call<NotificationMetaDataResponse?>,
                    response: Response<NotificationMetaDataResponse?>,
                ) {
                    try {
                        // Flag and counter are reset before the body is examined, so a malformed
                        // body or a thrown exception still lets the next metadata request run.
                        AppState
                            .get()!!
                            .isSynced = false
                        AppState
                            .get()!!
                            .decrementCounter()
                        // Checked after the decrement: with two requests counted, the first
                        // completion leaves 1 and skips onFinish, and the second reaches 0 and
                        // finishes.
                        if (AppState
                                .get()!!
                                .counter == 0
                        ) {
                            this@NotificationRepository.listener?.onFinish()
                        }
                        if (response.body() != null) {
                            // Null status returns without an event; isSynced and the counter were
                            // already reset above.
                            if (response.body()!!.status == null) return
                            // A success status, in any case, posts the whole body wrapped in
                            // MetaDataWrapper; other statuses post a FailureResponse, which also
                            // clears isMetaDataLoaded.
                            if (response.body()!!.status!!.equals("success", ignoreCase = true)) {
                                EventBus.getBus().post(
                                    createMetaDataWrapper(response.body()!!),
                                )
                            } else {
                                EventBus.getBus().post(
                                    createFailureResponse(
                                        "",
                                        response.message(),
                                        response.raw().code.toString(),
                                    ),
                                )
                            }
                        } else {
                            // No parsed body, as with non-2xx responses: the FailureResponse
                            // carries the HTTP reason phrase and code, e.g. "500".
                            EventBus.getBus().post(
                                createFailureResponse(
                                    "",
                                    response.message(),
                                    response.raw().code.toString(),
                                ),
                            )
                        }
                    } catch (e: Exception) {
                        // A thrown exception publishes no event.
                        if (AppState
                                .get()!!
                                .counter == 0
                        ) {
                            // The counter is not adjusted in this branch; the listener is finished
                            // only if the count already reads zero.
                            this@NotificationRepository.listener?.onFinish()
                        }
                    }
                }

                override fun onFailure(
                    call: Call<NotificationMetaDataResponse?>,
                    error: Throwable,
                ) {
                    // Mirrors onResponse: isSynced is cleared and the counter lowered before
                    // deciding on onFinish, then the error is logged and a FailureResponse with
                    // code "ENO01" is posted.
                    AppState
                        .get()!!
                        .isSynced = false
                    AppState
                        .get()!!
                        .decrementCounter()
                    if (AppState
                            .get()!!
                            .counter == 0
                    ) {
                        this@NotificationRepository.listener?.onFinish()
                    }
                    Logger.instance.log(error)
                    EventBus.getBus().post(createFailureResponse("", error.message, "ENO01"))
                }
            },
        )
    }

    /**
     * Calls the same metadata endpoint with subApp set and no region, and hands the result to
     * InvitationCountCallback instead of the event bus. It touches neither AppState nor any
     * ProgressListener, so it can run alongside requestNotificationMetaData without affecting
     * isSynced or the counter.
     */
    fun requestLanleRiaCount(
        appId: String?,
        subApp: String?,
        appVersion: String?,
        appType: String?,
        userToken: String?,
        deviceToken: String?,
        sharedPreferenceData: SecurePreferences,
        region: String,
    ) {
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        // If the builder throws, this default client is used without the custom TLS socket
        // factory.
        var okHttpClient = OkHttpClient()
        try {
            okHttpClient =
                OkHttpClient
                    .Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(
                        TlsSocketFactory(),
                        TrustManagerProvider.getSystemTrustManager()!!,
                    ).build()
        } catch (e: Exception) {
            Logger.instance.log(e)
        }
        val apiClient: Retrofit =
            Retrofit
                .Builder()
                .baseUrl(
                    AppUtils.getBaseUrl(
                        Id123Application.Companion.context,
                    ),
                ).client(okHttpClient)
                .addConverterFactory(ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val language =
            LanguageHelper.getLanguage(
                Id123Application.Companion.context,
            )
        // Unlike the other two requests, this one sets subApp and leaves region unset.
        val args =
            MessageListRequest
                .Builder()
                .setContext(Id123Application.Companion.context)
                .setCallback(SecurePreferences())
                .setLanguage(language)
                .setSubApp(subApp)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setDeviceTimezoneToCurrent()
                .setRequestTimestampNow()
                .build()
        val api = apiClient.create(NotificationApi.Service::class.java)
        val call = api.fetchMetaData(args)
        // The callback keeps the caller's SecurePreferences for writing the result, while the
        // request builder received its own new instance.
        call.enqueue(InvitationCountCallback(sharedPreferenceData))
    }

    /**
     * Writes metaData.lanleRia (open card invitations) only for a success body whose metaData and
     * lanleRia are both non-null.
     */
    internal class InvitationCountCallback(
        private val sharedPreferenceData: SecurePreferences,
    ) : Callback<NotificationMetaDataResponse?> {
        override fun onResponse(
            call: Call<NotificationMetaDataResponse?>,
            response: Response<NotificationMetaDataResponse?>
        ) {
            if (response.body() != null) {
                if (response.body()!!.status != null) {
                    if (response.body()!!.status!!.equals("success", ignoreCase = true)) {
                        // The !! on lanleRia unboxes it only after this same line has checked it
                        // and metaData for null.
                        if (response.body()!!.metaData != null && response.body()!!.metaData!!.lanleRia != null) {
                            // Stores metaData.lanleRia under "NEW_CARD_INVITATION_COUNT".
                            sharedPreferenceData.putInt(
                                Id123Application.instance,
                                "NEW_CARD_INVITATION_COUNT",
                                response.body()!!.metaData!!.lanleRia!!,
                            )
                        }
                    }
                }
            }
        }

        /**
         * Failures are only logged: the stored count keeps its previous value and nothing is
         * posted to the bus.
         */
        override fun onFailure(
            call: Call<NotificationMetaDataResponse?>,
            error: Throwable
        ) {
            Logger.instance.log(error)
        }
    }
}
