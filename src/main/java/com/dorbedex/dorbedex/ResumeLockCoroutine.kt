/*
 * Refreshes the dashboard's PIN state, then clears the isShown flag on the shared AppState.
 */
package com.dorbedex.dorbedex

import com.dorbedex.dorbedex.DashboardNativeActivity as ParentActivity

fun resumeLockCoroutine(activity: ParentActivity) {

    activity.refreshPinState()

    // reset shown flag
    AppState.getSharedInstance()?.isShown = false
}
