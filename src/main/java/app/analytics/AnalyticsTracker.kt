/*
 * Sends named events and user properties to Firebase Analytics from a singleton that holds one
 * application Context. init must run first with an Activity, and every logging, property and reset
 * method then fetches the FirebaseAnalytics instance from that Context on each call. Event
 * parameters and property values are all sent as strings. logEvent sends one key/value pair,
 * logEventMap and logEventWithParams send every map entry, and the property setters pair keys and
 * values by index. These methods catch any Exception, log its message and drop the call, so a
 * missing init or a bad argument never reaches the caller.
 */
package app.analytics

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import logging.Logger
import org.json.JSONObject

/**
 * The object keeps the application Context of the Activity passed to init in a static field, hence
 * the suppression; the reference lasts until init is called again.
 */
@SuppressLint("StaticFieldLeak")
object AnalyticsTracker {

    /**
     * Null until init runs; the appContext!! reads below then throw inside their try blocks, so
     * anything sent before init is lost, not queued.
     */
    private var appContext: Context? = null

    @JvmField var EVENT_APP_LAUNCHED = "App_Launched"
    private var EVENT_SKIP_TUTORIAL = "Skip_Tutorial"
    private var EVENT_COMPLETED_TUTORIAL = "Completed_Tutorial"
    private var EVENT_REQUEST_TO_ADD = "Request_to_Add"
    @JvmField var EVENT_SEARCH_INSTITUTE = "Search_Institute"
    @JvmField var EVENT_SELECT_INSTITUTE = "Select_Institute"
    @JvmField var EVENT_LOGOUT = "Logout"
    private var EVENT_PULL_TO_REFRESH = "Pull_to_Refresh"
    @JvmField var EVENT_RESEND_OTP = "Resend_OTP"
    @JvmField var EVENT_VIEW_CARD = "View_Card"
    private var EVENT_VIEW_PROFILE = "View_Profile"
    @JvmField var EVENT_ADD_CARD = "Add_Card"
    @JvmField var EVENT_REMOVE_CARD = "Remove_Card"
    @JvmField var EVENT_UPDATE_CARD = "Update_Card"
    @JvmField var EVENT_REMOVE_PHONE = "Remove_Phone"
    @JvmField var EVENT_ADD_PHONE_NUMBER = "Add_Phone_Number"
    @JvmField var EVENT_CHANGE_PHONE_NUMBER = "Change_Phone_Number"
    @JvmField var EVENT_CHANGE_EMAIL = "Change_Email"
    @JvmField var EVENT_DEAUTHORIZE_DEVICE = "Deauthorize_Device"
    @JvmField var EVENT_UPDATE_PROFILE_PICTURE = "Update_Profile_Picture"
    @JvmField var EVENT_UPDATE_PROFILE_INFO = "Update_Profile_Info"
    @JvmField var EVENT_REGISTRATION = "Registration"
    @JvmField var EVENT_LOGIN = "Login"
    @JvmField var EVENT_SYNC_API_ERROR = "Sync_API_Error"
    @JvmField var EVENT_ERROR = "Error"
    @JvmField var EVENT_HTTP_ERROR = "HTTP_Error"
    @JvmField var EVENT_RATINGS_ASKED = "Ratings_Asked"
    @JvmField var EVENT_RATINGS_LIKED = "Ratings_Liked"
    @JvmField var EVENT_RATINGS_DISLIKE = "Ratings_Dislike"
    @JvmField var EVENT_RATINGS_CANCEL = "Ratings_Cancel"
    private var OPTED_FEEDBACK_KEY = "opted_feedback"
    @JvmField var ACTION_KEY = "action"

    @JvmField var EVENT_VERIFY_JWT = "Verify_JWT"

    @JvmField var EVENT_CLEAR_CARD_CACHE = "Clear_Card_Cache"

    @JvmField var EVENT_COPY_PUBLIC_KEY = "Copy_Public_Key"

    @JvmField var EVENT_INSTITUTION_SEARCH_FILTERS = "Institution_Search_Filters"

    @JvmField var EVENT_SHOW_PUBLIC_KEY = "Show_Public_Key"

    @JvmField var EVENT_BARCODE_GENERATOR_FAILED = "Barcode_generator_failed"

    @JvmField var EVENT_SIGNATURE = "Signature"
    @JvmField var EVENT_RESET_APP_UPDATE_COUNTER="Reset_App_Update_counter"

    @JvmField var EVENT_ADD_ALTERNATE_EMAIL = "add_alternate_email"
    @JvmField var EVENT_UNLINK_ALTERNATE_EMAIL = "unlink_alternate_email"
    @JvmField var EVENT_ROOTED_PHONE_ACCESS = "rooted_phone_access"

