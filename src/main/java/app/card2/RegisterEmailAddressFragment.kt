package app.card2

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import app.dashboard2.SyncSuccessEvent
import app.util.AppUtils

class RegisterEmailAddressFragment {
    private class ClickableOffDelegate: AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            //not clickable
            host.isClickable = false
            host.isLongClickable = false
            //don't call super, fully override behavior
        }
    }
    private class ClickableOffDelegateAlt: AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            //not clickable
            host.isClickable = false
            host.isLongClickable = false
            //don't call super, fully override behavior
        }
    }
    private class DashboardInfoSaveThread(private val event: SyncSuccessEvent, private val fragment: RegisterEmailAddressFragment): Thread() {
        override fun run() {
            val id = event.origin
            if (event.response.userInfo?.photo != null) {
                fragment.databaseHelperDashBoardInfo.insertUserInfo(
                    event.response.userInfo,
                    AppUtils.bitmapToPngBytes(AppUtils.downloadBitmap(event.response.userInfo?.photo)),
                    id
                )
            } else {
                fragment.databaseHelperDashBoardInfo.insertUserInfo(
                    event.response.userInfo,
                    null,
                    id
                )
            }
        }
    }
}
