/*
 * Shows a two-button warning dialog that prompts the user to set an app PIN. Both the onConfirm
 * and onRetry callbacks write IS_NOT_LOCKED under KEY_IS_DEVICE_PIN through the activity's lock
 * manager, in a coroutine on the activity's lifecycle scope. onRetry also sets the current mode to
 * OPEN_SECURITY_SETTINGS and posts true to the view model's LiveData.
 */
package com.dorbedex.dorbedex

import androidx.lifecycle.lifecycleScope
import io.id123.professionalid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util.AnalyticsEvent
import app.util.AppState as AppFlags
import app.util.ResultCallback
import app.util.TwoButtonDialogFragment
import com.dorbedex.dorbedex.DashboardNativeActivity as ParentActivity

fun showPinDialogCoroutine(activity: ParentActivity) {

    val title = activity.getString(
        R.string.attention
    )

    val message = activity.getString(
        R.string.set_pin_message
    )

    val positiveButton = activity.resources.getString(
        R.string.continue_text
    )

    val negativeButton = activity.resources.getString(
        R.string.set_app_pin
    )

    val twoButtonDialog = TwoButtonDialogFragment(
        activity,
        title,
        message,
        positiveButton,
        negativeButton,
        true,
        1,
        R.drawable.ic_warning,
        object : ResultCallback {

            override fun onConfirm() {

                // Dispatchers.IO keeps the write off the main thread, and lifecycleScope cancels
                // it if the activity is destroyed first.
                activity.lifecycleScope.launch(
                    Dispatchers.IO
                ) {

                    activity
                        .getLockManager()
                        .putString2(
                            activity.applicationContext,
                            "KEY_IS_DEVICE_PIN",
                            "IS_NOT_LOCKED"
                        )
                }
            }

            override fun onRetry() {

                activity.lifecycleScope.launch(
                    Dispatchers.IO
                ) {

                    activity
                        .getLockManager()
                        .putString2(
                            activity.applicationContext,
                            "KEY_IS_DEVICE_PIN",
                            "IS_NOT_LOCKED"
                        )
                }

                // These two steps run on the calling thread rather than in the coroutine, and
                // setValue requires the main thread. The IO write above may still be pending when
                // observers react to true.
                AppFlags.currentMode = AnalyticsEvent.OPEN_SECURITY_SETTINGS

                activity
                    .getViewModel()
                    .getLiveData()
                    .setValue(true)
            }
        }
    )

    twoButtonDialog.show(
        activity.supportFragmentManager,
        null
    )
}
