/*
 * Builds a request body with language, app version and type, an identifier, timezone, timestamp
 * and an Authentication object. A fluent RegionRegistrationsBodyBuilder gathers these values, and
 * build() passes the builder to the constructor, which copies them into Gson-annotated fields.
 * Unlike the other bodies in this package, it sends no device id: neither the builder nor the init
 * block touches setDeviceId. The body extends DeviceInfo, which receives the builder's Context.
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
 * The Context is unwrapped with !!, so build() throws NullPointerException when setContext was
 * skipped or given null.
 */
class RegionRegistrationsBody(builder: RegionRegistrationsBodyBuilder) : DeviceInfo(builder.getContext()!!) {

    @field:Expose @field:SerializedName("language") private val language = builder.getLanguage()
    @field:Expose @field:SerializedName("app-version") private val appVersion = builder.getAppVersion()
    @field:Expose @field:SerializedName("app-type") private val appType = builder.getAppType()
    @field:Expose @field:SerializedName("identifier") private val identifier = builder.getIdentifier()
    @field:Expose @field:SerializedName("device-timezone") private val deviceTimezone = builder.getDeviceTimezone()
    @field:Expose @field:SerializedName("timestamp") private val timestamp = builder.getTimestamp()
    /**
     * Shares the builder's Authentication instance rather than a copy.
     */
    @field:Expose @field:SerializedName("authentication") private val authentication = builder.getAuthentication()

    @field:Expose @field:SerializedName("sub-app") private var subApp: String? = null

    init {
        if (!AppUtils.isNullOrEmpty("")) subApp = ""
    }

    /**
     * Fluent builder: each set and apply method returns this builder. Unlike the sibling builders,
     * its setLanguage accepts null.
     */
    class RegionRegistrationsBodyBuilder() {
        @field:Expose @field:SerializedName("language") private var language: String? = null
        @field:Expose @field:SerializedName("app-version") private var appVersion: String? = null
        @field:Expose @field:SerializedName("app-type") private var appType: String? = null
        @field:Expose @field:SerializedName("identifier") private var identifier: String? = null
        @field:Expose @field:SerializedName("device-timezone") private var deviceTimezone: String? = null
        @field:Expose @field:SerializedName("timestamp") private var timestamp: String? = null
        @field:Expose @field:SerializedName("authentication") private var authentication: Authentication? = null

        private var context: Context? = null
        private var callback: SecurePreferences? = null

        fun build() = RegionRegistrationsBody(this)
        fun getAppType(): String? { return appType }
        fun getAppVersion(): String? { return appVersion }
        fun getAuthentication(): Authentication? { return authentication }
        fun getContext(): Context? { return context }
        fun getDeviceTimezone(): String? { return deviceTimezone }
        fun getIdentifier(): String? { return identifier }
        fun getLanguage(): String? { return language }
        fun getTimestamp(): String? { return timestamp }
        fun setAppType(appType: String?) = apply { this.appType = appType }
        fun setAppVersion(appVersion: String?) = apply { this.appVersion = appVersion }
        fun setAuthentication(authentication: Authentication?) = apply { this.authentication = authentication }
        fun setContext(context: Context?) = apply { this.context = context }
        /**
         * Captures the timezone id at call time. Without this call, the deviceTimezone field stays
         * null.
         */
        fun applyDeviceTimezone() = apply { this.deviceTimezone = DateUtils().getTimeZoneId() }
        fun setIdentifier(identifier: String?) = apply { this.identifier = identifier }
        fun setLanguage(language: String?) = apply { this.language = language }
        fun setCallback(callback: SecurePreferences?) = apply { this.callback = callback }
        /**
         * Records DateUtils().utcNowIso() at this call, so the timestamp reflects when it was
         * applied, not when build() ran.
         */
        fun applyTimestamp() = apply { this.timestamp = DateUtils().utcNowIso() }
    }
}
