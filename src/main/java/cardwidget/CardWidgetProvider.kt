/*
 * Schedules a repeating wake-up alarm that starts WidgetsService whenever the widget gets an
 * update. onReceive only delegates, so update broadcasts reach onUpdate through the base class.
 */
package cardwidget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import com.obrora.WidgetsService

class CardWidgetProvider : AppWidgetProvider() {

    private var updateIntent: PendingIntent? = null

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
    }

    @SuppressLint("ShortAlarm")
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, WidgetsService::class.java)
        // The PendingIntent is built once per provider instance, and FLAG_CANCEL_CURRENT replaces
        // any matching one the system already holds.
        if (updateIntent == null)
            updateIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val pendingIntent = updateIntent
        if (pendingIntent != null) {
            val now = System.currentTimeMillis()
            // The first run is 3000 ms from now and then every 1000 ms, but repeating alarms are
            // inexact, so the system may deliver them later.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, now + 3000, 1000, pendingIntent)
        }
    }
}
