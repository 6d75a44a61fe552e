/*
 * Opens PassCodeActivity through the dashboard's passcode launcher, then clears isShown on the
 * shared AppState and updateChecked on app.util.AppState, a different class.
 */
package com.dorbedex.dorbedex

import android.content.Intent
import app.util.AppState as AppFlags
import com.dorbedex.dorbedex.DashboardNativeActivity as ParentActivity

fun clearPinLaunchCoroutine(activity: ParentActivity) {

    val intent = Intent(
        activity.applicationContext,
        PassCodeActivity::class.java
    )

    activity
        .getPassCodeLauncher()
        .launch(intent)

    AppState.getSharedInstance()?.isShown = false
    AppFlags.updateChecked = false
}
