/*
 * Sends a profile update, optionally with a photo, and reports the outcome as bus events.
 * performUpdate stores the listener, context and storage in fields, picks a base URL (a
 * key-specific one for update-migration-info), builds one of four request shapes from the action
 * and config code, attaches a multipart photo when a file is known, and enqueues the call. Success
 * posts a ProfileDataResult and, for migration updates, removes that key from the stored
 * MIGRATED_INFO map. A failed status or bodiless HTTP reply posts an ErrorInfo and logs analytics,
 * while a transport failure posts an ErrorInfo or re-asks for storage permission.
 */
package app.profile

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.account.EventBus
import app.account.ProgressListener
import app.account.WebUrls
import app.analytics.AnalyticsTracker
import app.prefs.SecurePreferences
import app.profile.api.ProfileUpdateDataResponse
import app.profile.api.ProfileUpdateRequest
import app.profile.model.ApiRequestConfig
import app.profile.model.MigrationInfo
import app.util.AppState
import app.util.AppUtils
import app.util.ClickListener
import app.util.ErrorMessages
import app.util.LanguageHelper
import app.util.PermissionRequester
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider
import io.id123.professionalid.R
import java.io.File
import com.squareup.otto.Produce
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * Every performUpdate call overwrites the fields below, and pending callbacks read whatever values
 * the latest call left in them.
 */
class ProfileUpdatePresenter : WebUrls {
    private var progressView: ProgressListener? = null
    private var context: Context? = null
    /**
     * photoFile and photoPart persist between calls; performUpdate replaces them only when
     * imagePath is non-null.
     */
    private var photoFile: File? = null
    private var photoPart: MultipartBody.Part? = null
    /**
     * Created anew on each performUpdate and used after a successful migration update to edit
     * MIGRATED_INFO.
     */
    private var storage: SecurePreferences? = null
    /**
     * Both hold the same context object cast two ways; retryStoragePermission needs both to be
     * non-null.
     */
    private var activity: Activity? = null
    private var hostActivity: FragmentActivity? = null
    /**
     * Analytics parameters shared by every call on this presenter, which is why the body-error
     * branch removes status-code first.
     */
    private val eventParams = HashMap<String, Any>()

