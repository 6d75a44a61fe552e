package notifications.network

import android.view.View
import app.account.ProgressListener
import app.inbox.InboxMessage

/** The inbox list screen, as its paging and the message rows call it back. */
interface CardsImplementor : ProgressListener, CardRepository {
    fun onViewCreated2(view: View?)

    /** The list scrolled to the page after the message sent at timeStamp (id: its position). */
    fun onPageChanged(timeStamp: String?, id: Int?)

    /** A message was chosen. */
    fun setNotification(notification: InboxMessage?)

    override fun onNotificationRead(notification: InboxMessage?) = setNotification(notification)
}
