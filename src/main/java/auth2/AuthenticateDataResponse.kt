package auth2

import lb.a_2
import lb.c_2

/**
 * Every field is nullable and defaults to null, so any value may be absent. message is private.
 */
data class AuthenticateDataResponse(

    @a_2
    @c_2("status")
    var status: String? = null,

    @a_2
    @c_2("message")
    private var message: String? = null,

    @a_2
    @c_2("error-code")
    var errorCode: String? = null,

    @a_2
    @c_2("auth-token")
    var authToken: String? = null,

    @a_2
    @c_2("error-message")
    var errorMessage: String? = null,

    @a_2
    @c_2("resend-otp-max-attempts")
    var otpMaxAttempt: Int? = null,

    @a_2
    @c_2("resend-opt-attempts-left")
    var otpAttemptLeft: Int? = null,

    @a_2
    @c_2("otp-expiration-timestamp")
    var otpTimeStamp: String? = null


    )
