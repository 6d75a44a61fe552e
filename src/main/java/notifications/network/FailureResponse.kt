/*
 * Carries a failed metadata request's status, message and code, all kept private.
 */
package notifications.network

class FailureResponse(
    private val status: String,
    private val errorMessage: String,
    private val errorCode: String,
)
