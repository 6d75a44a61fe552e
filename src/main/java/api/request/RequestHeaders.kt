/*
 * Collects the header values for an API request on a chainable Builder, then freezes them into a
 * RequestHeaders instance. Each field carries a Gson @SerializedName key, such as app-version or
 * request-timestamp. Callers set values on the Builder and then call build(). build() passes the
 * builder's Context to the DeviceInfo superclass and copies each getter's current value into a
 * private read-only field. setDeviceTimezone and setRequestTimestamp take no arguments and read
 * DateUtils at the moment they are called. With Gson's default settings, fields left null are
 * omitted from the JSON.
 */
package api.request

import android.content.Context
import app.device.DeviceInfo
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.DateUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The constructor is private, so instances come only from Builder.build(). builder.context!!
 * throws NullPointerException when setContext was never called or was given null.
 */
internal class RequestHeaders private constructor(builder: Builder) : DeviceInfo(builder.context!!) {
    /**
     * Each header field is read once from the builder during construction. Reassigning a Builder
     * value afterwards therefore does not change an instance that was already built.
     */
    @Expose
    @SerializedName("app-version")
    private val appVersion = builder.appVersion

    @Expose
    @SerializedName("app-type")
    private val appType = builder.appType

    @Expose
    @SerializedName("user-token")
    private val userToken = builder.userToken

    @Expose
    @SerializedName("device-token")
    private val deviceToken = builder.deviceToken

    @Expose
    @SerializedName("device-timezone")
    private val deviceTimezone = builder.deviceTimezone

    @Expose
    @SerializedName("language")
    private val language = builder.language

    @Expose
    @SerializedName("request-timestamp")
    private val requestTimestamp = builder.requestTimestamp

    @Expose
    @SerializedName("region")
    private val region = builder.region

    /**
     * Unlike the other headers, subApp has no Builder setter and starts as null.
     */
    @Expose
    @SerializedName("sub-app")
    private var subApp: String? = null

    init {
        if (!AppUtils.isNullOrEmpty("")) {
            subApp = ""
        }
    }

    /**
     * Every setter returns this so that calls can be chained. Any value that is never set stays
     * null in the built headers.
     */
    class Builder {
        @Expose
        @SerializedName("region")
        private var _region: String? = null

        val region: String? get() = _region

        fun setRegion(region: String?): Builder {
            this._region = region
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
         * The zone ID is taken from DateUtils when this runs, so it reflects the device setting at
         * that moment rather than at build().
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
         * Unlike the other setters, this one requires a non-null String, even though the stored
         * field and its getter stay nullable.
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
         * The timestamp is fixed when this method runs, not when build() runs or the request goes
         * out. Calling it long before sending leaves an older value in the header.
         */
        fun setRequestTimestamp(): Builder {
            this._requestTimestamp = DateUtils().utcNowIso()
            return this
        }

        /**
         * This field has no Gson annotations. Its only shown use is supplying the Context that
         * build() hands to the DeviceInfo constructor.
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
         * Each call creates a new RequestHeaders from the builder's current values, so one Builder
         * can produce several instances.
         */
        fun build() = RequestHeaders(this)
    }
}
