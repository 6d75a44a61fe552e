/*
 * Builds a request body with user and device tokens, app version and type, timezone, language,
 * timestamp, sign-in region, region and identifiers. A fluent RegionSelectionBodyBuilder gathers
 * these values, and build() passes the builder to the constructor. The constructor copies each
 * value into a Gson-annotated field and forwards the device id to the inherited DeviceInfo
 * setDeviceId. Its fields match RegionMetaDataBody's except that it has no limit or offset.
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
 * Requires a Context on the builder, because the !! on getContext() otherwise throws
 * NullPointerException from build().
 */
class RegionSelectionBody(builder: RegionSelectionBodyBuilder) : DeviceInfo(builder.getContext()!!) {
    @field:Expose @field:SerializedName("app-version") private val appVersion = builder.getAppVersion()
    @field:Expose @field:SerializedName("app-type") private val appType = builder.getAppType()
    @field:Expose @field:SerializedName("user-token") private val userToken = builder.getUserToken()
    @field:Expose @field:SerializedName("device-token") private val deviceToken = builder.getDeviceToken()
    @field:Expose @field:SerializedName("device-timezone") private val deviceTimezone = builder.getDeviceTimezone()
    @field:Expose @field:SerializedName("language") private val language = builder.getLanguage()
    @field:Expose @field:SerializedName("timestamp") private val timestamp = builder.getTimestamp()

    @field:Expose @field:SerializedName("sub-app") private var subApp: String? = null
    @field:Expose @field:SerializedName("sign-in-region") private var signInRegion: String? = builder.getSignInRegion()
    @field:Expose @field:SerializedName("region") private var region: String? = builder.getRegion()
    /**
     * Keeps the builder's own list reference, so editing that list after build() changes this body
     * too.
     */
    @field:Expose @field:SerializedName("identifiers") private var identifiers: ArrayList<String>? = builder.getIdentifiers()

    /**
     * Runs after the property initializers, so every field above is already set when the device id
     * is handed to DeviceInfo.
     */
    init {
        //add optional data
        setDeviceId(builder.getDeviceId())
        if (!AppUtils.isNullOrEmpty("")) subApp = ""
    }


    /**
     * Fluent builder: each set and apply method returns this builder, so calls chain. Its values
     * stay editable between build() calls.
     */
    class RegionSelectionBodyBuilder() {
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

        private var context: Context? = null
        private var callback: SecurePreferences? = null


        fun build() = RegionSelectionBody(this)
        fun getAppType(): String? { return appType }
        fun getAppVersion(): String? { return appVersion }
        fun getContext(): Context? { return context }
        fun getDeviceId(): String? { return deviceId }
        fun getDeviceTimezone(): String? { return deviceTimezone }
        fun getDeviceToken(): String? { return deviceToken }
        fun getIdentifiers(): ArrayList<String>? { return identifiers }
        fun getLanguage(): String? { return language }
        fun getRegion(): String? { return region }
        fun getSignInRegion(): String? { return signInRegion }
        fun getTimestamp(): String? { return timestamp }
        fun getUserToken(): String? { return userToken }
        fun setAppType(appType: String?) = apply { this.appType = appType }
        fun setAppVersion(appVersion: String?) = apply { this.appVersion = appVersion }
        fun setContext(context: Context?) = apply { this.context = context }
        fun setDeviceId(deviceId: String?) = apply { this.deviceId = deviceId }
        /**
         * Stores DateUtils().getTimeZoneId() as of this call, not as of build().
         */
        fun applyDeviceTimezone() = apply { this.deviceTimezone = DateUtils().getTimeZoneId() }
        fun setDeviceToken(deviceToken: String?) = apply { this.deviceToken = deviceToken }
        /**
         * Ignores an empty list and keeps the earlier value, which is null by default. So
         * identifiers that were set once cannot be cleared through this method.
         */
        fun setIdentifiers(identifiers: ArrayList<String>) = apply { if (identifiers.size != 0) this.identifiers = identifiers}
        /**
         * Takes a non-null String here, while setSignInRegion accepts null.
         */
        fun setRegion(region: String) = apply { this.region = region }
        fun setCallback(callback: SecurePreferences?) = apply { this.callback = callback }
        fun setSignInRegion(signInRegion: String?) = apply { this.signInRegion = signInRegion }
        fun setUserToken(userToken: String?) = apply { this.userToken = userToken }
        /**
         * Reads the time from DateUtils().utcNowIso() at this call, not at build(). A builder
         * reused later keeps the old timestamp until this runs again.
         */
        fun applyTimestamp() = apply { this.timestamp = DateUtils().utcNowIso() }

    }
}
