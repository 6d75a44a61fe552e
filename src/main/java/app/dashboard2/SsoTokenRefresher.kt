/*
 * Sends a token-refresh request built from app and device details to the sync API without
 * blocking, then reports the outcome on the event bus. When the reply's status is "success", it
 * posts a success event and updates the local SSO table: items coded INVALID are deleted by
 * institution and email, and all others are inserted. Any other status, a missing body, or a
 * transport failure posts an error event instead. Non-success replies and missing bodies also log
 * analytics through the shared eventParams map, whose keys stay in place between calls on the same
 * instance.
 */
package app.dashboard2

import android.content.Context
import app.account.EventBus
import app.account.WebUrls
import app.analytics.AnalyticsTracker
import app.api.DataListResponse
import app.api.TokensRequest
import app.card.VerificationData
import app.card2.DeepLinkNavigationFragment
import app.dashboard.db.DashboardDatabase
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.DateUtils
import app.util.ErrorMessages
import app.util.LanguageHelper
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import com.squareup.otto.Produce

class SsoTokenRefresher : WebUrls {
    /**
     * Reused for every analytics log from this instance; keys are overwritten, never cleared, so a
     * "status-code" put by one call is still present when a later call logs.
     */
    private val eventParams = HashMap<String, Any>()

    @Produce
    private fun buildErrorEvent(status: String?, errorMessage: String?, errorCode: String): TokenRefreshErrorEvent {
        // Null status and message become empty strings, so the event always carries non-null text;
        // the error code is passed through unchanged.
        return TokenRefreshErrorEvent(status?: "", errorMessage?: "", errorCode)
    }

    @Produce
    private fun buildSuccessEvent(response: DataListResponse?): TokenRefreshEvent {
        return TokenRefreshEvent(response)
    }

    fun refreshSsoToken(context: Context?, fcmId: String?, appVersion: String?, envRequest: String?, envDeviceId: String?,
                        tokens: ArrayList<String>?, deviceToken: String?, hardwareId: String?,
                        userProvidedEmail: String?, accessToken: String?, emailProvider: String?,
                        phone: String?, db: DashboardDatabase?, region: String?) {

        val logging = HttpLoggingInterceptor()
        // Level NONE makes the interceptor log nothing, so request and response bodies never reach
        // the log.
        logging.level = HttpLoggingInterceptor.Level.NONE

        // If building the configured client below throws, the exception goes to Timber.e and
        // this default instance is used for the calls.
        var client = OkHttpClient()
        try {
            // Retries on connection failure are turned off, so a dropped connection goes to
            // onFailure once instead of being retried silently.
            client = OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .sslSocketFactory(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                .addInterceptor(logging)
                .build()
        } catch (e: Exception) {
            Timber.e(e)
        }

        // Retrofit asks converter factories in the order they are added, so
        // ResponseBodyConverterFactory gets the first chance and Gson handles whatever it
        // declines.
        val retrofit = Retrofit.Builder()
                .baseUrl(AppUtils.getBaseUrl(context))
                .client(client)
                .addConverterFactory(ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        // The request combines the caller's values with the stored session, the current language
        // and timezone, and a timestamp taken at build time.
        val builder = TokensRequest.Builder()
                .setContext(context)
                .setSession(SecurePreferences())
                .setLanguage(LanguageHelper.getLanguage(context))
                .setAppVersion(appVersion)
                .setAppType(envRequest)
                .setSubApp(envDeviceId)
                .setTokens(tokens)
                .setDeviceToken(deviceToken)
                .setUserToken(hardwareId)
                .setDefaultTimezone()
                .setRegion(region)
                .setCurrentTimestamp()
        val request = builder.build()

        val api = retrofit.create(SyncApi::class.java)
        // The call runs in the background, and on Android Retrofit delivers these callbacks on the
        // main thread.
        api.refreshTokens(request).enqueue(object : Callback<DataListResponse> {
            override fun onResponse(call: Call<DataListResponse>, response: Response<DataListResponse>) {
                if (response.body() != null) {
                    // A body with no status ends handling here, so no event is posted and no
                    // analytics entry is logged.
                    if (response.body()!!.status == null) return
                    if (response.body()!!.status.equals("success", ignoreCase = true)) {
                        // The success event is posted before the table is updated, so subscribers
                        // can run while the rows are still unchanged.
                        EventBus.getBus().post(buildSuccessEvent(response.body()))

                        val db = DashboardDatabase.getInstance(context)
                        // If data is null, the loop is skipped and the table is left as it was.
                        response.body()!!.data?.forEach({ item: VerificationData ->
                            if (item.code == "INVALID") {
                                db.deleteSsoByIidAndEmail(item.institutionId, item.email)
                            }else {
                                Timber.tag(DeepLinkNavigationFragment.TAG).d("ssoToken 3: received")
                                // The stored expiry time comes from DateUtils.offsetIso, given the
                                // item's retryInterval as a string.
                                db.insertSsoDetails(item.institutionId, item.token, "", item.email, item.code, DateUtils().offsetIso("${item.retryInterval}"), region)
                            }
                        })
                    } else {
                        // The body carries a non-success status; the HTTP reason phrase and the
                        // numeric code, for example "200", go into the event.
                        EventBus.getBus().post(buildErrorEvent(response.body()!!.status, response.message(), "${response.raw().code}"))
                        eventParams["API"] = "Refresh SSO Token API"
                        eventParams["cause"] = ErrorMessages.getErrorMessage(context, "${response.raw().code}", response.message())
                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR,eventParams)
                    }
                } else {
                    // Retrofit leaves the body null for non-2xx replies, so the error code here is
                    // the HTTP status, for example "500".
                    EventBus.getBus().post(buildErrorEvent(null, response.raw().message, "${response.raw().code}"))
                    eventParams["API"] = "Refresh SSO Token API"
                    eventParams["cause"] = ErrorMessages.getErrorMessage(context, "${response.raw().code}", response.message())
                    eventParams["status-code"] = "${response.raw().code}"
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR,eventParams)
                }
            }

            // Covers network errors and failures while converting the reply; the fixed code
            // "ENO01" separates these from numeric HTTP codes.
            override fun onFailure(call: Call<DataListResponse>, error: Throwable) {
                Timber.e(error)
                EventBus.getBus().post(buildErrorEvent(null,error.message,"ENO01"))
            }
        })


    }
}
