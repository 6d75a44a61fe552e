package api.request

import android.content.Context
import app.device.DeviceInfo
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.DateUtils
import auth2.PlayIntegrityModel
import lb.ApiField
import lb.ApiName

/**
 * Requires setContext with a non-null Context before build(); otherwise the !! throws
 * NullPointerException before any of these fields are set.
 */
internal class SecureActionRequest private constructor(builder: Builder) : DeviceInfo(builder.context!!) {
    /**
     * Values are copied from the builder once, here; later builder changes do not affect a built
     * request.
     */
    @ApiField
    @ApiName("app-version")
    private val appVersion = builder.appVersion

    @ApiField
    @ApiName("app-type")
    private val appType = builder.appType

    @ApiField
    @ApiName("auth-token")
    private val authToken = builder.authToken

    @ApiField
    @ApiName("action")
    private val action = builder.action

    @ApiField
    @ApiName("user-token")
    private val userToken = builder.userToken

    @ApiField
    @ApiName("device-token")
    private val deviceToken = builder.deviceToken

    @ApiField
    @ApiName("value")
    private val value = builder.value

    @ApiField
    @ApiName("device-timezone")
    private val deviceTimezone = builder.deviceTimezone

    @ApiField
    @ApiName("language")
    private val language = builder.language

    @ApiField
    @ApiName("request-timestamp")
    private val requestTimestamp = builder.requestTimestamp

    /**
     * Unlike the other fields this holds a PlayIntegrityModel rather than a String, and it is null
     * unless setAppAttestation was called.
     */
    @ApiField
    @ApiName("app-attestation")
    private val appAttestation = builder.appAttestation

    @ApiField
    @ApiName("region")
    private var region = builder.region

    @ApiField
    @ApiName("sub-app")
    private var subApp: String? = null

    init {
        if (!AppUtils.isNullOrEmpty("")) {
            subApp = ""
        }
    }

    /**
     * Setters return this builder for chaining; build() performs no checks, so any field left
     * unset is sent as null.
     */
    class Builder {
        @ApiField
        @ApiName("auth-token")
        private var _authToken: String? = null

        val authToken: String?get() = _authToken

        fun setAuthToken(authToken: String?): Builder {
            this._authToken = authToken
            return this
        }

        @ApiField
        @ApiName("action")
        private var _action: String? = null

        val action: String?get() = _action

        fun setAction(action: String?): Builder {
            this._action = action
            return this
        }

        @ApiField
        @ApiName("user-token")
        private var _userToken: String? = null

        val userToken: String?get() = _userToken

        fun setUserToken(userToken: String?): Builder {
            this._userToken = userToken
            return this
        }

        @ApiField
        @ApiName("device-token")
        private var _deviceToken: String? = null

        val deviceToken: String?get() = _deviceToken

        fun setDeviceToken(deviceToken: String?): Builder {
            this._deviceToken = deviceToken
            return this
        }

        @ApiField
        @ApiName("value")
        private var _value: String? = null

        val value: String?get() = _value

        fun setValue(value: String?): Builder {
            this._value = value
            return this
        }

        @ApiField
        @ApiName("app-version")
        private var _appVersion: String? = null

        val appVersion: String?get() = _appVersion

        fun setAppVersion(appVersion: String?): Builder {
            this._appVersion = appVersion
            return this
        }

        @ApiField
        @ApiName("app-type")
        private var _appType: String? = null

        val appType: String?get() = _appType

        fun setAppType(appType: String?): Builder {
            this._appType = appType
            return this
        }

        @ApiField
        @ApiName("device-timezone")
        private var _deviceTimezone: String? = null

        val deviceTimezone: String?get() = _deviceTimezone

        /**
         * Captures the timezone when this setter runs, not at build() time.
         */
        fun setDeviceTimezone(): Builder {
            this._deviceTimezone = DateUtils().getTimeZoneId()
            return this
        }

        @ApiField
        @ApiName("language")
        private var _language: String? = null

        val language: String?get() = _language

        /**
         * Accepts only a non-null String; skipping the call leaves language null.
         */
        fun setLanguage(language: String): Builder {
            this._language = language
            return this
        }

        @ApiField
        @ApiName("request-timestamp")
        private var _requestTimestamp: String? = null

        val requestTimestamp: String?get() = _requestTimestamp

        /**
         * The timestamp is fixed at this call, so call it again when reusing the builder for a
         * later request.
         */
        fun setRequestTimestamp(): Builder {
            this._requestTimestamp = DateUtils().utcNowIso()
            return this
        }

        @ApiField
        @ApiName("app-attestation")
        private var _appAttestation: PlayIntegrityModel? = null

        val appAttestation: PlayIntegrityModel?get() = _appAttestation

        /**
         * Only a non-null model is accepted, so this cannot clear an attestation that was already
         * set.
         */
        fun setAppAttestation(playIntegrityModel: PlayIntegrityModel): Builder {
            this._appAttestation = playIntegrityModel
            return this
        }

        @ApiField
        @ApiName("region")
        private var _region: String? = null

        val region: String?get() = _region

        /**
         * Returns Builder? rather than Builder, so a chain that continues after this call needs ?.
         * or !!.
         */
        fun setRegion(region: String?): Builder? {
            this._region = region
            return this
        }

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

        fun build() = SecureActionRequest(this)
    }
}
