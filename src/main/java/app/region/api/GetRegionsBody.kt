/*
 * Builds a request body from identifier, app version and type, timezone, language and timestamp
 * values. A fluent GetRegionsBodyBuilder gathers these values, and build() passes the builder to
 * the GetRegionsBody constructor. The constructor copies each value into an
 * @Expose/@SerializedName field for Gson. The body extends DeviceInfo, so the builder's Context
 * must be set before build(). The device id goes to the inherited setDeviceId rather than to a
 * field of this class.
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
 * The !! throws NullPointerException from build() if setContext was skipped or was given null.
 */
class GetRegionsBody(builder: GetRegionsBodyBuilder) : DeviceInfo(builder.getContext()!!) {
    /**
     * Each field reads its builder value once, at construction, so builder changes made after
     * build() do not reach this body.
     */
    @field:Expose @field:SerializedName("identifier") private val identifier = builder.getIdentifier()
    @field:Expose @field:SerializedName("identifier-type") private val identifierType = builder.getIdentifierType()
    @field:Expose @field:SerializedName("app-version") private val appVersion = builder.getAppVersion()
    @field:Expose @field:SerializedName("app-type") private val appType = builder.getAppType()
    @field:Expose @field:SerializedName("device-timezone") private val deviceTimezone = builder.getDeviceTimezone()
    @field:Expose @field:SerializedName("language") private val language = builder.getLanguage()
    @field:Expose @field:SerializedName("request-timestamp") private val requestTimestamp = builder.getRequestTimestamp()
    @field:Expose @field:SerializedName("region") private var region: String? = builder.getRegion()

    @field:Expose @field:SerializedName("sub-app") private var subApp: String? = null

    /**
     * Runs after the property initializers above, because Kotlin runs initializers and init blocks
     * in declaration order once DeviceInfo's constructor returns. It hands the builder's device id
     * to the inherited setDeviceId.
     */
    init {
        //add optional data
        setDeviceId(builder.getDeviceId())
        if (!AppUtils.isNullOrEmpty("")) subApp = ""
    }

    /**
     * Fluent builder: each set and apply method returns the same builder, so calls chain. build()
     * can be called again to make another body from the current values.
     */
    class GetRegionsBodyBuilder() {
        @field:Expose @field:SerializedName("identifier") private var identifier: String? = null
        @field:Expose @field:SerializedName("identifier-type") private var identifierType: String? = null
        @field:Expose @field:SerializedName("device-id") private var deviceId: String? = null
        @field:Expose @field:SerializedName("app-version") private var appVersion: String? = null
        @field:Expose @field:SerializedName("app-type") private var appType: String? = null
        @field:Expose @field:SerializedName("device-timezone") private var deviceTimezone: String? = null
        @field:Expose @field:SerializedName("language") private var language: String? = null
        @field:Expose @field:SerializedName("region") private var region: String? = null
        @field:Expose @field:SerializedName("request-timestamp") private var requestTimestamp: String? = null

        private var context: Context? = null
        private var callback: SecurePreferences? = null

        fun build() = GetRegionsBody(this)
        fun getAppType(): String? { return appType }
        fun getAppVersion(): String? { return appVersion }
        fun getContext(): Context? { return context }
        fun getDeviceId(): String? { return deviceId }
        fun getDeviceTimezone(): String? { return deviceTimezone }
        fun getIdentifier(): String? { return identifier }
        fun getIdentifierType(): String? { return identifierType }
        fun getLanguage(): String? { return language }
        fun getRegion(): String? { return region }
        fun getRequestTimestamp(): String? { return requestTimestamp }
        fun setAppType(appType: String?) = apply { this.appType = appType }
        fun setAppVersion(appVersion: String?) = apply { this.appVersion = appVersion }
        fun setContext(context: Context?) = apply { this.context = context }
        fun setDeviceId(deviceId: String?) = apply { this.deviceId = deviceId }
        /**
         * Stores DateUtils().getTimeZoneId() as of this call, not as of build(). A builder reused
         * later keeps the earlier zone unless this is called again.
         */
        fun applyDeviceTimezone() = apply { this.deviceTimezone = DateUtils().getTimeZoneId() }
        fun setIdentifier(identifier: String?) = apply { this.identifier = identifier }
        fun setIdentifierType(identifierType: String?) = apply { this.identifierType = identifierType }
        fun setLanguage(language: String) = apply { this.language = language }
        /**
         * Captures the time from DateUtils().utcNowIso() when called, so call it just before
         * build() for the timestamp to match the request. Without this call, requestTimestamp
         * stays null.
         */
        fun applyRequestTimestamp() = apply { this.requestTimestamp = DateUtils().utcNowIso() }
        fun setCallback(callback: SecurePreferences?) = apply { this.callback = callback }
    }
}
