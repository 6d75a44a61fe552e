package auth2

import lb.a_2
import lb.c_2

/**
 * PlayIntegrityModel represents an object for Play Integrity data
 */
data class PlayIntegrityModel(
    @a_2
    @c_2("object")
    var integrityToken: String,

    @a_2
    @c_2("identifier")
    var identifier: String
)
