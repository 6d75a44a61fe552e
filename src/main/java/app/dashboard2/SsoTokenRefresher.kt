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
import hg.d0_2
import jh.b_2
import jh.d_2
import jh.t_2
import jh.u_2

class SsoTokenRefresher : WebUrls {
    /**
     * Shared across every callback of this instance; each error branch overwrites "API" and
     * "cause", and a "status-code" entry, once set, stays in the map.
     */
    private val eventParams = HashMap<String, Any?>()

    @od.g_2
    private fun buildErrorEvent(status: String?, errorMessage: String?, errorCode: String): TokenRefreshErrorEvent {
        // Null status or message become empty strings, so the event always carries non-null text.
        return TokenRefreshErrorEvent(status?: "", errorMessage?: "", errorCode)
    }

    @od.g_2
    private fun buildSuccessEvent(response: DataListResponse?): TokenRefreshEvent {
        return TokenRefreshEvent(response)
    }

    fun refreshSsoToken(context: Context?, fcmId: String?, appVersion: String?, envRequest: String?, envDeviceId: String?,
                        tokens: ArrayList<String>?, deviceToken: String?, hardwareId: String?,
                        userProvidedEmail: String?, accessToken: String?, emailProvider: String?,
                        phone: String?, db: DashboardDatabase?, region: String?) {

        val logging = rg.a_2()
        logging.d(rg.a_2.a_3.BODY)

        // If building the configured client below throws, the exception goes to mh.a_2.a.b and
        // this default instance is used for the calls.
        var client = d0_2()
        try {
            client = d0_2.b_2()
                .f(false)
                .g(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager())
                .a(logging)
                .b()
        } catch (e: Exception) {
            mh.a_2.a.b(e)
        }

        val retrofit = u_2.b_2()
                .c(AppUtils.getBaseUrl(context))
                .f(client)
                .a(ResponseBodyConverterFactory())
                .a(kh.a_2.f())
                .d()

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

        val api = retrofit.b(SyncApi::class.java)
        api.refreshTokens(request).v(object : d_2<DataListResponse> {
            override fun a(call: b_2<DataListResponse>, response: t_2<DataListResponse>) {
                if (response.a() != null) {
                    // A response with no status posts no event and logs nothing.
                    if (response.a()!!.status == null) return
                    // Case-insensitive, so "SUCCESS" also passes; any other non-null status takes
                    // the error branch.
                    if (response.a()!!.status.equals("success", ignoreCase = true)) {
                        EventBus.getBus().i(buildSuccessEvent(response.a()))

                        val db = DashboardDatabase.getInstance(context)
                        // Items marked "INVALID" remove the stored row for that iid and email;
                        // every other status writes the token with its timestamp and the region.
                        response.a()!!.dataList!!.forEach({ item: VerificationData ->
                            if (item.status == "INVALID") {
                                db.deleteSsoByIidAndEmail(item.iid, item.email)
                            }else {
                                mh.a_2.a.j(DeepLinkNavigationFragment.TAG).a("ssoToken 3: received")
                                db.insertSsoDetails(item.iid, item.ssoToken, "", item.email, item.status, DateUtils().offsetIso("${item.timestamp}"), region)
                            }
                        })
                    } else {
                        // The status code is passed as text, e.g. 500 becomes "500".
                        EventBus.getBus().i(buildErrorEvent(response.a()!!.status, response.e(), "${response.f().f()}"))
                        eventParams["API"] = "Refresh SSO Token API"
                        eventParams["cause"] = ErrorMessages.getErrorMessage(context, "${response.f().f()}", response.e())
                        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR,eventParams)
                    }
                } else {
                    EventBus.getBus().i(buildErrorEvent(null, response.f().v(), "${response.f().f()}"))
                    eventParams["API"] = "Refresh SSO Token API"
                    eventParams["cause"] = ErrorMessages.getErrorMessage(context, "${response.f().f()}", response.e())
                    eventParams["status-code"] = "${response.f().f()}"
                    AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_HTTP_ERROR,eventParams)
                }
            }

            override fun b(call: b_2<DataListResponse>, error: Throwable) {
                mh.a_2.a.b(error)
                // "ENO01" marks a failure with no response code, unlike the other branches, which
                // pass the numeric code as text.
                EventBus.getBus().i(buildErrorEvent(null,error.message,"ENO01"))
            }
        })


    }
}
