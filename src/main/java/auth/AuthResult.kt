package auth

/**
 * Bus event: an identity request's callback URL failed. export() is the error code (the HTTP code,
 * or "ENO01" when no answer came); the message is the answer's body or the failure's text.
 */
class AuthResult(private val resultStatus: String, private val message: String?, private val code: String?) {
    fun export(): String? = code

    fun getErrorMessage(): String? = message

    fun getStatus(): String = resultStatus
}
