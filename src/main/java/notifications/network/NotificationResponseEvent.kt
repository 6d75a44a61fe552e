package notifications.network

import app.inbox.NotificationDetailResponse

/** Posted when a page of inbox messages arrived. */
class NotificationResponseEvent(val response: NotificationDetailResponse)
