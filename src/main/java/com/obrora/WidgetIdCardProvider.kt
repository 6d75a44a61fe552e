/*
 * Keeps the ID card home-screen widget wired up: every broadcast rebuilds the layout with a click
 * intent chosen by whether SUCCESS_DASHBOARD is stored, and update broadcasts schedule a repeating
 * alarm that starts WidgetsService, which binds and pushes the card data.
 */
package com.obrora

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import io.id123.professionalid.R

import app.prefs.SecurePreferences

import app.util.AppState
import app.util.AppUtils

class WidgetIdCardProvider : AppWidgetProvider() {

    private var servicePendingIntent: PendingIntent? = null

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetViews = RemoteViews(context.packageName, R.layout.widget_id_card_layout)
        val widgetComponent = ComponentName(context, WidgetIdCardProvider::class.java)

        val prefs = SecurePreferences()
        AppState.updateChecked = false
        AppState.debugEnabled = true
        // A non-empty SUCCESS_DASHBOARD selects the card click intent, and an empty value selects
        // the welcome intent.
        if (prefs.getString2(context, "SUCCESS_DASHBOARD").isNotEmpty()) {
            AppUtils.setWidgetClickIntent(context, widgetViews, R.id.add_card_button)
        } else {
            AppUtils.setWelcomeWidgetIntent(context, widgetViews, R.id.add_card_button)
        }

        // Pushes to every instance of this provider; these views carry only the button intent, and
        // card content comes from WidgetsService's own push.
        appWidgetManager.updateAppWidget(widgetComponent, widgetViews)

    }

    /**
     * The lint check is suppressed because the repeat interval below is 1000 ms, far under a
     * minute.
     */
    @SuppressLint("ShortAlarm")
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val serviceIntent = Intent(context, WidgetsService::class.java)

        if (servicePendingIntent == null) {
            // Request code 0 with the same service intent makes getService return one matching
            // PendingIntent, so each setRepeating call replaces the earlier alarm instead of
            // adding another.
            servicePendingIntent = PendingIntent.getService(
                context,
                0,
                serviceIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
        }

        // The widget content is refreshed by WidgetsService on a repeating alarm.
        servicePendingIntent?.let { pendingIntent ->
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 3000,
                1000,
                pendingIntent
            )
        }

    }

}
