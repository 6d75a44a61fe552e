package com.dorbedex.dorbedex

fun resumeLockCoroutine(activity: ParentActivity) {

    // PIN state is refreshed first, then the shown flag is cleared.
    activity.refreshPinState()

    // reset shown flag
    AppState.getSharedInstance()?.shown = false
}
