/*
 * Carries a successful metadata response as its own event type.
 */
package notifications.network

import app.inbox.NotificationMetaDataResponse

class MetaDataWrapper(
    val notificationMetaDataResponse: NotificationMetaDataResponse,
)
