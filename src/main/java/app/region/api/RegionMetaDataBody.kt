/*
 * Builds a request body with user and device tokens, app version and type, timezone, language,
 * timestamp, limit, offset, sign-in region, region and identifiers. A fluent
 * RegionMetaDataBodyBuilder gathers the values, and build() hands the builder to the constructor.
 * The constructor copies each value into a Gson-annotated field and passes the device id to the
 * inherited DeviceInfo setDeviceId. The builder's Context is required, because the DeviceInfo
 * superclass constructor receives it through !!.
 */
package app.region.api

import android.content.Context
import app.device.DeviceInfo
import app.util.AppUtils
import app.util.DateUtils
import app.prefs.SecurePreferences
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The Context is evaluated for the superclass before any field below. So build() throws
 * NullPointerException at once when no non-null Context was set.
 */
class RegionMetaDataBody(builder: RegionMetaDataBodyBuilder) : DeviceInfo(builder.getContext()!!) {
    @field:Expose @field:SerializedName("user-token") private val userToken = builder.getUserToken()
    @field:Expose @field:SerializedName("device-token") private val deviceToken = builder.getDeviceToken()
    @field:Expose @field:SerializedName("app-version") private val appVersion = builder.getAppVersion()
    @field:Expose @field:SerializedName("app-type") private val appType = builder.getAppType()
    @field:Expose @field:SerializedName("device-timezone") private val deviceTimezone = builder.getDeviceTimezone()
    @field:Expose @field:SerializedName("language") private val language = builder.getLanguage()
    @field:Expose @field:SerializedName("timestamp") private val timestamp = builder.getTimestamp()
    @field:Expose @field:SerializedName("limit") private val limit = builder.getLimit()
    @field:Expose @field:SerializedName("offset") private val offset = builder.getOffset()

    @field:Expose @field:SerializedName("sub-app") private var subApp: String? = null
    @field:Expose @field:SerializedName("sign-in-region") private var signInRegion: String? = builder.getSignInRegion()
    @field:Expose @field:SerializedName("region") private var region: String? = builder.getRegion()
    /**
     * Takes the builder's list reference itself, so changing that list after build() also changes
     * what this body serializes.
     */
    @field:Expose @field:SerializedName("identifiers") private var identifiers: ArrayList<String>? = builder.getIdentifiers()

    /**
     * Runs after all property initializers above. The builder's device id reaches DeviceInfo
     * through setDeviceId instead of through a field of this class.
     */
    init {
        //add optional data
        setDeviceId(builder.getDeviceId())
        if (!AppUtils.isNullOrEmpty("")) subApp = ""
    }

    /**
     * Fluent builder: every set and apply method returns this builder, so calls chain. Its values
     * stay editable and can be reused for several bodies.
     */
    class RegionMetaDataBodyBuilder() {
        @field:Expose @field:SerializedName("user-token") private var userToken: String? = null
        @field:Expose @field:SerializedName("device-token") private var deviceToken: String? = null
        @field:Expose @field:SerializedName("device-id") private var deviceId: String? = null
        @field:Expose @field:SerializedName("app-version") private var appVersion: String? = null
        @field:Expose @field:SerializedName("app-type") private var appType: String? = null
        @field:Expose @field:SerializedName("device-timezone") private var deviceTimezone: String? = null
        @field:Expose @field:SerializedName("language") private var language: String? = null
        @field:Expose @field:SerializedName("timestamp") private var timestamp: String? = null
        @field:Expose @field:SerializedName("sign-in-region") private var signInRegion: String? = null
        @field:Expose @field:SerializedName("region") private var region: String? = null
        @field:Expose @field:SerializedName("identifiers") private var identifiers: ArrayList<String>? = null
        @field:Expose @field:SerializedName("limit") private var limit: Int? = null
        @field:Expose @field:SerializedName("offset") private var offset: Int? = null

        private var context: Context? = null
        private var callback: SecurePreferences? = null


        fun build() = RegionMetaDataBody(this)
        /**
         * Reads the current time from DateUtils().utcNowIso() at this call, not at build().
         * Calling it early leaves an older timestamp in the body.
         */
        fun applyTimestamp() = apply { this.timestamp = DateUtils().utcNowIso() }
        fun setUserToken(userToken: String?) = apply { this.userToken = userToken }
        fun getAppType(): String? { return appType }
        fun getAppVersion(): String? { return appVersion }
        fun getContext(): Context? { return context }
        fun getDeviceId(): String? { return deviceId }
        fun getDeviceTimezone(): String? { return deviceTimezone }
        fun getDeviceToken(): String? { return deviceToken }
        fun getIdentifiers(): ArrayList<String>? { return identifiers }
        fun getLanguage(): String? { return language }
        fun getLimit(): Int? { return limit }
        fun getOffset(): Int? { return offset }
        fun getRegion(): String? { return region }
        fun getSignInRegion(): String? { return signInRegion }
        fun getTimestamp(): String? { return timestamp }
        fun getUserToken(): String? { return userToken }
        fun setAppType(appType: String?) = apply { this.appType = appType }
        fun setAppVersion(appVersion: String?) = apply { this.appVersion = appVersion }
        fun setContext(context: Context?) = apply { this.context = context }
        fun setDeviceId(deviceId: String?) = apply { this.deviceId = deviceId }
        /**
         * Stores the timezone id from DateUtils().getTimeZoneId() as it is at this call. Without
         * this call, deviceTimezone stays null.
         */
        fun applyDeviceTimezone() = apply { this.deviceTimezone = DateUtils().getTimeZoneId() }
        fun setDeviceToken(deviceToken: String?) = apply { this.deviceToken = deviceToken }
        /**
         * Ignores an empty list and keeps whatever was stored before, which is null by default.
         * For example, setIdentifiers(arrayListOf("a")) followed by setIdentifiers(arrayListOf())
         * leaves ["a"].
         */
        fun setIdentifiers(identifiers: ArrayList<String>) = apply { if (identifiers.size != 0) this.identifiers = identifiers}
        /**
         * Takes a non-null String, so a null language cannot be set through this builder.
         */
        fun setLanguage(language: String) = apply { this.language = language }
        fun setRegion(region: String?) = apply { this.region = region }
        fun setCallback(callback: SecurePreferences?) = apply { this.callback = callback }
        fun setSignInRegion(signInRegion: String?) = apply { this.signInRegion = signInRegion }
    }
}
