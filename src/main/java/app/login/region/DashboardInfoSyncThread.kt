/*
 * A worker thread that stores the user from a sync-success event in the fragment's dashboard
 * database. The user is tagged with the event's origin as its region, and the photo is downloaded
 * and PNG-encoded inside run.
 */
package app.login.region

import app.dashboard2.SyncSuccessEvent
import app.util.AppUtils

class DashboardInfoSyncThread(
    private val event: SyncSuccessEvent,
    private val fragment: RegionLoginFragment
) : Thread() {

    // Saves the synced profile, with the photo data only when a photo is set
    override fun run() {
        val currentRegion = event.origin
        if (event.response.user?.photo != null) {
            // The download and encoding happen here, so they block only the thread that executes
            // run.
            fragment.databaseHelperDashBoardInfo.insertUserInfo(
                event.response.user,
                AppUtils.bitmapToPngBytes(AppUtils.downloadBitmap(event.response.user?.photo)),
                currentRegion
            )
        } else {
            fragment.databaseHelperDashBoardInfo.insertUserInfo(
                event.response.user,
                null,
                currentRegion
            )
        }
    }
}
