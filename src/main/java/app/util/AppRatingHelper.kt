/*
 * Holds the checks and scheduling behind an in-app rating prompt. Its state lives in
 * SecurePreferences under string keys: hasReachedLaunchCount reads "COUNTER", and
 * resetRatingCounters removes that key together with the stored launch and popup values. The two
 * interval checks compare yyyy-MM-dd strings. scheduleRatingDialog posts showRatingDialog to run
 * 30 seconds later.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import app.prefs.SecurePreferences
import logging.Logger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class AppRatingHelper {

    /**
     * Returns true once the stored "COUNTER" value reaches 5: a count of 4 gives false, and 5 or
     * more gives true.
     */
    fun hasReachedLaunchCount(mContext: Context?, sharedPreferenceData: SecurePreferences): Boolean {
        return sharedPreferenceData.getInt2(mContext, "COUNTER") >= 5
    }

    /**
     * Parses both strings as UTC dates and counts whole days from start to end. An end before the
     * start gives a negative count and so false. A string that fails to parse is logged and also
     * gives false. Example: 119 days apart gives false, and 120 gives true.
     */
    fun isIntervalAtLeast120Days(startDateString: String?, endDateString: String?): Boolean {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        var isAtLeast120Days = false
        try {
            val startDate = dateFormat.parse(startDateString)
            val endDate = dateFormat.parse(endDateString)
            val differenceInMillis = endDate.time - startDate.time
            // Dates are read in UTC, so every day is 24 hours and convert counts whole days.
            val days = TimeUnit.DAYS.convert(differenceInMillis, TimeUnit.MILLISECONDS)
            if (days >= 120L) {
                isAtLeast120Days = true
            }
            println("Days: $days")
        } catch (e: ParseException) {
            Logger.logException(e)
        }
        return isAtLeast120Days
    }

    /**
     * Uses the same parsing and day count as the 120-day check, with the threshold at 7: 6 whole
     * days gives false, and 7 gives true.
     */
    fun isIntervalAtLeast7Days(startDateString: String?, endDateString: String?): Boolean {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        var isAtLeast7Days = false
        try {
            val startDate = dateFormat.parse(startDateString)
            val endDate = dateFormat.parse(endDateString)

            val differenceInMillis = endDate.time - startDate.time
            val days = TimeUnit.DAYS.convert(differenceInMillis, TimeUnit.MILLISECONDS)

            if (days >= 7L) {
                isAtLeast7Days = true
            }
            println("Days: $days")
        } catch (e: ParseException) {
            Logger.logException(e)
        }
        return isAtLeast7Days
    }

    /**
     * Removes every key the rating flow stores, so the counter and the launch and popup values
     * start over on the next read.
     */
    fun resetRatingCounters(mContext: Context?, sharedPreferenceData: SecurePreferences) {
        sharedPreferenceData.remove2(mContext, "COUNTER")
        sharedPreferenceData.remove2(mContext, "LAST_LAUNCH")
        sharedPreferenceData.remove2(mContext, "LAST_LAUNCH_RESPONDS")
        sharedPreferenceData.remove2(mContext, "IS_RATE_APP_POPUP_CANCELED")
        sharedPreferenceData.remove2(mContext, "VERSION_UPDATE_VALUE")
        sharedPreferenceData.remove2(mContext, "LAST_LAUNCH_DATE_TIMESTAMP")
        sharedPreferenceData.remove2(mContext, "LAST_POPUP_DISPLAY_TIMESTAMP")
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * normally the main thread. A canceled prompt schedules nothing.
     */
    fun scheduleRatingDialog(activity: Activity?, isCanceled: Boolean) {
        if (!isCanceled) {
            Handler().postDelayed(
                { showRatingDialog(activity) },
                30000L
            )
        }
    }

    /**
     * The activity is checked again here because it may have finished during the 30-second wait.
     */
    private fun showRatingDialog(activity: Activity?) {
        if (activity != null && !activity.isFinishing) {
            AppDialogs().showRatingDialog(activity)
        }
    }
}