    // Other names callers use for the events above
    @JvmField var EVENT_CLEAR_CACHE = EVENT_CLEAR_CARD_CACHE
    /**
     * Each alias copies the string once, when the object is initialised; reassigning the original
     * field later leaves the alias holding the old name.
     */
    @JvmField var EVENT_DEVICE_INFO = EVENT_ROOTED_PHONE_ACCESS
    @JvmField var EVENT_PROFILE_UPDATE = EVENT_UPDATE_PROFILE_PICTURE
    @JvmField var EVENT_NAME_UPDATE = EVENT_UPDATE_PROFILE_INFO
    @JvmField var EVENT_UPDATE_PROFILE = EVENT_UPDATE_PROFILE_INFO
    @JvmField var EVENT_REGISTER = EVENT_REGISTRATION
    @JvmField var REGISTER_EVENT = EVENT_REGISTRATION
    @JvmField var RESTORE_EVENT = EVENT_LOGIN

    /**
     * The context must be an Activity, or the cast in setActivity throws here; that exception is
     * not caught. A second call replaces the stored Context.
     */
    fun init(context: Context) {
        setActivity(context)
    }

    @JvmStatic
    fun noOp() {
        // Intentionally does nothing
    }

    private fun setActivity(context: Context?) {
        this.appContext = (context as Activity).applicationContext
    }

    /**
     * trackValue goes through Kotlin's nullable toString, so a null value is sent as the text
     * "null"; for example logEvent("Login", "method", 42) sends a Login event with method = "42".
     */
    @JvmStatic
    fun logEvent(eventItem: String?, trackKey: String?, trackValue: Any?) {

        var mFirebaseAnalytics: FirebaseAnalytics

        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)
            val bundle = Bundle()
            bundle.putString(trackKey, trackValue.toString())
            mFirebaseAnalytics.logEvent(eventItem!!, bundle)
        } catch (e: Exception) {
            // Any failure, including init not having run or a null event name, is only logged and
            // the event is dropped.
            Logger.log(e.message)
        }
    }

    @JvmStatic
    fun logEventWithParams(eventItem: String?, params: HashMap<String, Any>) = logEventMap(eventItem, params)

    /** After a logout: the analytics data gathered for the signed-out user is cleared. */
    fun reset() {
        try {
            FirebaseAnalytics.getInstance(appContext!!).resetAnalyticsData()
        } catch (e: Exception) {
            Logger.log(e.message)
        }
    }

    /**
     * Every entry is copied into the Bundle as a string, so {count=3, ok=true} arrives as count =
     * "3" and ok = "true"; an empty map sends the event with no parameters.
     */
    @JvmStatic
    fun logEventMap(eventItem: String?, hashMapTrackKeyValue: HashMap<String, Any>) {
        var mFirebaseAnalytics: FirebaseAnalytics

        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)
            val bundle = Bundle()
            for (key in hashMapTrackKeyValue.keys) {
                bundle.putString(key, hashMapTrackKeyValue[key].toString())
            }
            mFirebaseAnalytics.logEvent(eventItem!!, bundle)
        } catch (e: Exception) {
            Logger.log(e.message)
        }
    }

    /**
     * Keys and values are paired by position. The JSON step reads indices 0 and 1, so fewer than
     * two keys or values throws before any property is set. In the loop, a value array shorter
     * than the key array throws at the first missing index, leaving earlier properties already
     * set. A null key throws the same way, and all of these are only logged.
     */
    @JvmStatic
    fun logUserProperties(propertyKey: Array<out String?>, propertyValue: Array<out String?>) {
        var mFirebaseAnalytics: FirebaseAnalytics

        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)

            val json = JSONObject()
            json.put(propertyKey[0]!!, propertyValue[0])
            json.put(propertyKey[1]!!, propertyValue[1])

            for (pos in propertyKey.indices) {
                mFirebaseAnalytics.setUserProperty(propertyKey[pos]!!, propertyValue[pos])
            }
        } catch (e: Exception) {
            Logger.log(e.message)
        }
    }

    /**
     * Behaves the same as logUserProperties, with the same two-entry minimum and pairing by index.
     */
    @JvmStatic
    fun setUserProperties(propertyKey: Array<out String?>, propertyValue: Array<out String?>) {
        try {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)

            val json = JSONObject()
            json.put(propertyKey[0]!!, propertyValue[0])
            json.put(propertyKey[1]!!, propertyValue[1])

            for (pos in propertyKey.indices) {
                mFirebaseAnalytics.setUserProperty(propertyKey[pos]!!, propertyValue[pos])
            }
        } catch (e: Exception) {
            Logger.log(e.message)
        }
    }

    /**
     * The only outside access to the private pull-to-refresh event name.
     */
    fun getPullToRefreshEvent() = EVENT_PULL_TO_REFRESH

}
