package app.util

/**
 * Kinds of inbox message. APP_NOTIFICATION and MESSAGE_INBOX travel in the NOTIFICATION_TYPE
 * argument between the inbox screens; the PAYLOAD_ values are the message-category a push payload
 * carries, the same strings the inbox list request sends.
 */
enum class NotificationType(val value: String) {
    APP_NOTIFICATION("APP_NOTIFICATION"),
    MESSAGE_INBOX("MESSAGE_INBOX"),
    PAYLOAD_APP_NOTIFICATION("app-notification"),
    PAYLOAD_MESSAGE_INBOX("message-inbox");

    fun key(): String = value
}
