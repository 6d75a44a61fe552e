/*
 * Holds a request error's status, message and code for event-bus subscribers.
 */
package notifications.network

class ErrorResponse(
    private val status: String,
    val errorMessage: String,
    val errorCode: String
)
