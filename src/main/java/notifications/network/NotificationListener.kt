package notifications.network

import app.inbox.NotificationDetailResponse

/** Told of the inbox messages of an account (the card-invitation list implements it). */
interface NotificationListener {
    fun onAccountSelected(account: NotificationDetailResponse?)
}
