/*
 * Builds the body of a protected action request: the same device and app header values as
 * RequestHeaders, plus auth-token, action, value and an app-attestation object. Values go onto a
 * chainable Builder. build() then hands the Builder to a private constructor, which passes the
 * Context to DeviceInfo and copies each getter into a field. Each field carries a Gson
 * @SerializedName key. Fields left null are dropped from the JSON under Gson's default settings.
 * The timezone and timestamp setters read DateUtils at call time, so they should be called just
 * before build() to reflect the moment of sending.
 */
package api.request

import android.content.Context
import app.device.DeviceInfo
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.DateUtils
import auth2.PlayIntegrityModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Instances come only from Builder.build(). The !! on builder.context throws NullPointerException
 * unless setContext received a non-null Context first.
 */
internal class SecureActionRequest private constructor(builder: Builder) : DeviceInfo(builder.context!!) {
    @Expose
    @SerializedName("app-version")
    private val appVersion = builder.appVersion

    @Expose
    @SerializedName("app-type")
    private val appType = builder.appType

    /**
     * The auth-token, action and value fields are what set this body apart from RequestHeaders.
     * Each is copied unchanged from the Builder, and any of them may be null.
     */
    @Expose
    @SerializedName("auth-token")
    private val authToken = builder.authToken

    @Expose
    @SerializedName("action")
    private val action = builder.action

    @Expose
    @SerializedName("user-token")
    private val userToken = builder.userToken

    @Expose
    @SerializedName("device-token")
    private val deviceToken = builder.deviceToken

    @Expose
    @SerializedName("value")
    private val value = builder.value

    @Expose
    @SerializedName("device-timezone")
    private val deviceTimezone = builder.deviceTimezone

    @Expose
    @SerializedName("language")
    private val language = builder.language

    @Expose
    @SerializedName("request-timestamp")
    private val requestTimestamp = builder.requestTimestamp

    /**
     * This field holds a PlayIntegrityModel object rather than a String, so Gson writes it as a
     * nested JSON value under app-attestation. Which keys appear inside depends on that model's
     * own fields.
     */
    @Expose
    @SerializedName("app-attestation")
    private val appAttestation = builder.appAttestation

    @Expose
    @SerializedName("region")
    private var region = builder.region

    @Expose
    @SerializedName("sub-app")
    private var subApp: String? = null

    init {
        if (!AppUtils.isNullOrEmpty("")) {
            subApp = ""
        }
    }

    /**
     * Every setter returns this, so a request can be assembled in one chained expression. Setters
     * may be called in any order and repeated; the last value set wins.
     */
    class Builder {
        @Expose
        @SerializedName("auth-token")
        private var _authToken: String? = null

        val authToken: String?get() = _authToken

        /**
         * Accepts null, which leaves the auth-token key out of Gson's default output.
         */
        fun setAuthToken(authToken: String?): Builder {
            this._authToken = authToken
            return this
        }

        @Expose
        @SerializedName("action")
        private var _action: String? = null

        val action: String?get() = _action

        fun setAction(action: String?): Builder {
            this._action = action
            return this
        }

        @Expose
        @SerializedName("user-token")
        private var _userToken: String? = null

        val userToken: String?get() = _userToken

        fun setUserToken(userToken: String?): Builder {
            this._userToken = userToken
            return this
        }

        @Expose
        @SerializedName("device-token")
        private var _deviceToken: String? = null

        val deviceToken: String?get() = _deviceToken

        fun setDeviceToken(deviceToken: String?): Builder {
            this._deviceToken = deviceToken
            return this
        }

        @Expose
        @SerializedName("value")
        private var _value: String? = null

        val value: String?get() = _value

        /**
         * The value is stored as given, with no trimming or validation, and is serialized under
         * the key value.
         */
        fun setValue(value: String?): Builder {
            this._value = value
            return this
        }

        @Expose
        @SerializedName("app-version")
        private var _appVersion: String? = null

        val appVersion: String?get() = _appVersion

        fun setAppVersion(appVersion: String?): Builder {
            this._appVersion = appVersion
            return this
        }

        @Expose
        @SerializedName("app-type")
        private var _appType: String? = null

        val appType: String?get() = _appType

        fun setAppType(appType: String?): Builder {
            this._appType = appType
            return this
        }

        @Expose
        @SerializedName("device-timezone")
        private var _deviceTimezone: String? = null

        val deviceTimezone: String?get() = _deviceTimezone

        /**
         * The zone ID is read from DateUtils when this runs, not at build().
         */
        fun setDeviceTimezone(): Builder {
            this._deviceTimezone = DateUtils().getTimeZoneId()
            return this
        }

        @Expose
        @SerializedName("language")
        private var _language: String? = null

        val language: String?get() = _language

        /**
         * This setter requires a non-null String, while the field and getter stay nullable.
         */
        fun setLanguage(language: String): Builder {
            this._language = language
            return this
        }

        @Expose
        @SerializedName("request-timestamp")
        private var _requestTimestamp: String? = null

        val requestTimestamp: String?get() = _requestTimestamp

        /**
         * The timestamp is captured now. Calling this before a long delay leaves a stale
         * request-timestamp.
         */
        fun setRequestTimestamp(): Builder {
            this._requestTimestamp = DateUtils().utcNowIso()
            return this
        }

        @Expose
        @SerializedName("app-attestation")
        private var _appAttestation: PlayIntegrityModel? = null

        val appAttestation: PlayIntegrityModel?get() = _appAttestation

        /**
         * This setter accepts only a non-null model. Once the attestation is set on a Builder,
         * there is no setter to clear it back to null.
         */
        fun setAppAttestation(playIntegrityModel: PlayIntegrityModel): Builder {
            this._appAttestation = playIntegrityModel
            return this
        }

        @Expose
        @SerializedName("region")
        private var _region: String? = null

        val region: String?get() = _region

        fun setRegion(region: String?): Builder {
            this._region = region
            return this
        }

        /**
         * This field has no Gson annotations. Its only shown use is feeding the DeviceInfo
         * constructor through build().
         */
        private var _context: Context? = null

        val context: Context?
            get() = _context

        fun setContext(context: Context?): Builder {
            this._context = context
            return this
        }

        private var _listener: SecurePreferences? = null

        fun setListener(listener: SecurePreferences?): Builder {
            this._listener = listener
            return this
        }

        /**
         * Each call produces a fresh request from the current Builder values, so the Builder can
         * be reused for another request.
         */
        fun build() = SecureActionRequest(this)
    }
}
