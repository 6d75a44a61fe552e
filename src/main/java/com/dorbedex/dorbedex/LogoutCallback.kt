/*
 * Reacts to the reset-PIN dialog that PassCodeActivity opens, and only onCancel does anything: it
 * clears all notifications, logs out locally through AppUtils.logoutSuccess, and records a logout
 * analytics event with the device id.
 */
package com.dorbedex.dorbedex

import android.app.NotificationManager
import app.util.ActionCallback
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.analytics.AnalyticsTracker
import model.Organization

class LogoutCallback(private val activity: PassCodeActivity) : ActionCallback {
    override fun onMessage(input: CharSequence) {}

    override fun onResult(actionId: Int, selectData: String, selectDataUrl: String, organization: Organization) {}

    override fun onDone() {

    }

    override fun onCancel() {
        val notificationManager = activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        // Unlike PassCodeActivity.onLogoutAfterResponseEvent, this passes an empty message and
        // false.
        AppUtils.logoutSuccess(activity, "", activity.prefs, false)
        val deviceId = DeviceIdProvider().getDeviceId(activity)
        activity.successParams.put("device-id", deviceId)
        activity.successParams.put("status", "success")
        AnalyticsTracker.logEventMap(AnalyticsTracker.EVENT_LOGOUT, activity.successParams)
        AnalyticsTracker.noOp()
    }
}