    fun performUpdate(
        mContext: Context?,
        app: String?,
        appVersion: String?,
        appType: String?,
        userToken: String?,
        deviceToken: String?,
        mAction: String,
        apiRequestConfig: ApiRequestConfig?,
        photoUrl: String?,
        thumbUrl: String?,
        imagePath: String?,
        progressListener: ProgressListener?,
        region: String,
        migrationInfo: MigrationInfo? = null
    ) {
        this.progressView = progressListener
        this.context = mContext
        this.storage = SecurePreferences()

        // The listener is optional; when it is null, no progress callbacks are made at all.
        if (progressView != null) {
            progressView!!.onStart2()
            progressView!!.onPrepare()
        }
        // Both casts require mContext to be null or a FragmentActivity, since any other Context
        // throws ClassCastException; a null context leaves both fields null.
        activity = context as Activity?
        hostActivity = context as FragmentActivity?

        var okHttpClient = OkHttpClient()
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        // If building the configured client throws, the error is logged and the default client
        // created above is used, and connection failures are never retried.
        try {
            okHttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .addInterceptor(interceptor)
                .sslSocketFactory(
                    TlsSocketFactory(),
                    TrustManagerProvider.getSystemTrustManager()
                )
                .build()
        } catch (e: Exception) {
            Timber.e(e)
        }

        // The default base URL comes from AppUtils for this context; only update-migration-info
        // replaces it.
        var builder = Retrofit.Builder()
            .baseUrl(AppUtils.getBaseUrl(mContext))
            .client(okHttpClient)
            .addConverterFactory(ResponseBodyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())

        // For this action, migrationInfo and its details must be non-null, and their key selects
        // the API URL.
        if (mAction.equals("update-migration-info", true)) {
            builder = Retrofit.Builder()
                .baseUrl(AppUtils.buildApiUrl(mContext, migrationInfo!!.details!!.key))
                .client(okHttpClient)
                .addConverterFactory(ResponseBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
        }
        val retrofit = builder.build()

        // All action checks ignore case. "unlink-photo" sends both photo URLs, and
        // "update-migration-info" sends migrationInfo. Otherwise a missing or empty config code
        // sends the whole config, and a present code sends only the code and the name.
        var request: ProfileUpdateRequest? = null
        if (mAction.equals("unlink-photo", true)) {
            // Neither this shape nor the migration one sends any config fields.
            val requestBuilder = ProfileUpdateRequest.ProfileUpdateRequestBuilder()
                .context(mContext)
                .preferences(SecurePreferences())
                .appVersion(appVersion)
                .appType(appType)
                .userToken(userToken)
                .state(AppUtils.getState())
                .action(mAction)
                .deviceToken(deviceToken)
                .withDeviceInfo()
                .withAppInfo()
                .language(LanguageHelper.getLanguage(mContext))
                .photoUrl(photoUrl)
                .thumbUrl(thumbUrl)
            request = requestBuilder
                .build()
        } else if (mAction.equals("update-migration-info", true)) {
            val requestBuilder = ProfileUpdateRequest.ProfileUpdateRequestBuilder()
                .context(mContext)
                .preferences(SecurePreferences())
                .appVersion(appVersion)
                .appType(appType)
                .userToken(userToken)
                .state(AppUtils.getState())
                .action(mAction)
                .migrationInfo(migrationInfo!!)
                .deviceToken(deviceToken)
                .language(LanguageHelper.getLanguage(mContext))
                .withDeviceInfo()
                .withAppInfo()

            request = requestBuilder
                .build()
        } else if (AppUtils.isNullOrEmpty(apiRequestConfig?.code)) {
            // This is the only one of the four shapes that does not send
            // state(AppUtils.getState()), and it sends the whole config object.
            val requestBuilder = ProfileUpdateRequest.ProfileUpdateRequestBuilder()
                .context(mContext)
                .preferences(SecurePreferences())
                .appVersion(appVersion)
                .appType(appType)
                .userToken(userToken)
                .action(mAction)
                .deviceToken(deviceToken)
                .config(apiRequestConfig)
                .language(LanguageHelper.getLanguage(mContext))
                .withDeviceInfo()
                .withAppInfo()

            request = requestBuilder
                .build()
        } else {
            val requestBuilder = ProfileUpdateRequest.ProfileUpdateRequestBuilder()
                .context(mContext)
                .preferences(SecurePreferences())
                .appVersion(appVersion)
                .appType(appType)
                .userToken(userToken)
                .state(AppUtils.getState())
                .action(mAction)
                .deviceToken(deviceToken)
                .configCode(apiRequestConfig?.code)
                .configName(apiRequestConfig?.name)
                .withDeviceInfo()
                .withAppInfo()
                .language(LanguageHelper.getLanguage(mContext))

            request = requestBuilder
                .build()
        }

        // The file is not checked here; it is only read once the request is sent.
        imagePath?.let {
            photoFile = File(imagePath)
        }

        photoFile?.let {
            // The part is named photo and keeps the file's own name, so /x/avatar.jpg is sent with
            // filename avatar.jpg.
            val reqFile = it.asRequestBody(photoFile!!.name.toMediaTypeOrNull())
            photoPart = MultipartBody.Part.createFormData("photo", photoFile!!.name, reqFile)
        }


        val call = retrofit.create(ProfileUpdateService::class.java)
            .updateUser(request, photoPart)

        // With a null call nothing is enqueued, and the listener never receives onFinish.
        if (call != null) {
            call.enqueue(object : Callback<ProfileUpdateDataResponse?> {
                override fun onResponse(
                    call: Call<ProfileUpdateDataResponse?>?,
                    response: Response<ProfileUpdateDataResponse?>?
                ) {
                    if (progressView != null)
                        progressView!!.onFinish()

                    if (response?.body() != null) {
                        // A body without a status returns right after onFinish, posting no event
                        // and logging nothing.
                        if (response.body()!!.status == null) {
                            return
                        }
                        if (response.body()!!.status.equals("success", true)) {
                            // Errors from the migration cleanup are logged and swallowed, so the
                            // success event is still posted.
                            try {
                                if (mAction.equals("update-migration-info", true)) {
                                    // Reads the stored map, removes this migration's key and
                                    // writes the map back; a key that is already absent leaves it
                                    // unchanged.
                                    val migratedInfo =
                                        storage!!.getMap(mContext, "MIGRATED_INFO")
                                    migratedInfo.remove(migrationInfo!!.details!!.key)
                                    storage!!.putMap(mContext, "MIGRATED_INFO", migratedInfo)
                                }
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                            EventBus.getBus().post(buildProfileData(response.body()))
                        } else {
                            EventBus.getBus().post(
                                buildError(
                                    response.body()!!.status,
                                    response.body()!!.errorMessage,
                                    response.body()!!.errorCode
                                )
                            )
                            // eventParams outlives each call, so a status-code left by an earlier
                            // HTTP error is removed before this body error is logged.
                            eventParams.remove("status-code")
                            eventParams.put("API", "Update User API")
                            eventParams.put(
                                "cause",
                                ErrorMessages.getJsonErrorMsgFromAsset(
                                    context,
                                    response.body()!!.errorCode,
                                    response.body()!!.errorMessage
                                )
                            )

                            AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_ERROR, eventParams)
                        }
                    } else if (response != null) {
                        // With no body, the HTTP reason serves as both status and message: a 404
                        // Not Found posts ErrorInfo(Not Found, Not Found, 404) and logs
                        // status-code 404.
                        EventBus.getBus().post(
                            buildError(
                                response.raw().message,
                                response.raw().message,
                                response.raw().code.toString()
                            )
                        )
                        eventParams.put("API", "Update User API")
                        eventParams.put(
                            "cause",
                            ErrorMessages.getJsonErrorMsgFromAsset(
                                context,
                                response.raw().code.toString(),
                                response.message()
                            )
                        )
                        eventParams.put("status-code", response.raw().code.toString())

                        AnalyticsTracker.logEventMap(
                            AnalyticsTracker.EVENT_HTTP_ERROR,
                            eventParams
                        )
                    }
                }

                override fun onFailure(call: Call<ProfileUpdateDataResponse?>?, e: Throwable?) {
                    if (progressView != null)
                        progressView!!.onFinish()
                    // A null throwable posts nothing. A failure whose text contains
                    // java.io.FileNotFoundException, such as an unreadable photo file, re-asks for
                    // storage permission instead of posting an error.
                    e?.let {
                        if (e.toString().contains("java.io.FileNotFoundException", false)) {
                            retryStoragePermission()
                        } else
                            EventBus.getBus().post(buildError(e.message, e.message, "ENO01"))
                    }
                }
            })
        }
    }

    /**
     * Shows a request for READ_STORAGE_PERMISSIONS with the two string resources as title and
     * explanation; closing it does nothing more, and the update is not re-sent.
     */
    private fun retryStoragePermission() {
        PermissionRequester(
            AppState.READ_STORAGE_PERMISSIONS,
            7,
            hostActivity!!,
            true,
            activity!!.getResources().getString(R.string.need_multiple_permissions),
            activity!!.getResources().getString(R.string.here_needs_read_and_write_storage_permission),
            object : ClickListener {
                override fun onClose() {
                }
            })
    }

    /**
     * Used for body errors, bodiless HTTP replies and transport failures; for a transport failure,
     * status and message both carry the exception message.
     */
    @Produce
    private fun buildError(status: String?, errorMessage: String?, errorCode: String?): ErrorInfo? {
        // A missing value is passed on as an empty string.
        return ErrorInfo(status ?: "", errorMessage ?: "", errorCode ?: "")
    }

    /**
     * Returns null for a null body; the only caller passes a body it has already checked is
     * non-null.
     */
    @Produce
    private fun buildProfileData(profileData: ProfileUpdateDataResponse?): ProfileDataResult? {
        return profileData?.let { ProfileDataResult(it) }
    }

    companion object
}
