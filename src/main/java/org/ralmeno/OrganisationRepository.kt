/*
 * Runs one organisation lookup per call. fetchOrganisationForDeepLinking builds a
 * GetOrganizationRequest, sends it through a Retrofit instance built for the region's base URL,
 * and turns the outcome into one bus event: OrganisationResponseEventForDeepLinking on success,
 * OrganisationErrorEvent otherwise. The optional ProgressListener brackets the call, with onStart2
 * and onPrepare before sending and onFinish before the event is posted.
 */
package org.ralmeno

import android.content.Context
import app.account.EventBus
import app.account.ProgressListener
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.LanguageHelper
import okhttp3.OkHttpClient
import organization.GetOrganizationRequest
import organization.GetOrganizationResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/** Bus event: the organisation of an invitation's card template was found. */
class OrganisationResponseEventForDeepLinking(val response: GetOrganizationResponse)

/** Bus event: the organisation lookup of an invitation failed. */
class OrganisationErrorEvent(val errorCode: String?, val errorMessage: String?)

/**
 * Looks up the organisation of an invitation (v02/get-organization in the invitation's region) for
 * the card-invitation list. The outcome is posted on the bus.
 */
class OrganisationRepository {
    fun fetchOrganisationForDeepLinking(
        context: Context, appId: String, appVersion: String, appType: String, userId: String,
        deviceId: String, institutionId: String, templateId: String, listener: ProgressListener?,
        region: String?, isLogin: Boolean
    ) {
        listener?.onStart2()
        listener?.onPrepare()
        val request = GetOrganizationRequest.Builder()
            .setContext(context)
            .setFlow(region)
            .setPreferences(SecurePreferences())
            .setLanguage(LanguageHelper.getLanguageCode(context))
            .setUserId(userId)
            .setOrganizationId(institutionId)
            .setTemplateId(templateId)
            .addDeviceDetails().addAppDetails().build()
        // A new Retrofit and OkHttp client are built for every lookup. With
        // retryOnConnectionFailure off, a dropped connection goes straight to onFailure and OkHttp
        // does not retry it.
        Retrofit.Builder()
            .baseUrl(AppUtils.buildApiUrl(context, region))
            .client(OkHttpClient.Builder().retryOnConnectionFailure(false).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OrganizationApi::class.java)
            .getOrganization(request)
            .enqueue(object : Callback<GetOrganizationResponse> {
                override fun onResponse(call: Call<GetOrganizationResponse>, response: Response<GetOrganizationResponse>) {
                    listener?.onFinish()
                    val body = response.body()
                    // Retrofit gives no body for a non-2xx answer. The HTTP code then becomes the
                    // error code as text, for example "404", with the reason phrase as the
                    // message.
                    if (body == null) {
                        EventBus.getBus().post(OrganisationErrorEvent(response.code().toString(), response.message()))
                    } else if (body.status.equals("success", true)) {
                        // The status is compared ignoring case, so "SUCCESS" also counts. Any
                        // other status, null included, posts the server's own error code and
                        // message.
                        EventBus.getBus().post(OrganisationResponseEventForDeepLinking(body))
                    } else {
                        EventBus.getBus().post(OrganisationErrorEvent(body.errorCode, body.errorMessage))
                    }
                }

                override fun onFailure(call: Call<GetOrganizationResponse>, error: Throwable) {
                    listener?.onFinish()
                    Timber.e(error)
                    // No answer arrived, so the fixed code "ENO01" marks the failure, together
                    // with the exception's message.
                    EventBus.getBus().post(OrganisationErrorEvent("ENO01", error.message))
                }
            })
    }
}
