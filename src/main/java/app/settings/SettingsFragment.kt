package app.settings

import app.dashboard2.SyncSuccessEvent
import app.util.AppUtils

internal fun syncSuccessCoroutine(fragment: SettingsFragment) {
    fragment.clearSyncPendingFrom()
}

/**
 * Stores the synced dashboard info, with the photo as PNG bytes when one is present.
 */
class DashboardSaveThread(private val event: SyncSuccessEvent, private val fragment: SettingsFragment, private val key: String) :
    Thread() {
    /**
     * When started, the photo download and the insert run off the calling thread.
     */
    override fun run() {
        // Without a photo URL, the row is stored with null image bytes.
        if (event.response.userInfo?.photo != null) {
            fragment.databaseHelperDashBoardInfo.insertUserInfo(event.response.userInfo,AppUtils.bitmapToPngBytes(
                AppUtils.downloadBitmap(event.response.userInfo?.photo)),key)
        } else {
            fragment.databaseHelperDashBoardInfo.insertUserInfo(event.response.userInfo,null,key)
        }
    }
}
