package auth2

import lb.a_2
import lb.c_2

/**
 * AuthIdentity represents an object for identity data
 */
data class AuthIdentity(
    @a_2
    @c_2("token")
    var token: String = "",

    @a_2
    @c_2("source")
    var source: String = ""

)
