/*
 * Sends one status change for inbox messages to v02/update-notification-status and reports the
 * result on the app's EventBus rather than by return value. Each call builds a fresh OkHttp client
 * and Retrofit instance for the region's API URL, builds a MessageSyncRequest from the arguments,
 * app context and language, and enqueues it. The listener gets onStart2 and onPrepare before
 * sending, and onFinish when an answer or failure comes back.
 */
package notifications.network

import android.content.Context
import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls
import app.inbox.MessageListRequest
import app.inbox.MessageSyncRequest
import app.inbox.NotificationDetailResponse
import app.inbox.NotificationMetaDataResponse
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.LanguageHelper
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider
import com.dorbedex.dorbedex.Id123Application
import logging.Logger
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The inbox's messages. [Service] is the Retrofit interface (list, unread counts, status changes);
 * an instance sends a status change of one message or of all (read, archive, read-all,
 * archive-all) and posts UpdateNotificationResponseEvent or UpdateNotificationErrorEvent.
 */
class NotificationApi : WebUrls {

    /**
     * Each endpoint takes its request as the JSON body of a POST, relative to the base URL.
     */
    interface Service {
        @POST("v02/fetch-detail")
        fun fetchDetail(@Body request: MessageListRequest): Call<NotificationDetailResponse>

        @POST("v02/fetch-meta-data")
        fun fetchMetaData(@Body request: MessageListRequest): Call<NotificationMetaDataResponse>

        @POST("v02/update-notification-status")
        fun updateNotificationStatus(@Body request: MessageSyncRequest): Call<UpdateNotificationResponse>
    }

    fun updateNotificationStatus(
        app: String?,
        appVersion: String?,
        appType: String?,
        id: String?,
        userToken: String?,
        deviceToken: String?,
        action: String?,
        timestamp: String?,
        listener: ProgressListener?,
        region: String?,
        lastMessageTime: String?,
        messageCategory: String,
    ) {
        // Both listener calls happen before any network work, on the caller's thread.
        listener?.onStart2()
        listener?.onPrepare()
        val context: Context? = Id123Application.context
        val logging = HttpLoggingInterceptor()
        // Level NONE: the interceptor is in the chain but logs nothing.
        logging.level = HttpLoggingInterceptor.Level.NONE
        // A plain client is the fallback. If building the TLS client throws, for example when
        // getSystemTrustManager returns null and the !! fails, the error is logged and the request
        // goes out with default OkHttp settings.
        var client = OkHttpClient()
        try {
            client = OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .sslSocketFactory(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!)
                .addInterceptor(logging)
                .build()
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // Retrofit tries converters in the order they were added, so ResponseBodyConverterFactory
        // gets the first chance and Gson handles the rest.
        val retrofit = Retrofit.Builder()
            .baseUrl(AppUtils.buildApiUrl(context, region))
            .client(client)
            .addConverterFactory(ResponseBodyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        // The device timezone and request timestamp are taken now, when the request is built, not
        // when it is sent.
        val request = MessageSyncRequest.Builder()
            .setContext(context)
            .setCallback(SecurePreferences())
            .setLanguage(LanguageHelper.getLanguage(context))
            .setAppVersion(appVersion)
            .setAppType(appType)
            .setId(id)
            .setUserToken(userToken)
            .setDeviceToken(deviceToken)
            .setAction(action)
            .setTimestamp(timestamp)
            .setLastMessageTime(lastMessageTime)
            .setMessageCategory(messageCategory)
            .setDeviceTimezoneToCurrent()
            .setRequestTimestampNow()
            .build()
        // enqueue returns at once; exactly one of onResponse or onFailure follows later.
        retrofit.create(Service::class.java).updateNotificationStatus(request)
            .enqueue(object : Callback<UpdateNotificationResponse> {
                override fun onResponse(call: Call<UpdateNotificationResponse>, response: Response<UpdateNotificationResponse>) {
                    // onFinish comes first in both callbacks, so the progress ends before any
                    // event is posted.
                    listener?.onFinish()
                    val body = response.body()
                    if (body == null) {
                        // With no body, as with a non-2xx reply, this posts an error with an empty
                        // status, the HTTP message and the code as text; for example, a 404 gives
                        // "404".
                        EventBus.getBus().post(UpdateNotificationErrorEvent("", response.message(), response.code().toString()))
                    } else if (body.getStatus().equals("success", ignoreCase = true)) {
                        // Reached when status equals "success" ignoring case, such as "SUCCESS". A
                        // null status does not match and ends in the error event below.
                        EventBus.getBus().post(UpdateNotificationResponseEvent(body))
                    } else {
                        // A parsed answer with any other status passes the server's status, error
                        // message and error code on.
                        EventBus.getBus().post(UpdateNotificationErrorEvent(body.getStatus(), body.getErrorMessage(), body.getErrorCode()))
                    }
                }

                override fun onFailure(call: Call<UpdateNotificationResponse>, t: Throwable) {
                    listener?.onFinish()
                    Logger.logException(t)
                    // Transport failures, such as no connection or a timeout, post the fixed code
                    // "ENO01" with the exception's message and an empty status.
                    EventBus.getBus().post(UpdateNotificationErrorEvent("", t.message, "ENO01"))
                }
            })
    }

    // The same request under the names the screens call it by
    fun updateStatus(
        app: String?, appVersion: String?, appType: String?, id: String?, userToken: String?, deviceToken: String?,
        action: String?, timestamp: String?, listener: ProgressListener?, region: String?, lastMessageTime: String?,
        messageCategory: String,
    ) = updateNotificationStatus(app, appVersion, appType, id, userToken, deviceToken, action, timestamp, listener, region, lastMessageTime, messageCategory)

    fun sendRequest(
        app: String?, appVersion: String?, appType: String?, id: String?, userToken: String?, deviceToken: String?,
        action: String?, timestamp: String?, listener: ProgressListener?, region: String?, lastMessageTime: String?,
        messageCategory: String,
    ) = updateNotificationStatus(app, appVersion, appType, id, userToken, deviceToken, action, timestamp, listener, region, lastMessageTime, messageCategory)

    fun send(
        app: String?, appVersion: String?, appType: String?, id: String?, userToken: String?, deviceToken: String?,
        action: String?, timestamp: String?, listener: ProgressListener?, region: String?, lastMessageTime: String?,
        messageCategory: String,
    ) = updateNotificationStatus(app, appVersion, appType, id, userToken, deviceToken, action, timestamp, listener, region, lastMessageTime, messageCategory)
}
