/*
 * Holds a reply decoded by Gson from JSON keys such as error-message and error-code, with status
 * and error strings, an optional app, user and device list, and a card list that starts empty
 * rather than null when the key is absent.
 */
package app.api

import app.card.AppInfo
import app.card.Card
import app.card.Device
import app.card.UserProfile
import java.util.ArrayList
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DashboardDataResponse(

    @Expose
    @SerializedName("status")
    val status: String = "",

    @Expose
    @SerializedName("message")
    val message: String = "",

    @Expose
    @SerializedName("error-message")
    var errorMessage: String = "",

    @Expose
    @SerializedName("error-code")
    var errorCode: String = "",

    @Expose
    @SerializedName("app")
    val app : AppInfo? = null,

    @Expose
    @SerializedName("user")
    val user : UserProfile? = null,
    
    @Expose
    @SerializedName("devices")
    val devices :ArrayList<Device>? = null,

    @Expose
    @SerializedName("cards")
    val cards : ArrayList<Card> = arrayListOf()

) {
    /**
     * userInfo, userProfile and profile all return the same user value, so each is null whenever
     * user is.
     */
    val userInfo: UserProfile? get() = user
    /** The verify screens' names for user. */
    val userProfile: UserProfile? get() = user
    val profile: UserProfile? get() = user
}
