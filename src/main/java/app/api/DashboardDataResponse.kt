package app.api

import app.card.AppInfo
import app.card.Card
import app.card.Device
import app.card.UserProfile
import java.util.ArrayList
import lb.a_2
import lb.c_2

/**
 * Every field has a default, so this can be built with no arguments. cards falls back to an empty
 * list, while app, user and devices fall back to null.
 */
data class DashboardDataResponse(

    @a_2
    @c_2("status")
    val status: String = "",

    @a_2
    @c_2("message")
    val message: String = "",

    @a_2
    @c_2("error-message")
    var errorMessage: String = "",

    @a_2
    @c_2("error-code")
    var errorCode: String = "",

    @a_2
    @c_2("app")
    val app : AppInfo? = null,

    @a_2
    @c_2("user")
    val user : UserProfile? = null,
    
    @a_2
    @c_2("devices")
    val devices :ArrayList<Device>? = null,

    @a_2
    @c_2("cards")
    val cards : ArrayList<Card> = arrayListOf()

)
