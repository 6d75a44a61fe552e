/*
 * Builds the request body for listing inbox messages, which Gson writes under the hyphenated keys
 * in each SerializedName. Callers fill a Builder through chained setters, each returning the same
 * Builder, then call build. Build hands the Builder to the private constructor, which copies every
 * value into fields that cannot be reassigned afterwards. A Context must be set before build,
 * because the DeviceInfo superclass is constructed from it. limit and offset are nullable Ints, so
 * a value that is never set stays null rather than becoming zero.
 */
package app.inbox

import android.content.Context
import app.device.DeviceInfo
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.DateUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MessageListRequest : DeviceInfo{

    @Expose
    @SerializedName("user-token")
    private val userToken: String?

    @Expose
    @SerializedName("device-token")
    private val deviceToken: String?

    @Expose
    @SerializedName("app-version")
    private val appVersion: String?

    @Expose
    @SerializedName("app-type")
    private val appType: String?

    @Expose
    @SerializedName("action")
    private val action: String?

    @Expose
    @SerializedName("timestamp")
    private val timestamp: String?

    @Expose
    @SerializedName("limit")
    private val limit: Int?

    @Expose
    @SerializedName("offset")
    private val offset: Int?

    @Expose
    @SerializedName("sub-app")
    private var subApp: String? = null

    /**
     * The timezone and request timestamp are filled only through Builder's
     * setDeviceTimezoneToCurrent and setRequestTimestampNow. They hold whatever DateUtils returned
     * when those setters ran, not when build runs or the request is sent.
     */
    @Expose
    @SerializedName("device-timezone")
    private val deviceTimezone: String?

    @Expose
    @SerializedName("language")
    private val language: String?

    @Expose
    @SerializedName("request-timestamp")
    private val requestTimestamp: String?

    @Expose
    @SerializedName("region")
    private val region: String?

    @Expose
    @SerializedName("message-category")
    private val messageCategory: String?


    private constructor(builder: Builder) : super(builder.getContext()!!) {


        // The superclass call above runs before this body, and its getContext()!! throws
        // NullPointerException if setContext was never called or was given null. Each value is
        // copied once here, so later changes to the Builder do not reach a request that is already
        // built.
        userToken = builder.getUserToken()
        deviceToken = builder.getDeviceToken()
        appVersion = builder.getAppVersion()
        appType = builder.getAppType()
        action = builder.getAction()
        timestamp = builder.getTimestamp()
        limit = builder.getLimit()
        offset = builder.getOffset()
        subApp = builder.getSubApp()
        deviceTimezone = builder.getDeviceTimezone()
        language = builder.getLanguage()
        requestTimestamp = builder.getRequestTimestamp()
        region = builder.getRegion()
        messageCategory = builder.getMessageCategory()


        if (!AppUtils.isNullOrEmpty("")) {
            subApp = ""
        }
    }

    /**
     * Mutable holder for request values. Every setter returns this so calls can be chained, and
     * the getters exist so the private constructor can read the values. One Builder can call build
     * several times, and each request copies the values set so far.
     */
    class Builder {

        @Expose
        @SerializedName("user-token")
        private var userToken: String? = null

        @Expose
        @SerializedName("device-token")
        private var deviceToken: String? = null

        @Expose
        @SerializedName("app-version")
        private var appVersion: String? = null

        @Expose
        @SerializedName("app-type")
        private var appType: String? = null

        @Expose
        @SerializedName("action")
        private var action: String? = null

        @Expose
        @SerializedName("timestamp")
        private var timestamp: String? = null

        @Expose
        @SerializedName("limit")
        private var limit: Int? = null

        @Expose
        @SerializedName("offset")
        private var offset: Int? = null

        @Expose
        @SerializedName("sub-app")
        private var subApp: String? = null

        @Expose
        @SerializedName("device-timezone")
        private var deviceTimezone: String? = null

        @Expose
        @SerializedName("language")
        private var language: String? = null

        @Expose
        @SerializedName("region")
        private var region: String? = null

        @Expose
        @SerializedName("message-category")
        private var messageCategory: String? = null

        @Expose
        @SerializedName("request-timestamp")
        private var requestTimestamp: String? = null


        /**
         * context must be non-null by the time build runs, since the request's superclass is
         * created from it.
         */
        private var context: Context? = null
        private var callback: SecurePreferences? = null


        /*
        * Getter Method
        * */

        fun getAction(): String? {
            return action
        }

        fun getAppType(): String? {
            return appType
        }

        fun getAppVersion(): String? {
            return appVersion
        }

        fun getContext(): Context? {
            return context
        }

        fun getDeviceTimezone(): String? {
            return deviceTimezone
        }

        fun getDeviceToken(): String? {
            return deviceToken
        }

        fun getLanguage(): String? {
            return language
        }

        fun getLimit(): Int? {
            return limit
        }

        fun getMessageCategory(): String? {
            return messageCategory
        }

        fun getOffset(): Int? {
            return offset
        }

        fun getRegion(): String? {
            return region
        }

        fun getRequestTimestamp(): String? {
            return requestTimestamp
        }

        fun getSubApp(): String? {
            return subApp
        }

        fun getTimestamp(): String? {
            return timestamp
        }

        fun getUserToken(): String? {
            return userToken
        }

        /*
        * Setter Method
        * */

        fun setRegion(region: String): Builder {
            this.region = region
            return this
        }

        /**
         * Stores DateUtils().utcNowIso() as evaluated at this call. Calling it again overwrites
         * the earlier stamp.
         */
        fun setRequestTimestampNow(): Builder {
            requestTimestamp = DateUtils().utcNowIso()
            return this
        }

        fun setCallback(callback: SecurePreferences?): Builder {
            this.callback = callback
            return this
        }

        fun setSubApp(subApp: String?): Builder {
            this.subApp = subApp
            return this
        }

        fun setTimestamp(timestamp: String?): Builder {
            this.timestamp = timestamp
            return this
        }

        fun setUserToken(userToken: String?): Builder {
            this.userToken = userToken
            return this
        }

        /**
         * Creates a new request from the current values on each call, and throws if no Context has
         * been set.
         */
        fun build(): MessageListRequest {
            return MessageListRequest(this)
        }

        fun setAction(action: String?): Builder {
            this.action = action
            return this
        }

        fun setAppType(appType: String?): Builder {
            this.appType = appType
            return this
        }

        fun setAppVersion(appVersion: String?): Builder {
            this.appVersion = appVersion
            return this
        }

        fun setContext(context: Context?): Builder {
            this.context = context
            return this
        }

        /**
         * Stores the zone ID that DateUtils reports at this call. A later zone change on the
         * device is not picked up unless this is called again.
         */
        fun setDeviceTimezoneToCurrent(): Builder {
            deviceTimezone = DateUtils().getTimeZoneId()
            return this
        }

        fun setDeviceToken(deviceToken: String?): Builder {
            this.deviceToken = deviceToken
            return this
        }

        /**
         * setLanguage, setRegion and setMessageCategory take non-null Strings, unlike the other
         * setters. Once set, these three cannot be put back to null through the Builder.
         */
        fun setLanguage(language: String): Builder {
            this.language = language
            return this
        }

        fun setLimit(limit: Int?): Builder {
            this.limit = limit
            return this
        }

        fun setMessageCategory(category: String): Builder {
            this.messageCategory = category
            return this
        }

        /**
         * Despite its parameter name, the value goes to offset and leaves limit untouched. For
         * example, setLimit(20).setOffset(40) results in limit 20 and offset 40.
         */
        fun setOffset(limit: Int?): Builder {
            this.offset = limit
            return this
        }

    }
}
