package auth2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * PlayIntegrityModel represents an object for Play Integrity data
 */
data class PlayIntegrityModel(
    @Expose
    @SerializedName("object")
    var integrityToken: String,

    @Expose
    @SerializedName("identifier")
    var identifier: String
)
