/*
 * Builds a sync request body that carries an id and a last-message-time along with app and device
 * details. Gson writes it under each field's SerializedName key. Values go into a Builder through
 * chained setters. build then passes the Builder to the private constructor, which copies them
 * into fields that cannot be reassigned. A Context must be set before build, because the
 * DeviceInfo superclass is constructed from it.
 */
package app.inbox

import android.content.Context
import app.device.DeviceInfo
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.DateUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MessageSyncRequest : DeviceInfo{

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
    @SerializedName("id")
    private val id: String?

    @Expose
    @SerializedName("action")
    private val action: String?

    @Expose
    @SerializedName("last-message-time")
    private val lastMessageTime: String?

    @Expose
    @SerializedName("timestamp")
    private val timestamp: String?

    @Expose
    @SerializedName("sub-app")
    private var subApp: String? = null

    /**
     * deviceTimezone and requestTimestamp receive values only through setDeviceTimezoneToCurrent
     * and setRequestTimestampNow. Each captures what DateUtils returns at the moment its setter is
     * called.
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
    @SerializedName("message-category")
    private val messageCategory: String?



    private constructor(builder: Builder) : super(builder.getContext()!!) {

        // getContext()!! in the superclass call runs before this body and throws
        // NullPointerException when no Context was set. subApp has no Builder field or setter, so
        // it is not among the values copied here.
        userToken = builder.getUserToken()
        deviceToken = builder.getDeviceToken()
        appVersion = builder.getAppVersion()
        appType = builder.getAppType()
        id = builder.getId()
        action = builder.getAction()
        lastMessageTime = builder.getLastMessageTime()
        timestamp = builder.getTimestamp()
        deviceTimezone = builder.getDeviceTimezone()
        language = builder.getLanguage()
        requestTimestamp = builder.getRequestTimestamp()
        messageCategory = builder.getMessageCategory()

        if (!AppUtils.isNullOrEmpty("")) {
            subApp = ""
        }
    }

    /**
     * Mutable holder whose setters each return this for chaining. The getters let the private
     * constructor read the values, and every build call produces a new request from the values set
     * at that point.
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
        @SerializedName("id")
        private var id: String? = null

        @Expose
        @SerializedName("action")
        private var action: String? = null

        @Expose
        @SerializedName("last-message-time")
        private var lastMessageTime: String? = null

        @Expose
        @SerializedName("timestamp")
        private var timestamp: String? = null

        @Expose
        @SerializedName("device-timezone")
        private var deviceTimezone: String? = null

        @Expose
        @SerializedName("language")
        private var language: String? = null

        @Expose
        @SerializedName("request-timestamp")
        private var requestTimestamp: String? = null

        @Expose
        @SerializedName("message-category")
        private var messageCategory: String? = null



        /**
         * context must be non-null before build is called, since the superclass of the built
         * request is constructed from it.
         */
        private var context: Context? = null
        private var callback: SecurePreferences? = null

        /*
        * Getter Method
        * */

        fun build(): MessageSyncRequest {
            // Each call creates an independent request, so the same Builder can be reused after
            // changing only some values, such as lastMessageTime.
            return MessageSyncRequest(this)
        }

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

        fun getId(): String? {
            return id
        }

        fun getLanguage(): String? {
            return language
        }

        fun getLastMessageTime(): String? {
            return lastMessageTime
        }

        fun getMessageCategory(): String? {
            return messageCategory
        }

        fun getRequestTimestamp(): String? {
            return requestTimestamp
        }

        fun getTimestamp(): String? {
            return timestamp
        }

        fun getUserToken(): String? {
            return userToken
        }

        /*
        * Setter Methods
        * */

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

        fun setCallback(callback: SecurePreferences?): Builder {
            this.callback = callback
            return this
        }

        fun setContext(context: Context?): Builder {
            this.context = context
            return this
        }

        /**
         * Reads the zone ID from DateUtils at call time. Calling it again replaces the stored
         * value with the zone then in effect.
         */
        fun setDeviceTimezoneToCurrent(): Builder {
            deviceTimezone = DateUtils().getTimeZoneId()
            return this
        }

        fun setDeviceToken(deviceToken: String?): Builder {
            this.deviceToken = deviceToken
            return this
        }

        fun setId(id: String?): Builder {
            this.id = id
            return this
        }

        /**
         * setLanguage and setMessageCategory take non-null Strings. Unlike the nullable setters,
         * they cannot put these fields back to null once set.
         */
        fun setLanguage(language: String): Builder {
            this.language = language
            return this
        }

        fun setLastMessageTime(lastMessageTime: String?): Builder {
            this.lastMessageTime = lastMessageTime
            return this
        }

        fun setMessageCategory(messageCategory: String): Builder {
            this.messageCategory = messageCategory
            return this
        }

        /**
         * Stores DateUtils().utcNowIso() evaluated at this call, so the stamp reflects when the
         * setter ran rather than when the request is built or sent.
         */
        fun setRequestTimestampNow(): Builder {
            this.requestTimestamp = DateUtils().utcNowIso()
            return this
        }

        fun setTimestamp(timestamp: String?): Builder {
            this.timestamp = timestamp
            return this
        }

        /**
         * Stores the argument as userToken, which the constructor copies into the user-token field
         * of the request.
         */
        fun setUserToken(usertoken: String?): Builder {
            this.userToken = usertoken
            return this
        }
    }
}
