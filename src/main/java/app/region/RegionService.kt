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
import hg.d0_2
import java.util.ArrayList
import java.util.HashMap
import jh.b_2
import jh.d_2
import jh.t_2
import jh.u_2
import com.squareup.otto.Produce

/**
 * Listener and context are replaced on each call and read by the callbacks, as in
 * RegistrationService.
 */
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
        // A null listener throws before any request is made.
        listener!!.onStart2()
        this.listener!!.onPrepare()
        var okHttpClient: d0_2 = d0_2()
        val logging = rg.a_2()
        logging.d(rg.a_2.a_3.BODY)
        // A missing trust manager throws inside the try, so the default d0_2() is kept. The client
        // is never null here.
        try {
            okHttpClient = d0_2.b_2().f(false)
                .g(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!).a(logging).b()
        } catch (e: Exception) {
            mh.a_2.a.b(e)
        }

        val retrofit = u_2.b_2()
            .c("https://api-global.example/api/")
            .f(okHttpClient)
            .a(ResponseBodyConverterFactory())
            .a(kh.a_2.f()).d()

        // Read after this.context is set, so it uses the context passed to this call.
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
                .setSelectedRegion(region).build()

        val service: DeviceHelper = retrofit.b<DeviceHelper>(DeviceHelper::class.java)
        val call: b_2<RegionMetaResponse>? = service.getRegionMeta(regionMetaDataBody)
        call!!.v(object : d_2<RegionMetaResponse?> {
            override fun a(
                call: b_2<RegionMetaResponse?>,
                response: t_2<RegionMetaResponse?>
            ) {
                this@RegionService.listener!!.onFinish()
                if (response.a() != null) {
                    // A null status posts nothing.
                    if (response.a()!!.d() != null) {
                        // ErrorInfo is built from b() and c(). If either is null, the exception is
                        // only logged and nothing is posted.
                        if (!response.a()!!.d().equals("success", true)) {
                            try {
                                this@RegionService.listener!!.onFinish()
                                EventBus.getBus()
                                    .i(buildErrorResult(response.a()!!.b()!!, response.a()!!.c()!!))
                            } catch (e: Exception) {
                                mh.a_2.a.b(e)
                            }
                        } else {
                            EventBus.getBus()
                                .i(buildRegionResult(response.a()))
                        }
                    }
                } else {
                    this@RegionService.listener!!.onFinish()
                    EventBus.getBus().i(buildErrorResult(response.f().v(), ""))
                }
            }

            override fun b(call: b_2<RegionMetaResponse?>, error: Throwable) {
                this@RegionService.listener!!.onFinish()
                // The failure log is tagged "RegionMeta".
                mh.a_2.a.j("RegionMeta").b(error)
                EventBus.getBus().i(buildErrorResult("ENO01", error.message))
            }
        })
    }

    /**
     * errorMessage must be non-null or this throws.
     */
    @Produce
    private fun buildErrorResult(errorCode: String, errorMessage: String?): ErrorInfo {
        return ErrorInfo(errorCode, errorMessage!!)
    }

    @Produce
    private fun buildRegionResult(data: RegionMetaResponse?): RegionMetaDataHolder {
        return RegionMetaDataHolder(data!!)
    }

    companion object
}
