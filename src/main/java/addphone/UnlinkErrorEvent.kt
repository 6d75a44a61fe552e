package addphone

/**
 * Posted when a secure action request failed: the server's status, message and error code, or an
 * empty status and the HTTP code ("ENO01" when no answer came).
 */
class UnlinkErrorEvent(val status: String?, val errorMessage: String?, val errorCode: String?) {
    val message: String? get() = errorMessage
    val code: String? get() = errorCode
}
