/*
 * Binds stored ID card details into the widget's RemoteViews and pushes them to the home screen.
 * Each start command builds fresh SecurePreferences and RemoteViews, and runs bindCard to set
 * texts, visibilities, the barcode image and the photo on widgetViews. It then sends the dashboard
 * views to CardWidgetProvider and the card views to WidgetIdCardProvider through WidgetUpdater.
 * The photo loads asynchronously, so PhotoLoadCallback later reaches back through the companion's
 * updater and getWidgetViews to push again. widgetViews is lateinit, so getWidgetViews works only
 * after onStartCommand has assigned it.
 */
package com.obrora

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.view.View
import android.widget.RemoteViews

import io.id123.professionalid.R

import app.barcode.BarcodeBitmaps
import app.dashboard.db.DashboardDatabase
import app.image.ImageLoader
import app.prefs.SecurePreferences
import app.util.AppUtils
import app.util.DateUtils

import cardwidget.CardWidgetProvider

import logging.Logger

class WidgetsService : Service() {

    private lateinit var prefs: SecurePreferences
    private lateinit var identityCardViews: RemoteViews
    private lateinit var widgetViews: RemoteViews

    /**
     * Returning null means the service cannot be bound and runs only through start commands, such
     * as the alarm set by WidgetIdCardProvider.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        /**
         * One WidgetUpdater is shared by this service and PhotoLoadCallback; it holds no fields,
         * so sharing it carries no state.
         */
        internal val updater = WidgetUpdater()
        /**
         * Reads the lateinit widgetViews, so a call before the first onStartCommand throws
         * UninitializedPropertyAccessException.
         */
        internal fun getWidgetViews(service: WidgetsService): RemoteViews {
            return service.widgetViews
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        prefs = SecurePreferences()
        DashboardDatabase.getInstance(this)

        // New views are built on every start, so nothing set by an earlier start carries over, and
        // anything bindCard leaves unset shows the layout's defaults.
        identityCardViews = RemoteViews(packageName, R.layout.widgets_identity_card)
        widgetViews = RemoteViews(packageName, R.layout.widget_id_card_layout)

        // bindCard must run before the pushes below; it may also start the photo load, whose
        // callback pushes the same widgetViews again later.
        bindCard(widgetViews, prefs)

        // identityCardViews is pushed as inflated from its layout, with no values bound here.
        WidgetUpdater.updateDashboard(updater, this, identityCardViews)
        WidgetUpdater.updateCard(updater, this, widgetViews)

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the card is bound again.
        return START_REDELIVER_INTENT
    }

    /**
     * The static wrappers forward to private instance methods, and the two methods differ only in
     * which provider's widgets they update.
     */
    internal class WidgetUpdater {
        companion object {
            fun updateDashboard(updater: WidgetUpdater, context: Context, views: RemoteViews) {
                updater.updateDashboardWidget(context, views)
            }

            fun updateCard(updater: WidgetUpdater, context: Context, views: RemoteViews) {
                updater.updateCardWidget(context, views)
            }
        }

