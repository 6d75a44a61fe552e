/*
 * Sends the fragment notification's media, converted to a string, into the sink.
 */
package notifications

import opengraph.NotificationSink

internal fun loadNotificationDuration(
    fragment: NotificationDetailFragment,
    sink: NotificationSink,
) {
    sink.accept(fragment.mNotification.media.toString())
}
