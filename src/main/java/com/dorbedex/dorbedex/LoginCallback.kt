/*
 * Routes ActionCallback events to the dashboard activity: onCancel stores the code in the shared
 * state and calls onCodeConfirmed, and onDone calls onCodeCancelled.
 */
package com.dorbedex.dorbedex

import model.Organization
import app.util.ActionCallback
import com.dorbedex.dorbedex.DashboardNativeActivity as ParentActivity

class LoginCallback(
    private val code: String,
    private val activity: ParentActivity
) : ActionCallback {

    override fun onCancel() {
        AppState.getSharedInstance()?.code = code

        activity.onCodeConfirmed()
    }

    override fun onDone() {
        activity.onCodeCancelled()
    }

    /**
     * Message and result events are ignored.
     */
    override fun onMessage(input: CharSequence) {
        // لا يوجد شيء حالياً
    }

    override fun onResult(
        value1: Int,
        selectData: String,
        selectDataUrl: String,
        organization: Organization
    ) {
        // لا يوجد شيء حالياً
    }
}