        private fun updateCardWidget(context: Context, views: RemoteViews) {
            val widgetComponent = ComponentName(context, WidgetIdCardProvider::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            try {
                // Updates every placed instance of WidgetIdCardProvider; a failure is logged and
                // not rethrown, so it does not stop the caller.
                appWidgetManager.updateAppWidget(widgetComponent, views)
            } catch (e: Exception) {
                Logger.shared.logError(e)
            }
        }

        private fun updateDashboardWidget(context: Context, views: RemoteViews) {
            val widgetComponent = ComponentName(context, CardWidgetProvider::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            try {
                // Works the same as updateCardWidget, but updates all CardWidgetProvider
                // instances.
                appWidgetManager.updateAppWidget(widgetComponent, views)
            } catch (e: Exception) {
                Logger.shared.logError(e)
            }
        }
    }

    /**
     * Sets every card element on views from SecurePreferences, reading through both the field
     * this.prefs and the parameter prefs, which are the same object when called from
     * onStartCommand. RemoteViews replays actions in order, so later settings override earlier
     * ones; for example, the barcode block's relative_place_holder visibility overrides the one
     * set in the status block.
     */
    private fun bindCard(views: RemoteViews, prefs: SecurePreferences) {

        // A card counts as present when SUCCESS_DASHBOARD is non-empty and ID_CARD_WIDGETS_NO_CARD
        // is false; otherwise the else branch shows the add-card button.
        if (this.prefs.getString2(this, "SUCCESS_DASHBOARD").isNotEmpty()
            && !this.prefs.getBoolean2(this, "ID_CARD_WIDGETS_NO_CARD")
        ) {

            // With the deactivated flag set, the normal info area shows and the expired text is
            // hidden. With the flag unset and a non-empty ID_CARD_WIDGETS_EXPIRED_DEACTIVATED,
            // that message replaces the info area. When both are empty, these four views keep
            // their layout defaults.
            if (this.prefs.getBoolean2(this, "ID_CARD_DEACTIVATED")) {
                views.setViewVisibility(R.id.text_expired, View.GONE)
                views.setViewVisibility(R.id.id_card_info, View.VISIBLE)
                views.setViewVisibility(R.id.relative_place_holder, View.VISIBLE)
                views.setViewVisibility(R.id.text_gray_line, View.VISIBLE)
            } else {
                if (!AppUtils.isNullOrEmpty(
                        this.prefs.getString2(
                            this, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED"
                        )
                    )
                ) {
                    views.setTextViewText(
                        R.id.text_expired, this.prefs.getString2(
                            this, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED"
                        )
                    )
                    views.setViewVisibility(R.id.text_expired, View.VISIBLE)
                    views.setViewVisibility(R.id.id_card_info, View.GONE)
                    views.setViewVisibility(R.id.relative_place_holder, View.GONE)
                    views.setViewVisibility(R.id.text_gray_line, View.VISIBLE)
                }
            }
            // Applies to both status cases above: the info row shows and the add button hides.
            views.setViewVisibility(R.id.linear_add_card_info, View.VISIBLE)
            views.setViewVisibility(R.id.add_card_button, View.GONE)
        } else {
            views.setViewVisibility(R.id.text_expired, View.GONE)
            views.setViewVisibility(R.id.id_card_info, View.VISIBLE)
            views.setViewVisibility(R.id.relative_place_holder, View.VISIBLE)
            views.setViewVisibility(R.id.text_gray_line, View.VISIBLE)
            // INVISIBLE rather than GONE keeps the info row's space in the layout while the add
            // button is shown.
            views.setViewVisibility(R.id.linear_add_card_info, View.INVISIBLE)
            views.setViewVisibility(R.id.add_card_button, View.VISIBLE)
        }

        views.setTextViewText(
            R.id.text_institute_name, prefs.getString2(this, "ID_CARD_WIDGETS_INSTITUTE_NAME")
        )

        // If the type is date and the value is ISO, the value is formatted with the stored date
        // format. Any other value is shown as stored, except the text null in any case, which
        // shows blank. For example, an ISO value with type DATE is formatted, "abc" shows abc, and
        // "NULL" leaves the name empty.
        if (prefs.getString2(this, "ID_CARD_WIDGETS_PRIMARY_1").isNotEmpty()) {
            if (prefs.getString2(
                    this, "ID_CARD_WIDGETS_PRIMARY_1_TYPE"
                ).equals("date", true)
            ) {
                if (DateUtils().isIsoDate(
                        prefs.getString2(
                            this, "ID_CARD_WIDGETS_PRIMARY_1"
                        )
                    )
                ) {
                    // A formatting failure is logged, and text_name keeps the layout's text
                    // because these views are fresh.
                    try {
                        views.setTextViewText(
                            R.id.text_name, DateUtils().formatTimestamp(
                                prefs.getString2(
                                    this, "ID_CARD_WIDGETS_PRIMARY_1"
                                ), prefs.getString2(
                                    this, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT"
                                )
                            )
                        )
                    } catch (e: Exception) {
                        Logger.shared.logError(e)
                    }
                } else if (!prefs.getString2(
                        this, "ID_CARD_WIDGETS_PRIMARY_1"
                    ).equals("null", true)
                ) {
                    views.setTextViewText(
                        R.id.text_name, prefs.getString2(
                            this, "ID_CARD_WIDGETS_PRIMARY_1"
                        )
                    )
                } else {
                    views.setTextViewText(R.id.text_name, "")
                }
            } else {
                if (!prefs.getString2(
                        this, "ID_CARD_WIDGETS_PRIMARY_1"
                    ).equals("null", true)
                ) {
                    views.setTextViewText(
                        R.id.text_name, prefs.getString2(
                            this, "ID_CARD_WIDGETS_PRIMARY_1"
                        )
                    )
                } else {
                    views.setTextViewText(R.id.text_name, "")
                }
            }
        } else {
            if (!prefs.getString2(
                    this, "ID_CARD_WIDGETS_PRIMARY_1"
                ).equals("null", true)
            ) {
                views.setTextViewText(
                    R.id.text_name, prefs.getString2(
                        this, "ID_CARD_WIDGETS_PRIMARY_1"
                    )
                )
            } else {
                views.setTextViewText(R.id.text_name, "")
            }
        }

        // This comparison with "null" is case-sensitive, unlike the value checks, so "NULL" would
        // be shown as the label; an empty label is set to the empty string.
        if (prefs.getString2(this, "ID_CARD_WIDGETS_SEC_ID_LABEL").isNotEmpty() && prefs.getString2(
                this, ("ID_CARD_WIDGETS_SEC_ID_LABEL")
            ) != null && prefs.getString2(this, ("ID_CARD_WIDGETS_SEC_ID_LABEL")) != "null"
        ) {
            views.setTextViewText(
                R.id.sec_id_label, prefs.getString2(
                    this, "ID_CARD_WIDGETS_SEC_ID_LABEL"
                )
            )
        } else {
            views.setTextViewText(R.id.sec_id_label, "")
        }
        // Follows the same rules as the primary field, but the text null shows "--". An empty
        // value falls to the last else branch, which sets the empty string itself, so the row is
        // blank rather than "--".
        if (prefs.getString2(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID").isNotEmpty()) {
            if (prefs.getString2(
                    this, "ID_CARD_WIDGETS_SEC_ID_TYPE"
                ).equals("date", true)
            ) {
                if (DateUtils().isIsoDate(
                        prefs.getString2(
                            this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"
                        )
                    )
                ) {
                    try {
                        views.setTextViewText(
                            R.id.sec_id_value, DateUtils().formatTimestamp(
                                prefs.getString2(
                                    this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"
                                ), prefs.getString2(
                                    this,
                                    "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT"
                                )
                            )
                        )
                    } catch (e: Exception) {
                        Logger.shared.logError(e)
                    }
                } else if (!prefs.getString2(
                        this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"
                    ).equals("null", true)
                ) {
                    views.setTextViewText(
                        R.id.sec_id_value, prefs.getString2(
                            this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"
                        )
                    )
                } else {
                    views.setTextViewText(R.id.sec_id_value, "--")
                }
            } else {
                if (!prefs.getString2(
                        this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"
                    ).equals("null", true)
                ) {
                    views.setTextViewText(
                        R.id.sec_id_value, prefs.getString2(
                            this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"
                        )
                    )
                } else {
                    views.setTextViewText(R.id.sec_id_value, "--")
                }
            }
        } else {
            if (!prefs.getString2(
                    this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"
                ).equals("null", true)
            ) {
                views.setTextViewText(
                    R.id.sec_id_value, prefs.getString2(
                        this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"
                    )
                )
            } else {
                views.setTextViewText(R.id.sec_id_value, "--")
            }
        }

        // The name is only set when non-empty, so a missing name leaves the layout's default text.
        if (prefs.getString2(this, "ID_CARD_WIDGETS_CARD_NAME").isNotEmpty()) {
            views.setTextViewText(
                R.id.text_card_name, prefs.getString2(
                    this, "ID_CARD_WIDGETS_CARD_NAME"
                )
            )
        }

        // The barcode area depends on ID_CARD_DEACTIVATED. False hides both code views. True with
        // a stored barcode image picks a view by ID_CARD_WIDGETS_BARCODE_TYPE. True with no stored
        // image changes nothing here.
        if (!this.prefs.getBoolean2(this, "ID_CARD_DEACTIVATED")) {
            views.setViewVisibility(R.id.widget_bar_code, View.GONE)
            views.setViewVisibility(R.id.widget_qr_code, View.GONE)
        } else if (prefs.getString2(this, "ID_CARD_WIDGETS_BARCODE").isNotEmpty()) {
            // This relative_place_holder setting comes after the status block, so it decides the
            // final visibility.
            if (prefs.getBoolean2(this, "ID_CARD_SHOW_BAR_CODE_ALLOW")) {
                views.setViewVisibility(R.id.relative_place_holder, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.relative_place_holder, View.GONE)
            }

            // Types are matched case-insensitively. qrcode and aztec go to the square
            // widget_qr_code view, code128, code39 and pdf417 go to widget_bar_code, and any other
            // type shows the placeholder drawable.
            if (prefs.getString2(this, "ID_CARD_WIDGETS_BARCODE_TYPE").equals("qrcode", true) || prefs.getString2(
                    this, "ID_CARD_WIDGETS_BARCODE_TYPE"
                ).equals("aztec", true)
            ) {
                // The image is generated from ID_CARD_WIDGETS_BARCODE_ID; only when that gives
                // null is the stored base64 image in ID_CARD_WIDGETS_BARCODE decoded instead.
                var widgetsBitmapBarcode: Bitmap? = BarcodeBitmaps().createBarcodeBitmap(
                    prefs.getString2(this, "ID_CARD_WIDGETS_BARCODE_ID"),
                    BarcodeBitmaps().parseBarcodeType(
                        prefs.getString2(
                            this, "ID_CARD_WIDGETS_BARCODE_TYPE"
                        )
                    )
                )
                if (widgetsBitmapBarcode == null) {
                    widgetsBitmapBarcode =
                        AppUtils.base64ToBitmap(prefs.getString2(this, "ID_CARD_WIDGETS_BARCODE"))
                }
                // With a bitmap, only the matching code view stays visible; with none, all three
                // code views are hidden.
                if (widgetsBitmapBarcode != null) {
                    views.setViewVisibility(R.id.widget_bar_code, View.GONE)
                    views.setViewVisibility(R.id.widget_place_holder, View.GONE)
                    views.setViewVisibility(R.id.widget_qr_code, View.VISIBLE)
                    views.setImageViewBitmap(R.id.widget_qr_code, widgetsBitmapBarcode)
                } else {
                    views.setViewVisibility(R.id.widget_bar_code, View.GONE)
                    views.setViewVisibility(R.id.widget_qr_code, View.GONE)
                    views.setViewVisibility(R.id.widget_place_holder, View.GONE)
                    views.setImageViewResource(
                        R.id.widget_place_holder, R.drawable.ic_card_placeholder
                    )
                }
            } else {
                if (prefs.getString2(
                        this, "ID_CARD_WIDGETS_BARCODE_TYPE"
                    ).equals("code128", true) || prefs.getString2(
                        this, "ID_CARD_WIDGETS_BARCODE_TYPE"
                    ).equals("code39", true) || prefs.getString2(
                        this, "ID_CARD_WIDGETS_BARCODE_TYPE"
                    ).equals("pdf417", true)
                ) {
                    // Uses the same generate-then-decode fallback as the square codes, but the
                    // result goes to widget_bar_code.
                    var widgetsBitmapBarcode: Bitmap? = BarcodeBitmaps().createBarcodeBitmap(
                        prefs.getString2(this, "ID_CARD_WIDGETS_BARCODE_ID"),
                        BarcodeBitmaps().parseBarcodeType(
                            prefs.getString2(
                                this, "ID_CARD_WIDGETS_BARCODE_TYPE"
                            )
                        )
                    )
                    if (widgetsBitmapBarcode == null) {
                        widgetsBitmapBarcode =
                            AppUtils.base64ToBitmap(prefs.getString2(this, "ID_CARD_WIDGETS_BARCODE"))
                    }
                    if (widgetsBitmapBarcode != null) {
                        views.setViewVisibility(R.id.widget_qr_code, View.GONE)
                        views.setViewVisibility(R.id.widget_place_holder, View.GONE)
                        views.setViewVisibility(R.id.widget_bar_code, View.VISIBLE)
                        views.setImageViewBitmap(R.id.widget_bar_code, widgetsBitmapBarcode)
                    } else {
                        views.setViewVisibility(R.id.widget_bar_code, View.GONE)
                        views.setViewVisibility(R.id.widget_qr_code, View.GONE)
                        views.setViewVisibility(R.id.widget_place_holder, View.GONE)
                        views.setImageViewResource(
                            R.id.widget_place_holder, R.drawable.ic_card_placeholder
                        )
                    }
                } else {
                    // For an unrecognised type, neither code view is used and the placeholder
                    // drawable is shown in their place.
                    views.setViewVisibility(R.id.widget_bar_code, View.GONE)
                    views.setViewVisibility(R.id.widget_qr_code, View.GONE)
                    views.setViewVisibility(R.id.widget_place_holder, View.VISIBLE)
                    views.setImageViewResource(
                        R.id.widget_place_holder, R.drawable.ic_card_placeholder
                    )
                }
            }
        }
        // A non-empty photo URL clears the photo now and loads it asynchronously.
        // PhotoLoadCallback then writes the bitmap into these same views and pushes them, so
        // unless the callback has already run, the push from onStartCommand goes out with the
        // photo cleared. Without a URL, the default drawable is used.
        if (prefs.getString2(this, "ID_CARD_WIDGETS_URL_PHOTO").isNotEmpty()) {
            views.setImageViewBitmap(R.id.image_card_photo, null)
            ImageLoader.getInstance().loadBitmap(
                prefs.getString2(
                    this, "ID_CARD_WIDGETS_URL_PHOTO"
                ), PhotoLoadCallback(views, this)
            )
        } else {
            views.setImageViewResource(R.id.image_card_photo, R.drawable.ic_widget_card_photo)
        }

        // The intent is set on every bind, whichever branch chose linear_add_card_info's
        // visibility above.
        AppUtils.setDashboardWidgetIntent(this, views, R.id.linear_add_card_info)

    }

}
