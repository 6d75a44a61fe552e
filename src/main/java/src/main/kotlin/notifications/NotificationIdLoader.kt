package notifications

import com.kedia.ogparser.OpenGraphParser as NotificationSink

/**
 * Hands the notification's redirect URL, as a string, to the sink.
 */
internal fun loadNotificationId(
    fragment: NotificationDetailFragment,
    sink: NotificationSink,
) {
    sink.parse(fragment.mNotification.redirectUrl.toString())
}
