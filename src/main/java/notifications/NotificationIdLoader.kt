/*
 * Sends the fragment notification's redirectUrl, converted to a string, into the sink.
 */
package notifications

import opengraph.NotificationSink

internal fun loadNotificationId(
    fragment: NotificationDetailFragment,
    sink: NotificationSink,
) {
    sink.accept(fragment.mNotification.redirectUrl.toString())
}
