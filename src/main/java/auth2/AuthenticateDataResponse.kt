/*
 * Holds an authentication reply decoded by Gson, with status, error, token and OTP resend fields
 * that are all nullable, so absent keys stay null. status, errorCode and errorMessage are
 * @JvmField public fields for Java callers, while message is private and has no accessor of its
 * own.
 */
package auth2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AuthenticateDataResponse(

    @Expose
    @SerializedName("status")
    @JvmField
    var status: String? = null,

    @Expose
    @SerializedName("message")
    private var message: String? = null,

    @Expose
    @SerializedName("error-code")
    @JvmField
    var errorCode: String? = null,

    @Expose
    @SerializedName("auth-token")
    var authToken: String? = null,

    @Expose
    @SerializedName("error-message")
    @JvmField
    var errorMessage: String? = null,

    @Expose
    @SerializedName("resend-otp-max-attempts")
    var otpMaxAttempt: Int? = null,

    @Expose
    @SerializedName("resend-opt-attempts-left")
    var otpAttemptLeft: Int? = null,

    @Expose
    @SerializedName("otp-expiration-timestamp")
    var otpTimeStamp: String? = null


    )
{
    // The name Java callers read status under (status itself is a field there).
    fun getStatus(): String? = status
}
