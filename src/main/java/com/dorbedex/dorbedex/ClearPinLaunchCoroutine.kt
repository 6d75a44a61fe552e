package com.dorbedex.dorbedex

import android.content.Intent
import app.util.AppState as AppFlags

fun clearPinLaunchCoroutine(activity: ParentActivity) {

    val intent = Intent(
        activity.applicationContext,
        PassCodeActivity::class.java
    )

    activity
        .getPassCodeLauncher()
        .launch(intent)

    // Launch returns at once, so these flags reset before the passcode screen finishes.
    AppState.getSharedInstance()?.shown = false
    AppFlags.updateChecked = false
}
