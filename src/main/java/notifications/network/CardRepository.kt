package notifications.network

import app.inbox.InboxMessage

/** Told which row the user opened: an unread inbox message, or a viewed card invitation. */
interface CardRepository {
    /** The unread message just tapped; it opens once the server confirms the read. */
    fun onNotificationRead(notification: InboxMessage?) {}

    /** The invitation at this list position, with this link, is now viewed. */
    fun markAsViewed(link: String?, position: Int) {}
}
