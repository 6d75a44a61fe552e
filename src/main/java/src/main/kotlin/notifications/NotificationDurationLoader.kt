package notifications

import com.kedia.ogparser.OpenGraphParser as NotificationSink

internal fun loadNotificationDuration(
    fragment: NotificationDetailFragment,
    sink: NotificationSink,
) {
    // Sends the string form of the media field to the sink.
    sink.parse(fragment.mNotification.media.toString())
}
