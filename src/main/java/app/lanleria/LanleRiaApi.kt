package app.lanleria

import android.content.Context
import app.account.ProgressListener

/**
 * The card-invitation list's request for the invitations of the user's addresses; LanleRiaPresenter
 * sends it and posts LanleRiaResult or LanleRiaError. The request has no paging fields, so the page
 * size and offset are not sent.
 */
class LanleRiaApi {
    fun getCardInvitations(
        context: Context?, appId: String, appVersion: String, appType: String, userToken: String,
        deviceToken: String, pageSize: Int, offset: Int, region: String, emailIds: ArrayList<String>,
        listener: ProgressListener?
    ) {
        LanleRiaPresenter().requestLanleRia(context, userToken, null, null, null, null, null, null, region, emailIds, listener)
    }
}
