/*
 * Decides when to offer an app-update dialog and opens the store page from it. checkForUpdate
 * compares the stored "LAST_LAUNCH_DATE" with DateUtils().currentDate(). On a new day it calls
 * showUpdateDialog and then stores today's date. getMarketUrl returns the fixed store address held
 * in marketUrl.
 */
package app.util

import android.app.Activity
import android.content.Context
import app.prefs.SecurePreferences
import io.id123.professionalid.R
import model.Organization

class UpdateChecker {
    
    private val marketUrl: String = "market://details?id=com.example.walletapp"
    
    private fun showUpdateDialog(mContext: Context?, updateMessage: String?) {
        val activity: Activity = mContext as Activity
        // A null, empty or literal "null" message shows nothing. The cast above still runs first,
        // so a context that is not an Activity throws even then.
        if (updateMessage != null && updateMessage.isNotEmpty() && updateMessage != "null") {
            AppDialogs(
                mContext,
                mContext.getResources().getString(R.string.app_update),
                updateMessage,
                mContext.getResources().getString(android.R.string.ok),
                mContext.getResources().getString(R.string.no_cancel), object : ActionCallback {
                    override fun onResult(
                        selectedIndex: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }

                    override fun onMessage(input: CharSequence) {
                    }

                    // The store page is opened from onCancel; the other callbacks do nothing.
                    override fun onCancel() {
                        AppUtils.openUrlOrStore(activity, getMarketUrl())
                    }

                    override fun onDone() {
                    }
                })
        }
    }

    fun getMarketUrl(): String {
        return marketUrl
    }

    fun checkForUpdate(mContext: Context, sharedPreferenceData: SecurePreferences, checkVersionCode: Boolean, updateMessage: String?) {
        // A true checkVersionCode skips the whole check, so neither the dialog nor the stored date
        // changes.
        if (checkVersionCode) {
            return
        }
        val lastLaunchDate = sharedPreferenceData.getString2(mContext, "LAST_LAUNCH_DATE")
        // Show the update dialog at most once per day
        if (!DateUtils().isSameDay(lastLaunchDate, DateUtils().currentDate())) {
            showUpdateDialog(mContext, updateMessage)
            // The date is saved even when showUpdateDialog showed nothing because the message was
            // empty, so that day's check is used up.
            sharedPreferenceData.putString2(mContext, "LAST_LAUNCH_DATE", DateUtils().currentDate())
        }
    }
}
