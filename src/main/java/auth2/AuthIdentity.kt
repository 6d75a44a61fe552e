package auth2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * AuthIdentity represents an object for identity data
 */
data class AuthIdentity(
    @JvmField
    @Expose
    @SerializedName("token")
    var token: String = "",

    @JvmField
    @Expose
    @SerializedName("source")
    var source: String = ""

)
